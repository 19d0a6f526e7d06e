package com.pos.sdk.cardreader;

import com.pos.sdk.utils.PosByteArray;

interface IPosMemoryCardReaderImpl {
    int getSupportCardType();
    boolean isSupportCardType(int cardType);
    /** atr is inout because the callers pass null when they do not want the ATR. */
    int open(int cardType, inout PosByteArray atr, IBinder cb);
    int close(IBinder cb);
    int read(int cardType, int opFlag, int address, int length, int zone, int lsb, out PosByteArray data);
    int write(int cardType, int len, int address, int zone, int msb, in byte[] data);
    int verify(int cardType, int address, int zone, int lsb, in byte[] pin);
    int update(int cardType, int address, int zone, int lsb, in byte[] newPin);
    int pac(int cardType, int zone, int address, int lsb, out PosByteArray pac);
    int status();
    int transmitRawCmd(in byte[] sendData, out PosByteArray recvData);
}
