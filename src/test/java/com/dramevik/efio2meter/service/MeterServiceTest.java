/*
 * Tests MeterService through its Messenger, with a MeterStandIn standing in for the Bluetooth
 * meter. Each request is sent as a Message and the main looper is idled so the service handles it
 * before the test goes on. Replies land in a Client's list. connected() registers a listener,
 * attaches and connects the device and waits for the online event, giving most tests a live link.
 * The tests cover commands to the meter, text versus data delivery, suspended and unregistered
 * listeners, the log buffer and the log file.
 */
package com.dramevik.efio2meter.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dramevik.efio2meter.MeterHost;
import com.dramevik.efio2meter.stubs.MeterStandIn;
import com.dramevik.o2meter.O2MeterData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeterServiceTest {

    private MeterService mService;
    private MeterStandIn mMeter;

    /** A listener: keeps what the service sends it. */
    private static class Client {
        /**
         * Everything the service sent this client, oldest first.
         */
        final List<Message> got = new ArrayList<>();
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            // The looper recycles a message after dispatch, so a copy is kept instead of the
            // original.
            @Override public void handleMessage(Message msg) { got.add(Message.obtain(msg)); }
        });

        Message last(int what) {
            // Scans newest first, so the latest event of that type wins; null if none arrived.
            for (int i = got.size() - 1; i >= 0; i--) if (got.get(i).what == what) return got.get(i);
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        mService = MeterHost.start();
        mMeter = new MeterStandIn(MeterHost.meter("O2Meter", "00:11:22:33:44:55"));
    }

    @After
    public void tearDown() throws Exception {
        // onDestroy is called directly before the meter disconnects, and the final idle runs
        // whatever the shutdown posted.
        mService.onDestroy();
        mMeter.disconnect();
        idle();
    }

    private void request(Client client, int what, Object obj) throws RemoteException {
        Message msg = Message.obtain(null, what, obj);
        // A null client sends the request with no replyTo, for requests that do not register
        // anything.
        msg.replyTo = client == null ? null : client.messenger;
        mService.mMessanger.send(msg);
        // Idling here lets the service handle the request before the next one is sent, which keeps
        // the requests in order.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until client has an event what, for at most 5 s. */
    private static Message await(Client client, int what) throws InterruptedException {
        // Events from the meter arrive off the main thread, so this polls with 5 ms sleeps rather
        // than idling once. Because last() also returns old events, callers clear the list before
        // they expect a new one.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle();
            Message msg = client.last(what);
            if (msg != null) return msg;
        }
        throw new AssertionError("no event " + what);
    }

    private Client connected() throws Exception {
        Client client = new Client();
        request(client, MeterService.REQ_REGISTER_LISTENER, null);
        request(null, MeterService.REQ_DEVICE_ATTACH, MeterHost.meter("O2Meter", "00:11:22:33:44:55"));
        request(null, MeterService.REQ_DEVICE_CONNECT, null);
        await(client, MeterService.EVENT_DEVICE_ONLINE);
        return client;
    }

    @Test
    public void commandsReachTheMeterAsLines() throws Exception {
        connected();
        request(null, MeterService.REQ_DEVICE_COMMAND, "pkge 1");
        request(null, MeterService.REQ_DEVICE_COMMAND, "run 1");
        // Commands come out in the order they were requested, each waited for up to 5 s.
        assertEquals("pkge 1", mMeter.nextCommand(5000));
        assertEquals("run 1", mMeter.nextCommand(5000));
    }

    @Test
    public void textGoesToLogSubscribersOnlyAndDataModeDecodesFrames() throws Exception {
        Client client = connected();
        Client other = new Client();
        request(other, MeterService.REQ_REGISTER_LISTENER, null);
        request(client, MeterService.REQ_LOG_SUBSCRIBE, null);
        request(other, MeterService.REQ_LOG_SUBSCRIBE, null);
        // Subscribing may already have delivered a log event, so the list is cleared to make the
        // await below see only the new text.
        client.got.clear();
        mMeter.sendText("heater on");
        assertEquals("heater on\r\n", await(client, MeterService.EVENT_DEVICE_LOG).obj);
        assertEquals("heater on\r\n", await(other, MeterService.EVENT_DEVICE_LOG).obj);
        // In the default mode, meter text is handed on as log text with CR LF added, and no data
        // event is sent.
        assertNull(client.last(MeterService.EVENT_DEVICE_DATA));

        request(null, MeterService.REQ_MODE_DATA, null);
        client.got.clear();
        // The sixth and seventh fields are the two lambda values and the fifteenth is the RPM,
        // which the asserts below read back.
        mMeter.sendLine("0 1 10 0 0 1000 1100 0 0 0 0 4 4 0 2500 0 0 0 0 30 0");
        O2MeterData data = (O2MeterData) await(client, MeterService.EVENT_DEVICE_DATA).obj;
        assertArrayEquals(new int[]{1000, 1100}, data.Lambda);
        assertEquals(2500, data.Rpm);
        assertNull(client.last(MeterService.EVENT_DEVICE_LOG));
    }

    @Test
    public void suspendedAndUnregisteredListenersGetNothingUntilResumed() throws Exception {
        Client active = connected();
        Client paused = new Client();
        Client gone = new Client();
        request(paused, MeterService.REQ_REGISTER_LISTENER, null);
        request(gone, MeterService.REQ_REGISTER_LISTENER, null);
        request(paused, MeterService.REQ_SUSPEND_LISTENER, null);
        request(gone, MeterService.REQ_UNREGISTER_LISTENER, null);
        request(null, MeterService.REQ_MODE_DATA, null);
        mMeter.sendLine("0 1 10 0 0 1000 1100 0 0 0 0 4 4 0 2500 0 0 0 0 30 0");
        await(active, MeterService.EVENT_DEVICE_DATA);
        // A suspended listener stays registered but receives nothing; waiting for the active one
        // first shows the frame was delivered.
        assertTrue(paused.got.isEmpty());

        // every unsuspended listener gets the event
        request(paused, MeterService.REQ_RESUME_LISTENER, null);
        // Cleared so that the await below matches the second frame's RPM of 2600 and not the first
        // frame's 2500.
        active.got.clear();
        mMeter.sendLine("0 2 20 0 0 900 950 0 0 0 0 4 4 0 2600 0 0 0 0 31 0");
        assertEquals(2600, ((O2MeterData) await(paused, MeterService.EVENT_DEVICE_DATA).obj).Rpm);
        assertEquals(2600, ((O2MeterData) await(active, MeterService.EVENT_DEVICE_DATA).obj).Rpm);
        assertTrue(gone.got.isEmpty());
    }

    @Test
    public void logBufferReplaysToSubscribersKeepsItsSizeAndClears() throws Exception {
        Client client = new Client();
        request(client, MeterService.REQ_REGISTER_LISTENER, null);
        // Writes 32768 + 2 = 32770 characters. The replay keeps only the last 32 * 1024, dropping
        // two x's from the front, so it still ends in "xyz".
        String big = "x".repeat(32 * 1024);
        request(null, MeterService.REQ_LOG_MESSAGE, big);
        request(null, MeterService.REQ_LOG_MESSAGE, "yz");
        // Log messages reach no listener that has not subscribed to the log.
        assertTrue(client.got.isEmpty());
        request(client, MeterService.REQ_LOG_SUBSCRIBE, null);
        // Subscribing replays the buffer at once, with no new message needed.
        String replay = (String) client.last(MeterService.EVENT_DEVICE_LOG).obj;
        assertEquals(32 * 1024, replay.length());
        assertTrue(replay.endsWith("xyz"));

        request(null, MeterService.REQ_LOG_CLEAR, null);
        request(null, MeterService.REQ_LOG_REFRESH, null);
        // After a clear, a refresh delivers an empty string rather than nothing.
        assertEquals("", client.last(MeterService.EVENT_DEVICE_LOG).obj);
        request(client, MeterService.REQ_LOG_UNSUBSCRIBE, null);
        client.got.clear();
        request(null, MeterService.REQ_LOG_MESSAGE, "m");
        assertTrue(client.got.isEmpty());
    }

    @Test
    public void logFileRecordsReceivedBytesBetweenStartAndStopAndOpenAppends() throws Exception {
        Client client = connected();
        request(null, MeterService.REQ_MODE_DATA, null);
        String f1 = "0 1 10 0 0 1000 1100 0 0 0 0 4 4 0 2500 0 0 0 0 30 0";
        String f2 = "0 2 20 0 0 900 950 0 0 0 0 4 4 0 2600 0 0 0 0 31 0";
        request(null, MeterService.REQ_LOGFILE_NEW, "run.log");
        request(null, MeterService.REQ_LOGFILE_START, null);
        send(client, f1);
        request(null, MeterService.REQ_LOGFILE_STOP, null);
        send(client, f2);
        request(null, MeterService.REQ_LOGFILE_CLOSE, null);
        File log = new File(mService.getExternalFilesDir(null), "run.log");
        // Only f1, sent between start and stop, is in the file; f2 came after stop.
        assertArrayEquals(logged(f1), Files.readAllBytes(log.toPath()));

        request(null, MeterService.REQ_LOGFILE_OPEN, "run.log");
        request(null, MeterService.REQ_LOGFILE_START, null);
        send(client, f2);
        request(null, MeterService.REQ_LOGFILE_CLOSE, null);
        // Opening an existing file appends, so f2 follows f1 in the file.
        assertArrayEquals(join(logged(f1), logged(f2)), Files.readAllBytes(log.toPath()));

        // a file still open when the service goes is closed with what it was given
        request(null, MeterService.REQ_LOGFILE_NEW, "run.log");
        request(null, MeterService.REQ_LOGFILE_START, null);
        send(client, f1);
        mService.onDestroy();
        // Destroying the service with the file started closes it, keeping the frame logged so far.
        assertArrayEquals(logged(f1), Files.readAllBytes(log.toPath()));
    }

    private void send(Client client, String line) throws Exception {
        // Cleared first so the await waits for this frame's data event, not an older one.
        client.got.clear();
        mMeter.sendLine(line);
        await(client, MeterService.EVENT_DEVICE_DATA);
    }

    /** The frame's bytes as the sink logs them: all but the one that completes the frame. */
    private static byte[] logged(String line) {
        String[] hex = new String(MeterStandIn.lineFrame(line)).trim().split(" ");
        // One entry shorter than the token count; each token is parsed as hex and narrowed to a
        // byte, so "ff" becomes -1.
        byte[] b = new byte[hex.length - 1];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex[i], 16);
        return b;
    }

    private static byte[] join(byte[] a, byte[] b) {
        // a's bytes first, then b's.
        byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
