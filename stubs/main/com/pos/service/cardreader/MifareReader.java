// Stand-in for the terminal's card reader service ("com.pos.service.cardreader").
package com.pos.service.cardreader;

import android.os.IBinder;

import com.pos.sdk.cardreader.IPosMifareCardReaderImpl;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosMifareCardReader;
import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;

/**
 * The Mifare reader with a Mifare Classic 1K card
 * in the field (16 sectors of 4 blocks of 16 bytes, transport configuration: key A and key B
 * FF FF FF FF FF FF in every sector trailer). A block is read or written only after auth with a key
 * of its sector's trailer; block 0 (manufacturer data) is read only.
 */
public class MifareReader extends IPosMifareCardReaderImpl.Stub {
    private static final byte[] UID = {0x1E, 0x2D, 0x3C, 0x4B};
    private static final byte[] ATQA = {0x04, 0x00};
    private static final byte SAK = 0x08;
    private static final byte[] TRAILER = {-1, -1, -1, -1, -1, -1, (byte) 0xFF, 0x07, (byte) 0x80, 0x69, -1, -1, -1, -1, -1, -1};

    private final ReaderState mState = new ReaderState();
    private final byte[][] mBlocks = new byte[64][];
    private int mAuthSector = -1;
    private int mTargetTypes;
    /** The last frame given to transmitRawCmd. */
    public byte[] lastRawCmd;

    public MifareReader() {
        for (int i = 0; i < mBlocks.length; i++) {
            mBlocks[i] = i % 4 == 3 ? TRAILER.clone() : new byte[16];
        }
        System.arraycopy(UID, 0, mBlocks[0], 0, UID.length);
        mBlocks[0][4] = (byte) (UID[0] ^ UID[1] ^ UID[2] ^ UID[3]);
        mBlocks[0][5] = SAK;
    }

    /** mode is the mask of card types (PosMifareCardReader.CARD_TYPE_*) that detect looks for. */
    @Override
    public int open(int mode, IBinder token) {
        mTargetTypes = mode;
        return mState.open(token);
    }

    @Override
    public int detect() {
        return find(mTargetTypes);
    }

