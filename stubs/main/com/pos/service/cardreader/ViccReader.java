// Stand-in for the terminal's card reader service ("com.pos.service.cardreader").
package com.pos.service.cardreader;

import android.os.IBinder;

import com.pos.sdk.cardreader.IPosViccCardReaderImpl;
import com.pos.sdk.cardreader.PosViccCardReader;
import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;

/**
 * The vicinity reader with one ISO 15693 tag
 * (mode 5) in the field: 28 blocks of 4 bytes, each lockable, and AFI and DSFID. A null uid
 * addresses the tag found; another uid must be the tag's. A quiet tag is left out of inventory
 * until select or reset.
 */
public class ViccReader extends IPosViccCardReaderImpl.Stub {
    private static final int BLOCKS = 28;
    private static final int SIZE = 4;
    private static final byte[] UID = {(byte) 0xE0, 0x04, 0x01, 0x50, 0x12, 0x34, 0x56, 0x78};

    private final ReaderState mState = new ReaderState();
    private final byte[] mData = new byte[BLOCKS * SIZE];
    private final boolean[] mLocked = new boolean[BLOCKS];
    private int mAfi;
    private int mDsfid;
    private boolean mAfiLocked;
    private boolean mDsfidLocked;
    private boolean mQuiet;

    @Override
    public int open(IBinder cb) {
        return mState.open(cb);
    }

    /** The UIDs found (at most uids bytes, -1 for no limit); returns how many. */
    @Override
    public int inventory(int mode, int uids, PosByteArray outData) {
        if (!tag(mode, null)) {
            return -1;
        }
        boolean found = !mQuiet && (uids < 0 || uids >= UID.length);
        ReaderState.fill(outData, found ? UID.clone() : new byte[0]);
        return found ? 1 : 0;
    }

    @Override
    public int quiet(int mode, byte[] uid) {
        if (uid == null || !tag(mode, uid)) {
            return -1;
        }
        mQuiet = true;
        return 0;
    }

    @Override
    public int readBlock(int mode, byte[] uid, int number, boolean isRead, PosByteArray data) {
        return readMultiBlock(mode, uid, number, 1, isRead, data);
    }

    @Override
    public int writeBlock(int mode, byte[] uid, int number, byte[] data) {
        return writeMultiBlock(mode, uid, number, 1, data);
    }

    @Override
    public int lockBlock(int mode, byte[] uid, int number) {
        if (!tag(mode, uid) || !blocks(number, 1)) {
            return -1;
        }
        mLocked[number] = true;
        return 0;
    }

    /** With isRead each block comes after its security status byte (1 when locked). */
    @Override
    public int readMultiBlock(int mode, byte[] uid, int number, int blocks, boolean isRead, PosByteArray outData) {
        if (!tag(mode, uid) || !blocks(number, blocks)) {
            return -1;
        }
        int step = isRead ? SIZE + 1 : SIZE;
        byte[] out = new byte[blocks * step];
        for (int i = 0; i < blocks; i++) {
            if (isRead) {
                out[i * step] = (byte) (mLocked[number + i] ? 1 : 0);
            }
            System.arraycopy(mData, (number + i) * SIZE, out, i * step + step - SIZE, SIZE);
        }
        return ReaderState.fill(outData, out);
    }

    @Override
    public int writeMultiBlock(int mode, byte[] uid, int first, int len, byte[] data) {
        if (!tag(mode, uid) || !blocks(first, len) || data == null || data.length != len * SIZE) {
            return -1;
        }
        for (int i = first; i < first + len; i++) {
            if (mLocked[i]) {
                return -1;
            }
        }
        System.arraycopy(data, 0, mData, first * SIZE, data.length);
        return 0;
    }

    @Override
    public int select(int mode, byte[] uid) {
        return uid == null ? -1 : reset(mode, uid);
    }

    @Override
    public int reset(int mode, byte[] uid) {
        if (!tag(mode, uid)) {
            return -1;
        }
        mQuiet = false;
        return 0;
    }

    @Override
    public int writeAFI(int mode, byte[] uid, int afi) {
        if (!tag(mode, uid) || mAfiLocked) {
            return -1;
        }
        mAfi = afi & 0xFF;
        return 0;
    }

    @Override
    public int lockAFI(int mode, byte[] uid) {
        if (!tag(mode, uid)) {
            return -1;
        }
        mAfiLocked = true;
        return 0;
    }

    @Override
    public int writeDSFID(int mode, byte[] uid, int dsfid) {
        if (!tag(mode, uid) || mDsfidLocked) {
            return -1;
        }
        mDsfid = dsfid & 0xFF;
        return 0;
    }

    @Override
    public int lockDSFID(int mode, byte[] uid) {
        if (!tag(mode, uid)) {
            return -1;
        }
        mDsfidLocked = true;
        return 0;
    }

    /** As ISO 15693 Get System Information: info flags, UID (LSB first), DSFID, AFI, memory size, IC reference. */
    @Override
    public int getSystemInfo(int mode, byte[] uid, PosByteArray info) {
        if (!tag(mode, uid)) {
            return -1;
        }
        byte[] out = new byte[14];
        out[0] = 0x0F;
        for (int i = 0; i < UID.length; i++) {
            out[1 + i] = UID[UID.length - 1 - i];
        }
        out[9] = (byte) mDsfid;
        out[10] = (byte) mAfi;
        out[11] = BLOCKS - 1;
        out[12] = SIZE - 1;
        out[13] = 0x01;
        return ReaderState.fill(info, out);
    }

    @Override
    public int getMultiBlockSecurityStatus(int mode, byte[] uid, int index, int len, PosByteArray status) {
        if (!tag(mode, uid) || !blocks(index, len)) {
            return -1;
        }
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = (byte) (mLocked[index + i] ? 1 : 0);
        }
        return ReaderState.fill(status, out);
    }

    /**
     * An ISO 15693 request without its CRC and without a UID (flags, command, block number, data):
     * read single block (0x20) and write single block (0x21) go to the tag found; the answer starts
     * with the response flags (0).
     */
    @Override
    public int transmitRawCmd(int mode, byte[] cmd, PosByteArray resp) {
        if (cmd == null || cmd.length < 3 || (cmd[0] & 0x20) != 0) {
            return -1;
        }
        PosByteArray data = new PosByteArray();
        if (cmd[1] == 0x20 && readBlock(mode, null, cmd[2] & 0xFF, false, data) == 0) {
            byte[] out = new byte[1 + SIZE];
            System.arraycopy(data.buffer, 0, out, 1, SIZE);
            return ReaderState.fill(resp, out);
        }
        if (cmd[1] == 0x21 && writeBlock(mode, null, cmd[2] & 0xFF, Arrays.copyOfRange(cmd, 3, cmd.length)) == 0) {
            return ReaderState.fill(resp, new byte[1]);
        }
        return -1;
    }

    @Override
    public int close(IBinder cb) {
        return mState.close(cb);
    }

    /** The reader is opened, mode is ISO 15693 and uid is null or the tag's. */
    private boolean tag(int mode, byte[] uid) {
        return mode == PosViccCardReader.MODE_ISO15693 && mState.ready() && (uid == null || Arrays.equals(uid, UID));
    }

    private boolean blocks(int first, int count) {
        return count > 0 && first >= 0 && first + count <= BLOCKS;
    }
}
