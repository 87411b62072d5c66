/*
 * Shows a static about screen: onCreate logs the creation, runs the platform setup and then
 * inflates the about layout, with no service link, timer or other behaviour.
 */
package com.dramevik.efio2meter.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.dramevik.efio2meter.R;

public class AboutActivity extends Activity {

    private static final String TAG = "AboutActivity";
    private TextView mTxtSenseA;
    private TextView mTxtSenseB;
    private Button mBtnCmds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "Created");
        super.onCreate(savedInstanceState);
        initializeComponents();
    }

    private void initializeComponents() {
        setContentView(R.layout.activity_about);
    }

}
