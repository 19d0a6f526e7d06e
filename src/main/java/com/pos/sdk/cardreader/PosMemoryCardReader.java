/*
 * Wraps a remote memory-card reader service, reached through an IBinder, in a client API for
 * memory-card families whose type, flag and zone codes are defined here as constants. The client
 * can open and close the reader, read, write, verify and update keys, read the PAC counter, query
 * status and send raw commands. Each instance keeps three pieces of state: the card type used by
 * overloads that omit one, a flag set when open succeeds, and one Binder token passed to the
 * service on both open and close. open must succeed before read, write, verify, update, pac or
 * transmitRawCmd will reach the service; otherwise they log an error and return -1. Every method
 * that calls the service throws NullPointerException when the proxy is missing, turns a
 * RemoteException into a printed stack trace and its default result (-1 or false), and otherwise
 * returns the service's answer unchanged.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;

/**
 * 对Android 开放的存储卡读写类，本接口定义了存储卡的操作接口，其目的是为了存储卡厂商而开放的。
 * <p/>
 * 由于不同存储卡厂商存储卡的规格不同，可能各方面的存储容量不一样，命令不一样等。故本接口并不能实现非常详细的命令格式，
 * <p/>
 * 只提供一些必要的读写操作。详细支持那些读写操作和具体规格需要存储卡厂商确定。
 */
public class PosMemoryCardReader {
    /**
     * Log tag for the PosLog.e messages written when an operation is refused because of the
     * open/closed state.
     */
    private static final String TAG = "PosMemoryCardReader";

    /// 卡片类型[Start]
    /**
     * 未知卡
     */
    public static final int MEMORY_CARD_TYPE_UNKNOW = 0;
    /**
     * at88sc101
     */
    public static final int MEMORY_CARD_TYPE_AT88SC101 = 0x01;
    /**
     * at88sc102
     */
    public static final int MEMORY_CARD_TYPE_AT88SC102 = 0x02;
    /**
     * at88sc1604
     */
    public static final int MEMORY_CARD_TYPE_AT88SC1604 = 0x03;
    /**
     * at88sc153
     */
    public static final int MEMORY_CARD_TYPE_AT88SC153 = 0x04;
    /**
     * at88sc1608
     */
    public static final int MEMORY_CARD_TYPE_AT88SC1608 = 0x05;
    /**
     * sle4428
     */
    public static final int MEMORY_CARD_TYPE_SLE4428 = 0x06;
    /**
     * sle4442
     */
    public static final int MEMORY_CARD_TYPE_SLE4442 = 0x07;
    // Atmel I2C Memory Card
    public static final int MEMORY_CARD_TYPE_AT24C01 = 0x10;
    /**
     * The I2C card codes run in their own consecutive block, 0x10 to 0x19, apart from the 0x01 to
     * 0x07 block above.
     */
    public static final int MEMORY_CARD_TYPE_AT24C02 = 0x11;
    public static final int MEMORY_CARD_TYPE_AT24C04 = 0x12;
    public static final int MEMORY_CARD_TYPE_AT24C08 = 0x13;
    public static final int MEMORY_CARD_TYPE_AT24C16 = 0x14;
    public static final int MEMORY_CARD_TYPE_AT24C32 = 0x15;
    public static final int MEMORY_CARD_TYPE_AT24C64 = 0x16;
    public static final int MEMORY_CARD_TYPE_AT24C128 = 0x17;
    public static final int MEMORY_CARD_TYPE_AT24C256 = 0x18;
    public static final int MEMORY_CARD_TYPE_AT24C512 = 0x19;
    /// 卡片类型[End]

    /// SLE4428[Start]
    /**
     * [CMD:0x70 VERIFY KEY] 上电比较密码，用户只读(不包括受控读区域)
     */
    public static final int SLE4428_OP_FLAG_RW = 0x1;
    /**
     * [CMD:0x71 WRITE KEY] 使用密码修改密码,可以用来解锁保险位的[受控读区域]
     */
    public static final int SLE4428_OP_FLAG_RW_WITH_BP = 0x2;
    /// SLE4428[End]

    /// SLE4442[Start]
    /**
     * 存储区
     */
    public static final int SLE4442_ZONE_TYPE_MZ = 0x00;
    /**
     * 保护区
     */
    public static final int SLE4442_ZONE_TYPE_PZ = 0x01;
    /**
     * 密钥区
     */
    public static final int SLE4442_ZONE_TYPE_SZ = 0x02;
    /// SLE4442[End]

