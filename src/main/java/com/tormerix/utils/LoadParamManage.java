/*
 * Loads EMV terminal parameters (application entries, certification authority public keys and a
 * BIN exception list) from byte buffers into the shared EMV kernel manager, and also into the
 * contactless PiccParam store when oversea-card support is on. Parameter buffers are walked as
 * TLV: the code treats each parse result as tag, value offset and value length. It copies the
 * value, dispatches on the tag into a fresh parameter object, then moves to offset plus length;
 * tags with no case are skipped. getInstance both creates the singleton and initializes the static
 * kernel manager, so it must run before any instance method, since each of them calls mPosEmv.
 * writeAid and writeCapk feed built-in hex strings through the same loaders.
 */
package com.tormerix.utils;

import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.bw.jni.PiccParam;
import com.bw.jni.entity.PiccAid;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvSmCapk;

public class LoadParamManage {
	/**
	 * Static, so every caller shares one kernel handle; it stays null until getInstance first
	 * runs.
	 */
	private static PosEmvCoreManager mPosEmv = null;
	private static LoadParamManage loadParam = null;

	/**
	 * Creates the singleton on first use and, only while mPosEmv is still null, fetches the
	 * default kernel manager and calls EmvEnvInit once.
	 */
	public static LoadParamManage getInstance() {
		if(null == loadParam) {
			loadParam = new LoadParamManage();
		}
		if(null == mPosEmv) {
			mPosEmv = PosEmvCoreManager.getDefault();
			mPosEmv.EmvEnvInit();
		}
		return loadParam;			
	}

	/**
	 * Returns false without copying when data does not fit in dest starting at offset; for
	 * example, a 10-byte dest at offset 1 takes at most 9 bytes, so 10 bytes of data give false.
	 * Callers turn false into a -1 result.
	 */
	private static boolean copyField(byte[] data, byte[] dest, int offset) {
		if (data.length > dest.length - offset) {
			return false;
		}
		System.arraycopy(data, 0, dest, offset, data.length);
		return true;
	}
	
