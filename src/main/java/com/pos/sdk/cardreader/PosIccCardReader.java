package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

/**
 * Client-side wrapper over the IC card reader service binder. Every call except open() needs a
 * successful open first; otherwise it logs and returns -1 (or null) without calling the service. A
 * RemoteException is swallowed, so the caller sees -1 or null as for any other failure.
 */
public class PosIccCardReader {
	private static final String TAG = "PosIccCardReader";
	private IPosIccCardReaderImpl mCardReader;
	private boolean mDeviceOpened;
	private IBinder mCb;

	protected PosIccCardReader(IBinder binder) {
		mCardReader = IPosIccCardReaderImpl.Stub.asInterface(binder);
		mDeviceOpened = false;
		// The same local Binder token goes to both open and close for the life of this object.
		mCb = new Binder();
	}

	/**
	 * The sdk uses default icc card parameters to open the IC card reader.
	 *
	 * @see #open(byte[] ) open(byte[] params)
	 * @see #open(int, int)   open(int baudrate, int powerVol)
	 */
	public int open() {
		// The parameter block always starts with a 0 byte; with nothing after it, no baudrate or
		// voltage TLV is sent.
		return open(new byte[]{0});
	}

	/**
	 * The sdk uses custom baudrate and default powerVol to open the IC card reader.
	 *
	 * @see #open(byte[] ) open(byte[] params)
	 * @see #open(int, int)   open(int baudrate, int powerVol)
	 */
	public int open(int baudrate) {
		int ret = -1;

		// Only 17, 18 or 19 are accepted, so the & 0xff below never truncates; 18 is sent as the
		// byte 0x12.
		if (!isValidBaudrate(baudrate)) {
			PosLog.e(TAG, "open:: invalid parameters: baudrate= " + baudrate);
			return ret;
		}

		// tag 65 carries the baudrate
		byte[] baudrateTlv = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_BAUDRATE,
				(byte)(baudrate & 0x000000ff));
		// Layout is [0][baudrate TLV], the same leading byte the other builders and open() use.
		byte[] cardReaderOpenParams
				= new byte[1 + baudrateTlv.length];
		cardReaderOpenParams[0] = 0;
		System.arraycopy(baudrateTlv, 0, cardReaderOpenParams,
				1, baudrateTlv.length);
		ret = open(cardReaderOpenParams);

