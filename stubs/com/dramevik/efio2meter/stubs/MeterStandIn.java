/*
 * A stand-in for the O2 meter, not the meter: it plays the meter's end of the Bluetooth SPP link
 * under Robolectric and holds no readings of its own; everything it sends comes from its caller.
 *
 * Robolectric's ShadowBluetoothDevice hands out one static BluetoothSocket for
 * createRfcommSocketToServiceRecord. The stand-in takes that socket: what the app writes
 * (getOutputStreamSink) is read as command lines, kept for the caller; what the meter sends goes
 * into getInputStreamFeeder, either text lines (the meter's console, TEXT mode) or readings as
 * frames in the form the app's DATA-mode receiver reads (O2MeterSink via Utils.Num8, RxPkgs,
 * SioProc, RtData): each wire byte as two lowercase hex digits and a space, a frame ended by
 * CR LF; frame = count (all wire bytes of the frame), 0x02, type 0x14, payload, CRC-8 (Crc8s);
 * payload = register u16 little-endian (16, 17, 18, 19 for blocks 0, 1, 2 and P), then the block
 * as RtDefs lays it out. EnCode doubles a data 0x02 and appends the CRC.
 *
 * One reading a line (the input file's format, see sendLine): the block's name, then its values
 * in decimal in the order RtDefs reads them after the block's Id, which the stand-in puts in:
 *   0  pkg tref datA datB lamA lamB curA curB htrA htrB modA modB tim rpm acc exv tpv ext tps cmx
 *   1  pkg tref adatA adatB rdatA rdatB phtrA phtrB perrA perrB pdatA pdatB idatA idatB aoutA aoutB
 *      asimA asimB
 *   2a pkg tref acalA0 acalA1 acalB0 acalB1 rcalA rcalB vbat adx adc0 .. adc12
 *   2b pkg tref uni cjena lsu49 xp xi cair vout0min vout0max vout1min vout1max dout0dat0 dout0dat1
 *      dout1dat0 dout1dat1 herr lerr serr                                       (uni 0 or 1)
 *   2b pkg tref uni divx fsel rsel timw vins0min vins0max vins1min vins1max dins0dat0 dins0dat1
 *      dins1dat0 dins1dat1 divp mulp v120 v033 pwmA0 pwmA1 pwmB0 pwmB1          (uni 2 or more)
 *   P  text, the rest of the line (at most 48 characters)
 * Blank lines and lines that start with # send nothing.
 *
 * The socket is one for all links: after disconnect(), a new link needs
 * ShadowBluetoothDevice.reset() and a new stand-in before the app connects again.
 */
