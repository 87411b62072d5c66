/*
 * Keeps its own holders for the three runtime packages that RtDefs decodes, and tracks for each
 * package kind whether a new one arrived and the largest jump in package numbers. Each On...WoReq
 * call decodes a buffer through BufCpy0, BufCpy1 or BufCpy2 and, when the id byte matches, records
 * time and sequence statistics via Stats. Callers poll the Upd and RtCnt methods, which return the
 * value and clear it.
 */
package com.dramevik.unitalk.runtime;

public class RtData extends RtDefs
{
public static final int cRevNum = 0x13030900;

public int RoFlashData;
public int RoByteData;
public int RoHalfData;
public int RoWordData;

public int WoByteData;
public int WoHalfData;
public int WoWordData;

public int RwByteData;
public int RwHalfData;
public int RwWordData;

public int WrByteData;
public int WrHalfData;
public int WrWordData;

public int RoFlashDataTmo;
public int RoByteDataTmo;
public int RoHalfDataTmo;
public int RoWordDataTmo;

public int WoByteDataTmo;
public int WoHalfDataTmo;
public int WoWordDataTmo;

public int RwByteDataTmo;
public int RwHalfDataTmo;
public int RwWordDataTmo;

public int WrByteDataTmo;
public int WrHalfDataTmo;
public int WrWordDataTmo;

public int RwDevInfo;


/**
 * Upd is set on each accepted package, Pkg is the last package number seen, and Cnt is the largest
 * number jump since the last RtCnt read.
 */
private class Stats_t
{
private boolean Upd;
private byte Cnt;
private byte Pkg;

}//Stats_t


/**
 * Tref of the last accepted package of any kind, set by Stats and returned by GetTime.
 */
int Time;

private final RtData0_t RtData0 = new RtData0_t();
private final RtData1_t RtData1 = new RtData1_t();
private final RtData2_t RtData2 = new RtData2_t();

Stats_t Stats0 = new Stats_t();
Stats_t Stats1 = new Stats_t();
Stats_t Stats2 = new Stats_t();


/**
 * The holder fields are initialized before the constructor body runs, so the overridden Ini0 to
 * Ini2 called from Ini already find them non-null.
 */
public RtData()
{
Ini();

}//end RtData


public int GetTime()
{
return Time; 

}//end GetTime


@Override
public void Ini0()
{
// The holder must be registered before super.Ini0, which writes through pRtData0 and would throw
// NullPointerException otherwise.
Ptr0( RtData0 );
super.Ini0();

Stats0.Upd  = false;
Stats0.Cnt  = 0;
Stats0.Pkg  = 0;
// Set after the reset so the value survives it; InjTime(1) then returns 234 << 16, which is
// 15335424, while On stays 0.
RtData0.InjTime[1].Off = 234;

}//end Ini0


@Override
public void Ini1()
{
Ptr1( RtData1 );
super.Ini1();

Stats1.Upd  = false;
Stats1.Cnt  = 0;
Stats1.Pkg  = 0;
RtData1.InjData[1] = -55;
RtData1.InjData[2] = 45;

}//end Ini1


@Override
public void Ini2()
{
Ptr2( RtData2 );
super.Ini2();

Stats2.Upd  = false;
Stats2.Cnt  = 0;
Stats2.Pkg  = 0;

}//end Ini2


public void Ini()
{
Ini0();
Ini1();
Ini2();

RoFlashData = 0;
RoByteData = 0;
RoHalfData = 0;
RoWordData = 0;

WoByteData = 0;
WoHalfData = 0;
WoWordData = 0;

RwByteData = 0;
RwHalfData = 0;
RwWordData = 0;

WrByteData = 0;
WrHalfData = 0;
WrWordData = 0;

RoFlashDataTmo = 0;
RoByteDataTmo = 0;
RoHalfDataTmo = 0;
RoWordDataTmo = 0;

WoByteDataTmo = 0;
WoHalfDataTmo = 0;
WoWordDataTmo = 0;

RwByteDataTmo = 0;
RwHalfDataTmo = 0;
RwWordDataTmo = 0;

WrByteDataTmo = 0;
WrHalfDataTmo = 0;
WrWordDataTmo = 0;

}//end Ini


/**
 * Read-and-clear: returns true once after one or more accepted packages, then false until the next
 * one.
 */
public boolean Upd0()   
{ 
boolean upd = Stats0.Upd;
Stats0.Upd = false;
return upd; 

}//Upd0


public boolean Upd1()   
{ 
boolean upd = Stats1.Upd;
Stats1.Upd = false;
return upd; 

}//Upd1


public boolean Upd2()   
{ 
boolean upd = Stats2.Upd;
Stats2.Upd = false;
return upd; 

}//Upd2


private void Stats( Hdr_t hdr, Stats_t sts )
{
int lcl;

Time = Tim( hdr );
sts.Upd = true;
// The jump is taken modulo 256, so a package number wrapping from 127 to -128 still counts
// the packages lost across the wrap.
lcl = (byte)(hdr.Pkg - sts.Pkg);
sts.Pkg = hdr.Pkg;
// Cnt only rises: last 10 and new 13 give 3, while a repeated or earlier number gives 0 or less
// and leaves Cnt alone. Stats_t.Pkg starts at 0, so the first package counts a jump equal to its
// own number.
if( lcl > sts.Cnt ) sts.Cnt = (byte)lcl;

}//end Stats


public boolean OnRtData0WoReq( byte buf[] )
{
// The buffer is decoded from offset 0. A wrong id byte leaves the statistics untouched, and the
// method returns true either way.
if( BufCpy0( buf, 0 ) ) Stats( RtData0, Stats0 );

return true; 

}//end OnRtData0WoReq


public boolean OnRtData1WoReq( byte buf[] )
{
if( BufCpy1( buf, 0 ) ) Stats( RtData1, Stats1 );

return true; 

}//end OnRtData1WoReq


public boolean OnRtData2WoReq( byte buf[] )
{
if( BufCpy2( buf, 0 ) ) Stats( RtData2, Stats2 );

return true; 

}//end OnRtData2WoReq


/**
 * Returns the largest jump since the previous call and resets it, so each call covers only the
 * packages since the last one.
 */
public int RtCnt0()
{
int lcl = Stats0.Cnt;
Stats0.Cnt = 0;
return lcl;

}//end RtCnt0


public int RtCnt1()
{
int lcl = Stats1.Cnt;
Stats1.Cnt = 0;
return lcl;

}//end RtCnt1


public int RtCnt2()
{
int lcl = Stats2.Cnt;
Stats2.Cnt = 0;
return lcl;

}//end RtCnt2

//---------------------------------------------------------------
public static final class eStat
{
public static final int eAck = 0;
public static final int eReq = 1;
public static final int eCmd = 2;

}//eStat

}//RtData
