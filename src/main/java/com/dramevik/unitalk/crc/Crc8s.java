package com.dramevik.unitalk.crc;

public class Crc8s
{
public static final int cRevNum = 0x13030900;
private static final int cTblLo[] = {0,94,188,226,97,63,221,131,194,156,126,32,163,253,31,65};
private static final int cTblHi[] = {0,157,35,190,70,219,101,248,140,17,175,50,202,87,233,116};
private int Acc;


public int Crc()
{
return Acc; 

}//end Crc

    
public void Ini()
{
Acc = 0x00;

}//end Ini


public void Ini( int ini )
{
Acc = ini;

}//end Ini


public int Add( int x )
{
// Only the low eight bits of x ^ Acc are used by the lookup below.
x ^= Acc;
// Table-driven step: the low and high nibble of (x ^ Acc) each select an entry, and the two are
// XORed to give the new accumulator.
Acc = cTblLo[x & 0x0F] ^ cTblHi[(x >> 4) & 0x0F];
return Acc & 0xFF; 

}//end Add


/**
 * Restarts the accumulator from ini before adding x, so this gives the CRC of the single byte x.
 */
public int Add( int x, int ini )
{
Ini( ini );
return Add( x );

}//end Add


public Crc8s()
{
Ini();

}//end Crc8s


public Crc8s( int ini )
{
Ini( ini );

}//end Crc8s

}//Crc8s
