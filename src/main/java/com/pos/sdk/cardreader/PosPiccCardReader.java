/*
 * Client-side wrapper that forwards contactless (PICC) card-reader calls over Binder to a remote
 * service, and keeps a local opened flag. Each method first throws NullPointerException if the
 * remote interface is missing. It then logs and returns -1 (null for getCardReaderInfo) when the
 * reader is in the wrong open state; a RemoteException is printed and also gives -1. open must
 * succeed before detect, transmit, getCurrentOperation or removeCard do any remote work, and close
 * hands the service the same Binder token that open used.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;

public class PosPiccCardReader {
    /**
     * The last two detect modes are the ASCII codes of 'A' and 'B'.
     */
    public final static int CARDREADER_DETECT_MODE_ISO14443 = 0;
    public final static int CARDREADER_DETECT_MODE_EMV = 1;
    public final static int CARDREADER_DETECT_MODE_A = 0x41;
    public final static int CARDREADER_DETECT_MODE_B = 0x42;

    private final static String TAG = "PosPiccCardReader";
    private IPosPiccCardReaderImpl mCardReader;
    /**
     * Set only when the remote open returns 0, and cleared only when the remote close returns 0.
     */
    private boolean mDeviceOpened;
    /**
     * Binder token made once per instance and passed to both open and close.
     */
    private IBinder mCb;

    protected PosPiccCardReader(IBinder cardReaderImpl) {
        mCardReader = IPosPiccCardReaderImpl.Stub.asInterface(cardReaderImpl);
        mDeviceOpened = false;
        mCb = new Binder();
    }

    /**
     * Unlike the Mifare reader, open takes no target type. It returns -1 when the reader is
     * already open or the call throws, and leaves the flag unchanged in both cases.
     */
    public int open() {
        int ret = -1;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");
        }
        else {
            try {
                ret = mCardReader.open(mCb);
                mDeviceOpened = ret == 0 ? true : false;
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public int detect() {
        // Passes a null card type to the remote detect.
        return detect(null);
    }

    /**
     * Detect and attach card.
     *
     * @param cardType the card type to detect, or null
     */
    public int detect(String cardType) {
        int ret = -1;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "detect:: device is not opened!");
        }
        else {
            try {
                ret = mCardReader.detect(cardType);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public PosCardReaderInfo getCardReaderInfo() {
        PosCardReaderInfo readerInfo = null;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
        }
        else {
            try {
                readerInfo = mCardReader.getCardReaderInfo();
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return readerInfo;
    }

    /**
     * Unlike the Mifare variant, a separate sw holder is passed to the service alongside the
     * response holder.
     */
    public int transmitApdu(byte[] apduCmd, PosByteArray rspApdu, PosByteArray sw) {
        int ret = -1;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitApdu:: device is not opened!");
        }
        else {
            try {
                ret = mCardReader.transmitApdu(apduCmd, rspApdu, sw);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public int transmitRawCmd(byte[] cmd, PosByteArray rspData) {
        int ret = -1;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
        }
        else {
            try {
                ret = mCardReader.transmitRawCmd(cmd, rspData);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * A local -1 for a closed reader or a failed remote call cannot be told apart from a -1
     * returned by the service.
     */
    public int getCurrentOperation() {
        int ret = -1;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "getCurrentOperation:: device is not opened!");
        }
        else {
            try {
                ret = mCardReader.getCurrentOperation();
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public int removeCard() {
        // Uses -1 for both time and cycle; the service decides what -1 means.
        return removeCard(-1, -1);
    }

    public int removeCard(int time) {
        return removeCard(time, -1);
    }

    public int removeCard(int time, int cycle) {
        int ret = -1;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "removeCard:: device is not opened!");
        }
        else {
            try {
                ret = mCardReader.removeCard(time,cycle);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * A non-zero result keeps the reader marked open, so close may be retried; a closed reader
     * returns -1 without a remote call.
     */
    public int close() {
        int ret = -1;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "close:: device is not opened!");
        }
        else {
            try {
                ret = mCardReader.close(mCb);
                mDeviceOpened = ret == 0 ? false : true;
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }
}