	/**
	 * Feeds the same TLV buffer to both loaders; the contactless result is not kept, so the
	 * returned value is only the contact loader's result.
	 */
	public int LoadAIDParam(byte[] emvParam, int dataLength, byte[] contactCapability, byte[] contactlessCapability, byte[] contactExCapability) {
		LogUtil.si(getClass(), "AID["+dataLength+"]"+BCDHelper.hex2DebugHexString(emvParam, dataLength));
		int ret = 0;
		LoadContactlessAIDParam(emvParam, dataLength, contactlessCapability);
		ret = LoadContactAIDParam(emvParam, dataLength, contactCapability, contactExCapability);
		return ret;
	}
	
	
	/**
	 * Builds one PiccAid from the TLV entries and returns -1 on a malformed entry or oversize
	 * field, otherwise 0, including when the AID is not handed to PiccParam. A value whose digit
	 * string is not numeric makes parseLong or parseByte throw NumberFormatException, which
	 * propagates.
	 */
	public int LoadContactlessAIDParam(byte[] emvParam, int dataLength, byte[] contactlessCapability) {
		LogUtil.si(getClass(), "AID["+dataLength+"]"+BCDHelper.hex2DebugHexString(emvParam, dataLength));
		PiccAid appParam = new PiccAid();
		int ret = 0;
		long amtTmp = 0;
		for (int i = 0; i < dataLength;) {
			int[] value = AppUtil.TLVParse_new(emvParam, i);
			// Rejects a null or wrongly sized parse result, negative offset or length, and any
			// value running past the end of emvParam; the bound is the array length, not
			// dataLength.
			if (value == null || value.length != 3 || value[1] < 0 || value[2] < 0 || emvParam.length < value[1] + value[2]) {
				ret = -1;
				return ret;
			}
			// i briefly holds the value offset here; it is moved past the value at the end of the
			// loop body.
			i = value[1];
			int dataLen = value[2];
			byte[] data = new byte[dataLen];
			System.arraycopy(emvParam, i, data, 0, dataLen);
			int tag = value[0];
			switch (tag) {
			case 0x9F06: // AID
				if (!copyField(data, appParam.AID, 0)) {
					ret = -1;
					return ret;
				}
				appParam.AidLen = (byte) data.length;
				break;
			case 0x9F08:
			case 0x9F09:
				if (!copyField(data, appParam.Version, 0)) {
					ret = -1;
					return ret;
				}
				break;
			case 0x97: // TDOL
				// The DOL is stored length-prefixed: a 3-byte value gives tDOL[0] = 3 and the
				// bytes at indexes 1 to 3. The length byte is written before copyField checks the
				// fit.
				appParam.tDOL[0] = (byte) data.length;
				if (!copyField(data, appParam.tDOL, 1)) {
					ret = -1;
					return ret;
				}
				break;
			case 0xDF11: // TACDefault
				if (!copyField(data, appParam.TACDefault, 0)) {
					ret = -1;
					return ret;
				}
				break;
			case 0xDF14: // DDOL
				appParam.dDOL[0] = (byte) data.length;
				if (!copyField(data, appParam.dDOL, 1)) {
					ret = -1;
					return ret;
				}
				break;
			case 0xDF15:
				// The value's digit string is read in base 16, so a string "000100" gives 256; the
				// amount tags DF19, DF20, DF21 and 9F7B read theirs in base 10 instead.
				amtTmp = Long.parseLong(BCDHelper.bcdToString(data, 0, data.length), 16);
				appParam.Threshold = amtTmp;
				LogUtil.si(getClass(), "[0xDF15]"+appParam.Threshold);
				break;
			case 0xDF16:
				// Base-10 byte parse: "50" gives 50, while anything above 127 throws
				// NumberFormatException.
				appParam.MaxTargetPer = Byte.parseByte(BCDHelper.bcdToString(data, 0, data.length), 10);
				break;
			case 0xDF17:
				appParam.TargetPer = Byte.parseByte(BCDHelper.bcdToString(data, 0, data.length), 10);
				break;
			case 0xDF12: // TACOnline
				if (!copyField(data, appParam.TACOnline, 0)) {
					ret = -1;
					return ret;
				}
				break;
			case 0xDF13: // TACRefuse
				if (!copyField(data, appParam.TACDenial, 0)) {
					ret = -1;
					return ret;
				}
				break;
			case 0xDF18:
				// Takes only the first byte; a zero-length value throws
				// ArrayIndexOutOfBoundsException.
				appParam.OnlinePinSpt = data[0];
				break;
			case 0x9F1B: // 终端最低限额
				// Also parsed in base 16: a string "001000" gives 4096, not 1000.
				amtTmp = Long.parseLong(BCDHelper.bcdToString(data, 0, data.length), 16);
				appParam.FloorLimit = amtTmp;
				LogUtil.si(getClass(), "[0x9F1B]"+appParam.FloorLimit);
				break;
			case 0x9F1D: // Terminal Risk Manage Data(风险管理数据)
				// Keeps at most the first 8 bytes; a shorter value fills only the front of TMRD
				// and the rest keeps its initial contents.
				if(data.length>8){
					System.arraycopy( data, 0,appParam.TMRD, 0,8);
				}else{
					System.arraycopy( data, 0,appParam.TMRD, 0, data.length);
				}
				appParam.useTMRD = 1;
				LogUtil.si(getClass(), "[0x9F1D]"+BCDHelper.bcdToString(data, 0, data.length));
				break;
			case 0xDF19:
				// Marks the limit as present, then parses the amount in base 10, so "000000010000"
				// gives 10000.
				appParam.IfContactlessOfflineTransMoneyLimitExist = 1;// TODO 接触式读卡时，是否引用此标记？
				amtTmp = Long.parseLong(BCDHelper.bcdToString(data, 0, data.length), 10);
				appParam.ContactlessOfflineTransMoneyLimit = amtTmp;
				LogUtil.si(getClass(), "[0xDF19]"+appParam.ContactlessOfflineTransMoneyLimit);
				break;
			case 0xDF20:
				appParam.IfContactlessTransMoneyLimitExist = 1;
				amtTmp = Long.parseLong(BCDHelper.bcdToString(data, 0, data.length), 10);
				appParam.ContactlessTransMoneyLimit = amtTmp;
				LogUtil.si(getClass(), "[0xDF20]"+appParam.ContactlessTransMoneyLimit);
				break;
			case 0xDF21:
				appParam.IfTermDoCvmMoneyLimitExist = 1;// TODO 接触式读卡时，是否引用此标记？
				amtTmp = Long.parseLong(BCDHelper.bcdToString(data, 0, data.length), 10);
				appParam.TermDoCvmMoneyLimit = amtTmp;
				LogUtil.si(getClass(), "[0xDF21]"+appParam.TermDoCvmMoneyLimit);
				break;
			// TTQ is capped at 4 bytes, the same pattern as TMRD.
			case 0x9F66: // TTQ
				if(data.length>4){
					System.arraycopy( data, 0,appParam.TTQ, 0, 4);
				}else{
					System.arraycopy( data, 0,appParam.TTQ, 0, data.length);
				}
				appParam.useTTQ = 1;
				LogUtil.si(getClass(), "[0x9F66]"+BCDHelper.bcdToString(data, 0, data.length));
				break;
			// A three-byte tag; it can match because tags are held as int here.
			case 0xdf8b02:
				if (data.length > 4) {
					System.arraycopy(data, 0, appParam.DF8B02, 0, 4);
				} else {
					System.arraycopy(data, 0, appParam.DF8B02, 0, data.length);
				}
				appParam.useDF8B02 = 1;
				LogUtil.si(getClass(), "[0xDF8B02]"+BCDHelper.bcdToString(data, 0, data.length));
				break;
			// Only the first byte is kept for NoCVM.
			case 0xDF8119:
				if (data.length > 1) {
					System.arraycopy(data, 0, appParam.NoCVM, 0, 1);
				} else {
					System.arraycopy(data, 0, appParam.NoCVM, 0, data.length);
				}
				appParam.useNoCVM = 1;
				LogUtil.si(getClass(), "[0xDF8119]"+BCDHelper.bcdToString(data, 0, data.length));
				break;
			// Sets all three EC flags to 1 whenever this tag appears, then stores the decimal
			// limit.
			case 0x9F7B:
				String ecLimit = BCDHelper.bcdToString(data, 0, data.length);
				appParam.ucECTSIFlg = 1;
				appParam.ucECTSIVal = 1;
				appParam.ucECTTLFlg = 1;
				amtTmp = Long.parseLong(ecLimit, 10);
				appParam.ulECTTLVal = amtTmp;
				LogUtil.si(getClass(), "[0x9F7B]"+appParam.ulECTTLVal);
				break;
			case 0xDF01:
				appParam.SelFlag = data[0];
				break;
			}
			i = value[1] + value[2];
		}
		// Assigned after the loop and touched by no case in the switch, so every loaded AID gets
		// these fixed settings.
		appParam.RandTransSel = 1; // Random transaction selection
		appParam.VelocityCheck = 1; // velocity check
		appParam.FloorLimitCheck = 1; // floor limit check
		appParam.TermLeastTransLimit = 10000;
		// Flags AIDs as initialized even when the oversea check below skips registering this
		// PiccAid.
		GlobalTransData.getInstance().setAidInit(true);
		if(Property.getInstance().isIfSupportOverseaCards()) {

			// Capability is copied only for an array of exactly 3 bytes with the property enabled;
			// otherwise useTC stays at its initial value.
			if (contactlessCapability != null && contactlessCapability.length == 3 && Property.getInstance().ifSupportSetAidCapability()) {
				appParam.useTC = 1;
				System.arraycopy(contactlessCapability, 0, appParam.Capability, 0, 3);
				LogUtil.si(getClass(), "appParam.useTC:" + appParam.useTC);
				LogUtil.si(getClass(), "appParam.Capability:" + BCDHelper.bcdToString(appParam.Capability, 0, appParam.Capability.length));
			}
			LogUtil.si(getClass(), "save aidParam");
			LogUtil.si(getClass(), "appParam contactless:" + appParam.toString());
			// The contactless AID goes to PiccParam only inside this branch.
			PiccParam.getInstance().PiccAddAid(appParam);
		}
		ret = 0;
		return ret;
	}
	
