package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

interface IPosPsamCardReaderImpl {
    int getNumberOfSlots();
    int open(int slot, in byte[] tlv, IBinder cb);
    int detect();
    int reset();
    PosCardReaderInfo getCardReaderInfo();
    void setTransmitApduTimeout(long msec);
    void setTransmitApduGetRspType(int type);
    int transmitApdu(in byte[] apdu, out PosByteArray apduRsp, out PosByteArray sr);
    int close(IBinder cb);
    int switchSlot(int slot, in byte[] tlv);
}
