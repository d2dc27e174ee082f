/*
 * Binder interface that carries a connection state (an int) and a position update between
 * processes. A caller holds a Proxy, which writes the interface token and arguments into a Parcel,
 * sends them under a transaction code, then reads an exception marker and the output objects. On
 * the receiving side, Stub.onTransact checks the token, creates empty output objects, calls the
 * implementation and writes those objects back. asInterface returns the Stub itself when it lives
 * in the same process and a Proxy otherwise. Both sides must write and read fields in the same
 * order.
 */
package com.galdera.filo.library.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.galdera.filo.library.model.FiloBT;
import com.galdera.filo.library.model.FiloLocation;

public interface ConnectionCallback extends IInterface
{
    /**
     * Only state travels to the receiver; bt is an output that the receiver fills and the Proxy
     * copies back into the caller's object.
     */
    void connection_state(FiloBT bt, int state) throws RemoteException;
    /**
     * Both arguments are outputs: nothing of them is sent, and the receiver's values are copied
     * back into them.
     */
    void update_position(FiloBT bt, FiloLocation location) throws RemoteException;
    abstract class Stub extends Binder implements ConnectionCallback
    {
        /**
         * Written first in every call, checked by enforceInterface and used as the key for
         * queryLocalInterface, so both processes need the same text.
         */
        private static final String DESCRIPTOR = "com.galdera.filo.library.callback.ConnectionCallback";

        /**
         * Codes 1 and 2 are the numbers onTransact switches on and Proxy sends; a Proxy in another
         * process must use the same ones.
         */
        static final int TRANSACTION_connection_state = 1;
        static final int TRANSACTION_update_position = 2;

        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on its own binder
            // returns it.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ConnectionCallback asInterface(IBinder binder)
        {
            if(binder == null)
            {
                return null;
            }
            else
            {
                // A non-null local result means the binder lives in this process, so calls go
                // straight to the implementation with no parceling.
                IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
                return localInterface != null && localInterface instanceof ConnectionCallback ? (ConnectionCallback)localInterface : new Proxy(binder);
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch(code)
            {
                case TRANSACTION_connection_state:
                    data.enforceInterface(DESCRIPTOR);
                    // A fresh object is made because the Proxy sends no bt contents; the
                    // implementation fills it and it is returned in the reply.
                    FiloBT stateBt = new FiloBT();
                    this.connection_state(stateBt, data.readInt());
                    // Must come before the results, since the Proxy calls readException before
                    // reading any of them.
                    reply.writeNoException();
                    if(stateBt != null)
                    {
                        // The 1 flag tells the Proxy that FiloBT fields follow.
                        reply.writeInt(1);
                        stateBt.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }

                    return true;
                case TRANSACTION_update_position:
                    data.enforceInterface(DESCRIPTOR);
                    FiloBT positionBt = new FiloBT();
                    FiloLocation location = new FiloLocation();
                    this.update_position(positionBt, location);
                    reply.writeNoException();
                    if(positionBt != null)
                    {
                        reply.writeInt(1);
                        positionBt.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }

                    // Location goes after bt, matching the read order in Proxy.update_position.
                    if(location != null)
                    {
                        reply.writeInt(1);
                        location.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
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
                    // Unknown codes fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder()
        {
            return this;
        }

        private static class Proxy implements ConnectionCallback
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

            public void connection_state(FiloBT bt, int state) throws RemoteException
            {
                // Both parcels come from the shared pool and are recycled in finally, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    // Flag 0 makes a two-way call that blocks until the receiver replies.
                    this.mRemote.transact(Stub.TRANSACTION_connection_state, data, reply, 0);
                    reply.readException();
                    if(0 != reply.readInt())
                    {
                        // bt must be non-null here, since the returned fields are read into it.
                        bt.readFromParcel(reply);
                    }
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void update_position(FiloBT bt, FiloLocation location) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_update_position, data, reply, 0);
                    reply.readException();
                    if(0 != reply.readInt())
                    {
                        bt.readFromParcel(reply);
                    }

                    if(0 != reply.readInt())
                    {
                        location.readFromParcel(reply);
                    }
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
