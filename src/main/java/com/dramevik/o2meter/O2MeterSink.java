package com.dramevik.o2meter;

import com.dramevik.efiandroid.IBluetoothSppSink;
import com.dramevik.efio2meter.activity.FileIo;
import com.dramevik.unitalk.core.o2meter.RxPkgs;
import com.dramevik.unitalk.runtime.o2meter.RtData;
import com.dramevik.unitalk.runtime.o2meter.SioProc;
import com.dramevik.unitalk.utils.Utils;

import java.io.IOException;

/**
 * Receives Bluetooth SPP bytes and turns them into O2MeterData, either as plain text or as decoded
 * binary packages, depending on the mode.
 */
public class O2MeterSink implements IBluetoothSppSink {
    private static final String TAG = "O2MeterSink";

    private final RtData mRtData = new RtData();
    private final RxPkgs mRxPkgs = new RxPkgs();
    private final SioProc mSioProc = new SioProc();
    private final Utils mUtils = new Utils();
    /**
     * Shared by RxPkgs as its package buffer and passed to SioProc when a package completes, so
     * both see the same bytes.
     */
    private final byte[] mDataBuffer = new byte[128];

    private StringBuilder mTextBuffer = new StringBuilder();
    private int mMsgCnt;

    public boolean mLogRun;
    public FileIo mLogFile = new FileIo();
    public O2MeterDbg mO2dbg = new O2MeterDbg();

    private O2MeterSinkMode mMode = O2MeterSinkMode.TEXT;

    private int mTimeP;
    private int mTime2;
    private int mTime1;
    private final int mTime0;

    public O2MeterSink() {
        // The millisecond clock is truncated to int, so these values wrap about every 24.8 days.
        mTime0 = mTime1 = mTime2 = mTimeP = (int) System.currentTimeMillis();

        // Wiring must happen before the first call to process, because the receiver writes into
        // this buffer.
        mRxPkgs.Buf(mDataBuffer);
        mSioProc.RtData(mRtData);
    }

    //
    // -- extended interface
    //
    @Override
    public Object process(byte[] buff, int[] idx, int cnt) {
        Object result = null;
        try {
            // If any exception is raised while consuming bytes, nothing is returned for this call,
            // but bytes already consumed stay consumed.
            processBuffer(buff, idx, cnt);
        } catch (Exception e) {
            return result;
        }

        switch (mMode) {
            case TEXT:
                result = processTextMode(cnt);
                break;

            case DATA:
                result = processDataMode(cnt);
                break;
        }

        return result;
    }

    //
    // -- local interface
    //
    public void setMode(O2MeterSinkMode mode) {
        mMode = mode;
    }

