package app.remote.client;

import android.os.Bundle;
import android.os.RemoteException;

import app.remote.client.exception.RemoteApiException;
import app.remote.client.exception.RemoteValueException;
import app.remote.client.model.RouteInfo;

/**
 * Queries whose answer comes back under "value" in the reply, with server errors under
 * "exception".
 */
public class ResultQueries {
    /**
     * Query method, {@link RouteInfo} is returned as response.
     *
     * @return {@link RouteInfo} built from the returned value.
     * @throws RemoteValueException Thrown in case of exception with the returned value.
     */
    public static RouteInfo fetchResult(boolean withGeometry, int detailsLevel) throws RemoteValueException {
        Bundle bundle = new Bundle();

        try {
            bundle = RemoteApi.getInstance().getRemoteService().queryResult(withGeometry, detailsLevel);
        } catch (RemoteException e) {
            throw new RemoteValueException(e);
        }

        // Server-side errors arrive in the reply itself, not as a RemoteException.
        if (bundle.containsKey("exception")) {
            throw new RemoteValueException(bundle);
        }

        // The RouteInfo is a bundle nested under "value".
        return RouteInfo.fromBundle(bundle.getBundle("value"));
    }

    /**
     * Query method, string value for given code is returned.
     *
     * @return String value.
     * @throws RemoteApiException Thrown in case of general Remote API error.
     */
    public static String fetchString(int code) throws RemoteApiException {
        Bundle bundle = new Bundle();

        try {
            bundle = RemoteApi.getInstance().getRemoteService().queryString(code);
        } catch (RemoteException e) {
            throw new RemoteApiException(e);
        }

        if (bundle.containsKey("exception")) {
            throw new RemoteApiException(bundle);
        }

        // Null if the reply has no "value" entry.
        return bundle.getString("value");
    }
}