package com.dramevik.efio2meter.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dramevik.efiandroid.BluetoothSppClient;
import com.dramevik.unitalk.core.o2meter.EnCode;
import com.dramevik.unitalk.core.o2meter.UniTalkDef;
import com.dramevik.unitalk.runtime.o2meter.RtReg;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MeterStandIn {

    private final BluetoothSocket mSocket;
    private final PipedOutputStream mFeeder;
    private final PipedInputStream mSink;
    // A piped stream fails its reader once the thread that last wrote has died, so all writes go
    // through this one thread, which lives until disconnect.
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "MeterStandIn-tx");
        t.setDaemon(true);
        return t;
    });
    private final Thread mReader;
    private final List<String> mCommands = new ArrayList<>();
    private final BlockingQueue<String> mNext = new LinkedBlockingQueue<>();
    private volatile boolean mWritten;

    public MeterStandIn(BluetoothDevice device) throws IOException {
        mSocket = device.createRfcommSocketToServiceRecord(BluetoothSppClient.SPP_UUID);
        ShadowBluetoothSocket shadow = Shadow.extract(mSocket);
        mFeeder = shadow.getInputStreamFeeder();
        mSink = shadow.getOutputStreamSink();
        mReader = new Thread(this::readCommands, "MeterStandIn-rx");
        mReader.setDaemon(true);
        mReader.start();
    }

    /** The next command line the app sent that was not yet taken (without CR LF), or null on timeout. */
    public String nextCommand(long timeoutMillis) throws InterruptedException {
        return mNext.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Every command line received so far, in order. */
    public List<String> commands() {
        synchronized (mCommands) {
            return new ArrayList<>(mCommands);
        }
    }

    /** The meter's console writes one line (TEXT mode). */
    public void sendText(String line) throws IOException {
        write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    /** Sends the frame for one line of the input format above; blank and # lines send nothing. */
    public void sendLine(String line) throws IOException {
        byte[] wire = lineFrame(line);
        if (wire.length > 0) write(wire);
    }

    /**
     * The meter drops the link. Its writer thread ends, so the app's next read fails and the app
     * drops its side; only then is the feeder closed (a closed feeder reads as end of stream, which
     * the app's read loop does not take for a loss). If the app has already disconnected, closing
     * the feeder releases its read. Returns once the app's reading thread has ended, so that it
     * posts nothing after its test.
     */
    public void disconnect() throws IOException, InterruptedException {
        // A pipe knows its writer only once something was written.
        if (mSocket.isConnected() && !mWritten) write("\r\n".getBytes(StandardCharsets.US_ASCII));
        Thread app = null;
        for (int i = 0; i < 20 && app == null; i++, Thread.sleep(5)) app = appReader();
        mWriter.shutdown();
        mWriter.awaitTermination(5, TimeUnit.SECONDS);
        long end = System.currentTimeMillis() + 10000;
        while (mSocket.isConnected() && System.currentTimeMillis() < end) {
            mFeeder.flush(); // wakes the app's waiting read, which then sees the writer gone
            Thread.sleep(10);
        }
        mFeeder.close();
        if (app != null) app.join(5000);
        mReader.interrupt();
    }

    /** The app's thread that waits for what the meter sends: it waits on the stream's monitor. */
    private Thread appReader() throws IOException {
        int stream = System.identityHashCode(mSocket.getInputStream());
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            ThreadInfo info = threads.getThreadInfo(t.getId());
            if (info != null && info.getLockInfo() != null
                    && info.getLockInfo().getIdentityHashCode() == stream) return t;
        }
        return null;
    }

    /** The wire text of one frame: register reg, then block (the block's bytes, its Id first). */
    public static byte[] frame(int reg, byte[] block) {
        byte[] payload = new byte[2 * (block.length + 3)];
        EnCode enc = new EnCode();
        enc.Addr(payload);
        int n = check(enc.Data((short) reg, payload.length));
        n += check(enc.Data(block, block.length, payload.length - n));
        n += check(enc.Crc8(payload.length - n));
        StringBuilder text = new StringBuilder();
        hex(text, n + 3);
        hex(text, UniTalkDef.eTyp.eSync);
        hex(text, UniTalkDef.eTyp.bTReq | UniTalkDef.eTyp.bTWO | UniTalkDef.eTyp.eTRec);
        for (int i = 0; i < n; i++) hex(text, payload[i]);
        return text.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** The wire text for one line of the input format above; empty for blank and # lines. */
    public static byte[] lineFrame(String line) {
        String s = line.trim();
        if (s.isEmpty() || s.startsWith("#")) return new byte[0];
        String[] f = s.split("\\s+");
        if (f[0].equals("P")) {
            byte[] text = s.substring(1).trim().getBytes(StandardCharsets.US_ASCII);
            byte[] block = new byte[text.length + 1];
            block[0] = (byte) (text.length + 32); // RtDefs.BufCpyP: count plus 32
            System.arraycopy(text, 0, block, 1, text.length);
            return frame(RtReg.eRtReg.rRT_DATA_P, block);
        }
        int[] v = new int[f.length - 1];
        for (int i = 0; i < v.length; i++) v[i] = Integer.parseInt(f[i + 1]);
        // Byte widths of the fields after the Id, as RtDefs.BufCpy0/1/2 read them; 0 is a spare
        // byte that carries no value.
        switch (f[0]) {
            case "0":
                return frame(RtReg.eRtReg.rRT_DATA_0, block(0x21, "14" + "22222222" + "11" + "222222" + "11", v));
            case "1":
                return frame(RtReg.eRtReg.rRT_DATA_1, block(0x22, "14" + "2222222222222222", v));
            case "2a":
                return frame(RtReg.eRtReg.rRT_DATA_2, block(0x24, "14" + "222222" + "2" + "01" + "2222222222222", v));
            case "2b":
                if (v.length > 2 && (v[2] & 255) < 2)
                    return frame(RtReg.eRtReg.rRT_DATA_2, block(0x28, "14" + "01" + "11" + "222" + "22222222" + "222", v));
                return frame(RtReg.eRtReg.rRT_DATA_2, block(0x28, "14" + "01" + "1110" + "2" + "2222" + "2222" + "2222" + "1111", v));
            default:
                throw new IllegalArgumentException("no block " + f[0] + ": " + line);
        }
    }

    private static byte[] block(int id, String widths, int[] v) {
        int size = 1, count = 0;
        for (char w : widths.toCharArray()) {
            size += Math.max(w - '0', 1);
            if (w != '0') count++;
        }
        if (v.length != count) throw new IllegalArgumentException("block " + id + " takes " + count + " values, not " + v.length);
        byte[] b = new byte[size];
        b[0] = (byte) id;
        int at = 1, k = 0;
        for (char w : widths.toCharArray()) {
            if (w == '0') { at++; continue; }
            for (int i = 0; i < w - '0'; i++) b[at++] = (byte) (v[k] >> (8 * i)); // little-endian
            k++;
        }
        return b;
    }

    private static int check(int res) {
        if (res < 0) throw new IllegalStateException("EnCode error " + res);
        return res;
    }

    private static void hex(StringBuilder text, int b) {
        text.append(String.format("%02x ", b & 0xFF));
    }

    private void write(byte[] bytes) throws IOException {
        try {
            mWriter.submit(() -> {
                mFeeder.write(bytes);
                mFeeder.flush();
                mWritten = true;
                return null;
            }).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    private void readCommands() {
        StringBuilder line = new StringBuilder();
        try {
            while (true) {
                // The app writes without a flush, which would leave a blocked read asleep for up
                // to a second; so the reader looks every few milliseconds.
                if (mSink.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                int c = mSink.read();
                if (c != '\n') {
                    line.append((char) c);
                    continue;
                }
                if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') line.setLength(line.length() - 1);
                synchronized (mCommands) {
                    mCommands.add(line.toString());
                }
                mNext.add(line.toString());
                line.setLength(0);
            }
        } catch (IOException | InterruptedException e) {
            // the link is closed
        }
    }
}
