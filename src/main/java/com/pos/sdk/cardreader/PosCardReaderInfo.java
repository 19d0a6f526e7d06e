/*
 * Holds what the card reader service reports about one card (category, type, channel, serial
 * number and extra attribute bytes) and carries it across Binder as a Parcelable. writeToParcel
 * writes three ints and then two byte arrays, and both CREATOR and readFromParcel read them back
 * in that order, so adding or moving a field means changing all three together. The copy
 * constructor and copyFrom give this object its own copies of the arrays.
 */
package com.pos.sdk.cardreader;

import android.os.Parcel;
import android.os.Parcelable;

import com.pos.sdk.utils.PosUtils;

import java.util.Arrays;

public class PosCardReaderInfo implements Parcelable {
	/**
	 * 卡类别
	 */
	public int mCategory;

	/**
	 * 卡类型
	 */
	public int mCardType;

	/**
	 * 卡通道
	 */
	public int mCardChannel;

	/**
	 * 卡ID
	 */
	public byte[] mSerialNum;

	/**
	 * 卡特殊信息
	 */
	public byte[] mAttribute;

	public PosCardReaderInfo() {
		mCategory = 0;
		mCardType = 0;
		mCardChannel = 0;
		mSerialNum = null;
		mAttribute = null;
	}

	/**
	 * Stores the given arrays by reference, so later changes the caller makes to them show up
	 * here; CREATOR uses this to wrap arrays freshly read from a parcel.
	 */
	public PosCardReaderInfo(int category, int type, int channel, byte[] serial, byte[] attr) {
		mCategory = category;
		mCardType = type;
		mCardChannel = channel;
		mSerialNum = serial;
		mAttribute = attr;
	}

	/**
	 * A null array in the source leaves the matching field null here; a non-null one is copied
	 * whole.
	 */
	public PosCardReaderInfo(PosCardReaderInfo card) {
		mCategory = card.mCategory;
		mCardType = card.mCardType;
		mCardChannel = card.mCardChannel;
		if (card.mSerialNum != null)
			mSerialNum = Arrays.copyOf(card.mSerialNum, card.mSerialNum.length);
		if (card.mAttribute != null)
			mAttribute = Arrays.copyOf(card.mAttribute, card.mAttribute.length);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mCategory);
		dest.writeInt(mCardType);
		dest.writeInt(mCardChannel);
		// writeByteArray accepts null, and createByteArray on the read side then returns null, so
		// an absent serial or attribute survives the round trip.
		dest.writeByteArray(mSerialNum);
		dest.writeByteArray(mAttribute);
	}

	public void readFromParcel(Parcel source) {
		mCategory = source.readInt();
		mCardType = source.readInt();
		mCardChannel = source.readInt();
		mSerialNum = source.createByteArray();
		mAttribute = source.createByteArray();
	}

	public void copyFrom(PosCardReaderInfo card) {
		mCategory = card.mCategory;
		mCardType = card.mCardType;
		mCardChannel = card.mCardChannel;
		if (card.mSerialNum != null)
			mSerialNum = Arrays.copyOf(card.mSerialNum, card.mSerialNum.length);
		if (card.mAttribute != null)
			mAttribute = Arrays.copyOf(card.mAttribute, card.mAttribute.length);
	}

	/**
	 * Reads fields in the order writeToParcel wrote them and builds a new object rather than
	 * calling readFromParcel.
	 */
	public static final Parcelable.Creator<PosCardReaderInfo> CREATOR = new Parcelable.Creator<PosCardReaderInfo>() {
		public PosCardReaderInfo createFromParcel(Parcel source) {
			int category = source.readInt();
			int type = source.readInt();
			int channel = source.readInt();
			byte[] serial = source.createByteArray();
			byte[] atr = source.createByteArray();

			return new PosCardReaderInfo(category, type, channel, serial, atr);
		}

		public PosCardReaderInfo[] newArray(int size) {
			return new PosCardReaderInfo[size];
		}
	};

	@Override
	public String toString() {
		StringBuilder msg = new StringBuilder();
		msg.append("mCategory= " + mCategory + ", ");
		msg.append("mCardType= " + mCardType + ", ");
		msg.append("mCardChannel= " + mCardChannel + ", ");
		msg.append("mSerialNum= " + PosUtils.bytesToHexString(mSerialNum) + ", ");
		msg.append("mAttribute= " + PosUtils.bytesToHexString(mAttribute));

		return "PosCardReaderInfo:" + msg.toString();
	}
}