    /// AT88SC101[Start]
    /**
     * SL1 - KEY1(Read) and KEY2(Write)
     */
    public static final int AT88SC101_OP_FLAG_SL1 = 0x00;
    /**
     * SL2 - KEY3(Read) and KEY4(Write)
     */
    public static final int AT88SC101_OP_FLAG_SL2 = 0x01;

    /**
     * LSB
     */
    public static final int AT88SC101_SP_FLAG_LSB = 0x00;
    /**
     * MSB
     */
    public static final int AT88SC101_SP_FLAG_MSB = 0x01;

    /**
     * FZ
     */
    public static final int AT88SC101_ZONE_TYPE_FZ = 0x00;
    /**
     * IZ
     */
    public static final int AT88SC101_ZONE_TYPE_IZ = 0x01;
    /**
     * SC
     */
    public static final int AT88SC101_ZONE_TYPE_SC = 0x02;
    /**
     * SCAC
     */
    public static final int AT88SC101_ZONE_TYPE_SCAC = 0x03;
    /**
     * CPZ
     */
    public static final int AT88SC101_ZONE_TYPE_CPZ = 0x04;
    /**
     * AZ1
     */
    public static final int AT88SC101_ZONE_TYPE_AZ1 = 0x05;
    /**
     * EZ1
     */
    public static final int AT88SC101_ZONE_TYPE_EZ1 = 0x06;
    /**
     * EC
     */
    public static final int AT88SC101_ZONE_TYPE_EC = 0x07;
    /**
     * MTZ
     */
    public static final int AT88SC101_ZONE_TYPE_MTZ = 0x08;
    /// AT88SC101[End]

    /// AT88SC102[Start]
    /**
     * SL1 - KEY1(Read) and KEY2(Write)
     */
    public static final int AT88SC102_OP_FLAG_SL1 = 0x00;
    /**
     * SL2 - KEY3(Read) and KEY4(Write)
     */
    public static final int AT88SC102_OP_FLAG_SL2 = 0x01;

    /**
     * LSB
     */
    public static final int AT88SC102_SP_FLAG_LSB = 0x00;
    /**
     * MSB
     */
    public static final int AT88SC102_SP_FLAG_MSB = 0x01;

    /**
     * FZ
     */
    public static final int AT88SC102_ZONE_TYPE_FZ = 0x00;
    /**
     * IZ
     */
    public static final int AT88SC102_ZONE_TYPE_IZ = 0x01;
    /**
     * SC
     */
    public static final int AT88SC102_ZONE_TYPE_SC = 0x02;
    /**
     * SCAC
     */
    public static final int AT88SC102_ZONE_TYPE_SCAC = 0x03;
    /**
     * CPZ
     */
    public static final int AT88SC102_ZONE_TYPE_CPZ = 0x04;
    /**
     * AZ1
     */
    public static final int AT88SC102_ZONE_TYPE_AZ1 = 0x05;
    /**
     * EZ1
     */
    public static final int AT88SC102_ZONE_TYPE_EZ1 = 0x06;
    /**
     * AZ2
     */
    public static final int AT88SC102_ZONE_TYPE_AZ2 = 0x07;
    /**
     * EZ2
     */
    public static final int AT88SC102_ZONE_TYPE_EZ2 = 0x08;
    /**
     * EC
     */
    public static final int AT88SC102_ZONE_TYPE_EC = 0x09;
    /**
     * MTZ
     */
    public static final int AT88SC102_ZONE_TYPE_MTZ = 0x0A;
    /// AT88SC102[End]

    /// AT88SC1604[Start]
    /**
     * SL1 - KEY1(Read) and KEY2(Write)
     */
    public static final int AT88SC1604_OP_FLAG_SL1 = 0x00;
    /**
     * SL2 - KEY3(Read) and KEY4(Write)
     */
    public static final int AT88SC1604_OP_FLAG_SL2 = 0x01;

    /**
     * LSB
     */
    public static final int AT88SC1604_SP_FLAG_LSB = 0x00;
    /**
     * MSB
     */
    public static final int AT88SC1604_SP_FLAG_MSB = 0x01;