	/**
	 * Same TLV walk as the contactless loader, but the kernel structure holds amounts as int, and
	 * tags 9F1D, 9F66, DF8B02 and DF8119 have no case here and are skipped. Returns -1 on
	 * malformed input, otherwise the result of EmvAddTermSptApp.
	 */
	public int LoadContactAIDParam(byte[] emvParam, int dataLength, byte[] contactCapability, byte[] contactExCapability) {
		LogUtil.si(getClass(), "AID["+dataLength+"]"+BCDHelper.hex2DebugHexString(emvParam, dataLength));
		PosEmvAppList appParam = new PosEmvAppList();
		int ret = 0;
		for (int i = 0; i < dataLength;) {
			int[] value = AppUtil.TLVParse_new(emvParam, i);
			if (value == null || value.length != 3 || value[1] < 0 || value[2] < 0 || emvParam.length < value[1] + value[2]) {
				ret = -1;
				return ret;
			}
			i = value[1];
			int dataLen = value[2];
			byte[] data = new byte[dataLen];
			System.arraycopy(emvParam, i, data, 0, dataLen);
			int tag = value[0];
			// Reset for each entry, since each amount case sets it before use.
			long amtTmp = 0;
			switch (tag) {
			case 0x9F06: // AID
				if (!copyField(data, appParam.AID, 0)) {
					ret = -1;
					return ret;
				}
				appParam.AidLen = (byte) data.length;
				break;
			case 0x9F08:
			case 0x9F09:
				if (!copyField(data, appParam.Version, 0)) {
					ret = -1;
					return ret;
				}
				break;
			case 0x97: // TDOL
				appParam.tDOL[0] = (byte) data.length;
				if (!copyField(data, appParam.tDOL, 1)) {
					ret = -1;
					return ret;
				}
				break;
			case 0xDF11: // TACDefault
				if (!copyField(data, appParam.TACDefault, 0)) {
					ret = -1;
					return ret;
				}
				break;
			case 0xDF14: // DDOL
				appParam.dDOL[0] = (byte) data.length;
				if (!copyField(data, appParam.dDOL, 1)) {
					ret = -1;
					return ret;
				}
				break;
			case 0xDF15:
				amtTmp = Long.parseLong(BCDHelper.bcdToString(data, 0, data.length), 16);
				// Clamps to int range: a string "FFFFFFFF" parses to 4294967295 and is stored as
				// 2147483647. The same clamp is applied to each amount below.
				if (amtTmp > Integer.MAX_VALUE) {
					appParam.Threshold = Integer.MAX_VALUE;
				} else {
					appParam.Threshold = (int) amtTmp;
				}
				LogUtil.si(getClass(), "[0xDF15]"+appParam.Threshold);
				break;
			case 0xDF16:
				appParam.MaxTargetPer = Byte.parseByte(BCDHelper.bcdToString(data, 0, data.length), 10);
				break;
			case 0xDF17:
				appParam.TargetPer = Byte.parseByte(BCDHelper.bcdToString(data, 0, data.length), 10);
				break;
			case 0xDF12: // TACOnline
				if (!copyField(data, appParam.TACOnline, 0)) {
					ret = -1;
					return ret;
				}
				break;
			case 0xDF13: // TACRefuse
				if (!copyField(data, appParam.TACDenial, 0)) {
					ret = -1;
					return ret;
				}
				break;
			case 0xDF18:
				appParam.OnlinePinSpt = data[0];
				break;
			case 0x9F1B: // 终端最低限额
				amtTmp = Long.parseLong(BCDHelper.bcdToString(data, 0, data.length), 16);
				if (amtTmp > Integer.MAX_VALUE) {
					appParam.FloorLimit = Integer.MAX_VALUE;
				} else {
					appParam.FloorLimit = (int) amtTmp;
				}
				LogUtil.si(getClass(), "[0x9F1B]"+appParam.FloorLimit);
				break;
			case 0xDF19:
				appParam.IfContactlessOfflineTransMoneyLimitExist = 1;// TODO 接触式读卡时，是否引用此标记？
				amtTmp = Long.parseLong(BCDHelper.bcdToString(data, 0, data.length), 10);
				if (amtTmp > Integer.MAX_VALUE) {
					appParam.ContactlessOfflineTransMoneyLimit = Integer.MAX_VALUE;
				} else {
					appParam.ContactlessOfflineTransMoneyLimit = (int) amtTmp;
				}
				LogUtil.si(getClass(), "[0xDF19]"+appParam.ContactlessOfflineTransMoneyLimit);
				break;
			case 0xDF20:
				appParam.IfContactlessTransMoneyLimitExist = 1;
				amtTmp = Long.parseLong(BCDHelper.bcdToString(data, 0, data.length), 10);
				if (amtTmp > Integer.MAX_VALUE) {
					appParam.ContactlessTransMoneyLimit = Integer.MAX_VALUE;
				} else {
					appParam.ContactlessTransMoneyLimit = (int) amtTmp;
				}
				LogUtil.si(getClass(), "[0xDF20]"+appParam.ContactlessTransMoneyLimit);
				break;
			case 0xDF21:
				appParam.IfTermDoCvmMoneyLimitExist = 1;// TODO 接触式读卡时，是否引用此标记？
				amtTmp = Long.parseLong(BCDHelper.bcdToString(data, 0, data.length), 10);
				if (amtTmp > Integer.MAX_VALUE) {
					appParam.TermDoCvmMoneyLimit = Integer.MAX_VALUE;
				} else {
					appParam.TermDoCvmMoneyLimit = (int) amtTmp;
				}
				LogUtil.si(getClass(), "[0xDF21]"+appParam.TermDoCvmMoneyLimit);
				break;
			case 0x9F7B:
				String ecLimit = BCDHelper.bcdToString(data, 0, data.length);
				appParam.ucECTSIFlg = 1;
				appParam.ucECTSIVal = 1;
				appParam.ucECTTLFlg = 1;
				amtTmp = Long.parseLong(ecLimit, 10);
				if (amtTmp > Integer.MAX_VALUE) {
					appParam.ulECTTLVal = Integer.MAX_VALUE;
				} else {
					appParam.ulECTTLVal = (int) amtTmp;
				}
				LogUtil.si(getClass(), "[0x9F7B]"+appParam.ulECTTLVal);
				break;
			case 0xDF01:
				appParam.SelFlag = data[0];
				break;
			}
			i = value[1] + value[2];
		}
		appParam.RandTransSel = 1; // Random transaction selection
		appParam.VelocityCheck = 1; // velocity check
		appParam.FloorLimitCheck = 1; // floor limit check
		appParam.TermLeastTransLimit = 10000;
		GlobalTransData.getInstance().setAidInit(true);
		// The extended capability needs exactly 5 bytes and its own property switch; it is checked
		// independently of the 3-byte capability below.
		if(contactExCapability != null && contactExCapability.length == 5 && Property.getInstance().ifSupportSetAidExCapability()) {
			appParam.useATC = 1;
			System.arraycopy(contactExCapability, 0, appParam.ExCapability, 0, 5);
			LogUtil.si(getClass(), "appParam.useATC:" + appParam.useATC);
			LogUtil.si(getClass(), "appParam.ExCapability:" + BCDHelper.bcdToString(appParam.ExCapability, 0, appParam.ExCapability.length));
		}
		if(contactCapability != null && contactCapability.length == 3 && Property.getInstance().ifSupportSetAidCapability()) {
			appParam.useTC = 1;
			System.arraycopy(contactCapability, 0, appParam.Capability, 0, 3);
			LogUtil.si(getClass(), "appParam.useTC:" + appParam.useTC);
			LogUtil.si(getClass(), "appParam.Capability:" + BCDHelper.bcdToString(appParam.Capability, 0, appParam.Capability.length));
		}
		LogUtil.si(getClass(), "save aidParam");
		LogUtil.si(getClass(), "appParam contact:" + appParam.toString());
		// The kernel's return code becomes this method's result.
		ret = mPosEmv.EmvAddTermSptApp(appParam);
		return ret;
	}
	
