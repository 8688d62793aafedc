/*
 * PRIMARY is the only context, passed to each builder's constructor.
 */
package com.apptimize;

/** Which queue an event builder belongs to. */
enum BuilderContext {
    PRIMARY
}
