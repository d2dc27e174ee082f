/*
 * Binder interface that delivers the result of a write across processes. A success flag goes to
 * the receiver, while a FiloBT and a byte array are outputs filled by the receiver and copied
 * back. For the array, only its length crosses on the way in. The receiver allocates an array of
 * that length and, after result returns, writes its contents back for the Proxy to copy into the
 * caller's array.
 */
package com.galdera.filo.library.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.galdera.filo.library.model.FiloBT;

public interface WriteCallback extends IInterface
{
    /**
     * bytes is output only; its length decides the size of the array the receiver fills.
     */
    void result(FiloBT bt, boolean success, byte[] bytes) throws RemoteException;
    abstract class Stub extends Binder implements WriteCallback
    {
        private static final String DESCRIPTOR = "com.galdera.filo.library.callback.WriteCallback";

        /**
         * Code 1 is what onTransact matches and what the Proxy sends.
         */
        static final int TRANSACTION_result = 1;

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static WriteCallback asInterface(IBinder binder)
        {
            if(binder == null)
            {
                return null;
            }
            else
            {
                IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
                return localInterface != null && localInterface instanceof WriteCallback ? (WriteCallback)localInterface : new Proxy(binder);
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch(code)
            {
                case TRANSACTION_result:
                    data.enforceInterface(DESCRIPTOR);
                    FiloBT bt = new FiloBT();
                    // success is read before the length, the order in which the Proxy wrote them.
                    boolean success = data.readInt() != 0;
                    // out array: only its length is sent, a negative length means null
                    int length = data.readInt();
                    byte[] bytes;
                    if(length < 0)
                    {
                        bytes = null;
                    }
                    else
                    {
                        // For example, a length of 4 gives a zero-filled 4-byte array for the
                        // implementation to fill.
                        bytes = new byte[length];
                    }

                    this.result(bt, success, bytes);
                    reply.writeNoException();
                    // bt goes before the array, matching the Proxy's read order.
                    if(bt != null)
                    {
                        reply.writeInt(1);
                        bt.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }

                    // Writes the length and then the contents; for 4 bytes, the Proxy receives the
                    // same 4 bytes after the bt fields.
                    reply.writeByteArray(bytes);
                    return true;
                // interface descriptor query
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder()
        {
            return this;
        }

        private static class Proxy implements WriteCallback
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

            public void result(FiloBT bt, boolean success, byte[] bytes) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(success?1:0);
                    if(bytes == null)
                    {
                        // -1 stands for a null array and lands in the length < 0 branch of
                        // onTransact.
                        data.writeInt(-1);
                    }
                    else
                    {
                        data.writeInt(bytes.length);
                    }

                    // Blocks until the receiver has run result and replied.
                    this.mRemote.transact(Stub.TRANSACTION_result, data, reply, 0);
                    reply.readException();
                    if(0 != reply.readInt())
                    {
                        bt.readFromParcel(reply);
                    }

                    // readByteArray copies into the caller's array and throws if the returned
                    // length differs from that array's length.
                    reply.readByteArray(bytes);
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
        }
    }
}
