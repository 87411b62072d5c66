/*
 * Ordinals serve as Message.what codes, so constant order matters.
 */
package com.dramevik.efio2meter.service;

public enum eServiceMsg {
	eNone,
	eServiceConnected,
	eServiceDisconnected,
	eBtStatus,
	eBtData,
	eBtFailed,
	eBtLost
	}
