/*
 * Tests the console screen: sending typed lines, showing and clearing the meter's text, wrapping
 * text appended before layout, copying to the clipboard and rotating. setUp opens a fresh
 * ScreenRig with a ConsoleActivity for each test and tearDown closes the rig; PANE is the layout
 * whose console text console() reads.
 */
package com.dramevik.efio2meter.activity;

import static com.dramevik.efio2meter.activity.ScreenRig.console;
import static com.dramevik.efio2meter.activity.ScreenRig.idle;
import static com.dramevik.efio2meter.activity.ScreenRig.item;
import static com.dramevik.efio2meter.activity.ScreenRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dramevik.efio2meter.R;
import com.dramevik.efio2meter.view.ConsoleOutputView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // ConsoleOutputView wraps its lines with Paint.breakText
public class ConsoleActivityTest {

    private static final int PANE = R.id.activity_console_vertical_layout;
    private ScreenRig mRig;
    private ConsoleActivity mConsole;

    @Before
    public void setUp() throws Exception {
        mRig = new ScreenRig();
        mConsole = mRig.screen(ConsoleActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    private void type(String line) {
        ((EditText) mConsole.findViewById(R.id.activity_console_txtInput)).setText(line);
    }

    @Test
    public void typedLineIsSentBySendAndByEnter() throws Exception {
        type("ver");
        mConsole.findViewById(R.id.activity_console_btn_send).performClick();
        mRig.expect("ver");
        // "pkge 1" typed in any case also switches the service to data mode
        type(" PKGE 1 ");
        EditText input = mConsole.findViewById(R.id.activity_console_txtInput);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The line goes out trimmed but keeps its case, and the input field is emptied after
        // sending.
        mRig.expect("PKGE 1");
        assertEquals("", input.getText().toString());
        // The reading proves data mode: the toolbar's cmd item takes its title "cmd 7" from the
        // last value of the frame.
        mRig.show(() -> item(mConsole, "action_console_cmd").getTitle().toString().equals("cmd 7"),
                "0 1 0 0 0 1000 1000 0 0 0 0 4 4 0 0 0 0 0 0 0 7");
    }

    @Test
    public void meterTextShowsAndClearEmptiesTheConsoleAndTheServiceLog() throws Exception {
        mRig.meter.sendText("LSU ready");
        until(() -> console(mConsole, PANE).contains("LSU ready"));
        mConsole.findViewById(R.id.activity_console_btn_clear).performClick();
        // idle runs what the click posted before the pane is read.
        idle();
        assertEquals("", console(mConsole, PANE));
        // a console opened later gets the service's log replayed: it is empty now
        mRig.end(mConsole);
        ConsoleActivity again = mRig.screen(ConsoleActivity.class);
        // The replay still starts with ">>> Service Online" but lacks the cleared "LSU ready", so
        // clear emptied the service's log as well as the pane.
        assertTrue(console(again, PANE).contains(">>> Service Online"));
        assertFalse(console(again, PANE).contains("LSU ready"));
    }

    @Test
    public void textAppendedBeforeTheConsoleIsLaidOutKeepsWholeLines() throws Exception {
        // The append runs on its own daemon thread and is joined for at most 5 s, so an appendText
        // that never returns while the width is 0 fails the test instead of hanging it.
        ConsoleOutputView view = new ConsoleOutputView(mConsole, 800);     // width 0 until laid out
        Thread append = new Thread(() -> view.appendText("LSU ready\nheater on"));
        append.setDaemon(true);
        append.start();
        append.join(5000);
        assertFalse("appendText did not return", append.isAlive());
        // Both lines are kept whole and each ends with a newline, even the last, which had none in
        // the input.
        assertEquals("LSU ready\nheater on\n", view.getBufferedText());
    }

    @Test
    public void copyPutsTheConsoleOnTheClipboard() throws Exception {
        mRig.meter.sendText("LSU ready");
        until(() -> console(mConsole, PANE).contains("LSU ready"));
        mConsole.findViewById(R.id.activity_console_btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) mConsole.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item must equal the pane's whole text.
        assertEquals(console(mConsole, PANE), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void rotateFlipsTheOrientation() {
        mConsole.findViewById(R.id.activity_console_btn_rotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mConsole.getRequestedOrientation());
    }
}
