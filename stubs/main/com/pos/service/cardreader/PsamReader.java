// Stand-in for the terminal's card reader service ("com.pos.service.cardreader").
package com.pos.service.cardreader;

import android.os.IBinder;

import com.pos.sdk.cardreader.IPosPsamCardReaderImpl;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.utils.PosByteArray;

/**
 * The PSAM reader. It has slots 1 and 2; the
 * PSAM card sits in slot 1, slot 2 is empty.
 */
public class PsamReader extends IPosPsamCardReaderImpl.Stub {
    private final ReaderState mState = new ReaderState();
    /** Index 0 is unused: slots count from 1. */
    public final ContactSlot[] slots = {null, new ContactSlot(new ApduCard()), new ContactSlot(null)};
    private int mSlot = 1;
    long mApduTimeout;
    int mApduRspType;

    @Override
    public int getNumberOfSlots() {
        return slots.length - 1;
    }

    @Override
    public int open(int slot, byte[] tlv, IBinder cb) {
        if (mState.opened() || slot < 1 || slot >= slots.length || slots[slot].configure(tlv) != 0) {
            return -1;
        }
        mSlot = slot;
        return mState.open(cb);
    }

    /** 0 when a card is in the current slot. */
    @Override
    public int detect() {
        return mState.opened() && slots[mSlot].card != null ? 0 : -1;
    }

    @Override
    public int reset() {
        return detect();
    }

    @Override
    public PosCardReaderInfo getCardReaderInfo() {
        if (detect() != 0) {
            return null;
        }
        return ReaderState.info(PosCardReaderManager.CARDREADER_TYPE_PSAM,
                PosCardReaderManager.CARDREADER_TYPE_PSAM, mSlot, new byte[0], ContactSlot.ATR);
    }

    @Override
    public void setTransmitApduTimeout(long msec) {
        if (mState.opened()) {
            mApduTimeout = msec;
        }
    }

    @Override
    public void setTransmitApduGetRspType(int type) {
        if (mState.opened()) {
            mApduRspType = type;
        }
    }

    @Override
    public int transmitApdu(byte[] apdu, PosByteArray apduRsp, PosByteArray sr) {
        return detect() == 0 ? slots[mSlot].card.exchange(apdu, apduRsp, sr) : -1;
    }

    @Override
    public int close(IBinder cb) {
        return mState.close(cb);
    }

    @Override
    public int switchSlot(int slot, byte[] tlv) {
        if (!mState.opened() || slot < 1 || slot >= slots.length || slots[slot].configure(tlv) != 0) {
            return -1;
        }
        mSlot = slot;
        return 0;
    }
}
