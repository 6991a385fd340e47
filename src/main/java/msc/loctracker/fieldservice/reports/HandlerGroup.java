/*
 * Base for a set of TransportHandlers indexed by name, which hasHandler and dispatch look up.
 */
package msc.loctracker.fieldservice.reports;

import android.content.Intent;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class HandlerGroup {

    private Map<String, TransportHandler> handlers = new TreeMap<String, TransportHandler>();

    /**
     * createHandlers runs inside this superclass constructor, before subclass field initializers
     * run. A null list leaves the group empty, and a repeated name keeps the last handler.
     */
    public HandlerGroup(){
        List<TransportHandler> handlers = createHandlers();

        if (handlers != null) {
            for (TransportHandler th: handlers) {
                this.handlers.put(th.getName(), th);
            }
        }
    }

    public abstract List<TransportHandler> createHandlers();

    public boolean hasHandler(String name) {
        return handlers.get(name) != null;
    }

    public boolean dispatch(String name, byte[] msg, Intent messageIntent) {
        TransportHandler handler = handlers.get(name);

        if (handler != null) {
            handler.handle(msg, messageIntent);
            return true;
        }

        return false;
    }
}
