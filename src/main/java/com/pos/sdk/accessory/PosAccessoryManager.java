/*
 * Gives the app one shared client for the accessory service registered as
 * "com.pos.service.accessory", covering LEDs, beeper, clock, version strings, RF and SP registers,
 * factory flags, cash box and raw commands. Almost every public method looks up the binder on
 * demand and forwards its arguments unchanged. It turns a RemoteException into a printed stack
 * trace and a fallback of -1 or null. Some helpers first build TLV payloads with PosTlv, or parse
 * TLV replies, around that remote call. Service events arrive in a binder stub on a binder thread
 * and are posted to a Handler, which calls each registered EventListener on its looper; the
 * listener list shared by both sides is guarded by locking on the list itself.
 */
package com.pos.sdk.accessory;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;
import com.pos.sdk.servicemanager.PosServiceManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;
import com.pos.sdk.utils.PosUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Singleton: the private constructor and the eagerly built mInstance make every caller in the
 * process share one listener list and one Handler.
 */
public class PosAccessoryManager {
    
    /**
     * Log tag, also passed to PosUtils.checkVersion in getSpVersion.
     */
    private static final String TAG = "PosAccessoryManager";
    /**
     * Read once at class load; it gates only the debug log lines in registration and event
     * delivery.
     */
    private static final boolean DEBUG = PosConstants.DEBUG;
    
    /**
     * The four LED constants are distinct single bits, 0x80, 0x40, 0x20 and 0x10, so none overlaps
     * another.
     */
    public static final int LED_RED = 0x01 << 7;
    public static final int LED_YELLOW = 0x01 << 6;
    public static final int LED_GREEN = 0x01 << 5;
    public static final int LED_BLUE = 0x01 << 4;
    
    /**
     * setRFTempRegister sends hex types A, B and F as a packed address and value pair, and
     * getRFTempRegisterValue reads them back as a list of address and value byte pairs; ISO15693
     * takes the default path in both.
     */
    public static final int RF_REGISTER_TYPE_A = 0x3D;
    public static final int RF_REGISTER_TYPE_B = 0x3E;
    public static final int RF_REGISTER_TYPE_F = 0x40;
    public static final int RF_REGISTER_TYPE_ISO15693 = 0x41;
    
    /**
     * From here on the RF types carry a value with no address: setRFTempRegister sends the OCCV,
     * MICV, sensitivity and antenna-gain types as one byte and all the others as a full int.
     */
    public static final int RF_REGISTER_TYPE_M1_OCCV = 50;
    public static final int RF_REGISTER_TYPE_A_OCCV = 49;
    public static final int RF_REGISTER_TYPE_A_MICV = 51;
    public static final int RF_REGISTER_TYPE_B_MICV = 52;
    public static final int RF_REGISTER_TYPE_F_MICV = 53;
    /**
     * Falls in the full-int group in setRFTempRegister, unlike the one-byte types listed around
     * it.
     */
    public static final int RF_REGISTER_CACHE_BUF_SIZE = 54;
    public static final int RF_REGISTER_TYPE_A_SENSITIVITY = 55;
    public static final int RF_REGISTER_TYPE_B_SENSITIVITY = 56;
    public static final int RF_REGISTER_TYPE_F_SENSITIVITY = 57;
    public static final int RF_REGISTER_TYPE_A_ANTENNA_GAIN = 58;
    public static final int RF_REGISTER_TYPE_B_ANTENNA_GAIN = 59;
    public static final int RF_REGISTER_TYPE_F_ANTENNA_GAIN = 60;
    public static final int RF_REGISTER_PERMIT_TYPE_FOR_DETECT = 63;
    public static final int RF_REGISTER_ADDR = 39;
    public static final int RF_REGISTER_TYPE_A_MODULATION_SOURCE = 74;
    public static final int RF_REGISTER_TYPE_B_MODULATION_SOURCE = 75;
    public static final int RF_REGISTER_TYPE_F_MODULATION_SOURCE = 76;
    public static final int RF_REGISTER_TYPE_A_MODULATION_TABLE = 77;
    public static final int RF_REGISTER_TYPE_B_MODULATION_TABLE = 78;
    public static final int RF_REGISTER_TYPE_F_MODULATION_TABLE = 79;
    public static final int RF_REGISTER_DIGITAL_TEST = 80;
    public static final int RF_REGISTER_CARRIER_ON = 81;
    public static final int RF_REGISTER_CARRIER_OFF = 82;
    public static final int RF_REGISTER_CARRIER_RESET = 83;
    public static final int RF_REGISTER_WUPA = 84;
    public static final int RF_REGISTER_WUPB = 85;
    public static final int RF_REGISTER_POLLING = 86;
    public static final int RF_REGISTER_ACTIVE = 87;
    public static final int RF_REGISTER_TRANSAC_A = 88;
    public static final int RF_REGISTER_TRANSAC_B = 89;
    
