/*
 * A Binder IPC interface for a byte channel with three calls: a ready check, a read into a caller
 * buffer and a write of a buffer. Stub runs on the service side, where onTransact matches each
 * transaction code to the implementation's method. Proxy runs on the client side and packs each
 * call into Parcels for transact. asInterface decides which of the two a caller gets. Every proxy
 * call writes the interface token first and every stub branch enforces it, so both sides must
 * agree on DESCRIPTOR. Reads only carry the buffer's capacity to the service, and only the filled
 * bytes come back.
 */
package com.pos.sdk.spchannel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBtChannelService
        extends IInterface
{
    public abstract boolean isBtChannelReady()
            throws RemoteException;

    public abstract int readBtChannel(byte[] buffer)
            throws RemoteException;

    public abstract int writeBtChannel(byte[] buffer)
            throws RemoteException;

    public static abstract class Stub
            extends Binder
            implements IBtChannelService
    {
        /**
         * The same string is used by attachInterface, queryLocalInterface, writeInterfaceToken and
         * enforceInterface, so changing it on one side alone makes every call fail the interface
         * check.
         */
        private static final String DESCRIPTOR = "IBtChannelService";
        /**
         * The Proxy passes these codes to transact and onTransact dispatches on them.
         */
        static final int TRANSACTION_isBtChannelReady = 1;
        static final int TRANSACTION_readBtChannel = 2;
        static final int TRANSACTION_writeBtChannel = 3;

        public Stub()
        {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // in-process callers get the object itself rather than a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when the binder lives in this process,
         * and otherwise a Proxy that routes each call through transact.
         */
        public static IBtChannelService asInterface(IBinder binder)
        {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IBtChannelService) {
                return (IBtChannelService)localInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Each branch reads arguments in the order the Proxy wrote them. It then writes the
         * no-exception header before the result, because the Proxy calls readException before
         * reading any value. Codes not handled here go to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code)
            {
                default:
                    return super.onTransact(code, data, reply, flags);
                // A descriptor query is answered with no interface check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_isBtChannelReady:
                    data.enforceInterface(DESCRIPTOR);
                    boolean ready = isBtChannelReady();
                    reply.writeNoException();
                    reply.writeInt(ready ? 1 : 0);
                    return true;

                case TRANSACTION_readBtChannel:
                    data.enforceInterface(DESCRIPTOR);
                    // The int is the client's buffer length. The implementation fills a fresh
                    // server-side array of that size, and a negative length would throw
                    // NegativeArraySizeException here.
                    byte[] buffer = new byte[data.readInt()];
                    int count = readBtChannel(buffer);
                    reply.writeNoException();
                    // writeByteArray with a count sends that length and then the bytes, so a count
                    // of 5 from a 64-byte buffer sends 5 bytes. A count of 0 or below sends length
                    // 0, which the Proxy's createByteArray reads as an empty array, so the client
                    // sees 0 even when the implementation returned a negative value.
                    if (count > 0)
                    {
                        reply.writeByteArray(buffer, 0, count);
                    }
                    else
                    {
                        // nothing read: an empty array on the wire
                        reply.writeInt(0);
                    }
                    return true;

                case TRANSACTION_writeBtChannel:
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray reads the length-prefixed array that the Proxy wrote with
                    // writeByteArray.
                    int written = writeBtChannel(data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(written);
                    return true;
            }
        }

        /**
         * Client-side marshalling. Each method obtains two Parcels, writes the token and
         * arguments, makes a blocking transact, checks for a remote exception and then decodes the
         * reply.
         */
        private static class Proxy
                implements IBtChannelService
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }

            public IBinder asBinder()
            {
                return this.mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public boolean isBtChannelReady()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_isBtChannelReady, data, reply, 0);
                    reply.readException();
                    // The stub encodes the boolean as 1 or 0, so any other value reads as false.
                    return reply.readInt() == 1;
                }
                finally
                {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public int readBtChannel(byte[] buffer)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the capacity is sent, not the buffer contents.
                    data.writeInt(buffer.length);
                    this.mRemote.transact(TRANSACTION_readBtChannel, data, reply, 0);
                    reply.readException();
                    byte[] received = reply.createByteArray();
                    // A reply longer than the caller's buffer, for example 20 bytes for a 16-byte
                    // buffer, throws here rather than overrunning the array.
                    if (received.length > buffer.length) {
                        throw new RuntimeException("bad array lengths: buf.length " + buffer.length + " < " + received
                                .length);
                    }
                    // Bytes past received.length in the caller's buffer keep their old values, so
                    // callers must use the returned count.
                    System.arraycopy(received, 0, buffer, 0, received.length);
                    return received.length;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int writeBtChannel(byte[] buffer)
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(buffer);
                    this.mRemote.transact(TRANSACTION_writeBtChannel, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
