package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

/**
 * The code and block lists are lists of byte[] (aidl has no List<byte[]>, so they are plain Lists).
 */
interface IPosFelicaCardReaderImpl {
    int open(IBinder cb);
    /** Parameters travel flattened by PosParameters. */
    int setParameters(String params);
    String getParameters();
    int detect(in byte[] systemCode, int requestMode, int timeout);
    PosCardReaderInfo getCardReaderInfo();
    int requestService(in byte[] idm, in List requestServiceCodeList, out PosByteArray responseCodes);
    int readNoSecure(in byte[] idm, in List serviceCodeList, in List blockList, out PosByteArray responseCodes);
    int writeNoSecure(in byte[] idm, in List serviceCodeList, in List blockList, in List blockData, out PosByteArray responseCodes);
    int transmitCmd(in byte[] cmd, out PosByteArray responseCodes);
    int transmitRawCmd(in byte[] cmd, out PosByteArray response);
    int removeCard();
    int close(IBinder cb);
}
