/*
 * Lists nearby named Bluetooth devices and hands the one the user taps to MainActivity. Each
 * resume starts a chain in startCheckBluetooth. It either asks the system to enable Bluetooth,
 * whose answer returns through onActivityResult, or goes straight to endCheckBluetooth, which
 * starts discovery under a cancellable progress dialog. One receiver fills both the list adapter
 * and the text-to-device map from found-device broadcasts, and it closes the dialog when discovery
 * finishes. Status messages appear in the list's empty view whenever no row is shown, and the
 * options menu only opens the app's other screens.
 */
package com.dramevik.efio2meter.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dramevik.efio2meter.R;

import java.util.HashMap;

public class ScanActivity extends Activity {

    /**
     * Intent extra key under which launchDevice passes the chosen BluetoothDevice to MainActivity.
     */
    public static final String EXTRA_DEVICE = "com.efihacks.btserial.DEVICE";
    private static final String TAG = "ScanActivity";
		
	private ProgressDialog mProgress;
	private BluetoothAdapter mBluetoothAdapter;
  /**
   * Request code that ties the enable-Bluetooth prompt's result in onActivityResult back to
   * endCheckBluetooth.
   */
  private final int REQUEST_ENABLE_BLUETOOTH = 1;
  /**
   * Set while the enable prompt is up; its answer comes through onActivityResult, so the resume
   * that follows it checks nothing.
   */
  private boolean mEnableAsked;

	private ArrayAdapter<String> mDeviceListAdapter;
	private ListView mDeviceListView;
	
	private TextView mEmptyView;
	private Button mButtonScan;
	
