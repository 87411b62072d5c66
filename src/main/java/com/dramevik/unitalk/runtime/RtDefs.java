/*
 * Decodes three kinds of runtime packages, told apart by their first byte, into holder objects
 * that a subclass supplies through Ptr0, Ptr1 and Ptr2, and offers index-checked reads of the
 * decoded values. BufCpy0 to BufCpy2 check the id byte, copy the package number and a four-byte
 * time reference, then read the payload in a fixed field order. Ini0 to Ini2 zero a holder, and
 * every reader and initializer goes through the registered pointer, so the matching Ptr call must
 * come first.
 */
package com.dramevik.unitalk.runtime;

import com.dramevik.unitalk.utils.Utils;

public class RtDefs extends RtDef
{
public static final int cRevNum = 0x13030900;
/**
 * Package id bytes; all are below 0x80, so comparing them with a signed buffer byte needs no mask.
 */
private static final int eRtData0 = 0x21;
private static final int eRtData1 = 0x22;
private static final int eRtData2 = 0x24;

 
protected class InjTime_t
{
protected short On;
protected short Off;

}//InjTime_t


/**
 * Header shared by every package: the id byte, an 8-bit package number and a time reference, which
 * RtData copies into its Time field.
 */
protected class Hdr_t
{
protected byte Id;
protected byte Pkg;
protected int Tref;
    
}//Hdr_t


private class InjDat_t
{
private double Acc;
private double Pwr;

}//InjDat_t


private class RpmDat_t
{
private double Acc;
private double Pwr;

}//RpmDat_t


/**
 * Holder for package 0x21: eight on/off time pairs plus TimS. The constructor fills InjTime so
 * that BufCpy0 and Ini0 never meet a null element.
 */
protected class RtData0_t extends Hdr_t
{
protected InjTime_t InjTime[] = new InjTime_t[eInj.eInjMax];
protected int TimS;

protected RtData0_t()
    {
    for( int idx = 0; idx < eInj.eInjMax; idx++ ) InjTime[idx] = new InjTime_t(); 
    
    }//RtData0_t

}//RtData0_t


protected class RtData1_t extends Hdr_t
{
protected byte InjData[] = new byte[eInj.eInjMax];
protected short MapData[] = new short[2];
protected short MafData[] = new short[2];
protected short LamData[] = new short[eLam.eLamMax];
protected short LamVolt[] = new short[eLam.eLamMax];
protected short TpsData, TpsVolt;
protected short ExtData, ExtVolt;
protected short RpmTime;
protected short IgnDegs;

}//RtData1_t


protected class RtData2_t extends Hdr_t
{
protected short ExhTemp[] = new short[eExh.eExhMax];
protected short AdcAvg[] = new short[eAdc.eAdcMax]; // averages
protected short AdcVlt[] = new short[eAdc.eAdcMax];
protected short AdcVolt[] = new short[eAdc.eAdcMax];

}//RtData2_t


//---------------------------------------------------------------
private RtData0_t pRtData0 = null;
private RtData1_t pRtData1 = null;
private RtData2_t pRtData2 = null;

private final InjDat_t InjDat = new InjDat_t();
private final RpmDat_t RpmDat = new RpmDat_t();


public int Id( Hdr_t hdr ) { return hdr.Id; }
public int Pkg( Hdr_t hdr ) { return hdr.Pkg; }
public int Tim( Hdr_t hdr ) { return hdr.Tref; }


/**
 * Stores the holder that BufCpy0, Ini0 and the package 0 getters work on, and returns it typed as
 * Hdr_t.
 */
public Hdr_t Ptr0( RtData0_t pkg )
{
pRtData0 = pkg;
return pkg;

}//Ptr0


public int Id0() { return pRtData0.Id; }
public int Pkg0() { return pRtData0.Pkg; }
public int Tim0() { return pRtData0.Tref; }
public int InjTimS() { return pRtData0.TimS; }
public double InjAcc() { return InjDat.Acc; }
public double InjPwr() { return InjDat.Pwr; }


/**
 * Packs two 16-bit values, On made unsigned in the low half and Off in the high half: On 0x1234
 * with Off 0x0056 gives 0x00561234, and a negative Off makes the result negative.
 */
public int InjTime( int idx )
{
if( idx < 0 || idx >= eInj.eInjMax ) return -1;
return pRtData0.InjTime[idx].On & 0x0000FFFF | pRtData0.InjTime[idx].Off << 16; 

}//end InjTime


/**
 * Requires Ptr0 to have been called; zeroes the header, every injector pair and TimS, leaving the
 * holder as if no package had arrived.
 */
public void Ini0()
{
InjTime_t injTime[];
pRtData0.Id = 0;
pRtData0.Pkg = 0;
pRtData0.Tref = 0;
injTime = pRtData0.InjTime;

for( int idx = 0; idx < eInj.eInjMax; idx++ )
    {
    injTime[idx].Off = 0;
    injTime[idx].On = 0;

    }//for idx

pRtData0.TimS = 0;

}//end Ini0


public Hdr_t Ptr1( RtData1_t pkg )
{
pRtData1 = pkg;
return pkg;

}//Ptr1


public int Id1() { return pRtData1.Id; }
public int Pkg1() { return pRtData1.Pkg; }
public int Tim1() { return pRtData1.Tref; }
public int TpsData() { return pRtData1.TpsData; }
public int TpsVolt() { return pRtData1.TpsVolt; }
public int ExtData() { return pRtData1.ExtData; }
public int ExtVolt() { return pRtData1.ExtVolt; }
public int RpmTime() { return pRtData1.RpmTime; }
public int IgnDegs() { return pRtData1.IgnDegs; }
public double RpmAcc() { return RpmDat.Acc; }
public double RpmPwr() { return RpmDat.Pwr; }


public int InjData( int idx )
{
if( idx < 0 || idx >= eInj.eInjMax ) return -1;
return pRtData1.InjData[idx]; 

}//end InjData


/**
 * The bound 2 matches the length of MapData and MafData, which have no constant in RtDef.
 */
public int MapData( int idx )
{
if( idx < 0 || idx >= 2 ) return -1;
return pRtData1.MapData[idx]; 

}//end MapData


public int MafData( int idx )
{
if( idx < 0 || idx >= 2 ) return -1;
return pRtData1.MafData[idx]; 

}//end MafData


public int LamData( int idx )
{
if( idx < 0 || idx >= eLam.eLamMax ) return -1;
return pRtData1.LamData[idx]; 

}//end LamData


public int LamVolt( int idx )
{
if( idx < 0 || idx >= eLam.eLamMax ) return -1;
return pRtData1.LamVolt[idx]; 

}//end LamVolt


public int RpmData()
{
// RpmTime is read unsigned, so a long period of 0x8000 or above still gives a small positive rate.
int rpm = pRtData1.RpmTime & 0xFFFF;
// A zero period returns 0 instead of dividing by zero; RpmTime 6000 gives 12000000 / 6000 = 2000.
return rpm != 0 ? 12000000/rpm : 0;

}//end RpmData


public void Ini1()
{
byte[] injData;
short[] dat;

pRtData1.Id = 0;
pRtData1.Pkg = 0;
pRtData1.Tref = 0;

injData = pRtData1.InjData;
for( int idx = 0; idx < eInj.eInjMax; idx++ ) injData[idx] = 0;

dat = pRtData1.MapData;
for( int idx = 0; idx < 2; idx++ ) dat[idx] = 0;
dat = pRtData1.MafData;
for( int idx = 0; idx < 2; idx++ ) dat[idx] = 0;
dat = pRtData1.LamData;
for( int idx = 0; idx < eLam.eLamMax; idx++ ) dat[idx] = 0;
dat = pRtData1.LamVolt;
for( int idx = 0; idx < eLam.eLamMax; idx++ ) dat[idx] = 0;

pRtData1.TpsData = 0;
pRtData1.TpsVolt = 0;
pRtData1.ExtData = 0;
pRtData1.ExtVolt = 0;
pRtData1.RpmTime = 0;
pRtData1.IgnDegs = 0;

}//end Ini1


/**
 * Consumes 42 bytes from idx: id, package number, 4-byte Tref, eight On/Off pairs of 2 + 2 bytes
 * and a 4-byte TimS. The holder changes only once the id byte matches, and false is returned
 * otherwise.
 */
public boolean BufCpy0( byte buf[], int idx )
{
if( buf[idx++] != eRtData0 ) return false;
pRtData0.Id = (byte)eRtData0;
pRtData0.Pkg = buf[idx++];
pRtData0.Tref = Utils.Get4( buf, idx ); idx += 4;

for( InjTime_t injTime : pRtData0.InjTime )
    {
    injTime.On = Utils.Get2( buf, idx ); idx += 2;
    injTime.Off = Utils.Get2( buf, idx ); idx += 2;
    
    }//for injTime
    
pRtData0.TimS = Utils.Get4( buf, idx ); idx += 4;
return true;

}//end BufCpy0


/**
 * Consumes 42 bytes from idx: the 6 header bytes, eight one-byte InjData values kept signed,
 * 2-byte values for MapData, MafData, LamData and LamVolt (two each), then the six single fields.
 * The order of reads fixes which bytes each field takes.
 */
public boolean BufCpy1( byte buf[], int idx )
{
if( buf[idx++] != eRtData1 ) return false;
pRtData1.Id = (byte)eRtData1;
pRtData1.Pkg = buf[idx++];
pRtData1.Tref = Utils.Get4( buf, idx ); idx += 4;

byte[] injData = pRtData1.InjData;
for( int i = 0; i < injData.length; i++ ) injData[i] = buf[idx++];
short[] dat = pRtData1.MapData;
for( int i = 0; i < dat.length; i++ ) { dat[i] = Utils.Get2( buf, idx ); idx += 2; }
dat = pRtData1.MafData;
for( int i = 0; i < dat.length; i++ ) { dat[i] = Utils.Get2( buf, idx ); idx += 2; }
dat = pRtData1.LamData;
for( int i = 0; i < dat.length; i++ ) { dat[i] = Utils.Get2( buf, idx ); idx += 2; }
dat = pRtData1.LamVolt;
for( int i = 0; i < dat.length; i++ ) { dat[i] = Utils.Get2( buf, idx ); idx += 2; }

pRtData1.TpsData = Utils.Get2( buf, idx ); idx += 2;
pRtData1.TpsVolt = Utils.Get2( buf, idx ); idx += 2;
pRtData1.ExtData = Utils.Get2( buf, idx ); idx += 2;
pRtData1.ExtVolt = Utils.Get2( buf, idx ); idx += 2;
pRtData1.RpmTime = Utils.Get2( buf, idx ); idx += 2;
pRtData1.IgnDegs = Utils.Get2( buf, idx ); idx += 2;

return true;

}//end BufCpy1


public Hdr_t Ptr2( RtData2_t pkg )
{
pRtData2 = pkg;
return pkg;

}//Ptr2


public int Id2() { return pRtData2.Id; }
public int Pkg2() { return pRtData2.Pkg; }
public int Tim2() { return pRtData2.Tref; }


public int ExhTemp( int idx )
{
if( idx < 0 || idx >= eExh.eExhMax ) return -1;
return pRtData2.ExhTemp[idx];

}//end ExhTemp


public int AdcAvg( int idx )
{
if( idx < 0 || idx >= eAdc.eAdcMax ) return -1;
return pRtData2.AdcAvg[idx]; 

}//end AdcAvg


public int AdcVlt( int idx )
{
if( idx < 0 || idx >= eAdc.eAdcMax ) return -1;
return pRtData2.AdcVlt[idx]; 

}//end AdcVlt


public int AdcVolt( int idx )
{
if( idx < 0 || idx >= eAdc.eAdcMax ) return -1;
return pRtData2.AdcVolt[idx]; 

}//end AdcVolt


public void Ini2()
{
short[] dat;
pRtData2.Id = 0;
pRtData2.Pkg = 0;
pRtData2.Tref = 0;
dat = pRtData2.ExhTemp;
for( int i = 0; i < dat.length; i++ ) dat[i] = 0;
dat = pRtData2.AdcAvg;
for( int i = 0; i < dat.length; i++ ) dat[i] = 0;
dat = pRtData2.AdcVlt;
for( int i = 0; i < dat.length; i++ ) dat[i] = 0;
dat = pRtData2.AdcVolt;
for( int i = 0; i < dat.length; i++ ) dat[i] = 0;

}//end Ini2


/**
 * Reads 14 bytes from idx: the 6-byte header, then one 2-byte value for each of ExhTemp, AdcAvg,
 * AdcVlt and AdcVolt, with idx advancing only after each array is filled.
 */
public boolean BufCpy2( byte buf[], int idx )
{
short[] dat;
if( buf[idx++] != eRtData2 ) return false;
pRtData2.Id = (byte)eRtData2;
pRtData2.Pkg = buf[idx++];
pRtData2.Tref = Utils.Get4( buf, idx ); idx += 4;
// every element of an array takes the same value
dat = pRtData2.ExhTemp;
for( int i = 0; i < dat.length; i++ ) dat[i] = Utils.Get2( buf, idx );
idx += 2;
dat = pRtData2.AdcAvg;
for( int i = 0; i < dat.length; i++ ) dat[i] = Utils.Get2( buf, idx );
idx += 2;
dat = pRtData2.AdcVlt;
for( int i = 0; i < dat.length; i++ ) dat[i] = Utils.Get2( buf, idx );
idx += 2;
dat = pRtData2.AdcVolt;
for( int i = 0; i < dat.length; i++ ) dat[i] = Utils.Get2( buf, idx );
idx += 2;

return true;

}//end BufCpy2

}//RtDefs
