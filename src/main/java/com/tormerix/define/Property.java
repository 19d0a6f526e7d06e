/*
 * Holds device capability flags and terminal settings for a POS app in one lazily created shared
 * object. init probes the installed POS SDK by reflection and by loading a native library, records
 * which classes, methods and fields are present, reads the secure-processor count, stores the
 * app's external files path and logs every flag. Other code then reads the results through getters
 * or the public fields instead of probing again. Setters let callers override probe results or
 * store settings such as the PIN pad eData mode and the contactless LED display type. The beep
 * values live in static fields shared by all callers.
 */
package com.tormerix.define;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.AppUtil;
import com.pos.sdk.security.PedRsaPinKey;
import com.pos.sdk.servicemanager.PosServiceManager;

/**
 * The constructor is private, so getInstance and init are the only places an instance is created.
 */
public class Property {

    /**
     * Null until getInstance or init first runs; both create it on demand.
     */
    private static Property instance = null;
    /**
     * BeepFreq and BeepTime are static, so setBeepFreq and setBeepTime called on any instance
     * change the value every caller sees.
     */
    public static int BeepFreq = 2000;
    public static int BeepTime = 100;
    /**
     * init does not probe isLibExist or isPrintLibExist; they stay false until their setters are
     * called, and init only logs them.
     */
    private boolean isLibExist = false;
    private boolean isPrintLibExist = false;
    private boolean isCardReaderExist = false;
    private boolean isPersistApiExist = false;
    private boolean ifGetSpNumApiExist = false;
    /**
     * Starts true, but init overwrites it with the result of loading the native kernel library.
     */
    private boolean ifSupportOverseaCards = true;
    public boolean ifEmvParamSetBySdk = true;
    public boolean ifSupportEncPinVerify = false;
    public boolean ifSupportCardType = false;
    public boolean ifSupportSetAidCapability = false;
    public boolean ifSupportSetAidExCapability = false;
    public boolean ifSupportSetContactlessAmtNULL = false;
    /**
     * Secure processor count; stays 1 unless init reads a different count from PosServiceManager.
     */
    public int spNum = 1;
    public boolean nopci = false;
    private static final String NO_PCI = "ro.nopci";
    public boolean ifForceSupportPinByPass = true;
    public boolean eDataMode = false;
    /**
     * Empty until init fills it with the app's external files directory.
     */
    private String appPath = "";
    private int contatctlessLedDisplay = 0;
    /**
     * No member of this class assigns this field, so ifSupportPrintOptimization reports false.
     */
    private boolean ifSupportPrintOptimization = false;
    private Property() {
        // Only the value "true" gives nopci true; an unset property reads as "false".
        nopci = AppUtil.getProp(NO_PCI,"false").equals("true");
    }

    /**
     * Writes the static field, so the new value applies process-wide, not only to this instance.
     */
    public void setBeepFreq(int freq) {
        BeepFreq = freq;
    }

    public void setBeepTime(int time) {
        BeepTime = time;
    }

