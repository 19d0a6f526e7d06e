package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;

interface IPosMagCardReaderImpl {
    int open(int type, int param1, int param2, IBinder cb);
    int detect();
    PosCardReaderInfo getCardReaderInfo();
    byte[] getTraceData(int index);
    int close(IBinder cb);
}
