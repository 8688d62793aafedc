/*
 * Holds one static int shared by the whole process, starting at 0.
 */
package com.apptimize;

class FlowState {
    static int counter;
}
