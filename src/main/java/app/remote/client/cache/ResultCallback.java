/*
 * Receives a request result from CallbackDispatcher with its trailing id removed.
 */
package app.remote.client.cache;

public abstract class ResultCallback {
    abstract void onResult(String result);
}
