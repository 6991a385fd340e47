package app.remote.client.exception;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * A failed query whose answer is a value object (ResultQueries.fetchResult).
 */
public class RemoteValueException extends RemoteApiException {

    public RemoteValueException(RemoteException e) {
        super(e);
    }

    public RemoteValueException(Bundle errorResult) {
        super(errorResult);
    }
}
