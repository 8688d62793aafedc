/*
 * With a single method, a lambda can supply it.
 */
package com.apptimize;

// Gives the evaluation context of the moment.
interface RequestContextProvider {
    EvalContext get();
}
