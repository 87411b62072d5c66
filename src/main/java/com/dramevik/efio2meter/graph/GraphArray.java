/*
 * Holds one GraphData buffer per data source and turns raw samples into plot values according to
 * the shared GraphCfg. A graph config's Source picks a buffer, with 0 meaning none and n meaning
 * Data[n-1], and its Min and Max give the range that getY maps onto 0–100. GraphData calls
 * getTitle and getY with its own slot index as graph_idx, so the config at that index decides what
 * each series shows.
 */
package com.dramevik.efio2meter.graph;

import android.util.Log;

import com.dramevik.o2meter.GraphCfg;
import com.dramevik.o2meter.O2MeterCvts;

import java.io.Serializable;

/***********************************************************************************************
 * 
 * GraphArray
 * 
 * This class provides the data and graph functionality
 * 
 ***********************************************************************************************/

public class GraphArray implements Serializable {
	
	/******************************************************************************************
	 * Public constants
	 ******************************************************************************************/

  public static final int cSrceMax = 10;
  public static final int cGraphMax = 8;

	/******************************************************************************************
	 * Private constants
	 ******************************************************************************************/	

	private static final String TAG = "GraphArray";
	
	/******************************************************************************************
	 * Private variables
	 ******************************************************************************************/
	
	private GraphCfg mCfg;
	
	/******************************************************************************************
	 * Public variables
	 ******************************************************************************************/

	public GraphData Data[];

	/******************************************************************************************
	 * Methods
	 ******************************************************************************************/

	public GraphArray(GraphCfg cfg) {
		mCfg = cfg;
    Data = new GraphData[cSrceMax];
		Log.i(TAG,"Constructor");
    for (int i=0;i<cSrceMax;i++) 
      Data[i] = new GraphData(this,O2MeterCvts.cChaName[i+1],0.0,i,GraphData.eListSze);
	}
	
	public void Config(GraphCfg cfg) {
		mCfg = cfg;
	}
	
	public String getTitle(int graph_idx) {
    int src = mCfg.Data[graph_idx].Source;
    if (src != 0)
      return Data[src-1].Title();
    else
      return "";
  }

	/**
	 * For sources 1 and 2 the range bounds are multiplied by 1000, while sources 3 to 6 scale the
	 * sample by fixed factors, and other sources use the sample as it is. Example: Min 0, Max 2,
	 * source 1 and sample 1500 give mi 0, df 2000 and a result of 75.
	 */
	public double getY(int index, int graph_idx) {
		double mi = mCfg.Data[graph_idx].Min;
	  double df = mCfg.Data[graph_idx].Max - mi;
		double da;
    int src = mCfg.Data[graph_idx].Source-1;
    if (src >= 0) {
      Data[src].Delay(mCfg.Data[graph_idx].Delay);
      da = Data[src].get_Y(index);
  		switch (src) {
  		case 0:
  			mi *= 1000;
  			df *= 1000;
  			break;
  		case 1:
  			mi *= 1000;
  			df *= 1000;
  			break;
  		case 2:
  			da *= 0.244140625;
  			break;
  		case 3:
  			da *= 0.244140625;
  			break;
  		case 4:
  			da *= 0.3;
  			break;
  		case 5:
  			da *= 0.3;
  			break;
  		}
			// Scale to percent of the configured range
			da = 100*(da - mi)/df;
    } else
    	da = mi;
	  return da;
	}
  
  public void Clear(double ini) {
    for (int i=0;i<cSrceMax;i++) 
     Data[i].clrGraph(ini);
	}
}
