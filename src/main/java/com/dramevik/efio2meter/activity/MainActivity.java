/*
 * Shows live readings from a two-channel oxygen meter reached over Bluetooth, and lets the user
 * command the device, control logging and browse a scrolling graph. Messages arrive through the
 * base activity's onData hook and flow into updateFields. updateFields fills text views and
 * progress bars and appends ten values to GraphData series, eight of which are plotted on an
 * XYPlot. Graph settings and stored samples are loaded from files at start, reapplied when
 * GraphConfigActivity returns, and saved on destroy. Two state machines, mGraphRun for live versus
 * paused graphing and mLogState for log files, are driven by menu items, gestures and dialogs
 * whose choices come back through one-element int arrays.
 */
package com.dramevik.efio2meter.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Debug;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.util.Configurator;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.dramevik.efio2meter.R;
import com.dramevik.efio2meter.graph.GraphArray;
import com.dramevik.efio2meter.graph.GraphData;
import com.dramevik.efio2meter.service.MeterServiceManager;
import com.dramevik.o2meter.GraphCfg;
import com.dramevik.o2meter.O2MeterCvts;
import com.dramevik.o2meter.O2MeterData;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/*----------------------------------------------------------------------------*/
@SuppressLint("HandlerLeak")
public class MainActivity extends BaseActivity    
  implements GestFilter.SimpleGestureListener
{
  private static final String   TAG = "MainActivity";
  /**
   * Number of timer ticks loaded into mTickCnt after a reconnect attempt; onUpdTimer re-raises the
   * loss dialog only once mTickCnt is back to 0 and mBtLoss is still set.
   */
  private static final int      eBtDly = 50;
  private        View           mActivity;
  private        ProgressBar    mBarDataA,mBarDataB,mBarRpm,mBarTps,mBarExt,mBarAcc;
  private        Button         mBtnErrorA,mBtnErrorB;
  private        TextView       mDbgData;
  private        TextView       mTxtData;
  private        TextView       mValDataA,mValDataB;
  private        TextView       mValLamdaA,mValLamdaB;
  private        TextView       mValCurHpwrRiA;
  private        TextView       mValCurHpwrRiB;
  private        TextView       mValErrorsA,mValErrorsB;
  private        TextView       mValModeA,mValModeB;
  private        TextView       mValRpm;
  private        TextView       mValTps;
  private        TextView       mValExt;
  private        TextView       mValAcc;
  private        XYPlot         mGraph;
  private        SeekBar        mSeekBar;
  /**
   * Each MeterBar holds a min/max range and turns a reading into progress through Cvt, and pairs
   * with the ProgressBar of the same suffix. Ranges for the A/B data bars are reset on every
   * message; the others are set in setMeterBars.
   */
  private        MeterBar       mMbarDataA,mMbarDataB,mMbarRpm,mMbarTps,mMbarExt,mMbarAcc;

  /**
   * Ten series shared with mGraphArray: indices 0 to 7 are plotted, while 8 and 9 still receive
   * values in updateFields but have no formatter.
   */
  private        GraphData[]    mGraphData;
  private        GraphArray     mGraphArray;
  private        GraphCfg       mGraphCfg;
  private        GestFilter     mDetector;
  private        MenuItem       mMenuCmd;
  private        MenuItem       mMenuLog;

  /**
   * When set, the error buttons toast their command and send "eclx" instead, and onDoubleTap
   * toasts its state; onCreate clears it.
   */
  private        boolean        bCmdF = false;
  /**
   * Armed by the first Back press; taps, scrolls, background clicks, error buttons and returning
   * sub-activities clear it, so only two Back presses with nothing in between finish the activity.
   */
  private        boolean        mBackPress;
  /**
   * mBtLoss means a reconnect is pending and the loss dialog should reappear when the tick count
   * runs out; mMsgSync asks for a new debug counter baseline on the next message; mIsSeek is true
   * while the user drags the seek bar.
   */
  private        boolean        mBtLoss,mMsgSync,mIsSeek;
  /**
   * mMsgNum is the message number expected next and mMsgCnt the local count compared with the
   * device's. mCompr is the factor taken from GraphConfigActivity.cCompr. mDomainOrg is the index
   * returned by the GraphData index calls, used as axis label origin and seek bar position. mCmx
   * is the last shown Cmx.
   */
  private        int            mMsgNum,mMsgCnt,mCompr,mDomainOrg,mCmx;
  /**
   * Tracing switch: at 2 or more, the next graphed message starts method tracing and sets it to 1;
   * at 1 or more, onStop stops tracing and resets it to 0.
   */
  private        int            mDbx = 0;
  /**
   * One-element arrays handed to Dialog23.Dlg and read back in the matching dismiss listeners,
   * which act on the stored choice and put it back to 0.
   */
  private final  int[]          mDisa = new int[1];
  private final  int[]          mStop = new int[1];
  private final  int[]          mLogs = new int[1];
  private final  int[]          mScrl = new int[1];
  private final  int[]          mLost = new int[1];
  private static Context        mContext;
  private        String         mLogName;
  /**
   * Scroll bookkeeping: Posi is the start x of the current gesture, Accu the pixels already
   * applied, Dist the new pixels in the latest callback.
   */
  private        float          Accu,Posi,Dist;
  /**
   * Values of mLogState; the log dialog offers new/open in eLnop, start/close in any state other
   * than eLstart, and stop in eLstart.
   */
  private static final int      eLnop=0,eLcancel=1,eLnew=2,eLopen=3,eLclose=4,eLstart=5,eLstop=6;
  /**
   * mGraphRun is 1 while the graph follows live data, 0 while paused for scrolling and seeking,
   * and 2 briefly after the user confirms leaving the paused view.
   */
  public         int            mLogState,mGraphRun;
        /**
         * Ids for menu items added in code; onOptionsItemSelected switches on them together with
         * R.id values, so they must stay distinct from the toolbar ids.
         */
        private static final int  eMenuDiag     = 2;
  private final static int eMenuXferFunct = 3;
  private final static int eMenuConfig    = 4;
  private final static int eMenuAdvanced  = 5;
  private final static int eMenuConsole   = 6;
  private final static int eMenuGraphCfg  = 7;
  private final static int eMenuAbout     = 8;
  /**
   * Request code for GraphConfigActivity; only results carrying it run the graph configuration
   * branches of onActivityResult.
   */
  private static final int ACT_GRAPH_CFG  = 1;

  private LineAndPointFormatter[] mGraphForm;

  /*---------------------------------------------------------------------------
  onCreate()
  ---------------------------------------------------------------------------*/
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    bCmdF = false;
    Log.i(TAG,"Created");
    super.onCreate(savedInstanceState);
    // Static reference used as the Context for dialogs and toasts raised from listeners.
    mContext = this;
    // Must run first: it sets the layout, loads mGraphCfg and mGraphArray, and builds the plot
    // that later callbacks use.
    initializeComponents();

            // Screen size in pixels and density-independent units is only logged; e.g. 1080 px
            // wide at density 3.0 gives 360 dp.
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float density  = getResources().getDisplayMetrics().density;
    float height = outMetrics.heightPixels;
            float width  = outMetrics.widthPixels;
            float dpHeight = height / density;
            float dpWidth  = width / density;
    Log.i(TAG,String.format("density %1.2f height %1.0f width %1.0f dpHeight %1.0f dpWidth %1.0f",
            density,height,width,dpHeight,dpWidth));

    final Intent intent = getIntent();
    // The device comes in an extra; with no extras mDevice keeps whatever value it had, and
    // onOnLineS attaches that value.
    if (intent.getExtras() != null)
    {
      mDevice = (BluetoothDevice)intent.getExtras().get(ScanActivity.EXTRA_DEVICE);
    }
    
    // The meter service is started before the base class setup in onCreate0.
    MeterServiceManager.start(this);
    onCreate0(); // from baseActivity

    // Keeps the display on while the meter is shown.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }   

  /*---------------------------------------------------------------------------
    onResume()
  ---------------------------------------------------------------------------*/
  @Override protected void onResume()
  {
    Log.i(TAG,"Resume");
    super.onResume();
    onResume0();
  }
   
  /*---------------------------------------------------------------------------
    onPause()
  ---------------------------------------------------------------------------*/
  @Override protected void onPause()
  {
    Log.i(TAG,"Pause");
    super.onPause();
    onPause0();
  }

  /*---------------------------------------------------------------------------
    onStop()
  ---------------------------------------------------------------------------*/
  @Override protected void onStop()
  {
    // Ends method tracing that updateFields may have started, so the trace is closed when the
    // activity leaves the screen.
    if (mDbx>=1) {
      mDbx = 0;
      Debug.stopMethodTracing();
    }

    super.onStop();
  }
   
  /*---------------------------------------------------------------------------
    onDestroy()
  ---------------------------------------------------------------------------*/
  @Override protected void onDestroy()
  {
    try
    {
      // Stores the current graph samples under the configured data file name before teardown; a
      // failed write is only printed, so teardown goes on.
      FileIo.SaveFile(this,mGraphCfg.DatName,mGraphArray,-1);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    Log.i(TAG,"Destroy");
    super.onDestroy();
    // The device link is dropped and the service stopped only after the base class has been
    // destroyed.
    mService.disconnectDevice();
    onDestroy0();
    MeterServiceManager.stop(this);
  }
      
  /*---------------------------------------------------------------------------
    onUpdTimer()
  ---------------------------------------------------------------------------*/
  @Override protected void onUpdTimer()
  {
    // Fires after a reconnect attempt: if onOnLine has not cleared mBtLoss by the time mTickCnt is
    // 0, the loss dialog is shown again.
    if (mBtLoss && mTickCnt==0) {
      mBtLoss = false;
      onBtLoss(null);
    }
  }

  /*---------------------------------------------------------------------------
    onBackPressed()
  ---------------------------------------------------------------------------*/
  @Override public void onBackPressed()
  {
    // The toast shows on every press, including the one that exits.
    Toast.makeText(getApplicationContext(),"Press Back again to Exit ",Toast.LENGTH_SHORT).show();

    // Only a second press with no other interaction in between finishes; see mBackPress.
    if (mBackPress == true) {
      finish();
    }
    
    mBackPress = true;
  }

  /*---------------------------------------------------------------------------
    onPrepareOptionsMenu()
  ---------------------------------------------------------------------------*/
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    // Clearing first keeps repeated calls from adding the code-built items again on top of the
    // inflated menu. The titles that the readings and the log dialog set are kept.
    CharSequence cmd = (mMenuCmd != null) ? mMenuCmd.getTitle() : null;
    CharSequence log = (mMenuLog != null) ? mMenuLog.getTitle() : null;
    menu.clear();
    getMenuInflater().inflate(R.menu.main_menu, menu);
    menu.add(0, eMenuXferFunct, 0, "Xfer-Funct...");
    menu.add(0, eMenuConfig, 0, "Config...");
    menu.add(0, eMenuDiag, 0, "Diagnostic...");
    menu.add(0, eMenuAdvanced, 0, "Advanced...");
    menu.add(0, eMenuConsole, 0, "Console...");
    menu.add(0, eMenuGraphCfg, 0, "GraphConfig...");
    menu.add(0, eMenuAbout, 0, "About...");
    mMenuCmd = menu.findItem(R.id.action_main_cmd);
    mMenuLog = menu.findItem(R.id.action_main_log);
    if (cmd != null) {
      mMenuCmd.setTitle(cmd);
      mMenuLog.setTitle(log);
    }
    return true;
  }
   
  /*---------------------------------------------------------------------------
    onOptionsItemSelected()
  ---------------------------------------------------------------------------*/
  @Override public boolean onOptionsItemSelected(MenuItem item)
  {
          Intent intent;
          String s;

          switch (item.getItemId()) {
            // Activities
            case eMenuDiag:
                        intent = new Intent(this,DiagnosticActivity.class);
                        // Sub-activities are started for a result so that onActivityResult can
                        // read the reconnect and exit bits they return.
                        startActivityForResult(intent,0);
                        break;
            case eMenuXferFunct:
                        intent = new Intent(this,XFunctActivity.class);
                        startActivityForResult(intent,0);
                        break;
            case eMenuConfig:
                        intent = new Intent(this,ConfigActivity.class);
                        startActivityForResult(intent,0);
                        break;
            case eMenuAdvanced:
                        intent = new Intent(this, AdvancedActivity.class);
                        startActivityForResult(intent,0);
                        break;
            case eMenuConsole:
                        intent = new Intent(this, ConsoleActivity.class);
                        startActivityForResult(intent,0);
                        break;
            case eMenuGraphCfg:
                        intent = new Intent(this, GraphConfigActivity.class);
                        startActivityForResult(intent, ACT_GRAPH_CFG);
                        break;
            case eMenuAbout:
                        intent = new Intent(this, AboutActivity.class);
                        // About is started without a result, so closing it never runs
                        // onActivityResult handling.
                        startActivity(intent);
                        break;

            // toolbar
            case R.id.action_main_cmd:
                        Log.i(TAG,"Cmd-Clear Clicked");
                        // Toolbar commands go to the device as text through the service; the ones
                        // that stop or disable something are confirmed by a dialog first and sent
                        // from its dismiss listener.
                        mService.commandDevice("eclx 1");
                        break;
            case R.id.action_main_ena:
                        Log.i(TAG,"Enable Clicked");
                        // Switches the service to data mode before the command is sent; DisaDlg
                        // undoes both steps in the opposite order.
                        mService.setModeData();
                        mService.commandDevice("pkge 1");
                        break;
            case R.id.action_main_disa:
                        Log.i(TAG,"Disable Clicked");
                        Dialog23.Dlg(mContext,mDisa,null,"Pkg-Xfer Disa","yes","cancel",DisaDlg);
                        break;
            case R.id.action_main_start:
                        Log.i(TAG,"Start Clicked");
                        mService.commandDevice("run 1");
                        break;
            case R.id.action_main_stop:
                        Log.i(TAG,"Stop Clicked");
                        Dialog23.Dlg(mContext,mStop,null,"Stop Current Measurement","yes","cancel",StopDlg);
                        break;
            case R.id.action_main_log:
                        FileIo f = new FileIo();
                        // Size is bytes divided by 1000, e.g. 250000 bytes shows as 250 kB; the
                        // file is looked up in the app's external files directory.
                        s = String.format("Log-File Processing, %s %d kB",mLogName,f.Size(this,this.getExternalFilesDir(null).getPath(),mLogName)/1000L);
                        // The offered buttons depend on mLogState; LogsDlg reads the choice from
                        // mLogs.
                        if (mLogState == eLnop) {
                                Dialog23.Dlg(mContext,mLogs,null,s,"new","open","cancel",LogsDlg);
                        } else if (mLogState != eLstart) {
                                Dialog23.Dlg(mContext,mLogs,null,s,"start","close","cancel",LogsDlg);
                        } else {
                                Dialog23.Dlg(mContext,mLogs,null,s,"stop","cancel",LogsDlg);
                        }
                        break;
            default:
                        break;
          }

    return true;
  }

  /**
   * Sends the disable command and returns the service to text mode only when mDisa holds 1.
   */
  DialogInterface.OnDismissListener DisaDlg = new DialogInterface.OnDismissListener() {
    @Override 
    public void onDismiss(DialogInterface dialog) {
     dialog.dismiss();
     String s = String.format("flg-disa %d",mDisa[0]);
     Log.i(TAG,s);
     if (mDisa[0] == Dialog23.eLeft) {
                 mDisa[0] = 0;
                 mService.commandDevice("pkge 0");
                 mService.setModeText();
     }
    }      
  };
        
  /**
   * Sends the stop command only when mStop holds 1.
   */
  DialogInterface.OnDismissListener StopDlg = new DialogInterface.OnDismissListener() {
    @Override 
    public void onDismiss(DialogInterface dialog) {
     dialog.dismiss();
     String s = String.format("flg-stop %d",mStop[0]);
     Log.i(TAG,s);
     if (mStop[0] == Dialog23.eLeft) {
                 mStop[0] = 0;
                 mService.commandDevice("run 0");
     }
    }      
  };
        
  /**
   * On confirmation, sets mGraphRun to 2 and calls onDoubleTap again, which then takes the resume
   * branch and returns the graph to live data.
   */
  DialogInterface.OnDismissListener ScrlDlg = new DialogInterface.OnDismissListener() {
    @Override 
    public void onDismiss(DialogInterface dialog) {
     dialog.dismiss();
     String s = String.format("flg-scrl %d",mScrl[0]);
     Log.i(TAG,s);
     if (mScrl[0] == Dialog23.eLeft) {
                 mScrl[0] = 0;
                 mGraphRun = 2;
                 onDoubleTap();
     }
    }      
  };
        
  /**
   * Advances mLogState from the choice in mLogs. In eLnop, 1 creates a new log file and 3 opens
   * the existing one, both making "log-start" the next step. In eLnew, eLopen or eLstop, 1 starts
   * logging and 3 closes the file back to eLnop. In eLstart, 1 stops to eLstop. Other values leave
   * the state alone. The choice is cleared at the end so a stale value cannot act on the next
   * dialog.
   */
  DialogInterface.OnDismissListener LogsDlg = new DialogInterface.OnDismissListener() {
    @Override 
    public void onDismiss(DialogInterface dialog) {
     dialog.dismiss();
     String s = String.format("flg-logs %d",mLogs[0]);
     Log.i(TAG,s);
     if (mLogs[0] == 0) {
     } else if (mMenuLog != null) {
       if (mLogState == eLnop) {
                switch (mLogs[0]) {
                  case Dialog23.eLeft:
                          mMenuLog.setTitle("log-start");
                          mService.newLogFile(mLogName);
                          mLogState = eLnew;
                          break;
                  case Dialog23.eRight:
                          mLogState = eLnop;
                          Log.i(TAG,"cancel"); 
                          break;
                  case Dialog23.eMid:
                          mMenuLog.setTitle("log-start");
                          mService.openLogFile(mLogName);
                          mLogState = eLopen;
                          break;
                }
       }  else if (mLogState != eLstart) {
         switch (mLogs[0]) {
                  case Dialog23.eLeft:
                          mMenuLog.setTitle("log-stop");
                          mService.startLogFile();
                          mLogState = eLstart;
                          break;
                  case Dialog23.eRight:
                          Log.i(TAG,"cancel"); 
                          break;
                  case Dialog23.eMid:
                          mMenuLog.setTitle("log-open");
                          mService.closeLogFile();
                          mLogState = eLnop;
                          break;
                }
       } else {
         switch (mLogs[0]) {
                  case Dialog23.eLeft:
                          mMenuLog.setTitle("log-start");
                          mService.stopLogFile();
                          mLogState = eLstop;
                          break;
                  case Dialog23.eRight:
                          Log.i(TAG,"cancel"); 
                          break;
                }
       }
     }
     mLogs[0] = 0;
    }      
  };
        
  /**
   * Choice 2 exits the activity; any other value, including a plain dismiss, starts a reconnect
   * and sets mBtLoss so onUpdTimer can show this dialog again if the link does not come back.
   */
  DialogInterface.OnDismissListener LostDlg = new DialogInterface.OnDismissListener() {
    @Override 
    public void onDismiss(DialogInterface dialog) {
     dialog.dismiss();
     String s = String.format("flg-lost %d",mLost[0]);
     Log.i(TAG,s);
     if (mLost[0] == Dialog23.eRight) {
                 mLost[0] = 0;
                 mBtLoss = false;
         finish();
     } else {
       mLost[0] = 0;
       Log.i(TAG,"reconnect"); 
       Toast.makeText(mContext,"reconnect",Toast.LENGTH_SHORT).show();
       mService.connectDevice();
       mTickCnt = eBtDly; // give it a second for the disconnect/connect thing
       mBtLoss = true;
     }
    }      
  };

  /*---------------------------------------------------------------------------
    onActivityResult
  ---------------------------------------------------------------------------*/
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Returning from any sub-activity counts as interaction for the Back logic, and the debug
    // counter takes a new baseline on the next message.
    mBackPress = false;
    mMsgSync = true;

    if(requestCode == ACT_GRAPH_CFG) {
      Log.i(TAG,"Main onActivityResult " );

      // Result bits, as tested below: 0x01 applies settings, 0x02 clears graph data, 0x04 saves
      // graph data, and 0x08 takes the log name. Bits 0x01, 0x04 and 0x08 first reload the config
      // file. E.g. 0x05 reloads, applies and saves, while 0x02 alone clears without reloading.
      if ((resultCode & (GraphConfigActivity.cSetBtn | GraphConfigActivity.cSetDat | GraphConfigActivity.cSetLog)) != 0) {
        try {
          mGraphCfg = (GraphCfg)FileIo.OpenFile(this,"efiO2Meter.cfg",new GraphCfg(),-1);
        } catch (IOException e) {
          e.printStackTrace();
          Toast.makeText(this,String.format("open %s error","efiO2Meter.cfg"),Toast.LENGTH_SHORT).show();
          // A failed reload returns at once, skipping the remaining bits, including the
          // reconnect/exit handling at the end.
          return;
        }
      }

      if ((resultCode & GraphConfigActivity.cSetBtn) != 0) {
        // Colors are reapplied to the eight plotted series and compression to all ten sources,
        // then the array is reconfigured and the bars get the new ranges.
        mCompr = GraphConfigActivity.cCompr[mGraphCfg.Compr];
        int i;
        for(i=0; i<GraphArray.cSrceMax; i++) {
          if (i<GraphArray.cGraphMax) mGraphForm[i].getLinePaint().setColor(O2MeterCvts.cColors[mGraphCfg.Data[i].Color]);
          mGraphData[i].AvgCnt(mCompr); 
        }
        mGraphArray.Config(mGraphCfg);
        mGraph.redraw();
        setMeterBars();
      }
      
      if ((resultCode & GraphConfigActivity.cClrDat) != 0) {
        mGraphArray.Clear(0.0);
      }

      if ((resultCode & GraphConfigActivity.cSetDat) != 0) {
        try {
          FileIo.SaveFile(this,mGraphCfg.DatName,mGraphArray,-1);
          Toast.makeText(this,String.format("Graph Data at %s saved",mGraphCfg.DatName),Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      
      if ((resultCode & GraphConfigActivity.cSetLog) != 0) {
        mLogName = mGraphCfg.LogName;
      }
    }
            
    // all results
    if ((resultCode & cBtLoss) != 0) {
      // Bit 0x8000 from any sub-activity asks for a reconnect; when 0x4000 is also set (0xc000),
      // the activity exits instead.
      if ((resultCode & cBtExit) == cBtExit) {
        mBtLoss = false;
        finish();
      } else {
        Log.i(TAG,"reconnect"); 
        Toast.makeText(mContext,"reconnect",Toast.LENGTH_SHORT).show();
        mService.connectDevice();
        mTickCnt = eBtDly; // give it a second for the disconnect/connect thing
        mBtLoss = true;
      }
    }
  } // onActivityResult
  
  /*---------------------------------------------------------------------------
    initializeComponents()
  ---------------------------------------------------------------------------*/
  private void initializeComponents()
  {
    setContentView(R.layout.activity_main);
    
    // The first message after setup sets the debug counter baseline.
    mMsgSync = true;

    mActivity = findViewById(R.id.act_main_activity);
    // Clicks on the background only clear the Back flag.
    mActivity.setOnClickListener(MainActivity_Listener);

    // create the meterbar objects
    mMbarDataA = new MeterBar(); 
    mMbarDataB = new MeterBar(); 
    mMbarRpm = new MeterBar();
    mMbarTps = new MeterBar();
    mMbarExt = new MeterBar();
    mMbarAcc = new MeterBar();

    mBtnErrorA = (Button)findViewById(R.id.act_main_btnErrA);
    mBtnErrorA.setOnClickListener(BtnErrorA_Listener);

    mBtnErrorB = (Button)findViewById(R.id.act_main_btnErrB);
    mBtnErrorB.setOnClickListener(BtnErrorB_Listener);

    // look up the text views
    mDbgData = (TextView)findViewById(R.id.act_main_dbgData);
    mTxtData = (TextView)findViewById(R.id.act_main_txtData);

    mValDataA = (TextView)findViewById(R.id.act_main_valDataA);
    mValDataB = (TextView)findViewById(R.id.act_main_valDataB);

    mValLamdaA = (TextView)findViewById(R.id.act_main_valLamdaA);
    mValLamdaB = (TextView)findViewById(R.id.act_main_valLamdaB);

    mValCurHpwrRiA = (TextView)findViewById(R.id.act_main_valCurHpwrRiA);
    mValCurHpwrRiB = (TextView)findViewById(R.id.act_main_valCurHpwrRiB);

    mValErrorsA = (TextView)findViewById(R.id.act_main_valErrorsA);
    mValErrorsB = (TextView)findViewById(R.id.act_main_valErrorsB);

    mValModeA = (TextView)findViewById(R.id.act_main_valModeA);
    mValModeB = (TextView)findViewById(R.id.act_main_valModeB);
    
    mValRpm = (TextView)findViewById(R.id.act_main_valRPM);
    mValTps = (TextView)findViewById(R.id.act_main_valTPS);
    mValExt = (TextView)findViewById(R.id.act_main_valExt);
    mValAcc = (TextView)findViewById(R.id.act_main_valAcc);

    // set the progressbar
    mBarDataA = (ProgressBar)findViewById(R.id.act_main_barDatA);
    mBarDataB = (ProgressBar)findViewById(R.id.act_main_barDatB);

    mBarRpm = (ProgressBar)findViewById(R.id.act_main_barRpm);
    mBarTps = (ProgressBar)findViewById(R.id.act_main_barTps);
    mBarExt = (ProgressBar)findViewById(R.id.act_main_barExt);
    mBarAcc = (ProgressBar)findViewById(R.id.act_main_barAcc);

    //Horizontal slider bar ...
    mSeekBar = (SeekBar)findViewById(R.id.act_main_seekbar);
    mSeekBar.setOnSeekBarChangeListener(SeekBarChgListener);

    // A missing or unreadable config falls back to defaults, so every later use of mGraphCfg has
    // an object.
    try
    {
      mGraphCfg = (GraphCfg)FileIo.OpenFile(this,"efiO2Meter.cfg",new GraphCfg(),-1);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      Toast.makeText(this,String.format("open %s error","efiO2Meter.cfg"),Toast.LENGTH_SHORT).show();
      
      mGraphCfg = new GraphCfg(); // at least something ...
    }
    // Bar ranges need mGraphCfg, so this follows the load.
    setMeterBars();
    mLogName = mGraphCfg.LogName;
    // The graph starts in live mode.
    mGraphRun = 1;
    
    // initialize X/Y graphing
    mGraph = (XYPlot)findViewById(R.id.act_main_graph);
    // All touches on the plot go to GestFilter and are reported as consumed, so it sees whole
    // gestures and calls back onScroll, onSingleTap and onDoubleTap.
    mDetector = new GestFilter(this, mGraph, this);

    mGraph.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        mDetector.onTouchEvent(event);
            return true;
      }
    });

    // The range axis is fixed at 0 to 100, and both axes are split into 11 subdivisions.
    mGraph.setRangeBoundaries( 0, 100, BoundaryMode.FIXED);
    mGraph.setRangeStep(XYStepMode.SUBDIVIDE,11.0);
    
    mGraph.setDomainStep(XYStepMode.SUBDIVIDE,11.0);

    mGraph.setRangeValueFormat(new DecimalFormat("#"));
    mGraph.setDomainValueFormat(new DecimalFormat("#"));

    // Domain labels are sample positions: x = mDomainOrg + value*mCompr + 3*mCompr, then cut down
    // to a multiple of 5*mCompr. E.g. mDomainOrg 0, mCompr 2, value 10 gives 0+20+6 = 26; 26 % 10
    // = 6, so the label is 20. The shift makes offsets of 2 to 4 steps past a multiple of five
    // round up, and 0 or 1 round down. mCompr must not be 0, or the modulo divides by zero.
    mGraph.setDomainValueFormat(new NumberFormat() {
      @Override public StringBuffer format(double value, StringBuffer buffer, FieldPosition fpos) {
              int x;
              mCompr = GraphConfigActivity.cCompr[mGraphCfg.Compr];
         x = mDomainOrg + (int) value * mCompr + mCompr*3;
         x -= (x % (mCompr*5)); // output something that ends in 0 or 5

        return buffer.append(String.format("%d",x));
      }

      @Override public StringBuffer format(long l, StringBuffer stringBuffer,FieldPosition fieldPosition)       { return null;        }
      @Override public Number        parse(String s, ParsePosition parsePosition)                               { return null;        }
    });

    // oversize the legend area
    int wi = getResources().getInteger(R.integer.act_main_graph_dom_w);
    // Legend width in absolute pixels comes from an integer resource.
    mGraph.getLegendWidget().setSize(new SizeMetrics(0.f, SizeLayoutType.ABSOLUTE, wi,
              SizeLayoutType.ABSOLUTE));

    // Applies the plot_config XML after the settings made in code above.
    Configurator.configure(getApplicationContext(),mGraph,R.xml.plot_config);
    
    try {
      // Stored samples are read into an array built from the current config; on failure a fresh
      // array is used.
      mGraphArray = (GraphArray)FileIo.OpenFile(this,mGraphCfg.DatName,new GraphArray(mGraphCfg),-1);
    } catch (IOException e) {
      e.printStackTrace();
      // MUST make the array !
      Toast.makeText(this,String.format("open %s error",mGraphCfg.DatName),Toast.LENGTH_SHORT).show();
      mGraphArray = new GraphArray(mGraphCfg);
    }
    // Configures whichever array was obtained so that it matches mGraphCfg, even when it came from
    // the file.
    mGraphArray.Config(mGraphCfg);
    
    mGraphData = new GraphData[GraphArray.cSrceMax];
    mGraphForm = new LineAndPointFormatter[GraphArray.cGraphMax];
    int i;

    // already created/initialized with GraphArray
    for(i=0; i<GraphArray.cSrceMax; i++) {
      // The series are the array's own objects, so data added through mGraphData lives in
      // mGraphArray, the object saved to file.
      mGraphData[i] = mGraphArray.Data[i];
      // Sets mCompr and the averaging count of each of the ten sources.
      mGraphData[i].AvgCnt(mCompr=GraphConfigActivity.cCompr[mGraphCfg.Compr]);
      // Resets each source's index, as resume does; mDomainOrg ends as the last one's index.
      mDomainOrg = mGraphData[i].clrIndex();
    }
    
    for(i=0; i<GraphArray.cGraphMax; i++) { // point and line graphs

      mGraphForm[i] = new LineAndPointFormatter();
      mGraphForm[i].setPointLabelFormatter(new PointLabelFormatter());
      mGraphForm[i].configure(getApplicationContext(), R.xml.plot_line);            
      // change the line color here
      mGraphForm[i].getLinePaint().setColor(O2MeterCvts.cColors[mGraphCfg.Data[i].Color]);
        
      mGraph.addSeries(mGraphData[i],mGraphForm[i]);
    }

    // 100 is the live end of the seek bar, matching the resume path in onDoubleTap.
    mSeekBar.setProgress(100);
    mLogState = eLnop;
  } 

  /*---------------------------------------------------------------------------
    setMeterBars()
  ---------------------------------------------------------------------------*/
  private void setMeterBars() {
    // Rpm and Tps start at 0 and Tps ends at 100; Ext and Acc follow the configured limits. Runs
    // at start and after graph settings change.
    mMbarRpm.SetMin(0);
    mMbarRpm.SetMax(mGraphCfg.RpmMax);

    mMbarTps.SetMin(0);
    mMbarTps.SetMax(100.0);

    mMbarExt.SetMin(mGraphCfg.ExtMin);
    mMbarExt.SetMax(mGraphCfg.ExtMax);

    mMbarAcc.SetMin(mGraphCfg.AccMin);
    mMbarAcc.SetMax(mGraphCfg.AccMax);
  }
        
  /*---------------------------------------------------------------------------
    updateFields()
  ---------------------------------------------------------------------------*/
  private void updateFields(O2MeterData data)
  {
  // Baseline for the debug counter, taken once after each sync request.
  if (mMsgSync) {
    mMsgSync = false;
    mMsgCnt = data.Debug.MsgCnt;
  }

  // debug display
          mDbgData.setText(String.format("%c %d %d",
        data.MsgNum != mMsgNum ? 'E' : ' ',
        data.Debug.MsgCnt-mMsgCnt++,data.Debug.RcvCnt));
          // The debug line shows 'E' when data.MsgNum differs from the number expected from the
          // previous message. E.g. MsgNum 41 sets mMsgNum to 42, so a next message numbered 42
          // shows blank and 43 shows E. The middle figure is the device count minus the local
          // count: with baseline 100, device counts 100, 101, 103 give 0, 0, 1.
          mMsgNum = data.MsgNum+1;

          // FSel picks the conversion factor, unit text and format for the two main readings; each
          // raw value is multiplied by the factor.
          double cvt = O2MeterCvts.cCvtFuel[data.FSel];        // conversion factors
          String sd  = O2MeterCvts.cFuelStr[data.FSel];              // suffix string
          String sf  = O2MeterCvts.cFuelForm[data.FSel];             // conversion format

          mTxtData.setText(sd);

          double valA = data.Data[0]*cvt;
          double valB = data.Data[1]*cvt;

        // main data 
        if (bF500) {
                mValDataA.setText(String.format(sf, valA));
                mValDataB.setText(String.format(sf, valB));
          }

          // Bar limits come from the range selection RSel on every message, so the A/B bars follow
          // range changes at once.
          double lmin = O2MeterCvts.cDlimFuel[data.RSel].Dat0;       // minimum
          double lmax = O2MeterCvts.cDlimFuel[data.RSel].Dat1;       // maximum

            mMbarDataA.SetMin(lmin); mMbarDataA.SetMax(lmax);
            mMbarDataB.SetMin(lmin); mMbarDataB.SetMax(lmax);

        // Bars refresh on every message; text fields refresh only while bF500 is set.
        mBarDataA.setProgress(mMbarDataA.Cvt(O2MeterCvts.Xlx(valA,data.FSel))); 
        mBarDataB.setProgress(mMbarDataB.Cvt(O2MeterCvts.Xlx(valB,data.FSel))); 

        // additional  data
        if (bF500) {
                // Clearing bF500 here means the text block runs once each time the flag is set
                // again; the bars run on every message.
                bF500 = false;

          // Lambda arrives in thousandths, e.g. 1013 shows as 1.013.
          mValLamdaA.setText(String.format("%1.3f",data.Lambda[0]*.001));
          mValLamdaB.setText(String.format("%1.3f",data.Lambda[1]*.001));

          // power in watts signed, from raw .... 3 decimal places is enough ...
          int pwr = ((data.PwrHtr[0]*1000)>>12);
          // Multiplying by 1000 and shifting right by 12 divides by 4096, e.g. raw 8192 gives
          // 2000; the shift rounds negative values toward minus infinity.
          mValCurHpwrRiA.setText(String.format("%d, %d, %d",data.Current[0],pwr,data.Heater[0]));

          pwr = ((data.PwrHtr[1]*1000)>>12);
          mValCurHpwrRiB.setText(String.format("%d, %d, %d",data.Current[1],pwr,data.Heater[1]));

          // Three error words per channel in hex, padded to 3, 3 and 2 digits.
          mValErrorsA.setText(String.format("%03x.%03x.%02x",data.HtrError[0],data.LsuError[0],data.SenError[0]));
          mValErrorsB.setText(String.format("%03x.%03x.%02x",data.HtrError[1],data.LsuError[1],data.SenError[1]));

          // Mode%5 keeps the index in 0..4 for non-negative modes; mode 4 also appends "-17" or
          // "-8" according to Amp17.
          mValModeA.setText(String.format("%s%s",O2MeterCvts.cModeStr[data.Mode[0]%5],
                            data.Mode[0]==4 ? data.Amp17[0] ? "-17" : "-8" : ""));
          mValModeB.setText(String.format("%s%s",O2MeterCvts.cModeStr[data.Mode[1]%5],
                            data.Mode[1]==4 ? data.Amp17[1] ? "-17" : "-8" : ""));

          mValRpm.setText(String.format("%d",data.Rpm));
          mValTps.setText(String.format("%d",data.Tps));
          mValExt.setText(String.format("%d",data.Ext));
          mValAcc.setText(String.format("%d",data.Accel));
                }
                
        // The Rpm, Tps, Ext and Acc bars are fed on every message.
        mBarRpm.setProgress(mMbarRpm.Cvt(data.Rpm));
        mBarTps.setProgress(mMbarTps.Cvt(data.Tps));
        mBarExt.setProgress(mMbarExt.Cvt(data.Ext));
        mBarAcc.setProgress(mMbarAcc.Cvt(data.Accel));

    // Cmx is shown only when it changes: the low seven bits appear as a count and bit 7 adds ",
    // err", e.g. 0x85 gives "cmd 5, err".
    if (mMenuCmd != null && mCmx != data.Cmx) {
      mCmx = data.Cmx;
      mMenuCmd.setTitle(String.format("cmd %d%s",data.Cmx&127,(data.Cmx&128)!=0 ? ", err" : ""));
    }

          // only add when graphing enabled
          if (!data.Upd0 || mGraphRun==0) return;

    // Tracing starts only after the early return, so only graphed messages can start it.
    if (mDbx>=2) {
      mDbx = 1;
      Debug.startMethodTracing("efiMeter.trace");
    }

          // Every message feeds all ten series in fixed order: lambdas, heater power, heater, Rpm,
          // Tps, Ext and Accel map to indexes 0 to 9. addData results are ORed, so one reporting
          // series is enough to redraw.
          boolean flg = false;
          for(int i=0; i<GraphArray.cSrceMax; i++) { // responsive to chg in #data vals
                  double dat=0.0;
                  switch (i) {
                          case 0: dat = data.Lambda[0];
                                  break;
                          case 1: dat = data.Lambda[1]; 
                                  break;
                          case 2: dat = data.PwrHtr[0]; 
                                  break;
                          case 3: dat = data.PwrHtr[1]; 
                                  break;
                          case 4: dat = data.Heater[0];
                                  break;
                          case 5: dat = data.Heater[1]; 
                                  break;
                          case 6: dat = data.Rpm; 
                                  break;
                          case 7: dat = data.Tps; 
                                  break;
                          case 8: dat = data.Ext; 
                                  break;
                          case 9: dat = data.Accel; 
                                  break;
                  }
          flg |= mGraphData[i].addData(dat); // only update on whole collection of data
          }

    // The redraw is skipped while data.Debug.RcvCnt is 64 or more.
    if (flg && data.Debug.RcvCnt < 64) mGraph.redraw();
    
    
  } // updateFields

  /*---------------------------------------------------------------------------
    onScroll()
  ---------------------------------------------------------------------------*/
  @Override
  public void onScroll(PointF pa, PointF pb) {
    // Turns finger movement into an index shift. pa is the gesture start and pb the current point,
    // and a new start x resets Accu, so Dist is only the movement since the last callback. Pixels
    // become steps through mCompr times domain span over plot width, plus one step against the
    // drag. E.g. width 1000 px, span 100, mCompr 2, Dist 50 gives c = 10 and num = -11; Dist -50
    // gives num = 11.
    float a,b,c;
    int   num;
    
    mBackPress = false;

    a = pa.x;
    b = pb.x;
    if (Posi != a) {
      Posi = a;
      Accu = 0;
    }
    Dist = b-a-Accu;
    Accu += Dist;
    a = mGraph.getWidth();
    b = mGraph.getCalculatedMaxX().floatValue() - mGraph.getCalculatedMinX().floatValue();
    c = Dist * mCompr * b / a;
    num = -(int)c + (Dist < 0 ? 1 : -1);
        

    // While live, the shift is computed but not applied.
    if (mGraphRun == 0) {
    for(int i=0; i<GraphArray.cSrceMax; i++) {
      mDomainOrg = mGraphData[i].addIndex(num);
    }

    // only do SOME feedback stuff
    mGraph.redraw();
    // The seek bar follows the new origin at 50 index units per step, the same scale the seek
    // listener uses. It is left alone while the user is dragging it.
    if (!mIsSeek) mSeekBar.setProgress(mDomainOrg/50);

    }

    Log.i(TAG,String.format("scroll %1.0f %1.0f %1.0f %1.0f",pb.x,pa.x,pb.x,Dist));
  }
  
  /*---------------------------------------------------------------------------
    onSingleTap()
  ---------------------------------------------------------------------------*/
  @Override
  public void onSingleTap() {
    // Taps only clear the Back flag and show a toast.
    mBackPress = false;
          Toast.makeText(this,"Single Tap",Toast.LENGTH_SHORT).show();
        }

  /*---------------------------------------------------------------------------
    onDoubleTap()
  ---------------------------------------------------------------------------*/
  @Override
  public void onDoubleTap() {
          // Cycles the graph mode. Live (1) pauses to 0. 2, set by ScrlDlg after confirmation,
          // resumes live by resetting every series index and moving the seek bar to its end. 0
          // asks for confirmation first. Afterwards the background is silver while not paused and
          // white while paused, and the seek bar and its thumb are enabled only while paused.
          int  clr;

    mBackPress = false;
    if (mGraphRun == 1) {
      mGraphRun = 0;
    } else if (mGraphRun == 2) {
      mGraphRun = 1;
      for(int i=0; i<GraphArray.cSrceMax; i++) {
        mDomainOrg = mGraphData[i].clrIndex();
      }
      mGraph.redraw();
      mSeekBar.setProgress(100);
    } else {
      Dialog23.Dlg(mContext,mScrl,null,"Stop Graph Analysis","yes","cancel",ScrlDlg);
    }

          if (mGraphRun != 0) {
                  clr = getResources().getColor(R.color.silver0);
          } else {
                  clr = getResources().getColor(R.color.white);
          }
          mGraph.getBackgroundPaint().setColor(clr);
    mGraph.getGraphWidget().getBackgroundPaint().setColor(clr);

    mGraph.redraw();

          if (mGraphRun == 0) {
      mSeekBar.setEnabled(true);
      mSeekBar.setThumb(getResources().getDrawable(R.drawable.new_thumb));
    }
    else {
      mSeekBar.setEnabled(false);
      mSeekBar.setThumb(getResources().getDrawable(R.drawable.clr_thumb));
    }

          String s = String.format("Graph Clicked : %s",mGraphRun != 0 ? "on" : "off");
          Log.i(TAG,s);
    if (bCmdF) Toast.makeText(getApplicationContext(),s,Toast.LENGTH_SHORT).show();

  } // onDoubleTap

  /*---------------------------------------------------------------------------
    Seek-Bar
  ---------------------------------------------------------------------------*/
  private final SeekBar.OnSeekBarChangeListener SeekBarChgListener = new SeekBar.OnSeekBarChangeListener() {
    // Progress moves the series only while the user drags, as tracked by mIsSeek from the touch
    // callbacks, so setProgress calls from onScroll and onDoubleTap leave the graph alone. Each
    // step is 50 index units, e.g. progress 20 sets index 1000 on all ten series.
    @Override 
    public void     onProgressChanged(SeekBar seekBar,int progress,boolean fromuser) {
      Log.i(TAG,String.format("seek %d",progress));
      if (mIsSeek) {
      int p = mSeekBar.getProgress();
      p *= 50;
      for(int i=0; i<GraphArray.cSrceMax; i++) {
        mDomainOrg = mGraphData[i].setIndex(p);
      }
      mGraph.redraw();
      }
    }
    @Override 
    public void     onStartTrackingTouch(SeekBar seekBar) 
    {
    Log.i(TAG,"seek start");  
    mIsSeek = true;
    }
    @Override 
    public void     onStopTrackingTouch(SeekBar seekBar) 
    {
    Log.i(TAG,"seek stop");  
    mIsSeek = false;
    }
  };  

  /*---------------------------------------------------------------------------
    MainActivity_Listener()
  ---------------------------------------------------------------------------*/
  private final View.OnClickListener MainActivity_Listener = new View.OnClickListener()
  {
    @Override public void onClick(View v)
    {
      Log.i(TAG,"onClick");
            mBackPress = false;
    }
  };
   
  /*---------------------------------------------------------------------------
    BtnErrorA_Listener()
  ---------------------------------------------------------------------------*/
  private final View.OnClickListener BtnErrorA_Listener = new View.OnClickListener()
  {
    // Sends "eclr 0 1" for channel A; when bCmdF is set, it only toasts that text and sends "eclx"
    // instead.
    @Override public void onClick(View view)
    {
      mBackPress = false;
      Log.i(TAG,"Error A Clicked");
      String cmd;
            cmd = "eclr 0 1";
      if (bCmdF) {Toast.makeText(getApplicationContext(),cmd,Toast.LENGTH_SHORT).show();
                  mService.commandDevice("eclx");}
      else       mService.commandDevice(cmd);
    }
  };

  /**
   * Same as the A button, with "eclr 1 1".
   */
  private final View.OnClickListener BtnErrorB_Listener = new View.OnClickListener()
  {
    @Override public void onClick(View view)
    {
      mBackPress = false;
      Log.i(TAG,"Error B Clicked");
      String cmd;
            cmd = "eclr 1 1";
            if (bCmdF) {Toast.makeText(getApplicationContext(),cmd,Toast.LENGTH_SHORT).show();
                  mService.commandDevice("eclx");}
      else       mService.commandDevice(cmd);
    }
  }; // BtnErrorB_Listener

  // list of override events -----------------------------------------------------
  @Override
  protected void onOnLine(Message msg) {
    // The link is back, so clearing mBtLoss stops onUpdTimer from showing the loss dialog again.
    Toast.makeText(this,"BtConnect",Toast.LENGTH_SHORT).show();
    Log.i(TAG,"BtConnect");
    mBtLoss = false;
  } 
  
  /**
   * Shown on link loss, and again by onUpdTimer when a reconnect has not succeeded in time;
   * LostDlg handles the choice.
   */
  @Override
  protected void onBtLoss(Message msg) {
                Dialog23.Dlg(mContext,mLost,null,getString(R.string.bt_loss_msg),
          getString(R.string.bt_loss_recon), getString(R.string.bt_loss_exit),LostDlg);
  }

  /**
   * Only O2MeterData payloads reach updateFields; anything else is logged as an error.
   */
  @Override
  protected void onData(Message msg) {  
    if (msg.obj instanceof O2MeterData)      updateFields((O2MeterData)msg.obj);
    else                                     Log.e(TAG,"onData : msg.obj error");
  }

  @Override
  protected void onOnLineS() {
    // The device is attached before connecting; mDevice comes from the launching intent.
    mService.attachDevice(mDevice);
          mService.connectDevice();
  }
  // ---------------------------------------------------------------------------  

} // class MainActivity 
/*----------------------------------------------------------------------------*/
