/*
 * Receives connection changes and every remote event code except 2000 from RemoteApi.
 */
package app.remote.client;

public interface ServiceListener {
    void onConnected();

    void onRemoteEvent(int numCode, String message);

    void onDisconnected();
}
