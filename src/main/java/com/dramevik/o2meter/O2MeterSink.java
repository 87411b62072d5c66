/*
 * Turns the bytes handed to process into O2MeterData results, in one of two modes set by setMode.
 * In TEXT mode the bytes are gathered as characters and returned as one string per call that
 * received any. In DATA mode they go byte by byte into RxPkgs; each completed package is passed to
 * SioProc, which updates the RtData it was given. When any frame flag of that RtData is set, a new
 * O2MeterData is filled with a full copy of its values. Every result points to the same
 * O2MeterDbg, whose MsgCnt numbers results, and process returns null when nothing new is ready.
 */
package com.dramevik.o2meter;

import com.dramevik.efiandroid.IBluetoothSppSink;
import com.dramevik.efio2meter.activity.FileIo;
import com.dramevik.unitalk.core.o2meter.RxPkgs;
import com.dramevik.unitalk.runtime.o2meter.RtData;
import com.dramevik.unitalk.runtime.o2meter.SioProc;
import com.dramevik.unitalk.utils.Utils;

import java.io.IOException;

public class O2MeterSink implements IBluetoothSppSink {
    private static final String TAG = "O2MeterSink";

    private final RtData mRtData = new RtData();
    private final RxPkgs mRxPkgs = new RxPkgs();
    private final SioProc mSioProc = new SioProc();
    private final Utils mUtils = new Utils();
    /**
     * Package buffer shared by RxPkgs, which is given it to fill, and SioProc, which receives it
     * when a package completes.
     */
    private final byte[] mDataBuffer = new byte[128];

    private StringBuilder mTextBuffer = new StringBuilder();
    private int mMsgCnt;

    /**
     * When true, DATA mode appends the bytes that precede a completed package to mLogFile.
     */
    public boolean mLogRun;
    public FileIo mLogFile = new FileIo();
    public O2MeterDbg mO2dbg = new O2MeterDbg();

    private O2MeterSinkMode mMode = O2MeterSinkMode.TEXT;

    private int mTimeP;
    private int mTime2;
    private int mTime1;
    private final int mTime0;

    public O2MeterSink() {
        mTime0 = mTime1 = mTime2 = mTimeP = (int) System.currentTimeMillis();

        // Giving RxPkgs and SioProc the same buffer, and SioProc the RtData read by
        // processDataMode, links the stages of the DATA path.
        mRxPkgs.Buf(mDataBuffer);
        mSioProc.RtData(mRtData);
    }

    //
    // -- extended interface
    //
    @Override
    public Object process(byte[] buff, int[] idx, int cnt) {
        Object result = null;
        // If reading the input throws, the call returns null at once and skips the mode step, so
        // no result is built from that batch.
        try {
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

        // Bytes from idx[0] up to cnt are unread; for example cnt 10 with idx[0] 4 gives 6. idx[0]
        // is advanced in place so the caller sees how far reading got, and a zero or negative
        // count reads nothing.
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
                // Bytes for which mUtils.Num8 returns a negative value are skipped: they are
                // neither fed to RxPkgs nor logged.
                if ((dat = mUtils.Num8(buff[idx[0]++])) < 0) continue;
                // A positive return from Rcv marks a complete package; reading stops right after
                // the byte that completed it, leaving idx[0] at the next unread byte for a later
                // call, and that byte is not kept for the log.
                if (mRxPkgs.Rcv(dat) > 0) {
                    mSioProc.RxPkg(mRxPkgs.Cnt(), mRxPkgs.Typ(), mDataBuffer);
                    break;
                }
                // Accepted bytes are packed back into the front of buff for logging; binCnt never
                // exceeds the count already read, so it stays behind the read position when idx[0]
                // starts at zero or above.
                buff[binCnt++] = (byte) dat;
            }

            // A failed write is printed and ignored, so logging errors do not stop package
            // processing.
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
        O2MeterData result = null;

        // A result is returned only when characters were received since the previous call.
        if (mTextBuffer.length() > 0) {
            result = new O2MeterData();

            result.Debug = mO2dbg;
            // Post-increment gives the first result MsgNum 0, and the shared counter keeps
            // numbering across both modes.
            result.MsgNum = mO2dbg.MsgCnt++;
            // RcvCnt takes cnt, the end index passed to process, not the number of bytes read in
            // this call.
            mO2dbg.RcvCnt = cnt;

            result.Text = mTextBuffer.toString();
            // A fresh builder replaces the old one so the next result holds only characters that
            // arrive after this one.
            mTextBuffer = new StringBuilder();
        }

        return result;
    }