    /** SP Version type: SP. */
    public static final int VERSION_TYPE_SP = 0x01;
    /** SP Version type: MP. */
    public static final int VERSION_TYPE_MP = 0x02;
    /** SP Version type: AP. */
    public static final int VERSION_TYPE_AP = 0x03;
    /** SP Version type: HW. */
    public static final int VERSION_TYPE_HW = 0x04;
    /** SP Version type: SDK. */
    public static final int VERSION_TYPE_SDK = 0x05;
    /** SP Version type: PSN. */
    public static final int VERSION_TYPE_PSN = 0x06;
    /** SP Version type: DSN. */
    public static final int VERSION_TYPE_DSN = 0x07;
    /** SP Version type: DSN2. */
    public static final int VERSION_TYPE_DSN2 = 0x08;
    /** SP Version type: Kernel. */
    public static final int VERSION_TYPE_KERNEL = 0x09;
    /** SP Version type: FlashID. */
    public static final int VERSION_TYPE_FLASHID = 0x0A;
    /** SP Version type: CustomerName. */
    public static final int VERSION_TYPE_CUSTOMER_NAME = 0x0B;
    /** SP Version type: CustomerSubName. */
    public static final int VERSION_TYPE_CUSTOMER_SUBNAME = 0x0C;
    
    /** External type: Base. */
    public static final int VERSION_TYPE_EXTERNAL_BASE = 0xFF00;

    /** First SP index. */
    public static final int SP_INDEX_1 = 0x00;
    /** Second SP index. */
    public static final int SP_INDEX_2 = 0x01;
    
    /**
     * TLV tags for system info. getSystemInfo(int, PosByteArray) searches the reply for one of
     * them, and the setSp helpers build requests with them, nesting the 0x44 ICC object inside the
     * 0xA2 system-info object.
     */
    public static final int SYSTEM_INFO_TAG_BATTERY_VOLTAGE = 0xA1;
    public static final int SYSTEM_INFO_TAG_SYSTEM_INFO = 0xA2;
    public static final int SYSTEM_INFO_TAG_SYSTEM_INFO_ICC = 0x44;
    public static final int SYSTEM_INFO_TAG_UNLOCK_MODE= 0xA3;
    
    /** Unknow. */
    public static final int SYSTEM_ICC_MODULE_TYPE_UNKNOW = 0x00;
    /** Slot none. */
    public static final int SYSTEM_ICC_MODULE_TYPE_NONE = 0x01;
    /** Slot TDA8023. */
    public static final int SYSTEM_ICC_MODULE_TYPE_TDA8023 = 0x02;
    /** Slot NCN8025. */
    public static final int SYSTEM_ICC_MODULE_TYPE_NCN8025 = 0x03;
    /** Slot THM38034. */
    public static final int SYSTEM_ICC_MODULE_TYPE_THM38034 = 0x04;

    /** Simple unlock. */
    public static final int SYSTEM_UNLOCK_MODE_SIMPLE = 0x01;
    /** OR unlock. */
    public static final int SYSTEM_UNLOCK_MODE_AL_OR_AR = 0x02;
    /** AL, AR both unlock. */
    public static final int SYSTEM_UNLOCK_MODE_AL_AND_AR = 0x05;
    /** Only AR unlock. */
    public static final int SYSTEM_UNLOCK_MODE_AR = 0x04;
    /** Only AL unlock. */
    public static final int SYSTEM_UNLOCK_MODE_AL = 0x03;
    
    /*
     * Accessory ListenerNotify Event definition 
     */
    private static final int ACCESSORY_MSG_ONINFO = 1;
    /**
     * Message codes that AccessoryListener uses to post events and EventHandler uses to choose
     * which EventListener method to call.
     */
    private static final int ACCESSORY_MSG_ONERROR = 2;
    private static final int ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET = 3;
    
    /**
     * Created eagerly when the class is initialised, so the constructor runs on whichever thread
     * first touches the class and takes that thread's Looper if it has one.
     */
    private static PosAccessoryManager mInstance = new PosAccessoryManager();
    
    /**
     * Local subscribers. The list object is also the lock used by registration and by
     * EventHandler, and it holds no duplicates because registerListener checks contains first.
     */
    private ArrayList<EventListener> mListeners = new ArrayList<EventListener>();
    /**
     * One binder stub shared by all local listeners; only this object is handed to the service,
     * however many entries mListeners has.
     */
    private AccessoryListener mAccessoryListener;
    /**
     * Null when no looper was found at construction, and then AccessoryListener drops every event.
     */
    private EventHandler mEventHandler;
    
