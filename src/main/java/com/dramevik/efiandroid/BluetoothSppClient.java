/*
 * Runs a Bluetooth serial-port (RFCOMM) link to one device on its own high-priority thread and
 * reports progress to an Android Handler. connect() shuts down any current IOThread and starts a
 * new one. The IOThread's constructor creates the socket, and its run() connects, then loops
 * reading into a shared 64-byte buffer that an IBluetoothSppSink turns into objects. Status
 * changes, failures, losses and parsed objects are posted as messages keyed by eServiceMsg
 * ordinals. write() sends bytes through the current thread only while the state is ONLINE.
 */
package com.dramevik.efiandroid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.dramevik.efio2meter.service.eServiceMsg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothSppClient 
{
	private static final String TAG = "BluetoothSppClient";
	/**
	 * The well-known Serial Port Profile service UUID, used to open the RFCOMM socket.
	 */
	public  static final UUID   SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * A one-element array so the sink can move the read position inside mBuffer and the IO loop
	 * sees the new value; mBufCnt holds the byte count of the last read.
	 */
	private final int[] mBufIdx = new int[1];
    private final byte[] mBuffer = new byte[64];
    private int mBufCnt;

	private final BluetoothAdapter mAdapter;
    private final IBluetoothSppSink mDataSink;
	
	private final Handler mHandler;
	/**
	 * Volatile because the IOThread writes it through onStatus while callers of write and connect
	 * read it.
	 */
	private volatile BluetoothSppState mState;
	private IOThread mIOThread;
	
	public BluetoothSppClient(Handler handler, IBluetoothSppSink dataSink)
	{
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
        mDataSink = dataSink;
		mState = BluetoothSppState.OFFLINE;
	}
	
	/**
	 * Shutting down the old thread closes its socket, which ends its blocking read or connect with
	 * an IOException before the replacement starts.
	 */
	public synchronized void connect(BluetoothDevice device) 
	{
		Log.i(TAG, "Connect to " + device);
		
		if(mState != BluetoothSppState.OFFLINE || mIOThread != null)
			mIOThread.shutdown();

		mIOThread = new IOThread(device);
		mIOThread.setPriority(Thread.MAX_PRIORITY);
		mIOThread.start();
	}

	public synchronized void disconnect() {
		Log.i(TAG, "Disconnect");
		if (mIOThread != null)
			mIOThread.shutdown();
	}
	
	/**
	 * The state check and the thread reference are taken together under the lock so they match.
	 * The stream write runs outside the lock, so a slow write does not block connect or
	 * disconnect.
	 */
	public boolean write(byte[] buffer)
	{
		IOThread thread;
		synchronized(this)
		{
			if(mState != BluetoothSppState.ONLINE)
				return false;
			thread = mIOThread;
		}

		return thread.write(buffer);
	}
	
	/**
	 * Posts only on a real change, so repeated shutdown calls yield a single OFFLINE message; arg1
	 * carries the state ordinal.
	 */
	private void onStatus(BluetoothSppState state)
	{
		if (mHandler != null && mState != state) {
			mState = state;
			mHandler.obtainMessage(eServiceMsg.eBtStatus.ordinal(), state.ordinal(), -1).sendToTarget();
		}
	}

	private void onFailed(Exception e) 
	{
		if (mHandler != null)
			mHandler.obtainMessage(eServiceMsg.eBtFailed.ordinal(), e).sendToTarget();
	}

	private void onLost(Exception e)
	{
		if (mHandler != null)
			mHandler.obtainMessage(eServiceMsg.eBtLost.ordinal(), e).sendToTarget();
	}

	/**
	 * The sink gets the buffer, the shared index array and the count; a null result means nothing
	 * complete was parsed, so nothing is posted.
	 */
	private void onData()
	{
		if (mHandler != null) {
			Object data = mDataSink.process(mBuffer, mBufIdx, mBufCnt);
			if (data != null) {
				mHandler.obtainMessage(eServiceMsg.eBtData.ordinal(), data).sendToTarget();
			}
		}
	}
	
	private class IOThread extends Thread 
	{
		private BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;
		private final BluetoothDevice mmDevice;
		/**
		 * Cleared by shutdown, possibly from another thread, to stop the read loop.
		 */
		private volatile boolean mmRun;

		/**
		 * If the socket cannot be created, failure is reported, the state goes to OFFLINE and run
		 * does nothing.
		 */
		public IOThread(BluetoothDevice device) 
		{
			mmDevice = device;
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mmInStream = mmSocket.getInputStream();
				mmOutStream = mmSocket.getOutputStream();
			} catch (IOException e) {
				BluetoothSppClient.this.onFailed(e);
				shutdown();
				Log.e(TAG, "Failed to create RFCOMM socket", e);
			}
		}
		
		/**
		 * Callable from any thread; closing the socket makes a pending read or connect in run()
		 * throw.
		 */
		public void shutdown()
		{
			mmRun = false;
			if (mmSocket != null) {
				try {
					mmSocket.close();
				} catch (IOException e) {
					Log.e(TAG, "Could not close socket during shutdown");
				}
			}
			BluetoothSppClient.this.onStatus(BluetoothSppState.OFFLINE);
		}
		
		@Override
		public void run()
		{
			Log.i(TAG, "IO Thread Established");
			setName("IOThread");
			// mmSocket is null when the constructor failed to create it, in which case the thread
			// exits at once.
			if (mmSocket != null && doRunConnect())
				doRunIO();
		}
		
		public boolean write(byte[] buffer)
		{
			try {
				Log.v(TAG, "Writing Bytes: " + buffer.length);
				mmOutStream.write(buffer);
				return true;
			} catch (IOException e) {
				Log.e(TAG, "Failed to write to socket", e);
				return false;
			}
		}

		private boolean doRunConnect()
		{
			Log.i(TAG, "Connecting Device...");
			BluetoothSppClient.this.onStatus(BluetoothSppState.CONNECTING);
			
			// Discovery is cancelled because an ongoing scan slows the connection attempt.
			mAdapter.cancelDiscovery();
			try {
				mmSocket.connect();
			} catch (IOException e) {
				BluetoothSppClient.this.onFailed(e);
				shutdown();
				Log.e(TAG, "Failed to connect socket", e);
				return false;
			}
			
			Log.i(TAG, "Device Connected");
			return true;
		}

		private void doRunIO()
		{
			Log.i(TAG, "IO Loop Started");
			
			BluetoothSppClient.this.onStatus(BluetoothSppState.ONLINE);
			for(mmRun = true; mmRun;)
			{
                // Refill the buffer once the sink has consumed everything read so far
                if (mBufIdx[0] >= mBufCnt) {
                    try {
                        mBufIdx[0] = 0;
                        // Example: a read of 20 bytes sets mBufCnt to 20. If the sink advances
                        // mBufIdx[0] to 12, the next pass calls onData on the remaining 8 bytes
                        // without reading; once it reaches 20, a new read happens.
                        mBufCnt = mmInStream.read(mBuffer);
                    } catch (IOException e) {
                        // A read ended by shutdown() is no loss, and a newer link may be up by now.
                        if (mmRun) {
                            BluetoothSppClient.this.onLost(e);
                            shutdown();
                        }
                        Log.e(TAG, "Connection lost");
                        break;
                    }
                }
                // Runs on every pass, including right after a refill.
                BluetoothSppClient.this.onData();
			}
		}		
	}
}
