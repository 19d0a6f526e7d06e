package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosParameters;

import java.util.List;

/**
 * FeliCa 卡操作类
 */
public class PosFelicaCardReader {
    /**
     * Each operation checks mDeviceOpened first. When the reader is not open it returns -1, or
     * null, without contacting the service. A RemoteException is swallowed and yields the same
     * failure value.
     */
    private static final String TAG = "PosFelicaCardReader";

    // System code size
    public static final int FELICA_SYS_CODE_SIZE = 2;
    // IDm size
    public static final int FELICA_ID_SIZE = 8;
    // PMm size
    public static final int FELICA_PM_SIZE = 8;

    /**
     * Byte lengths of FeliCa fields; e.g. with FELICA_BLOCK_SIZE 16, two blocks take 32 bytes.
     */
    public static final int FELICA_CODE_SIZE = 1;
    public static final int FELICA_CNT_SIZE = 1;
    public static final int FELICA_SFLAG_SIZE = 1;
    public static final int FELICA_NODE_SIZE = 2;
    public static final int FELICA_BLKN_SIZE_S = 2;
    public static final int FELICA_BLKN_SIZE_L = 3;
    public static final int FELICA_BLOCK_SIZE = 16;
    public static final int FELICA_REQ_DATA_SIZE = 2;

    private boolean mDeviceOpened;
    /**
     * Null when the binder was null. Every public method then throws NullPointerException instead
     * of returning an error code.
     */
    private IPosFelicaCardReaderImpl mCardReader;
    /**
     * One token per instance, passed to both open and close so the service sees the same caller
     * for the pair.
     */
    private IBinder mCb;

    protected PosFelicaCardReader(IBinder cardReader) {
        mCardReader = IPosFelicaCardReaderImpl.Stub.asInterface(cardReader);
        mDeviceOpened = false;
        mCb = new Binder();
    }

	/**
	 * 打开读卡器
	 *
	 * @return 0 - 操作成功，其他值 - 操作失败
	 */
	public int open() {
        int ret = -1;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

		// A second open does not reach the service and returns -1, even though the reader is open
		// and usable.
		if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");
		} else {
			try {
				ret = mCardReader.open(mCb);
                // The state flips only on a 0 return. On RemoteException the reader stays marked
                // closed.
                mDeviceOpened = (ret == 0);
            } catch (RemoteException e) {
				e.printStackTrace();
            }
        }