	/**
	 * Keyed by the exact row text shown in the list, so a tapped row's string finds its device; it
	 * is cleared together with the adapter before each scan.
	 */
	private HashMap<String,BluetoothDevice> mDeviceMap;
	private String mDeviceName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "Created");
			
		super.onCreate(savedInstanceState);
		
		IntentFilter findfilter; 

		setContentView(R.layout.activity_scan);
		
    mDeviceName = getResources().getText(R.string.gen_str_device_id).toString();

		mEmptyView = (TextView)findViewById(android.R.id.empty);
		
		mDeviceListView = (ListView)findViewById(R.id.deviceList);
		
		mDeviceListAdapter = new ArrayAdapter<String>(this, R.layout.activity_scan_item);
		mDeviceListView.setAdapter(mDeviceListAdapter);
		mDeviceListView.setOnItemClickListener(mDeviceListListener);
		// While the adapter is empty the list shows this view, whose text setEmptyText uses for
		// status messages.
		mDeviceListView.setEmptyView(mEmptyView);
		
		mDeviceMap = new HashMap<String, BluetoothDevice>();
		
		mButtonScan = (Button)findViewById(R.id.activity_scan_btn_scan);
		mButtonScan.setOnClickListener(mButtonScanListener);
		
		// One receiver handles both found-device and discovery-finished broadcasts; onReceive
		// tells them apart by action, and onDestroy unregisters it once.
		findfilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mDeviceReceiver, findfilter);

		findfilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mDeviceReceiver, findfilter);
		
		// Null on hardware without Bluetooth, which startCheckBluetooth and onDestroy test before
		// using it.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs the check every time the screen returns to the foreground, so a scan restarts
		// whenever Bluetooth is on; not on the return from the enable prompt, which answered it.
		if (mEnableAsked) mEnableAsked = false;
		else startCheckBluetooth();
	}
  @Override
  protected void onDestroy() {
		Log.i(TAG, "Destroy");
  
    super.onDestroy();
      
  	// Stops a discovery still in progress so it does not outlive the screen.
  	if (mBluetoothAdapter != null) 
  		mBluetoothAdapter.cancelDiscovery();    
   	unregisterReceiver(mDeviceReceiver);
  }
   
  @Override
  protected void onActivityResult(int requestCode,  int resultCode,  Intent data) {
    if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
    	// Only RESULT_OK counts as enabled; declining the prompt leaves the enable-request message
    	// in the empty view.
    	endCheckBluetooth(resultCode == RESULT_OK);
    }
  }

	@Override
	public boolean onPrepareOptionsMenu(Menu defaultMenu) {
		// The menu is rebuilt on every display, so clearing it first keeps items from piling up.
		defaultMenu.clear();
		defaultMenu.add(Menu.NONE, eMenuMain, Menu.NONE, "Main...");
		defaultMenu.add(Menu.NONE, eMenuDiag, Menu.NONE, "Diagnostic...");
		defaultMenu.add(Menu.NONE, eMenuXferFunct, Menu.NONE, "Xfer-Funct...");
		defaultMenu.add(Menu.NONE, eMenuConfig, Menu.NONE, "Config...");
		defaultMenu.add(Menu.NONE, eMenuAdvanced, Menu.NONE, "Advanced...");
		defaultMenu.add(Menu.NONE, eMenuConsole, Menu.NONE, "Console...");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Each entry starts the matching screen on top of this one, and the selection is always
		// reported as handled.
		switch (item.getItemId()) {
			case eMenuScan:
				break;
			case eMenuMain:
				intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				break;
			case eMenuDiag:
				intent = new Intent(this, DiagnosticActivity.class);
				startActivity(intent);
				break;
			case eMenuXferFunct:
				intent = new Intent(this, XFunctActivity.class);
				startActivity(intent);
				break;
			case eMenuConfig:
				intent = new Intent(this, ConfigActivity.class);
				startActivity(intent);
				break;
			case eMenuAdvanced:
				intent = new Intent(this, AdvancedActivity.class);
				startActivity(intent);
				break;
			case eMenuConsole:
				intent = new Intent(this, ConsoleActivity.class);
				startActivity(intent);
				break;
		}
		return true;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

  private void startCheckBluetooth() {
		Log.i(TAG, "Checking Bluetooth Status");
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				Log.i(TAG, "Bluetooth was Disabled. Requesting to enable...");
				launchEnableBluetooth(); // Results in 'endCheckBluetooth'
			} else {
				Log.i(TAG, "Bluetooth was already enabled");
				endCheckBluetooth( true );        
	  	}
	  } else {
			Log.i(TAG, "Device does not support Bluetooth");
			setEmptyText(getString(R.string.act_scan_str_bluetooth_support));
	  }
  }
  private void endCheckBluetooth(boolean status) {
    if (status) {
			Log.i(TAG, "Bluetooth Enabled");
			startFindDevice();
    } else {
			Log.i(TAG, "Bluetooth NOT Enabled");
			setEmptyText(getString(R.string.act_scan_str_bluetooth_enable));
    }
  }
  private void startFindDevice() {    
      // The dialog is indeterminate and cancelable, and cancelling it runs mScanCancelListener,
      // which stops discovery. Old rows and map entries are cleared before the new discovery.
      mProgress = ProgressDialog.show(ScanActivity.this, getString(R.string.act_scan_dlg_scanning), getString(R.string.act_scan_dlg_scanning_text), true, true, mScanCancelListener);
      mDeviceListAdapter.clear();
      mDeviceMap.clear();
      // A discovery that is already running is cancelled first, so the scan starts fresh.
      if (mBluetoothAdapter.isDiscovering())
      	mBluetoothAdapter.cancelDiscovery();
      mBluetoothAdapter.startDiscovery();
  }
  
  private void endFindDevice() {
  	// Reached from both the dialog cancel and the finished broadcast, so it cancels only while
  	// discovery is still running.
  	if (mBluetoothAdapter.isDiscovering())
  		mBluetoothAdapter.cancelDiscovery();
  	mProgress.dismiss();
  }
    
  private void launchExit() {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    startActivity(intent);
    finish();  
  }
  
  private void launchDevice(String item) {
    // A row text with no map entry leaves the app instead of opening MainActivity without a
    // device.
    if (!mDeviceMap.containsKey(item)) {
      Log.e(TAG, "The following item was selected but does not exist: "+item);
      launchExit();
    } else {
      BluetoothDevice device = mDeviceMap.get(item);
      Intent intent = new Intent(this,MainActivity.class);
      intent.putExtra(EXTRA_DEVICE,device);
      startActivity(intent);
      // Finishing removes the scan screen, so Back from MainActivity does not return here.
      finish();
    }
  }
      
  private void launchEnableBluetooth() {
    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    mEnableAsked = true;
    startActivityForResult(intent,REQUEST_ENABLE_BLUETOOTH);
  }
    
  private void setEmptyText(String text) {
		mEmptyView.setText(text);
  }
  
  private final View.OnClickListener mButtonScanListener =
    new View.OnClickListener() {
    	public void onClick(View v) {
    		Log.i(TAG, "Scan Clicked");
    		startCheckBluetooth();
    	}
    };

  private final DialogInterface.OnCancelListener mScanCancelListener =
    new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
	  		Log.i(TAG, "Scan Cancelled");
        endFindDevice();
      }
    };
  
	private final AdapterView.OnItemClickListener mDeviceListListener =
		new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores taps while the adapter has no rows.
				if (mDeviceListAdapter.getCount()>0) {
		  		Log.i(TAG, "Item Selected: "+mDeviceListAdapter.getItem(position));
					launchDevice(mDeviceListAdapter.getItem(position));
				}
			}
		};
		
  private final BroadcastReceiver mDeviceReceiver =
    new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if( BluetoothDevice.ACTION_FOUND.equals(action) ) {
          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          
		  		Log.i(TAG, String.format("Found Device \"%s\" (%s)", device.getName(), device.getAddress()));
		      if (device != null) {
            // Short.MIN_VALUE is the default when the broadcast carries no signal strength, and it
            // is shown unchanged.
            short RSSI = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
            // Devices without a name are never listed.
            if (device.getName() != null) {
				  				Log.i(TAG, String.format("...Adding Device %s", device.getAddress()));
            	// Row text is the name on its own line, then the gen_str_mac_address label, the
            	// address and the RSSI, ending for example in "-60 db". This same string is the
            	// map key.
            	String item = device.getName()+"\n"+getString(R.string.gen_str_mac_address)+": "+device.getAddress()+", "+RSSI+" db";
            	mDeviceListAdapter.add(item);
            	mDeviceMap.put(item, device);
            }
		      }
        } else if( BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) ) {
            endFindDevice();
            // If discovery ends with no rows, the not-found message becomes the empty view's text.
            if (mDeviceListAdapter.getCount() <= 0) {
              setEmptyText(getString(R.string.act_scan_str_not_found));
            }
        }
			}
        };
        
    private static final int eMenuScan = 0;
    private static final int eMenuMain = 1;
    private static final int eMenuDiag = 2;
    private static final int eMenuXferFunct = 3;
    private static final int eMenuConfig = 4;
    private static final int eMenuAdvanced = 5;
    private static final int eMenuConsole = 6;
}
