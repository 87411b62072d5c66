/*
 * Lets the user edit and save a graph setup: eight channel rows (source, colour, min, max, delay),
 * plus an RPM maximum, Ext and Acc ranges, a compression choice, and data and log file names.
 * initializeComponents loads a GraphCfg from "efiO2Meter.cfg" into mData and fills the widgets
 * from it. Each Set button parses its fields, writes them into mData, saves the file with a
 * section number, and ORs a flag into Result, which is passed to setResult after every change.
 * Picking a new source resets that row's limits to the source's defaults. A link-loss dialog can
 * end the activity with loss and exit flags.
 */
package com.dramevik.efio2meter.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.dramevik.efio2meter.R;
import com.dramevik.o2meter.GraphCfg;
import com.dramevik.o2meter.O2MeterCvts;

import java.io.IOException;
import java.util.Locale;

/**
 * All edits go into the single mData object, and each save writes that whole object with a section
 * number; the file is only read once, in initializeComponents.
 */
public class GraphConfigActivity extends BaseActivity
{
    
    private static final String TAG = "GraphConfigActivity";
    
    /**
     * Result flags are single bits and are ORed, so the caller sees every kind of action taken
     * during this visit; for example, a channel Set followed by Dat Clear gives 0x0001 | 0x0002 =
     * 0x0003.
     */
    public static final int cSetBtn = 0x0001;
    public static final int cClrDat = 0x0002;
    public static final int cSetDat = 0x0004;
    public static final int cSetLog = 0x0008;
    
    /**
     * Number of channel rows; every per-row array below is sized by it, and the layout ids run
     * from suffix 0 to 7 to match.
     */
    private static final int cGraphMax = 8;
    /**
     * Five factors indexed in the same way as a compression list; this class stores only the
     * compression spinner position in mData.Compr, not a factor from this table.
     */
    public static final int cCompr[] = new int[5];
    
    static
    {
        cCompr[0] = 1;
        cCompr[1] = 2;
        cCompr[2] = 3;
        cCompr[3] = 5;
        cCompr[4] = 10;
    }

    private Button[] mBtnCha;
    private Button   mBtnRpm;
    private Button   mBtnExt;
    private Button   mBtnAcc;
    private Button   mBtnCompr;
    private Button   mBtnDat;
    private Button   mBtnLog;
    private Button   mBtnDatC;

    private Spinner[] mSpinSource;
    private Spinner[] mSpinColor;
    private Spinner   mSpinCompr;
    /**
     * Last known source position per row; -1 means no selection callback has arrived yet for that
     * spinner.
     */
    private int[]     mPosSource;
    
    private EditText[]  mEditMin;
    private EditText[]  mEditMax;
    private EditText[]  mEditDly;
    private EditText    mEditRpmMax;
    private EditText    mEditExtMin;
    private EditText    mEditExtMax;
    private EditText    mEditAccMin;
    private EditText    mEditAccMax;
    private EditText    mEditDat;
    private EditText    mEditLog;

    /**
     * Configuration being edited; loaded once and then changed in place by each Set handler before
     * it is saved.
     */
    private GraphCfg  mData;

    /**
     * Accumulated result bitmask; reset to 0 at the end of initializeComponents and only ever ORed
     * afterwards.
     */
    private int       Result;
    /**
     * Gates the confirmation toasts; it is set to false here and tested after each save, so a
     * handler shows its toast only when it is true.
     */
    private boolean   bCmdF;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Cleared before super.onCreate, so the base class already sees the toasts as off.
        bCmdF = false;
        Log.i(TAG,"Create");
        super.onCreate(savedInstanceState);
        // The anonymous listeners and the link-loss dialog use mContext for saving files and
        // showing toasts.
        mContext = this;

        initializeComponents();
        onCreate0();

        // Keeps the display on while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onResume()
    {
        Log.i(TAG,"Resume");
        super.onResume();
        // Each lifecycle hook logs, calls the framework method first, then calls the base class's
        // numbered counterpart.
        onResume0();
    }

    @Override
    protected void onPause()
    {
        Log.i(TAG,"Pause");
        super.onPause();
        onPause0();
    }

    @Override
    protected void onDestroy()
    {
        Log.i(TAG,"Destroy");
        super.onDestroy();
        onDestroy0();
    }
    
    /**
     * The periodic timer from the base class does nothing on this screen.
     */
    @Override
    protected void onUpdTimer()
    {
    }
    
