package com.dramevik.efio2meter.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dramevik.efio2meter.R;
import com.dramevik.efio2meter.view.ConsoleOutputView;
import com.dramevik.efio2meter.view.ConsoleScrollView;
import com.dramevik.o2meter.O2MeterCvts;
import com.dramevik.o2meter.O2MeterData;

public class ConfigActivity extends BaseActivity {
    private static final String TAG = "ConfigActivity";
    /***********************************************************
     * f i e l d s
     ***********************************************************/
    private final int[] mDisa = new int[1];
    private final int[] mStop = new int[1];
    private final int[] mLost = new int[1];
    /**
     * After a confirmed disable, sends "pkge 0" and calls mService.setModeText. This is the
     * reverse of the Enable menu item, which calls setModeData and sends "pkge 1".
     */
    DialogInterface.OnDismissListener DisaDlg = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface DlgInt) {
            DlgInt.dismiss();
            String str = String.format("flg-disa %d",mDisa[0]);
            Log.i(TAG,str);
            if (mDisa[0]==Dialog23.eLeft) {
                mDisa[0] = 0;
                mService.commandDevice("pkge 0");
                mService.setModeText();
            }
        }
    };
    /**
     * Sends "run 0" only when the stop dialog was confirmed; the Start menu item sends "run 1"
     * with no dialog.
     */
    DialogInterface.OnDismissListener StopDlg = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface DlgInt) {
            DlgInt.dismiss();
            String str = String.format("flg-stop %d",mStop[0]);
            Log.i(TAG,str);
            if (mStop[0]==Dialog23.eLeft) {
                mStop[0] = 0;
                mService.commandDevice("run 0");
            }
        }
    };
    /**
     * Always ends the activity once the link-loss dialog closes, after logging and toasting the
     * holder value. The result code carries bit 0x8000 in every case and adds 0x4000 when the
     * holder reads 2. So the final code is 0xc000 for 2 and 0x8000 for any other value, such as 0
     * or 1.
     */
    DialogInterface.OnDismissListener LostDlg = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface DlgInt) {
            DlgInt.dismiss();
            String str = String.format("flg-lost %d",mLost[0]);
            Log.i(TAG,str);
            Toast.makeText(mContext,str,Toast.LENGTH_SHORT).show();
            int res = 0;
            if (mLost[0]==Dialog23.eRight) {
                res |= cBtExit;
                setResult(res);                
            }
            // OR-ing in 0x8000 keeps any 0xc000 already set, so this setResult gives either the
            // same code as before or 0x8000 alone.
            res |= cBtLoss;
            setResult(res);
            finish();
        }
    };
    /**
     * Menu item whose title updateFields rewrites with the device's command status. It stays null
     * until the menu is first prepared, which is why updateFields checks it.
     */
    private MenuItem mMenuCmd;
    private static final int MENU_SCAN      = 0;
    private static final int MENU_MAIN      = 1;
    private static final int MENU_DIAGNOSTIC= 2;
    private static final int MENU_XFER_FUNCT= 3;
    private static final int MENU_CONFIG    = 4;
    private static final int MENU_ADVANCED  = 5;
    private static final int MENU_CONSOLE   = 6;
    
    private Spinner mSpinFuel;
    /**
     * Fuel index last chosen in the spinner; BtnFuel_Listener sends this value, not the device's
     * reported one.
     */
    private int mFuel;
    /**
     * Fuel index last reported by the device. It starts at -1 so the first data always moves the
     * spinner; after that the spinner moves only when the device value changes.
     */
    private int mFuelRd;
    private String mFuelStr;
    private Spinner mSpinRange;
    private int mRange;
    /**
     * Range index last reported by the device; it follows the same -1 start and change-only rule
     * as mFuelRd.
     */
    private int mRangeRd;
    private String mRangeStr;
    private Spinner mSpinCmds;
    /**
     * Position in the command spinner, used to index O2MeterCvts.cCmds when the command button is
     * pressed.
     */
    private int mCmdIdx;
    private int mArgc;
    /**
     * Each flag is set when Enter is released in the matching argument field and cleared whenever
     * another command is selected. BtnCmds_Listener refuses to send until every argument the
     * command needs has its flag set.
     */
    private boolean bArgF0,bArgF1,bArgF2;
    private EditText mEditPtermA;
    /**
     * Each gain holds the last value parsed from its edit field and falls back to 1 when the field
     * is empty or unparsable.
     */
    private double mPtermA;
    private EditText mEditPtermB;
    private double mPtermB;
    private EditText mEditItermA;
    private double mItermA;
    private EditText mEditItermB;
    private double mItermB;
    private EditText mEditArg0;
    private EditText mEditArg1;
    private EditText mEditArg2;
    /**
     * When true, every send button shows the command it would send as a toast and sends "eclx"
     * instead. It is set to false here and again in onCreate.
     */
    private boolean bCmdF = false;
    
    private TextView mTxtFuel;
    private TextView mTxtRange;
    private TextView mTxtNotes;
    private boolean mIniFlg;
    /**
     * Copies of the device's enable flags, refreshed by updateFields; each toggle button sends the
     * opposite of its copy.
     */
    private boolean mSensorB;
    private boolean mSensorA;
    private Button mBtnSenseB;
    private Button mBtnSenseA;
    private TextView mTxtSenseB;
    private TextView mTxtSenseA;
    private boolean mLsu49B;
    private boolean mLsu49A;
    private Button mBtnLsu49B;
    private Button mBtnLsu49A;
    private TextView mTxtLsu49B;
    private TextView mTxtLsu49A;
    private Button mBtnPtermB;
    private Button mBtnPtermA;
    private Button mBtnItermB;
    private Button mBtnItermA;
    private TextView mTxtPtermB;
    private TextView mTxtPtermA;
    private TextView mTxtItermB;
    private TextView mTxtItermA;
    private Button mBtnFuel;
    private Button mBtnRange;
    private Button mBtnCmds;

    /**
     * Console text area created in code and appended to the vertical layout; mScrollView scrolls
     * it.
     */
    private ConsoleOutputView mOutputView;
    private ConsoleScrollView mScrollView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reset on every creation so the screen starts in normal send mode rather than toast-only
        // mode.
        bCmdF = false;
        Log.i(TAG,"Created");
        super.onCreate(savedInstanceState);
        mContext = this;
        initializeComponents();      
        onCreate0();
        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    protected void onResume() {
        Log.i(TAG, "Resume");
        super.onResume();
        onResume0();
        // The console is emptied and scrolled to the top on each resume, before
        // mService.refreshLog is called.
        mOutputView.clearAllText();
        mScrollView.post(mScrollToTopAction);
        mService.refreshLog();
    }
    
    @Override
    protected void onPause(){
        Log.i(TAG,"Pause");
        super.onPause();
        onPause0();
    }    
    
    @Override
    protected void onUpdTimer() { /*nothing*/ }
    
    @Override
    protected void onDestroy() {
        Log.i(TAG,"Destroy");
        super.onDestroy(); 
        onDestroy0();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on every prepare, so the four added items are never
        // doubled. It also means mMenuCmd refers to the item currently shown.
        menu.clear();
        getMenuInflater().inflate(R.menu.config_menu, menu);
        menu.add(0, MENU_XFER_FUNCT,       0, "Xfer-Funct...");
        menu.add(0, MENU_DIAGNOSTIC,       0, "Diagnostic...");
        menu.add(0, MENU_ADVANCED,         0, "Advanced...");
        menu.add(0, MENU_CONSOLE,          0, "Console...");
        mMenuCmd = menu.findItem(R.id.action_config_cmd);
        return true;
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Advanced, Xfer-Funct and Diagnostic finish this screen before starting the next, so it
        // is replaced rather than stacked. Console starts on top and leaves this screen
        // underneath. Every item, including unknown ids, is reported as handled.
        switch (item.getItemId()) {
        case MENU_CONSOLE: {
            Intent intent = new Intent(this, ConsoleActivity.class);
            startActivity(intent);
            break;
        }
        case MENU_ADVANCED: {
            Intent intent = new Intent(this, AdvancedActivity.class);
            finish();
            startActivity(intent);
            break;
        }
        case MENU_XFER_FUNCT: {
            Intent intent = new Intent(this, XFunctActivity.class);
            finish();
            startActivity(intent);
            break;
        }
        case MENU_DIAGNOSTIC: {
            Intent intent = new Intent(this, DiagnosticActivity.class);
            finish();
            startActivity(intent);
            break;
        }
        case R.id.action_config_cmd: {
            Log.i(TAG,"Cmd-Clear Clicked");
            // "eclx 1" is sent from the same item whose title shows the command counter and error
            // bit.
            mService.commandDevice("eclx 1");
            break;
        }
        case R.id.action_config_ena: {
            Log.i(TAG,"Enable Clicked");
            mService.setModeData();
            mService.commandDevice("pkge 1");      
            break;
        }
        case R.id.action_config_disa: {
            Log.i(TAG,"Disable Clicked");
            // The outcome is handled by DisaDlg, which reads mDisa once the dialog is dismissed.
            Dialog23.Dlg(mContext,mDisa,null,
                    "Pkg-Xfer Disa","yes","cancel",DisaDlg);
            break;
        }
        case R.id.action_config_start: {
            Log.i(TAG,"Start Clicked");
            mService.commandDevice("run 1");      
            break;
        }
        case R.id.action_config_stop: {
            Log.i(TAG,"Stop Clicked");
            Dialog23.Dlg(mContext,mStop,null,
                    "Stop Current Measurement","yes","cancel",StopDlg);
            break;
        }
        default:
            break;
        }
        return true;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initializeComponents() {
        // The layout must be set before any findViewById call below, which would otherwise return
        // null.
        setContentView(R.layout.activity_config);
        //main buttons:
        mBtnSenseA = (Button) findViewById(R.id.act_config_btn_sensorA);
        mBtnSenseA.setOnClickListener(BtnSensorA_Listener);
        mBtnSenseB = (Button) findViewById(R.id.act_config_btn_sensorB);
        mBtnSenseB.setOnClickListener(BtnSensorB_Listener);
        mBtnLsu49A = (Button) findViewById(R.id.act_config_btn_lsu49A);
        mBtnLsu49A.setOnClickListener(BtnLsu49A_Listener);
        mBtnLsu49B = (Button) findViewById(R.id.act_config_btn_lsu49B);
        mBtnLsu49B.setOnClickListener(BtnLsu49B_Listener);
        mBtnPtermA = (Button) findViewById(R.id.act_config_btn_pid_pA);
        mBtnPtermA.setOnClickListener(BtnPtermA_Listener);
        mBtnPtermB = (Button) findViewById(R.id.act_config_btn_pid_pB);
        mBtnPtermB.setOnClickListener(BtnPtermB_Listener);
        mBtnItermA = (Button) findViewById(R.id.act_config_btn_pid_iA);
        mBtnItermA.setOnClickListener(BtnItermA_Listener);
        mBtnItermB = (Button) findViewById(R.id.act_config_btn_pid_iB);
        mBtnItermB.setOnClickListener(BtnItermB_Listener);
        mBtnFuel = (Button) findViewById(R.id.act_config_btn_fuel);
        mBtnFuel.setOnClickListener(BtnFuel_Listener);
        mBtnRange = (Button) findViewById(R.id.act_config_btn_range);
        mBtnRange.setOnClickListener(BtnRange_Listener);
        mBtnCmds = (Button) findViewById(R.id.act_config_btn_cmds);
        mBtnCmds.setOnClickListener(BtnCmds_Listener);
        //text fields:
        mTxtSenseA = (TextView) findViewById(R.id.act_config_sensorA);
        mTxtSenseB = (TextView) findViewById(R.id.act_config_sensorB);
        mTxtLsu49A = (TextView) findViewById(R.id.act_config_lsu49A);
        mTxtLsu49B = (TextView) findViewById(R.id.act_config_lsu49B);
        mTxtPtermA = (TextView) findViewById(R.id.act_config_pid_pA);
        mTxtPtermB = (TextView) findViewById(R.id.act_config_pid_pB);
        mTxtItermA = (TextView) findViewById(R.id.act_config_pid_iA);
        mTxtItermB = (TextView) findViewById(R.id.act_config_pid_iB);        
        mTxtFuel = (TextView) findViewById(R.id.act_config_fuel);
        mTxtRange = (TextView) findViewById(R.id.act_config_range);
        mTxtNotes = (TextView) findViewById(R.id.act_config_txt_notes);
        // Spinner element
        mSpinFuel = (Spinner) findViewById(R.id.act_config_spin_fuel);
        // Spinner adapter
        ArrayAdapter<CharSequence> fueladapter = ArrayAdapter.createFromResource(this,
                R.array.act_array_fuel, R.drawable.config_spinner);
        fueladapter.setDropDownViewResource(R.drawable.config_spinner);
        // Each spinner's listener copies the selected index into a field; the send buttons read
        // those fields rather than the spinner itself.
        mSpinFuel.setAdapter(fueladapter);
        // Spinner on item selected listener
        mSpinFuel.setOnItemSelectedListener(new FuelOnItemSelectedListener());
        // Spinner element
        mSpinRange = (Spinner) findViewById(R.id.act_config_spin_range);
        // Spinner adapter
        ArrayAdapter<CharSequence> rangeadapter = ArrayAdapter.createFromResource(this,
                R.array.act_array_range, R.drawable.config_spinner);
        rangeadapter.setDropDownViewResource(R.drawable.config_spinner);
        mSpinRange.setAdapter(rangeadapter);
        // Spinner on item selected listener
        mSpinRange.setOnItemSelectedListener(new RangeOnItemSelectedListener());
        // Spinner element
        mSpinCmds = (Spinner) findViewById(R.id.act_config_spin_cmds);
        // Spinner adapter
        ArrayAdapter<CharSequence> cmdsadapter = ArrayAdapter.createFromResource(this,
                R.array.act_array_cmds, R.drawable.config_spinner);
        cmdsadapter.setDropDownViewResource(R.drawable.config_spinner);
        // Selecting a command also loads its default arguments and note text; see
        // CmdsOnItemSelectedListener.
        mSpinCmds.setAdapter(cmdsadapter);
        // Spinner on item selected listener
        mSpinCmds.setOnItemSelectedListener(new CmdsOnItemSelectedListener());
        
        // Enter-key listeners validate each numeric field in place; the argument fields also mark
        // themselves as confirmed.
        mEditPtermA = (EditText) findViewById(R.id.act_config_edit_pid_pA);
        mEditPtermA.setOnKeyListener(EditPtermAListener);
        mEditPtermB = (EditText) findViewById(R.id.act_config_edit_pid_pB);
        mEditPtermB.setOnKeyListener(EditPtermBListener);
        mEditItermA = (EditText) findViewById(R.id.act_config_edit_pid_iA);
        mEditItermA.setOnKeyListener(EditItermAListener);
        mEditItermB = (EditText) findViewById(R.id.act_config_edit_pid_iB);
        mEditItermB.setOnKeyListener(EditItermBListener);
        mEditArg0 = (EditText) findViewById(R.id.act_config_edit_arg0);
        mEditArg0.setOnKeyListener(EditArg0Listener);
        mEditArg1 = (EditText) findViewById(R.id.act_config_edit_arg1);
        mEditArg1.setOnKeyListener(EditArg1Listener);
        mEditArg2 = (EditText) findViewById(R.id.act_config_edit_arg2);
        mEditArg2.setOnKeyListener(EditArg2Listener);
        
        mIniFlg = true;
        mSensorB = false;
        mSensorA = false;
        mLsu49B = false;
        mLsu49A = false;
        mRange = 0;
        mFuel = 0;
        mRangeRd = -1;
        mFuelRd = -1;
        mFuelStr = "fuel";
        mRangeStr = "range";
        mCmdIdx = 0;
        mArgc = 0;
        bArgF2=bArgF1=bArgF0 = false;
        // Gains start at 1, the same value the Val methods fall back to on bad input.
        mPtermA=mPtermB=mItermA=mItermB=1;

        // The screen height in pixels is passed to the ConsoleOutputView constructor. The view is
        // then appended to the vertical layout and registered as the scroll view's listener.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        mOutputView = new ConsoleOutputView(this, dm.heightPixels);
        LinearLayout vLayout = (LinearLayout) findViewById(R.id.activity_config_vertical_layout);
        vLayout.addView(mOutputView);
        mScrollView = (ConsoleScrollView) findViewById(R.id.activity_config_scroll);
        mScrollView.setScrollViewListener(mOutputView);
   }   
    
    private void InitEdit(final O2MeterData pmd) {
            mEditPtermA.setText(String.format("%d",
                pmd.Xp[0]));
            mEditPtermB.setText(String.format("%d",
                pmd.Xp[1]));
            mEditItermA.setText(String.format("%d",
                pmd.Xi[0]));
            mEditItermB.setText(String.format("%d",
                    pmd.Xi[1]));
    }

    private void updateFields(final O2MeterData pmd) {
        mTxtSenseA.setText((pmd.CjEna[0])?("ena"):("disa"));
        mTxtSenseB.setText((pmd.CjEna[1])?("ena"):("disa"));
        mTxtLsu49A.setText((pmd.Lsu49[0])?("ena"):("disa"));
        mTxtLsu49B.setText((pmd.Lsu49[1])?("ena"):("disa"));
        mTxtPtermA.setText(""+pmd.Xp[0]);
        mTxtPtermB.setText(""+pmd.Xp[1]);
        mTxtItermA.setText(""+pmd.Xi[0]);
        mTxtItermB.setText(""+pmd.Xi[1]);

        // The spinner moves only when the reported fuel index differs from the last one read, so a
        // spinner choice not yet sent survives later updates. Moving the spinner fires its
        // selection listener, which updates mFuel and mFuelStr.
        if (mFuelRd!=pmd.FSel) {
            mFuelRd=pmd.FSel;
            mSpinFuel.setSelection(mFuelRd);
        }
        if (mRangeRd!=pmd.RSel) {
            mRangeRd=pmd.RSel;
            mSpinRange.setSelection(mRangeRd);
        }
        
        mTxtFuel.setText((pmd.FSel<0)||(pmd.FSel>=9)? ("error"): ((O2MeterCvts.cFuelStr[pmd.FSel])));
        mTxtRange.setText((pmd.RSel<0)||(pmd.RSel>=6)? ("error"): ((O2MeterCvts.cRangeStr[pmd.RSel])));
        // The toggle buttons read these copies to decide which value to send.
        mSensorA = pmd.CjEna[0];
        mSensorB = pmd.CjEna[1];
        mLsu49A = pmd.Lsu49[0];
        mLsu49B = pmd.Lsu49[1];

       if (mIniFlg) { //is done once to initialize widgets
            mIniFlg = false;
            InitEdit(pmd);
       }
       if (mMenuCmd != null) {
           // The low seven bits of Cmx are the number shown and bit 0x80 appends ", err". For
           // example, Cmx 0x83 gives "cmd 3, err" and 0x05 gives "cmd 5".
           mMenuCmd.setTitle(String.format("cmd %d%s",(pmd.Cmx & 0x7f),
               ((pmd.Cmx & 0x80)!=0)?(", err"):("")));
       }
    }
    
    private void updateConsole(String text)
    {
        // The scroll is posted rather than run directly, so it runs on a later pass of the UI
        // queue after the append returns.
        Log.i(TAG, "Write: " + text);
        mOutputView.appendText(text);
        mScrollView.post(mScrollToBottomAction);
    }
    
    /**
     * Reads the P gain for channel A. An empty field is first rewritten to "1", then the text is
     * parsed as a double, and any parse failure also resets the field and value to 1. So "2.7"
     * gives 2.7 and "abc" gives 1; the result is stored in mPtermA as well as returned.
     */
    private  double ValPtermA() {
        final String str = mEditPtermA.getText().toString();
        if (str==null || str.isEmpty())
            mEditPtermA.setText(String.format("%1.0f",mPtermA=1.0));
        try { mPtermA = Double.parseDouble(mEditPtermA.getText().toString());
        } catch (NumberFormatException e) {
            mEditPtermA.setText(String.format("%1.0f",mPtermA=1.0));
        }
        return mPtermA;
    }
    
    /**
     * Same rules as ValPtermA, applied to channel B and mPtermB.
     */
    private  double ValPtermB() {
        final String str = mEditPtermB.getText().toString();
        if (str==null || str.isEmpty())
            mEditPtermB.setText(String.format("%1.0f",mPtermB=1.0));
        try { mPtermB = Double.parseDouble(mEditPtermB.getText().toString());
        } catch (NumberFormatException e) {
            mEditPtermB.setText(String.format("%1.0f",mPtermB=1.0));
        }
        return mPtermB;
    }
    
    private  double ValItermA() {
        final String str = mEditItermA.getText().toString();
        if (str==null || str.isEmpty())
            mEditItermA.setText(String.format("%1.0f",mItermA=1.0));
        try { mItermA = Double.parseDouble(mEditItermA.getText().toString());
        } catch (NumberFormatException e) {
            mEditItermA.setText(String.format("%1.0f",mItermA=1.0));
        }
        return mItermA;
    }
    
    private  double ValItermB() {
        final String str = mEditItermB.getText().toString();
        if (str==null || str.isEmpty())
            mEditItermB.setText(String.format("%1.0f",mItermB=1.0));
        try { mItermB = Double.parseDouble(mEditItermB.getText().toString());
        } catch (NumberFormatException e) {
            mEditItermB.setText(String.format("%1.0f",mItermB=1.0));
        }
        return mItermB;
    }
    
    /**
     * Parses argument 0 as an integer and returns it widened to double. An empty or non-integer
     * field is rewritten to "1" and 1 is returned; for example, "2.5" fails Integer.parseInt and
     * becomes 1. The result is not kept in a field, and BtnCmds_Listener validates the text again.
     */
    private  double ValArg0() {
        int Arg0= 1;
        final String str = mEditArg0.getText().toString();
        if (str==null || str.isEmpty()) {
            mEditArg0.setText(""+Arg0);
        }
        try { Arg0 = Integer.parseInt(mEditArg0.getText().toString());
        } catch (NumberFormatException e) {
            mEditArg0.setText(""+Arg0);
        }
        return Arg0;
    }
    
    /**
     * Same integer rules as ValArg0, applied to argument 1.
     */
    private  double ValArg1() {
        int Arg1= 1;
        final String str = mEditArg1.getText().toString();
        if (str==null || str.isEmpty()) {
            mEditArg1.setText(""+Arg1);
        }
        try { Arg1 = Integer.parseInt(mEditArg1.getText().toString());
        } catch (NumberFormatException e) {
            mEditArg1.setText(""+Arg1);
        }
        return Arg1;
    }
    /**
     * Same integer rules as ValArg0, applied to argument 2.
     */
    private  double ValArg2() {
        int Arg2= 1;
        final String str = mEditArg2.getText().toString();
        if (str==null || str.isEmpty()) {
            mEditArg2.setText(""+Arg2);
        }
        try { Arg2 = Integer.parseInt(mEditArg2.getText().toString());
        } catch (NumberFormatException e) {
            mEditArg2.setText(""+Arg2);
        }
        return Arg2;
    } 
    
    /**
     * Sends "lsue 0 <ena>", where ena is the opposite of the last reported state: mSensorA true
     * sends "lsue 0 0", false sends "lsue 0 1". Before any data arrives mSensorA is false, so the
     * first press requests enabling.
     */
    private final View.OnClickListener BtnSensorA_Listener =
            new View.OnClickListener() {            
        @Override
        public void onClick(View v) {
            final int ena = (mSensorA)?(0):(1);
            final String cmd = String.format("lsue 0 %d",ena);
            Log.i(TAG, String.format("Sensor A Clicked : %s ",cmd));
            if (bCmdF) {
                Toast.makeText(getApplicationContext(), cmd, Toast.LENGTH_LONG).show();
                mService.commandDevice("eclx");
            } else {
                mService.commandDevice(cmd);
            }
        }
    }; //BtnSensorA_Listener
    
    /**
     * Channel 1 version of the sensor toggle, driven by mSensorB.
     */
    private final View.OnClickListener BtnSensorB_Listener = 
            new View.OnClickListener() {            
        @Override
        public void onClick(View v) {
            final int ena = (mSensorB)?(0):(1);
            final String cmd = String.format("lsue 1 %d",ena);
            Log.i(TAG, String.format("Sensor B Clicked : %s ",cmd));
            if (bCmdF) {
                Toast.makeText(getApplicationContext(), cmd, Toast.LENGTH_LONG).show();
                mService.commandDevice("eclx");
            } else {
                mService.commandDevice(cmd);
            }
        }
    }; //BtnSensorB_Listener
    
    /**
     * Toggles the lsu49 setting with "lsus <channel> <ena>", again sending the inverse of the
     * reported flag.
     */
    private final View.OnClickListener BtnLsu49A_Listener = 
            new View.OnClickListener() {            
        @Override
        public void onClick(View v) {
            final int ena = (mLsu49A)?(0):(1);
            final String cmd = String.format("lsus 0 %d",ena);
            Log.i(TAG, String.format("Lsu 4.9 A Clicked : %s ",cmd));
            if (bCmdF) {
                Toast.makeText(getApplicationContext(), cmd, Toast.LENGTH_LONG).show();
                mService.commandDevice("eclx");
            } else {
                mService.commandDevice(cmd);
            }
        }
    }; //BtnLsu49A_Listener
    
    /**
     * Channel 1 version of the lsu49 toggle, driven by mLsu49B.
     */
    private final View.OnClickListener BtnLsu49B_Listener = 
            new View.OnClickListener() {            
        @Override
        public void onClick(View v) {
            final int ena = (mLsu49B)?(0):(1);
            final String cmd = String.format("lsus 1 %d",ena);
            Log.i(TAG, String.format("Lsu 4.9 B Clicked : %s ",cmd));
            if (bCmdF) {
                Toast.makeText(getApplicationContext(), cmd, Toast.LENGTH_LONG).show();
                mService.commandDevice("eclx");
            } else {
                mService.commandDevice(cmd);
            }
        }
    }; //BtnLsu49B_Listener
    
    /**
     * Sends "hscv 0 0 <val>": channel 0, a second field of 0 for the P term, and the value from
     * ValPtermA truncated to int. A field of 12.9 therefore sends 12 while still showing 12.9.
     */
    private final View.OnClickListener BtnPtermA_Listener = 
    new View.OnClickListener() {            
        @Override
        public void onClick(View v) {
            int val = (int)(ValPtermA());
            final String cmd = String.format("hscv %d %d %d",0,0,val);
            Log.i(TAG, String.format("Pid-P A Clicked : %s ",cmd));
            if (bCmdF) {
                Toast.makeText(getApplicationContext(), cmd, Toast.LENGTH_LONG).show();
                mService.commandDevice("eclx");
            } else {
                mService.commandDevice(cmd);
            }
        }
    }; //BtnPtermA_Listener
    
    private final View.OnClickListener BtnPtermB_Listener = 
    new View.OnClickListener() {            
        @Override
        public void onClick(View v) {
            // The value taken from mPtermB is replaced at once by a fresh read through ValPtermB,
            // so the field text decides what is sent.
            int val = (int)mPtermB;
            val = (int)ValPtermB();
            final String cmd = String.format("hscv %d %d %d",1,0,val);
            Log.i(TAG, String.format("Pid-P B Clicked : %s ",cmd));
            if (bCmdF) {
                Toast.makeText(getApplicationContext(), cmd, Toast.LENGTH_LONG).show();
                mService.commandDevice("eclx");
            } else {
                mService.commandDevice(cmd);
            }
        }
    }; //BtnPtermB_Listener
    
    private final View.OnClickListener BtnItermA_Listener = 
    new View.OnClickListener() {            
        @Override
        public void onClick(View v) {
            // I-term commands use 1 in the second field, so channel A sends "hscv 0 1 <val>" with
            // the value truncated to int.
            final int val = (int)ValItermA();
            final String cmd = String.format("hscv %d %d %d",0,1,val);
            Log.i(TAG, String.format("Pid-I A Clicked : %s ",cmd));
            if (bCmdF) {
                Toast.makeText(getApplicationContext(), cmd, Toast.LENGTH_LONG).show();
                mService.commandDevice("eclx");
            } else {
                mService.commandDevice(cmd);
            }
        }
    }; //BtnItermA_Listener
    
    private final View.OnClickListener BtnItermB_Listener = 
    new View.OnClickListener() {            
        @Override
        public void onClick(View v) {
            // Channel 1 I-term command, "hscv 1 1 <val>", read through ValItermB.
            final int val = (int)ValItermB();
            final String cmd = String.format("hscv %d %d %d",1,1,val);
            Log.i(TAG, String.format("Pid-I B Clicked : %s ",cmd));
            if (bCmdF) {
                Toast.makeText(getApplicationContext(), cmd, Toast.LENGTH_LONG).show();
                mService.commandDevice("eclx");
            } else {
                mService.commandDevice(cmd);
            }
        }
    }; //BtnItermB_Listener
    
    private final View.OnClickListener BtnFuel_Listener = 
    new View.OnClickListener() {            
        @Override
        public void onClick(View v) {
            // Sends the fuel index last chosen in the spinner, as "lsuf <index>".
            final int val = mFuel;
            final String cmd = String.format("lsuf %d",val);
            Log.i(TAG, String.format("Fuel %s Clicked : %s ",mFuelStr,cmd));
            if (bCmdF) {
                Toast.makeText(getApplicationContext(), cmd, Toast.LENGTH_LONG).show();
                mService.commandDevice("eclx");
            } else {
                mService.commandDevice(cmd);
            }
        }
    }; //BtnFuel_Listener
    
    private final View.OnClickListener BtnRange_Listener = 
    new View.OnClickListener() {            
        @Override
        public void onClick(View v) {
            // Sends the range index last chosen in the spinner, as "lsur <index>".
            final int val = mRange;
            final String cmd = String.format("lsur %d",val);
            Log.i(TAG, String.format("Range %s Clicked : %s ",mRangeStr,cmd));
            if (bCmdF) {
                Toast.makeText(getApplicationContext(), cmd, Toast.LENGTH_LONG).show();
                mService.commandDevice("eclx");
            } else {
                mService.commandDevice(cmd);
            }
        }
    }; //BtnRange_Listener
    
    private final View.OnClickListener BtnCmds_Listener = 
    new View.OnClickListener() {            
        @Override
        public void onClick(View v) {
            // Builds the command from the cCmds entry at mCmdIdx, appending as many arguments as
            // its Argc says, up to three. Each needed argument must have been confirmed with Enter
            // since the command was chosen; otherwise a toast names it and nothing is sent. For
            // example, an entry with Argc 2 and fields holding 5 and 7 becomes "<Cmds> 5 7", while
            // Argc 0 sends the bare text.
            int argc = O2MeterCvts.cCmds[mCmdIdx].Argc;            
            String cmd = O2MeterCvts.cCmds[mCmdIdx].Cmds;
            if (argc > 0) {
                if (!bArgF0) {
                    Toast.makeText(getApplicationContext(), "arg0 required", Toast.LENGTH_LONG).show();
                    return;
                }
                // The field is validated again here as Enter does, so leading zeros are dropped
                // ("007" is sent as 7) and a field emptied since then is sent as 1.
                cmd = String.format("%s %s",cmd,(int)ValArg0());
            }
            
            if (argc > 1) {
                if (!bArgF1) {
                    Toast.makeText(getApplicationContext(), "arg1 required", Toast.LENGTH_LONG).show();
                    return;
                }
                cmd = String.format("%s %s",cmd,(int)ValArg1());
            }
            
            if (argc > 2) {
                if (!bArgF2) {
                    Toast.makeText(getApplicationContext(), "arg2 required", Toast.LENGTH_LONG).show();
                    return;
                }
                cmd = String.format("%s %s",cmd,(int)ValArg2());
            }
            
            Log.i(TAG, String.format("Cmds %d Clicked : %s ",argc,cmd));
            if (bCmdF) {
                Toast.makeText(getApplicationContext(), cmd, Toast.LENGTH_LONG).show();
                mService.commandDevice("eclx");
            } else {
                mService.commandDevice(cmd);
            }
        }
    }; //BtnCmds_Listener
    
    private final View.OnKeyListener EditPtermAListener = 
            new View.OnKeyListener() {            
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.i(TAG,"Pterm A Clicked");
            // The listener sees every key event but acts only on Enter release. Returning true
            // consumes that Enter so it does not reach the EditText.
            if ((keyCode == KeyEvent.KEYCODE_ENTER ) && 
                    (event.getAction() == KeyEvent.ACTION_UP)) {
                ValPtermA();
                return true;
            }
            return false;
        }
    }; //EditPtermAListener
    
    private final View.OnKeyListener EditPtermBListener = 
    new View.OnKeyListener() {            
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.i(TAG,"Pterm B Clicked");
            if ((keyCode == KeyEvent.KEYCODE_ENTER ) && 
                    (event.getAction() == KeyEvent.ACTION_UP)) {
                ValPtermB();
                return true;
            }
            return false;
        }
    }; //EditPtermBListener
    
    private final View.OnKeyListener EditItermAListener = 
    new View.OnKeyListener() {            
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.i(TAG,"Iterm A Clicked");
            if ((keyCode == KeyEvent.KEYCODE_ENTER ) && 
                    (event.getAction() == KeyEvent.ACTION_UP)) {
                ValItermA();
                return true;
            }
            return false;
        }
    }; //EditItermAListener
    
    private final View.OnKeyListener EditItermBListener = 
    new View.OnKeyListener() {            
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.i(TAG,"Iterm B Clicked");
            if ((keyCode == KeyEvent.KEYCODE_ENTER ) && 
                    (event.getAction() == KeyEvent.ACTION_UP)) {
                ValItermB();
                return true;
            }
            return false;
        }
    }; //EditItermBListener
    
    private final View.OnKeyListener EditArg0Listener = 
    new View.OnKeyListener() {            
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.i(TAG,"Arg 0 Clicked");
            if ((keyCode == KeyEvent.KEYCODE_ENTER ) && 
                    (event.getAction() == KeyEvent.ACTION_UP)) {
                // Besides validating, Enter marks argument 0 as supplied for BtnCmds_Listener. The
                // flag stays set until another command is selected, even if the text is edited
                // afterwards.
                ValArg0();
                bArgF0=true;
                return true;
            }
            return false;
        }
    }; //EditArg0Listener
    
    private final View.OnKeyListener EditArg1Listener = 
    new View.OnKeyListener() {            
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.i(TAG,"Arg 1 Clicked");
            if ((keyCode == KeyEvent.KEYCODE_ENTER ) && 
                    (event.getAction() == KeyEvent.ACTION_UP)) {
                // Validates argument 1 and marks it as supplied, under the same rule as argument
                // 0.
                ValArg1();
                bArgF1=true;
                return true;
            }
            return false;
        }
    }; //EditArg1Listener
    
    private final View.OnKeyListener EditArg2Listener = 
    new View.OnKeyListener() {            
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.i(TAG,"Arg 2 Clicked");
            if ((keyCode == KeyEvent.KEYCODE_ENTER ) && 
                    (event.getAction() == KeyEvent.ACTION_UP)) {
                // Validates argument 2 and marks it as supplied, under the same rule as argument
                // 0.
                ValArg2();
                bArgF2=true;
                return true;
            }
            return false;
        }
    }; //EditArg2Listener    
    
    /**
     * Stores the chosen index for BtnRange_Listener. mRangeStr is first taken from
     * O2MeterCvts.cRangeStr for the log line, then replaced by the spinner's own item text.
     */
    public class RangeOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
            mRange=pos;
            mRangeStr = O2MeterCvts.cRangeStr[pos];
            Log.i(TAG, String.format("Range %s-%d Selected",mRangeStr,mRange));
            mRangeStr = parent.getItemAtPosition(pos).toString();
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    } //RangeOnItemSelectedListener
    
    /**
     * Stores the chosen fuel index and its name from O2MeterCvts.cFuelStr. The position indexes
     * that table directly, so the spinner array and cFuelStr need matching order and a length that
     * covers every position.
     */
    public class FuelOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
            mFuel=pos;
            mFuelStr = O2MeterCvts.cFuelStr[pos];
            Log.i(TAG, String.format("Fuel %s-%d Selected",mFuelStr,mFuel));
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    } //FuelOnItemSelectedListener

    /**
     * Picking a command clears all three argument confirmations, loads the command's default
     * argument text into the fields and shows the matching note from act_array_notes. The cmds
     * array, cCmds and the notes array are all read at the same position, so they must line up by
     * index.
     */
    public class CmdsOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
            bArgF2=bArgF1=bArgF0 = false;
            mEditArg0.setText(O2MeterCvts.cCmds[pos].Arg0);
            mEditArg1.setText(O2MeterCvts.cCmds[pos].Arg1);
            mEditArg2.setText(O2MeterCvts.cCmds[pos].Arg2);
            String[] notes = getResources().getStringArray(R.array.act_array_notes);
            mTxtNotes.setText(notes[pos]);
            mCmdIdx = pos;
            String cmd = O2MeterCvts.cCmds[pos].Cmds;
            Log.i(TAG, String.format("Cmd %s-%d Selected",cmd,mCmdIdx));
            Toast.makeText(parent.getContext(), String.format("Command : %s-%d Selected",cmd,mCmdIdx), Toast.LENGTH_SHORT).show();
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    } //CmdsOnItemSelectedListener
        
    @Override
    protected void onBtLoss(Message msg) {
        // Link loss shows a two-choice dialog with the reconnect and exit labels. Whatever is
        // chosen, LostDlg finishes the activity with a result code built from mLost.
        Dialog23.Dlg(mContext,mLost,null,
            getString(R.string.bt_loss_msg),
            getString(R.string.bt_loss_recon),
            getString(R.string.bt_loss_exit), 
            LostDlg);
    }
    
    @Override
    protected void onData(Message msg) {
        // Payloads of any other type are ignored.
        if (msg.obj instanceof O2MeterData) {
            updateFields((O2MeterData) msg.obj);
        }
    }
    
    @Override
    protected void onConsole(Message msg) {
        // Only String payloads reach the console; anything else is dropped.
        if (msg.obj instanceof String) {
            updateConsole((String) msg.obj);
        }
    }
    
    @Override
    protected void onOnLineS() {
        // Calls mService.subscribeLogging each time this callback fires.
        mService.subscribeLogging();
    }
    
    private final Runnable mScrollToBottomAction = new Runnable() {
        public void run() {
            // Scrolls to the bottom only when the output view's viewable height exceeds the scroll
            // view's height, so short output stays at the top.
            if (mOutputView.getViewableHeight() > mScrollView.getHeight()) {
                mScrollView.scrollTo(0, mOutputView.getHeight());
            }
        }
    };
    
    private final Runnable mScrollToTopAction = new Runnable() {
        public void run() {
            // Runs on resume after the console has been cleared.
            mScrollView.scrollTo(0, 0);
        }
    };
    
}