    //
    //  get a complete data message from the buffer
    //
    private Object processDataMode(int cnt) {
        O2MeterData result = null;

        boolean frame0 = mRtData.Upd0();
        boolean frame1 = mRtData.Upd1();
        boolean frame2 = mRtData.Upd2();
        boolean frameP = mRtData.UpdP();

        // Any one of the four flags is enough; the result then copies every frame, and the UpdF
        // flags stored below let the reader tell which frames changed.
        if (frame0 || frame1 || frame2 || frameP) {
            result = new O2MeterData();

            result.Debug = mO2dbg;
            result.MsgNum = mO2dbg.MsgCnt++;
            mO2dbg.RcvCnt = cnt;

            //
            //  frame 0
            //
            result.Upd0 = mRtData.UpdF0();
            result.Id0 = mRtData.Id0();
            result.Pkg0 = mRtData.Pkg0();
            result.Tim0 = mRtData.Tim0();
            result.Pdif0 = mRtData.Pdif0();
            result.Tdif0 = mRtData.Tdif0();

            // Arrays in O2MeterData such as Data and Lambda are written without being allocated
            // here, so they must already exist with at least two entries.
            for (int i = 0; i < 2; i++) {
                result.Data[i] = mRtData.Dat(i);
                result.Lambda[i] = mRtData.Lam(i);
                result.Current[i] = mRtData.Cur(i);
                result.Heater[i] = mRtData.Htr(i);
                result.Mode[i] = mRtData.Mod(i);
                // A17 is stored as a boolean: any nonzero value becomes true.
                result.Amp17[i] = (mRtData.A17(i) != 0);
            }

            result.Time = mRtData.Tim();
            result.Rpm = mRtData.Rpm();
            result.Accel = mRtData.Acc();
            result.Exv = mRtData.Exv();
            result.Tpv = mRtData.Tpv();
            result.Ext = mRtData.Ext();
            result.Tps = mRtData.Tps();
            result.Cmx = mRtData.Cmx();

            //
            //  frame 1
            //
            result.Upd1 = mRtData.UpdF1();
            result.Id1 = mRtData.Id1();
            result.Pkg1 = mRtData.Pkg1();
            result.Tim1 = mRtData.Tim1();
            result.Pdif1 = mRtData.Pdif1();
            result.Tdif1 = mRtData.Tdif1();

            for (int i = 0; i < 2; i++) {
                result.AData[i] = mRtData.ADat(i);
                result.RData[i] = mRtData.RDat(i);
                result.PwrHtr[i] = mRtData.PHtr(i);
                result.PidErr[i] = mRtData.PErr(i);
                result.PData[i] = mRtData.PDat(i);
                result.IData[i] = mRtData.IDat(i);
                result.AOut[i] = mRtData.AOut(i);
                result.ASim[i] = mRtData.ASim(i);
            }

            //
            //  frame 2a
            //
            result.Upd2a = mRtData.UpdF2a();
            result.Id2a = mRtData.Id2a();
            result.Pkg2a = mRtData.Pkg2a();
            result.Tim2a = mRtData.Tim2a();
            result.Pdif2a = mRtData.Pdif2a();
            result.Tdif2a = mRtData.Tdif2a();

            // Local aliases write straight into the result's arrays; ACali must hold two rows of
            // at least two entries.
            int[][] acal = result.ACali;
            int[] rcal = result.RCali;
            for (int i = 0; i < 2; i++) {
                acal[i][0] = mRtData.ACal(i, 0);
                acal[i][1] = mRtData.ACal(i, 1);
                rcal[i] = mRtData.RCal(i);
            }

            result.VBatt = mRtData.VBat();
            // AdcDat is copied as four rows of eAdcMax (13) channels, with result.AdcDat[j][i]
            // taking mRtData.AdcDat(i, j), so the result's index order is the reverse of RtData's.
            for (int j = 0; j < 4; j++) {
                int[] acd = result.AdcDat[j];
                for (int i = 0; i < O2MeterDef.eAdc.eAdcMax; i++)
                    acd[i] = mRtData.AdcDat(i, j);
            }

            //
            //  frame 2b
            //
            result.Upd2b = mRtData.UpdF2b();
            result.Id2b = mRtData.Id2b();
            result.Pkg2b = mRtData.Pkg2b();
            result.Tim2b = mRtData.Tim2b();
            result.Pdif2b = mRtData.Pdif2b();
            result.Tdif2b = mRtData.Tdif2b();

            for (int i = 0; i < 2; i++) {
                result.CjEna[i] = mRtData.CjEna(i);
                result.Lsu49[i] = mRtData.Lsu49(i);

                result.Xp[i] = mRtData.Xp(i);
                result.Xi[i] = mRtData.Xi(i);
                result.CAir[i] = mRtData.CAir(i);

                for (int j = 0; j < 2; j++) {
                    // Indexes are swapped against RtData: result.VoutMin[i][j] takes VoutMin(j,
                    // i), and the same holds for VoutMax, DoutDat0 and DoutDat1.
                    result.VoutMin[i][j] = mRtData.VoutMin(j, i);
                    result.VoutMax[i][j] = mRtData.VoutMax(j, i);
                    result.DoutDat0[i][j] = mRtData.DoutDat0(j, i);
                    result.DoutDat1[i][j] = mRtData.DoutDat1(j, i);
                }

                result.HtrError[i] = mRtData.HErr(i);
                result.LsuError[i] = mRtData.LErr(i);
                result.SenError[i] = mRtData.SErr(i);
            }

            result.DivX = mRtData.DivX();
            result.FSel = mRtData.FSel();
            result.RSel = mRtData.RSel();
            result.TimW = mRtData.TimW();

            for (int i = 0; i < 2; i++) {
                result.VinsMin[i] = mRtData.VinsMin(i);
                result.VinsMax[i] = mRtData.VinsMax(i);
                result.DinsDat0[i] = mRtData.DinsDat0(i);
                result.DinsDat1[i] = mRtData.DinsDat1(i);
            }

            result.DivP = mRtData.DivP();
            result.MulP = mRtData.MulP();
            result.V120 = mRtData.V120();
            result.V033 = mRtData.V033();

            // PwmAdj is transposed too: result.PwmAdj[v][o] takes mRtData.PwmAdj(o, v), with v
            // below eVlMax and o below eOutMax, giving a 2 by 2 copy.
            for (int i = 0; i < O2MeterDef.eVl.eVlMax; i++) {
                int[] pwv = result.PwmAdj[i];
                for (int j = 0; j < O2MeterDef.eOut.eOutMax; j++)
                    pwv[j] = mRtData.PwmAdj(j, i);
            }

            //
            //  frame P
            //
            if (mRtData.CntP() != 0 && mRtData.StrP() != null && mRtData.StrP().length() > 0) {
                // ClrP runs before StrP is read for the result, so Text holds what StrP returns
                // after that call.
                mRtData.ClrP();
                result.Text = mRtData.StrP();
            }
        }

        return result;
    }
}
