/*
 * Chooses whether O2MeterSink treats incoming bytes as text or binary packages.
 */
package com.dramevik.o2meter;

public enum O2MeterSinkMode {
    TEXT,
    DATA,
}