	/**
	 * Registers a caller-built application entry as is, without the TLV parsing or fixed defaults.
	 */
	public int LoadAIDParam(PosEmvAppList appParam) {
		return mPosEmv.EmvAddTermSptApp(appParam);
	}
	
	/**
	 * Builds one RSA-style CAPK from TLV entries. The parser returns shorts, so tags are compared
	 * after casting to short, because literals like 0x9f06 exceed the short range. Returns -1 on
	 * malformed input or an oversize field, otherwise the result of EmvAddCapk.
	 */
	public int LoadCAPKParam(byte[] emvParam, int dataLength) {
        LogUtil.si(getClass(),"CAPK[" + dataLength + "]" + BCDHelper.hex2DebugHexString(emvParam, dataLength));
        int i = 0;
        PosEmvCapk cApk = new PosEmvCapk();
        int ret = 0;
        while (i < dataLength) {
            short[] value = AppUtil.TLVParse(emvParam, i);
            if (value == null || value.length != 3 || value[1] < 0 || value[2] < 0 || emvParam.length < value[1] + value[2]) {
                ret = -1;
                return ret;
            }
            i = value[1];
            int dataLen = value[2];
            byte[] data = new byte[dataLen];
            System.arraycopy(emvParam, i, data, 0, dataLen);
            short tag = value[0];
            byte[] bcdExp;
            switch (tag) {
            case (short) 0x9f06: // RID
                if (!copyField(data, cApk.RID, 0)) {
                    ret = -1;
                    return ret;
                }
                break;
            case (short) 0x9f22: // CAPK索引
                cApk.KeyID = data[0];
                break;
            case (short) 0xDF02: // CAPK模
                // A modulus longer than 248 bytes is rejected before copyField runs.
                if (data.length > 248) {
                    ret = -1;
                    return ret;
                }
                if (!copyField(data, cApk.Modul, 0)) {
                    ret = -1;
                    return ret;
                }
                cApk.ModulLen = data.length;
                break;
            case (short) 0xDF03: // CAPK校验值
                if (!copyField(data, cApk.CheckSum, 0)) {
                    ret = -1;
                    return ret;
                }
                break;
            case (short) 0xDF04: // CAPK指数
                if (!copyField(data, cApk.Exponent, 0)) {
                    ret = -1;
                    return ret;
                }
                cApk.ExponentLen = data.length;
                break;
            case (short) 0xDF05: // 有效截止日期
                // An 8-byte value is read as ASCII digits: the first two are skipped and the
                // remaining six become 3 BCD bytes, so "12345678" gives 0x34 0x56 0x78. A 4-byte
                // value drops its first byte and copies the next 3 unchanged; other lengths leave
                // ExpDate untouched.
                if (value[2] == 8) {
                    byte[] capkExpiry = new byte[6];
                    System.arraycopy(data, 2, capkExpiry, 0, 6);
                    bcdExp = BCDASCII.fromASCIIToBCD(capkExpiry, 0, 6, false);
                    System.arraycopy(bcdExp, 0, cApk.ExpDate, 0, bcdExp.length);
                } else if(value[2] == 4) {
                    byte[] capkExpiry = new byte[3];
                    System.arraycopy(data, 1, capkExpiry, 0, 3);
                    System.arraycopy(capkExpiry, 0, cApk.ExpDate, 0, capkExpiry.length);
                }
                break;
            case (short) 0xDF06: // 哈希算法标记
                cApk.HashInd = data[0];
                break;
            case (short) 0xDF07: // 数字签名算法标记
                cApk.ArithInd = data[0];
                // Algorithm indicator 0x04 restarts parsing of the whole buffer in
                // LoadSm4CAPKParam and returns its result; the key built so far here is not
                // registered.
                if(cApk.ArithInd == 0x04) {
                	return LoadSm4CAPKParam(emvParam, dataLength);
                }
                break;
            }
            i = value[1] + value[2];
        }
		// Reached only for non-0x04 keys; the CAPK is added to PiccParam under oversea support
		// before the kernel add, and that PiccParam call's result is not checked.
		GlobalTransData.getInstance().setCapkInit(true);
		if(Property.getInstance().isIfSupportOverseaCards()) {
			LogUtil.si(getClass(), "capk结构数据:" + cApk.toString());
			PiccParam.getInstance().PiccAddCapk(cApk);
		}
		ret = mPosEmv.EmvAddCapk(cApk);
		LogUtil.si(getClass(),"mPosEmv.EmvAddCapk ret:"+ret);
        return ret;
    }
	
