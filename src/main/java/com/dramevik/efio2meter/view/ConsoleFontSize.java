/*
 * Maps pixel text sizes to named console font sizes; toFontSize returns the constant with a
 * matching size, or UNKNOWN if none matches.
 */
package com.dramevik.efio2meter.view;

public enum ConsoleFontSize {
	      UNKNOWN (-1),
	      BIG (20),
			MEDIUM (16),
			SMALL (12);

	private final int mSize;
	ConsoleFontSize(int size) {mSize = size;}
	public int size() { return mSize; }
	
	public
	static ConsoleFontSize toFontSize(int size) {
		for (ConsoleFontSize fsize : ConsoleFontSize.values()) {
			if (fsize.size() == size) {
				return fsize;
			}
		}
		return UNKNOWN;
	}
	
};
