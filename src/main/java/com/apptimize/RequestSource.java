package com.apptimize;

public class RequestSource implements RequestContextProvider {
    final ExperimentManager outer;
    public RequestSource(ExperimentManager outer) {
        this.outer = outer;
    }
    @Override
    public RequestContext get() {
        return outer.getRequestContext();
    }

}
