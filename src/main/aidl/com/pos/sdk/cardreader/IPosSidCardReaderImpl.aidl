package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

interface IPosSidCardReaderImpl {
    int open(IBinder cb);
    int detect();
    PosCardReaderInfo getCardReaderInfo();
    int transmitCmd(in byte[] commandApdu, out PosByteArray responseApdu);
    int transmitRawCmd(in byte[] commandApdu, out PosByteArray responseApdu);
    int removeCard(int timeout, int param);
    int close(IBinder cb);
    /** Parameters travel flattened by PosParameters. */
    int setParameters(String params);
    String getParameters();
}
