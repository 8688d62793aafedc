package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class HandlerChain extends HandlerNode {
    public HandlerChain(Context2 context) {
        super(null, null);
        first = new HandlerNode(new RootHandler(this, null), context);
        second = new HandlerNode(new DispatchHandler(this), new LeafHandler(this, null));
    }

    List<Interceptor<?, ?>> interceptors = new ArrayList<>();

    public HandlerChain addInterceptor(Interceptor<?, ?> interceptor) {
        interceptors.add(interceptor);
        return this;
    }
}
