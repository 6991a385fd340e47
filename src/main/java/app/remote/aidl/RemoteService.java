/*
 * Defines the binder contract for the navigation service, with hand-written Stub and Proxy classes
 * that carry its twelve calls across processes. A caller gets a RemoteService from
 * Stub.asInterface. In the same process that is the Stub itself; otherwise it is a Proxy that
 * writes an interface token and the arguments into a Parcel and sends them under a transaction
 * code. On the service side Stub.onTransact checks the token, reads the arguments in the same
 * order, calls the matching method, and writes a no-exception header followed by any result.
 * Bundles in either direction go through writeBundle and readBundle, so both sides share one
 * presence-int format.
 */
package app.remote.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Contract of the navigation app's remote service, the binder RemoteApi gets after binding. Every
 * reply is a Bundle holding the answer under "value" or an error code under "exception".
 */
public interface RemoteService extends IInterface {
    void registerCallback(RemoteCallback callback) throws RemoteException;
    void unregisterCallback(RemoteCallback callback) throws RemoteException;
    void setFlagValue(boolean value) throws RemoteException;
    boolean getFlagValue() throws RemoteException;
    Bundle queryValue(int code) throws RemoteException;
    Bundle performAction(int action) throws RemoteException;
    /**
     * Items travel as a typed array. A null array and null elements each get their own marker in
     * the parcel, so both arrive as null on the other side.
     */
    Bundle sendItems(Bundle[] items, String query, int requestID) throws RemoteException;
    Bundle sendStrings(String method, String data, int resultCode) throws RemoteException;
    Bundle sendIndexed(String data, int numericalParameter, int resultCode) throws RemoteException;
    Bundle fetchConfig(Bundle options, int configCode) throws RemoteException;
    Bundle queryResult(boolean withGeometry, int detailsLevel) throws RemoteException;
    Bundle queryString(int code) throws RemoteException;

