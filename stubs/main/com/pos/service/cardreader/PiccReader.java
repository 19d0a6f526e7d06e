// Stand-in for the terminal's card reader service ("com.pos.service.cardreader").
package com.pos.service.cardreader;

import android.os.IBinder;

import com.pos.sdk.cardreader.IPosPiccCardReaderImpl;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.utils.PosByteArray;

/**
 * The contactless reader with an ISO 14443-4
 * type A card in the field. detect takes null for any card, or the type letters to look for
 * ("A", "B", "AB"). Raw commands go to the card as they are and come back with the status word.
 */
public class PiccReader extends IPosPiccCardReaderImpl.Stub {
    private static final byte[] UID = {0x04, 0x5A, 0x1B, 0x2C, 0x3D, 0x4E, (byte) 0x80};
    private static final byte[] ATS = {0x05, 0x78, (byte) 0x80, 0x70, 0x02};

    private final ReaderState mState = new ReaderState();
    private final ApduCard mCard = new ApduCard();

    @Override
    public int open(IBinder cb) {
        return mState.open(cb);
    }

    @Override
    public int detect(String cardType) {
        if (cardType != null && !cardType.contains("A")) {
            return -1;
        }
        return mState.detect();
    }

    @Override
    public PosCardReaderInfo getCardReaderInfo() {
        if (!mState.active()) {
            return null;
        }
        return ReaderState.info(PosCardReaderManager.CARDREADER_TYPE_PICC,
                PosCardReaderManager.CARDREADER_PICC_CARD_TYPE_A, 0, UID, ATS);
    }

    @Override
    public int transmitApdu(byte[] apduCmd, PosByteArray rspApdu, PosByteArray sw) {
        return mState.active() ? mCard.exchange(apduCmd, rspApdu, sw) : -1;
    }

    @Override
    public int transmitRawCmd(byte[] cmd, PosByteArray rspData) {
        return mState.active() ? ReaderState.fill(rspData, mCard.exchange(cmd)) : -1;
    }

    /** 1 while a detected card is active, 0 when idle. */
    @Override
    public int getCurrentOperation() {
        return mState.opened() ? (mState.active() ? 1 : 0) : -1;
    }

    @Override
    public int removeCard(int time, int cycle) {
        return mState.removeCard();
    }

    @Override
    public int close(IBinder cb) {
        return mState.close(cb);
    }
}