    /**
     * FZ
     */
    public static final int AT88SC1604_ZONE_TYPE_FZ = 0x00;
    /**
     * IZ
     */
    public static final int AT88SC1604_ZONE_TYPE_IZ = 0x01;
    /**
     * SC
     */
    public static final int AT88SC1604_ZONE_TYPE_SC = 0x02;
    /**
     * SCAC
     */
    public static final int AT88SC1604_ZONE_TYPE_SCAC = 0x03;
    /**
     * CPZ
     */
    public static final int AT88SC1604_ZONE_TYPE_CPZ = 0x04;

    /**
     * AZ1
     */
    public static final int AT88SC1604_ZONE_TYPE_AZ1 = 0x09;
    /**
     * EZ1
     */
    public static final int AT88SC1604_ZONE_TYPE_EZ1 = 0x07;

    /**
     * AZ2
     */
    public static final int AT88SC1604_ZONE_TYPE_AZ2 = 0x0D;
    /**
     * EZ2
     */
    public static final int AT88SC1604_ZONE_TYPE_EZ2 = 0x0B;

    /**
     * AZ3
     */
    public static final int AT88SC1604_ZONE_TYPE_AZ3 = 0x11;
    /**
     * EZ3
     */
    public static final int AT88SC1604_ZONE_TYPE_EZ3 = 0x0F;

    /**
     * AZ4
     */
    public static final int AT88SC1604_ZONE_TYPE_AZ4 = 0x15;
    /**
     * EZ4
     */
    public static final int AT88SC1604_ZONE_TYPE_EZ4 = 0x13;

    /**
     * SC1
     */
    public static final int AT88SC1604_ZONE_TYPE_SC1 = 0x05;
    /**
     * S1AC
     */
    public static final int AT88SC1604_ZONE_TYPE_S1AC = 0x06;
    /**
     * E1AC
     */
    public static final int AT88SC1604_ZONE_TYPE_E1AC = 0x08;

    /**
     * SC2
     */
    public static final int AT88SC1604_ZONE_TYPE_SC2 = 0x0A;
    /**
     * E2AC
     */
    public static final int AT88SC1604_ZONE_TYPE_E2AC = 0x0C;

    /**
     * SC3
     */
    public static final int AT88SC1604_ZONE_TYPE_SC3 = 0x0E;
    /**
     * E3AC
     */
    public static final int AT88SC1604_ZONE_TYPE_E3AC = 0x10;

    /**
     * SC4
     */
    public static final int AT88SC1604_ZONE_TYPE_SC4 = 0x12;
    /**
     * E4AC
     */
    public static final int AT88SC1604_ZONE_TYPE_E4AC = 0x14;

    /**
     * MTZ - 应用存储区
     */
    public static final int AT88SC1604_ZONE_TYPE_MTZ = 0x16;
    /// AT88SC1604[End]

    /// AT88SC153[Start]
    /**
     * 现在密码,修改密码前使用
     */
    public static final int AT88SC153_OP_FLAG_PW_R = 0x00;
    /**
     * 新密码
     */
    public static final int AT88SC153_OP_FLAG_PW_W = 0x01;

    /**
     * FZ
     */
    public static final int AT88SC153_ZONE_TYPE_FZ = 0x05;
    /**
     * AZ
     */
    public static final int AT88SC153_ZONE_TYPE_AZ = 0x04;
    /**
     * CZ
     */
    public static final int AT88SC153_ZONE_TYPE_CZ = 0x03;
    /**
     * UZ0
     */
    public static final int AT88SC153_ZONE_TYPE_UZ0 = 0x00;
    /**
     * UZ1
     */
    public static final int AT88SC153_ZONE_TYPE_UZ1 = 0x01;
    /**
     * UZ2
     */
    public static final int AT88SC153_ZONE_TYPE_UZ2 = 0x02;
    /// AT88SC153[End]

    /// AT88SC1608[Start]
    /**
     * 现在密码,修改密码前使用
     */
    public static final int AT88SC1608_OP_FLAG_PW_R = 0x00;
    /**
     * 新密码
     */
    public static final int AT88SC1608_OP_FLAG_PW_W = 0x01;

    /**
     * UZ0
     */
    public static final int AT88SC1608_ZONE_TYPE_UZ0 = 0x00;
    /**
     * UZ1
     */
    public static final int AT88SC1608_ZONE_TYPE_UZ1 = 0x01;
    /**
     * UZ2
     */
    public static final int AT88SC1608_ZONE_TYPE_UZ2 = 0x02;
    /**
     * UZ3
     */
    public static final int AT88SC1608_ZONE_TYPE_UZ3 = 0x03;
    /**
     * UZ4
     */
    public static final int AT88SC1608_ZONE_TYPE_UZ4 = 0x04;
    /**
     * UZ5
     */
    public static final int AT88SC1608_ZONE_TYPE_UZ5 = 0x05;
    /**
     * UZ6
     */
    public static final int AT88SC1608_ZONE_TYPE_UZ6 = 0x06;
    /**
     * UZ7
     */
    public static final int AT88SC1608_ZONE_TYPE_UZ7 = 0x07;

