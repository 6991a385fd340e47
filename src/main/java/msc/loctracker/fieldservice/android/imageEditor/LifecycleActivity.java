/*
 * Lets other objects observe this activity's lifecycle. They register a LifecycleListener, and
 * each of onCreate, onStart, onStop and onDestroy first runs the BaseActivity behaviour. It then
 * calls the matching callback on every registered listener in registration order, passing the
 * activity itself. A listener stays registered until it is removed, and it only sees lifecycle
 * steps that happen after it was added, so one added after onCreate gets no onCreated.
 * EmptyLifecycleListener gives no-op bodies, so a listener can override just the hooks it needs.
 */
package msc.loctracker.fieldservice.android.imageEditor;

import android.os.Bundle;

import java.util.ArrayList;

import msc.loctracker.fieldservice.android.BaseActivity;

/**
 * Provide a BaseActivity with lifecycle events hooks as listeners are implicitly the Activity object
 */
abstract class LifecycleActivity extends BaseActivity {

    // ----------------------------------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------------------------------

    private final ArrayList<LifecycleListener> listeners = new ArrayList<LifecycleListener>();

    public void addListener(final LifecycleListener listener) {
        // Duplicates are found with equals, so registering the same listener twice still gives one
        // callback per event.
        if (listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
    }

    public void removeListener(final LifecycleListener listener) {
        // Removing a listener that was never added does nothing.
        listeners.remove(listener);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A callback must not add or remove listeners, because changing the ArrayList while this
        // for-each loop walks it makes the iterator throw ConcurrentModificationException.
        for (final LifecycleListener listener : listeners) {
            listener.onCreated(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The superclass teardown runs before the listeners are told, just as the superclass call
        // comes first in every other hook.
        super.onDestroy();

        for (final LifecycleListener listener : listeners) {
            listener.onDestroyed(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        for (final LifecycleListener listener : listeners) {
            listener.onStarted(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        for (final LifecycleListener listener : listeners) {
            listener.onStopped(this);
        }
    }

    // ----------------------------------------------------------------------------------------------
    // Interface
    // ----------------------------------------------------------------------------------------------

    /**
     * Abstract lifecycle handler for an Activity.
     */
    public interface LifecycleListener {
        void onCreated(LifecycleActivity activity);

        void onStarted(LifecycleActivity activity);

        void onStopped(LifecycleActivity activity);

        void onDestroyed(LifecycleActivity activity);
    }

    // ----------------------------------------------------------------------------------------------
    // Interface Implementation
    // ----------------------------------------------------------------------------------------------

    /**
     * Lifecycle handler for an Activity that does nothing by default.
     */
    public static class EmptyLifecycleListener implements LifecycleListener {
        @Override
        public void onCreated(final LifecycleActivity activity) {
        }

        @Override
        public void onStarted(final LifecycleActivity activity) {
        }

        @Override
        public void onStopped(final LifecycleActivity activity) {
        }

        @Override
        public void onDestroyed(final LifecycleActivity activity) {
        }
    }
}