    private void processBuffer(byte[] buff, int[] idx, int cnt) {

        // Only bytes from idx[0] up to cnt are new; idx[0] is advanced in place so the caller sees
        // how far reading got.
        int sioCnt = cnt - idx[0];

        if (mMode == O2MeterSinkMode.TEXT) {
            //
            //  fill text buffer
            //
            for (int i = 0; i < sioCnt; i++)
                mTextBuffer.append((char) (buff[idx[0]++]));
        } else {
            //
            //  feed the package receiver until a package is complete
            //  and log the bytes received before it
            //
            int binCnt = 0;
            int dat;
            for (int i = 0; i < sioCnt; i++) {
                // Bytes for which Num8 gives a negative value are skipped: they are neither fed to
                // the receiver nor logged.
                if ((dat = mUtils.Num8(buff[idx[0]++])) < 0) continue;
                if (mRxPkgs.Rcv(dat) > 0) {
                    mSioProc.RxPkg(mRxPkgs.Cnt(), mRxPkgs.Typ(), mDataBuffer);
                    // Stops at the first complete package; idx[0] then points just past it, so any
                    // remaining bytes are left for a later call.
                    break;
                }
                // Compacts the accepted bytes to the front of the caller's array for logging,
                // overwriting input that has already been read.
                buff[binCnt++] = (byte) dat;
            }

            // Only the bytes before a package completes are logged; the byte that finishes the
            // package is not written.
            if (mLogRun && binCnt != 0) {
                try {
                    mLogFile.Write(buff, 0, binCnt);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //
    //  get a complete text message from the buffer
    //
    private Object processTextMode(int cnt) {
        Object result = null;

        // A result is returned only when characters were received since the previous call.
        if (mTextBuffer.length() > 0) {
            result = new O2MeterData();

            ((O2MeterData) result).Debug = mO2dbg;
            ((O2MeterData) result).MsgNum = mO2dbg.MsgCnt++;
            mO2dbg.RcvCnt = cnt;

            ((O2MeterData) result).Text = mTextBuffer.toString();
            // Starting a fresh builder means each returned text holds only the characters received
            // since the previous call.
            mTextBuffer = new StringBuilder();
        }

        return result;
    }

    //
    //  get a complete data message from the buffer
    //
    private Object processDataMode(int cnt) {
        Object result = null;

        // All four flags are read before testing them, so they are not short-circuited; any side
        // effect Upd* may have happens on every call.
        boolean frame0 = mRtData.Upd0();
        boolean frame1 = mRtData.Upd1();
        boolean frame2 = mRtData.Upd2();
        boolean frameP = mRtData.UpdP();

        // When no frame is updated, null is returned and the message counter does not advance.
        if (frame0 || frame1 || frame2 || frameP) {
            result = new O2MeterData();

            ((O2MeterData) result).Debug = mO2dbg;
            ((O2MeterData) result).MsgNum = mO2dbg.MsgCnt++;
            mO2dbg.RcvCnt = cnt;

            //
            //  frame 0
            //
            ((O2MeterData) result).Upd0 = mRtData.UpdF0();
            ((O2MeterData) result).Id0 = mRtData.Id0();
            ((O2MeterData) result).Pkg0 = mRtData.Pkg0();
            ((O2MeterData) result).Tim0 = mRtData.Tim0();
            ((O2MeterData) result).Pdif0 = mRtData.Pdif0();
            ((O2MeterData) result).Tdif0 = mRtData.Tdif0();

            // Two channels are copied here and in each per-channel loop below.
            for (int i = 0; i < 2; i++) {
                ((O2MeterData) result).Data[i] = mRtData.Dat(i);
                ((O2MeterData) result).Lambda[i] = mRtData.Lam(i);
                ((O2MeterData) result).Current[i] = mRtData.Cur(i);
                ((O2MeterData) result).Heater[i] = mRtData.Htr(i);
                ((O2MeterData) result).Mode[i] = mRtData.Mod(i);
                ((O2MeterData) result).Amp17[i] = (mRtData.A17(i) != 0);
            }

            ((O2MeterData) result).Time = mRtData.Tim();
            ((O2MeterData) result).Rpm = mRtData.Rpm();
            ((O2MeterData) result).Accel = mRtData.Acc();
            ((O2MeterData) result).Exv = mRtData.Exv();
            ((O2MeterData) result).Tpv = mRtData.Tpv();
            ((O2MeterData) result).Ext = mRtData.Ext();
            ((O2MeterData) result).Tps = mRtData.Tps();
            ((O2MeterData) result).Cmx = mRtData.Cmx();

            //
            //  frame 1
            //
            ((O2MeterData) result).Upd1 = mRtData.UpdF1();
            ((O2MeterData) result).Id1 = mRtData.Id1();
            ((O2MeterData) result).Pkg1 = mRtData.Pkg1();
            ((O2MeterData) result).Tim1 = mRtData.Tim1();
            ((O2MeterData) result).Pdif1 = mRtData.Pdif1();
            ((O2MeterData) result).Tdif1 = mRtData.Tdif1();

            for (int i = 0; i < 2; i++) {
                ((O2MeterData) result).AData[i] = mRtData.ADat(i);
                ((O2MeterData) result).RData[i] = mRtData.RDat(i);
                ((O2MeterData) result).PwrHtr[i] = mRtData.PHtr(i);
                ((O2MeterData) result).PidErr[i] = mRtData.PErr(i);
                ((O2MeterData) result).PData[i] = mRtData.PDat(i);
                ((O2MeterData) result).IData[i] = mRtData.IDat(i);
                ((O2MeterData) result).AOut[i] = mRtData.AOut(i);
                ((O2MeterData) result).ASim[i] = mRtData.ASim(i);
            }

            //
            //  frame 2a
            //
            ((O2MeterData) result).Upd2a = mRtData.UpdF2a();
            ((O2MeterData) result).Id2a = mRtData.Id2a();
            ((O2MeterData) result).Pkg2a = mRtData.Pkg2a();
            ((O2MeterData) result).Tim2a = mRtData.Tim2a();
            ((O2MeterData) result).Pdif2a = mRtData.Pdif2a();
            ((O2MeterData) result).Tdif2a = mRtData.Tdif2a();

            int[][] acal = ((O2MeterData) result).ACali;
            int[] rcal = ((O2MeterData) result).RCali;
            for (int i = 0; i < 2; i++) {
                acal[i][0] = mRtData.ACal(i, 0);
                acal[i][1] = mRtData.ACal(i, 1);
                rcal[i] = mRtData.RCal(i);
            }

            ((O2MeterData) result).VBatt = mRtData.VBat();
            for (int j = 0; j < 4; j++) {
                int[] acd = ((O2MeterData) result).AdcDat[j];
                for (int i = 0; i < O2MeterDef.eAdc.eAdcMax; i++)
                    acd[i] = mRtData.AdcDat(i, j);
            }

            //
            //  frame 2b
            //
            ((O2MeterData) result).Upd2b = mRtData.UpdF2b();
            ((O2MeterData) result).Id2b = mRtData.Id2b();
            ((O2MeterData) result).Pkg2b = mRtData.Pkg2b();
            ((O2MeterData) result).Tim2b = mRtData.Tim2b();
            ((O2MeterData) result).Pdif2b = mRtData.Pdif2b();
            ((O2MeterData) result).Tdif2b = mRtData.Tdif2b();

            for (int i = 0; i < 2; i++) {
                ((O2MeterData) result).CjEna[i] = mRtData.CjEna(i);
                ((O2MeterData) result).Lsu49[i] = mRtData.Lsu49(i);

                ((O2MeterData) result).Xp[i] = mRtData.Xp(i);
                ((O2MeterData) result).Xi[i] = mRtData.Xi(i);
                ((O2MeterData) result).CAir[i] = mRtData.CAir(i);

                // RtData is indexed as (output, channel) while O2MeterData is stored as
                // [channel][output], so the indexes are swapped when copying.
                for (int j = 0; j < 2; j++) {
                    ((O2MeterData) result).VoutMin[i][j] = mRtData.VoutMin(j, i);
                    ((O2MeterData) result).VoutMax[i][j] = mRtData.VoutMax(j, i);
                    ((O2MeterData) result).DoutDat0[i][j] = mRtData.DoutDat0(j, i);
                    ((O2MeterData) result).DoutDat1[i][j] = mRtData.DoutDat1(j, i);
                }

                ((O2MeterData) result).HtrError[i] = mRtData.HErr(i);
                ((O2MeterData) result).LsuError[i] = mRtData.LErr(i);
                ((O2MeterData) result).SenError[i] = mRtData.SErr(i);
            }

            ((O2MeterData) result).DivX = mRtData.DivX();
            ((O2MeterData) result).FSel = mRtData.FSel();
            ((O2MeterData) result).RSel = mRtData.RSel();
            ((O2MeterData) result).TimW = mRtData.TimW();

            for (int i = 0; i < 2; i++) {
                ((O2MeterData) result).VinsMin[i] = mRtData.VinsMin(i);
                ((O2MeterData) result).VinsMax[i] = mRtData.VinsMax(i);
                ((O2MeterData) result).DinsDat0[i] = mRtData.DinsDat0(i);
                ((O2MeterData) result).DinsDat1[i] = mRtData.DinsDat1(i);
            }

            ((O2MeterData) result).DivP = mRtData.DivP();
            ((O2MeterData) result).MulP = mRtData.MulP();
            ((O2MeterData) result).V120 = mRtData.V120();
            ((O2MeterData) result).V033 = mRtData.V033();

            // Same transposition as above: PwmAdj(j, i) is stored at [i][j].
            for (int i = 0; i < O2MeterDef.eVl.eVlMax; i++) {
                int[] pwv = ((O2MeterData) result).PwmAdj[i];
                for (int j = 0; j < O2MeterDef.eOut.eOutMax; j++)
                    pwv[j] = mRtData.PwmAdj(j, i);
            }

            //
            //  frame P
            //
            if (mRtData.CntP() != 0 && mRtData.StrP() != null && mRtData.StrP().length() > 0) {
                // ClrP is called before StrP is read again; the text is still copied afterwards,
                // so ClrP must leave the string in place.
                mRtData.ClrP();
                ((O2MeterData) result).Text = mRtData.StrP();
            }
        }

        return result;
    }
}
