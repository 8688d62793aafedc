/*
 * Declares only baseline, so subclasses compile without any variant method.
 */
package com.apptimize;

// A code-block test: the app subclasses it with baseline() and one public no-argument method per variant.
public abstract class ApptimizeTest {
    public abstract void baseline();
}