    /** args is a card type mask in decimal, e.g. "2" for Mifare Classic. */
    @Override
    public int detectEx(String args) {
        try {
            return find(Integer.parseInt(args));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The Classic card in the field is found only when the mask holds its type. */
    private int find(int types) {
        mAuthSector = -1;
        return (types & PosMifareCardReader.CARD_TYPE_MIFARE_CLASSIC) != 0 ? mState.detect() : -1;
    }

    @Override
    public int setCardType(int cardType) {
        return cardType == PosMifareCardReader.CARD_TYPE_MIFARE_CLASSIC && mState.opened() ? 0 : -1;
    }

    @Override
    public PosCardReaderInfo getCardReaderInfo() {
        if (!mState.active()) {
            return null;
        }
        return ReaderState.info(PosCardReaderManager.CARDREADER_TYPE_MIFARE, PosMifareCardReader.CARD_TYPE_MIFARE_CLASSIC,
                0, UID, new byte[] {ATQA[0], ATQA[1], SAK});
    }

    /** keyType 'A' or 'B'; uid, when given, must be the card's. */
    @Override
    public int auth(int keyType, int blockNo, byte[] key, byte[] uid) {
        mAuthSector = -1;
        if (!mState.active() || blockNo < 0 || blockNo >= mBlocks.length || key == null
                || (uid != null && !Arrays.equals(uid, UID))) {
            return -1;
        }
        // On a real Classic card with these transport access bits, key B is readable, so it cannot
        // serve for authentication and the card refuses any access after such an auth. This stub
        // accepts key B just like key A.
        int offset = keyType == PosMifareCardReader.AUTH_KEY_TYPE_CLASSIC_A ? 0
                : keyType == PosMifareCardReader.AUTH_KEY_TYPE_CLASSIC_B ? 10 : -1;
        byte[] trailer = mBlocks[blockNo / 4 * 4 + 3];
        if (offset < 0 || !Arrays.equals(key, Arrays.copyOfRange(trailer, offset, offset + 6))) {
            return -1;
        }
        mAuthSector = blockNo / 4;
        return 0;
    }

    /** Key A of a trailer reads as zeros, as on the card. */
    @Override
    public int read(int type, int blockNo, int length, PosByteArray response) {
        if (!authed(blockNo) || length < 0 || length > 16) {
            return -1;
        }
        byte[] data = Arrays.copyOf(mBlocks[blockNo], length);
        if (blockNo % 4 == 3) {
            Arrays.fill(data, 0, Math.min(6, length), (byte) 0);
        }
        return ReaderState.fill(response, data);
    }

    @Override
    public int write(int type, int blockNo, byte[] payload) {
        if (!authed(blockNo) || blockNo == 0 || payload == null || payload.length != 16) {
            return -1;
        }
        mBlocks[blockNo] = payload.clone();
        return 0;
    }

    /**
     * Value block operation as PosMifareCardReader.operate passes it: '+' or '-' changes the value
     * of block blockNo by the little-endian value in payload, '>' copies it; the result is stored
     * as a value block in destBlockNo (same sector).
     */
    @Override
    public int operate(int operation, int authType, int blockNo, int destBlockNo, byte[] payload) {
        if (!authed(blockNo) || !authed(destBlockNo) || destBlockNo % 4 == 3 || payload == null || payload.length < 4) {
            return -1;
        }
        // The source block is not checked for value block format: its first four bytes are taken
        // as the value. A real Classic card refuses to increment, decrement or restore a block
        // that is not a value block.
        int value = le(mBlocks[blockNo]);
        if (operation == PosMifareCardReader.OPERATE_BLK_TYPE_ADD) {
            value += le(payload);
        } else if (operation == PosMifareCardReader.OPERATE_BLK_TYPE_SUBSTRACT) {
            value -= le(payload);
        } else if (operation != PosMifareCardReader.OPERATE_BLK_TYPE_TRANSFER) {
            return -1;
        }
        byte[] block = new byte[16];
        for (int i = 0; i < 4; i++) {
            block[i] = block[i + 8] = (byte) (value >> (8 * i));
            block[i + 4] = (byte) ~block[i];
        }
        block[12] = block[14] = (byte) destBlockNo;
        block[13] = block[15] = (byte) ~destBlockNo;
        mBlocks[destBlockNo] = block;
        return 0;
    }

    /** A Classic card has no ISO 14443-4 layer. */
    @Override
    public int transmitApdu(byte[] apdu, PosByteArray response) {
        return -1;
    }

    /**
     * Frames of PosMifareCardReader: [cmd, 0x91 or 0x90, 0, 0, n, n bytes] carries an ISO 14443-3
     * or -4 command, [0, 0x92, txFlag, bitNum, n, n bytes] raw bits. The card answers REQA/WUPA
     * (7 bits) with its ATQA and READ (0x30) of an authenticated block with the block.
     */
    @Override
    public int transmitRawCmd(byte[] cmd, PosByteArray response) {
        lastRawCmd = cmd;
        if (!mState.active() || cmd == null || cmd.length < 5 || (cmd[4] & 0xFF) != cmd.length - 5) {
            return -1;
        }
        int kind = cmd[1] & 0xFF;
        if (kind == 0x92 && cmd[0] == 0 && cmd[3] == 7 && cmd.length == 6 && (cmd[5] == 0x26 || cmd[5] == 0x52)) {
            return ReaderState.fill(response, ATQA.clone());
        }
        if (kind == 0x91 && cmd[0] == 0x30 && cmd.length == 6 && authed(cmd[5] & 0xFF)) {
            return read(0, cmd[5] & 0xFF, 16, response);
        }
        return -1;
    }

    @Override
    public int removeCard(int mode, int timeout) {
        return mState.removeCard();
    }

    @Override
    public int close(IBinder token) {
        return mState.close(token);
    }

    private boolean authed(int blockNo) {
        return mState.active() && blockNo >= 0 && blockNo < mBlocks.length && blockNo / 4 == mAuthSector;
    }

    private static int le(byte[] b) {
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }
}
