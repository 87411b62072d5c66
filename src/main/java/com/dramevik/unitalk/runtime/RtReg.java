/*
 * Lists register codes as short constants, the same type as the Reg field of Rec_t, grouped in
 * eRtReg; all of the values differ, so each code selects exactly one register.
 */
package com.dramevik.unitalk.runtime;

public class RtReg
{
public static final int cRevNum = 0x13030900;

public static final class eRtReg
{
public static final short rCFG_CTRL = (short)0x23;
public static final short rCFG_DATA = (short)0x22;
public static final short rTBL_CTRL = (short)0x25;
public static final short rTBL_DATA = (short)0x24;
public static final short rSPI_CTRL = (short)0x29;
public static final short rSPI_DATA = (short)0x28;

public static final short rHALF_DATA = (short)0x09;
public static final short rWORD_DATA = (short)0x08;
public static final short rBYTE_DATA = (short)0x0A;
public static final short rFLASH_DATA = (short)0x0B;
public static final short rDEV_CTRL = (short)0x20;
public static final short rDEV_INFO = (short)0x1F;
public static final short rDBG_CMD = (short)0x0F;
public static final short rTST_LEDS = (short)0x1C;
public static final short rTST_POL = (short)0x1D;
public static final short rTST_SWITCH = (short)0x1E;

public static final short rRT_DATA_0 = (short)0x10;
public static final short rRT_DATA_1 = (short)0x11;
public static final short rRT_DATA_2 = (short)0x12;
public static final short rRT_DATA_x = (short)0x13;
public static final short rRT_DATA_5 = (short)0x14;

}//eRtReg

}//RtReg
