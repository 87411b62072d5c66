/*
 * Builds and shows an alert dialog with two or three buttons and reports the pressed button by
 * writing eLeft, eMid or eRight into element 0 of the caller's array. The caller reads that value
 * in the dismiss listener it passes in. The left label goes on the negative button, the right
 * label on the positive button and the middle label on the neutral button, and each button's text
 * is enlarged after the dialog is shown.
 */
package com.dramevik.efio2meter.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

public class Dialog23 {
    private final static String TAG = "Dialog23";

	/**
	 * Codes written to the caller's array. A dismissal with no button press leaves the array
	 * untouched, so callers see whatever value they stored before.
	 */
	public static final int eLeft   = 1;
	public static final int eRight  = 2;
	public static final int eMid    = 3;

    public static void Dlg(Context ctx, final int[] mResult, String title, String msg, 
			String left, String mid, String right, DialogInterface.OnDismissListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        if(title != null)
        	builder.setTitle(title);
        // Each click listener only records the choice. The dialog closes itself after a button
        // click, and the caller acts in its dismiss listener.
        builder.setMessage(msg)
               .setPositiveButton(right, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   mResult[0] = eRight;
                   }
               })
               .setNegativeButton(left, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   mResult[0] = eLeft;
                   }
               })
               .setNeutralButton(mid, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   mResult[0] = eMid;
                   }
               })
               ;

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(listener);
        dialog.show();
        
        Button btn;
        // getButton returns the buttons only once show() has created them, which is why the
        // resizing comes after show().
        btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btn.setTextSize(18);
        btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btn.setTextSize(18);
        btn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        btn.setTextSize(18);
    }

    /**
     * Two-button form with the same mapping: left is the negative button and gives eLeft, right is
     * the positive button and gives eRight.
     */
    public static void Dlg(Context ctx, final int[] mResult, String title, String msg, 
			String left, String right, DialogInterface.OnDismissListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        if(title != null)
        	builder.setTitle(title);
        builder.setMessage(msg)
               .setPositiveButton(right, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   mResult[0] = eRight;
                   }
               })
               .setNegativeButton(left, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   mResult[0] = eLeft;
                   }
               })
               ;

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(listener);
        dialog.show();
        
        Button btn;
        btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btn.setTextSize(18);
        btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btn.setTextSize(18);
    }
}
