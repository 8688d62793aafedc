/*
 * Abstract preview whose one duty is to supply its raw change list.
 */
package com.apptimize;

import java.util.List;

// A popup preview that PopupCallback shows over a view: the change list it shows. Nothing in the
// program creates one.
abstract class PopupView {
    abstract List getChanges();
}
