package app.remote.client;

import android.os.Bundle;
import android.os.RemoteException;

import app.remote.client.exception.RemoteApiException;
import app.remote.client.model.RouteOptions;

public class ObjectQueries {
    /**
     * Query method, returns current {@link RouteOptions} from the service.
     *
     * @param options    previous {@link RouteOptions} for query
     * @param configCode code of the query
     * @return New {@link RouteOptions} returned by the service.
     * @throws RemoteApiException any error of RemoteApi which can occur server side or during the process
     */
    public static RouteOptions fetchConfig(RouteOptions options, int configCode) throws RemoteApiException {
        Bundle bundle = new Bundle();

        try {
            // A null argument is replaced by default options, so the service always receives a
            // bundle.
            if (options == null) {
                options = new RouteOptions();
            }
            bundle = RemoteApi.getInstance().getRemoteService().fetchConfig(RouteOptions.toBundle(options), configCode);

        } catch (RemoteException e) {
            throw new RemoteApiException(e);
        }

        // Checked before "value" is read, so a server error surfaces as an exception.
        if (bundle.containsKey("exception")) {
            throw new RemoteApiException(bundle);
        }

        return RouteOptions.fromBundle(bundle.getBundle("value"));
    }
}
