package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosParameters;

/**
 * PosSidCardReader class is used to manage SID card reader and handles
 * related operations.
 *
 * <p>The PosSidCardReader class allows for performing many primitive operations
 * on the card reader to contact with SID card, like {@link #open},
 * {@link #detect}, {@link #transmitRawCmd} and {@link #close}.
 *
 * <p>All methods other than {@link #open} can only be used while the device
 * is opened, otherwise they log an error and fail.
 */
public class PosSidCardReader {

    private static final String TAG = "PosSidCardReader";

    /**
     * Remote reader proxy. It is null when the constructor's binder was null, and then every
     * public method throws NullPointerException instead of returning -1.
     */
    private IPosSidCardReaderImpl mCardReader;
    /**
     * This is set only when the remote open returns 0 and cleared only when the remote close
     * returns 0. Every method except open requires it to be set.
     */
    private boolean mDeviceOpened;
    /**
     * Token passed to both the remote open and the remote close. There is one instance per reader
     * object, so both calls carry the same token.
     */
    private IBinder mCb;

    protected PosSidCardReader(IBinder binder) {
        mCardReader = IPosSidCardReaderImpl.Stub.asInterface(binder);
        mDeviceOpened = false;
        mCb = new Binder();
    }

    /**
     * Open the SID card reader.
     *
     * @return
     *     -1 - the device is already opened or the remote call failed;
     *     0 - success.
     */
    public int open() {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        int errno = -1;
        // A second open without a close is refused here and never reaches the remote side.
        if (mDeviceOpened == true) {
            PosLog.e(TAG, "open:: device is already opened!");
        } else {
            try {
                errno = mCardReader.open(mCb);
                // Any nonzero result leaves the reader marked closed. A RemoteException leaves the
                // state unchanged and returns -1.
                mDeviceOpened = (errno == 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return errno;
    }

    /**
     * Detect the mode of card in card reader.
     *
     * <p>Note: It can only be used after {@link #open}.
     *
     * @return
     *     the card mode from the card reader, or -1 if the device is not
     *     opened or the remote call failed.
     */
    public int detect() {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        int cardMode = -1;
        // Every operation below uses the same guard: if the reader is not opened, it logs, skips
        // the remote call and returns the failure value.
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "detect:: device is not opened!");
        } else {
            try {
                cardMode = mCardReader.detect();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return cardMode;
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
     * Transmit command to sid card.
     *
     * <p>Note: It can only be used after {@link #open}.
     *
     * @param commandApdu
     *     A command buffer object.
     * @param responseApdu
     *     A response buffer object to store received response data.
     * @return
     *     the result from the card reader, or -1 if the device is not opened
     *     or the remote call failed.
     */
    public int transmitCmd(byte[] commandApdu, PosByteArray responseApdu) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        int ret = -1;
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "transmitCmd:: device is not opened!");
        } else {
            try {
                // responseApdu is filled by the remote side. When the guard returns -1, it is left
                // as the caller passed it.
                ret = mCardReader.transmitCmd(commandApdu, responseApdu);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Transmit raw command to sid card.
     *
     * <p>Note: It can only be used after {@link #open}.
     *
     * @param commandApdu
     *     A command buffer object.
     * @param responseApdu
     *     A response buffer object to store received response data.
     * @return
     *     the result from the card reader, or -1 if the device is not opened
     *     or the remote call failed.
     */
    public int transmitRawCmd(byte[] commandApdu, PosByteArray responseApdu) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        int ret = -1;
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
        } else {
            try {
                // This follows the same rules as transmitCmd: responseApdu is untouched when the
                // reader is not opened.
                ret = mCardReader.transmitRawCmd(commandApdu, responseApdu);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Remove card, timeout and param are both passed as -1.
     *
     * @return
     *     the result from the card reader, or -1 if the device is not opened
     *     or the remote call failed.
     */
    public int removeCard() {
        // Both -1 values are passed through as they are. What -1 means for timeout and param is up
        // to the card reader.
        return removeCard(-1, -1);
    }

    /**
     * Remove card, param is passed as -1.
     *
     * @param timeout
     *     timeout-time.
     * @return
     *     the result from the card reader, or -1 if the device is not opened
     *     or the remote call failed.
     */
    public int removeCard(int timeout) {
        return removeCard(timeout, -1);
    }

    /**
     * Remove card.
     *
     * @param timeout
     *     timeout-time.
     * @param param
     *     removal parameter passed to the card reader.
     * @return
     *     the result from the card reader, or -1 if the device is not opened
     *     or the remote call failed.
     */
    public int removeCard(int timeout, int param) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        int ret = -1;
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "removeCard:: device is not opened!");
        } else {
            try {
                // Removing the card does not change the opened state. The reader stays open until
                // close succeeds.
                ret = mCardReader.removeCard(timeout, param);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Close the SID card reader.
     *
     * <p>Note: It can only be used after {@link #open}.
     *
     * @return
     *     -1 - the device is not opened or the remote call failed;
     *     0 - this application has closed device successfully.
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
                // RemoteException does the same.
                mDeviceOpened = (errno == 0 ? false : true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return errno;
    }

    /**
     * Set the parameters of the card reader. Developer can know what parameters
     * can be set in {@link PosSidCardReader.Parameters}.
     *
     * <p>Note: It can only be used after {@link #open}.
     *
     * @param param
     *     Parameter object of card reader.
     * @return
     *     the result from the card reader, or -1 if the device is not opened
     *     or the remote call failed.
     *
     * @see #getParameters
     */
    public int setParameters(Parameters param) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        int ret = -1;
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "setParameters:: device is not opened!");
        } else {
            try {
                // param is dereferenced only after the opened check. A null param therefore throws
                // NullPointerException when the reader is opened, but only logs and returns -1
                // when it is closed.
                ret = mCardReader.setParameters(param.flatten());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Get the parameters of the card reader. Developer can know what parameters
     * can be set in {@link PosSidCardReader.Parameters}.
     *
     * <p>Note: It can only be used after {@link #open}.
     *
     * @return
     *     the parameters, or null if the device is not opened or the remote call failed.
     *
     * @see #setParameters
     */
    public Parameters getParameters() {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");
        Parameters param = null;
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "getParameters:: device is not opened!");
        } else {
            try {
                // The object is built before the remote call. On RemoteException it is dropped
                // below, so the caller gets null rather than an empty Parameters.
                param = new Parameters();
                param.unflatten(mCardReader.getParameters());
            } catch (RemoteException e) {
                e.printStackTrace();
                param = null;
            }
        }
        return param;
    }

    /**
     * Parameters consistes of a set of name-value pairs.
     * An application can use Parameters class to control the behavior
     * of card reader.
     *
     * @see #getParameters
     * @see #setParameters
     */
    public static class Parameters extends PosParameters {

        /** Key for card type. */
        public static final String KEY_TYPE = "sid-type";

        /** Key for card reader rate. */
        public static final String KEY_READER_RATE = "sid-reader-rate";

        /** Key for card rate. */
        public static final String KEY_CARD_RATE = "sid-card-rate";

        /** Key for frame mode. */
        public static final String KEY_FRAME_MODE = "sid-frame-mode";

        /** Key for waittime of frame. */
        public static final String KEY_FRAME_WAIT_TIME = "sid-frame-wait-time";

        /** Key for guardtime of frame. */
        public static final String KEY_FRAME_GUARD_TIME = "sid-frame-guard-time";

        /** Key for size of frame. */
        public static final String KEY_FRAME_SIZE = "sid-frame-size";

        /** Key for CRC function. */
        public static final String KEY_CRC_ENABLE = "sid-crc-enable";

        /**
         * Sets the type of card with the specified value.
         *
         * @param type the card type.
         */
        public void setType(int type) {
            set(KEY_TYPE, type);
        }

        /**
         * Gets the type of card.
         *
         * @return The type of card.
         */
        public int getType() {
            // setType and getType share KEY_TYPE, and each setter and getter pair below shares one
            // key. Renaming a key constant changes the name the value is stored under.
            return getInt(KEY_TYPE);
        }

        /**
         * Sets the rate of card reader with the specified value.
         *
         * @param rate the card reader rate.
         */
        public void setReaderRate(int rate) {
            set(KEY_READER_RATE, rate);
        }

        /**
         * Gets the transmit rate of card reader.
         *
         * @return The rate of card reader.
         */
        public int getReaderRate() {
            return getInt(KEY_READER_RATE);
        }

        /**
         * Sets the rate of card with the specified value.
         *
         * @param rate the card rate.
         */
        public void setCardRate(int rate) {
            set(KEY_CARD_RATE, rate);
        }

        /**
         * Gets the transmit rate of card.
         *
         * @return The rate of card.
         */
        public int getCardRate() {
            // Card rate and reader rate are kept under separate keys, so setting one leaves the
            // other unchanged.
            return getInt(KEY_CARD_RATE);
        }

        /**
         * Sets the frame mode with the specified value.
         *
         * @param mode the frame mode.
         */
        public void setFrameMode(int mode) {
            set(KEY_FRAME_MODE, mode);
        }

        /**
         * Gets the frame mode.
         *
         * @return The frame mode.
         */
        public int getFrameMode() {
            return getInt(KEY_FRAME_MODE);
        }

        /**
         * Sets the wait time of frame.
         *
         * @param WaitTime wait time of frame.
         */
        public void setFrameWaitTime(int WaitTime) {
            set(KEY_FRAME_WAIT_TIME, WaitTime);
        }

        /**
         * Gets the wait time of frame.
         *
         * @return wait time of frame.
         */
        public int getFrameWaitTime() {
            return getInt(KEY_FRAME_WAIT_TIME);
        }

        /**
         * Sets the guardtime of frame.
         *
         * @param guardTime guardtime of frame.
         */
        public void setFrameGuardTime(int guardTime) {
            set(KEY_FRAME_GUARD_TIME, guardTime);
        }

        /**
         * Gets the guardtime of frame.
         *
         * @return guardtime of frame.
         */
        public int getFrameGuardTime() {
            return getInt(KEY_FRAME_GUARD_TIME);
        }

        /**
         * Sets the size of frame.
         *
         * @param size size of the frame.
         */
        public void setFrameSize(int size) {
            set(KEY_FRAME_SIZE, size);
        }

        /**
         * Gets the size of frame.
         *
         * @return The size of frame.
         */
        public int getFrameSize() {
            return getInt(KEY_FRAME_SIZE);
        }

        /**
         * Sets the crc-enable with the specified value.
         *
         * @param enable processing for CRC.
         */
        public void setCrcEnable(boolean enable) {
            set(KEY_CRC_ENABLE, enable);
        }

        /**
         * Gets the crc-enable value.
         *
         * @return The status of processing for CRC.
         */
        public boolean getCrcEnable() {
            // The CRC flag is stored as a boolean under KEY_CRC_ENABLE, while every other key here
            // holds an int.
            return getBoolean(KEY_CRC_ENABLE);
        }
    }

}
