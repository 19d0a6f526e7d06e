package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

/**
 * PosPsamCardReader class is used to manage PSAM card reader and handles
 * related operation.
 *
 * <p>The PosPsamCardReader class allows for performing many primitive operations
 * on the card reader to contact with PSAM card, like {@link #open},
 * {@link #detect}, {@link #transmitApdu} and {@link #close}. It provides APIs
 * to configure slot and switch between slots.
 *
 * <p>Physically, a card reader may contain one or more slots. Users can find how
 * many slots in the device by {@link #getNumberOfSlots}. All following APIs only
 * work on one slot of the card reader during one open/close cycle.
 *
 * @see PosCardReaderInfo
 */
public class PosPsamCardReader {

    private static final String TAG = "PosPsamCardReader";

    /** The default slot of card reader. */
    public static final int DEFAULT_SLOT = 1;

    /**
     * Remote reader proxy. It is null when the binder given to the constructor was null, and then
     * every public method throws NullPointerException rather than returning -1.
     */
    private IPosPsamCardReaderImpl mCardReader;
    /**
     * Local record of whether this instance holds the reader open. It is set only on a 0 result
     * from the remote open and cleared only on a 0 result from the remote close.
     */
    private boolean mDeviceOpened;
    /**
     * Token handed to the remote open and close. The same instance is used for both calls for the
     * life of this object.
     */
    private IBinder mCb;
    /**
     * Slot used by open(), setBaudrate and setPowerVol. Only a successful open or switchSlot
     * changes it, and a successful close puts it back to DEFAULT_SLOT.
     */
    private int mSlot;

    protected PosPsamCardReader(IBinder binder) {
        mCardReader = IPosPsamCardReaderImpl.Stub.asInterface(binder);
        mDeviceOpened = false;
        mCb = new Binder();
        mSlot = DEFAULT_SLOT;
    }

    /**
     * Get the slot numbers that the card reader have.
     *
     * @return
     *     the slot numbers, or -1 if the remote call failed.
     */
    public int getNumberOfSlots() {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        // -1 doubles as the failure value, and a RemoteException is printed and swallowed. Unlike
        // most methods here, this one does not need the reader to be opened.
        int numberOfSlots = -1;
        try {
            numberOfSlots = mCardReader.getNumberOfSlots();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return numberOfSlots;
    }

    /**
     * Open the PSAM card reader with the current slot.
     *
     * <p>Methods other than open can only be used while the device is opened,
     * otherwise they log an error and fail.
     *
     * @return
     *     -1 - the device is already opened or the remote call failed;
     *     0 - success.
     */
    public int open() {
        // A successful close resets mSlot and open is refused while opened, so mSlot here is
        // always DEFAULT_SLOT whenever the call can go through.
        return open(mSlot, null);
    }

    /**
     * Open the PSAM card reader with specific slot.
     *
     * @see #open()
     *
     * @param slot
     *     The slot of card reader.
     *
     * @return
     *     -1 - the device is already opened or the remote call failed;
     *     0 - success.
     */
    public int open(int slot) {
        // The null TLV is passed to the remote open as it is, meaning no extra parameters.
        return open(slot, null);
    }

    /**
     * Open the PSAM card reader with specific slot and baudrate paramter.
     *
     * @see #open(int)
     *
     * @param slot
     *     The slot of card reader.
     * @param baudrate
     *     Baudrate code of PSAM card reader, must be one of 17, 18 or 19.
     * @return
     *     -1 - parameters are invalid, the device is already opened or the remote call failed;
     *     0 - success.
     */
    public int open(int slot, int baudrate) {
        // Bad input is rejected before any remote call, so the same -1 covers bad input, an
        // already opened reader and a failed remote call.
        if (!isValidBaudrate(baudrate)) {
            PosLog.e(TAG, "open:: invalid parameters: baudrate= " + baudrate);
            return -1;
        } else {
            // Tag 65 carries the baudrate code as a single byte. The mask keeps only the low 8
            // bits, which leaves 17, 18 and 19 unchanged.
            byte[] baudrateTlv = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_BAUDRATE, (byte)(baudrate&0xff));
            return open(slot, baudrateTlv);
        }
    }

