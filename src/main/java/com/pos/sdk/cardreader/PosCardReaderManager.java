/*
 * Keeps one process-wide instance that hands out a wrapper for each kind of card reader, built on
 * demand from the binder the card reader system service returns for that kind's type bit. Each
 * getter is synchronized and caches its wrapper once built; on a missing service or binder it logs
 * and returns null, so a later call tries again. A reconnect broadcast clears every cached wrapper
 * through resetCardReader, so the next getter call fetches a binder from the service as it now is.
 * getSupportTypes queries the same service directly and caches nothing.
 */
package com.pos.sdk.cardreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosUtils;

/**
 * POS 读卡器管理类
 */
public class PosCardReaderManager {
    private static final String TAG = "PosCardReaderManager";

    private static final boolean DEBUG = PosConstants.DEBUG;

    /**
     * Created once by getDefault under the class lock; the context of the first call is the one
     * used, and later callers' contexts are ignored.
     */
    private static PosCardReaderManager mInstance = null;

    /**
     * Each reader type is one distinct bit, from 0x1 for PSAM up to 0x100 for FeliCa, with 0 as
     * CARDREADER_TYPE_UNKNOW; each getter passes exactly one of these to the service's
     * getCardReaderByType.
     */
    public static final int CARDREADER_TYPE_UNKNOW = 0x00000000;
    public static final int CARDREADER_TYPE_PSAM = 0x00000001;
    public static final int CARDREADER_TYPE_ICC = 0x00000002;
    public static final int CARDREADER_TYPE_MEMORY = 0x00000004;
    public static final int CARDREADER_TYPE_PICC = 0x00000008;
    public static final int CARDREADER_TYPE_MIFARE = 0x00000010;
    public static final int CARDREADER_TYPE_VICC = 0x00000020;
    public static final int CARDREADER_TYPE_SID = 0x00000040;
    public static final int CARDREADER_TYPE_MAG = 0x00000080;
    public static final int CARDREADER_TYPE_FELICA = 0x00000100;

	public static final int CARDREADER_APDU_GET_RSP_TYPE_MANUAL = 0;
	public static final int CARDREADER_APDU_GET_RSP_TYPE_AUTO = 1;
	public static final int CARDREADER_APDU_GET_RSP_TYPE_MANUAL_BY_SDK = 2;

	/**
	 * 芯片卡Tlv定义
	 */
	public static final int CARDREADER_TLV_TAG_BAUDRATE = 0x41;
	public static final int CARDREADER_TLV_TAG_VOLTAGE = 0x42;
	public static final int CARDREADER_TLV_TAG_WTX = 0x43;

    /**
     * 接触式卡,电压定义
     */
    public static final int CARDREADER_VOLTAGE_50V = 0;
    public static final int CARDREADER_VOLTAGE_18V = 1;
    public static final int CARDREADER_VOLTAGE_33V = 2;

	/**
	 * 接触式卡,速率定义
	 */
	public static final int CARDREADER_BAUDRATE_9600 = 0x11;
	public static final int CARDREADER_BAUDRATE_19200 = 0x12;
	public static final int CARDREADER_BAUDRATE_38400 = 0x13;

    // PICC
    /**
     * 型号
     */
    public static final int CARDREADER_PICC_CARD_TYPE_A = 0x01;
    public static final int CARDREADER_PICC_CARD_TYPE_B = 0x02;
    public static final int CARDREADER_PICC_CARD_TYPE_FELICA = 0x03;
    public static final int CARDREADER_PICC_CARD_TYPE_MIFARE = 0x04;
    public static final int CARDREADER_PICC_CARD_TYPE_VICC = 0x05;

    //帧模式
    public static final int CARDREADER_PICC_FRAME_MODE_SHORT = 0x07;
    public static final int CARDREADER_PICC_FRAME_MODE_NORMAL = 0x09;

    // RATE SUPPORT
    /**
     * 速率
     */
    public static final int CARDREADER_PICC_RATE_106K = 106000;
    /**
     * Rates are stored as plain numbers, so 106K is 106000 and 848K is 848000.
     */
    public static final int CARDREADER_PICC_RATE_212K = 212000;
    public static final int CARDREADER_PICC_RATE_424K = 424000;
    public static final int CARDREADER_PICC_RATE_848K = 848000;

