/*
 * Names five message kinds for the serial link, NONE at ordinal zero.
 */
package com.dramevik.efiandroid;

public enum BluetoothSppMessage {
	NONE,
	STATUS,
	DATA,
	FAILED,
	LOST,
}