    /**
     * Interface definition of the callback of accessory event listener.
     * @see #registerListener(EventListener)
     * @see #unregisterListener(EventListener)
     * */
    public interface EventListener {
        /**
         * Indicate some information from PosAccessoryService.
         * @param manager The PosAccessoryManager instance.
         * @param what The message type.
         * @param data The pass data.
         * */
        public void onInfo(PosAccessoryManager manager, int what, int data);
        /**
         * Indicate accessory's error message.
         * @param manager The PosAccessoryManager instance.
         * @param what The error message.
         * @param data The pass data.
         * */
        public void onError(PosAccessoryManager manager, int what, int data);
        /**
         * Indicate return 'transmitRawCmd(...)''s status when PosAccessoryService transmit raw cmd complete.
         * @param manager The PosAccessoryManager instance.
         * @param data The transmitRawCmd return data.
         * @see #transmitRawCmd(boolean, byte[], PosByteArray)
         * */
        public void onTransmitRawCmdRet(PosAccessoryManager manager, byte[] data);
    }

    /**
     * Accessory status event listener implement in Binder thread and call
     * to the EventListener instances in notify thread with the callback
     * method, so the callback method should used to Handler to update 
     * UI. 
     * */
    private class AccessoryListener extends IPosAccessoryListener.Stub {

