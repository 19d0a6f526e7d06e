// Stand-in for the terminal's card reader service ("com.pos.service.cardreader").
package com.pos.service.cardreader;

import android.os.IBinder;

import com.pos.sdk.cardreader.IPosMagCardReaderImpl;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosMagCardReader;

import java.util.Arrays;

/**
 * The magnetic stripe reader with a card swiped
 * through it. Tracks 1 to 3 are read by their index; the card number is the reported serial.
 * Only plain track data is served: the stand-in holds no key to encrypt tracks with.
 */
public class MagReader extends IPosMagCardReaderImpl.Stub {
    /** Index 0 is unused: tracks count from 1. */
    public final byte[][] tracks = {null,
            "%B4000001234567899^CARD/TEST^30121010000000000000?".getBytes(),
            ";4000001234567899=30121010000000000000?".getBytes(),
            ";0114000001234567899=000000000000000000000000000000000000?".getBytes()};

    private final ReaderState mState = new ReaderState();

    @Override
    public int open(int type, int param1, int param2, IBinder cb) {
        return type == PosMagCardReader.CARDREADER_DATA_TYPE_PLAIN ? mState.open(cb) : -1;
    }

    @Override
    public int detect() {
        return mState.ready() ? 0 : -1;
    }

    @Override
    public PosCardReaderInfo getCardReaderInfo() {
        if (!mState.ready()) {
            return null;
        }
        byte[] track2 = tracks[2];
        int end = 1;
        while (end < track2.length && track2[end] != '=') {
            end++;
        }
        return ReaderState.info(PosCardReaderManager.CARDREADER_TYPE_MAG, PosCardReaderManager.CARDREADER_TYPE_MAG,
                0, Arrays.copyOfRange(track2, 1, end), null);
    }

    @Override
    public byte[] getTraceData(int index) {
        return mState.ready() && index > 0 && index < tracks.length ? tracks[index].clone() : null;
    }

    @Override
    public int close(IBinder cb) {
        return mState.close(cb);
    }
}
