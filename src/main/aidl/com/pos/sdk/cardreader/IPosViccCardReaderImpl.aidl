package com.pos.sdk.cardreader;

import com.pos.sdk.utils.PosByteArray;

interface IPosViccCardReaderImpl {
    int open(IBinder cb);
    int inventory(int mode, int uids, out PosByteArray outData);
    int quiet(int mode, in byte[] uid);
    int readBlock(int mode, in byte[] uid, int number, boolean isRead, out PosByteArray data);
    int writeBlock(int mode, in byte[] uid, int number, in byte[] data);
    int lockBlock(int mode, in byte[] uid, int number);
    int readMultiBlock(int mode, in byte[] uid, int number, int blocks, boolean isRead, out PosByteArray outData);
    int writeMultiBlock(int mode, in byte[] uid, int first, int len, in byte[] data);
    int select(int mode, in byte[] uid);
    int reset(int mode, in byte[] uid);
    int writeAFI(int mode, in byte[] uid, int afi);
    int lockAFI(int mode, in byte[] uid);
    int writeDSFID(int mode, in byte[] uid, int dsfid);
    int lockDSFID(int mode, in byte[] uid);
    int getSystemInfo(int mode, in byte[] uid, out PosByteArray info);
    int getMultiBlockSecurityStatus(int mode, in byte[] uid, int index, int len, out PosByteArray status);
    int transmitRawCmd(int mode, in byte[] cmd, out PosByteArray resp);
    int close(IBinder cb);
}
