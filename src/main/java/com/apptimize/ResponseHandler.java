/*
 * Callbacks for a request's lifecycle: start, the parsed response together with its connection,
 * error, and completion.
 */
package com.apptimize;

import java.net.HttpURLConnection;

public interface ResponseHandler<T>
{
    void handleResponse(final T response, final HttpURLConnection connection);
    
    void onComplete();
    
    void onError();
    
    void onStart();
}