    /**
     * CZ
     */
    public static final int AT88SC1608_ZONE_TYPE_CZ = 0x08;
    /**
     * AZ
     */
    public static final int AT88SC1608_ZONE_TYPE_AZ = 0x09;
    /**
     * FZ
     */
    public static final int AT88SC1608_ZONE_TYPE_FZ = 0x0A;

    /// AT88SC1608[End]

    /**
     * Memory Card Reader
     */
    private IPosMemoryCardReaderImpl mCardReader;
    /**
     * 存储卡片类型
     */
    private int mCardType;
    /**
     * 是否打开设备
     */
    private boolean mDeviceOpened;
    /**
     * Token created once per instance; the same object goes to the service in both open and close.
     */
    private IBinder mCb;

    protected PosMemoryCardReader(IBinder binder) {
        // Standard AIDL conversion of the binder into the service interface; every remote call in
        // this class goes through this proxy.
        mCardReader = IPosMemoryCardReaderImpl.Stub.asInterface(binder);
        // SLE4442 is the default card type until setCardType or a successful open changes it.
        mCardType = MEMORY_CARD_TYPE_SLE4442;
        // Every card operation except status and the two support queries refuses to run while this
        // is false.
        mDeviceOpened = false;
        // A fresh local Binder per reader instance, so two instances hand the service two distinct
        // tokens.
        mCb = new Binder();
    }

