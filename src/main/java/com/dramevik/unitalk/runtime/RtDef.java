package com.dramevik.unitalk.runtime;

/**
 * Holds index constants for the channel arrays used by RtDefs. Each group gives the valid indices,
 * a Max value that sizes the arrays and bounds the index checks, and an Err tag of -1, the same
 * value the index-checked accessors return for a bad index.
 */
public class RtDef
{
public static final int cRevNum = 0x13030900;
protected static final int eSync = 2;


public static final class eAdc
{
public static final int eAdcErr = -1; // tag
/**
 * eAdcO2a, eAdcO2b, eAdcTps and eAdcExt are second names for indices 0 to 3, so either name
 * selects the same slot of AdcAvg, AdcVlt and AdcVolt.
 */
public static final int eAdc0 = 0;
public static final int eAdcO2a = eAdc0;
public static final int eAdc1 = 1;
public static final int eAdcO2b = eAdc1;
public static final int eAdc2 = 2;
public static final int eAdcTps = eAdc2;
public static final int eAdc3 = 3;
public static final int eAdcExt = eAdc3;
public static final int eAdcMax = 4;

}//eAdc


public static final class eInj
{
public static final int eInjErr = -1; // tag
public static final int eInj0 = 0;
public static final int eInj1 = 1;
public static final int eInj2 = 2;
public static final int eInj3 = 3;
public static final int eInj4 = 4;
public static final int eInj5 = 5;
public static final int eInj6 = 6;
public static final int eInj7 = 7;
/**
 * eInjMax sizes both InjTime and InjData, so changing it changes how many bytes BufCpy0 and
 * BufCpy1 read from a package.
 */
public static final int eInjMax = 8;

}//eInj


public static final class eWsp
{
public static final int eWspErr = -1; // tag
public static final int eWsp0 = 0;
public static final int eWsp1 = 1;
public static final int eWspMax = 2;

}//eWsp


public static final class eVol
{
public static final int eVolErr = -1; // tag
public static final int eVol0 = 0;
public static final int eVol1 = 1;
public static final int eVolMax = 2;

}//eVol


public static final class eExh
{
public static final int eExhErr = -1; // tag
public static final int eExh0 = 0;
public static final int eExh1 = 1;
public static final int eExhMax = 2;

}//eExh


public static final class eLam
{
public static final int eLamErr = -1; // tag
public static final int eLam0 = 0;
public static final int eLam1 = 1;
public static final int eLamMax = 2;

}//eLam

}//RtDef