    private void initializeComponents()
    {
        setContentView(R.layout.activity_graphconfig);

        // Marks every row as not yet initialised, so the first source callback for each spinner is
        // ignored.
        mPosSource = new int[cGraphMax];
        for ( int i = 0 ; i < cGraphMax ; i++ ) 
            mPosSource[i] = -1;

        // The eight channel Set buttons get no listener here; their clicks are handled by the
        // public onClick(View), which maps the view id to a row.
        mBtnCha = new Button[cGraphMax];
        mBtnCha[0] = (Button)findViewById(R.id.act_graph_btn_set0 );
        mBtnCha[1] = (Button)findViewById(R.id.act_graph_btn_set1 );
        mBtnCha[2] = (Button)findViewById(R.id.act_graph_btn_set2 );
        mBtnCha[3] = (Button)findViewById(R.id.act_graph_btn_set3 );
        mBtnCha[4] = (Button)findViewById(R.id.act_graph_btn_set4 );
        mBtnCha[5] = (Button)findViewById(R.id.act_graph_btn_set5 );
        mBtnCha[6] = (Button)findViewById(R.id.act_graph_btn_set6 );
        mBtnCha[7] = (Button)findViewById(R.id.act_graph_btn_set7 );
        
        mBtnRpm = (Button)findViewById(R.id.act_graph_btn_rpm );
        mBtnRpm.setOnClickListener( BtnRpm_Listener );
        mBtnExt = (Button)findViewById(R.id.act_graph_btn_ext );
        mBtnExt.setOnClickListener( BtnExt_Listener );
        mBtnAcc = (Button)findViewById(R.id.act_graph_btn_acc );
        mBtnAcc.setOnClickListener( BtnAcc_Listener );
        mBtnCompr = (Button)findViewById(R.id.act_graph_btn_compr );
        mBtnCompr.setOnClickListener( BtnCompr_Listener );
        
        mBtnDat = (Button)findViewById(R.id.act_graph_btn_dat );
        mBtnDat.setOnClickListener( BtnDat_Listener );
        mBtnLog = (Button)findViewById(R.id.act_graph_btn_log );
        mBtnLog.setOnClickListener( BtnLog_Listener );
        mBtnDatC = (Button)findViewById(R.id.act_graph_btn_datc );
        mBtnDatC.setOnClickListener( BtnDatC_Listener );

        mSpinSource = new Spinner[cGraphMax];
        mSpinSource[0] = (Spinner)findViewById(R.id.act_graph_spin_source0);
        mSpinSource[1] = (Spinner)findViewById(R.id.act_graph_spin_source1);
        mSpinSource[2] = (Spinner)findViewById(R.id.act_graph_spin_source2);
        mSpinSource[3] = (Spinner)findViewById(R.id.act_graph_spin_source3);
        mSpinSource[4] = (Spinner)findViewById(R.id.act_graph_spin_source4);
        mSpinSource[5] = (Spinner)findViewById(R.id.act_graph_spin_source5);
        mSpinSource[6] = (Spinner)findViewById(R.id.act_graph_spin_source6);
        mSpinSource[7] = (Spinner)findViewById(R.id.act_graph_spin_source7);

        // One listener serves all eight source spinners and works out the row from the id of the
        // spinner that fired.
        AdapterView.OnItemSelectedListener spin = new SpinOnItemSelectedListener();
        
        ArrayAdapter<CharSequence> adapter;
        // Each spinner gets its own adapter instance built from the same string array, so the rows
        // hold separate selections.
        for ( int i = 0 ; i < cGraphMax ; i++ ) {
            adapter = ArrayAdapter.createFromResource(
                    this, R.array.act_array_source, R.drawable.config_spinner );
            adapter.setDropDownViewResource(R.drawable.config_spinner);
            mSpinSource[i].setAdapter(adapter);
            mSpinSource[i].setOnItemSelectedListener(spin);
        }

        mSpinColor = new Spinner[cGraphMax];
        mSpinColor[0] = (Spinner)findViewById(R.id.act_graph_spin_color0);
        mSpinColor[1] = (Spinner)findViewById(R.id.act_graph_spin_color1);
        mSpinColor[2] = (Spinner)findViewById(R.id.act_graph_spin_color2);
        mSpinColor[3] = (Spinner)findViewById(R.id.act_graph_spin_color3);
        mSpinColor[4] = (Spinner)findViewById(R.id.act_graph_spin_color4);
        mSpinColor[5] = (Spinner)findViewById(R.id.act_graph_spin_color5);
        mSpinColor[6] = (Spinner)findViewById(R.id.act_graph_spin_color6);
        mSpinColor[7] = (Spinner)findViewById(R.id.act_graph_spin_color7);
        
        for ( int i = 0 ; i < cGraphMax ; i++ ) {
            adapter = ArrayAdapter.createFromResource(
                    this, R.array.act_array_color, R.drawable.config_spinner );
            adapter.setDropDownViewResource(R.drawable.config_spinner);
            mSpinColor[i].setAdapter(adapter);
        }

        mSpinCompr = (Spinner)findViewById(R.id.act_graph_spin_compr);
        adapter = ArrayAdapter.createFromResource(
                this, R.array.act_array_compr, R.drawable.config_spinner );
        adapter.setDropDownViewResource(R.drawable.config_spinner);
        mSpinCompr.setAdapter(adapter);

        mEditMin = new EditText[cGraphMax];
        mEditMin[0] = (EditText)findViewById(R.id.act_graph_edit_min0 );
        mEditMin[1] = (EditText)findViewById(R.id.act_graph_edit_min1 );
        mEditMin[2] = (EditText)findViewById(R.id.act_graph_edit_min2 );
        mEditMin[3] = (EditText)findViewById(R.id.act_graph_edit_min3 );
        mEditMin[4] = (EditText)findViewById(R.id.act_graph_edit_min4 );
        mEditMin[5] = (EditText)findViewById(R.id.act_graph_edit_min5 );
        mEditMin[6] = (EditText)findViewById(R.id.act_graph_edit_min6 );
        mEditMin[7] = (EditText)findViewById(R.id.act_graph_edit_min7 );

        mEditMax = new EditText[cGraphMax];
        mEditMax[0] = (EditText)findViewById(R.id.act_graph_edit_max0 );
        mEditMax[1] = (EditText)findViewById(R.id.act_graph_edit_max1 );
        mEditMax[2] = (EditText)findViewById(R.id.act_graph_edit_max2 );
        mEditMax[3] = (EditText)findViewById(R.id.act_graph_edit_max3 );
        mEditMax[4] = (EditText)findViewById(R.id.act_graph_edit_max4 );
        mEditMax[5] = (EditText)findViewById(R.id.act_graph_edit_max5 );
        mEditMax[6] = (EditText)findViewById(R.id.act_graph_edit_max6 );
        mEditMax[7] = (EditText)findViewById(R.id.act_graph_edit_max7 );

        mEditDly = new EditText[cGraphMax];
        mEditDly[0] = (EditText)findViewById(R.id.act_graph_edit_dly0 );
        mEditDly[1] = (EditText)findViewById(R.id.act_graph_edit_dly1 );
        mEditDly[2] = (EditText)findViewById(R.id.act_graph_edit_dly2 );
        mEditDly[3] = (EditText)findViewById(R.id.act_graph_edit_dly3 );
        mEditDly[4] = (EditText)findViewById(R.id.act_graph_edit_dly4 );
        mEditDly[5] = (EditText)findViewById(R.id.act_graph_edit_dly5 );
        mEditDly[6] = (EditText)findViewById(R.id.act_graph_edit_dly6 );
        mEditDly[7] = (EditText)findViewById(R.id.act_graph_edit_dly7 );

        mEditRpmMax = (EditText)findViewById(R.id.act_graph_edit_max8 );

        mEditExtMin = (EditText)findViewById(R.id.act_graph_edit_min9 );
        mEditExtMax = (EditText)findViewById(R.id.act_graph_edit_max9 );

        mEditAccMin = (EditText)findViewById(R.id.act_graph_edit_min10 );
        mEditAccMax = (EditText)findViewById(R.id.act_graph_edit_max10 );

        mEditDat = (EditText)findViewById(R.id.act_graph_edit_dat );
        mEditLog = (EditText)findViewById(R.id.act_graph_edit_log );

        
        try
        {
            // Section -1 is passed when loading, while each save passes the number of the section
            // it changed (0 to 13).
            mData = (GraphCfg)FileIo.OpenFile( this, "efiO2Meter.cfg", new GraphCfg(), -1 );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            // If reading fails, editing starts from a fresh default GraphCfg, and the toast tells
            // the user that defaults are in use.
            mData = new GraphCfg();
            Toast.makeText(this, "new GraphCfg()", Toast.LENGTH_SHORT).show();
        }
        // Widgets are filled from the loaded data; the stored Source is used directly as both the
        // spinner position and the index into cChaForm.
        for ( int i = 0 ; i < cGraphMax ; i++ )
        {
            int source = mData.Data[i].Source;
            int color  = mData.Data[i].Color;
            mSpinSource[i].setSelection( source );
            mSpinColor[i].setSelection( color );
            // Min and max are shown in the precision of that source's format, with a decimal point
            // in any locale so that Set can parse them. The delay is shown as a plain integer.
            mEditMin[i].setText( String.format( Locale.US, O2MeterCvts.cChaForm[source], mData.Data[i].Min ) );
            mEditMax[i].setText( String.format( Locale.US, O2MeterCvts.cChaForm[source], mData.Data[i].Max ) );
            // The delay format has no locale, so it follows the device's default locale.
            mEditDly[i].setText( String.format( "%d", mData.Data[i].Delay ) );
        }
        // Compr holds a spinner position, so it is restored with setSelection rather than matched
        // against cCompr.
        mSpinCompr.setSelection( mData.Compr );
        // The (int) casts truncate toward zero, so a stored 6500.7 is shown as "6500", and
        // pressing Set without editing saves 6500.0.
        mEditRpmMax.setText( "" + (int)mData.RpmMax );
        mEditExtMin.setText( "" + (int)mData.ExtMin );
        mEditExtMax.setText( "" + (int)mData.ExtMax );
        mEditAccMin.setText( "" + (int)mData.AccMin );
        mEditAccMax.setText( "" + (int)mData.AccMax );

        mEditDat.setText( mData.DatName );
        mEditLog.setText( mData.LogName );

        // Starts the bitmask empty, so only actions taken on this screen are reported.
        Result = 0;

    }

