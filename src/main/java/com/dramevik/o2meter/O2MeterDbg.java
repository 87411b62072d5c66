/*
 * Two public counters, RcvCnt and MsgCnt, both starting at zero.
 */
package com.dramevik.o2meter;

public class O2MeterDbg {
	public O2MeterDbg() 
	{
		super();
	}
	public int RcvCnt, MsgCnt;

}
