package com.pos.sdk.accessory;

import com.pos.sdk.accessory.IPosAccessoryListener;
import com.pos.sdk.utils.PosByteArray;

/**
 * The terminal's accessory service ("com.pos.service.accessory"): clock, versions, LEDs, beep,
 * RF registers, factory flags, system information and the secure processors (SP). Methods that
 * answer with data fill an out PosByteArray and return 0 on success, less than 0 on error.
 */
interface IPosAccessoryService {
    void setDateTime(in byte[] dateTime);

    byte[] getDateTime();

    String getSpVersion();

    String getApVersion();

    String getSdkVersion();

    String getVersion(int version);

    void setLed(int led, boolean on);

    void setLedFlash(int color, int mode, int delay);

    void setBeep(boolean turnOn, int delay, int type);

    void setRFRegister(int type, int address, int value);

    int getRFRegister(in byte[] inputData, out PosByteArray outputData);

    int getAttackedLogs(in byte[] inputData, out PosByteArray outputData);

    int switchI2CInteractive(in byte[] inputData, out PosByteArray outputData);

    int transmitRawCmd(boolean twoByteRespLen, in byte[] inputData, out PosByteArray outputData);

    int getRFRegisterValue(int type, int address);

    int setFactoryFlag(int flag);

    int getFactoryFlag(int position);

    int clearFactoryFlag(int flag);

    int setRFRegisterRaw(in byte[] value);

    int setRFTempRegisterRaw(in byte[] rfTempRegValueRaw);

    int getRFTempRegisterValueRaw(in byte[] inputData, out PosByteArray outputData);

    int setParameters(in byte[] description, out PosByteArray outData);

    int setProperty(String key, String value);

    int getSystemInfo(in byte[] inputData, out PosByteArray outputData);

    int setScannerLed(boolean on);

    int openCashbox();

    String getSpVersionEx(int posIndex);

    int setParametersEx(int posIndex, in byte[] inputData, inout PosByteArray res);

    int transmitRawCmdEx(int posIndex, boolean twoBytesResLen, in byte[] inputData, out PosByteArray res);

    int setSpCmdTimeout(int posIndex, long ms);

    int setSpSystemInfo(int posIndex, in byte[] inputData);

    void registerListener(IPosAccessoryListener listener);

    void unregisterListener(IPosAccessoryListener listener);
}
