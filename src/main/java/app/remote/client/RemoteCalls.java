package app.remote.client;

import android.os.Bundle;
import android.os.RemoteException;

import app.remote.client.exception.RemoteApiException;
import app.remote.client.exception.RemoteCallException;
import app.remote.client.model.ItemWrapper;

import java.util.ArrayList;

/**
 * Static senders that use the current RemoteApi instance and turn an "exception" entry in the
 * reply into a thrown exception.
 */
public class RemoteCalls {

    /**
     * Sends {@link ArrayList} of {@link ItemWrapper}s.
     *
     * @param items     Items to send.
     * @param query     String sent along with the items.
     * @param requestID Request code.
     * @throws RemoteApiException Thrown in case of general Remote API exception.
     */
    public static void sendItems(ArrayList<ItemWrapper> items, String query, int requestID) throws RemoteApiException {

        // A null list sends nothing and returns without error. An empty list is still sent.
        if (items == null) {
            return;
        }

        // Every item is converted, in list order, before the remote call is made.
        Bundle[] bundles = new Bundle[items.size()];
        int index = 0;
        for (ItemWrapper item : items) {
            bundles[index++] = ItemWrapper.toBundle(item);
        }
        Bundle result = new Bundle();
        try {
            result = RemoteApi.getInstance().getRemoteService().sendItems(bundles, query, requestID);

        } catch (RemoteException e) {
            throw new RemoteApiException(e);
        }
        if (result.containsKey("exception")) {
            throw new RemoteApiException(result);
        }
    }

    /**
     * Sends strings to the service.
     *
     * @param method Method to call.
     * @param data   Data (string) to send.
     * @throws RemoteApiException
     */
    public static void sendStrings(String method, String data, int resultCode) throws RemoteApiException {
        Bundle res;
        try {
            res = RemoteApi.getInstance().getRemoteService().sendStrings(method, data, resultCode);
        } catch (RemoteException e) {
            throw new RemoteApiException(e);
        }
        // A null reply counts as success.
        if (res != null && res.containsKey("exception")) {
            throw new RemoteApiException(res);
        }
    }

    /**
     * Method for sending general data to the service.
     *
     * @param data               Data (string) to send.
     * @param numericalParameter Integer to send.
     * @param resultCode         Result code.
     * @throws RemoteCallException
     */
    public static void sendIndexed(String data, int numericalParameter, int resultCode) throws RemoteCallException {
        Bundle res = new Bundle();
        try {
            res = RemoteApi.getInstance().getRemoteService().sendIndexed(data, numericalParameter, resultCode);
        } catch (RemoteException e) {
            // Unlike its siblings, this method reports failures as RemoteCallException.
            throw new RemoteCallException(e);
        }

        if (res.containsKey("exception")) {
            throw new RemoteCallException(res);
        }
    }
}
