/*
 * Defines a Binder interface for a Mifare card reader, so that a client can call open, detect,
 * authenticate, read, write, value operations, card removal and close on a reader that may live in
 * another process. Stub is the service side: its onTransact reads the arguments for each
 * transaction code from the incoming Parcel, calls the matching abstract method, and writes the
 * result into the reply. Proxy is the client side: each method writes the interface token and
 * arguments in a fixed order, makes a blocking transact call, and reads the result back. Both
 * sides share DESCRIPTOR and the TRANSACTION_ codes, so any change to a code, argument order or
 * reply layout must be made in Stub and Proxy together. asInterface chooses between returning the
 * local Stub directly and wrapping a remote binder in a Proxy.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.pos.sdk.utils.PosByteArray;

/**
 * Every method returns an int result code, except getCardReaderInfo, and throws RemoteException
 * when the Binder call fails. Methods that take a PosByteArray use it as an out parameter that the
 * callee fills in.
 */
public interface IPosMifareCardReaderImpl extends IInterface
{
    /**
     * Subclasses implement the abstract reader methods, and the Binder framework delivers each
     * incoming call to onTransact on this object.
     */
    public static abstract class Stub extends Binder implements IPosMifareCardReaderImpl
    {
        /**
         * Used as the interface token in each request and as the key for attachInterface and
         * queryLocalInterface; the Proxy and Stub must use the same string or enforceInterface
         * rejects the call.
         */
        private static final String DESCRIPTOR = "IPosMifareCardReaderImpl";
        /**
         * The Proxy passes these codes to transact and onTransact dispatches on them.
         */
        private static final int TRANSACTION_auth = 6;

        private static final int TRANSACTION_close = 11;

        private static final int TRANSACTION_detect = 2;

        private static final int TRANSACTION_detectEx = 12;

        private static final int TRANSACTION_getCardReaderInfo = 3;

        private static final int TRANSACTION_open = 1;

        private static final int TRANSACTION_operate = 9;

        private static final int TRANSACTION_read = 7;

        private static final int TRANSACTION_removeCard = 10;

        private static final int TRANSACTION_setCardType = 13;

        private static final int TRANSACTION_transmitApdu = 4;

        private static final int TRANSACTION_transmitRawCmd = 5;

        private static final int TRANSACTION_write = 8;

