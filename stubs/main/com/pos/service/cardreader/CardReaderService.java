// Stand-in for the terminal's card reader service ("com.pos.service.cardreader").
package com.pos.service.cardreader;

import android.os.IBinder;

import com.pos.sdk.cardreader.IPosCardReaderService;
import com.pos.sdk.cardreader.PosCardReaderManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The service: one reader per type, each with a card of its type; getSupportTypes is the mask
 * of the types it holds.
 */
public class CardReaderService extends IPosCardReaderService.Stub {
    private final Map<Integer, IBinder> mReaders = new LinkedHashMap<Integer, IBinder>();

    public CardReaderService() {
        mReaders.put(PosCardReaderManager.CARDREADER_TYPE_PSAM, new PsamReader());
        mReaders.put(PosCardReaderManager.CARDREADER_TYPE_ICC, new IccReader());
        mReaders.put(PosCardReaderManager.CARDREADER_TYPE_MEMORY, new MemoryReader());
        mReaders.put(PosCardReaderManager.CARDREADER_TYPE_PICC, new PiccReader());
        mReaders.put(PosCardReaderManager.CARDREADER_TYPE_MIFARE, new MifareReader());
        mReaders.put(PosCardReaderManager.CARDREADER_TYPE_VICC, new ViccReader());
        mReaders.put(PosCardReaderManager.CARDREADER_TYPE_SID, new SidReader());
        mReaders.put(PosCardReaderManager.CARDREADER_TYPE_MAG, new MagReader());
        mReaders.put(PosCardReaderManager.CARDREADER_TYPE_FELICA, new FelicaReader());
    }

    @Override
    public int getSupportTypes() {
        int types = 0;
        for (int type : mReaders.keySet()) {
            types |= type;
        }
        return types;
    }

    @Override
    public IBinder getCardReaderByType(int type) {
        return mReaders.get(type);
    }
}