        /**
         * Runs on a binder thread and packs what and data into arg1 and arg2 so EventHandler can
         * replay them on its looper.
         */
        @Override
        public void onInfo(int what, int data) {
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(ACCESSORY_MSG_ONINFO, what, data));
            }
        }

        /**
         * Same hand-off as onInfo, under the error message code.
         */
        @Override
        public void onError(int what, int data) {
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(ACCESSORY_MSG_ONERROR, what, data));
            }
        }

        /**
         * The array travels as the message object, so every listener later receives the same array
         * instance and a change made by one listener is seen by the next.
         */
        @Override
        public void onTransmitRawCmdRet(byte[] result) {
            if (mEventHandler != null) {
                mEventHandler.sendMessage(mEventHandler.obtainMessage(ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET, result));
            }
        }

    }
    
    /**
     * EventHandler implement Handler and call to the EventListener 
     * instances in EventHandler thread, so if EventListener instance
     * do something in the callback function it's means that in the 
     * EventHandler thread context.
     * */
    private class EventHandler extends Handler {
        /**
         * Passed as the manager argument of every callback; it is the singleton, because only the
         * constructor creates this handler.
         */
        private PosAccessoryManager mAccessoryManager;
        public EventHandler(PosAccessoryManager manager, Looper looper) {
            super(looper);
            mAccessoryManager = manager;
        }
        
        @Override
        public void handleMessage(Message msg) {
            // Message codes not listed here fall through the switch and are ignored.
            switch (msg.what) {
            case ACCESSORY_MSG_ONINFO:
                // Holding the lock makes registerListener and unregisterListener on other threads
                // wait until every listener has been called. The copy lets a listener register or
                // unregister from inside its own callback on this thread, since the lock is
                // reentrant, without disturbing the loop.
                synchronized (mListeners) {
                    for (EventListener listener: new ArrayList<EventListener>(mListeners)) {
                        // Each call is guarded on its own, so a listener that throws is logged and
                        // the rest still get the event.
                        try {
                            if (DEBUG) {
                                PosLog.d(TAG, "onInfo listener= " + listener 
                                        + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
                            }
                            listener.onInfo(mAccessoryManager, msg.arg1, msg.arg2);
                        } catch (Exception exception) {
                            PosLog.e(TAG, "Listener for onInfo failed", exception);
                        }
                    }
                }
                break;
            // Same delivery pattern as onInfo, with the service's error code in arg1 and its data
            // in arg2.
            case ACCESSORY_MSG_ONERROR:
                synchronized (mListeners) {
                    for (EventListener listener: new ArrayList<EventListener>(mListeners)) {
                        try {
                            if (DEBUG) {
                                PosLog.d(TAG, "onError listener= " + listener
                                        + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
                            }
                            listener.onError(mAccessoryManager, msg.arg1, msg.arg2);
                        } catch (Exception exception) {
                            PosLog.e(TAG, "Listener for onError failed", exception);
                        }
                    }
                }
                break;
            // msg.obj holds the byte array posted by AccessoryListener.onTransmitRawCmdRet.
            case ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET:
                synchronized (mListeners) {
                    for (EventListener listener: new ArrayList<EventListener>(mListeners)) {
                        try {
                            if(DEBUG) {
                                PosLog.d(TAG, "onTransmitRawCmdRet listener= " + listener);
                            }
                            listener.onTransmitRawCmdRet(mAccessoryManager, (byte[]) msg.obj);
                        } catch (Exception exception) {
                            PosLog.e(TAG, "Listener for onTransmitRawCmdRet failed", exception);
                        }
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Returns the instance built at class initialisation; there is no lazy creation, so this is
     * never null.
     */
    public static  PosAccessoryManager getDefault() {
        return mInstance;
    }
    
    private PosAccessoryManager() {
        // Prefers the current thread's looper, so callbacks arrive on the thread that first loaded
        // this class, and otherwise uses the main thread's.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                mEventHandler = new EventHandler(this, looper);
            } else {
                mEventHandler = null;
            }
        }
        // Built here, but handed to the service only when registerListener adds a listener.
        mAccessoryListener = new AccessoryListener();
    }
    
    /**
     * Looks the service up by name on every call instead of caching it, so each request uses the
     * binder registered at that moment.
     */
    private IPosAccessoryService getService() {
        final IBinder service = ServiceManager.getService("com.pos.service.accessory");
        return IPosAccessoryService.Stub.asInterface(service);
    }
    
    /**
     * The bytes are forwarded as given, and a remote failure is only printed, with nothing
     * returned to the caller.
     */
    public void setDateTime(byte[] dateTime) {
        try {
            getService().setDateTime(dateTime);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }
    
    /**
     * Null when the remote call fails.
     */
    public byte[] getDateTime() {
        byte[] result = null;
        try {
            result = getService().getDateTime();
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    /**
     * Unlike the other version getters, this one runs PosUtils.checkVersion with this class's tag
     * before asking the service.
     */
    public String getSpVersion() {
        String result = null;
        try {
            PosUtils.checkVersion(TAG);
            result = getService().getSpVersion();
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    public String getApVersion() {
        String result = null;
        try {
            result = getService().getApVersion();
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    public String getSdkVersion() {
        String result = null;
        try {
            result = getService().getSdkVersion();
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    /**
     * Forwards the selector untouched and returns null when the remote call fails.
     */
    public String getVersion(int version) {
        String result = null;
        try {
            result = getService().getVersion(version);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    /**
     * led and on reach the service unchanged; nothing here checks that led is one of the LED bits.
     */
    public void setLed(int led, boolean on) {
        try {
            getService().setLed(led, on);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }
    
    public void setLedFlash(int color, int mode, int delay) {
        try {
            getService().setLedFlash(color, mode, delay);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }
    
    public void setBeep(boolean turnOn, int delay, int type) {
        try {
            getService().setBeep(turnOn, delay, type);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }
    
    /**
     * Writes through the service in one call, whereas setRFTempRegister builds a TLV payload and
     * goes through setRFTempRegisterRaw.
     */
    public void setRFRegister(int type, int address, int value) {
        try {
            getService().setRFRegister(type, address, value);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }
    
    /**
     * As in the other int-returning wrappers, -1 means the remote call threw, any other value is
     * the service's own code, and outputData is filled by the service.
     */
    public int getRFRegister(byte[] inputData, PosByteArray outputData) {
        int result = -1;
        try {
            result = getService().getRFRegister(inputData, outputData);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    public int getAttackedLogs(byte[] inputData, PosByteArray outputData) {
        int result = -1;
        try {
            result = getService().getAttackedLogs(inputData, outputData);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    public int switchI2CInteractive(byte[] inputData, PosByteArray outputData) {
        int result = -1;
        try {
            result = getService().switchI2CInteractive(inputData, outputData);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    /**
     * Synchronous form; the service reports raw-command results asynchronously through
     * EventListener.onTransmitRawCmdRet.
     */
    public int transmitRawCmd(boolean twoByteRespLen, byte[] inputData, PosByteArray outputData) {
        int result = -1;
        try {
            result = getService().transmitRawCmd(twoByteRespLen, inputData, outputData);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    /**
     * Reads one register through the service, whereas getRFTempRegisterValue fetches the whole
     * temporary table and parses it locally.
     */
    public int getRFRegisterValue(int type, int address) {
        int result = -1;
        try {
            result = getService().getRFRegisterValue(type, address);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    public int setFactoryFlag(int flag) {
        int result = -1;
        try {
            result = getService().setFactoryFlag(flag);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    public int getFactoryFlag(int position) {
        int result = -1;
        try {
            result = getService().getFactoryFlag(position);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    public int clearFactoryFlag(int flag) {
        int result = -1;
        try {
            result = getService().clearFactoryFlag(flag);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    public int setRFRegisterRaw(byte[] value) {
        int result = -1;
        try {
            result = getService().setRFRegisterRaw(value);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    /**
     * Receives the TLV built by setRFTempRegister, or a payload the caller encoded itself.
     */
    public int setRFTempRegisterRaw(byte[] rfTempRegValueRaw) {
        int result = -1;
        try {
            result = getService().setRFTempRegisterRaw(rfTempRegValueRaw);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    /**
     * getRFTempRegisterValue skips this wrapper and calls the service's method directly with null
     * input to fetch the whole table.
     */
    public int getRFTempRegisterValueRaw(byte[] inputData, PosByteArray outputData) {
        int result = -1;
        try {
            result = getService().getRFTempRegisterValueRaw(inputData, outputData);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    public int setParameters(byte[] description, PosByteArray outData) {
        int result = -1;
        try {
            result = getService().setParameters(description, outData);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }

    public int setProperty(String key, String value) {
        int result = -1;
        try {
            result = getService().setProperty(key, value);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches the full system-info reply and extracts the data of one tag. value must be non-null
     * because the match is copied into it; a null value returns -1 before any remote call.
     */
    public int getSystemInfo(int name, PosByteArray value) {
        int result = -1;
        if (value == null) {
            PosLog.e(TAG, "getSystemInfo:: invalid parameters!");
            return result;
        }
        // A separate buffer, so the caller's value is written only when the wanted tag is found.
        PosByteArray values = new PosByteArray();
        // An empty request asks the byte-array overload for the service's complete reply.
        result = getSystemInfo(new byte[] {}, values);
        // A failed call or an empty reply returns the service's code unchanged and leaves value as
        // the caller passed it.
        if (result != 0 || values.buffer == null) {
            return result;
        }
        PosTlv tlv = new PosTlv(values.buffer);
        // Walks the TLV objects in order and stops at the first tag equal to name, such as
        // SYSTEM_INFO_TAG_BATTERY_VOLTAGE; later objects with the same tag are ignored.
        while(tlv.isValidObject()) {
            if (tlv.getTag() == name) {
                byte[] temp = tlv.getData();
                // Copies the data into a new array of the same length and sets len to match.
                value.buffer = Arrays.copyOf(temp, temp.length);
                value.len = temp.length;
                break;
            }
            tlv.nextObject();
        }
        // When no object carries the tag, this is still 0 and value is left unchanged.
        return result;
    }
    
    public int getSystemInfo(byte[] inputData, PosByteArray outputData) {
        int result = -1;
        try {
            result = getService().getSystemInfo(inputData, outputData);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    /**
     * Single-controller form; the posIndex overload below goes through setParametersEx instead of
     * a dedicated service call.
     */
    public int setScannerLed(boolean on) {
        int result = -1;
        try {
            result = getService().setScannerLed(on);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    /**
     * The posIndex overload below sends its own two-step command sequence instead of this single
     * call.
     */
    public int openCashbox() {
        int result = -1;
        try {
            result = getService().openCashbox();
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    /**
     * Get the version of bottom controller for {@code posIndex}.
     * 
     * @param posIndex 
     *            The bottom controller index, {@link PosAccessoryManager#SP_INDEX_1}
     *            for the first SP, {@link PosAccessoryManager#SP_INDEX_2} for the 
     *            second SP.
     * @return The version string, null on error.
     * @see PosAccessoryManager#SP_INDEX_1
     * @see PosAccessoryManager#SP_INDEX_2
     * */
    public String getSpVersionEx(int posIndex) {
        String result = null;
        try {
            result = getService().getSpVersionEx(posIndex);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    /**
     * Send parameters to the given bottom controller.
     * 
     * @param posIndex 
     *            The bottom controller index, {@link PosAccessoryManager#SP_INDEX_1}
     *            for the first SP, {@link PosAccessoryManager#SP_INDEX_2} for the 
     *            second SP.
     * @param inputData 
     *            The input command, can use {@link PosTlv} to contact command.
     * @param res 
     *            The mutable buffer to store return values, can use {@link PosTlv}
     *            to parse the values.
     * @return 0 Success, less than 0 error code.
     * @see PosAccessoryManager#SP_INDEX_1
     * @see PosAccessoryManager#SP_INDEX_2
     * */
    public int setParametersEx(int posIndex, byte[] inputData, PosByteArray res) {
        // The posIndex forms of setScannerLed and openCashbox call this with res set to null.
        int result = -1;
        try {
            result = getService().setParametersEx(posIndex, inputData, res);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    /**
     * Builds the command locally and sends it through setParametersEx with no result buffer.
     */
    public int setScannerLed(int posIndex, boolean on) {
        int result = -1;
        // Sends command tag 0x8F with no data.
        byte[] rawCmdData = PosTlv.constructTlvObject(0x8F, new byte[]{});
        result=setParametersEx(posIndex,rawCmdData, null);
        return result;
    }
    
    public int openCashbox(int posIndex) {
        int result = -1;
        // Sends command tag 0x8F with 00 00, waits 500 ms, then sends 00 01.
        byte[] cmdCfgMode = PosTlv.constructTlvObject(0x8F, new byte[]{0x00, 0x00});
        result=setParametersEx(posIndex, cmdCfgMode, null);
        // The second command is sent only after the first succeeds; otherwise the first error code
        // is returned and no delay happens.
        if(result==0){
            PosUtils.delayms(500);
            cmdCfgMode = PosTlv.constructTlvObject(0x8F, new byte[]{0x00, 0x01});
            result=setParametersEx(posIndex,cmdCfgMode, null);
        }
        return result;
    }
    
    public int transmitRawCmdEx(int posIndex, boolean twoBytesResLen, byte[] inputData, PosByteArray res) {
        int result = -1;
        try {
            result = getService().transmitRawCmdEx(posIndex, twoBytesResLen, inputData, res);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }

    /**
     * Set RF temporary register's value.
     * 
     * @param type
     *            RF register type.
     * @param address
     *            RF register address.
     * @param value
     *            RF register's value.
     */
    public int setRFTempRegister(int type, int address, int value) {
        // Logged whatever DEBUG is, unlike the debug lines elsewhere in this class.
        int result = -1;
        PosLog.d(TAG, "setRFTempRegister cardType=0x" + Integer.toHexString(type) 
                + ", address= 0x" + Integer.toHexString(address) 
                + ", value=0x" + Integer.toHexString(value));
        try {
            byte[] inputData = null;
            // The payload width depends on the type group: A, B and F pack address and value into
            // 16 bits, the one-byte group sends a single byte, and every other type, including
            // unknown ones, sends the int as given.
            switch (type) {
            case RF_REGISTER_TYPE_A:    // fallthrough
            case RF_REGISTER_TYPE_B:    // fallthrough
            case RF_REGISTER_TYPE_F:
                // Address goes in the high byte and value in the low byte, so address 0x12 and
                // value 0x34 give 0x1234; the short cast keeps only the low 16 bits.
                inputData = PosTlv.constructTlvObject(type, (short) ((address << 8) | value));
                break;
            case RF_REGISTER_TYPE_M1_OCCV:          //fallthrough
            case RF_REGISTER_TYPE_A_MICV:           //fallthrough
            case RF_REGISTER_TYPE_A_OCCV:           //fallthrough
            case RF_REGISTER_TYPE_B_MICV:           //fallthrough
            case RF_REGISTER_TYPE_F_MICV:           //fallthrough
            case RF_REGISTER_TYPE_A_SENSITIVITY:    //fallthrough
            case RF_REGISTER_TYPE_B_SENSITIVITY:    //fallthrough
            case RF_REGISTER_TYPE_F_SENSITIVITY:    //fallthrough
            case RF_REGISTER_TYPE_A_ANTENNA_GAIN:   //fallthrough
            case RF_REGISTER_TYPE_B_ANTENNA_GAIN:   //fallthrough
            case RF_REGISTER_TYPE_F_ANTENNA_GAIN:
                // The byte cast keeps only the low 8 bits, so value 0x1A5 is sent as 0xA5; address
                // is not used in this group.
                inputData = PosTlv.constructTlvObject(type, (byte) value);
                break;
            case RF_REGISTER_CACHE_BUF_SIZE:                //fallthrough
            case RF_REGISTER_PERMIT_TYPE_FOR_DETECT:        //fallthrough
            case RF_REGISTER_ADDR:                          //fallthrough
            case RF_REGISTER_TYPE_A_MODULATION_SOURCE:      //fallthrough
            case RF_REGISTER_TYPE_B_MODULATION_SOURCE:      //fallthrough
            case RF_REGISTER_TYPE_F_MODULATION_SOURCE:      //fallthrough
            case RF_REGISTER_TYPE_A_MODULATION_TABLE:       //fallthrough
            case RF_REGISTER_TYPE_B_MODULATION_TABLE:       //fallthrough
            case RF_REGISTER_TYPE_F_MODULATION_TABLE:       //fallthrough
            case RF_REGISTER_DIGITAL_TEST:                  //fallthrough
            case RF_REGISTER_CARRIER_ON:                    //fallthrough
            case RF_REGISTER_CARRIER_OFF:                   //fallthrough
            case RF_REGISTER_CARRIER_RESET:                 //fallthrough
            case RF_REGISTER_WUPA:                          //fallthrough 
            case RF_REGISTER_WUPB:                          //fallthrough 
            case RF_REGISTER_POLLING:                       //fallthrough
            case RF_REGISTER_ACTIVE:                        //fallthrough
            case RF_REGISTER_TRANSAC_A:                     //fallthrough
            case RF_REGISTER_TRANSAC_B:                     //fallthrough
            // The listed types share the default branch, so an unrecognised type is still sent,
            // with its int unchanged.
            default:
                inputData = PosTlv.constructTlvObject(type, value);
                break;
            }
            // Goes through the local wrapper, so a remote failure also yields -1 here.
            result = setRFTempRegisterRaw(inputData);
            if (result != 0) {
                PosLog.e(TAG, "setRFTempRegister:: failed!");
            }
        } catch (Exception e) {
            // Any exception, including one thrown by PosTlv while building the payload, is printed
            // and the result so far is returned.
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Fetches the whole temporary-register table and searches it here instead of asking the
     * service for one register; address is used only for types A, B and F.
     */
    public int getRFTempRegisterValue(int type, int address) {
        int result = -1;
        PosByteArray res = new PosByteArray();
        try {
            // Null input asks for the full table, which comes back as a run of TLV objects.
            result = getService().getRFTempRegisterValueRaw(null, res);
            // A nonzero service code skips parsing and is returned as is.
            if(result ==  0){
                PosTlv tlv = new PosTlv(res.buffer);
                int rfType = -1;
                // Parse all TLV objects
                while (tlv.isValidObject()) {
                    rfType = tlv.getTag();
                    // If a matching tag yields no value, the search does not end: later objects
                    // with the same tag are still tried.
                    if (rfType == type) {
                        byte[] data = tlv.getData();
                        switch (type) {
                        case RF_REGISTER_TYPE_A:    // fallthrough
                        case RF_REGISTER_TYPE_B:    // fallthrough
                        case RF_REGISTER_TYPE_F:    
                            // The data is a list of address and value byte pairs. For example,
                            // data 0x12 0x34 0x20 0x05 with address 0x20 returns 5, and an odd
                            // trailing byte is skipped by the i + 1 bound.
                            for (int i = 0; i + 1 < data.length; i += 2) {
                                if((data[i] & 0xFF) ==address){
                                    return (data[i+1] & 0xFF);
                                }
                            }
                            break;
                        default:
                            // The data length picks the decoding: four bytes go through
                            // PosUtils.bytesToIntBe, two through bytesToShortBe, and one is read
                            // as an unsigned byte from 0 to 255. Any other length is logged and
                            // the walk goes on.
                            switch (data.length) {
                            case 4: return PosUtils.bytesToIntBe(data);
                            case 2: return PosUtils.bytesToShortBe(data);
                            case 1: return (data[0] & 0xFF);
                            default: PosLog.e(TAG, "getRFTempRegisterValue:: Parse value length error, len= " + data.length);
                            break;
                            }
                            break;
                        }
                    }
                    tlv.nextObject();
                }
                // Reached only when the whole reply was walked without a return, so a missing
                // register and a remote error both give -1.
                result = -1;    // no register of that type and address
            }
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    /**
     * Targets the first SP.
     */
    public int setSpCmdTimeout(long ms) {
        return setSpCmdTimeout(SP_INDEX_1, ms);
    }
    
    public int setSpCmdTimeout(int posIndex, long ms) {
        int result = -1;
        try {
            result = getService().setSpCmdTimeout(posIndex, ms);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    /**
     * @see {@link #setSpSystemInfo(int, byte[])}.
     * */
    public int setSpPsamModuleInfo(int type) {
        // Defaults both the controller and the PSAM slot, sending to the first SP with slot 1.
        return setSpPsamModuleInfo(SP_INDEX_1, 1, type);
    }
    
    /**
     * @see {@link #setSpSystemInfo(int, byte[])}.
     * */
    public int setSpPsamModuleInfo(int psamIndex, int type) {
        return setSpPsamModuleInfo(SP_INDEX_1, psamIndex, type);
    }
    
    /**
     * @see {@link #setSpSystemInfo(int, byte[])}.
     * */
    public int setSpPsamModuleInfo(int posIndex, int psamIndex, int type) {
        // Builds an 0xA2 system-info TLV whose value is the slot byte followed by a nested 0x44
        // TLV holding the type byte. For example, psamIndex 2 and SYSTEM_ICC_MODULE_TYPE_NCN8025
        // give a value of 02 followed by the 0x44 object carrying 03. Only the low 8 bits of
        // psamIndex and type are kept.
        byte[] temp = PosTlv.constructTlvObject(SYSTEM_INFO_TAG_SYSTEM_INFO_ICC, (byte) (type & 0xFF));
        byte[] data = new byte[1 + temp.length];
        data[0] = (byte) (psamIndex & 0xFF);
        System.arraycopy(temp, 0, data, 1, temp.length);
        byte[] inputData = PosTlv.constructTlvObject(SYSTEM_INFO_TAG_SYSTEM_INFO, data);
        return setSpSystemInfo(posIndex, inputData);
    }
    
    /**
     * @see {@link #setSpSystemInfo(int, byte[])}.
     * */
    public int setSpIccModuleInfo(int type) {
        return setSpIccModuleInfo(SP_INDEX_1, type);
    }
    
    /**
     * @see {@link #setSpSystemInfo(int, byte[])}.
     * */
    public int setSpIccModuleInfo(int posIndex, int type) {
        // Same layout as setSpPsamModuleInfo, with the slot byte fixed at 0.
        byte[] temp = PosTlv.constructTlvObject(SYSTEM_INFO_TAG_SYSTEM_INFO_ICC, (byte) (type & 0xFF));
        byte[] data = new byte[1 + temp.length];
        data[0] = 0;
        System.arraycopy(temp, 0, data, 1, temp.length);
        byte[] inputData = PosTlv.constructTlvObject(SYSTEM_INFO_TAG_SYSTEM_INFO, data);
        return setSpSystemInfo(posIndex, inputData);
    }
    
    /**
     * @see {@link #setSpSystemInfo(int, byte[])}.
     * */
    public int setSpUnlockMode(int mode) {
        return setSpUnlockMode(SP_INDEX_1, mode);
    }
    
    /**
     * @see {@link #setSpSystemInfo(int, byte[])}.
     * */
    public int setSpUnlockMode(int posIndex, int mode) {
        // A single top-level TLV under the unlock-mode tag holding the mode's low byte; for
        // example, SYSTEM_UNLOCK_MODE_AL_AND_AR sends 0x05.
        byte[] inputData = PosTlv.constructTlvObject(SYSTEM_INFO_TAG_UNLOCK_MODE, (byte) (mode & 0xFF));
        return setSpSystemInfo(posIndex, inputData);
    }
    
    /**
     * @see {@link #setSpSystemInfo(int, byte[])}.
     * */
    public int setSpSystemInfo(byte[] inputData) {
        return setSpSystemInfo(SP_INDEX_1, inputData);
    }
        
    /**
     * Common sink for the setSp helpers; inputData is forwarded as is.
     */
    public int setSpSystemInfo(int posIndex, byte[] inputData) {
        int result = -1;
        try {
            result = getService().setSpSystemInfo(posIndex, inputData);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
        return result;
    }
    
    public void registerListener(EventListener listener) {
        synchronized (mListeners) {
            if (DEBUG) {
                PosLog.d(TAG, "registerListener listener= " + listener);
            }
            // Null listeners and listeners already in the list are ignored.
            if (listener != null && !mListeners.contains(listener)) {
                // Without multi-user callback support the list is emptied first, so only the
                // newest listener is kept. After that clear the size is always 1, and the service
                // registration below runs for every new listener.
                if (!PosServiceManager.getDefault().isSupportMultiUsersCallback()) {
                    mListeners.clear();
                }
                mListeners.add(listener);
                // In multi-listener mode the shared stub is handed to the service only when the
                // list goes from empty to one entry, so the service holds one callback for this
                // manager.
                if (mListeners.size() == 1) {
                    try {
                        getService().registerListener(mAccessoryListener);
                    } catch (RemoteException re) {
                        re.printStackTrace();
                    }
                }
            }
        }
    }
    
    public void unregisterListener(EventListener listener) {
        if (DEBUG) {
            PosLog.d(TAG, "unregisterListener listener= " + listener);
        }
        synchronized (mListeners) {
            // Removing a listener that was never registered changes nothing, but the size check
            // below still runs.
            mListeners.remove(listener);
            // The service registration is dropped once no local listener remains, and this also
            // happens when the list was already empty.
            if (mListeners.size() == 0) {
                try {
                    getService().unregisterListener(mAccessoryListener);
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            }
        }
    }
}
