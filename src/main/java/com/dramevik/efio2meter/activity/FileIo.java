/*
 * Stores serialized objects in the app's external files directory and wraps buffered byte streams
 * for writing and reading files at a caller-given path. Every open first calls Check, which
 * succeeds only while external storage is mounted. The static OpenFile and SaveFile pair loads an
 * object and creates the file from the supplied defaults on first use. An instance holds at most
 * one writer and one reader: OpenWr must succeed before Write and CloseWr, and OpenRd before Read
 * returns data.
 */
package com.dramevik.efio2meter.activity;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileIo {

	private static final String TAG = "FileIo";

	/**
	 * Buffer size in bytes for both the writer and the reader streams.
	 */
	private static final int eBufSz = 256;

	/**
	 * Set by OpenWr and OpenRd once Check passes but before the open is tried, so Name reports the
	 * last requested file even if opening it failed.
	 */
	private String mName = "empty";
	
    private BufferedOutputStream mBos = null;
    private BufferedInputStream mBis = null;

    /**
     * msg is used only in the failure text, so the log entry and the long toast name the file that
     * could not be reached.
     */
    public static boolean Check(Context ctx, String msg) {
    	boolean bRes = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			bRes = true;
		} 
		else {
			msg = String.format("No external media evailable : %s", msg);
			Log.e(TAG, msg);
			Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
		}
		return bRes;
    }
    
    public static Object OpenFile(Context ctx, String name, Object data, int len) throws IOException {
    	Object res = null;
    	
		// Returns null when storage is unavailable or the stored class cannot be resolved; other
		// read failures propagate as IOException.
		if(Check(ctx, name)) {
	    	File r = new File(ctx.getExternalFilesDir(null), name);
			FileInputStream fis;
			try {
				Log.i(TAG, String.format("open try : %s", name));
				fis = new FileInputStream(r);
			} 
			catch (FileNotFoundException e) {
				// create the file with the default data, then open it again
				Log.i(TAG, String.format("open catch : %s", name));
				FileIo.SaveFile(ctx, name, data, len);
				fis = new FileInputStream(r);
			}
			try {
			    ObjectInputStream ois = new ObjectInputStream(fis);
				Log.i(TAG, String.format("read try : %s", name));
				res = ois.readObject();
			} 
			catch (ClassNotFoundException e) {
				Log.i(TAG, String.format("read catch : %s", name));
				e.printStackTrace();
			}
			finally {
				Log.i(TAG, String.format("read final : %s", name));
				if(fis != null) {
					fis.close();
	            }
			}
		}
    	return res;
    }
	
    public static boolean SaveFile(Context ctx, String name, Object data, int len) throws IOException {

		boolean bRes = false;
		
		// Overwrites any existing file with one serialized object. len appears only in the toast
		// text, e.g. "name Saved 12".
		if(Check(ctx, name)) {
	    	File r = new File(ctx.getExternalFilesDir(null), name);
			FileOutputStream fos = new FileOutputStream(r);
			try {
			    ObjectOutputStream oos = new ObjectOutputStream(fos);
		        oos.writeObject(data);
		        oos.close();
			}
			finally {
		        // Runs even when serialization throws, so fos is always closed.
		        fos.close();
			}
	        String str = String.format("%s Saved %d", name, len);
	    	Toast.makeText(ctx, str, Toast.LENGTH_SHORT).show();
	    	bRes = true;
		}
		return bRes;
	}
    
    public static boolean Exist(Context ctx, String name) {
    	File r = new File(ctx.getExternalFilesDir(null), name);
    	return r.exists();
    }
    
    /**
     * With append false the file is truncated. A FileNotFoundException returns false and leaves
     * mBos as it was.
     */
    public boolean OpenWr(Context ctx, String path, String name, boolean append) throws IOException {
    	
    	boolean bRes = false;
    	
		if(Check(ctx, name)) {
    		mName = name;
    		
			File r = new File(path, name);
			FileOutputStream fos;
			try {
				Log.i(TAG, String.format("open wr try : %s%s", path, name));
				fos = new FileOutputStream(r, append);
			} 
			catch (FileNotFoundException e) {
				Log.i(TAG, String.format("open wr catch : %s%s", path, name));
				return bRes;
			}
			mBos = new BufferedOutputStream(fos, eBufSz);
			bRes = true;
		}
		return bRes;
	}

    /**
     * Requires a successful OpenWr, since mBos starts null. Bytes collect in the 256-byte buffer
     * until it fills or CloseWr flushes it.
     */
    public void Write(byte[] buf, int off, int len) throws IOException {
		mBos.write(buf, off, len);
	}

    public void CloseWr() throws IOException {
    	mBos.flush();
		mBos.close();
	}

    public boolean OpenRd(Context ctx, String path, String name) throws IOException {
    	
		boolean bRes = false;
		
		if(Check(ctx, name)) {
			mName = name;
			
	    	FileInputStream fis;
			File r = new File(path, name);
			try {
				Log.i(TAG, String.format("open rd try : %s%s", path, name));
				fis = new FileInputStream(r);
			} 
			catch (FileNotFoundException e) {
				Log.i(TAG, String.format("open rd catch : %s%s", path, name));
				return bRes;
			}
			// A reader left open by an earlier OpenRd is closed before it is replaced.
			if(mBis != null)
				mBis.close();
			mBis = new BufferedInputStream(fis, eBufSz);
			bRes = true;
		}
		return bRes;
	}
    
    public int Read(byte[] buf, int off) throws IOException {
    	// Fills buf from off to its end. The result is -1 both at end of stream and when no reader
    	// has been opened.
    	int res = -1;
    	if(mBis != null)
    		res = mBis.read(buf, off, buf.length - off);
		return res;
	}

    public void CloseRd() throws IOException {
    	if(mBis != null)
    		mBis.close();
	}

    public long Size(Context ctx, String path, String name) {
		File r = new File(path, name);
        // File.length gives 0 for a missing file, so a result of 0 does not prove the file exists.
        return r.length();
    }

    public String Name() {
        // Returns "empty" until an open has passed Check.
        return mName;
    }

}
