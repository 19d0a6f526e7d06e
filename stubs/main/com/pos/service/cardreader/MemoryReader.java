// Stand-in for the terminal's card reader service ("com.pos.service.cardreader").
package com.pos.service.cardreader;

import android.os.IBinder;

import com.pos.sdk.cardreader.IPosMemoryCardReaderImpl;
import com.pos.sdk.cardreader.PosMemoryCardReader;
import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;

/**
 * The memory card reader with an SLE4442 card in
 * it. The card has 256 bytes of main memory (zone MZ) and a 3-byte PSC (FF FF FF when new): writes
 * need the PSC verified first, and each wrong PSC uses one of the three tries that pac reports.
 */
public class MemoryReader extends IPosMemoryCardReaderImpl.Stub {
    private static final int TYPE = PosMemoryCardReader.MEMORY_CARD_TYPE_SLE4442;
    private static final byte[] ATR = {(byte) 0xA2, 0x13, 0x10, (byte) 0x91};

    private final ReaderState mState = new ReaderState();
    private final byte[] mMain = new byte[256];
    private byte[] mPsc = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    private int mTries = 3;
    private boolean mVerified;

    @Override
    public int getSupportCardType() {
        return TYPE;
    }

    @Override
    public boolean isSupportCardType(int cardType) {
        return cardType == TYPE;
    }

    @Override
    public int open(int cardType, PosByteArray atr, IBinder cb) {
        if (cardType != TYPE || mState.open(cb) != 0) {
            return -1;
        }
        if (atr != null) {
            ReaderState.fill(atr, ATR.clone());
        }
        return 0;
    }

    @Override
    public int close(IBinder cb) {
        if (mState.close(cb) != 0) {
            return -1;
        }
        mVerified = false;
        return 0;
    }

    @Override
    public int read(int cardType, int opFlag, int address, int length, int zone, int lsb, PosByteArray data) {
        if (!inMain(cardType, zone, address, length)) {
            return -1;
        }
        return ReaderState.fill(data, Arrays.copyOfRange(mMain, address, address + length));
    }

    /** A len of 0 writes all of data. */
    @Override
    public int write(int cardType, int len, int address, int zone, int msb, byte[] data) {
        int n = len > 0 ? len : (data == null ? 0 : data.length);
        if (!mVerified || data == null || n > data.length || !inMain(cardType, zone, address, n)) {
            return -1;
        }
        // A real SLE4442 also refuses to change bytes 0 to 31 whose protection bit is burnt. This
        // stub keeps no protection memory, so once the PSC is verified any of the 256 bytes can be
        // written, here and through command 0x38.
        System.arraycopy(data, 0, mMain, address, n);
        return 0;
    }

    @Override
    public int verify(int cardType, int address, int zone, int lsb, byte[] pin) {
        if (!inMain(cardType, PosMemoryCardReader.SLE4442_ZONE_TYPE_MZ, 0, 0) || mTries == 0) {
            return -1;
        }
        mVerified = Arrays.equals(pin, mPsc);
        mTries = mVerified ? 3 : mTries - 1;
        return mVerified ? 0 : -1;
    }

    @Override
    public int update(int cardType, int address, int zone, int lsb, byte[] newPin) {
        if (!mVerified || !inMain(cardType, PosMemoryCardReader.SLE4442_ZONE_TYPE_MZ, 0, 0)
                || newPin == null || newPin.length != mPsc.length) {
            return -1;
        }
        mPsc = newPin.clone();
        return 0;
    }

    /** The tries left before the card locks. */
    @Override
    public int pac(int cardType, int zone, int address, int lsb, PosByteArray pac) {
        if (!inMain(cardType, PosMemoryCardReader.SLE4442_ZONE_TYPE_MZ, 0, 0)) {
            return -1;
        }
        return ReaderState.fill(pac, new byte[] {(byte) mTries});
    }

    /** 1 while the PSC is verified (writes allowed), else 0. */
    @Override
    public int status() {
        return mVerified ? 1 : 0;
    }

    /**
     * SLE4442 commands of three bytes (control, address, data): 0x30 reads the main memory from
     * the address to its end, 0x38 updates one byte (after the PSC is verified).
     */
    @Override
    public int transmitRawCmd(byte[] sendData, PosByteArray recvData) {
        if (sendData == null || sendData.length != 3 || !inMain(TYPE, PosMemoryCardReader.SLE4442_ZONE_TYPE_MZ, 0, 0)) {
            return -1;
        }
        int address = sendData[1] & 0xFF;
        switch (sendData[0]) {
        case 0x30:
            return ReaderState.fill(recvData, Arrays.copyOfRange(mMain, address, mMain.length));
        case 0x38:
            if (!mVerified) {
                return -1;
            }
            mMain[address] = sendData[2];
            return ReaderState.fill(recvData, new byte[0]);
        default:
            return -1;
        }
    }

    /** Opened, the card's type and a range inside the main memory. */
    private boolean inMain(int cardType, int zone, int address, int length) {
        return mState.ready() && cardType == TYPE && zone == PosMemoryCardReader.SLE4442_ZONE_TYPE_MZ
                && address >= 0 && length >= 0 && address + length <= mMain.length;
    }
}
