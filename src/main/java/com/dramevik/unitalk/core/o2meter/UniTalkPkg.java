/*
 * Wraps one Hex_t package object, chosen with Pkg, and reads or writes its header, register,
 * count, address and data bytes through paired setter and getter methods. Hex_t inherits through
 * Rec_t, Dat_t and Hdr_t, so a single object carries all of these fields. Every accessor goes
 * through pPkg, which starts as null, so Pkg must be called first or the accessors throw
 * NullPointerException.
 */
package com.dramevik.unitalk.core.o2meter;

public class UniTalkPkg extends UniTalkDef
{
public static final int cRevNum = 0x13030901;
public static final int eTrue = 1;
public static final int eFalse = 0;
public static final int eIdxErr = -1;
public static final int eDatSz = 64;
protected static final int xRecDat = 4;
protected static final int xHexDat = 12;
protected static final int xDatDat = 2;
protected static final int xRecReg = 2;
protected static final int xHexCnt = 4;
protected static final int xHexAdr = 8;


protected class Hdr_t
{
public byte Len;
public byte Typ;

}//Hdr_t


public class Rec_t extends Dat_t
{
public short Reg;

public Rec_t( int sze )
    {
    super(sze);
    
    }//end Rec_t

}//Rec_t


public class Hex_t extends Rec_t
{
public int Cnt;
public int Adr;

/**
 * The size passes down the constructor chain to Dat_t, so Dat holds exactly sze bytes, and the
 * index checks in both Dat methods use that length.
 */
public Hex_t( int sze )
    {
    super(sze);
    
    }//end Hex_t

}//Hex_t


protected class Dat_t extends Hdr_t
{
public byte Dat[];


    public Dat_t( int sze )
    {
    Dat = new byte[sze];
    
    }//end Dat_t

}//Dat_t


//---------------------------------------------------------
// P O I N T E R S  /  V A R I A B L E S 
//---------------------------------------------------------
protected Hex_t pPkg = null;


public void Len( int x ) { pPkg.Len = (byte)x; }
public void Typ( int x ) { pPkg.Typ = (byte)x; }
public void Reg( int x ) { pPkg.Reg = (short)x; }
public void Cnt( int x ) { pPkg.Cnt = x; }
public void Adr( int x ) { pPkg.Adr = x; }

/**
 * Getters widen the stored byte or short with sign extension: after Len(200) the byte holds -56
 * and Len() returns -56.
 */
public int Len() { return pPkg.Len; }
public int Typ() { return pPkg.Typ; }
public int Reg() { return pPkg.Reg; }
public int Cnt() { return pPkg.Cnt; }
public int Adr() { return pPkg.Adr; }

public int Dat( int x, int idx )
{
if( idx < 0 || idx >= pPkg.Dat.length ) return eIdxErr;
pPkg.Dat[idx] = (byte)x;
return eTrue; 

}//end Dat

public int Dat( int idx )
{
if( idx < 0 || idx >= pPkg.Dat.length ) return eIdxErr;
// Masking gives 0 to 255, so a stored byte is never mistaken for eIdxErr; Dat(0x1FF, 3) keeps 0xFF
// and Dat(3) then returns 255.
return pPkg.Dat[idx] & 0xFF; 

}//end Dat
    
    
public Hex_t Pkg( Hex_t pkg )
{
pPkg = pkg;
return pkg;

}//end Pkg

}//UniTalkPkg