    /**
     * Runs each probe in turn, each in its own try block, so a missing class or method clears only
     * its own flag and the later probes still run. The results are written to the object init is
     * called on. context must be non-null because its external files directory is read at the end.
     */
    public void init(@NonNull Context context) {
        if(instance == null) {
            instance = new Property();
        }
        // getMethod finds only public methods with exactly these parameter types.
        // SecurityException is caught too, so a denied reflective lookup counts as absent.
        try {
            Class<?> probedClass = Class.forName("com.pos.sdk.security.PosSecurityManager");
            probedClass.getMethod("PedSetKeyEntry", new Class[]{String.class, byte[].class});
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在persist安全类接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "persist security class interface exist");
            isPersistApiExist = true;
        } catch (ClassNotFoundException e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在PosSecurityManager类");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PosSecurityManager class");
            isPersistApiExist = false;
        } catch (NoSuchMethodException e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在PedSetKeyEntry方法");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PedSetKeyEntry method");
            isPersistApiExist = false;
        } catch (SecurityException e) {
            isPersistApiExist = false;
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "Trigger a SecurityException");
        }
        // The catch takes any Exception, so a failure thrown by the SDK version check below also
        // sets isCardReaderExist false even though the class was found.
        try {
            Class.forName("com.pos.sdk.cardreader.PosCardReaderManager");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在PosCardReaderManager类");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "PosCardReaderManager exist");
            isCardReaderExist = true;
            // API level 22 decides which validator runs and which minimum version string it
            // checks.
            if (Build.VERSION.SDK_INT < 22) {
                LogUtil.si(getClass(), LogUtil.LOG_INIT, "Build.VERSION.SDK_INT < 22");
                AppTools.validateSdkVersion("2.0.38_20171204");
            } else {
                LogUtil.si(getClass(), LogUtil.LOG_INIT, "Build.VERSION.SDK_INT >= 22");
                AppTools.validateSdkVersionL("2.1.36_20171110");
            }
        } catch (Exception e) {
            isCardReaderExist = false;
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在PosCardReaderManager类");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PosCardReaderManager class");
        }
        // Only records whether getNumOfSpCount is callable; spNum is read later through
        // getNumberOfSp.
        try {
            Class<?> probedClass = Class.forName("com.pos.sdk.servicemanager.PosServiceManager");
            probedClass.getMethod("getNumOfSpCount");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "getNumOfSpCount interface exist");
            ifGetSpNumApiExist = true;
        } catch (ClassNotFoundException e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PosServiceManager class");
            ifGetSpNumApiExist = false;
        } catch (NoSuchMethodException e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no getNumOfSpCount method");
            ifGetSpNumApiExist = false;
        } catch (SecurityException e) {
            ifGetSpNumApiExist = false;
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "Trigger a SecurityException");
        }

        // Both branches write the same system property value, so this probe changes only which
        // lines are logged.
        try {
            Class<?> probedClass = Class.forName("com.pos.sdk.accessory.PosAccessoryManager");
            probedClass.getMethod("setProperty", new Class[]{String.class, String.class});
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在setProperty安全类接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a setProperty security class interface");
            AppUtil.setProp("sys.pos.main_sdk_version","2.0.37.20200403");
        } catch (Exception e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在setProperty安全接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no setProperty security interface");
            AppUtil.setProp("sys.pos.main_sdk_version","2.0.37.20200403");
        }
        // Throwable is caught because a missing native library raises UnsatisfiedLinkError, which
        // is an Error rather than an Exception.
        try {
            System.loadLibrary("BW_POS_Kernel_v1.0");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在BW_POS_Kernel_v1.0");
            ifSupportOverseaCards = true;
        } catch (Throwable e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在BW_POS_Kernel_v1.0");
            ifSupportOverseaCards = false;
        }

        // If getNumberOfSp is missing, or the call itself throws, spNum falls back to 1.
        try {
            Class<?> probedClass = Class.forName("com.pos.sdk.servicemanager.PosServiceManager");
            probedClass.getMethod("getNumberOfSp");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在getNumberOfSp安全类接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a getNumberOfSp class interface");
            spNum = PosServiceManager.getDefault().getNumberOfSp();
        } catch (Exception e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在getNumberOfSp安全接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no getNumberOfSp interface");
            spNum = 1;
        }

        // Sets ifSupportEncPinVerify from whether the EMV core exposes EmvGetIccRsaPinKey taking a
        // PedRsaPinKey.
        try {
            Class<?> probedClass = Class.forName("com.pos.sdk.emvcore.PosEmvCoreManager");
            probedClass.getMethod("EmvGetIccRsaPinKey", new Class[]{PedRsaPinKey.class});
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在EmvGetIccRsaPinKey脱机密文PIN接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a EmvGetIccRsaPinKey class interface");
            ifSupportEncPinVerify = true;
        } catch (Exception e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在EmvGetIccRsaPinKey脱机密文PIN接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no EmvGetIccRsaPinKey interface");
            ifSupportEncPinVerify = false;
        }

        // getField sees only public fields, so a non-public Capability field counts as absent. The
        // ExCapability probe below works the same way.
        try {
            Class.forName("com.pos.sdk.emvcore.PosEmvAppList").getField("Capability");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a field Capability");
            ifSupportSetAidCapability = true;
        } catch (Exception e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no field Capability");
            ifSupportSetAidCapability = false;
        }

        try {
            Class.forName("com.pos.sdk.emvcore.PosEmvAppList").getField("ExCapability");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a field ExCapability");
            ifSupportSetAidExCapability = true;
        } catch (Exception e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no field ExCapability");
            ifSupportSetAidExCapability = false;
        }

        // getExternalFilesDir returns null when shared storage is unavailable. getPath would then
        // throw, and init would end before the summary logging.
        appPath = context.getExternalFilesDir("").getPath();
        // Logs the final value of every flag, including the ones init does not probe, so a log
        // shows both probe results and earlier setter calls.
        LogUtil.si(getClass(), "isLibExist:" + isLibExist);
        LogUtil.si(getClass(), "isPrintLibExist:" + isPrintLibExist);
        LogUtil.si(getClass(), "isCardReaderExist:" + isCardReaderExist);
        LogUtil.si(getClass(), "isPersistApiExist:" + isPersistApiExist);
        LogUtil.si(getClass(), "ifGetSpNumApiExist:" + ifGetSpNumApiExist);
        LogUtil.si(getClass(), "ifSupportOverseaCards:" + ifSupportOverseaCards);
        LogUtil.si(getClass(), "ifEmvParamSetBySdk:" + ifEmvParamSetBySdk);
        LogUtil.si(getClass(), "ifSupportEncPinVerify:" + ifSupportEncPinVerify);
        LogUtil.si(getClass(), "spNum:" + spNum);
        LogUtil.si(getClass(), "nopci:" + nopci);
        LogUtil.si(getClass(), "ifSupportCardType:" + ifSupportCardType);
        LogUtil.si(getClass(), "ifSupportSetAidCapability:" + ifSupportSetAidCapability);
        LogUtil.si(getClass(), "ifSupportSetAidExCapability:" + ifSupportSetAidExCapability);
        LogUtil.si(getClass(), "appPath:" + appPath);
    }

    /**
     * Lazily creates the shared instance; the null check and the assignment are not synchronized.
     */
    public static Property getInstance() {
        if(instance == null) {
            instance = new Property();
        }
        return instance;
    }

    public void setIsLibExist(boolean state) {
        isLibExist = state;
    }

    public boolean getIsLibExist() {
        return isLibExist;
    }


    public boolean isPrintLibExist() {
        return isPrintLibExist;
    }

    public void setPrintLibExist(boolean printLibExist) {
        isPrintLibExist = printLibExist;
    }

    public boolean isCardReaderExist() {
        return isCardReaderExist;
    }

    public void setCardReaderExist(boolean cardReaderExist) {
        isCardReaderExist = cardReaderExist;
    }

    public boolean isPersistApiExist() {
        return isPersistApiExist;
    }

    public void setPersistApiExist(boolean persistApiExist) {
        isPersistApiExist = persistApiExist;
    }

    public boolean isGetSpNumApiExist() {
        return ifGetSpNumApiExist;
    }

    public void setGetSpNumApiExist(boolean getSpNumApiExist) {
        ifGetSpNumApiExist = getSpNumApiExist;
    }

    public boolean isIfSupportOverseaCards() {
        return ifSupportOverseaCards;
    }

    public void setIfSupportOverseaCards(boolean ifSupportOverseaCards) {
        this.ifSupportOverseaCards = ifSupportOverseaCards;
    }

    public boolean ifSupportSetAidCapability() {
        return ifSupportSetAidCapability;
    }

    public boolean ifSupportSetAidExCapability() {
        return ifSupportSetAidExCapability;
    }

    public boolean isIfForceSupportPinByPass() {
        return ifForceSupportPinByPass;
    }

    public void setIfForceSupportPinByPass(boolean ifForceSupportPinByPass) {
        this.ifForceSupportPinByPass = ifForceSupportPinByPass;
    }

    /**
     * Only stores the flag; this class never reads eDataMode itself.
     */
    public void setPinPadEDataMode(boolean isEDataMode) {
        eDataMode = isEDataMode;
    }

    public boolean getPinPadEDataMode() {
        return eDataMode;
    }

    /**
     * There is no getter for this flag, so callers read the public field directly.
     */
    public void setIfSupportSetContactlessAmtNULL(boolean ifSupportSetContactlessAmtNULL) {
        this.ifSupportSetContactlessAmtNULL = ifSupportSetContactlessAmtNULL;
    }

    public String getAppPath() {
        return appPath;
    }

    public void setContatctlessLedDisplayType(int led) {
        contatctlessLedDisplay = led;
    }

    public int getContatctlessLedDisplayType() {
        return contatctlessLedDisplay;
    }

    public boolean ifSupportPrintOptimization() {
        return ifSupportPrintOptimization;
    }
}
