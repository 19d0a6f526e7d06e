package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;

/**
 * Client-side wrapper over the MAG card reader service binder. It uses the same open-flag rules as
 * the IC reader: calls made before a successful open return -1 or null, and a RemoteException is
 * swallowed.
 */
public class PosMagCardReader {
	private static final String TAG = "PosMagCardReader";
	private IPosMagCardReaderImpl mCardReader;
	private boolean mDeviceOpened;
	/**
	 * 如果需要返回多磁道明文可以使用
	 */
	public static final int CARDREADER_DATA_TYPE_PLAIN = 1;
	/**
	 * 如果需要返回多磁道加密可以使用
	 */
	public static final int CARDREADER_DATA_TYPE_ENCRYPT = 2;
	public static final int CARDREADER_TRACE_INDEX_0 = 0;
	public static final int CARDREADER_TRACE_INDEX_1 = 1;
	public static final int CARDREADER_TRACE_INDEX_2 = 2;
	public static final int CARDREADER_TRACE_INDEX_3 = 3;

	private IBinder mCb;
	
	protected PosMagCardReader(IBinder binder) {
		mCardReader = IPosMagCardReaderImpl.Stub.asInterface(binder);
		mDeviceOpened = false;
		mCb = new Binder();
	}
	
	/**
	 * The SDK opens the MAG card reader with the default parameter.
	 *
	 * @see #open(int, int, int) open(int type, int param1, int param2)
	 */
	public int open() {
		// Plaintext track data, with -1 passed for both extra parameters.
		return open(CARDREADER_DATA_TYPE_PLAIN, -1, -1);
	}

	/**
	 * Opens the MAG card reader returning encrypted track data.
	 *
	 * @see #open(int, int, int) open(int type, int param1, int param2)
	 */
	public int open(int param1, int param2) {
		// The two parameters are passed through unchecked; only the data type is fixed, to
		// encrypted.
		return open(CARDREADER_DATA_TYPE_ENCRYPT, param1, param2);
	}

	/**
	 * @param type
	 * <li>returns multi-track plaintext if needed，then use {@link #CARDREADER_DATA_TYPE_PLAIN}
	 * <li>returns multi-track ciphertext if needed，then use {@link #CARDREADER_DATA_TYPE_ENCRYPT}
	 */
	public int open(int type, int param1, int param2) {
		int ret = -1;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		// A repeated open is refused locally and the service is not called again.
		if (mDeviceOpened) {
			PosLog.e(TAG, "open:: device is already opened!");
			return ret;
		}

		try {
			ret = mCardReader.open(type, param1, param2, mCb);
			// Only a 0 result marks the reader open; a failure or exception leaves it closed, so
			// open can be retried.
			mDeviceOpened = (ret == 0);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * Detects whether a card is in the MAG reader.
	 */
	public int detect() {
		int ret = -1;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "detect:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.detect();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * get the mag reader driver infomation and status.
	 *
	 * @return if get succ,return {@link com.pos.sdk.cardreader.PosCardReaderInfo}, otherwise null
	 */
	public PosCardReaderInfo getCardReaderInfo() {
		PosCardReaderInfo ret = null;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.getCardReaderInfo();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * @param index indicate the magetic information is read from which track,
	 *              index shoud be CARDREADER_TRACE_INDEX_0/CARDREADER_TRACE_INDEX_1/
	 *              CARDREADER_TRACE_INDEX_2/CARDREADER_TRACE_INDEX_3
	 */
	public byte[] getTraceData(int index) {
		byte[] ret = null;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "getTraceData:: device is not opened!");
			return ret;
		}

		try {
			// The index is not checked here; any int goes to the service. The result is null when
			// the reader is not open or the call throws.
			ret = mCardReader.getTraceData(index);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * close current MAG driver device.
	 */
	public int close() {
		int ret = -1;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		// Closing a reader that was never opened returns -1 without contacting the service.
		if (!mDeviceOpened) {
			PosLog.e(TAG, "close:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.close(mCb);
			// if close failed, mDeviceOpened stays true
			mDeviceOpened = (ret != 0);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}
}
