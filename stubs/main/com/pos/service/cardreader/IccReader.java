// Stand-in for the terminal's card reader service ("com.pos.service.cardreader").
package com.pos.service.cardreader;

import android.os.IBinder;

import com.pos.sdk.cardreader.IPosIccCardReaderImpl;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;

/**
 * The contact IC card reader with one slot and a
 * card in it. Open and setParameters take a leading byte followed by the TLV objects for the slot.
 */
public class IccReader extends IPosIccCardReaderImpl.Stub {
    private final ReaderState mState = new ReaderState();
    public final ContactSlot slot = new ContactSlot(new ApduCard());
    long mApduTimeout;
    int mApduRspType;

    @Override
    public int open(byte[] params, IBinder cb) {
        if (mState.opened() || configure(params) != 0) {
            return -1;
        }
        return mState.open(cb);
    }

    @Override
    public int detect() {
        return mState.ready() ? 0 : -1;
    }

    @Override
    public int reset() {
        return detect();
    }

    @Override
    public PosCardReaderInfo getCardReaderInfo() {
        if (!mState.ready()) {
            return null;
        }
        return ReaderState.info(PosCardReaderManager.CARDREADER_TYPE_ICC,
                PosCardReaderManager.CARDREADER_TYPE_ICC, 0, new byte[0], ContactSlot.ATR);
    }

    @Override
    public void setTransmitApduTimeout(long timeout) {
        if (mState.opened()) {
            mApduTimeout = timeout;
        }
    }

    @Override
    public void setTransmitApduGetRspType(int type) {
        if (mState.opened()) {
            mApduRspType = type;
        }
    }

    @Override
    public int transmitApdu(byte[] apduCmd, PosByteArray apduRspData, PosByteArray apduRspState) {
        return mState.ready() ? slot.card.exchange(apduCmd, apduRspData, apduRspState) : -1;
    }

    @Override
    public int close(IBinder cb) {
        return mState.close(cb);
    }

    @Override
    public int setParameters(byte[] params) {
        return mState.opened() ? configure(params) : -1;
    }

    private int configure(byte[] params) {
        if (params == null || params.length < 1) {
            return -1;
        }
        return slot.configure(Arrays.copyOfRange(params, 1, params.length));
    }
}
