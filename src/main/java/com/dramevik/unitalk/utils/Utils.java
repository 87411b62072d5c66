/*
 * Turns a lowercase hex character stream into bytes using per-instance state, dumps bytes as hex
 * through DebugLog, reads little-endian values and copies arrays after a bounds check.
 */
package com.dramevik.unitalk.utils;

public class Utils {
	public static final int cRevNum = 0x13030903;
	
	// feeds one character of a lowercase hex stream; returns the last byte
	// when a non-hex character ends a number, otherwise -1
	public int Num8(int c) {
		boolean bValid = true;
		int num = -1;
		// Subtracting ('a'-'A')+'A'-10 equals subtracting 'a'-10, so 'a'..'f' map to 10..15.
		if ((c >= '0') && (c <= '9')) c -= '0';
		else
			if ((c >= 'a') && (c <= 'f')) c -= (('a' - 'A') + 'A' - 10);
			else
				bValid = false;
		
		if (bValid) {
			// Only the low byte is returned, so "1a3 " yields 0xa3.
			Dat8 = (Dat8 << 4) | c;
			Flg8 = true;
		} else if (Flg8){
			// Only the first separator after digits emits a byte; further ones return -1.
			Flg8 = false;
			num = (Dat8 & 0xFF); 
		}
		
		return num;
	}
	
	// print mem data from position 0
	public static void MemPrint(byte []mem, int size) {
		if (size > mem.length) size = mem.length;
		for (int i=0; i<size; i++) {
			DebugLog.printf(" %02x", mem[i]);
			if (((i+1) & 0xF) == 0) DebugLog.printf("\r\n");
			else
				if (((i+1) & 0x7) == 0) DebugLog.printf(" -");
		}
	}
		
	// little-endian reads
	public static short Get2(byte[] b, int pos) { return (short) ((b[pos]&0xFF)|((b[pos+1]&0xFF)<<8)); }
	/**
	 * Masking stops Get2's sign extension from touching the upper half.
	 */
	public static int Get4(byte[] b, int pos) { return Get2(b, pos)&0xFFFF | (Get2(b, pos+2)<<16); }
	
	public static boolean ByteCpy(byte []dest, int dest_pos, byte []src, int src_pos, int length) {
		// Returns false, copying nothing, unless length is non-negative and both ranges fit their
		// arrays.
		if ((length >= 0) && (dest.length >= (dest_pos+length)) && (src.length >= (src_pos+length))) {
			while (length-- > 0) dest[dest_pos++] = src[src_pos++];
			return true;
		}
		return false;
	}
	
	public static boolean ShortCpy(short []dest, int dest_pos, short []src, int src_pos, int length) {
		if ((length >= 0) && (dest.length >= (dest_pos+length)) && (src.length >= (src_pos+length))) {
			while (length-- > 0) dest[dest_pos++] = src[src_pos++];
			return true;
		}
		return false;
	}
	
	public static boolean IntCpy(int []dest, int dest_pos, int []src, int src_pos, int length) {
		if ((length >= 0) && (dest.length >= (dest_pos+length)) && (src.length >= (src_pos+length))) {
			while (length-- > 0) dest[dest_pos++] = src[src_pos++];
			return true;
		}
		return false;
	}

	// intermediate data
	private int Dat8 = 0;
	/**
	 * Dat8 and Flg8 persist between Num8 calls.
	 */
	private boolean Flg8 = false;


}