		return ret;
	}

	/**
	 * The sdk uses custom baudrate and custom powerVol to open the IC card reader.
	 *
	 * @see #open(byte[] ) open(byte[] params)
	 * @see #open(int, int)   open(int baudrate, int powerVol)
	 */
	public int open(int baudrate, int powerVol) {
		int ret = -1;

		// Both values are checked before anything is built; if either is bad, the call returns -1
		// and nothing goes to the service.
		if (!isValidBaudrate(baudrate) || !isValidPowerVol(powerVol)) {
			PosLog.e(TAG, "open:: invalid parameters: baudrate= " + baudrate
					+ ", voltage= " + powerVol);
			return ret;
		}

		byte[] baudrateTlv = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_BAUDRATE,
				(byte)(baudrate & 0x000000ff));
		// tag 66 carries the power voltage
		byte[] PowerVolTlv = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_VOLTAGE,
			(byte)(powerVol & 0x000000ff));
		// Layout is [0][tag 65 TLV][tag 66 TLV]; the voltage TLV starts right after the baudrate
		// TLV, at 1 + baudrateTlv.length.
		byte[] ParamsTlv = new byte[1 + baudrateTlv.length + PowerVolTlv.length];
		ParamsTlv[0] = 0;
		System.arraycopy(baudrateTlv, 0, ParamsTlv,
				1, baudrateTlv.length);
		System.arraycopy(PowerVolTlv, 0, ParamsTlv,
				1 + baudrateTlv.length, PowerVolTlv.length);
		ret = open(ParamsTlv);

		return ret;
	}

	/**
	 * use default baudrate and custom powerVol to open IC card reader.
	 * @param powerVol
	 */
	public int openWithPowerVol(int powerVol) {
		int ret = -1;

		if (!isValidPowerVol(powerVol)) {
			PosLog.e(TAG,
					"openWithPowerVol:: invalid parameters: voltage= "
							+ powerVol);
			return ret;
		}

		byte[] PowerVolTlv = PosTlv.constructTlvObject(
				PosCardReaderManager.CARDREADER_TLV_TAG_VOLTAGE, (byte) (powerVol & 0x000000ff));
		// Layout is [0][tag 66 TLV], with no baudrate TLV, so the reader keeps its own baudrate.
		byte[] ParamsTlv = new byte[1 + PowerVolTlv.length];
		ParamsTlv[0] = 0;
		System.arraycopy(PowerVolTlv, 0, ParamsTlv, 1, PowerVolTlv.length);
		ret = open(ParamsTlv);

		return ret;
	}

	/**
	 * @param params baseTlv ，base tag object group.
	 */
	public int open(byte[] params) {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		// A second open is refused locally and the service is not called again.
		if (mDeviceOpened) {
			PosLog.e(TAG, "open:: device is already opened!");
			return ret;
		}

		try {
			ret = mCardReader.open(params, mCb);
			// Only a 0 result marks the reader open; any other code leaves it closed, so open can
			// be retried. If the call throws, the flag stays false and -1 is returned.
			mDeviceOpened = (ret == 0);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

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

	public int reset() {
		int ret = -1;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "reset:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.reset();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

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
	 * @param timeout
	 */
	public void setTransmitApduTimeout(long timeout) {

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "setTransmitApduTimeout:: device is not opened!");
			return;
		}

		try {
			mCardReader.setTransmitApduTimeout(timeout);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * To set SDU + Le，require APDU be equal to 1.
	 * To set APDU + Le, require APDU be equal to 0.
	 * @param apdu
	 * <li> 1 :To set SDU + Le </li>
	 * <li> 0 :To set APDU + Le </li>
	 */
	public void setTransmitApduGetRspType(int apdu) {

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "setTransmitApduGetRspType:: device is not opened!");
			return;
		}

		try {
			mCardReader.setTransmitApduGetRspType(apdu);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * (1).Send APDU instructs and receive the APDU response.
	 * (2).Whether transmitApdu successful or not depends on return value,
	 * and receiving the APDU response or not depends on the data transmitted by apduRsp。
	 *
	 * @param apduCmd      APDU
	 * @param apduRspData  APDU RESPONSE DATA，if there is data back, it should be stored in apduRspData。
	 * @param apduRspState SW1SW2
	 */
	public int transmitApdu(byte[] apduCmd, PosByteArray apduRspData,
			PosByteArray apduRspState) {
		int ret = -1;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "transmitApdu:: device is not opened!");
			return ret;
		}

		try {
			// The service fills apduRspData and apduRspState; they keep their prior contents if
			// this call returns early.
			ret = mCardReader.transmitApdu(apduCmd, apduRspData, apduRspState);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public int close() {
		int ret = -1;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "close:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.close(mCb);
			// The flag clears only on a 0 result. A failed or throwing close leaves the reader
			// open, so close can be called again.
			mDeviceOpened = (ret != 0);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * This function can only be used while the IC card reader is opened.
	 */
	public int setBaudrate(int baudrate) {
		int ret = -1;
		if (!isValidBaudrate(baudrate)) {
			PosLog.e(TAG, "setBaudrate:: invalid parameters: voltage= "
					+ baudrate);
			return ret;
		}

		byte[] baudrateTlv = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_BAUDRATE,
				(byte) (baudrate & 0x000000ff));
		// Same [0][tag 65 TLV] block as open(int), but sent through setParameters, so it returns
		// -1 unless the reader is already open.
		byte[] cardReaderOpenParams = new byte[1 + baudrateTlv.length];
		cardReaderOpenParams[0] = 0;
		System.arraycopy(baudrateTlv, 0, cardReaderOpenParams, 1,
				baudrateTlv.length);
		ret = setParameters(cardReaderOpenParams);

		return ret;
	}

	/**
	 * This function can only be used while the IC card reader is opened.
	 */
	public int setPowerVol(int powerVol) {
		int ret = -1;
		if (!isValidPowerVol(powerVol)) {
			PosLog.e(TAG, "setPowerVol:: invalid parameters: voltage= "
					+ powerVol);
			return ret;
		}

		byte[] PowerVolTlv = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_VOLTAGE,
				(byte) (powerVol & 0x000000ff));
		// Same [0][tag 66 TLV] block as openWithPowerVol, sent through setParameters.
		byte[] cardReaderOpenParams = new byte[1 + PowerVolTlv.length];
		cardReaderOpenParams[0] = 0;
		System.arraycopy(PowerVolTlv, 0, cardReaderOpenParams, 1,
				PowerVolTlv.length);
		ret = setParameters(cardReaderOpenParams);

		return ret;
	}

	/**
	 * Function set parameters of open IC card, this function can only be
	 * used while the IC card reader is opened. It can also be used to set
	 * baudrate and powerVol.
	 */
	public int setParameters(byte[] params) {
		int ret = -1;

		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "setParameters:: device is not opened!");
			return ret;
		}

		try {
			ret = mCardReader.setParameters(params);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ret;
	}
	private static boolean isValidBaudrate(int baudrate) {
		boolean ret = false;
		// Only 17, 18 and 19 pass; every other value is rejected before any call.
		switch (baudrate) {
		case PosCardReaderManager.CARDREADER_BAUDRATE_9600:
		case PosCardReaderManager.CARDREADER_BAUDRATE_19200:
		case PosCardReaderManager.CARDREADER_BAUDRATE_38400:
			ret = true;
			break;

		default:
			break;
		}

		return ret;
	}

	private static boolean isValidPowerVol(int voltage) {
		boolean ret = false;
		// Only 0, 1 and 2 pass.
		switch (voltage) {
		case PosCardReaderManager.CARDREADER_VOLTAGE_50V:
		case PosCardReaderManager.CARDREADER_VOLTAGE_18V:
		case PosCardReaderManager.CARDREADER_VOLTAGE_33V:
			ret = true;
			break;

		default:
			break;
		}

		return ret;
	}
}