	public int LoadCAPKParam(PosEmvCapk cApk) {
        return mPosEmv.EmvAddCapk(cApk);
    }
	/**
	 * Parses the same TLV layout into an SM key and logs every entry. Returns -1 on malformed
	 * input or a bad field, otherwise the result of EmvAddSmCapk.
	 */
	public int LoadSm4CAPKParam(byte[] emvParam, int dataLength)
	{
		LogUtil.si(getClass(),"LoadSm4CAPKParam[" + dataLength + "]" + BCDHelper.hex2DebugHexString(emvParam, dataLength));
		int i = 0;
		PosEmvSmCapk cApk = new PosEmvSmCapk();
		int ret = 0;
		byte[] bcdExp;
		while(i < dataLength)
		{
			short[] value = AppUtil.TLVParse(emvParam,i);
			if(value == null||value.length!=3||value[1] < 0||value[2] < 0||emvParam.length < value[1] + value[2]) {
				ret = -1;
				return ret;
			}
			LogUtil.si(getClass(),"tagInfo.length="+value.length);
			i = value[1];
			int dataLen = value[2];
			LogUtil.si(getClass(),"TLVParse tagInfo[0]="+StringUtil.toHexString(AppUtil.shortToByte2(value[0]),false)+" tagInfo[1]="+value[1]+" tagInfo[2]="+value[2]);
			byte[] data = new byte[dataLen]; 
			System.arraycopy(emvParam, i, data, 0, dataLen);
			LogUtil.si(getClass(),"TLVParse buffer["+StringUtil.toHexString(data)+"]");
			short tag = value[0];
			switch(tag) {
		    case (short)0x9f06: // RID
		        if(!copyField(data, cApk.RID, 0)) {
		    		ret = -1;
		    		return ret;
		        }
		    	break;
		    case (short)0x9f22: // CAPK索引
		        cApk.KeyID = data[0];
		    	break;
		    case (short)0xDF02: // CAPK模
		    	// The key value must be exactly 64 bytes; its first 32 bytes go to Px and the last
		    	// 32 to Py.
		    	if(data.length != 64) {
		    		ret = -1;
		    		return ret;
		    	}
		        System.arraycopy(data, 0, cApk.Px, 0, 32);
		        System.arraycopy(data, 32, cApk.Py, 0, 32);
		    	break;
		    case (short)0xDF03: // CAPK校验值
		        if(!copyField(data, cApk.checkSum, 0)) {
		    		ret = -1;
		    		return ret;
		        }
		    	break;
		    case (short)0xDF04: // CAPK指数
		        if(!copyField(data, cApk.Exponent, 0)) {
		    		ret = -1;
		    		return ret;
		        }
		        cApk.ExponentLen = data.length;
		    	break;
		    case (short)0xDF05: // 有效截止日期
		    	// Same expiry handling as the RSA loader: an 8-byte ASCII value yields 3 BCD
		    	// bytes, a 4-byte value keeps its last 3 bytes.
		    	if(value[2] == 8) {
		            byte[] capkExpiry = new byte[6];
		            System.arraycopy(data, 2, capkExpiry, 0, 6);
		            bcdExp = BCDASCII.fromASCIIToBCD(capkExpiry, 0, 6, false);
		            System.arraycopy(bcdExp, 0, cApk.ExpDate, 0, bcdExp.length);
		    	} else if(value[2] == 4) {
		            byte[] capkExpiry = new byte[3];
		            System.arraycopy(data, 1, capkExpiry, 0, 3);
		            System.arraycopy(capkExpiry, 0, cApk.ExpDate, 0, capkExpiry.length);
		    	}
		    	break;
		    case (short)0xDF06: // 哈希算法标记
		    	cApk.HashInd = data[0];
		    	break;
		    case (short)0xDF07: // 数字签名算法标记
		    	cApk.ArithInd = data[0];
		    	break;
		}
		i = value[1] + value[2];
		LogUtil.si(getClass(),"TLVParse end i="+i);
		}
		GlobalTransData.getInstance().setCapkInit(true);
		ret = mPosEmv.EmvAddSmCapk(cApk);
		return ret;
	}
	/**
	 * Reads records made of two ASCII decimal digits giving a length, followed by that many ASCII
	 * hex characters. A record "06123456" gives binlen 6, BCD bytes for "123456" and bin[11] = 3.
	 * Records added before a failing record stay in the list; non-digit length characters make
	 * parseInt throw NumberFormatException.
	 */
	public int LoadBINParam(byte[] emvParam, int dataLength, boolean firstLoadBIN)
	{
		// Only the first batch clears the existing exception list; later batches append to it.
		if(firstLoadBIN)
		{
			mPosEmv.EmvDelAllExceptionFile();
		}
		int binlen = 0;
		int i = 0;
		while( i < dataLength)
		{
			if (i + 2 > dataLength || i + 2 > emvParam.length) {
				return -1;
			}
			byte[] binlen2 = new byte[2]; 
			System.arraycopy(emvParam, i, binlen2, 0, 2);
			binlen = Integer.parseInt(new String(binlen2,0,2));
			i += 2;
			if (binlen < 0 || i + binlen > dataLength || i + binlen > emvParam.length) {
				return -1;
			}
			byte[] BIN = new byte[binlen];
			System.arraycopy(emvParam, i, BIN, 0, binlen);
			LogUtil.si(getClass(),  "binlen: "+BCDHelper.hex2DebugHexString(binlen2, 2));
			LogUtil.si(getClass(),  "BIN["+binlen+"]"+BCDHelper.hex2DebugHexString(BIN, binlen));
			i+=binlen;
			byte[] bin = new byte[12];
			// An odd character count is rounded down, so 7 hex characters convert only the first
			// 6.
			byte[] recvbin = BCDHelper.stringToBcd(new String(BIN), BIN.length/2*2);
			// The 12-byte record keeps its last byte for the length, so the BCD part must fit in
			// the first 11 bytes.
			if (recvbin.length > bin.length - 1) {
				return -1;
			}
			System.arraycopy(recvbin,0,bin,0,recvbin.length);
			bin[11] = (byte)(binlen/2);
			mPosEmv.EmvAddExceptionFile(bin);
			LogUtil.si(getClass(),  "index = "+i);
		}
		return 0;
	}
	//删除黑名单参数
	public void DelExceptionFile()
	{
		// Clears every exception-file entry in the kernel.
		mPosEmv.EmvDelAllExceptionFile();
	}
	