    /**
     * Resets a row's limits only when its source really changes; the callback that arrives for the
     * selection made during loading is only recorded, so saved limits are not replaced by
     * defaults.
     */
    public class SpinOnItemSelectedListener implements Spinner.OnItemSelectedListener
    {
        @Override
        public void onItemSelected( AdapterView<?> parent, View view, int pos, long id )
        {
            int idx = 0;
            // Maps the spinner id to its row; an id not listed here leaves idx at 0.
            switch ( parent.getId() )
            {
                case R.id.act_graph_spin_source0: 
                    idx = 0;
                    break;
                case R.id.act_graph_spin_source1: 
                    idx = 1;
                    break;
                case R.id.act_graph_spin_source2: 
                    idx = 2;
                    break;
                case R.id.act_graph_spin_source3: 
                    idx = 3;
                    break;
                case R.id.act_graph_spin_source4: 
                    idx = 4;
                    break;
                case R.id.act_graph_spin_source5: 
                    idx = 5;
                    break;
                case R.id.act_graph_spin_source6: 
                    idx = 6;
                    break;
                case R.id.act_graph_spin_source7: 
                    idx = 7;
                    break;
                default:
                    break;
            }
            // The first selection only records the initial source; later changes reset the limits
            if ( mPosSource[idx] < 0 )
                mPosSource[idx] = pos;
            else
            if ( mPosSource[idx] != pos )
            {
                // Example: switching row 2 from source 1 to source 3 stores 3, then fills min and
                // max from cDLimCha[3].Dat0 and Dat1, formatted with cChaForm[3].
                mPosSource[idx] = pos;
                mEditMin[idx].setText( String.format( Locale.US, O2MeterCvts.cChaForm[pos], O2MeterCvts.cDLimCha[pos].Dat0 ) );
                mEditMax[idx].setText( String.format( Locale.US, O2MeterCvts.cChaForm[pos], O2MeterCvts.cDLimCha[pos].Dat1 ) );
                // The delay is cleared together with the limits, so no old delay is carried over
                // to the new source.
                mEditDly[idx].setText( "0" );

                Log.i(TAG,String.format("Source %d %d Selected", idx, pos ));
            }
        }

