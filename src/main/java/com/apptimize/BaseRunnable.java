/*
 * The two static flags are shared by every subclass; run remains abstract here.
 */
package com.apptimize;

// Base of the library's small task classes.
abstract class BaseRunnable implements Runnable {
    static boolean flowFlag;
    static boolean debugEnabled;
}
