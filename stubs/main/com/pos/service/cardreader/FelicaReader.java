// Stand-in for the terminal's card reader service ("com.pos.service.cardreader").
package com.pos.service.cardreader;

import android.os.IBinder;

import com.pos.sdk.cardreader.IPosFelicaCardReaderImpl;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;
import java.util.List;

/**
 * The FeliCa reader with a card of system code
 * 00 03 in the field. The card has one service, 0x0009 (read/write without encryption), of 8
 * blocks of 16 bytes. Service codes travel little-endian; a block list element is
 * [0x80 | service index, block] or [service index, block low, block high]. Parameters set are kept
 * and given back by getParameters.
 */
public class FelicaReader extends IPosFelicaCardReaderImpl.Stub {
    private static final byte[] IDM = {0x01, 0x2E, 0x3C, 0x4D, 0x5E, 0x6F, 0x70, (byte) 0x81};
    private static final byte[] PMM = {0x03, 0x01, 0x4B, 0x02, 0x4F, 0x49, (byte) 0x93, (byte) 0xFF};
    private static final byte[] SYSTEM_CODE = {0x00, 0x03};
    private static final byte[] SERVICE = {0x09, 0x00};

    private final ReaderState mState = new ReaderState();
    private final byte[][] mBlocks = new byte[8][16];

    @Override
    public int open(IBinder cb) {
        return mState.open(cb);
    }

    @Override
    public int setParameters(String params) {
        return mState.setParameters(params);
    }

    @Override
    public String getParameters() {
        return mState.getParameters();
    }

    /** A system code byte of FF matches any. */
    @Override
    public int detect(byte[] systemCode, int requestMode, int timeout) {
        if (systemCode == null || systemCode.length != 2) {
            return -1;
        }
        for (int i = 0; i < 2; i++) {
            if (systemCode[i] != (byte) 0xFF && systemCode[i] != SYSTEM_CODE[i]) {
                return -1;
            }
        }
        return mState.detect();
    }

    @Override
    public PosCardReaderInfo getCardReaderInfo() {
        if (!mState.active()) {
            return null;
        }
        return ReaderState.info(PosCardReaderManager.CARDREADER_TYPE_FELICA,
                PosCardReaderManager.CARDREADER_PICC_CARD_TYPE_FELICA, 0, IDM, PMM);
    }

    /** The key version of each node: 00 00 for the card's service, FF FF for one it lacks. */
    @Override
    public int requestService(byte[] idm, List requestServiceCodeList, PosByteArray responseCodes) {
        if (!card(idm) || requestServiceCodeList == null) {
            return -1;
        }
        byte[] out = new byte[requestServiceCodeList.size() * 2];
        for (int i = 0; i < requestServiceCodeList.size(); i++) {
            byte version = Arrays.equals((byte[]) requestServiceCodeList.get(i), SERVICE) ? 0 : (byte) 0xFF;
            out[2 * i] = out[2 * i + 1] = version;
        }
        return ReaderState.fill(responseCodes, out);
    }

    /** Status flags 00 00, the block count, then the blocks. */
    @Override
    public int readNoSecure(byte[] idm, List serviceCodeList, List blockList, PosByteArray responseCodes) {
        if (!card(idm) || blockList == null) {
            return -1;
        }
        byte[] out = new byte[3 + 16 * blockList.size()];
        out[2] = (byte) blockList.size();
        for (int i = 0; i < blockList.size(); i++) {
            int block = block(serviceCodeList, (byte[]) blockList.get(i));
            if (block < 0) {
                return -1;
            }
            System.arraycopy(mBlocks[block], 0, out, 3 + 16 * i, 16);
        }
        return ReaderState.fill(responseCodes, out);
    }

    /** Status flags 00 00. */
    @Override
    public int writeNoSecure(byte[] idm, List serviceCodeList, List blockList, List blockData, PosByteArray responseCodes) {
        if (!card(idm) || blockList == null || blockData == null || blockData.size() != blockList.size()) {
            return -1;
        }
        for (int i = 0; i < blockList.size(); i++) {
            byte[] data = (byte[]) blockData.get(i);
            if (block(serviceCodeList, (byte[]) blockList.get(i)) < 0 || data == null || data.length != 16) {
                return -1;
            }
        }
        for (int i = 0; i < blockList.size(); i++) {
            mBlocks[block(serviceCodeList, (byte[]) blockList.get(i))] = ((byte[]) blockData.get(i)).clone();
        }
        return ReaderState.fill(responseCodes, new byte[2]);
    }

    /** Request Response: [04, IDm] is answered [05, IDm, mode 00]. */
    @Override
    public int transmitCmd(byte[] cmd, PosByteArray responseCodes) {
        if (cmd == null || cmd.length != 9 || cmd[0] != 0x04 || !card(Arrays.copyOfRange(cmd, 1, 9))) {
            return -1;
        }
        byte[] out = new byte[10];
        out[0] = 0x05;
        System.arraycopy(IDM, 0, out, 1, IDM.length);
        return ReaderState.fill(responseCodes, out);
    }

    /** A command packet with its length byte first; the answer has its length byte too. */
    @Override
    public int transmitRawCmd(byte[] cmd, PosByteArray response) {
        PosByteArray rsp = new PosByteArray();
        if (cmd == null || cmd.length < 1 || (cmd[0] & 0xFF) != cmd.length
                || transmitCmd(Arrays.copyOfRange(cmd, 1, cmd.length), rsp) != 0) {
            return -1;
        }
        byte[] out = new byte[rsp.len + 1];
        out[0] = (byte) out.length;
        System.arraycopy(rsp.buffer, 0, out, 1, rsp.len);
        return ReaderState.fill(response, out);
    }

    @Override
    public int removeCard() {
        return mState.removeCard();
    }

    @Override
    public int close(IBinder cb) {
        return mState.close(cb);
    }

    private boolean card(byte[] idm) {
        return mState.active() && Arrays.equals(idm, IDM);
    }

    /** The block number an element addresses, or -1 when not a block of the card's service. */
    private int block(List serviceCodeList, byte[] element) {
        if (element == null || element.length < 2 || element.length != ((element[0] & 0x80) != 0 ? 2 : 3) || serviceCodeList == null) {
            return -1;
        }
        int service = element[0] & 0x0F;
        int block = element.length == 2 ? element[1] & 0xFF : (element[1] & 0xFF) | (element[2] & 0xFF) << 8;
        if (service >= serviceCodeList.size() || !Arrays.equals((byte[]) serviceCodeList.get(service), SERVICE)
                || block >= mBlocks.length) {
            return -1;
        }
        return block;
    }
}
