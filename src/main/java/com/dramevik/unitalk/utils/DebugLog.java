package com.dramevik.unitalk.utils;

import java.util.ArrayList;

public class DebugLog {
	
	// for storing the latest outputs
	private static ArrayList<String> mBuffer = new ArrayList<String>();
	
	// the maximum number of messages in buffer
	// by default: 50 records can be stored
	private static int mCapacity = 50;
	
	private static boolean mPrint = true;
	
	public static void setCapacity(int capacitiy) {
		mCapacity = capacitiy;
	}
	
	public static void setPrint(boolean print) {
		mPrint = print;
	}
	
	public static void printf(String format, Object...args) {
		if (mPrint) System.out.printf(format, args);
		// When full, the oldest message is dropped, so the buffer holds at most mCapacity entries.
		// After a capacity cut, it shrinks by only one entry per call.
		if (mBuffer.size() >= mCapacity) mBuffer.remove(0);
		// The message is stored even when printing is off.
		mBuffer.add(String.format(format, args));
	}
	
	/**
	 * Messages are joined with no separator, so callers must include their own line breaks.
	 */
	public static String getBuffer() {
		StringBuilder sb = new StringBuilder();
		for (String s : mBuffer) {
			sb.append(s);
		}
		return sb.toString();
	}
	
	public static void clearBuffer() {
		mBuffer.clear();
	}

}
