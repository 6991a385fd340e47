/*
 * Marks a failure of a data-sending remote call, keeping either the binder error or the service's
 * error code from its superclass.
 */
package app.remote.client.exception;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * A failed call that sends data (RemoteCalls.sendIndexed).
 */
public class RemoteCallException extends RemoteApiException {

    public RemoteCallException(RemoteException e) {
        super(e);
    }

    public RemoteCallException(Bundle errorResult) {
        super(errorResult);
    }
}