        @Override
        public void    onNothingSelected(AdapterView<?> parent)
        {
        }
    }

    /**
     * Handles the eight channel Set buttons: finds the row from the button id, reads source,
     * colour, min, max and delay, saves section idx, and sets cSetBtn. Clicks from any other view
     * id return without doing anything.
     */
    public void onClick( View view )
    {
        String str;

        int id = view.getId();
        int idx;
        switch ( id )
        {
            case R.id.act_graph_btn_set0: 
                idx = 0;
                break;
            case R.id.act_graph_btn_set1: 
                idx = 1;
                break;
            case R.id.act_graph_btn_set2: 
                idx = 2;
                break;
            case R.id.act_graph_btn_set3: 
                idx = 3;
                break;
            case R.id.act_graph_btn_set4: 
                idx = 4;
                break;
            case R.id.act_graph_btn_set5: 
                idx = 5;
                break;
            case R.id.act_graph_btn_set6: 
                idx = 6;
                break;
            case R.id.act_graph_btn_set7: 
                idx = 7;
                break;
            default:
                return;
        }

        // The source and colour are taken from the spinners at click time, so a spinner change
        // without pressing Set is not saved.
        int idxs = mSpinSource[idx].getSelectedItemPosition();
        int idxc = mSpinColor[idx].getSelectedItemPosition();

        // Empty or non-numeric text leaves the row and the file unchanged.
        double min, max;
        int dly;
        try
        {
            min =  Double.parseDouble( mEditMin[idx].getText().toString() );
            max =  Double.parseDouble( mEditMax[idx].getText().toString() );
            dly = Integer.parseInt( mEditDly[idx].getText().toString() );
        }
        catch ( NumberFormatException e )
        {
            return;
        }

        // The row in mData is changed only after all three fields have parsed, so a failed parse
        // never leaves a half-updated row.
        mData.Data[idx].Source = idxs;
        mData.Data[idx].Color  = idxc;
        mData.Data[idx].Min = min;
        mData.Data[idx].Max = max;
        mData.Data[idx].Delay = dly;

        // These strings are built only for the log line; they use the default locale, unlike the
        // Locale.US text shown in the edit fields.
        String minStr = String.format( O2MeterCvts.cChaForm[idxs], min );
        String maxStr = String.format( O2MeterCvts.cChaForm[idxs], max );
        String dlyStr = String.format( "%d", dly );
        str = String.format( "Channel %d %d %d %s %s %s", idx, idxs, idxc, minStr, maxStr, dlyStr );
        Log.i(TAG,str);

        try
        {
            // The channel row number doubles as the save section, so rows 0 to 7 use sections 0 to
            // 7; the other buttons use 8 to 13.
            FileIo.SaveFile( this, "efiO2Meter.cfg", mData, idx );
        }
        catch ( IOException e )
        {
            // A failed save is only printed; mData keeps the new values, and the result flag below
            // is still set.
            e.printStackTrace();
        }

        // The result is re-sent after every change, so the activity's result is already current
        // whenever it finishes.
        Result |= cSetBtn;
        setResult( Result );

        // The log line is always written; the toast with the same text is shown only when bCmdF is
        // true.
        if ( bCmdF == false ) return;
        Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Saves the compression spinner position as section 11 and sets cSetBtn; no text field is
     * parsed, so it cannot fail early.
     */
    private final View.OnClickListener BtnCompr_Listener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            String str;

            mData.Compr = mSpinCompr.getSelectedItemPosition();
            
            str = String.format( "Compr %d", mData.Compr );
            Log.i(TAG,str);

            try
            {
                FileIo.SaveFile( mContext, "efiO2Meter.cfg", mData, 11 );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }

            Result |= cSetBtn;
            setResult( Result );

            if ( bCmdF == false ) return;
            
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
        }
    };
    
    /**
     * Parses the RPM maximum and saves it as section 8; text that is not a number returns before
     * mData or the result changes.
     */
    private final View.OnClickListener BtnRpm_Listener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            String str;

            double max;
            try
            {
                max =  Double.parseDouble( mEditRpmMax.getText().toString() );
            }
            catch ( NumberFormatException e )
            {
                return;
            }

            mData.RpmMax = max;
            
            // The "%2.0f" format rounds for the log, so 6500.4 is logged as "Rpm 6500" while the
            // full value is stored.
            str = String.format( "Rpm %2.0f", mData.RpmMax );
            Log.i(TAG,str);

            try
            {
                FileIo.SaveFile( mContext, "efiO2Meter.cfg", mData, 8 );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }

            Result |= cSetBtn;
            setResult( Result );

            if ( bCmdF == false ) return;
            
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Saves the Ext range as section 9; both fields must parse, otherwise neither value changes.
     */
    private final View.OnClickListener BtnExt_Listener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            String str;

            double min, max;
            try
            {
                min =  Double.parseDouble( mEditExtMin.getText().toString() );
                max =  Double.parseDouble( mEditExtMax.getText().toString() );
            }
            catch ( NumberFormatException e )
            {
                return;
            }

            mData.ExtMin = min;
            mData.ExtMax = max;
            
            // The min and max are not compared here, so a minimum above the maximum is stored as
            // entered.
            str = String.format( "Ext %2.0f %2.0f", mData.ExtMin, mData.ExtMax );
            Log.i(TAG,str);

            try
            {
                FileIo.SaveFile( mContext, "efiO2Meter.cfg", mData, 9 );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }

            Result |= cSetBtn;
            setResult( Result );

            if ( bCmdF == false ) return;
            
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Saves the Acc range as section 10, with the same rule that both fields must parse or nothing
     * changes.
     */
    private final View.OnClickListener BtnAcc_Listener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            String str;

            double min, max;
            try
            {
                min =  Double.parseDouble( mEditAccMin.getText().toString() );
                max =  Double.parseDouble( mEditAccMax.getText().toString() );
            }
            catch ( NumberFormatException e )
            {
                return;
            }

            mData.AccMin = min;
            mData.AccMax = max;
            
            str = String.format( "Acc %2.0f %2.0f", mData.AccMin, mData.AccMax );
            Log.i(TAG,str);

            try
            {
                FileIo.SaveFile( mContext, "efiO2Meter.cfg", mData, 10 );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }

            Result |= cSetBtn;
            setResult( Result );

            if ( bCmdF == false ) return;
            
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Clearing the data only raises cClrDat for the caller; nothing in mData or the file changes
     * here.
     */
    private final View.OnClickListener BtnDatC_Listener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            String str;

            str = "Dat Clear";
            Log.i(TAG,str);

            Result |= cClrDat;
            setResult( Result );

            if ( bCmdF == false ) return;
            
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Saves the data file name as section 12 and raises cSetDat; any text, even empty, is accepted
     * as entered.
     */
    private final View.OnClickListener BtnDat_Listener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            String str;

            mData.DatName = mEditDat.getText().toString();
            
            str = String.format( "Dat %s", mData.DatName );
            Log.i(TAG,str);

            try
            {
                FileIo.SaveFile( mContext, "efiO2Meter.cfg", mData, 12 );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }

            Result |= cSetDat;
            setResult( Result );

            if ( bCmdF == false ) return;
            
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Saves the log file name as section 13 and raises cSetLog; like the data name, the text is
     * taken without checking.
     */
    private final View.OnClickListener BtnLog_Listener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            String str;

            mData.LogName = mEditLog.getText().toString();
            
            str = String.format( "Log %s", mData.LogName );
            Log.i(TAG,str);

            try
            {
                FileIo.SaveFile( mContext, "efiO2Meter.cfg", mData, 13 );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }

            Result |= cSetLog;
            setResult( Result );

            if ( bCmdF == false ) return;
            
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
        }
    };
    
    /**
     * A one-element array is passed to Dialog23.Dlg so that a value can be read back from it when
     * the dialog closes.
     */
    private final int[] mLost = new int[1];
    
    /**
     * Runs when the link-loss dialog closes: it logs mLost[0], sets the result flags from it, and
     * finishes the activity.
     */
    DialogInterface.OnDismissListener LostDlg = 
            new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    dialog.dismiss();

                    String msg = String.format( "flg-lost %d", mLost[0] );
                    Log.i(TAG,msg);
                    Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();

                    // The assignment inside setResult updates Result as well, so the cBtLoss line
                    // below keeps cBtExit; for eRight the final result carries both bits.
                    if ( mLost[0] == Dialog23.eRight ) setResult( Result |= cBtExit );
                    
                    // Every way of closing the dialog ends with cBtLoss set and the activity
                    // finishing, whatever was chosen.
                    setResult( Result |= cBtLoss );
                    finish( );
                }
            };
            
            /**
             * Hook from the base class: instead of closing at once, it asks the user through a
             * dialog, and the flags are set in LostDlg when that dialog is dismissed.
             */
            @Override
            protected void onBtLoss( Message msg )
            {
                // Builds the dialog from the bt_loss message, reconnect and exit strings, and
                // passes LostDlg so it runs when the dialog closes.
                Dialog23.Dlg( mContext, mLost, null, 
                        getString(R.string.bt_loss_msg),
                        getString(R.string.bt_loss_recon),
                        getString(R.string.bt_loss_exit), LostDlg );
            }


}
