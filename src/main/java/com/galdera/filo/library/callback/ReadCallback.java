/*
 * Binder interface that delivers the result of a read across processes. A string value and a
 * success flag go to the receiver, and a FiloBT filled by the receiver comes back into the
 * caller's object. The Proxy writes the token, value and flag and makes a blocking call.
 * Stub.onTransact reads them in that order, calls result, and writes the exception marker and bt
 * into the reply.
 */
package com.galdera.filo.library.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.galdera.filo.library.model.FiloBT;

public interface ReadCallback extends IInterface
{
    /**
     * value may be null; success travels as an int, 1 for true and 0 for false.
     */
    void result(FiloBT bt, String value, boolean success) throws RemoteException;
    abstract class Stub extends Binder implements ReadCallback
    {
        private static final String DESCRIPTOR = "com.galdera.filo.library.callback.ReadCallback";
        /**
         * The single method uses code 1, and the Proxy and onTransact must agree on it.
         */
        static final int TRANSACTION_result = 1;

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ReadCallback asInterface(IBinder binder)
        {
            if(binder == null)
            {
                return null;
            }
            else
            {
                IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
                // Same-process binders return the implementation itself; others are wrapped in a
                // Proxy.
                return localInterface != null && localInterface instanceof ReadCallback?(ReadCallback)localInterface:new Proxy(binder);
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch(code)
            {
                case TRANSACTION_result:
                    data.enforceInterface(DESCRIPTOR);
                    FiloBT bt = new FiloBT();
                    String value = data.readString();
                    // Any nonzero int reads as true, so the 1 the Proxy sends gives true.
                    boolean success = data.readInt() != 0;
                    this.result(bt, value, success);
                    reply.writeNoException();
                    // Flag 1 is followed by bt's fields, which the Proxy reads into its own bt.
                    if(bt != null)
                    {
                        reply.writeInt(1);
                        bt.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }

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

        private static class Proxy implements ReadCallback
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

            public void result(FiloBT bt, String value, boolean success) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(value);
                    // Must follow the value, matching the read order in onTransact.
                    data.writeInt(success?1:0);
                    this.mRemote.transact(Stub.TRANSACTION_result, data, reply, 0);
                    reply.readException();
                    if(0 != reply.readInt())
                    {
                        // bt must be non-null when the flag is set.
                        bt.readFromParcel(reply);
                    }
                }
                finally
                {
                    // Recycled even if transact or readException throws.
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