	/**
	 * Removes all CAPKs first, then all applications; only the application deletion's code is
	 * returned, and the CAPK deletion's result is ignored.
	 */
	public int DeleteAllTerParamFile() {
		mPosEmv.EmvDelAllCapk();
		return mPosEmv.EmvDelAllTermSptApp();
	}
	
	/**
	 * Converts each built-in hex string to BCD and loads it with null capability arrays, so no
	 * capability fields are set. Load results are not checked.
	 */
	public void writeAid() {
		LogUtil.si(getClass(),"writeAid() >> ");
		LoadParamManage loadparam = LoadParamManage.getInstance();
		for (int i = 0; i < CUPParam.aid_data.length; i++) {
			String tmp = CUPParam.aid_data[i];
			// The byte count rounds up, so a 5-character string needs 3 bytes.
			int bcdLen = tmp.length() / 2 + tmp.length() % 2;
			byte[] buffer = new byte[bcdLen];
			BCDASCII.fromASCIIToBCD(tmp.getBytes(), 0, tmp.length(), buffer, 0, false);
			LogUtil.si(getClass(),"AID[" + i + "]" + BCDASCII.bytesToHexString(buffer, bcdLen));
			loadparam.LoadAIDParam(buffer, bcdLen, null, null, null);
		}
		LogUtil.si(getClass()," END writeAid() %%%%%");
	}

