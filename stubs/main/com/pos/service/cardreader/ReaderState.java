// Stand-in for the terminal's card reader service ("com.pos.service.cardreader").
package com.pos.service.cardreader;

import android.os.IBinder;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosParameters;

/**
 * The open/close bookkeeping and the card in the
 * field that each reader of the stand-in keeps. A reader is held by the token given to open until
 * close is called with the same token; a card of the reader's type is in the field until
 * removeCard takes it away.
 */
class ReaderState {
    private IBinder mToken;
    private boolean mCardPresent = true;
    private boolean mDetected;
    private final PosParameters mParameters = new PosParameters();

    int open(IBinder token) {
        if (token == null || mToken != null) {
            return -1;
        }
        mToken = token;
        return 0;
    }

    int close(IBinder token) {
        if (mToken == null || mToken != token) {
            return -1;
        }
        mToken = null;
        mDetected = false;
        return 0;
    }

    boolean opened() {
        return mToken != null;
    }

    /** Opened with a card in the field. */
    boolean ready() {
        return mToken != null && mCardPresent;
    }

    /** Finds the card in the field and activates it; 0 when there is one. */
    int detect() {
        mDetected = ready();
        return mDetected ? 0 : -1;
    }

    /** Opened and the card found by detect is still there. */
    boolean active() {
        return ready() && mDetected;
    }

    /** The card leaves the field. */
    int removeCard() {
        if (!opened()) {
            return -1;
        }
        mCardPresent = false;
        mDetected = false;
        return 0;
    }

    /** Parameters are taken and given only while the reader is open. */
    int setParameters(String params) {
        if (!opened()) {
            return -1;
        }
        mParameters.unflatten(params);
        return 0;
    }

    String getParameters() {
        return opened() ? mParameters.flatten() : null;
    }

    static int fill(PosByteArray out, byte[] data) {
        if (out == null || data == null) {
            return -1;
        }
        out.buffer = data;
        out.len = data.length;
        return 0;
    }

    static PosCardReaderInfo info(int readerType, int cardType, int channel, byte[] serial, byte[] attr) {
        return new PosCardReaderInfo(readerType, cardType, channel, serial.clone(), attr == null ? null : attr.clone());
    }
}
