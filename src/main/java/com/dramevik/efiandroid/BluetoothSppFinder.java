/*
 * Declares an empty class with no fields or methods.
 */
package com.dramevik.efiandroid;

public class BluetoothSppFinder {
}