	/**
	 * Same conversion as writeAid, with each key passing through LoadCAPKParam, including its SM
	 * redirect.
	 */
	public void writeCapk() {
		LogUtil.si(getClass(),"writeCapk() >> ");
		LoadParamManage loadparam = LoadParamManage.getInstance();
		for (int i = 0; i < CUPParam.ca_data.length; i++) {
			String tmp = CUPParam.ca_data[i];
			int bcdLen = tmp.length() / 2 + tmp.length() % 2;
			byte[] buffer = new byte[bcdLen];
			BCDASCII.fromASCIIToBCD(tmp.getBytes(), 0, tmp.length(), buffer, 0, false);
			LogUtil.si(getClass(),"CAPK[" + i + "]" + BCDASCII.bytesToHexString(buffer, bcdLen));
			loadparam.LoadCAPKParam(buffer, bcdLen);
		}
		LogUtil.si(getClass()," END writeCapk() %%%%%");
	}

	/**
	 * Converts the AID hex string to bytes and asks the kernel to delete the matching application;
	 * the kernel's result is not returned.
	 */
	public void DeleteAid( String aid) {
		LogUtil.si(getClass()," DeleteAid "+aid);
		byte[] aidb = BCDHelper.stringToBcd(aid,aid.length());
		mPosEmv.EmvDelTermSptApp(aidb, aidb.length);
	}
	
	/**
	 * Deletes the CAPK matching the key index and the RID bytes converted from the hex string; the
	 * result is discarded.
	 */
	public void DeleteCapk(byte keyid,String capk) {
		LogUtil.si(getClass()," DeleteCapk "+keyid);
		LogUtil.si(getClass()," DeleteCapk "+capk);
		byte[] capkb = BCDHelper.stringToBcd(capk,capk.length());
		mPosEmv.EmvDelCapk(keyid, capkb);
	}
}