    /**
     * Open the PSAM card reader with specific slot, baudrate and power voltage
     * parameters.
     *
     * @see #open(int, int)
     *
     * @param slot
     *     The slot of card reader.
     * @param baudrate
     *     Baudrate code of PSAM card reader, must be one of 17, 18 or 19.
     * @param powerVol
     *     PSAM card reader power voltage code, must be one of 0, 1 or 2.
     * @return
     *     -1 - parameters are invalid, the device is already opened or the remote call failed;
     *     0 - success.
     */
    public int open(int slot, int baudrate, int powerVol) {
        // Both codes are checked before any TLV is built, so one bad value means nothing is sent.
        if (!isValidBaudrate(baudrate) || !isValidPowerVol(powerVol)) {
            PosLog.e(TAG, "open:: invalid parameters: baudrate= "+baudrate+", voltage= "+powerVol);
            return -1;
        } else {
            byte[] baudrateTlv = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_BAUDRATE, (byte)(baudrate&0xff));
            byte[] powerVolTlv = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_VOLTAGE, (byte)(powerVol&0xff));
            // The two TLV objects are joined back to back, baudrate first, then tag 66. For
            // example, two 3-byte objects give a 6-byte buffer with the second starting at offset
            // 3.
            byte[] tlv = new byte[baudrateTlv.length+powerVolTlv.length];
            System.arraycopy(baudrateTlv, 0, tlv, 0, baudrateTlv.length);
            System.arraycopy(powerVolTlv, 0, tlv, baudrateTlv.length, powerVolTlv.length);
            return open(slot, tlv);
        }
    }

    /**
     * Open the PSAM card reader with specific slot and power voltage parameters.
     *
     * @see #open(int)
     *
     * @param slot
     *     The slot of card reader.
     * @param powerVol
     *     PSAM card reader power voltage code, must be one of 0, 1 or 2.
     * @return
     *     -1 - parameters are invalid, the device is already opened or the remote call failed;
     *     0 - success.
     */
    public int openWithPowerVol(int slot, int powerVol) {
        if (!isValidPowerVol(powerVol)) {
            PosLog.e(TAG, "openWithPowerVol:: invalid parameters: voltage= "+powerVol);
            return -1;
        } else {
            // Tag 66 carries the power voltage code alone, and no baudrate object is sent with it.
            byte[] powerVolTlv = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_VOLTAGE, (byte)(powerVol&0xff));
            return open(slot, powerVolTlv);
        }
    }

    /**
     * Open the PSAM card reader with specific slot and waiting time extention
     * parameters.
     *
     * @param slot
     *     The slot of card reader.
     * @param wtx
     *     PSAM card reader WTX value, only the low byte is used.
     * @return
     *     -1 - the device is already opened or the remote call failed;
     *     0 - success.
     */
    public int openWithWTX(int slot, int wtx) {
        // wtx is not range-checked, and only its low byte goes into tag 67. For example, 300
        // becomes 300 & 0xff = 44, and -1 becomes 255.
        byte[] wtxTlv = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_WTX, (byte)(wtx&0xff));
        return open(slot, wtxTlv);
    }

    /**
     * Open the PSAM card reader with specific slot and parameters including
     * baudrate, power voltage, wait time extention (optional).
     *
     * @param slot
     *     The slot of card reader.
     * @param tlv
     *     A tlv byte array object indicate parameters.
     * @return
     *     -1 - the device is already opened or the remote call failed;
     *     0 - success.
     *
     * @see #open()
     */
    public int open(int slot, byte[] tlv) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        int errno = -1;
        // A second open without a close is refused here and never reaches the remote side.
        if (mDeviceOpened == true) {
            PosLog.e(TAG, "open:: device is already opened!");
        } else {
            try {
                errno = mCardReader.open(slot, tlv, mCb);
                // Any nonzero result leaves the reader marked closed. mSlot moves only on success,
                // so a failed open keeps the previous slot.
                mDeviceOpened = (errno == 0);
                if (mDeviceOpened) {
                    mSlot = slot;
                }
            } catch (RemoteException e) {
                // On RemoteException the opened state is left as it was and -1 is returned.
                e.printStackTrace();
            }
        }
        return errno;
    }

    /**
     * Detect whether the card in the open slot.
     *
     * <p>Note: It can only be used after {@link #open}.
     *
     * @return
     *     the slot status from the card reader, or -1 if the device is not
     *     opened or the remote call failed.
     */
    public int detect() {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        int slotStatus = -1;
        // Every operation below uses the same guard: if the reader is not opened, it logs, skips
        // the remote call and returns the failure value.
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "detect:: device is not opened!");
        } else {
            try {
                slotStatus = mCardReader.detect();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return slotStatus;
    }

    /**
     * Reset card, generally it should be called after {@link #open} and before
     * {@link #transmitApdu}.
     *
     * <p>Note: It can only be used after {@link #open}.
     *
     * @return
     *     the result from the card reader, or -1 if the device is not opened
     *     or the remote call failed.
     */
    public int reset() {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        int ret = -1;
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "reset:: device is not opened!");
        } else {
            try {
                ret = mCardReader.reset();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Get information about card reader.
     *
     * <p>Note: It can only be used after {@link #open}.
     *
     * @return
     *     PosCardReaderInfo object or null if card reader is not opened.
     *
     * @see PosCardReaderInfo
     */
    public PosCardReaderInfo getCardReaderInfo() {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        // Null also comes back when the remote call throws, not only when the reader is closed.
        PosCardReaderInfo ret = null;
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
        } else {
            try {
                ret = mCardReader.getCardReaderInfo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Set timeout before transmitting next APDU command.
     *
     * <p>Note: It can only be used after {@link #open}.
     *
     * @param msec
     *     The time-out value, in milliseconds.
     */
    public void setTransmitApduTimeout(long msec) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        // This returns nothing, so a closed reader or a failed remote call shows up only in the
        // log.
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "setTransmitApduTimeout:: device is not opened!");
        } else {
            try {
                mCardReader.setTransmitApduTimeout(msec);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set which type evoked when get card response data.
     *
     * <p>Note: It can only be used after {@link #open}.
     *
     * @param transmitApduRspType
     *     Card response data transmit type.
     *
     * @see #setTransmitApduTimeout(long)
     */
    public void setTransmitApduGetRspType(int transmitApduRspType) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "setTransmitApduGetRspType:: device is not opened!");
        } else {
            try {
                mCardReader.setTransmitApduGetRspType(transmitApduRspType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Transmit card APDU command to open card reader, and get response data.
     *
     * <p>Note: It can only be used after {@link #open}.
     *
     * @param apdu
     *     An command buffer object.
     * @param apduRsp
     *     A response buffer object to store received response data.
     * @param sr
     *     A status buffer object store the status received.
     * @return
     *     the result from the card reader, or -1 if the device is not opened
     *     or the remote call failed.
     */
    public int transmitApdu(byte[] apdu, PosByteArray apduRsp, PosByteArray sr) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        int ret = -1;
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "transmitApdu:: device is not opened!");
        } else {
            try {
                // apduRsp and sr are filled by the remote side. When the guard returns -1 without
                // calling it, they are left as the caller passed them.
                ret = mCardReader.transmitApdu(apdu, apduRsp, sr);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Close the PSAM card reader. On success the current slot goes back to
     * {@link #DEFAULT_SLOT}.
     *
     * <p>Note: It can only be used after {@link #open}.
     *
     * @return
     *     -1 - device is not opened or the remote call failed;
     *     0 - success.
     */
    public int close() {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        int errno = -1;
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "close:: device is not opened!");
        } else {
            try {
                errno = mCardReader.close(mCb);
                // A nonzero close keeps the reader marked opened, so close can be retried. A
                // RemoteException also leaves it opened.
                mDeviceOpened = (errno == 0 ? false : true);
                if (mDeviceOpened == false) {
                    // This reset is what makes the no-argument open use DEFAULT_SLOT after a
                    // close.
                    mSlot = DEFAULT_SLOT;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return errno;
    }

    /**
     * Switch slot with baudrate parameter.
     *
     * <p>Note: It can only be used after {@link #open}.
     *
     * @param slot
     *     The slot of card reader.
     * @param baudrate
     *     Baudrate code of card reader, must be one of 17, 18 or 19.
     * @return
     *     -1 - parameters are invalid, card reader is not opened or the remote call failed;
     *     other - the result from the card reader.
     *
     * @see #switchSlot(int, int, int)
     */
    public int switchSlot(int slot, int baudrate) {
        if (!isValidBaudrate(baudrate)) {
            PosLog.e(TAG, "switchSlot:: invalid parameters: baudrate= " + baudrate);
            return -1;
        } else {
            byte[] baudrateTlv = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_BAUDRATE, (byte)(baudrate&0xff));
            return switchSlot(slot, baudrateTlv);
        }
    }

    /**
     * Switch slot with baudrate and power voltage paramters.
     *
     * @see #switchSlot(int, int)
     *
     * @param slot
     *     The slot of card reader.
     * @param baudrate
     *     Baudrate code of card reader, must be one of 17, 18 or 19.
     * @param powerVol
     *     Power voltage code of card reader, must be one of 0, 1 or 2.
     * @return
     *     -1 - parameters are invalid, card reader is not opened or the remote call failed;
     *     other - the result from the card reader.
     */
    public int switchSlot(int slot, int baudrate, int powerVol) {
        if (!isValidBaudrate(baudrate) || !isValidPowerVol(powerVol)) {
            PosLog.e(TAG, "switchSlot:: invalid parameters baudrate= "+ baudrate + ", voltage= " + powerVol);
            return -1;
        } else {
            byte[] baudrateTlv = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_BAUDRATE, (byte)(baudrate&0xff));
            byte[] powerVoltageTlv = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_VOLTAGE, (byte)(powerVol&0xff));
            byte[] tlv = new byte[baudrateTlv.length + powerVoltageTlv.length];
            System.arraycopy(baudrateTlv, 0, tlv, 0, baudrateTlv.length);
            System.arraycopy(powerVoltageTlv, 0, tlv, baudrateTlv.length, powerVoltageTlv.length);
            return switchSlot(slot, tlv);
        }
    }

    /**
     * Switch slot with power voltage parameter.
     *
     * @see #switchSlot(int, int)
     *
     * @param slot
     *     The slot of card reader.
     * @param powerVol
     *     Power voltage code of card reader, must be one of 0, 1 or 2.
     * @return
     *     -1 - parameters are invalid, card reader is not opened or the remote call failed;
     *     other - the result from the card reader.
     */
    public int switchSlotWithPowerVol(int slot, int powerVol) {
        if (!isValidPowerVol(powerVol)) {
            PosLog.e(TAG, "switchSlotWithPowerVol:: invalid parameters: voltage= " + powerVol);
            return -1;
        } else {
            byte[] powerVolTlv = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_VOLTAGE, (byte)(powerVol&0xff));
            return switchSlot(slot, powerVolTlv);
        }
    }

    /**
     * Switch slot with baudrate, power voltage and other parameters.
     * This method must be done after {@link #open}.
     *
     * @param slot
     *     The slot of card reader.
     * @param tlv
     *     A tlv byte array object indicate parameters.
     * @return
     *     -1 - card reader is not opened or the remote call failed;
     *     0 - success;
     *     other - the error from the card reader.
     *
     * @see #switchSlot(int, int)
     */
    public int switchSlot(int slot, byte[] tlv) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        int ret = -1;
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "switchSlot:: device is not opened!");
        } else {
            try {
                ret = mCardReader.switchSlot(slot, tlv);
                // Only a 0 result records the new slot. After a nonzero or failed switch, mSlot is
                // kept, so later setBaudrate and setPowerVol calls still target the old slot.
                if (ret == 0) {
                    mSlot = slot;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Set baudrate according to present slot.
     *
     * <p>Note: It can only be used after {@link #open}.
     *
     * @param baudrate
     *     Baudrate code of card reader, must be one of 17, 18 or 19.
     * @return
     *     -1 - parameters are invalid, card reader is not opened or the remote call failed;
     *     other - the result from the card reader.
     */
    public int setBaudrate(int baudrate) {
        if (!isValidBaudrate(baudrate)) {
            PosLog.e(TAG, "setBaudrate:: invalid parameters: baudrate= " + baudrate);
            return -1;
        } else {
            byte[] baudrateTlv = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_BAUDRATE, (byte)(baudrate&0xff));
            // Changing the baudrate is done as a switch to the current slot carrying only the tag
            // 65 object.
            return switchSlot(mSlot, baudrateTlv);
        }
    }

    /**
     * Set power voltage according to present slot.
     *
     * <p>Note: It can only be used after {@link #open}.
     *
     * @param powerVol
     *     Power voltage code of card reader, must be one of 0, 1 or 2.
     * @return
     *     -1 - parameters are invalid, card reader is not opened or the remote call failed;
     *     other - the result from the card reader.
     */
    public int setPowerVol(int powerVol) {
        if (!isValidPowerVol(powerVol)) {
            PosLog.e(TAG, "setPowerVol:: invalid parameters: voltage= " + powerVol);
            return -1;
        } else {
            byte[] powerVolTlv = PosTlv.constructTlvObject(PosCardReaderManager.CARDREADER_TLV_TAG_VOLTAGE, (byte)(powerVol&0xff));
            // This works like setBaudrate, but carries only the tag 66 object.
            return switchSlot(mSlot, powerVolTlv);
        }
    }

    /* check if baudrate valid */
    private static boolean isValidBaudrate(int baudrate) {
        // Only the codes 17, 18 and 19 are accepted. Any other code makes the callers return -1
        // before a TLV is built.
        switch (baudrate) {
        case PosCardReaderManager.CARDREADER_BAUDRATE_9600:
        case PosCardReaderManager.CARDREADER_BAUDRATE_19200:
        case PosCardReaderManager.CARDREADER_BAUDRATE_38400:
            return true;
        default:
            return false;
        }
    }

    /* check if power voltage valid */
    private static boolean isValidPowerVol(int voltage) {
        // Only the codes 0, 1 and 2 pass.
        switch (voltage) {
        case PosCardReaderManager.CARDREADER_VOLTAGE_50V:
        case PosCardReaderManager.CARDREADER_VOLTAGE_18V:
        case PosCardReaderManager.CARDREADER_VOLTAGE_33V:
            return true;
        default:
            return false;
        }
    }

}
