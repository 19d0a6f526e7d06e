// Stand-in for the terminal's card reader service ("com.pos.service.cardreader").
package com.pos.service.cardreader;

import android.os.IBinder;

import com.pos.sdk.cardreader.IPosSidCardReaderImpl;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.utils.PosByteArray;

/**
 * The SID (ID card) reader with a type B card in
 * the field that answers APDUs. Commands, raw or not, reach the card as they are; the answer ends
 * with the status word. Parameters set are kept (later values replace earlier ones of the same
 * name) and given back by getParameters.
 */
public class SidReader extends IPosSidCardReaderImpl.Stub {
    private static final byte[] PUPI = {0x12, 0x34, 0x56, 0x78};

    private final ReaderState mState = new ReaderState();
    private final ApduCard mCard = new ApduCard();

    @Override
    public int open(IBinder cb) {
        return mState.open(cb);
    }

    @Override
    public int detect() {
        return mState.detect();
    }

    @Override
    public PosCardReaderInfo getCardReaderInfo() {
        if (!mState.active()) {
            return null;
        }
        return ReaderState.info(PosCardReaderManager.CARDREADER_TYPE_SID,
                PosCardReaderManager.CARDREADER_PICC_CARD_TYPE_B, 0, PUPI, null);
    }

    @Override
    public int transmitCmd(byte[] commandApdu, PosByteArray responseApdu) {
        return mState.active() ? ReaderState.fill(responseApdu, mCard.exchange(commandApdu)) : -1;
    }

    @Override
    public int transmitRawCmd(byte[] commandApdu, PosByteArray responseApdu) {
        return transmitCmd(commandApdu, responseApdu);
    }

    @Override
    public int removeCard(int timeout, int param) {
        return mState.removeCard();
    }

    @Override
    public int close(IBinder cb) {
        return mState.close(cb);
    }

    @Override
    public int setParameters(String params) {
        return mState.setParameters(params);
    }

    @Override
    public String getParameters() {
        return mState.getParameters();
    }
}