    // pollCard : Remove-Mode
    public static final int CARDREADER_PICC_REMOVE_MODE_EMV = 'E'; // byte
    public static final int CARDREADER_PICC_REMOVE_MODE_HALT = 'H'; // byte
    public static final int CARDREADER_PICC_REMOVE_MODE_REMOVE = 'R'; // byte
    public static final int CARDREADER_PICC_REMOVE_MODE_STOP = 'S'; // byte

	/**
	 * Only the reconnect action is added to the constructor's filter, and only that action
	 * triggers a reset.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DEBUG)
				PosLog.d(TAG, "onReceive:: action= " + action);

			if (action.equals("com.pos.action.RECONNECT_POS_SERVICE")) {
				resetCardReader();
			}
		}
	};

	/**
	 * Cached wrappers, one per reader type; null means not yet fetched, failed last time or
	 * cleared by a reset. Every read and write of them happens in methods synchronized on this
	 * object.
	 */
	private PosPsamCardReader mPsamCardReader;
	private PosIccCardReader mIccCardReader;
	private PosMemoryCardReader mMemoryCardReader;
	private PosPiccCardReader mPiccCardReader;
	private PosMifareCardReader mMifareCardReader;
	private PosViccCardReader mViccCardReader;
	private PosSidCardReader mSidCardReader;
	private PosMagCardReader mMagCardReader;
	private PosFelicaCardReader mFelicaCardReader;

	private PosCardReaderManager(Context context) {
		resetCardReader();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pos.action.RECONNECT_POS_SERVICE");
		// The receiver lives as long as the process-wide manager, so it is registered on the
		// application context and not on the caller's.
		context.getApplicationContext().registerReceiver(mReceiver, filter);

        PosUtils.checkVersion(TAG);
    }

    /**
     * Synchronized on the class so two threads calling at once still get the same single instance.
     */
    public static synchronized PosCardReaderManager getDefault(Context context) {
        if (mInstance == null) {
            mInstance = new PosCardReaderManager(context);
        }

        return mInstance;
    }

