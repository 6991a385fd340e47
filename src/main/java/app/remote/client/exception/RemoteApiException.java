package app.remote.client.exception;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * A failed remote call: either the binder call itself failed, or the service answered with an
 * error code under "exception".
 */
public class RemoteApiException extends Exception {

    private final int code;

    /**
     * The call never reached the service, so there is no service error code; the code is -1.
     */
    public RemoteApiException(RemoteException e) {
        super(e);
        code = -1;
    }

    public RemoteApiException(Bundle errorResult) {
        super("remote error " + errorResult.getInt("exception"));
        code = errorResult.getInt("exception");
    }

    /**
     * The error code the service sent, or -1 when the binder call failed.
     */
    public int getCode() {
        return code;
    }
}