        return ret;
    }

	/**
	 * 设置读卡器参数
	 *
	 * @param parameters
	 *            读卡器参数变量
	 * @return 0 - 操作成功，其他值 - 操作失败
	 */
	public int setParameters(Parameters parameters) {
        int ret = -1;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
		if (mDeviceOpened) {
			try {
				// Settings can only be pushed while open. parameters must be non-null, since
				// flatten is called on it.
				ret = mCardReader.setParameters(parameters.flatten());
            } catch (RemoteException e) {
				e.printStackTrace();
            }
		} else {
			PosLog.e(TAG, "setParameters:: device is not opened!");
		}
        return ret;
    }

	/**
	 * 获取读卡器参数
	 *
	 * @return 成功 - 读卡器参数，失败 - null
	 */
	public Parameters getParameters() {
        // Returns a freshly built object, so edits to it take effect only after passing it back
        // through setParameters.
        Parameters parameters = null;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
		if (mDeviceOpened) {
            try {
				Parameters param = new Parameters();
				param.unflatten(mCardReader.getParameters());
                parameters = param;
            } catch (RemoteException e) {
				e.printStackTrace();
            }
		} else {
			PosLog.e(TAG, "getParameters:: device is not opened!");
		}
        return parameters;
    }

	/**
	 * 检测/上电
	 *
	 * @return 0 - 操作成功，其他值 - 操作失败
	 */
	public int detect() {
        // Both short overloads end in detect(byte[], int, int), so the open check lives in one
        // place.
        return detect(0);
    }

	/**
	 * 检测/上电
	 *
	 * @param timeout
	 *            超时时间（单位：毫秒）
	 * @return 0 - 操作成功，其他值 - 操作失败
	 */
	public int detect(int timeout) {
		// Defaults are system code {0xFF, 0xFF} and request mode 0x01. detect() adds timeout 0.
		return detect(new byte[]{(byte) 0xFF, (byte) 0xFF}, 0x01, timeout);
    }

	/**
	 * 检测/上电
	 *
	 * @param systemCode
	 *            System Code, 有效长度 2字节
	 * @param requestMode
	 *            the Request Code，1字节
	 * @param timeout
	 *            超时时间（单位：毫秒）
	 * @return 0 - 操作成功，其他值 - 操作失败
	 */
	public int detect(byte[] systemCode, int requestMode, int timeout) {
        int ret = -1;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
		if (mDeviceOpened) {
			try {
				ret = mCardReader.detect(systemCode, requestMode, timeout);
            } catch (RemoteException e) {
				e.printStackTrace();
            }
		} else {
			PosLog.e(TAG, "detect:: device is not opened!");
		}
        return ret;
    }

	/**
	 * 获取FeliCa卡信息
	 *
	 * @return PosCardReaderInfo 实例 - 卡信息，null - 操作失败
	 */
	public PosCardReaderInfo getCardReaderInfo() {
        // Null when closed, when the call throws, or when the service returns null.
        PosCardReaderInfo cardReaderInfo = null;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
		if (mDeviceOpened) {
            try {
				cardReaderInfo = mCardReader.getCardReaderInfo();
            } catch (RemoteException e) {
				e.printStackTrace();
            }
		} else {
			PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
		}
        return cardReaderInfo;
    }

	/**
	 * Request Service 指令
	 *
	 * @param idm The IDm of the card to request
	 * @param requestServiceCodeList Node list
	 * @param responseCodes Response area/service code list
	 * @return 0 if the command was successful
	 */
	public int requestService(byte[] idm, List<byte[]> requestServiceCodeList, PosByteArray responseCodes) {
        int ret = -1;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

		if (mDeviceOpened) {
			try {
				// Results arrive through responseCodes. The return value only reports success or
				// failure.
				ret = mCardReader.requestService(idm, requestServiceCodeList, responseCodes);
            } catch (RemoteException e) {
				e.printStackTrace();
            }
		} else {
			PosLog.e(TAG, "requestService:: device is not opened!");
		}

        return ret;
    }

	/**
	 * Read Without Encryption
	 *
	 * @param idm The IDm of the card to request
	 * @param serviceCodeList Service code list
	 * @param blockList Block number
	 * @param responseCodes The status flags, the block data of all service
	 * @return 0 if the command was successful
	 */
	public int readNoSecure(byte[] idm, List<byte[]> serviceCodeList, List<byte[]> blockList, PosByteArray responseCodes) {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (mDeviceOpened) {
			try {
				// Per the method doc, responseCodes receives the status flags followed by the
				// block data of all services.
				ret = mCardReader.readNoSecure(idm, serviceCodeList, blockList, responseCodes);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			PosLog.e(TAG, "readNoSecure:: device is not opened!");
		}

		return ret;
	}

	/**
	 * Write Without Encryption
	 *
	 * @param idm The IDm of the card to request
	 * @param serviceCodeList Service code list
	 * @param blockList Block number
	 * @param blockData Writing block data
	 * @param responseCodes The status flags
	 * @return 0 if the command was successful
	 */
	public int writeNoSecure(byte[] idm, List<byte[]> serviceCodeList, List<byte[]> blockList,
							 List<byte[]> blockData, PosByteArray responseCodes) {
		int ret = -1;
		if (mCardReader == null) {
			throw new NullPointerException("mCardReader is null!!");
		}

		if (mDeviceOpened) {
			try {
				// Per the method doc, responseCodes receives only the status flags.
				ret = mCardReader.writeNoSecure(idm, serviceCodeList, blockList, blockData, responseCodes);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			PosLog.e(TAG, "writeNoSecure:: device is not opened!");
		}

		return ret;
	}

	/**
	 * 发送命令接口
	 *
	 * @param cmd 要发送的指令
	 * @return 0 - 操作成功, 其他值 - 操作失败
	 */
	public int transmitCmd(byte[] cmd, PosByteArray responseCodes) {
        int ret = -1;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
		if (mDeviceOpened) {
			try {
				ret = mCardReader.transmitCmd(cmd, responseCodes);
            } catch (RemoteException e) {
				e.printStackTrace();
            }
        } else {
            PosLog.e(TAG, "transmitCmd:: device is not opened!");
        }
        return ret;
    }

	/**
	 * 发送原始命令接口
	 *
	 * @param cmd 要发送的指令
	 * @return 0 - 操作成功, 其他值 - 操作失败
	 */
	public int transmitRawCmd(byte[] cmd, PosByteArray response) {
        int ret = -1;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
		if (mDeviceOpened) {
			try {
				ret = mCardReader.transmitRawCmd(cmd, response);
            } catch (RemoteException e) {
				e.printStackTrace();
            }
		} else {
			PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
		}
        return ret;
    }

	/**
	 * 移卡操作
	 *
	 * @return 0 - 操作成功, 其他值 - 操作失败
	 */
	public int removeCard() {
        int ret = -1;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
		if (mDeviceOpened) {
			try {
				ret = mCardReader.removeCard();
            } catch (RemoteException e) {
				e.printStackTrace();
            }
		} else {
			PosLog.e(TAG, "removeCard:: device is not opened!");
		}
        return ret;
    }

	/**
	 * 关闭读卡器
	 *
	 * @return 0 - 操作成功, 其他值 - 操作失败
	 */
	public int close() {
        // Closing a reader that is not open returns -1 without calling the service.
        int ret = -1;
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
		if (mDeviceOpened) {
			try {
				ret = mCardReader.close(mCb);
                // Stays true when close fails, so close can be retried. On RemoteException the
                // flag is unchanged as well.
                mDeviceOpened = (ret == 0) ? false : true;
            } catch (RemoteException e) {
				e.printStackTrace();
            }
		} else {
			PosLog.e(TAG, "close:: device is not opened!");
		}
        return ret;
    }

    /**
	 * FeliCa 读卡器控制参数
	 */
	public static class Parameters extends PosParameters {
		// Parameters keys
		/** 卡类型 */
		public static final String KEY_TYPE = "felica-type";
		/** 读卡器速率 */
		public static final String KEY_READER_RATE = "felica-reader-rate";
		/** 卡速率 */
		public static final String KEY_CARD_RATE = "felica-card-rate";
		/** 帧模式 */
		public static final String KEY_FRAME_MODE = "felica-frame-mode";
		/** 帧等待时间 */
		public static final String KEY_FRAME_WAIT_TIME = "felica-frame-wait-time";
		/** 保护时间 */
		public static final String KEY_FRAME_GUARD_TIME = "felica-frame-guard-time";
		/** 帧大小 */
		public static final String KEY_FRAME_SIZE = "felica-frame-size";
		/** 是否支持CRC */
		public static final String KEY_CRC_ENABLE = "felica-crc-enable";
		/** RF寄存器自动配置 */
		public static final String KEY_AUTO_SET_RFREG = "felica-auto-set-rfreg";

        /**
         * 设置卡操作类型
         * <p>查看{@link PosCardReaderManager}类字段CARDREADER_TYPE_XXX
         */
        public void setType(int type) {
            set(KEY_TYPE, type);
        }

        /**
         * 获取卡操作类型
         * <p/>查看{@link PosCardReaderManager}类字段CARDREADER_TYPE_XXX
         */
        public int getType() {
            return getInt(KEY_TYPE);
        }

        /**
         * 设置读卡器速率
         *
         * @param rate 速率
         */
        public void setReaderRate(int rate) {
            set(KEY_READER_RATE, rate);
        }

        /**
         * 获取读卡器速率
         */
        public int getReaderRate() {
            return getInt(KEY_READER_RATE);
        }

        /**
         * 设置卡速率
         *
         * @param rate 速率
         */
        public void setCardRate(int rate) {
            set(KEY_CARD_RATE, rate);
        }

        /**
         * 获取卡速率
         */
        public int getCardRate() {
            return getInt(KEY_CARD_RATE);
        }

        /**
         * 设置帧模式
         *
         * @param mode 如下： 7 <-- CARDREADER_PICC_FRAME_MODE_SHORT 9 <-- CARDREADER_PICC_FRAME_MODE_NORMAL
         */
        public void setFrameMode(int mode) {
            set(KEY_FRAME_MODE, mode);
        }

        /**
         * 获取帧模式
         */
        public int getFrameMode() {
            return getInt(KEY_FRAME_MODE);
        }

        /**
         * 设置帧等待时间
         *
         * @param time 时间
         */
        public void setFrameWaitTime(int time) {
            set(KEY_FRAME_WAIT_TIME, time);
        }

        /**
         * 获取帧等待时间
         */
        public int getFrameWaitTime() {
            return getInt(KEY_FRAME_WAIT_TIME);
        }

        /**
         * 设置保护时间
         *
         * @param time 时间
         */
        public void setFrameGuardTime(int time) {
            set(KEY_FRAME_GUARD_TIME, time);
        }

        /**
         * 获取保护时间
         */
        public int getFrameGuardTime() {
            return getInt(KEY_FRAME_GUARD_TIME);
        }

        /**
         * 设置帧大小
         *
         * @param size 大小
         */
        public void setFrameSize(int size) {
            set(KEY_FRAME_SIZE, size);
        }

        /**
         * 获取帧大小
         */
        public int getFrameSize() {
            return getInt(KEY_FRAME_SIZE);
        }

        /**
         * 设置是否支持CRC
         *
         * @param enable true 支持， false 不支持
         */
        public void setCrcEnable(boolean enable) {
            set(KEY_CRC_ENABLE, enable);
        }

        /**
         * 获取是否支持CRC
         */
        public boolean getCrcEnable() {
            return getBoolean(KEY_CRC_ENABLE);
        }

        /**
         * 设置是否自动配置RF寄存器
         *
         * @param enable true 自动配置， false 手动配置
         */
        public void setAutoSetRFRegister(boolean enable) {
            set(KEY_AUTO_SET_RFREG, enable);
        }

        /**
         * 获取是否自动配置RF寄存器
         *
         * @return <b>true</b> : 自动配置RF寄存器 <b>false</b> : 手动配置RF寄存器
         */
        public boolean getAutoSetRFRegister() {
            return getBoolean(KEY_AUTO_SET_RFREG);
        }
    }
}
