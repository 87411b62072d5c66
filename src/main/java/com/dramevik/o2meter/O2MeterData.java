/*
 * Holds one set of meter values in public fields that callers read and write directly. These cover
 * selections, timings, RPM, throttle, external and acceleration values, and packet identifiers,
 * differences and update flags. They also cover two-element arrays for data, lambda, current,
 * heater, mode, errors, calibration and output limits, plus a message number, text and a debug
 * record. The constructor allocates every array, so array slots start at 0 or false. Scalars also
 * start at 0, while Text and Debug stay null until assigned.
 */
package com.dramevik.o2meter;

public class O2MeterData {
	public int	FSel, RSel, AdcIdx;
	public int 	Time,TimW,Tpv,Exv,Cmx;
	public int	DivP, MulP, PwrHtr[];
	public int	V033, V120, VBatt, PidErr[], PData[], IData[];
	public int  DivX, Rpm, Tps, Ext, Accel;
	public int 	Data[], Lambda[], Current[], Heater[], Mode[], AData[], RData[], AOut[];
	public int  ASim[], Xp[], Xi[], CAir[];
	public int  Pkg0, Pkg1, Pkg2a, Pkg2b, Id0, Id1, Id2a, Id2b;
	public int  Pdif0, Pdif1, Pdif2a,Pdif2b, Tdif0, Tdif1, Tdif2a, Tdif2b; 
	public int  Tim0, Tim1, Tim2a, Tim2b;
	public int  ACali[][], RCali[], AdcDat[][];
	public boolean  Upd0,Upd1,Upd2a,Upd2b,Amp17[], CjEna[], Lsu49[];
	public int VoutMin[][], VoutMax[][], DoutDat0[][],DoutDat1[][];
	public int HtrError[],LsuError[],SenError[];
	public int VinsMin[], VinsMax[], DinsDat0[], DinsDat1[], PwmAdj[][];
	public int MsgNum;
	public String Text;
	/**
	 * Not created by the constructor, so it stays null until a caller assigns one.
	 */
	public O2MeterDbg Debug;
	public O2MeterData()
	{
		Data     = new int[2];
		Lambda   = new int[2];
		Current  = new int[2];
		Heater   = new int[2];
		Mode     = new int[2];
		Amp17    = new boolean[2];
		AData    = new int[2];
		RData    = new int[2];
		PwrHtr   = new int[2];
		PidErr   = new int[2];
		PData    = new int[2];
		IData    = new int[2];
		AOut     = new int[2];
		ASim     = new int[2];
		ACali    = new int[2][2];
		RCali    = new int[2];
		// The only array not sized by two: four rows of 13 values.
		AdcDat   = new int[4][13];  
		CjEna    = new boolean[2]; 
		Lsu49    = new boolean[2]; 
		Xp       = new int[2]; 
		Xi       = new int[2]; 
		CAir     = new int[2];
		VoutMin  = new int[2][2]; 
	    VoutMax  = new int[2][2]; 
	    DoutDat0 = new int[2][2]; 
	    DoutDat1 = new int[2][2];
		HtrError = new int[2];
		LsuError = new int[2];
		SenError = new int[2];
		VinsMin  = new int[2]; 
	    VinsMax  = new int[2]; 
	    DinsDat0 = new int[2]; 
	    DinsDat1 = new int[2];
	    PwmAdj   = new int[2][2];
	}

}
