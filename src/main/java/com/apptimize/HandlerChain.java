package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class HandlerChain extends HandlerNode implements ResponseParser.Visitor {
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

    List<ResponseParser.Visitor> stages = new ArrayList<>();

    // Adds a stage that sees each experiment before the context does.
    public HandlerChain add(ResponseParser.Visitor stage) {
        stages.add(stage);
        return this;
    }

    @Override
    public void visit(ResponseData experiment) {
        HandlerNode root = (HandlerNode) first;
        ((DispatchHandler) ((HandlerNode) second).first).dispatch((Context2) root.second, experiment);
    }
}
