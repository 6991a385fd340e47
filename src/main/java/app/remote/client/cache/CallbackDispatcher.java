package app.remote.client.cache;

import android.util.SparseArray;

import java.lang.ref.WeakReference;

/**
 * Matches results to callbacks by request id. Callbacks are held weakly, so the dispatcher does
 * not keep them alive.
 */
public class CallbackDispatcher {
    private static CallbackDispatcher instance;

    private SparseArray<WeakReference<ResultCallback>> callbacks = new SparseArray<>();
    private SparseArray<String> pendingResults = new SparseArray<>();
    private Object lock = new Object();

    public static CallbackDispatcher getInstance() {
        if (instance == null) {
            instance = new CallbackDispatcher();
        }

        return instance;
    }

    private CallbackDispatcher() {}

    /* A result that arrived before its callback is delivered at once. */
    public void registerCallback(int key, ResultCallback callback) {
        synchronized (lock) {
            String result = pendingResults.get(key);
            if (result != null) {
                pendingResults.remove(key);
                callback.onResult(result);
            } else {
                callbacks.put(key, new WeakReference<>(callback));
            }
        }
    }

    /* The request id is appended after the last '?' of the result */
    public synchronized void dispatchResult(String result) {
        // The last '?' is used, so the payload may contain '?'. For example, "a?b?12" gives key 12
        // and payload "a?b".
        int index = result.lastIndexOf('?');
        if (index == -1) {
            return;
        }

        int key;
        try {
            key = Integer.parseInt(result.substring(index+1));
            // A negative or non-numeric id drops the result.
            if (key < 0) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        synchronized (lock) {
            result = result.substring(0, index);
            WeakReference<ResultCallback> weakCallback = callbacks.get(key);
            if (weakCallback != null) {
                ResultCallback callback = weakCallback.get();
                if (callback != null) {
                    callback.onResult(result);
                    // The entry is removed only after a successful delivery.
                    callbacks.remove(key);
                }
            } else {
                // With no registered callback, the stripped result is kept under its id until
                // registerCallback takes it. A later result with the same id overwrites it.
                pendingResults.put(key, result);
            }
        }
    }
}
