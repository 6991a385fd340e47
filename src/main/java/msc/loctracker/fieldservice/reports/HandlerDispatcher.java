/*
 * Routes a named transport message to the first registered group that knows the name.
 * createDefault registers TransportTriggers before TabletInfoHandlers, so that order decides
 * overlapping names.
 */
package msc.loctracker.fieldservice.reports;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class HandlerDispatcher {

    private List<HandlerGroup> groups = new ArrayList<>();

    public static HandlerDispatcher createDefault() {
        HandlerDispatcher dispatcher = new HandlerDispatcher();

        dispatcher.addGroup(new TransportTriggers());
        dispatcher.addGroup(new TabletInfoHandlers());

        return dispatcher;
    }

    public void addGroup(HandlerGroup group) {
        groups.add(group);
    }

    /**
     * Returns the chosen group's result, or false when no group has the name.
     */
    public boolean dispatch(String name, byte[] msg, Intent messageIntent) {
        for (HandlerGroup g: groups) {
            if (g.hasHandler(name)) {
                return g.dispatch(name, msg, messageIntent);
            }
        }

        return false;
    }
}
