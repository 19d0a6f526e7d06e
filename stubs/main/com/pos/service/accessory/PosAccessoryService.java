/*
 * Stand-in for the terminal's accessory service ("com.pos.service.accessory"), which runs in the
 * terminal's system process and drives its clock, LEDs, beeper, RF front end and secure
 * processors (SP). It keeps the date/time, LEDs, beep, RF registers, factory flags, properties,
 * parameters and system information it is given and answers from them; the versions are this
 * terminal's. Each SP answers a raw command with the command's own bytes (a loopback), and the
 * answer is also reported to the registered listeners.
 */
package com.pos.service.accessory;

import android.os.RemoteException;

import com.pos.sdk.accessory.IPosAccessoryListener;
import com.pos.sdk.accessory.IPosAccessoryService;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.servicemanager.PosServiceManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PosAccessoryService extends IPosAccessoryService.Stub {
    private final int spCount = PosServiceManager.getDefault().getNumberOfSp();
    private final Map<Integer, String> versions = new HashMap<>();
    private final RegisterBank rfRegisters = new RegisterBank();
    private final RegisterBank rfTempRegisters = new RegisterBank();
    private final RegisterBank[] systemInfo = new RegisterBank[spCount];
    private final List<IPosAccessoryListener> listeners = new ArrayList<>();
    private byte[] dateTime;
    private int factoryFlags;

    /** Lit LEDs, bits of PosAccessoryManager.LED_*. */
    public int leds;
    /** Last flash asked for: color, mode, delay. */
    public int[] ledFlash;
    /** Last beep asked for: on (1/0), delay, type. */
    public int[] beep;
    public boolean scannerLed;
    public int cashboxOpenings;
    public byte[] parameters;
    public final Map<String, String> properties = new HashMap<>();
    /** Commands sent with setParametersEx, per SP index. */
    public final List<List<byte[]>> spParameters = new ArrayList<>();
    public final long[] spCmdTimeouts = new long[spCount];

    public PosAccessoryService() {
        versions.put(PosAccessoryManager.VERSION_TYPE_SP, "SP_V1.1.8");
        versions.put(PosAccessoryManager.VERSION_TYPE_AP, "AP_V2.0.37");
        versions.put(PosAccessoryManager.VERSION_TYPE_HW, "HW_V1.0");
        versions.put(PosAccessoryManager.VERSION_TYPE_SDK, "2.1.40_20200403");
        versions.put(PosAccessoryManager.VERSION_TYPE_PSN, "PSN20200403001");
        for (int i = 0; i < spCount; i++) {
            systemInfo[i] = new RegisterBank();
            // battery at 4000 mV, simple unlock
            systemInfo[i].load(PosTlv.constructTlvObject(PosAccessoryManager.SYSTEM_INFO_TAG_BATTERY_VOLTAGE, (short) 4000));
            systemInfo[i].load(PosTlv.constructTlvObject(PosAccessoryManager.SYSTEM_INFO_TAG_UNLOCK_MODE,
                    (byte) PosAccessoryManager.SYSTEM_UNLOCK_MODE_SIMPLE));
            spParameters.add(new ArrayList<byte[]>());
        }
    }

    @Override
    public void setDateTime(byte[] dateTime) {
        this.dateTime = dateTime == null ? null : dateTime.clone();
    }

    @Override
    public byte[] getDateTime() {
        return dateTime == null ? null : dateTime.clone();
    }

    @Override
    public String getSpVersion() {
        return getSpVersionEx(PosAccessoryManager.SP_INDEX_1);
    }

    @Override
    public String getApVersion() {
        return getVersion(PosAccessoryManager.VERSION_TYPE_AP);
    }

    @Override
    public String getSdkVersion() {
        return getVersion(PosAccessoryManager.VERSION_TYPE_SDK);
    }

    @Override
    public String getVersion(int version) {
        return versions.get(version);
    }

    @Override
    public String getSpVersionEx(int posIndex) {
        if (!isSp(posIndex)) {
            return null;
        }
        return posIndex == 0 ? getVersion(PosAccessoryManager.VERSION_TYPE_SP) : "SP" + (posIndex + 1) + "_V1.0.3";
    }

    @Override
    public void setLed(int led, boolean on) {
        leds = on ? leds | led : leds & ~led;
    }

    @Override
    public void setLedFlash(int color, int mode, int delay) {
        ledFlash = new int[] {color, mode, delay};
    }

    @Override
    public void setBeep(boolean turnOn, int delay, int type) {
        beep = new int[] {turnOn ? 1 : 0, delay, type};
    }

    @Override
    public void setRFRegister(int type, int address, int value) {
        rfRegisters.put(type, new byte[] {(byte) address, (byte) value});
    }

    @Override
    public int getRFRegisterValue(int type, int address) {
        return rfRegisters.pairValue(type, address);
    }

    @Override
    public int getRFRegister(byte[] inputData, PosByteArray outputData) {
        return answer(rfRegisters.toTlv(), outputData);
    }

    @Override
    public int setRFRegisterRaw(byte[] value) {
        return rfRegisters.load(value);
    }

    @Override
    public int setRFTempRegisterRaw(byte[] rfTempRegValueRaw) {
        return rfTempRegisters.load(rfTempRegValueRaw);
    }

    @Override
    public int getRFTempRegisterValueRaw(byte[] inputData, PosByteArray outputData) {
        return answer(rfTempRegisters.toTlv(), outputData);
    }

    /** No attack has been logged on this terminal. */
    @Override
    public int getAttackedLogs(byte[] inputData, PosByteArray outputData) {
        return answer(new byte[0], outputData);
    }

    /** This terminal has no I2C switch. */
    @Override
    public int switchI2CInteractive(byte[] inputData, PosByteArray outputData) {
        return -1;
    }

    @Override
    public int setFactoryFlag(int flag) {
        factoryFlags |= flag;
        return 0;
    }

    @Override
    public int getFactoryFlag(int position) {
        return (factoryFlags >>> position) & 1;
    }

    @Override
    public int clearFactoryFlag(int flag) {
        factoryFlags &= ~flag;
        return 0;
    }

    @Override
    public int setParameters(byte[] description, PosByteArray outData) {
        parameters = description;
        return 0;
    }

    @Override
    public int setParametersEx(int posIndex, byte[] inputData, PosByteArray res) {
        if (!isSp(posIndex) || inputData == null) {
            return -1;
        }
        spParameters.get(posIndex).add(inputData.clone());
        return 0;
    }

    @Override
    public int setProperty(String key, String value) {
        if (key == null) {
            return -1;
        }
        properties.put(key, value);
        return 0;
    }

    @Override
    public int getSystemInfo(byte[] inputData, PosByteArray outputData) {
        return answer(systemInfo[PosAccessoryManager.SP_INDEX_1].toTlv(), outputData);
    }

    @Override
    public int setSpSystemInfo(int posIndex, byte[] inputData) {
        return isSp(posIndex) ? systemInfo[posIndex].load(inputData) : -1;
    }

    @Override
    public int setSpCmdTimeout(int posIndex, long ms) {
        if (!isSp(posIndex)) {
            return -1;
        }
        spCmdTimeouts[posIndex] = ms;
        return 0;
    }

    @Override
    public int setScannerLed(boolean on) {
        scannerLed = on;
        return 0;
    }

    @Override
    public int openCashbox() {
        cashboxOpenings++;
        return 0;
    }

    @Override
    public int transmitRawCmd(boolean twoByteRespLen, byte[] inputData, PosByteArray outputData) {
        return transmitRawCmdEx(PosAccessoryManager.SP_INDEX_1, twoByteRespLen, inputData, outputData);
    }

    @Override
    public int transmitRawCmdEx(int posIndex, boolean twoBytesResLen, byte[] inputData, PosByteArray res) {
        if (!isSp(posIndex) || inputData == null) {
            return -1;
        }
        byte[] response = inputData.clone();
        answer(response, res);
        synchronized (listeners) {
            for (IPosAccessoryListener listener : listeners) {
                try {
                    listener.onTransmitRawCmdRet(response);
                } catch (RemoteException e) {
                    // the client is gone
                }
            }
        }
        return 0;
    }

    @Override
    public void registerListener(IPosAccessoryListener listener) {
        synchronized (listeners) {
            if (listener != null && indexOf(listener) < 0) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void unregisterListener(IPosAccessoryListener listener) {
        synchronized (listeners) {
            int i = listener == null ? -1 : indexOf(listener);
            if (i >= 0) {
                listeners.remove(i);
            }
        }
    }

    private int indexOf(IPosAccessoryListener listener) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).asBinder() == listener.asBinder()) {
                return i;
            }
        }
        return -1;
    }

    private boolean isSp(int posIndex) {
        return posIndex >= 0 && posIndex < spCount;
    }

    private static int answer(byte[] data, PosByteArray out) {
        if (out != null) {
            out.buffer = data;
            out.len = data.length;
        }
        return 0;
    }

    /**
     * Registers as TLV objects by tag. The value of a type A, B or F register object is a list of
     * (address, value) byte pairs, and a new pair replaces the one with its address; any other
     * object replaces the one with its tag.
     */
    private static class RegisterBank {
        private final Map<Integer, byte[]> objects = new TreeMap<>();

        int load(byte[] tlvData) {
            if (tlvData == null) {
                return -1;
            }
            PosTlv tlv = new PosTlv(tlvData);
            if (!tlv.isValidObject()) {
                return -1;
            }
            while (tlv.isValidObject()) {
                put(tlv.getTag(), tlv.getData());
                tlv.nextObject();
            }
            return 0;
        }

        void put(int tag, byte[] data) {
            byte[] old = objects.get(tag);
            if (old != null && isPairType(tag)) {
                byte[] merged = Arrays.copyOf(old, old.length + data.length);
                int len = old.length;
                for (int i = 0; i + 1 < data.length; i += 2) {
                    int at = pairIndex(merged, len, data[i]);
                    if (at < 0) {
                        at = len;
                        len += 2;
                        merged[at] = data[i];
                    }
                    merged[at + 1] = data[i + 1];
                }
                data = Arrays.copyOf(merged, len);
            }
            objects.put(tag, data);
        }

        int pairValue(int tag, int address) {
            byte[] data = objects.get(tag);
            int at = data == null ? -1 : pairIndex(data, data.length, (byte) address);
            return at < 0 ? -1 : data[at + 1] & 0xFF;
        }

        byte[] toTlv() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<Integer, byte[]> e : objects.entrySet()) {
                byte[] object = PosTlv.constructTlvObject(e.getKey(), e.getValue());
                out.write(object, 0, object.length);
            }
            return out.toByteArray();
        }

        private static boolean isPairType(int tag) {
            return tag == PosAccessoryManager.RF_REGISTER_TYPE_A || tag == PosAccessoryManager.RF_REGISTER_TYPE_B
                    || tag == PosAccessoryManager.RF_REGISTER_TYPE_F;
        }

        private static int pairIndex(byte[] data, int len, byte address) {
            for (int i = 0; i + 1 < len; i += 2) {
                if (data[i] == address) {
                    return i;
                }
            }
            return -1;
        }
    }
}
