/*
 * One process-wide switch; as a plain static boolean it reads false until some code sets it.
 */
package com.apptimize;

class ToggleFlags {
    static boolean enabled;
}
