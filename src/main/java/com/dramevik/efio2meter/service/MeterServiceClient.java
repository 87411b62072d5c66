/*
 * Per-listener flags MeterService checks before each send; both start false.
 */
package com.dramevik.efio2meter.service;

public class MeterServiceClient {
	private boolean	mSuspended = false;
	private boolean	mLogging = false;
	
	public void setSuspended(boolean flag) { mSuspended = flag; }
	public void setLogging(boolean flag) { mLogging = flag; }
	
	public boolean isSuspended() { return mSuspended; }
	public boolean isLogging() { return mLogging; }
	}
