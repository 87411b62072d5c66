/*
 * Tests the configuration screen: 2b frames fill its labels, spinners and gain fields, and its
 * buttons send lsue, lsus, lsuf, lsur, hscv and the service commands with their arguments. setUp
 * opens a fresh ScreenRig with a ConfigActivity for each test and tearDown closes the rig. The
 * helpers type into an EditText (optionally pressing Enter as a key down then up), click views in
 * the given order, and pick a spinner position followed by an idle.
 */
package com.dramevik.efio2meter.activity;

import static com.dramevik.efio2meter.activity.ScreenRig.answer;
import static com.dramevik.efio2meter.activity.ScreenRig.console;
import static com.dramevik.efio2meter.activity.ScreenRig.idle;
import static com.dramevik.efio2meter.activity.ScreenRig.tap;
import static com.dramevik.efio2meter.activity.ScreenRig.text;
import static com.dramevik.efio2meter.activity.ScreenRig.until;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.dramevik.efio2meter.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // ConsoleOutputView wraps its lines with Paint.breakText
public class ConfigActivityTest {

    private ScreenRig mRig;
    private ConfigActivity mConfig;

    @Before
    public void setUp() throws Exception {
        mRig = new ScreenRig();
        mConfig = mRig.screen(ConfigActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    /**
     * Enter is sent as a down and an up event, as a key press arrives from a keyboard; pass false
     * to leave the text typed but not entered.
     */
    private void type(int id, String text, boolean enter) {
        EditText edit = mConfig.findViewById(id);
        edit.setText(text);
        if (enter) {
            edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        }
    }

    private void click(int... ids) {
        for (int id : ids) mConfig.findViewById(id).performClick();
    }

    /**
     * setSelection delivers its listener call through the main looper, so idle runs it before the
     * test reads what the selection put into other views.
     */
    private void choose(int spinner, int position) {
        ((Spinner) mConfig.findViewById(spinner)).setSelection(position);
        idle();
    }

    @Test
    public void block2FramesShowAndTheTogglesSendTheOpposite() throws Exception {
        tap(mConfig, "action_config_ena");
        mRig.expect("pkge 1");
        // show waits for the range label, which comes from the third frame, the last one sent.
        mRig.show(() -> text(mConfig, R.id.act_config_range).equals("Air/Fuel"),
                // A: sensor on, LSU 4.9 off, P 12, I 34; B: sensor off, LSU 4.9 on, P 56, I 78
                "2b 1 0 0 1 0 12 34 0 0 0 0 0 0 0 0 0 0 0 0",
                "2b 1 0 1 0 1 56 78 0 0 0 0 0 0 0 0 0 0 0 0",
                // fuel 3 (E85), range 2 (Air/Fuel)
                "2b 1 0 2 0 3 2 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0");
        // The flags show as "ena" for 1 and "disa" for 0; the fuel label reads "E85 Ethanol" for
        // fuel value 3.
        int[] views = {R.id.act_config_sensorA, R.id.act_config_sensorB, R.id.act_config_lsu49A, R.id.act_config_lsu49B,
                R.id.act_config_pid_pA, R.id.act_config_pid_iA, R.id.act_config_pid_pB, R.id.act_config_pid_iB,
                R.id.act_config_fuel, R.id.act_config_edit_pid_pA, R.id.act_config_edit_pid_iA};
        // the gain fields are filled once, from the first frame
        String[] shown = {"ena", "disa", "disa", "ena", "12", "34", "56", "78", "E85 Ethanol", "12", "34"};
        for (int i = 0; i < views.length; i++) assertEquals(shown[i], text(mConfig, views[i]));
        assertEquals(3, ((Spinner) mConfig.findViewById(R.id.act_config_spin_fuel)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) mConfig.findViewById(R.id.act_config_spin_range)).getSelectedItemPosition());

        // Each toggle sends the opposite of the state the frame showed, with the channel first:
        // sensor A on gives "lsue 0 0", sensor B off "lsue 1 1", LSU 4.9 A off "lsus 0 1" and B on
        // "lsus 1 0".
        click(R.id.act_config_btn_sensorA, R.id.act_config_btn_sensorB, R.id.act_config_btn_lsu49A, R.id.act_config_btn_lsu49B);
        mRig.expect("lsue 0 0", "lsue 1 1", "lsus 0 1", "lsus 1 0");
    }

    @Test
    public void afterDisableTheMetersTextIsNoReading() throws Exception {
        tap(mConfig, "action_config_ena");
        mRig.expect("pkge 1");
        mRig.show(() -> text(mConfig, R.id.act_config_range).equals("Air/Fuel"),
                "2b 1 0 2 0 3 2 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0");   // fuel 3 (E85), range 2
        tap(mConfig, "action_config_disa");
        answer(DialogInterface.BUTTON_NEGATIVE);        // yes
        mRig.expect("pkge 0");
        // A plain text line after data mode is off must reach the console without changing the
        // screen as a reading would: the fuel label keeps E85, and the fuel and range buttons
        // still send the values from the last frame.
        mRig.meter.sendText("LSU off");
        until(() -> console(mConfig, R.id.activity_config_vertical_layout).contains("LSU off"));
        assertEquals("E85 Ethanol", text(mConfig, R.id.act_config_fuel));
        click(R.id.act_config_btn_fuel, R.id.act_config_btn_range);
        mRig.expect("lsuf 3", "lsur 2");
    }

    @Test
    public void setButtonsSendTheTypedGains() throws Exception {
        // Gains go out as "hscv channel kind value", with channel 0 for A and 1 for B and kind 0
        // for P and 1 for I. Enter is pressed only for iA, yet every button sends its field.
        type(R.id.act_config_edit_pid_pA, "12.9", false);
        type(R.id.act_config_edit_pid_pB, "7", false);
        type(R.id.act_config_edit_pid_iA, "3", true);
        type(R.id.act_config_edit_pid_iB, "abc", false);
        click(R.id.act_config_btn_pid_pA, R.id.act_config_btn_pid_pB, R.id.act_config_btn_pid_iA, R.id.act_config_btn_pid_iB);
        // "12.9" is cut to 12, and the unreadable "abc" falls back to 1, which is also written
        // back into the field.
        mRig.expect("hscv 0 0 12", "hscv 1 0 7", "hscv 0 1 3", "hscv 1 1 1");
        assertEquals("1", text(mConfig, R.id.act_config_edit_pid_iB));
    }

    @Test
    public void fuelAndRangeSendTheSpinnersChoice() throws Exception {
        // The spinner positions go out unchanged: fuel position 5 sends "lsuf 5" and range
        // position 4 sends "lsur 4".
        choose(R.id.act_config_spin_fuel, 5);
        choose(R.id.act_config_spin_range, 4);
        click(R.id.act_config_btn_fuel, R.id.act_config_btn_range);
        mRig.expect("lsuf 5", "lsur 4");
    }

    @Test
    public void serviceCommandsGoOutWithTheirEnteredArgument() throws Exception {
        // Picking a command fills arg0 with the name of its argument, "div" here.
        choose(R.id.act_config_spin_cmds, 1); // rpmd div
        assertEquals("div", text(mConfig, R.id.act_config_edit_arg0));
        type(R.id.act_config_edit_arg0, "7", true);
        click(R.id.act_config_btn_cmds);
        mRig.expect("rpmd 7");
        type(R.id.act_config_edit_arg0, "", false);        // emptied after Enter: as Enter, 1
        click(R.id.act_config_btn_cmds);
        mRig.expect("rpmd 1");

        choose(R.id.act_config_spin_cmds, 2); // rpma mul: typed but not entered
        type(R.id.act_config_edit_arg0, "3", false);
        click(R.id.act_config_btn_cmds);
        // arg0 was typed without Enter, so the command is refused with a toast and nothing reaches
        // the meter.
        assertEquals("arg0 required", ShadowToast.getTextOfLatestToast());
        mRig.expectNone();

        // padj takes three arguments, each typed and entered, and sends them in field order; the
        // negative -15 passes through unchanged.
        choose(R.id.act_config_spin_cmds, 6); // padj cj sel adj
        type(R.id.act_config_edit_arg0, "1", true);
        type(R.id.act_config_edit_arg1, "2", true);
        type(R.id.act_config_edit_arg2, "-15", true);
        click(R.id.act_config_btn_cmds);
        mRig.expect("padj 1 2 -15");

        // A command without arguments goes out bare, with no Enter needed.
        choose(R.id.act_config_spin_cmds, 7); // eclr takes none
        click(R.id.act_config_btn_cmds);
        mRig.expect("eclr");
    }
}
