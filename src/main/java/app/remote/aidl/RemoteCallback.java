/*
 * Defines a one-way Binder callback with three calls and how they are marshalled. Proxy packs each
 * call's arguments into a Parcel behind the interface token and sends it under code 1, 2 or 3. On
 * the receiving side, Stub.onTransact checks the token, reads the arguments back in the same order
 * and calls the matching method. asInterface returns the local object when the binder lives in
 * this process and wraps the binder in a Proxy otherwise.
 */
package app.remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteCallback extends IInterface {
    void onEvent(int numCode, String message) throws RemoteException;
    void onFlag(boolean value) throws RemoteException;
    void onMessage(String message) throws RemoteException;

    abstract class Stub extends Binder implements RemoteCallback {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface return this
            // object directly to callers in the same process.
            this.attachInterface(this, "com.sygic.sdk.aidl.IRemoteServiceCallback");
        }

        public static RemoteCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iin = binder.queryLocalInterface("com.sygic.sdk.aidl.IRemoteServiceCallback");
                // A null or non-matching local interface means the binder is remote, so calls go
                // through a Proxy.
                return (RemoteCallback) (iin != null && iin instanceof RemoteCallback ? (RemoteCallback) iin : new RemoteCallback.Stub.Proxy(binder));
            }
        }

        @Override
        public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(transactionCode) {
                case 1:
                    // Throws if the parcel does not start with the same descriptor token that
                    // Proxy writes.
                    data.enforceInterface("com.sygic.sdk.aidl.IRemoteServiceCallback");
                    // Reads must follow Proxy.onEvent's write order, int then string, or the
                    // values are misread.
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.onEvent(_arg0, _arg1);
                    return true;

                case 2:
                    data.enforceInterface("com.sygic.sdk.aidl.IRemoteServiceCallback");
                    // Proxy sends true as 1 and false as 0, and any nonzero int reads as true.
                    this.onFlag(0 != data.readInt());
                    return true;

                case 3:
                    data.enforceInterface("com.sygic.sdk.aidl.IRemoteServiceCallback");
                    this.onMessage(data.readString());
                    return true;

                case 1598968902:
                    // Answers a descriptor query by writing the interface descriptor into the
                    // reply.
                    reply.writeString("com.sygic.sdk.aidl.IRemoteServiceCallback");
                    return true;

                default:
                    // Unknown codes fall through to Binder's own handling.
                    return super.onTransact(transactionCode, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements RemoteCallback {
            private IBinder binder;

            Proxy(IBinder remote) {
                this.binder = remote;
            }

            public IBinder asBinder() {
                return this.binder;
            }

            public void onEvent(int numCode, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.sygic.sdk.aidl.IRemoteServiceCallback");
                    _data.writeInt(numCode);
                    _data.writeString(message);
                    // Flag 1 (IBinder.FLAG_ONEWAY) makes the call one-way, so no reply parcel is
                    // passed and the caller does not wait for the callee.
                    this.binder.transact(1, _data, (Parcel) null, 1);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }

            }

            public void onFlag(boolean value) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.sygic.sdk.aidl.IRemoteServiceCallback");
                    _data.writeInt(value ? 1 : 0);
                    this.binder.transact(2, _data, (Parcel) null, 1);
                } finally {
                    _data.recycle();
                }

            }

            public void onMessage(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.sygic.sdk.aidl.IRemoteServiceCallback");
                    _data.writeString(message);
                    this.binder.transact(3, _data, (Parcel) null, 1);
                } finally {
                    _data.recycle();
                }

            }
        }
    }
}
