package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

interface IPosPiccCardReaderImpl {
    int open(IBinder cb);
    int detect(String cardType);
    PosCardReaderInfo getCardReaderInfo();
    int transmitApdu(in byte[] apduCmd, out PosByteArray rspApdu, out PosByteArray sw);
    int transmitRawCmd(in byte[] cmd, out PosByteArray rspData);
    int getCurrentOperation();
    int removeCard(int time, int cycle);
    int close(IBinder cb);
}
