/*
 * Link states whose ordinals BluetoothSppClient posts as arg1 of status messages.
 */
package com.dramevik.efiandroid;

public enum BluetoothSppState {
	OFFLINE,
	CONNECTING,
	ONLINE,
}
