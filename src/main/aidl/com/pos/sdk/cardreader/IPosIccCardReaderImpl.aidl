package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

interface IPosIccCardReaderImpl {
    int open(in byte[] params, IBinder cb);
    int detect();
    int reset();
    PosCardReaderInfo getCardReaderInfo();
    void setTransmitApduTimeout(long timeout);
    void setTransmitApduGetRspType(int type);
    int transmitApdu(in byte[] apduCmd, out PosByteArray apduRspData, out PosByteArray apduRspState);
    int close(IBinder cb);
    int setParameters(in byte[] params);
}
