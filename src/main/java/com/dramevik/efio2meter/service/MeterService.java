/*
 * Runs a bound service that owns one Bluetooth serial link, one O2MeterSink and a shared text log
 * for any number of listener Messengers. Clients send REQ_ codes to mMessanger, and MessageHandler
 * maps each code to a synchronized on... method. Those methods change the attached device, the
 * link held by BluetoothSppClient, the sink mode, the log buffer or the log file. Readings and
 * link events come back from the client on BluetoothHandler and go out as EVENT_ messages to each
 * registered listener that is not suspended. A device must be attached before connect or command
 * do anything, and a log file must be opened before starting the log has any effect.
 */
package com.dramevik.efio2meter.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.dramevik.efiandroid.BluetoothSppClient;
import com.dramevik.efiandroid.BluetoothSppState;
import com.dramevik.o2meter.O2MeterData;
import com.dramevik.o2meter.O2MeterSink;
import com.dramevik.o2meter.O2MeterSinkMode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MeterService extends Service {
private static final String TAG = "MeterService";

/**
 * Request codes arrive in Message.what; requests that act on one listener identify it by
 * msg.replyTo.
 */
public static final int REQ_REGISTER_LISTENER 		= 10;
public static final int REQ_UNREGISTER_LISTENER 	= 11;
public static final int REQ_SUSPEND_LISTENER		= 12;
public static final int REQ_RESUME_LISTENER			= 14;
public static final int REQ_DEVICE_ATTACH			= 20;
public static final int REQ_DEVICE_DETACH 			= 21;
public static final int REQ_DEVICE_CONNECT			= 22;
public static final int REQ_DEVICE_DISCONNECT		= 23;
public static final int REQ_DEVICE_COMMAND			= 24;
public static final int REQ_MODE_TEXT				= 30;
public static final int REQ_MODE_DATA				= 31;
public static final int REQ_LOG_SUBSCRIBE   		= 40;
public static final int REQ_LOG_UNSUBSCRIBE 		= 41;
public static final int REQ_LOG_CLEAR				= 42;
public static final int REQ_LOG_REFRESH				= 43;
public static final int REQ_LOG_MESSAGE				= 44;
public static final int REQ_LOGFILE_NEW				= 50;
public static final int REQ_LOGFILE_OPEN			= 51;
public static final int REQ_LOGFILE_CLOSE			= 52;
public static final int REQ_LOGFILE_START			= 53;
public static final int REQ_LOGFILE_STOP			= 54;

/**
 * Event codes sent to listeners; log text travels as EVENT_DEVICE_LOG with the String in obj.
 */
public static final int EVENT_DEVICE_ONLINE 		= 100;
public static final int EVENT_DEVICE_OFFLINE 		= 101;
public static final int EVENT_DEVICE_BTLOSS			= 102;
public static final int EVENT_DEVICE_DATA			= 103;
public static final int EVENT_DEVICE_LOG			= 104;

private BluetoothDevice						mDevice;
private O2MeterSink							mSink;
/**
 * Set as soon as connect returns and cleared on disconnect, without waiting for the ONLINE status,
 * so it tracks the requested state of the link.
 */
private	boolean								mConnected;
private	BluetoothSppClient					mClient;
/**
 * Keyed by reply Messenger; Messenger equality follows its binder, so a repeat registration from
 * the same handler is ignored.
 */
private volatile HashMap<Messenger,MeterServiceClient> mListeners;
/**
 * Recent log text, kept near 32768 characters by updateLogBuffer and replayed on subscribe or
 * refresh.
 */
private	StringBuilder						mLogBuffer;
/**
 * True only after a log file opened successfully; onStartLogFile copies it into the sink's run
 * flag.
 */
private	boolean								mLogFlg;
	
/**
 * Clients bind to this Messenger, and its handler runs requests one at a time on the looper of the
 * thread that built the service.
 */
public final Messenger mMessanger = new Messenger(new MessageHandler(this));
/**
 * Handed to BluetoothSppClient so its data and status reports arrive as Messages on the same
 * looper as client requests.
 */
private final Handler mBluetoothHandler = new BluetoothHandler(this);

public void onCreate() {
	Log.i(TAG, "Create Service");
	mListeners 		= new HashMap<Messenger,MeterServiceClient>();
	mSink			= new O2MeterSink();
	// The client reports through mBluetoothHandler and shares mSink, whose mode and log file later
	// requests change.
	mClient			= new BluetoothSppClient(mBluetoothHandler,mSink);
	mLogBuffer 		= new StringBuilder();
	}

public void onDestroy() { 
	Log.i(TAG, "Destroy Service");
	// Detaching also disconnects an open link, so the socket is not left open after the service
	// dies; an open log file is closed too, so its buffered bytes are written.
	onDetachDevice();
	if (mLogFlg) onCloseLogFile();
	}

@Override public IBinder onBind(Intent intent)	{ 
	Log.i(TAG, "Bind Service"); 
	return mMessanger.getBinder();
	}

private synchronized void onRegisterListener(Messenger msgr) {
	Log.i(TAG, "Registering Listener...");
	if (!mListeners.containsKey(msgr)) {
		Log.i(TAG, "Registered Listener : "+msgr.toString());
		mListeners.put(msgr,new MeterServiceClient());
		Log.i(TAG, "Total Listeners : "+mListeners.size());
		}
	}

private synchronized void onUnregisterListener(Messenger msgr) {
	Log.i(TAG, "Unregistering Listener : "+msgr.toString());
	mListeners.remove(msgr);
	Log.i(TAG, "Total Listeners : "+mListeners.size());
	}

private synchronized void onSuspendListener(Messenger msgr) {
	// Messengers that never registered are ignored, so suspend or resume before register has no
	// effect.
	if (mListeners.containsKey(msgr)) {
		mListeners.get(msgr).setSuspended(true);
		}
	}

private synchronized void onResumeListener(Messenger msgr) {
	if (mListeners.containsKey(msgr)) {
		mListeners.get(msgr).setSuspended(false);
		}
	}

/**
 * A null device is ignored; a new device replaces the current one only after a detach, which also
 * drops an open link.
 */
private synchronized void onAttachDevice(BluetoothDevice device) {
	if (device!=null) {
		if (mDevice != null) {
			onDetachDevice();
			}
		Log.i(TAG, "Attaching Device : "+device.getAddress());
		mDevice = device;
		}
	}

private synchronized void onDetachDevice() {
	if (mConnected) {
		onDisconnectDevice();
		}
	if (mDevice!=null) {
		Log.i(TAG, "Detaching Device : "+mDevice.getAddress());
		mDevice = null;
		}
	}

private synchronized void onConnectDevice() {
	if (mDevice!=null) {
		// Connecting again first disconnects, so an open link is closed before connect is called.
		if (mConnected) {
			onDisconnectDevice();
			}
		Log.i(TAG, "Connecting Device : "+mDevice.getAddress());
		mClient.connect(mDevice);
		mConnected = true;
		}
	}

private synchronized void onDisconnectDevice() {
	// Does nothing without an attached device, which is why onDetachDevice disconnects before
	// clearing mDevice.
	if (mDevice!=null&&mConnected) {
		Log.i(TAG, "Disconnecting Device");
		mClient.disconnect();
		mConnected = false;
		}
	}

private synchronized void  onCommandDevice(String cmd) {
	if (mDevice!=null&&mConnected) {
		Log.i(TAG, "Command: "+cmd);
		try {
			// Example: cmd "V" becomes the three bytes 'V', CR, LF.
			String sendstr = cmd+"\r\n";
			byte[] buffer = sendstr.getBytes("US-ASCII");
			mClient.write(buffer);
			}
		catch (UnsupportedEncodingException ex) {
			Log.i(TAG, "US-ASCII Not Supported");
			ex.printStackTrace();
			}
		}
	}

private synchronized void onModeText() {
	mSink.setMode(O2MeterSinkMode.TEXT);
	}

private synchronized void onModeData() {
	mSink.setMode(O2MeterSinkMode.DATA);
	}

private synchronized void onSubscribeLog(Messenger msgr) {
	if (mListeners.containsKey(msgr)) {
		mListeners.get(msgr).setLogging(true);
		// The whole buffer goes to every non-suspended logging listener, so existing subscribers
		// receive it again along with the new one.
		doBroadcastLog(mLogBuffer.toString());
		}
	}

private synchronized void onUnsubscribeLog(Messenger msgr) {
	if (mListeners.containsKey(msgr)) {
		mListeners.get(msgr).setLogging(false);
		}
	}

private synchronized void onClearLog() {
	// Listeners are not told; a refresh afterwards sends them an empty string.
	mLogBuffer.setLength(0);
	}
	
private synchronized void onRefreshLog() {
	doBroadcastLog(mLogBuffer.toString());
	}

private synchronized void onMessageLog(String msg) {
	// Client text joins the same buffer and stream as the meter's text.
	updateLogBuffer(msg);
	doBroadcastLog(msg);
	}

private synchronized void onNewLogFile(String log) {
	try {
		// Only the final flag differs from onOpenLogFile (false here, true there); both name the
		// file inside the app's external files directory and keep the result in mLogFlg.
		mLogFlg = mSink.mLogFile.OpenWr(this, getExternalFilesDir(null).getPath(), log, false);
		if (mLogFlg==false) {
			Log.i(TAG, "New LogFile err "+log);
			}
		else {
			Log.i(TAG, "New LogFile "+log);
			}
		}
	catch (IOException ex) { 
		mLogFlg = false;
		Log.i(TAG, "New LogFile catch "+log);
		ex.printStackTrace();
		}
	}

private synchronized void onOpenLogFile(String log) {
	try { 
		mLogFlg = mSink.mLogFile.OpenWr(this, getExternalFilesDir(null).getPath(), log, true);
		if (mLogFlg==false) {
			Log.i(TAG, "Open LogFile err "+log);
			}
		else {
			Log.i(TAG, "Open LogFile "+log);
			}
		}
	catch (IOException ex) { 
		mLogFlg = false;
		Log.i(TAG, "Open LogFile catch "+log);
		ex.printStackTrace();
		}
	}

private synchronized void onCloseLogFile() {
	// Both flags drop before the close, so a later onStartLogFile cannot turn recording back on
	// until a file is opened again.
	mLogFlg = mSink.mLogRun = false;
	try { 
		mSink.mLogFile.CloseWr();
		Log.i(TAG, "Close LogFile "+mSink.mLogFile.Name());
		}
	catch (IOException ex) { 
		Log.i(TAG, "Close LogFile catch "+mSink.mLogFile.Name());
		ex.printStackTrace();
		}
	}

/**
 * Recording starts only if a file is open; without one, mLogRun stays false.
 */
private synchronized void onStartLogFile() { mSink.mLogRun = mLogFlg; }
private synchronized void onStopLogFile()  { mSink.mLogRun = false; }

/**
 * Only the data event carries a payload, the reading in obj.
 */
private void doBroadcastOnline() 			{ doBroadcast(Message.obtain(null,EVENT_DEVICE_ONLINE)); }
private void doBroadcastOffline() 			{ doBroadcast(Message.obtain(null,EVENT_DEVICE_OFFLINE)); }
private void doBroadcastBtLoss() 			{ doBroadcast(Message.obtain(null,EVENT_DEVICE_BTLOSS)); }
private void doBroadcastData(O2MeterData data) { doBroadcast(Message.obtain(null,EVENT_DEVICE_DATA,data)); }

private void doBroadcastLog(String text) {
	Message msglog = Message.obtain(null,EVENT_DEVICE_LOG,text);
	// Each listener gets its own copy, since a Message can be queued only once.
	Iterator<Map.Entry<Messenger, MeterServiceClient>> iter = mListeners.entrySet().iterator();
	while (iter.hasNext()) {
		Map.Entry<Messenger, MeterServiceClient> entry = iter.next();
		try { 
			// Unlike doBroadcast, a listener must be both not suspended and subscribed to the log.
			if (!entry.getValue().isSuspended() && entry.getValue().isLogging()) {
				entry.getKey().send(Message.obtain(msglog)); 
				}
			}
		catch (RemoteException ex) {
			// A RemoteException drops the listener through the iterator, so the loop carries on
			// with the rest.
			iter.remove();
			}
		}
	}

/**
 * Suspended listeners are skipped but kept. A dead listener is removed on the first failed send.
 * Each listener gets its own copy of msg.
 */
private synchronized void doBroadcast(Message msg) {
	Iterator<Map.Entry<Messenger, MeterServiceClient>> iter = mListeners.entrySet().iterator();
	while (iter.hasNext()) {
		Map.Entry<Messenger, MeterServiceClient> entry = iter.next();
		try { 
			if (!entry.getValue().isSuspended()) {
				entry.getKey().send(Message.obtain(msg)); 
				}
			}
		catch (RemoteException ex) {
			iter.remove();
			}
		}
	}

private synchronized void updateLogBuffer(String text) {
	mLogBuffer.append(text);
	// Once over 32768 characters, as many characters as were just added are cut from the front, so
	// the length returns to where it was before the append: 32760 plus a 20-character text gives
	// 32780, then the oldest 20 go, back to 32760. Below the limit the buffer simply grows.
	if (mLogBuffer.length()>(32*1024)) {
		mLogBuffer.delete(0,text.length());
		}
	}

/***********************************************************
 * MESSAGE HANDLERS                                        *
 ***********************************************************/

	static class BluetoothHandler extends Handler {
		/**
		 * Weak, so a queued message does not keep a destroyed service alive; messages arriving
		 * after it is collected are dropped.
		 */
		WeakReference<MeterService> mParent;

		public BluetoothHandler(MeterService parent) {
			mParent = new WeakReference<MeterService>(parent);
			}

		@Override
		public void handleMessage(Message msg) {
			MeterService service = mParent.get();
			if (service == null) return;
			// Codes outside the enum's range become eNone and reach the default branch.
			switch (getMessageEnum(msg)) {
				case eBtData: 
					if (msg.obj instanceof O2MeterData) {
						O2MeterData data = (O2MeterData)msg.obj;
						// A reading that carries the meter's text (text mode, or frame P) goes to
						// the log buffer and log subscribers only, when the text is not empty.
						if (data.Text==null) service.doBroadcastData(data);
						else if (data.Text.length()>0) {
							service.updateLogBuffer(data.Text);
							service.doBroadcastLog(data.Text);
							}
						}
					else if (msg.obj==null) {
						Log.e(TAG, "Object parameter type was null");
						}
					else {
						Log.e(TAG, "Object parameter type was incorrect: "+msg.obj.getClass().getName());
						}
					break;
					
				case eBtStatus:
					// Only the ONLINE state is forwarded; other status values are ignored.
					if (msg.arg1==BluetoothSppState.ONLINE.ordinal()) {
						Log.i(TAG, "Event : Device Online");
						service.doBroadcastOnline(); 
						}
					break;
					
				// Loss of a link and a failed connect produce different events,
				// EVENT_DEVICE_BTLOSS and EVENT_DEVICE_OFFLINE.
				case eBtLost:
					Log.i(TAG, "Event : Device Connection Lost");
					service.doBroadcastBtLoss(); 
					break;
					
				case eBtFailed:
					Log.i(TAG, "Event : Device Connection Failed");
					service.doBroadcastOffline(); 
					break;
				default:
					super.handleMessage(msg); 
					break;
				}
			}

	    private eServiceMsg getMessageEnum(Message msg) {
	    	eServiceMsg msg_enum = eServiceMsg.eNone;
	        // Example: what 4 gives eBtData; a negative value or one above 6 throws
	        // ArrayIndexOutOfBoundsException and yields eNone.
	        try { msg_enum = eServiceMsg.values()[msg.what]; }
	        catch (Exception ex) { msg_enum = eServiceMsg.eNone; }
	        return msg_enum;
	    	}

		}

	static class MessageHandler extends Handler {
		WeakReference<MeterService> mParent;

		public MessageHandler(MeterService parent) {
			mParent = new WeakReference<MeterService>(parent);
			}

		@Override
		public void handleMessage(Message msg) {
			MeterService service = mParent.get();
			if (service == null) return;
			switch (msg.what) {
				// Listener requests act on msg.replyTo, so a client must set it for these codes.
				case REQ_REGISTER_LISTENER: 
					Log.i(TAG, "Request : Register Listener");
					service.onRegisterListener(msg.replyTo);
					break;

				case REQ_UNREGISTER_LISTENER: 
					Log.i(TAG, "Request : Unregister Listener");
					service.onUnregisterListener(msg.replyTo); 
					break;

				case REQ_SUSPEND_LISTENER: 
					Log.i(TAG, "Request : Suspend Listener");
					service.onSuspendListener(msg.replyTo); 
					break; 
										
				case REQ_RESUME_LISTENER: 
					Log.i(TAG, "Request : Resume Listener");
					service.onResumeListener(msg.replyTo); 
					break; 
										
				case REQ_DEVICE_ATTACH: 
					Log.i(TAG, "Request : Attach Device");
					// A null payload or one of the wrong type is logged and the request dropped.
					if (msg.obj instanceof BluetoothDevice) {
						service.onAttachDevice((BluetoothDevice)msg.obj); 
						}
					else if (msg.obj==null) {
						Log.e(TAG, "Object parameter type was null");
						}
					else {
						Log.e(TAG, "Object parameter type was incorrect: "+msg.obj.getClass().getName());
						}
					break;
										
				case REQ_DEVICE_DETACH: 
					Log.i(TAG, "Request : Detach Device");
					service.onDetachDevice(); 
					break; 
										
				case REQ_DEVICE_CONNECT: 
					Log.i(TAG, "Request : Connect Device");
					service.onConnectDevice(); 
					break; 

				case REQ_DEVICE_DISCONNECT: 
					Log.i(TAG, "Request : Disconnect Device");
					service.onDisconnectDevice(); 
					break; 
										
				case REQ_DEVICE_COMMAND: 
					Log.i(TAG, "Request : Device Command");
					if (msg.obj instanceof String) {
						service.onCommandDevice((String)msg.obj);
						}
					else if (msg.obj==null) {
						Log.e(TAG, "Object parameter type was null");
						}
					else {
						Log.e(TAG, "Object parameter type was incorrect: "+msg.obj.getClass().getName());
						}
					break;
										
				case REQ_MODE_TEXT: 
					Log.i(TAG, "Request : Mode Text");
					service.onModeText(); 
					break; 

				case REQ_MODE_DATA:
					Log.i(TAG, "Request : Mode Data");
					service.onModeData(); 
					break;

				case REQ_LOG_SUBSCRIBE:
					Log.i(TAG, "Request : Subscribe Log");
					service.onSubscribeLog(msg.replyTo);
					break;

				case REQ_LOG_UNSUBSCRIBE:
					Log.i(TAG, "Request : Unsubscribe Log");
					service.onUnsubscribeLog(msg.replyTo);
					break;

				case REQ_LOG_CLEAR:
					Log.i(TAG, "Request : Clear Log");
					service.onClearLog();
					break;

				case REQ_LOG_REFRESH:
					Log.i(TAG, "Request : Refresh Log");
					service.onRefreshLog();
					break;
					
				case REQ_LOG_MESSAGE:
					Log.i(TAG, "Request : Message Log");
					if (msg.obj instanceof String) {
						service.onMessageLog((String)msg.obj);
						}
					else if (msg.obj==null) {
						Log.e(TAG, "Message Log : Object parameter type null");
						}
					else {
						Log.e(TAG, "Message Log : Object parameter type incorrect : "+msg.obj.getClass().getName());
						}
					break;
					
				case REQ_LOGFILE_NEW:
					Log.i(TAG, "Request : New LogFile "+msg.obj);
					if (msg.obj instanceof String) {
						service.onNewLogFile((String)msg.obj);
						}
					else if (msg.obj==null) {
						Log.e(TAG, "New LogFile : Object parameter type null");
						}
					else {
						Log.e(TAG, "New LogFile : Object parameter type incorrect : "+msg.obj.getClass().getName());
						}
					break;
					
				case REQ_LOGFILE_OPEN:
					Log.i(TAG, "Request : Open LogFile "+msg.obj);
					if (msg.obj instanceof String) {
						service.onOpenLogFile((String)msg.obj);
						}
					else if (msg.obj==null) {
						Log.e(TAG, "Open LogFile : Object parameter type null");
						}
					else {
						Log.e(TAG, "Open LogFile : Object parameter type incorrect : "+msg.obj.getClass().getName());
						}
					break;
					
				case REQ_LOGFILE_CLOSE:
					Log.i(TAG, "Request : Close LogFile");
					service.onCloseLogFile();
					break;
					
				case REQ_LOGFILE_START:
					Log.i(TAG, "Request : Start LogFile");
					service.onStartLogFile();
					break;
					
				case REQ_LOGFILE_STOP:
					Log.i(TAG, "Request : Stop LogFile");
					service.onStopLogFile();
					break;
					
				// Unknown codes fall through to Handler's default handling.
				default:
					super.handleMessage(msg); 
					break; 
				}
			}
		}
}