    /**
     * 获取设备支持的卡片类型(卡槽数)
     *
     * @return 返回MEMORY_CARD_TYPE_XXXX, -1为失败
     */
    public int getSupportCardType() {
        // A missing proxy is thrown as an exception, whereas a failing remote call below only
        // yields -1.
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // Stays -1 if the remote call throws, which is the documented failure value.
        int ret = -1;
        try {
            // The return is not checked against the MEMORY_CARD_TYPE_XXXX constants; the service's
            // value comes back as is.
            ret = mCardReader.getSupportCardType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 判断是否支持卡类型
     *
     * @param cardType 卡类型
     * @return true or false
     */
    public boolean isSupportCardType(int cardType) {
        // Does not require open, so support can be checked before choosing a card type.
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // A RemoteException makes this report the type as unsupported rather than propagate.
        boolean ret = false;
        try {
            ret = mCardReader.isSupportCardType(cardType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 设置卡片类型(MEMORY_CARD_TYPE_XXXX)
     *
     * @param cardType 卡片类型
     */
    public synchronized void setCardType(int cardType) {
        // Changes only the type used by the overloads that take no cardType; an already opened
        // session is not reopened, and a later successful open(cardType, atr) overwrites it.
        this.mCardType = cardType;
    }

    /**
     * 打开卡片设备,使用打开后需要调用{@link #close()}进行关闭
     *
     * @return 0为成功, 其他为失败
     */
    public int open() {
        // Opens with the stored type and no ATR holder.
        return open(mCardType, null);
    }

    /**
     * Same as open() but hands the given ATR holder to the service along with the stored type.
     */
    public int open(PosByteArray atr) {
        return open(mCardType, atr);
    }

    /**
     * 打开卡片设备,使用打开后需要调用{@link #close()}进行关闭
     *
     * @param cardType 卡片类型
     * @return 0为成功, 其他为失败
     */
    public int open(int cardType, PosByteArray atr) {
        // The null check comes before the state check, so a missing proxy throws even when the
        // device is already open.
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // A second open without close is rejected here without contacting the service, returning
        // -1 and leaving mCardType untouched.
        if (mDeviceOpened == true) {
            PosLog.e(TAG, "open:: device is already opened!");
            return -1;
        }

        int ret = -1;
        try {
            // Passes the shared token so the service can pair this open with the later close.
            ret = mCardReader.open(cardType, atr, mCb);
            // Only a result of exactly 0 counts as opened; any other value, including positive
            // ones, leaves the flag false.
            mDeviceOpened = ret == 0;
            // On success the opened type becomes the default, e.g. open(0x06, atr) returning 0
            // makes later read(address, length, data) use SLE4428.
            if (mDeviceOpened) {
                this.mCardType = cardType;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 关闭卡片设备
     *
     * @return 0为成功, 其他为失败
     */
    public int close() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // Closing twice, or before any successful open, returns -1 without contacting the service.
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "close:: device is not opened!");
            return -1;
        }

        int ret = -1;
        try {
            ret = mCardReader.close(mCb);
            // The flag stays true when the service reports a nonzero result, so close can be
            // called again; a RemoteException also leaves it true.
            mDeviceOpened = ret != 0;
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 进行读卡数据操作[使用默认卡片类型]
     *
     * @param address 读取数据的起始地址
     * @param length  读取数据的长度
     * @return 操作结果, -1为失败
     */
    public int read(int address, int length, PosByteArray data) {
        // Fills opFlag, zone and lsb with 0; e.g. read(0x20, 16, buf) after construction becomes
        // read(0x07, 0, 0x20, 16, 0, 0, buf).
        return read(mCardType, 0, address, length, 0, 0, data);
    }

    /**
     * The first int here is the operation flag, not the address.
     */
    public int read(int opFlag, int address, int length, PosByteArray data) {
        return read(mCardType, opFlag, address, length, 0, 0, data);
    }

    /**
     * Everything except the card type is supplied by the caller.
     */
    public int read(int opFlag, int address, int length, int zone, int lsb, PosByteArray data) {
        return read(mCardType, opFlag, address, length, zone, lsb, data);
    }

    /**
     * 进行读卡数据操作
     *
     * @param cardType 卡片类型
     * @param address  读取数据的起始地址
     * @param length   读取数据的长度
     * @return 操作结果, -1为失败
     */
    public int read(int cardType, int opFlag, int address, int length, int zone, int lsb, PosByteArray data) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        // Reads are refused until open has returned 0.
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "read:: device is not opened!");
            return -1;
        }

        int ret = -1;
        try {
            // All arguments, including the data holder, are forwarded unchanged; the return value
            // is the service's code.
            ret = mCardReader.read(cardType, opFlag, address, length, zone, lsb, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
       return ret;
    }

    /**
     * 写数据到卡片区域[使用默认卡片类型]
     *
     * @param address 写数据的起始地址
     * @param data    写数据的数据
     * @return 操作结果, -1为失败
     */
    public int write(int address, byte[] data) {
        // Passes len 0 and zone/msb 0; the data array is the only source of content handed to the
        // service.
        return write(mCardType, 0, address, 0, 0, data);
    }

    /**
     * Unlike the two-argument form, the first int here is the length: write(8, 0x40, buf) sends
     * len 8 and address 0x40.
     */
    public int write(int len, int address, byte[] data) {
        return write(mCardType, len, address, 0, 0, data);
    }

    /**
     * Argument order is len, address, zone, msb, matching the full form without cardType.
     */
    public int write(int len, int addr, int zone, int msb, byte[] data) {
        return write(mCardType, len, addr, zone, msb, data);
    }

    /**
     *   写数据到卡片区域
     *
     * @param cardType 卡片类型
     * @param len      写数据的数据长度
     * @param Addr     写数据的起始地址
     * @return 操作结果, -1为失败
     */
    public int write(int cardType, int len, int Addr, int zone, int msb, byte[] data) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // Writes are refused until open has returned 0.
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "write:: device is not opened!");
            return -1;
        }

        int ret = -1;
        try {
            // The explicit cardType wins over mCardType, so a write can target a type other than
            // the one opened.
            ret = mCardReader.write(cardType, len, Addr, zone, msb, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 验证卡[使用默认的卡片类型]
     *
     * @param pin 验证的密码
     * @return 操作结果, -1为失败
     */
    public int verify(byte[] pin) {
        // Address, zone and lsb are all sent as 0.
        return verify(mCardType, 0, 0, 0, pin);
    }

    /**
     * 验证卡[使用默认的卡片类型]
     *
     * @param address 地址
     * @param pin     验证的密码
     * @return 操作结果, -1为失败
     */
    public int verify(int address, byte[] pin) {
        // Only the address is caller-supplied; zone and lsb are 0.
        return verify(mCardType, address, 0, 0, pin);
    }

    /**
     * Order is address, zone, lsb, the same as update but not pac.
     */
    public int verify(int address, int zone, int lsb, byte[] pin) {
        return verify(mCardType, address, zone, lsb, pin);
    }

    /**
     * 验证卡
     *
     * @param cardType 卡片类型
     * @param address  地址
     * @param pin      验证的密码
     * @return 操作结果, -1为失败
     */
    public int verify(int cardType, int address, int zone, int lsb, byte[] pin) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        // Key verification is refused until open has returned 0.
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "verify:: device is not opened!");
            return -1;
        }
        int ret = -1;
        try {
            // The result code is returned as the service gives it; -1 also covers the refused and
            // remote-failure cases, so they cannot be told apart by value.
            ret = mCardReader.verify(cardType, address, zone, lsb, pin);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 修改卡密码[使用默认的卡片类型]
     *
     * @param newPin 新密码
     * @return 操作结果, -1为失败
     */
    public int update(byte[] newPin) {
        // Address, zone and lsb are sent as 0, mirroring verify(byte[]).
        return update(mCardType, 0, 0, 0, newPin);
    }

    /**
     * 修改卡密码[使用默认的卡片类型]
     *
     * @param address 地址
     * @param newPin  新密码
     * @return 操作结果, -1为失败
     */
    public int update(int address, byte[] newPin) {
        // Only the address is caller-supplied; zone and lsb are 0.
        return update(mCardType, address, 0, 0, newPin);
    }

    /**
     * Order is address, zone, lsb, matching verify(int, int, int, byte[]).
     */
    public int update(int address, int zone, int lsb, byte[] newPin) {
        return update(mCardType, address, zone, lsb, newPin);
    }

    /**
     * 修改卡密码
     *
     * @param cardType 卡片类型
     * @param address  地址
     * @param newPin   新密码
     * @return 操作结果, -1为失败
     */
    public int update(int cardType, int address, int zone, int lsb, byte[] newPin) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        // Key changes are refused until open has returned 0.
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "update:: device is not opened!");
            return -1;
        }

        int ret = -1;
        try {
            // newPin is forwarded as is; any length limit is left to the service.
            ret = mCardReader.update(cardType, address, zone, lsb, newPin);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 读取报警计数器(用于记录卡验证密码的次数)--PAC[使用默认的卡片类型]
     *
     * @return -1 --- 获取报警计数失败
     */
    public int pac(PosByteArray pac) {
        // Zone, address and lsb are all sent as 0.
        return pac(mCardType, 0, 0, 0, pac);
    }

    /**
     * 读取报警计数器(用于记录卡验证密码的次数)--PAC[使用默认的卡片类型]
     *
     * @param zone 区域
     * @return -1 --- 获取报警计数失败
     */
    public int pac(int zone, PosByteArray pac) {
        // The single int here is the zone, not an address; address and lsb are 0.
        return pac(mCardType, zone, 0, 0, pac);
    }

    /**
     * Order is zone, address, lsb, unlike verify and update; pac(2, 0x10, 1, holder) sends zone 2
     * and address 0x10.
     */
    public int pac(int zone, int address, int lsb, PosByteArray pac) {
        return pac(mCardType, zone, address, lsb, pac);
    }

    /**
     * 读取报警计数器(用于记录卡验证密码的次数)--PAC
     *
     * @param cardType 卡片类型
     * @param address  操作卡的地址
     * @return -1 --- 获取报警计数失败
     */
    public int pac(int cardType, int zone, int address, int lsb, PosByteArray pac) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // Reading the counter is refused until open has returned 0.
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "pac:: device is not opened!");
            return -1;
        }

        int ret = -1;
        try {
            // The counter is handed back through the holder argument; the int return is the
            // operation result.
            ret = mCardReader.pac(cardType, zone, address, lsb, pac);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 读取当前卡的状态
     *
     * @return 返回状态信息
     */
    public int status() {
        // Does not require open, so status can be polled before or after a session.
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // Stays -1 on a RemoteException; the service's other status values are passed through
        // unchanged.
        int ret = -1;
        try {
            ret = mCardReader.status();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 发送自定义RAW指令和接收回复数据(需要自定义数据格式)
     *
     * @param sendData 发送自定义指令
     * @param recvData 接收回复数据
     * @return 操作结果, -1为失败
     */
    public int transmitRawCmd(byte[] sendData, PosByteArray recvData) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // Raw commands are refused until open has returned 0.
        if (mDeviceOpened == false) {
            PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
            return -1;
        }

        int ret = -1;
        try {
            // sendData is passed without framing, so the caller must build the full command
            // format.
            ret = mCardReader.transmitRawCmd(sendData, recvData);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
