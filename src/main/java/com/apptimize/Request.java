package com.apptimize;

import java.util.List;

/**
 * A downloaded configuration as the state machinery sees it.
 */
public interface Request {
    int getSessionId();

    int getRevision();

    List<Request> getUploadTargets();
}
