/*
 * Receives flag changes that RemoteApi forwards from the service's onFlag callback.
 */
package app.remote.client;

public interface BooleanListener {
    void onFlagChanged(boolean value);
}
