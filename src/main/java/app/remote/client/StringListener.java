/*
 * Receives strings that the service pushes through RemoteApi's onMessage callback.
 */
package app.remote.client;

public interface StringListener {
    void onStringReceived(String message);
}