    abstract class Stub extends Binder implements RemoteService {
        /**
         * The same string is the token that start() writes and enforceInterface checks. If the two
         * sides disagree, enforceInterface throws a SecurityException before any argument is read.
         */
        private static final String DESCRIPTOR = "com.sygic.sdk.aidl.IRemoteService";

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface finds it for
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives a null service, so callers must check the result before use.
         */
        public static RemoteService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
                // A binder from the same process is used directly. Any other binder is wrapped in
                // a Proxy that marshals each call into a Parcel.
                return iin != null && iin instanceof RemoteService ? (RemoteService) iin : new RemoteService.Stub.Proxy(binder);
            }
        }

        @Override
        public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 12 follow the order of the methods above and must match the codes the
            // Proxy sends. Each case reads fields in the order the Proxy writes them.
            if (transactionCode == 1598968902) {
                // IBinder.INTERFACE_TRANSACTION answers a descriptor query without a token.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 12 fall through to Binder's own handling, which serves the system
            // transactions and returns false for anything it does not know.
            if (transactionCode < 1 || transactionCode > 12) {
                return super.onTransact(transactionCode, data, reply, flags);
            }
            // The token is the first thing in the parcel, so it has to be consumed before any
            // argument is read.
            data.enforceInterface(DESCRIPTOR);
            Bundle result;
            switch (transactionCode) {
                // Cases 1 to 4 write their own reply and return early. Calls 1 to 3 send only the
                // header, and case 4 sends the flag as an int.
                case 1:
                    this.registerCallback(RemoteCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 2:
                    this.unregisterCallback(RemoteCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 3:
                    // Any non-zero int counts as true, although the Proxy only ever sends 1 or 0.
                    this.setFlagValue(0 != data.readInt());
                    reply.writeNoException();
                    return true;
                case 4:
                    boolean value = this.getFlagValue();
                    reply.writeNoException();
                    reply.writeInt(value ? 1 : 0);
                    return true;
                case 5:
                    result = this.queryValue(data.readInt());
                    break;
                case 6:
                    result = this.performAction(data.readInt());
                    break;
                case 7:
                    Bundle[] items = data.createTypedArray(Bundle.CREATOR);
                    String query = data.readString();
                    // Java evaluates arguments left to right, so this readInt runs after items and
                    // query have been read, matching the Proxy's write order: array, string, int.
                    result = this.sendItems(items, query, data.readInt());
                    break;
                case 8:
                    String method = data.readString();
                    String strings = data.readString();
                    result = this.sendStrings(method, strings, data.readInt());
                    break;
                case 9:
                    String indexed = data.readString();
                    int numericalParameter = data.readInt();
                    // The two ints come out in write order: first numericalParameter, then
                    // resultCode.
                    result = this.sendIndexed(indexed, numericalParameter, data.readInt());
                    break;
                case 10:
                    // Options use the presence-int format, so a null Bundle from the caller
                    // arrives here as null.
                    Bundle options = readBundle(data);
                    result = this.fetchConfig(options, data.readInt());
                    break;
                case 11:
                    boolean withGeometry = 0 != data.readInt();
                    result = this.queryResult(withGeometry, data.readInt());
                    break;
                // Only code 12 reaches this branch, because the range check above has already
                // filtered out every other code.
                default:
                    result = this.queryString(data.readInt());
                    break;
            }
            // The header must come before the Bundle, because Proxy.call consumes it with
            // readException before bundleCall reads the Bundle.
            reply.writeNoException();
            writeBundle(reply, result);
            return true;
        }

        public IBinder asBinder() {
            return this;
        }

        // A nullable Bundle travels as a presence int followed by the bundle itself.
        static void writeBundle(Parcel parcel, Bundle bundle) {
            // For example, a null result is written as the single int 0, and readBundle on the
            // other side turns that back into null.
            if (bundle != null) {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        /**
         * Any non-zero presence int means a Bundle follows; zero gives null without reading
         * further.
         */
        static Bundle readBundle(Parcel parcel) {
            return 0 != parcel.readInt() ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        /**
         * Each Proxy wraps one remote binder and keeps no state besides it. Every method builds a
         * fresh parcel with start() and hands it to call or bundleCall, which take ownership of
         * it.
         */
        private static class Proxy implements RemoteService {
            private IBinder binder;

            Proxy(IBinder remote) {
                this.binder = remote;
            }

            public IBinder asBinder() {
                return this.binder;
            }

            // Sends the call and waits for the reply. The parcel is positioned after the
            // exception header when returned.
            private Parcel call(int code, Parcel data) throws RemoteException {
                // The reply comes from the pool, and on success it belongs to the caller, who has
                // to recycle it.
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make the call synchronous, so it blocks until the service has
                    // written its reply.
                    this.binder.transact(code, data, reply, 0);
                    // If the service wrote an exception instead of the no-exception header,
                    // readException rethrows it here.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled before rethrowing, so the caller never
                    // receives a parcel it would have to free.
                    reply.recycle();
                    throw e;
                } finally {
                    // Parcels come from a pool and are returned here even when transact throws.
                    data.recycle();
                }
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                // The token comes first, because onTransact checks it before reading any argument.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Reads the presence-int Bundle and always recycles the reply, including when
             * readBundle throws.
             */
            private Bundle bundleCall(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                }
            }

            public void registerCallback(RemoteCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                // Void calls get a header-only reply, so it is recycled as soon as call has
                // checked it.
                call(1, data).recycle();
            }

            public void unregisterCallback(RemoteCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(2, data).recycle();
            }

            public void setFlagValue(boolean value) throws RemoteException {
                Parcel data = start();
                data.writeInt(value ? 1 : 0);
                call(3, data).recycle();
            }

            public boolean getFlagValue() throws RemoteException {
                // No arguments are needed, so the token-only parcel from start() is sent as is.
                Parcel reply = call(4, start());
                try {
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            public Bundle queryValue(int code) throws RemoteException {
                Parcel data = start();
                data.writeInt(code);
                return bundleCall(5, data);
            }

            public Bundle performAction(int action) throws RemoteException {
                Parcel data = start();
                data.writeInt(action);
                return bundleCall(6, data);
            }

            public Bundle sendItems(Bundle[] items, String query, int requestID) throws RemoteException {
                Parcel data = start();
                // Writes the array marker and the element markers that createTypedArray in case 7
                // expects.
                data.writeTypedArray(items, 0);
                data.writeString(query);
                data.writeInt(requestID);
                return bundleCall(7, data);
            }

            public Bundle sendStrings(String method, String strings, int resultCode) throws RemoteException {
                Parcel data = start();
                data.writeString(method);
                data.writeString(strings);
                data.writeInt(resultCode);
                return bundleCall(8, data);
            }

            public Bundle sendIndexed(String indexed, int numericalParameter, int resultCode) throws RemoteException {
                Parcel data = start();
                data.writeString(indexed);
                data.writeInt(numericalParameter);
                data.writeInt(resultCode);
                return bundleCall(9, data);
            }

            public Bundle fetchConfig(Bundle options, int configCode) throws RemoteException {
                Parcel data = start();
                // Uses the same presence-int format that readBundle expects in case 10.
                writeBundle(data, options);
                data.writeInt(configCode);
                return bundleCall(10, data);
            }

            public Bundle queryResult(boolean withGeometry, int detailsLevel) throws RemoteException {
                Parcel data = start();
                // The boolean travels as 1 or 0, and case 11 reads any non-zero value as true.
                data.writeInt(withGeometry ? 1 : 0);
                data.writeInt(detailsLevel);
                return bundleCall(11, data);
            }

            public Bundle queryString(int code) throws RemoteException {
                Parcel data = start();
                data.writeInt(code);
                return bundleCall(12, data);
            }
        }
    }
}
