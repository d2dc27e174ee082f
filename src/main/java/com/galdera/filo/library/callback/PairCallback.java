/*
 * Binder interface that reports the outcome of pairing across processes. On success the caller
 * gets back a FiloBT filled by the receiver; on failure an error text and an address are sent.
 * Proxy and Stub follow the same pattern as the other callbacks: token, arguments, blocking
 * transaction, exception marker, outputs. asInterface returns the local Stub when the binder is in
 * this process and a Proxy otherwise.
 */
package com.galdera.filo.library.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.galdera.filo.library.model.FiloBT;

public interface PairCallback extends IInterface
{
    /**
     * bt is output only; the receiver's filled object is copied into it after the call returns.
     */
    void onPairingSuccess(FiloBT bt) throws RemoteException;
    /**
     * Both strings are inputs; the reply carries nothing but the exception marker.
     */
    void onPairingFailure(String error, String address) throws RemoteException;
    abstract class Stub extends Binder implements PairCallback
    {
        private static final String DESCRIPTOR = "com.galdera.filo.library.callback.PairCallback";

        /**
         * onTransact dispatches on these codes and the Proxy sends them, so both processes must
         * agree on them.
         */
        static final int TRANSACTION_onPairingSuccess = 1;
        static final int TRANSACTION_onPairingFailure = 2;

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static PairCallback asInterface(IBinder binder)
        {
            if(binder == null)
            {
                // A null binder yields null rather than a Proxy.
                return null;
            }
            else
            {
                IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
                return localInterface != null && localInterface instanceof PairCallback ? (PairCallback)localInterface : new Proxy(binder);
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch(code)
            {
                case TRANSACTION_onPairingSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    // Starts empty because the Proxy sends no bt contents; the implementation is
                    // expected to fill it before it is written back.
                    FiloBT bt = new FiloBT();
                    this.onPairingSuccess(bt);
                    // Written before the flag and bt so that the Proxy's readException runs first.
                    reply.writeNoException();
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
                case TRANSACTION_onPairingFailure:
                    data.enforceInterface(DESCRIPTOR);
                    // The error and address are read in the order Proxy wrote them, and both may
                    // be null.
                    String error = data.readString();
                    String address = data.readString();
                    this.onPairingFailure(error, address);
                    // No outputs follow, so the Proxy reads only the exception marker.
                    reply.writeNoException();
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

        private static class Proxy implements PairCallback
        {
            /**
             * Remote binder that every call is sent through.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }

            public IBinder asBinder()
            {
                return this.mRemote;
            }

            public void onPairingSuccess(FiloBT bt) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Blocks until the receiver has run onPairingSuccess and replied.
                    this.mRemote.transact(Stub.TRANSACTION_onPairingSuccess, data, reply, 0);
                    reply.readException();
                    // Flag 1 means bt fields follow, and bt must then be non-null.
                    if(0 != reply.readInt())
                    {
                        bt.readFromParcel(reply);
                    }
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void onPairingFailure(String error, String address) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writing error and then address matches the read order in onTransact.
                    data.writeString(error);
                    data.writeString(address);
                    this.mRemote.transact(Stub.TRANSACTION_onPairingFailure, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    // Recycled in finally so the pooled parcels go back even if the call throws.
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
