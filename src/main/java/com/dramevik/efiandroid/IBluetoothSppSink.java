/*
 * process may advance offset[0] toward limit and returns a parsed object, or null.
 */
package com.dramevik.efiandroid;

public interface IBluetoothSppSink {
    Object process(byte[] buffer, final int[] offset, final int limit);
}
