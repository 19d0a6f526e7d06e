/*
 * Client-side wrapper that forwards Mifare card operations over a Binder interface to a remote
 * card-reader service, and tracks locally whether the reader is open. Each forwarding method first
 * throws NullPointerException if the remote interface is missing. If open() has not succeeded, it
 * logs and returns -1 (null for getCardReaderInfo) without calling the service; a RemoteException
 * is printed and also yields -1. Callers open the reader, then detect, authenticate, read, write
 * or operate, and finally close it. The transmitIso14443 helpers build framed byte commands and
 * send them through transmitRawCmd, so they inherit the same checks.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;

public class PosMifareCardReader {
    /**
     * Card type codes are distinct powers of two; the no-argument open() uses
     * CARD_TYPE_MIFARE_CLASSIC.
     */
    public static final int CARD_TYPE_NONE = 0;
    public static final int CARD_TYPE_MIFARE_ULTRALIGHT = 1;
    public static final int CARD_TYPE_MIFARE_CLASSIC = 2;
    public static final int CARD_TYPE_MIFARE_PLUS = 4;
    public static final int CARD_TYPE_MIFARE_DESFIRE = 8;

    /**
     * Key type codes are the ASCII values of the characters shown, and auth forwards them
     * unchanged as authKeyType.
     */
    public static final int AUTH_KEY_TYPE_CLASSIC_A = 0x41;         // 'A'
    public static final int AUTH_KEY_TYPE_CLASSIC_B = 0x42;         // 'B'
    public static final int AUTH_KEY_TYPE_AES = 0x53;               // 'S'
    public static final int AUTH_KEY_TYPE_TDES = 0x54;              // 'T'

    /**
     * Block operation codes for operate's operateBlkType; each is the ASCII code of the character
     * shown.
     */
    public static final int OPERATE_BLK_TYPE_SUBSTRACT = 0x2D;      // '-'
    public static final int OPERATE_BLK_TYPE_ADD = 0x2B;            // '+'
    public static final int OPERATE_BLK_TYPE_TRANSFER = 0x3E;       // '>'

    public static final int CARDREADER_DETECT_MODE_M = 0x4D;       // 'M'
    public static final int CARDREADER_DETECT_MODE_N = 0x4E;       // 'N'
    public static final int CARDREADER_DETECT_MODE_X = 0x58;       // 'X'

    /**
     * Single-bit masks that all fit in the low byte, so any OR of them survives a byte-wide mask
     * such as the & 0xFF applied to txFlag; the TX odd and even masks are declared out of bit
     * order.
     */
    public static final int FLAG_ISO14443_3_RAW_TXCRC_EN_MASK = 0x01;   // bit0
    public static final int FLAG_ISO14443_3_RAW_TXPAR_EN_MASK = 0x02;   // bit1
    public static final int FLAG_ISO14443_3_RAW_TXREVEN_MASK  = 0x08;   // bit3
    public static final int FLAG_ISO14443_3_RAW_TXODD_MASK    = 0x04;   // bit2
    public static final int FLAG_ISO14443_3_RAW_RXCRC_EN_MASK = 0x10;   // bit4
    public static final int FLAG_ISO14443_3_RAW_RXPAR_EN_MASK = 0x20;   // bit5
    public static final int FLAG_ISO14443_3_RAW_RXODD_MASK    = 0x40;   // bit6
    public static final int FLAG_ISO14443_3_RAW_RXEVEN_MASK   = 0x80;   // bit7


    private static final String TAG = "PosMifareCardReader";
    private IPosMifareCardReaderImpl mCardReader;
    /**
     * True only after a remote open returned 0, and until a remote close returns 0; every
     * forwarding method checks it before calling the service.
     */
    private boolean mDeviceOpened;
    /**
     * Binder token created once per instance and passed to both the remote open and close, so the
     * service receives the same object in both calls.
     */
    private IBinder mCb;

    /**
     * Wraps the binder in the AIDL proxy; each instance starts closed with its own token.
     */
    protected PosMifareCardReader(IBinder cardReaderImpl) {
        mCardReader = IPosMifareCardReaderImpl.Stub.asInterface(cardReaderImpl);
        mDeviceOpened = false;
        mCb = new Binder();
    }

    public int open() {
        return open(CARD_TYPE_MIFARE_CLASSIC);
    }

    /**
     * Returns the service result, or -1 if the reader is already open or the remote call throws.
     * The flag is set only on a 0 result, so a failed open can be retried.
     */
    public int open(int targetType) {
        int ret = -1;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");
        }
        else {
            try {
                ret = mCardReader.open(targetType, mCb);
                mDeviceOpened = ret == 0 ? true : false;
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * The local -1 for a closed reader or a RemoteException cannot be told apart from a -1
     * returned by the service.
     */
    public int detect() {
        int ret = -1;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "detect:: device is not opened!");
        }
        else {
            try {
                ret = mCardReader.detect();
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Returns null, not -1, when the reader is closed or the remote call fails.
     */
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
     * The response holder is handed to the service together with the command; the int result is
     * the service's status, or -1 from the local checks.
     */
    public int transmitApdu(byte[] apduCmd, PosByteArray rspApdu) {
        int ret = -1;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitApdu:: device is not opened!");
        }
        else {
            try {
                ret = mCardReader.transmitApdu(apduCmd, rspApdu);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /*
     * Besides the functions defined by this class, you can send ADPU commands/DATA to Card/Tag directly
     * through this function.
     */
    public int transmitRawCmd(byte[] rawCmd, PosByteArray rspData) {
        int ret = -1;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
        }
        else {
            try {
                ret = mCardReader.transmitRawCmd(rawCmd, rspData);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public int auth(int authKeyType, int block, byte[] authKey) {
        // Passes a null card serial number to the four-argument overload.
        return auth(authKeyType, block, authKey, null);
    }

    public int auth(int authKeyType, int block, byte[] authKey, byte[] cardSn) {
        int ret = -1;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "auth:: device is not opened!");
        }
        else {
            try {
                ret = mCardReader.auth(authKeyType, block, authKey, cardSn);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public int read(int block, PosByteArray data) {
        // Reads with authType 0 and a fixed length of 16 bytes.
        return read(0, block, 16, data);
    }

    public int read(int block, int len, PosByteArray data) {
        // Same as the four-argument read with authType 0.
        return read(0, block, len, data);
    }

    public int read(int authType, int block, int len, PosByteArray data) {
        int ret = -1;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "read:: device is not opened!");
        }
        else {
            try {
                ret = mCardReader.read(authType, block, len, data);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public int write(int block, byte[] data) {
        // Uses authType 0.
        return write(0, block, data);
    }

    public int write(int authType, int block, byte[] data) {
        int ret = -1;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "write:: device is not opened!");
        }
        else {
            try {
                ret = mCardReader.write(authType, block, data);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public int operate(int operateBlkType, int blkNo, int src, int dst) {
        // Converts the int dst to bytes with PosUtils.intToBytesLe, then delegates with authType
        // 0.
        return operate(operateBlkType, 0, blkNo, src, PosUtils.intToBytesLe(dst));
    }

    public int operate(int operateBlkType, int blkNo, int src, byte[] dst) {
        return operate(operateBlkType, 0, blkNo, src, dst);
    }

    public int operate(int operateBlkType, int authType, int blkNo, int src, byte[] dst) {
        int ret = -1;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "operate:: device is not opened!");
        }
        else {
            try {
                ret = mCardReader.operate(operateBlkType, authType, blkNo, src, dst);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public int removeCard() {
        // Passes -1 for both timeout and targetType to the service, which alone gives -1 its
        // meaning.
        return removeCard(-1, -1);
    }

    public int removeCard(int timeout) {
        return removeCard(timeout, -1);
    }

    public int removeCard(int timeout, int targetType) {
        int ret = -1;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "removeCard:: device is not opened!");
        }
        else {
            try {
                ret = mCardReader.removeCard(timeout, targetType);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * A non-zero result leaves the reader marked open, so close can be called again; a closed
     * reader returns -1 with no remote call.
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

    /*
     * Detect specific type of mifare card.
     */
    public int detectEx(int type) {
        // Converts the type to its decimal string, e.g. CARD_TYPE_MIFARE_CLASSIC (2) becomes "2",
        // and uses the String overload.
        return detectEx(Integer.toString(type));
    }

    public int detectEx(String type) {
        int ret = -1;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "detectEx:: device is not opened!");
        }
        else {
            try {
                ret = mCardReader.detectEx(type);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /*
     * Configures the card reader for a specific mifare card type before
     * transmitting commands to a tag of that type.
     */
    public int setCardType(int type) {
        int ret = -1;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "setCardType:: device is not opened!");
        }
        else {
            try {
                ret = mCardReader.setCardType(type);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Frame layout: cmd[0], then 0x91, two zero bytes, a length byte of cmd.length - 1, then the
     * rest of cmd. Example: cmd {0x30, 0x04} becomes {0x30, 0x91, 0x00, 0x00, 0x01, 0x04}. Invalid
     * input returns -1 before any reader check.
     */
    public int transmitIso14443_3RawCmd(byte[] cmd, PosByteArray rspData) {
        int ret = -1;
        byte[] rawCmd;

        if (cmd == null || cmd.length < 1 || rspData == null) {
            PosLog.e(TAG, "transmitIso14443_3RawCmd:: invalid parameters!");
        }
        else {
            // Only four bytes are added, not five, because cmd[0] itself fills position 0.
            rawCmd = new byte[cmd.length + 4];
            rawCmd[0] = cmd[0];
            rawCmd[1] = (byte) 0x91;
            rawCmd[2] = (byte) 0;
            rawCmd[3] = (byte) 0;
            // Only the low 8 bits of the length are kept, so a 257-byte cmd sends 0x00 (256 &
            // 0xFF).
            rawCmd[4] = (byte) ((cmd.length - 1) & 0xFF);
            System.arraycopy(cmd, 1, rawCmd, 5, cmd.length - 1);

            // Routing through transmitRawCmd keeps the null-interface and opened checks, so a
            // closed reader yields -1.
            ret = transmitRawCmd(rawCmd, rspData);
        }

        return ret;
    }

    /**
     * Frame layout: 0x00, 0x92, the low byte of txFlag, the low byte of bitNum, a one-byte data
     * length, then all of data. Example: data {0xAB, 0xCD} with txFlag 0x11 and bitNum 0 gives
     * {0x00, 0x92, 0x11, 0x00, 0x02, 0xAB, 0xCD}.
     */
    public int transmitIso14443_3RawData(byte[] data, int txFlag, int bitNum, PosByteArray rspData) {
        int ret = -1;
        byte[] rawCmd;

        if (data == null || data.length < 1 || rspData == null) {
            PosLog.e(TAG, "transmitIso14443_3RawData:: invalid parameters!");
        }
        else {
            // Five header bytes here because, unlike the command variants, no byte of data moves
            // into the header.
            rawCmd = new byte[data.length + 5];
            rawCmd[0] = 0x00;
            rawCmd[1] = (byte) 0x92;
            // txFlag and bitNum are cut to one byte each, e.g. bitNum 260 is sent as 0x04.
            rawCmd[2] = (byte) (txFlag & 0xFF);
            rawCmd[3] = (byte) (bitNum & 0xFF);
            // A data array of 256 bytes gives a length byte of 0x00, since only the low 8 bits are
            // kept.
            rawCmd[4] = (byte) (data.length & 0xFF);
            System.arraycopy(data, 0, rawCmd, 5, data.length);

            ret = transmitRawCmd(rawCmd, rspData);
        }

        return ret;
    }

    /**
     * Same layout as transmitIso14443_3RawCmd except the second byte is 0x90; e.g. cmd {0x5A,
     * 0x01} becomes {0x5A, 0x90, 0x00, 0x00, 0x01, 0x01}.
     */
    public int transmitIso14443_4RawCmd(byte[] cmd, PosByteArray rspData) {
        int ret = -1;
        byte[] rawCmd;

        if (cmd == null || cmd.length < 1 || rspData == null) {
            PosLog.e(TAG, "transmitIso14443_4RawCmd:: invalid parameters!");
        }
        else {
            rawCmd = new byte[cmd.length + 4];
            rawCmd[0] = cmd[0];
            rawCmd[1] = (byte) 0x90;
            rawCmd[2] = (byte) 0;
            rawCmd[3] = (byte) 0;
            rawCmd[4] = (byte) ((cmd.length - 1) & 0xFF);
            System.arraycopy(cmd, 1, rawCmd, 5, cmd.length - 1);

            ret = transmitRawCmd(rawCmd, rspData);
        }

        return ret;
    }
}
