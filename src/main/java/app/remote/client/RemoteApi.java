/*
 * Holds a single process-wide client for a bound remote service. init stores the instance and
 * connect binds with an explicit intent. Once the binding arrives, the ServiceConnection stores
 * the service proxy and registers a callback stub. Every remote call goes through
 * getRemoteService, which throws until then and again after disconnect or an unexpected loss. The
 * callback stub sends event code 2000 to CallbackDispatcher, other events to the ServiceListener,
 * and flag and string pushes to their optional listeners.
 */
package app.remote.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.remote.aidl.RemoteCallback;
import app.remote.aidl.RemoteService;
import app.remote.client.cache.CallbackDispatcher;
import app.remote.client.exception.RemoteApiException;

public class RemoteApi {

    private static final String TAG = RemoteApi.class.getCanonicalName();

    private static RemoteApi instance;
    private static final Object LOCK = new Object();

    /**
     * Null until onServiceConnected runs, and cleared again by disconnect and on unexpected loss.
     */
    private RemoteService remoteService = null;
    /**
     * Set by disconnect and cleared only on the next onServiceConnected, so a repeated disconnect
     * does not unbind twice.
     */
    private boolean unbinding = false;
    private boolean bound = false;

    private ServiceListener listener;
    private BooleanListener booleanListener;
    private StringListener stringListener;

    private final Intent bindIntent;
    private final Context context;

    private static String sdkVersion = "BA-1662";

    private RemoteApi(Context context, String packageName, String className, ServiceListener listener) {
        this.context = context;
        bindIntent = new Intent("com.sygic.intent.action.BIND_REMOTE");
        // The explicit class name ties the binding to one component of the given package.
        bindIntent.setClassName(packageName, className);
        this.listener = listener;
    }

    public static RemoteApi init(Context context, String packageName, String className, ServiceListener listener) {
        synchronized (LOCK) {
            // Each call replaces the stored instance, so getInstance returns the newest one.
            instance = new RemoteApi(context, packageName, className, listener);
            return instance;
        }
    }

    public static RemoteApi getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                throw new IllegalStateException("Api class was not instanciated, call init(..) first");
            }

            return instance;
        }
    }

    RemoteService getRemoteService() {
        if (remoteService != null) {
            return remoteService;
        } else {
            throw new IllegalStateException("You are not connected to service, call connect() first.");
        }
    }

    public void connect() {
        // bindService only starts the binding. The proxy arrives later through onServiceConnected,
        // so calls made right after connect still throw from getRemoteService.
        bound = context.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
    }

    public void disconnect() {
        if (bound && !unbinding) {
            if (remoteService != null) {
                try {
                    // Unregistering comes before unbinding, while the proxy can still reach the
                    // service, and a failure here is only printed.
                    remoteService.unregisterCallback(callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            context.unbindService(connection);

            unbinding = true;
            bound = false;
            this.remoteService = null;
        }
    }

    public void setBooleanListener(BooleanListener booleanListener) {
        this.booleanListener = booleanListener;
    }

    public void setStringListener(StringListener stringListener) {
        this.stringListener = stringListener;
    }

    @Deprecated
    public void legacyConnect() {
    }

    @Deprecated
    public void legacyDisconnect() { }

    /**
     * Sets the flag value on the service side.
     *
     * @param value New flag value.
     * @throws RemoteException Thrown when the remote call fails.
     */
    public void setFlag(boolean value) throws RemoteException {
        // Goes through getInstance, so it uses the newest instance's connection rather than
        // necessarily this one.
        getInstance().getRemoteService().setFlagValue(value);
    }

    public void minimizeRemote() {
        Intent intent= new Intent();
        intent.setAction("com.sygic.intent.action.minimize_remote");
        context.sendBroadcast(intent);
    }

    public boolean getFlag() throws RemoteException {
        return getInstance().getRemoteService().getFlagValue();
    }

    public static boolean queryBoolean(int queriedValue) throws RemoteApiException {
        Bundle result = new Bundle();

        try {
            result = getInstance().getRemoteService().queryValue(queriedValue);
        } catch (RemoteException e) {
            throw new RemoteApiException(e);
        }

        // A bundle holding an "exception" key becomes a RemoteApiException, and otherwise a
        // missing "value" reads as false.
        if (result.containsKey("exception")) {
            throw new RemoteApiException(result);
        } else {
            return result.getBoolean("value");
        }
    }

    public static void invokeAction(int action) throws RemoteApiException {
        Bundle result = new Bundle();

        try {
            result = getInstance().getRemoteService().performAction(action);
        } catch (RemoteException e) {
            throw new RemoteApiException(e);
        }

        if (result.containsKey("exception")) {
            throw new RemoteApiException(result);
        }
    }

    public void stopService() {
        // Asks the system to stop the same component that the bind intent names.
        context.stopService(bindIntent);
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "The service is now connected!");

            remoteService = RemoteService.Stub.asInterface(service);

            // With no ServiceListener the callback is never registered, so no events, flags or
            // strings arrive.
            if (remoteService != null && listener != null) {
                try {
                    remoteService.registerCallback(callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                listener.onConnected();
            }
            unbinding = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "The connection to the service got disconnected unexpectedly!");

            if (listener != null) {
                listener.onDisconnected();
            }
            // After a loss, later calls throw until onServiceConnected runs again.
            remoteService = null;
        }
    };

    private RemoteCallback callback = new RemoteCallback.Stub() {
        @Override
        public void onEvent(int numCode, String message) {
            // code 2000 carries a result for a pending request
            if (numCode == 2000) {
                // The message keeps its trailing request id, which the dispatcher strips after the
                // last '?', so "OK?7" reaches the callback registered under 7 as "OK".
                CallbackDispatcher.getInstance().dispatchResult(message);
            } else if (listener != null) {
                listener.onRemoteEvent(numCode, message);
            }
        }

        @Override
        public void onFlag(boolean value) {
            // Pushes that arrive before a listener is set are dropped.
            if (booleanListener != null) {
                booleanListener.onFlagChanged(value);
            }
        }

        @Override
        public void onMessage(String message) {
            if (stringListener != null) {
                stringListener.onStringReceived(message);
            }
        }
    };
}
