/*
 * Supplies evaluation contexts; each get call returns what the experiment manager's buildSnapshot
 * produces.
 */
package com.apptimize;

public class RequestSource implements RequestContextProvider {
    final ExperimentManager outer;
    public RequestSource(ExperimentManager outer) {
        this.outer = outer;
    }
    @Override
    public EvalContext get() {
        return outer.buildSnapshot();
    }

}
