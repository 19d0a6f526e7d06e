package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;

/**
 * Client-side wrapper around the VICC card reader service reached through Binder. Each operation
 * first requires the remote interface, then requires that open has succeeded. It forwards its
 * arguments unchanged and returns -1 when it cannot get a result from the service.
 */
public class PosViccCardReader {
	private static final String TAG = "PosViccCardReader";
	private IPosViccCardReaderImpl mCardReader;
	private boolean mDeviceOpened;
	/**
	 * Every overload without a mode argument reads this field. Only inventory writes it, and only
	 * while the device is open, so until the first such call it holds MODE_ISO15693, the only
	 * protocol defined.
	 */
	private int mMode = MODE_ISO15693;				//protocol of the last inventory call
	/**
	 * A single token is made per reader object and passed to both open and close, so the service
	 * receives the same Binder instance on both calls.
	 */
	private IBinder mCb;

	/**
	 * the protocol of VICC Card
	 */
	public static final int MODE_ISO15693 = 5;

	/**
	 * The reader starts closed. Every command except open returns -1 until open has returned 0.
	 */
	protected PosViccCardReader(IBinder service) {
		// The generated asInterface returns null for a null binder. In that case every public
		// method throws NullPointerException instead of returning -1.
		mCardReader = IPosViccCardReaderImpl.Stub.asInterface(service);
		mDeviceOpened = false;
		mCb = new Binder();
	}