        /**
         * Returns null for a null binder, so callers must check the result before use.
         */
        public static IPosMifareCardReaderImpl asInterface(IBinder iBinder)
        {
            if (iBinder == null)
                return null;
            // This finds an object only when the binder was created in this process by a Stub,
            // whose constructor registered itself under DESCRIPTOR; calls on it then skip
            // marshaling entirely.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IPosMifareCardReaderImpl)
                return (IPosMifareCardReaderImpl)iInterface;
            // A binder from another process, or one that registered a different descriptor, is
            // wrapped so that each call goes through transact.
            return new Proxy(iBinder);
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Each case must read fields in exactly the order the matching Proxy method wrote them,
         * and must write the reply in the order the Proxy reads it back.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            switch (code)
            {
            default:
                // Codes this class does not handle, including the framework's own, go to Binder,
                // which returns false for codes it does not know.
                return super.onTransact(code, data, reply, flags);

            // Answers the framework's descriptor query without an interface token, which is why
            // enforceInterface is not called here.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;

            case TRANSACTION_open:
                // Checks the token that Proxy wrote with writeInterfaceToken; on a mismatch Parcel
                // throws SecurityException and open is never called.
                data.enforceInterface(DESCRIPTOR);
                int openResult = open(data.readInt(), data.readStrongBinder());
                // Writes the header that the Proxy's readException consumes; it must come before
                // the result int, or the client would read the header as the result.
                reply.writeNoException();
                reply.writeInt(openResult);
                return true;

            case TRANSACTION_detect:
                data.enforceInterface(DESCRIPTOR);
                int detectResult = detect();
                reply.writeNoException();
                reply.writeInt(detectResult);
                return true;

            case TRANSACTION_getCardReaderInfo:
                data.enforceInterface(DESCRIPTOR);
                PosCardReaderInfo cardReaderInfo = getCardReaderInfo();
                reply.writeNoException();
                // A null info is sent as a single int 0 with no object after it.
                if (cardReaderInfo != null)
                {
                    reply.writeInt(1);
                    // The preceding int 1 tells the reader an object follows, and 0 means none.
                    cardReaderInfo.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else
                {
                    reply.writeInt(0);
                }
                return true;

            case TRANSACTION_transmitApdu:
                data.enforceInterface(DESCRIPTOR);
                byte apdu[] = data.createByteArray();
                // The caller's buffer never crosses the Binder, so a new empty PosByteArray is
                // passed in for transmitApdu to fill and is then copied into the reply.
                PosByteArray apduResponse = new PosByteArray();
                int apduResult = transmitApdu(apdu, apduResponse);
                reply.writeNoException();
                // Reply layout is header, result, presence flag, then the array;
                // Proxy.transmitApdu reads the same four parts in this order.
                reply.writeInt(apduResult);
                if (apduResponse != null)
                {
                    reply.writeInt(1);
                    apduResponse.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else
                {
                    reply.writeInt(0);
                }
                return true;

            case TRANSACTION_transmitRawCmd:
                data.enforceInterface(DESCRIPTOR);
                byte rawCmd[] = data.createByteArray();
                PosByteArray rawResponse = new PosByteArray();
                int rawResult = transmitRawCmd(rawCmd, rawResponse);
                reply.writeNoException();
                reply.writeInt(rawResult);
                if (rawResponse != null)
                {
                    reply.writeInt(1);
                    rawResponse.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else
                {
                    reply.writeInt(0);
                }
                return true;

            case TRANSACTION_auth:
                data.enforceInterface(DESCRIPTOR);
                // The two ints are read before the two byte arrays because Proxy.auth writes
                // keyType, blockNo, key and uid in that order.
                int authKeyType = data.readInt();
                int authBlockNo = data.readInt();
                byte authKey[] = data.createByteArray();
                byte authUid[] = data.createByteArray();
                int authResult = auth(authKeyType, authBlockNo, authKey, authUid);
                reply.writeNoException();
                reply.writeInt(authResult);
                return true;

            case TRANSACTION_read:
                data.enforceInterface(DESCRIPTOR);
                int readType = data.readInt();
                int readBlockNo = data.readInt();
                int readLength = data.readInt();
                // Same out-parameter pattern as transmitApdu: read fills this new buffer, and it
                // is written after the result and a presence flag.
                PosByteArray readData = new PosByteArray();
                int readResult = read(readType, readBlockNo, readLength, readData);
                reply.writeNoException();
                reply.writeInt(readResult);
                if (readData != null)
                {
                    reply.writeInt(1);
                    readData.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else
                {
                    reply.writeInt(0);
                }
                return true;

            case TRANSACTION_write:
                data.enforceInterface(DESCRIPTOR);
                int writeType = data.readInt();
                int writeBlockNo = data.readInt();
                // The payload array is read last, after type and blockNo, matching the order in
                // Proxy.write.
                int writeResult = write(writeType, writeBlockNo, data.createByteArray());
                reply.writeNoException();
                reply.writeInt(writeResult);
                return true;

            case TRANSACTION_operate:
                data.enforceInterface(DESCRIPTOR);
                int operation = data.readInt();
                int operateBlockNo = data.readInt();
                int operateValue = data.readInt();
                int operateDestBlockNo = data.readInt();
                // Four ints come first and the byte array last; swapping any two int reads would
                // pass, for example, value as blockNo without any error.
                int operateResult = operate(operation, operateBlockNo, operateValue, operateDestBlockNo, data.createByteArray());
                reply.writeNoException();
                reply.writeInt(operateResult);
                return true;

            case TRANSACTION_removeCard:
                data.enforceInterface(DESCRIPTOR);
                int removeMode = data.readInt();
                int removeTimeout = data.readInt();
                int removeResult = removeCard(removeMode, removeTimeout);
                reply.writeNoException();
                reply.writeInt(removeResult);
                return true;

            case TRANSACTION_close:
                data.enforceInterface(DESCRIPTOR);
                // The token is the same kind of binder that open receives, carried as a strong
                // binder reference rather than copied data.
                int closeResult = close(data.readStrongBinder());
                reply.writeNoException();
                reply.writeInt(closeResult);
                return true;

            case TRANSACTION_detectEx:
                data.enforceInterface(DESCRIPTOR);
                // readString can yield null when the Proxy wrote a null string, and that null is
                // passed straight to detectEx.
                int detectExResult = detectEx(data.readString());
                reply.writeNoException();
                reply.writeInt(detectExResult);
                return true;

            case TRANSACTION_setCardType:
                data.enforceInterface(DESCRIPTOR);
                int setCardTypeResult = setCardType(data.readInt());
                reply.writeNoException();
                reply.writeInt(setCardTypeResult);
                return true;
            }
        }

        /**
         * Registering this object under DESCRIPTOR lets asInterface in the same process return it
         * directly instead of a Proxy.
         */
        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Client-side stub that turns each interface call into one synchronous transact on the
         * remote binder; it holds no state besides that binder.
         */
        private static class Proxy
            implements IPosMifareCardReaderImpl
        {

            /**
             * The remote service binder, set once in the constructor and used for every transact
             * call.
             */
            private final IBinder mRemote;

            public IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * Both arrays are written with writeByteArray, which records a length before the bytes
             * so that the Stub's createByteArray can rebuild them, including null arrays.
             */
            public int auth(int keyType, int blockNo, byte key[], byte uid[])
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    // Must be the first thing written, because the Stub's enforceInterface reads
                    // and checks it before any argument.
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    data.writeInt(keyType);
                    data.writeInt(blockNo);
                    data.writeByteArray(key);
                    data.writeByteArray(uid);
                    // Flag 0 makes this a two-way call, so transact blocks until the Stub has
                    // written the reply.
                    mRemote.transact(TRANSACTION_auth, data, reply, 0);
                    // Rethrows any exception the service side reported in the reply header; when
                    // there was none, it consumes the header so that the next readInt gets the
                    // result.
                    reply.readException();
                    return reply.readInt();
                } finally
                {
                    // Both Parcels go back to the pool in finally, so they are released even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public int close(IBinder token)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    // Sends a binder reference so that the service can match this close to the
                    // token passed to open.
                    data.writeStrongBinder(token);
                    mRemote.transact(TRANSACTION_close, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int detect()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    mRemote.transact(TRANSACTION_detect, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int detectEx(String args)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    data.writeString(args);
                    mRemote.transact(TRANSACTION_detectEx, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Returns a new PosCardReaderInfo even when the service sent none; in that case the
             * object is left as its no-argument constructor made it, so callers cannot tell an
             * absent info from null.
             */
            public PosCardReaderInfo getCardReaderInfo()
                throws RemoteException
            {
                PosCardReaderInfo cardReaderInfo;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    mRemote.transact(TRANSACTION_getCardReaderInfo, data, reply, 0);
                    reply.readException();
                    cardReaderInfo = new PosCardReaderInfo();
                    // The int read here is the presence flag the Stub writes: 1 means reader info
                    // fields follow, and 0 means the reply ends.
                    if (reply.readInt() != 0)
                    {
                        cardReaderInfo.readFromParcel(reply);
                    }
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return cardReaderInfo;
            }

            /**
             * Supplies the token written at the start of every request; it equals DESCRIPTOR,
             * which the Stub checks against.
             */
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public int open(int mode, IBinder token)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    data.writeInt(mode);
                    data.writeStrongBinder(token);
                    mRemote.transact(TRANSACTION_open, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Arguments go out as four ints followed by the payload array, which is the order
             * Stub's TRANSACTION_operate case reads them in.
             */
            public int operate(int operation, int blockNo, int value, int destBlockNo, byte payload[])
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    data.writeInt(operation);
                    data.writeInt(blockNo);
                    data.writeInt(value);
                    data.writeInt(destBlockNo);
                    data.writeByteArray(payload);
                    mRemote.transact(TRANSACTION_operate, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Fills the caller's response from the reply and returns the result code, so the
             * caller must create the PosByteArray before calling.
             */
            public int read(int type, int blockNo, int length, PosByteArray response)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    data.writeInt(type);
                    data.writeInt(blockNo);
                    data.writeInt(length);
                    mRemote.transact(TRANSACTION_read, data, reply, 0);
                    reply.readException();
                    // The result is read before the flag. For example, a reply holding the header,
                    // result 0, flag 1 and then array data gives result 0 and fills response,
                    // while a flag of 0 leaves response untouched.
                    int result = reply.readInt();
                    // When response is null the array data is simply left unread in the reply,
                    // which is then recycled, so passing null drops the data but still returns the
                    // result.
                    if (reply.readInt() != 0 && response != null)
                    {
                        response.readFromParcel(reply);
                    }
                    return result;
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends mode and then timeout as two ints, the order in which Stub's
             * TRANSACTION_removeCard case reads them.
             */
            public int removeCard(int mode, int timeout)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    data.writeInt(mode);
                    data.writeInt(timeout);
                    mRemote.transact(TRANSACTION_removeCard, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int setCardType(int cardType)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    data.writeInt(cardType);
                    mRemote.transact(TRANSACTION_setCardType, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same reply layout as read: the header, result int, presence flag, then array data
             * that is copied into response only if the flag is nonzero and response is not null.
             */
            public int transmitApdu(byte apdu[], PosByteArray response)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    data.writeByteArray(apdu);
                    mRemote.transact(TRANSACTION_transmitApdu, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    if (reply.readInt() != 0 && response != null)
                    {
                        response.readFromParcel(reply);
                    }
                    return result;
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Differs from transmitApdu only in its transaction code, so the service side decides
             * how a raw command is handled differently from an APDU.
             */
            public int transmitRawCmd(byte cmd[], PosByteArray response)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    data.writeByteArray(cmd);
                    mRemote.transact(TRANSACTION_transmitRawCmd, data, reply, 0);
                    reply.readException();
                    int result = reply.readInt();
                    if (reply.readInt() != 0 && response != null)
                    {
                        response.readFromParcel(reply);
                    }
                    return result;
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends the payload after type and blockNo and expects only a result int back, with no
             * array in the reply.
             */
            public int write(int type, int blockNo, byte payload[])
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    data.writeInt(type);
                    data.writeInt(blockNo);
                    data.writeByteArray(payload);
                    mRemote.transact(TRANSACTION_write, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Reached only through asInterface, which passes a binder that did not resolve to a
             * local interface.
             */
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
        }

    }


    /**
     * The key and uid arrays reach the implementation as new arrays built from the Parcel when the
     * call is remote, but as the caller's own arrays when asInterface returned the local Stub.
     */
    public abstract int auth(int keyType, int blockNo, byte key[], byte uid[])
        throws RemoteException;

    public abstract int close(IBinder token)
        throws RemoteException;

    public abstract int detect()
        throws RemoteException;

    public abstract int detectEx(String args)
        throws RemoteException;

    /**
     * Implementations may return null; the Stub then sends only a 0 flag, and the Proxy turns that
     * into an empty object.
     */
    public abstract PosCardReaderInfo getCardReaderInfo()
        throws RemoteException;

    /**
     * The token binder passed here is delivered to the implementation as a binder reference, and
     * close takes the same kind of token.
     */
    public abstract int open(int mode, IBinder token)
        throws RemoteException;

    public abstract int operate(int operation, int blockNo, int value, int destBlockNo, byte payload[])
        throws RemoteException;

    /**
     * In a local call, response is the caller's own object; in a remote call the implementation
     * fills a new buffer that the Proxy then copies back into the caller's response.
     */
    public abstract int read(int type, int blockNo, int length, PosByteArray response)
        throws RemoteException;

    public abstract int removeCard(int mode, int timeout)
        throws RemoteException;

    public abstract int setCardType(int cardType)
        throws RemoteException;

    public abstract int transmitApdu(byte apdu[], PosByteArray response)
        throws RemoteException;

    public abstract int transmitRawCmd(byte cmd[], PosByteArray response)
        throws RemoteException;

    public abstract int write(int type, int blockNo, byte payload[])
        throws RemoteException;
}
