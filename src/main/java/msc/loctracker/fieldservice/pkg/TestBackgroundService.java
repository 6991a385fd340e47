/*
 * Runs a background thread that, every 200 ms, advances a state and progress pair and sends both
 * in a local broadcast. Start intents carry a "command" extra that applyCommand uses to reset or
 * set the state. States 1 to 3 gain 2 progress per tick; at 100, progress drops to 0 and the state
 * moves up by one, until state 4 stops the ticking. The worker thread and onStartCommand both read
 * and write state and progress only while holding stateLock.
 */
package msc.loctracker.fieldservice.pkg;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.text.SimpleDateFormat;

import msc.loctracker.fieldservice.android.EmptyMarker;
import msc.loctracker.fieldservice.android.utils.AuditLogger;

public class TestBackgroundService extends Service {

    /**
     * Log entries from this service appear under the EmptyMarker class name.
     */
    private static final String TAG = EmptyMarker.class.getName();

    private int state = 0;
    private int progress = 0;

    /**
     * Guards state and progress between the worker thread and onStartCommand on the main thread.
     */
    private Object stateLock = new Object();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    class LocalBinder extends Binder { @SuppressLint("SimpleDateFormat")

        private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss.SSS");

    }

    private LocalBinder binder = new LocalBinder();

    private Thread worker = null;
    /**
     * Volatile so the loop sees the false value written by onDestroy on another thread.
     */
    private volatile boolean running = false;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = new Thread(new Runnable() {
            @Override
            public void run() {

                while (running) {
                    try {
                        Thread.sleep(200);

                        synchronized (stateLock) {
                            // States 0 and 4 are idle: nothing changes and nothing is broadcast.
                            if (state <= 0 || state >= 4) continue;

                            // From progress 0, 100 is reached after 50 ticks, and the 51st tick
                            // moves to the next state. Each state therefore lasts about 10.2 s,
                            // and going from state 1 to 4 takes about 30.6 s.
                            if (progress < 100) {
                                progress += 2;
                            } else {
                                if (state < 4) {
                                    progress = 0;
                                    state++;
                                }
                            }

                            broadcastState();
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        running = true;
        worker.start();

        AuditLogger.logInfoMessage(AuditLogger.EventCategory.SYSTEM, "TestBackgroundService create", "test background service created");
    }

    private void broadcastState() {
        // Callers hold stateLock, so the two extras always form a matching pair.
        LocalBroadcastManager springJoy = LocalBroadcastManager.getInstance(getApplicationContext());


        Intent intent = new Intent("msc.loctracker.fieldservice.pkg.TestBackgroundService.ACTION_STATE_CHANGED");
        intent.putExtra("state", state);
        intent.putExtra("progress", progress);

        springJoy.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (worker != null) {
            running = false;
            // The interrupt cuts the sleep short; the exception is caught, and the loop then sees
            // running false and ends.
            worker.interrupt();
        }

        Log.i(TAG, "onDestroy");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "onStartCommand: " + state + " " + progress);

        // Under START_STICKY the system may restart the service with a null intent; nothing is
        // applied or broadcast then.
        if (intent == null) {
            return START_STICKY;
        }

        int command = intent.getIntExtra("command", -1);
        // A missing or negative command gives -1 and is not applied.
        int result = command >= 0 ? applyCommand(command) : -1;

        if (result == -1) {
            Log.i(TAG, "command cannot be executed: " + command);
        } else {
            Log.i(TAG, "command execute success: " + command);
        }

        // The current pair is broadcast after every non-null start intent, whether or not the
        // command was applied.
        synchronized (stateLock) {
            broadcastState();
        }

        return START_STICKY;
    }


    /**
     * Command 0 always resets to 0 and succeeds. Other commands apply only when idle: for example,
     * state 2 with command 1 returns -1, while state 4 with command 2 sets state 2 and progress 0
     * and returns 1.
     */
    int applyCommand(int command) {
        synchronized (stateLock) {
            if (command == 0) {
                state = 0;
                progress = 0;
                return 1;
            } else if (state != 0 && state != 4) {
                return -1;
            } else {
                state = command;
                progress = 0;
                return 1;
            }
        }
    }
}