	public int open() {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		// A second open while already opened never reaches the service and returns -1. That is the
		// same value a RemoteException produces.
		if (mDeviceOpened) {
			PosLog.e(TAG, "open:: device is already opened!");
		} else {
			try {
				ret = mCardReader.open(mCb);
				// Only a 0 result marks the device opened. Any other value leaves it closed and is
				// returned to the caller, so open can be called again.
				mDeviceOpened = ret == 0;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}


	/**
	 * perform indication of card's presence<br/>
	 * this function will return UID of every card which found and whoes LEN
	 * less than (UIDS * 8)
	 * @param out UID of cards
	 * @return number of cards found
	 */
	public int inventory(PosByteArray out) {
		// Uses MODE_ISO15693 and passes -1 as the UID size limit, which the service receives
		// unchanged. This call also stores MODE_ISO15693 as the mode for later mode-less calls.
		return inventory(MODE_ISO15693, -1, out);
	}


	/**
	 * perform indication of card's presence<br/>
	 * this function will return UID of every card which found and whoes LEN
	 * less than (UIDS * 8)
	 * @param uids maximum size of UIDS(in bytes) this function will return
	 * @param out UID of cards
	 * @return number of cards found
	 */
	public int inventory(int uids, PosByteArray out) {
		// Also resets the remembered mode to MODE_ISO15693, whatever mode an earlier inventory
		// used.
		return inventory(MODE_ISO15693, uids, out);
	}

	/**
	 * perform indication of card's presence<br/>
	 * this function will return UID of every card which found and whoes LEN
	 * less than (UIDS * 8)
	 * @param mode specify card's protocol
	 * @param uids maximum size of UIDS(in bytes) this function will return
	 * @param out UID of cards
	 * @return number of cards found
	 */
	public int inventory(int mode, int uids, PosByteArray out) {
		// -1 is returned both when the device is not opened and when the remote call throws. In
		// the first case the service is never contacted and out is left untouched.
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "inventory:: device is not opened!");
		} else {
			try {
				// The mode is stored before the remote call. A later mode-less call therefore
				// reuses it even if this call threw RemoteException or the service returned an
				// error.
				mMode = mode;
				ret = mCardReader.inventory(mMode, uids, out);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Inhibits a card from transmitting
	 * @param uid address of a specific card
	 * @return 0 if no error, others if error occurred
	 */
	public int quiet(byte[] uid) {
		// Uses the mode of the last inventory call, or MODE_ISO15693 if inventory has not run while
		// the device was open.
		return quiet(mMode, uid);
	}

	/**
	 * Inhibits a card from transmitting
	 * @param mode protocol name
	 * @param uid address of a specific card
	 * @return 0 if no error, others if error occurred
	 */
	public int quiet(int mode, byte[] uid) {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "quiet:: device is not opened!");
		} else {
			try {
				ret = mCardReader.quiet(mode, uid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Selects the first card which found then reads data from a single data block
	 * which index is number. This function also reads security byte if has.
	 * @param number nth data block will be read
	 * @param data data result
	 * @return 0 if no error, others if error occured
	 */
	public int readBlock(int number, PosByteArray data) {
		// A null uid asks the service to select the first card found. isRead false means no block
		// security status byte is requested.
		return readBlock(mMode, null, number, false, data);
	}

	/**
	 * Selects a specifical card then reads data from a single data block
	 * which index is number. This function also reads security byte if has.
	 * @param uid address of a specifical card, null if this function should select first found one
	 * @param number nth data block will be read
	 * @param data data result
	 * @return 0 if no error, others if error occured
	 */
	public int readBlock(byte[] uid, int number, PosByteArray data) {
		return readBlock(mMode, uid, number, false, data);
	}

	/**
	 * Selects the first card which found then reads data from a single data block
	 * which index is number. This function also reads security byte if has.
	 * @param number nth data block will be read
	 * @param isRead true if this function should return a single block security status byte
	 * @param data data result
	 * @return 0 if no error, others if error occured
	 */
	public int readBlock(int number, boolean isRead, PosByteArray data) {
		// Same as the uid overload with a null uid, so the service selects the first card found.
		return readBlock(mMode, null, number, isRead, data);
	}

	/**
	 * Selects a special card then reads data from a single data block
	 * which index is number. This function also reads security byte if has.
	 * @param uid address of a special card, null if this function should select first found one
	 * @param number nth data block will be read
	 * @param isRead true if this function should return a single block security status byte
	 * @param data data result
	 * @return 0 if no error, others if error occured
	 */
	public int readBlock(byte[] uid, int number, boolean isRead, PosByteArray data) {
		return readBlock(mMode, uid, number, isRead, data);
	}

	/**
	 * read block of a special card which protocol name is mode
	 * @param mode protocol name
	 * @param uid special card, null if this function should select first found one
	 * @param number nth data block will be read
	 * @param isRead true if this function should return a single block security status byte
	 * @param data data read from card
	 * @return 0 if no error, others if error occured.
	 */
	public int readBlock(int mode, byte[] uid, int number, boolean isRead, PosByteArray data) {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		// Every command checks this flag, so none reaches the service until open has returned 0
		// and after close has returned 0.
		if (!mDeviceOpened) {
			PosLog.e(TAG, "readBlock:: device is not opened!");
		} else {
			try {
				ret = mCardReader.readBlock(mode, uid, number, isRead, data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}


	/**
	 * write data to first found card
	 * @param number nth block will be write
	 * @param data data will be write
	 * @return 0 if no error, others if error occurred
	 */
	public int writeBlock(int number, byte[] data) {
		// A null uid is passed, so the service chooses the first card found. The mode is the one
		// stored by the last inventory call.
		return writeBlock(mMode, null, number, data);
	}

	/**
	 * write data to special card
	 * @param uid address of a special card, null if this function should select first found one
	 * @param number nth block will be write
	 * @param data data will be write
	 * @return 0 if no error, others if error occurred
	 */
	public int writeBlock(byte[] uid, int number, byte[] data) {
		return writeBlock(mMode, uid, number, data);
	}

	/**
	 * write data to special card
	 * @param mode protocol name
	 * @param uid address of a special card, null if this function should select first found one
	 * @param number nth block will be write
	 * @param data data will be write
	 * @return 0 if no error, others if error occurred
	 */
	public int writeBlock(int mode, byte[] uid, int number, byte[] data) {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "writeBlock:: device is not opened!");
		} else {
			try {
				ret = mCardReader.writeBlock(mode, uid, number, data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Locks the data stored in block number block of the first found card
	 * @param number nth block will be lock
	 * @return 0 if no error, others if error occurred
	 */
	public int lockBlock(int number) {
		// The lock is sent with a null uid, so it applies to the first card the service finds.
		return lockBlock(mMode, null, number);
	}

	/**
	 * Locks the data stored in block number block of a special card
	 * @param uid address of a special card, null if this function should select first found one
	 * @param number nth block will be lock
	 * @return 0 if no error, others if error occurred
	 */
	public int lockBlock(byte[] uid, int number) {
		return lockBlock(mMode, uid, number);
	}

	/**
	 * lock special card
	 * @param mode protocol name
	 * @param uid address of a special card, null if this function should select first found one
	 * @param number nth block will be lock
	 * @return 0 if no error, others if error occurred
	 */
	public int lockBlock(int mode, byte[] uid, int number) {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "lockBlock:: device is not opened!");
		} else {
			try {
				ret = mCardReader.lockBlock(mode, uid, number);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Read multiple data block
	 * @param number first block will be read
	 * @param blocks specifies how many blocks will be read
	 * @param out data buffer
	 * @return 0 if no error, others if error occurred
	 */
	public int readMultiBlock(int number, int blocks, PosByteArray out) {
		// number is the first block index and blocks is a count of blocks; neither is
		// range-checked here.
		return readMultiBlock(mMode, null, number, blocks, false, out);
	}

	/**
	 * Read multiple data block
	 * @param number first block will be read
	 * @param blocks specifies how many blocks will be read
	 * @param isRead true if this function should return security status bytes
	 * @param out data buffer
	 * @return 0 if no error, others if error occurred
	 */
	public int readMultiBlock(int number, int blocks, boolean isRead, PosByteArray out) {
		return readMultiBlock(mMode, null, number, blocks, isRead, out);
	}

	/**
	 * Same as the full overload, with the mode taken from the last inventory call.
	 */
	public int readMultiBlock(byte[] uid, int number, int blocks, boolean isRead, PosByteArray out) {
		return readMultiBlock(mMode, uid, number, blocks, isRead, out);
	}

	/**
	 * read multi-block of a special card which protocl name is mode
	 * @param mode protocol name
	 * @param uid address of a special card, null if this function should select first found one
	 * @param number first block will be read
	 * @param blocks specifies how many blocks will be read
	 * @param isRead true if this function should return security status bytes
	 * @param out data buffer
	 * @return 0 if no error, others if error occurred
	 */
	public int readMultiBlock(int mode, byte[] uid, int number, int blocks, boolean isRead, PosByteArray out) {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "readMultiBlock:: device is not opened!");
		} else {
			try {
				ret = mCardReader.readMultiBlock(mode, uid, number, blocks, isRead, out);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * write multiple data block
	 * @param first first block will be write
	 * @param len number of block will be write
	 * @param data data will be write
	 * @return 0 if no error, others if error occurred
	 */
	public int writeMultiBlock(int first, int len, byte[] data) {
		// len counts blocks, not bytes. data is passed as is, and its length is not compared with
		// len on this side.
		return writeMultiBlock(mMode, null, first, len, data);
	}

	/**
	 * write multiple data block
	 * @param uid address of a special card, null if this function should select first found one
	 * @param first first block will be write
	 * @param len number of block will be write
	 * @param data data will be write
	 * @return 0 if no error, others if error occurred
	 */
	public int writeMultiBlock(byte[] uid, int first, int len, byte[] data) {
		return writeMultiBlock(mMode, uid, first, len, data);
	}

	/**
	 * write multiple data block with a special protocol
	 * @param mode protocol name
	 * @param uid address of a special card, null if this function should select first found one
	 * @param first first block will be write
	 * @param len number of block will be write
	 * @param data data will be write
	 * @return 0 if no error, others if error occurred
	 */
	public int writeMultiBlock(int mode, byte[] uid, int first, int len, byte[] data) {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "writeMultiBlock:: device is not opened!");
		} else {
			try {
				ret = mCardReader.writeMultiBlock(mode, uid, first, len, data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * selectes card then puts it into a selected state
	 * @param uid address of the specifical one
	 * @return 0 if no error, others if error occurred
	 */
	public int select(byte[] uid) {
		return select(mMode, uid);
	}

	/**
	 * selectes card then puts it into a selected state
	 * @param mode protocol name
	 * @param uid address of the specifical one
	 * @return 0 if no error, others if error occurred
	 */
	public int select(int mode, byte[] uid) {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "select:: device is not opened!");
		} else {
			try {
				ret = mCardReader.select(mode, uid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * after that function performed, all cards are in Ready state<br/>
	 * it should be executed priori to any other commands.
	 * @return 0 if no error, others if error occurred
	 */
	public int reset() {
		// A null uid makes the reset a broadcast to all cards, per the documented uid meaning of
		// the full overload.
		return reset(mMode, null);
	}

	/**
	 * after that function performed, all cards are in Ready state<br/>
	 * it should be executed priori to any other commands.
	 * @param uid address of a special slave device
	 * @return 0 if no error, others if error occurred
	 */
	public int reset(byte[] uid) {
		return reset(mMode, uid);
	}

	/**
	 * after that function performed, all cards are in Ready state<br/>
	 * it should be executed priori to any other commands.
	 * @param mode protocol name
	 * @param uid card's address, null is a broadcast action, not null is an unique addressable action
	 * @return 0 if no error, others if error occurred
	 */
	public int reset(int mode, byte[] uid) {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "reset:: device is not opened!");
		} else {
			try {
				ret = mCardReader.reset(mode, uid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * write AFI
	 * @param afi value of new AFI
	 * @return 0 if no error, others if error occurred
	 */
	public int writeAFI(int afi) {
		// The afi value is forwarded unchanged with a null uid; no range check is done here.
		return writeAFI(mMode, null, afi);
	}

	/**
	 * write AFI
	 * @param uid address of a special slave device
	 * @param afi value of new AFI
	 * @return 0 if no error, others if error occurred
	 */
	public int writeAFI(byte[] uid, int afi) {
		return writeAFI(mMode, uid, afi);
	}

	/**
	 * write AFI
	 * @param mode protocol name
	 * @param uid address of the specifical one
	 * @param afi value of new AFI
	 * @return 0 if no error, others if error occurred
	 */
	public int writeAFI(int mode, byte[] uid, int afi) {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "writeAFI:: device is not opened!");
		} else {
			try {
				ret = mCardReader.writeAFI(mode, uid, afi);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * lock AFI
	 * @return 0 if no error, others if error occurred
	 */
	public int lockAFI() {
		// A null uid is passed, so the service decides which card is addressed.
		return lockAFI(mMode, null);
	}

	/**
	 * lock AFI
	 * @return 0 if no error, others if error occurred
	 */
	public int lockAFI(byte[] uid) {
		return lockAFI(mMode, uid);
	}

	/**
	 * lock AFI
	 * @return 0 if no error, others if error occurred
	 */
	public int lockAFI(int mode, byte[] uid) {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "lockAFI:: device is not opened!");
		} else {
			try {
				ret = mCardReader.lockAFI(mode, uid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}


	/**
	 * write DSFID
	 * @return 0 if no error, others if error occurred
	 */
	public int writeDSFID(int dsfid) {
		// The dsfid value is forwarded unchanged with a null uid; no range check is done here.
		return writeDSFID(mMode, null, dsfid);
	}

	/**
	 * write DSFID
	 * @param uid address of a card
	 * @return 0 if no error, others if error occurred
	 */
	public int writeDSFID(byte[] uid, int dsfid) {
		return writeDSFID(mMode, uid, dsfid);
	}

	/**
	 * write DSFID
	 * @param mode protocol name
	 * @param uid address of a card
	 * @return 0 if no error, others if error occurred
	 */
	public int writeDSFID(int mode, byte[] uid, int dsfid) {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "writeDSFID:: device is not opened!");
		} else {
			try {
				ret = mCardReader.writeDSFID(mode, uid, dsfid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * lock DSFID
	 * @return 0 if no error, others if error occurred
	 */
	public int lockDSFID() {
		return lockDSFID(mMode, null);
	}

	/**
	 * lock DSFID
	 * @param uid address of a card
	 * @return 0 if no error, others if error occurred
	 */
	public int lockDSFID(byte[] uid) {
		return lockDSFID(mMode, uid);
	}

	/**
	 * lock DSFID
	 * @param mode protocol name
	 * @param uid address of a card
	 * @return 0 if no error, others if error occurred
	 */
	public int lockDSFID(int mode, byte[] uid) {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "lockDSFID:: device is not opened!");
		} else {
			try {
				ret = mCardReader.lockDSFID(mode, uid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}


	/**
	 * Get specifics information about tag, i.e. Supported commands, Memory types,
	 * UID and information of each memory blocks.
	 * @param info info of specific tage
	 * @return 0 if no error, others if error occurred
	 */
	public int getSystemInfo(PosByteArray info) {
		// A null uid is passed, so the service decides which card answers.
		return getSystemInfo(mMode, null, info);
	}


	/**
	 * Get specifics information about tag, i.e. Supported commands, Memory types,
	 * UID and information of each memory blocks.
	 * @param uid address of specific address
	 * @param info info of specific tage
	 * @return 0 if no error, others if error occurred
	 */
	public int getSystemInfo(byte[] uid, PosByteArray info) {
		return getSystemInfo(mMode, uid, info);
	}


	/**
	 * Get specifics information about tag, i.e. Supported commands, Memory types,
	 * UID and information of each memory blocks.
	 * @param mode protocol name
	 * @param uid address of specific address
	 * @param info info of specific tage
	 * @return 0 if no error, others if error occurred
	 */
	public int getSystemInfo(int mode, byte[] uid, PosByteArray info) {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "getSystemInfo:: device is not opened!");
		} else {
			try {
				ret = mCardReader.getSystemInfo(mode, uid, info);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Get the block security status of a selected card
	 * @param index block index to access
	 * @param len block number per blocks
	 * @param status block status.
	 * @return 0 if no error, others if error occurred
	 */
	public int getMultiBlockSecurityStatus(int index, int len, PosByteArray status) {
		// index is the first block and len the block count; both are forwarded unchanged with a
		// null uid.
		return getMultiBlockSecurityStatus(mMode, null, index, len, status);
	}

	/**
	 * Get the block security status of a selected card
	 * @param uid address of a card
	 * @param index block index to access
	 * @param len block number per blocks
	 * @param status block status.
	 * @return 0 if no error, others if error occurred
	 */
	public int getMultiBlockSecurityStatus(byte[] uid, int index, int len, PosByteArray status) {
		return getMultiBlockSecurityStatus(mMode, uid, index, len, status);
	}

	/**
	 * Get the block security status of a selected card
	 * @param mode protocol name
	 * @param uid address of a card
	 * @param index block index to access
	 * @param len block number per blocks
	 * @param status block status.
	 * @return 0 if no error, others if error occurred
	 */
	public int getMultiBlockSecurityStatus(int mode, byte[] uid, int index, int len, PosByteArray status) {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "getMultiBlockSecurityStatus:: device is not opened!");
		} else {
			try {
				ret = mCardReader.getMultiBlockSecurityStatus(mode, uid, index, len, status);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Transmit commands directly to card
	 * @param cmd command will be execute
	 * @param resp responses
	 * @return  0 if no error, others if error occurred
	 */
	public int transmitRawCmd(byte[] cmd, PosByteArray resp) {
		// cmd is sent as given under the remembered mode; no framing or length check is added
		// here.
		return transmitRawCmd(mMode, cmd, resp);
	}

	/**
	 * Transmit commands directly to card
	 * @param mode protocol types
	 * @param cmd command will be execute
	 * @param resp responses
	 * @return  0 if no error, others if error occurred
	 */
	public int transmitRawCmd(int mode, byte[] cmd, PosByteArray resp) {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
		} else {
			try {
				ret = mCardReader.transmitRawCmd(mode, cmd, resp);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * close this device
	 * @return 0 if no error, others if error occurred
	 */
	public int close() {
		// The result of the service's close call is returned as is, or -1 if the call could not be
		// made.
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (!mDeviceOpened) {
			// Closing a reader that is not open never reaches the service and returns -1. The
			// token is not sent in that case.
			PosLog.e(TAG, "close:: device is not opened!");
		} else {
			try {
				ret = mCardReader.close(mCb);
				// A nonzero result from the service keeps the reader marked open, so close can be
				// tried again. A RemoteException also leaves the flag as it was.
				mDeviceOpened = ret == 0 ? false : true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
}
