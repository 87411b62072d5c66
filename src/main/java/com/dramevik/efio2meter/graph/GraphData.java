/*
 * Keeps a fixed-length float history for one source, fed by addData, and exposes a 51-point
 * scrolling window of it as an androidplot XYSeries. Samples are averaged in groups of mAvgCnt
 * before they are stored. mIndex sets where the window starts and mDelay shifts it further, and
 * both are clamped on read. getTitle and getY go through the owning GraphArray for range scaling,
 * while get_Y returns the stored value.
 */
package com.dramevik.efio2meter.graph;

import android.util.Log;

import com.androidplot.xy.XYSeries;

import gnu.trove.list.array.TFloatArrayList;

import java.io.Serializable;

/***********************************************************************************************
 * 
 * GraphData
 * 
 * This class provides the scrollable graph data and buffering built upon 
 * Trove's TFloatArrayList class. This data is also compatible with the
 * androidplot library, implementing the XYSeries interface.
 * 
 ***********************************************************************************************/

public class GraphData implements XYSeries,Serializable {
	
	/******************************************************************************************
	 * Public constants
	 ******************************************************************************************/
	
	public static final int eListSze = 5000;

	/******************************************************************************************
	 * Private constants
	 ******************************************************************************************/	

	private static final String TAG = "GraphData";
	private static final int eDispSze = 51;
	
	/******************************************************************************************
	 * Private variables
	 ******************************************************************************************/

	private final GraphArray cGraph;
	private final String cTitle;
	private final int cIdx;
	
	private final TFloatArrayList cData;
	
	private int mListSze;
	private double mAvgAcc;
	/**
	 * mAvgCnx counts down the samples left in the current group, and mAvgCnt is the group size.
	 */
	private int mAvgCnx;
	private int mAvgCnt;

  private int mIndex;
  private int mDelay;

	/******************************************************************************************
	 * Methods
	 ******************************************************************************************/

	public GraphData(GraphArray graph, String title, double init, int index, int size) {
	  Log.i(TAG,String.format("Constructor : %d %s",index,title));
	  cData = new TFloatArrayList(mListSze);
	  cGraph = graph;
		cTitle = title;
		cIdx = index;
		// The buffer holds one more entry than requested, so a size of 5000 gives 5001 entries.
		mListSze = size+1;
		mAvgAcc = 0.0;
		mAvgCnx = 1;
		mAvgCnt = 1;
    // Default window start: 5001 - (1*51+1) = 4949, so with no delay the window covers entries
    // 4949 to 4999.
    mIndex = mListSze - (mAvgCnt*eDispSze+1);
    mDelay = 0;
		clrGraph(init);
	}
	
	public void ListSze(int size) {
		mListSze = size;
	}
	
	public void AvgCnt(int cnt) {
	  // A new group size starts a new group.
	  mAvgCnt = mAvgCnx = cnt;
	  mAvgAcc = 0.0;
	}
	
	public void Delay(int dly) {
	  mDelay = dly;
	}
	
	public String Title() {
	  return cTitle;
	}
  
  public boolean addData(Number sample) {
	  boolean ret = false;
  	mAvgAcc += sample.doubleValue();
	  // Emits one average per group: with mAvgCnt 4, samples 1, 2, 3 and 4 add 2.5 on the fourth
	  // call. A countdown already at zero emits at once instead of going negative. The oldest entry
	  // is dropped as an average is added to a full list, so the list stays at mListSze.
	  if ((mAvgCnx==0) || (--mAvgCnx==0)) {
	    if (cData.size() >= mListSze)
	      cData.removeAt(0);
	    mAvgCnx  = mAvgCnt;
	    cData.add((float) (mAvgAcc / mAvgCnt));
	    mAvgAcc = 0.0;
	    ret = true;
	  }
	  return ret;
	}

	@Override
	public String getTitle() {
	  return cGraph.getTitle(cIdx);
	}

	@Override
	public Number getX(int index) {
    if (index<0 || index>=eDispSze) {
      throw new IllegalArgumentException();
    }
    return index;
	}

	@Override
	public Number getY(int index) {
	  return cGraph.getY(index, cIdx);
	}
  
  public double get_Y(int index) {
    if (index<0 || index>=eDispSze) {
      throw new IllegalArgumentException();
    }
    // Positions out of range are pinned to the first or last entry instead of throwing.
    int idx = index + mIndex + mDelay;
    if (idx<0)
    	idx = 0;
    else if (idx>=mListSze)
      idx = mListSze-1;
    return cData.get(idx);
  }

	@Override
	public int size() {
		return eDispSze;
	}
	
	public void clrGraph(double init) {
	  cData.clear();
		for (int index=0;index<mListSze;index++)
			cData.add((float) init);
	}
	
	public int clrIndex() {
	  return (mIndex = (mListSze - (eDispSze+1)));
	}
	
  public int setIndex(int index) {
  	// Largest start that still leaves room for 51+1 stored entries (each already an average of
  	// mAvgCnt samples), and requests outside 0..max are clamped. Example: from 4949,
  	// addIndex(-100) gives 4849, while addIndex(100) stays at 4949.
  	int max = (mListSze - (eDispSze+1));
    mIndex = index;
    if (mIndex<0)
      mIndex = 0;
    else if (mIndex>max)
      mIndex = max;
    return mIndex;
	}

  public int addIndex(int index) {
  	return setIndex(mIndex + index);
	}
	
}