    /**
     * Returns 0, the same value as CARDREADER_TYPE_UNKNOW, when the service is not registered or
     * its call throws.
     */
    public int getSupportTypes() {
		int types = 0;
		try {
			// The service is looked up on every call and not kept, so a restarted service is
			// reached without any reset.
			IPosCardReaderService cardReader = getService();
			if (cardReader != null)
				types = cardReader.getSupportTypes();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return types;
	}

	/**
	 *
	 * 获取PSAM 卡操作对象
	 */
	public synchronized PosPsamCardReader getPsamCardReader() {
		// Example: if the service is not up, the first call logs and returns null; once it is, a
		// call builds the wrapper, and later calls return that same object until the reconnect
		// broadcast clears it.
		if (mPsamCardReader == null) {
			IBinder cardReader = getCardReaderByType(CARDREADER_TYPE_PSAM);
			if (cardReader != null) {
				mPsamCardReader = new PosPsamCardReader(cardReader);
			} else {
				PosLog.e(TAG, "getPsamCardReader failed!");
			}
		}

		return mPsamCardReader;
	}

	/**
	 *
	 * 获取接触式IC卡操作对象
	 */
	public synchronized PosIccCardReader getIccCardReader() {
		if (mIccCardReader == null) {
			IBinder cardReader = getCardReaderByType(CARDREADER_TYPE_ICC);
			if (cardReader != null) {
				mIccCardReader = new PosIccCardReader(cardReader);
			} else {
				PosLog.e(TAG, "getIccCardReader failed!");
			}
		}

		return mIccCardReader;
	}

	/**
	 *
	 * 获取存储卡操作对象
	 */
	public synchronized PosMemoryCardReader getMemoryCardReader() {
		if (mMemoryCardReader == null) {
			IBinder cardReader = getCardReaderByType(CARDREADER_TYPE_MEMORY);
			if (cardReader != null) {
				mMemoryCardReader = new PosMemoryCardReader(cardReader);
			} else {
				PosLog.e(TAG, "getMemoryCardReader failed!");
			}
		}

		return mMemoryCardReader;
	}

	/**
	 * 创建PiccCardReader类
	 *
	 * @return 返回PiccCardReader类
	 */
	public synchronized PosPiccCardReader getPiccCardReader() {
		if (mPiccCardReader == null) {
			IBinder cardReader = getCardReaderByType(CARDREADER_TYPE_PICC);
			if (cardReader != null) {
				mPiccCardReader = new PosPiccCardReader(cardReader);
			} else {
				PosLog.e(TAG, "getPiccCardReader failed!");
			}
		}

		return mPiccCardReader;
	}

    public synchronized PosMifareCardReader getMifareCardReader() {
    	if (mMifareCardReader == null) {
    		IBinder cardReader = getCardReaderByType(CARDREADER_TYPE_MIFARE);
    		if (cardReader != null) {
    			mMifareCardReader = new PosMifareCardReader(cardReader);
    		} else {
    			PosLog.e(TAG, "getMifareCardReader failed!");
    		}
    	}

    	return mMifareCardReader;
    }

	public synchronized PosViccCardReader getViccCardReader() {
		if (mViccCardReader == null) {
			IBinder cardReader = getCardReaderByType(CARDREADER_TYPE_VICC);
			if (cardReader != null) {
				mViccCardReader = new PosViccCardReader(cardReader);
			} else {
				PosLog.e(TAG, "getViccCardReader failed!");
			}
		}

		return mViccCardReader;
	}

	public synchronized PosSidCardReader getSidCardReader() {
		if (mSidCardReader == null) {
			IBinder cardReader = getCardReaderByType(CARDREADER_TYPE_SID);
			if (cardReader != null) {
				mSidCardReader = new PosSidCardReader(cardReader);
			} else {
				PosLog.e(TAG, "getSidCardReader failed!");
			}
		}

		return mSidCardReader;
	}

	public synchronized PosMagCardReader getMagCardReader() {
		if (mMagCardReader == null) {
			IBinder cardReader = getCardReaderByType(CARDREADER_TYPE_MAG);
			if (cardReader != null) {
				mMagCardReader = new PosMagCardReader(cardReader);
			} else {
				PosLog.e(TAG, "getMagCardReader failed!");
			}
		}

		return mMagCardReader;
	}

	/**
	 * FeliCa uses bit 0x100; a wrapper is built only from a non-null binder, so a null result here
	 * always means the service gave none, was absent or threw.
	 */
	public synchronized PosFelicaCardReader getFelicaCardReader() {
		if (mFelicaCardReader == null) {
			IBinder cardReader = getCardReaderByType(CARDREADER_TYPE_FELICA);
			if (cardReader != null) {
				mFelicaCardReader = new PosFelicaCardReader(cardReader);
			} else {
				PosLog.e(TAG, "getFelicaCardReader failed!");
			}
		}

		return mFelicaCardReader;
	}

    private IPosCardReaderService getService() {
    	// ServiceManager.getService gives null when no service is registered under this name, and
    	// Stub.asInterface then returns null too, which callers check before use.
    	IBinder binder = ServiceManager.getService("com.pos.service.cardreader");
    	return IPosCardReaderService.Stub.asInterface(binder);
    }

	/**
	 * Returns null when the service is not registered, throws RemoteException or itself returns null.
	 */
	private IBinder getCardReaderByType(int type) {
		// A RemoteException is printed and swallowed, so callers see the same null as for an
		// absent service and cannot tell the two apart.
		IBinder cardReader = null;
		try {
			IPosCardReaderService cardReaderService = getService();
			if (cardReaderService != null)
				cardReader = cardReaderService.getCardReaderByType(type);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return cardReader;
	}

	/**
	 * Synchronized so that a reset from the receiver cannot interleave with a getter that is
	 * between its null check and storing a new wrapper. Old wrapper objects are only dropped from
	 * the cache; callers that still hold one keep it.
	 */
	private synchronized void resetCardReader() {
		mPsamCardReader = null;
		mIccCardReader = null;
		mMemoryCardReader = null;
		mPiccCardReader = null;
		mMifareCardReader = null;
		mViccCardReader = null;
		mSidCardReader = null;
		mMagCardReader = null;
		mFelicaCardReader = null;
	}
}
