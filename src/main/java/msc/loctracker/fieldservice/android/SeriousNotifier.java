/*
 * Shows full-screen overlay alerts drawn above other apps, and posts ongoing status-bar
 * notifications for trip and message events. Each public show method builds an HTML body and an
 * ActionCallback, then calls showNotification, which builds the view and posts addView to the main
 * looper. addView replaces a cancelable overlay but refuses while a non-cancelable one is showing.
 * The singleton keeps the current overlay in static fields and records when trip and message
 * alerts were raised; repeatSoundNotification uses those times to replay the sound, and cancelling
 * a notification clears its time.
 */
package msc.loctracker.fieldservice.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.simple.JSONObject;

import msc.loctracker.config.MenuItemList;
import msc.loctracker.fieldservice.message.Message;
import msc.loctracker.fieldservice.message.MessageStore;
import msc.loctracker.fieldservice.orders.RequestThrottle;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.SystemUtils;

public class SeriousNotifier {

    private static final String TAG = SeriousNotifier.class.getCanonicalName();
    /**
     * Volatile so that the unsynchronized null check in getInstance sees a fully built instance
     * published by createInstance.
     */
    private static volatile SeriousNotifier instance;


    /**
     * elapsedRealtime of the last trip alert, or null if it was never raised or has been
     * cancelled; shouldRepeatSound compares it against a 6-hour window.
     */
    private Long tripNotifiedAt = null;
    /**
     * Same as tripNotifiedAt, for message alerts; set by onServiceEvent and cleared by
     * cancelMessageNotification.
     */
    private Long messagesNotifiedAt = null;
    /**
     * elapsedRealtime of the last alert or sound replay. It starts at 0, so the first repeat check
     * always clears the 2-minute gap.
     */
    private long lastNotifiedAt;

    /**
     * The overlay currently attached to the window manager, or null. It is static, and only
     * addView and removeOverlay change it, both holding this singleton's lock.
     */
    private static SeriousNotificationLayout currentView;
    /**
     * Whether currentView may be replaced by a new overlay; it is only read while currentView is
     * non-null.
     */
    private static boolean currentCancelable;

    private SeriousNotifier() {
    }

    public static SeriousNotifier getInstance() {
        // Double-checked creation: the lock is taken only while no instance exists, and
        // createInstance checks again inside it, so two racing callers still get one object.
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private static synchronized void createInstance() {
        if (instance == null)
            instance = new SeriousNotifier();
    }


    /**
     * Runs on the main looper, posted there by showNotification. It returns false only when a
     * non-cancelable overlay already occupies the screen, and the new layout is then dropped.
     * Otherwise any cancelable overlay is removed first, so one overlay is tracked at a time.
     */
    private synchronized boolean addView( final SeriousNotificationLayout layout, boolean cancelable) {

        try {
            if (currentView!=null) {

                if (!currentCancelable) {
                    //we cannot skip showing our notification
                    return false;
                }

                // removeOverlay locks the same instance; Java locks are reentrant, so this nested
                // call proceeds.
                removeOverlay();
            }


            WindowManager windowManager = (WindowManager) ApplicationContextHandler.getInstance().getSystemService(Context.WINDOW_SERVICE);

            // A full-screen, translucent TYPE_PHONE window draws over other apps.
            // FLAG_NOT_FOCUSABLE leaves key input with the window underneath, while the buttons
            // still take touches. Adding such a window needs the draw-over-apps permission; a
            // failure lands in the catch and is logged.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.TOP | Gravity.LEFT;

            params.x = 0;


            params.y = 100;


            windowManager.addView(layout, params);

            // Recorded only after windowManager.addView returns, so a failed add leaves
            // currentView unset.
            currentCancelable = cancelable;

            currentView = layout;




        } catch (Exception e) {

            AuditLogger.logErrorMessage(AuditLogger.EventCategory.EXCEPTION, "addSeriousNotificationView", e.getMessage());
        }

        return true;

    }

    /**
     * Called by both button handlers and by addView. Clearing currentView lets the next addView
     * attach its layout whatever the old cancelable flag was.
     */
    public synchronized void removeOverlay() {
        try {
            if (currentView != null) {
                WindowManager windowManager = (WindowManager) ApplicationContextHandler.getInstance().getSystemService(Context.WINDOW_SERVICE);
                windowManager.removeView(currentView);
                currentView = null;
            }
        } catch (Exception e) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.EXCEPTION, "removeSeriousNotificationView", e.getMessage());
        }
    }




    /**
     * Builds the view on the caller's thread but attaches it on the main looper, so it may be
     * called from background threads. The action button fires onAction and the cancel
     * button fires onCancelAction. An empty or null cancelText hides the cancel button.
     */
    private void showNotification(
            final String cancelText,
            final String actionText,
            final Spanned body,
            final ActionCallback callback,
            final boolean cancelable) {

        try {
            final SeriousNotificationLayout viewToAdd = new SeriousNotificationLayout(ApplicationContextHandler.getInstance());
            viewToAdd.setBackgroundColor(ApplicationContextHandler.getInstance().getResources().getColor(R.color.background_black_transparent70));

            SeriousNotificationLayout serious = (SeriousNotificationLayout)viewToAdd.findViewById(R.id.serious_notification);
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            serious.setLayoutParams(rl);


            TextView alert = (TextView) viewToAdd.findViewById(R.id.text);
            alert.setText(body);
            // Lets a long body scroll inside the TextView instead of being cut off.
            alert.setMovementMethod(new ScrollingMovementMethod());



            Button actionButton = (Button) viewToAdd.findViewById(R.id.go_to_button);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The overlay is removed before the callback runs, so it is gone even if the
                    // callback starts an activity or throws.
                    removeOverlay();
                    if (callback != null) {
                        callback.onAction();
                    }
                }
            });
            actionButton.setText(actionText);


            // TextUtils.isEmpty treats null and empty alike; the callers in this class pass null
            // to show only the action button.
            if (!TextUtils.isEmpty(cancelText)) {
                Button cancelButton = (Button) viewToAdd.findViewById(R.id.close_button);
                cancelButton.setText(cancelText);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeOverlay();
                        if (callback != null) {
                            callback.onCancelAction();
                        }
                    }
                });

            } else {
                Button cancelButton = (Button) viewToAdd.findViewById(R.id.close_button);
                // INVISIBLE rather than GONE keeps the button's space, so the action button stays
                // where the layout places it.
                cancelButton.setVisibility(View.INVISIBLE);
            }

            Handler handler = new Handler(ApplicationContextHandler.getInstance().getMainLooper());
            // Attaching is posted, not run inline, so overlays are added one after another on the
            // main thread in posting order.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    addView(viewToAdd, cancelable);
                }
            });
        } catch(Exception e) {
            // The body text is logged so the failed alert can be identified.
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.EXCEPTION, "createAndAddSeriousNotificationView", "unexpected exception for: " + body + " "+e);
        }
    }

    public void showAppUpdateNotification(final String path, String okText, String text, final String text1) {

        final android.content.Context context = ApplicationContextHandler.getInstance();


        ActionCallback callback = new ActionCallback() {
            @Override
            public void onCancelAction() {
                AuditLogger.logUserActionAsync(AuditLogger.EventCategory.SYSTEM, "seriousLayoutCancel", null);

            }
            @Override
            public void onAction() {
                // NEW_TASK is required to start an activity from an application context;
                // CLEAR_TASK drops the existing task. The "path" and "string" extras are the keys
                // UpdateAppActivity reads.
                Intent intent = new Intent(context, UpdateAppActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("path", path);
                intent.putExtra("string", text1);
                context.startActivity(intent);
                AuditLogger.logUserActionAsync(AuditLogger.EventCategory.SYSTEM, "seriousLayoutOK", null);
            }
        };

        final String fmt = "<span>";
        final String fmt2 = "</span>";

        // The text is parsed as HTML, so any markup inside it is rendered.
        Spanned content = Html.fromHtml(fmt+text+fmt2);

        // Not cancelable and with no cancel button: no later overlay can replace it, and only the
        // action button removes it.
        showNotification(null, okText, content, callback, false);

        msc.loctracker.fieldservice.android.utils.SystemUtils.playDefaultNotification();

        AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.SYSTEM, "showAppUpdateSeriousNotif", null);

    }

    public void showAutoTimeNotification() {
        final Context context = ApplicationContextHandler.getInstance();

        ActionCallback callback = new ActionCallback() {
            @Override
            public void onCancelAction() {
                AuditLogger.logUserActionAsync(AuditLogger.EventCategory.SYSTEM, "seriousLayoutCancel", null);
            }
            @Override
            public void onAction() {
                try {
                    // startActivity throws when no activity handles the date-settings intent; the
                    // catch logs this and the OK action is still logged afterwards.
                    Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    AuditLogger.logErrorMessage(AuditLogger.EventCategory.EXCEPTION, "showAutoTimeSeriousNotification", "Activity is not present" + e.getMessage());
                }
                AuditLogger.logUserActionAsync(AuditLogger.EventCategory.SYSTEM, "seriousLayoutOK", null);
            }
        };

        // The color resource's int value is written in decimal into the font tag.
        String fmt = "<span><font color="+ context.getResources().getColor(R.color.text_red1)+">";
        String fmt2 = "</font></span>";

        Spanned body = Html.fromHtml(fmt+context.getString(R.string.settings_auto_time_warning)+fmt2);
        // Cancelable, so a later overlay replaces this one.
        showNotification(null, context.getString(R.string.settings_no_mobile_data_ok), body, callback, true);

        AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.SYSTEM, "showAutoTimeSeriousNotification", null);


    }

    public void showSimpleCustomMessage(String message) {
        final Context context = ApplicationContextHandler.getInstance();

        ActionCallback callback = new ActionCallback() {
            @Override
            public void onCancelAction() {
                AuditLogger.logUserActionAsync(AuditLogger.EventCategory.SYSTEM, "seriousLayoutCancel", null);
            }
            @Override
            public void onAction() {
               AuditLogger.logUserActionAsync(AuditLogger.EventCategory.SYSTEM, "seriousLayoutOK", null);
            }
        };

        String fmt = "<span><font color="+ context.getResources().getColor(R.color.text_red1)+">";
        String fmt2 = "</font></span>";

        // htmlEncode escapes the message, so its characters show literally instead of being parsed
        // as markup.
        Spanned body = Html.fromHtml(fmt+TextUtils.htmlEncode(message)+fmt2);
        showNotification(null, context.getString(R.string.settings_no_mobile_data_ok), body, callback, true);

        AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.SYSTEM, "showSimpleCustomMessageSeriousNotification", null);


    }

    public void showCustomMessage(String message, ActionCallback callback, String ok, String cancel) {
        final Context context = ApplicationContextHandler.getInstance();

        // Unlike showSimpleCustomMessage, the message is parsed as HTML as given. A null ok falls
        // back to the default OK label, and a null or empty cancel hides the cancel button. The
        // callback may be null, since both click handlers check it.
        Spanned body = Html.fromHtml(message);
        showNotification(cancel,
                ok == null ? context.getString(R.string.settings_no_mobile_data_ok) : ok,
                body, callback, true);

        AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.SYSTEM, "showSimpleCustomMessageSeriousNotification", null);

    }


    public void showSygicSettingsChangedNotification(String message) {
        final Context context = ApplicationContextHandler.getInstance();

        ActionCallback callback = new ActionCallback() {
            @Override
            public void onCancelAction() {
                AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "seriousLayoutCancel", "showSygicSettingsChangedSeriousNotification user clicked cancel");
            }
            @Override
            public void onAction() {
                AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "seriousLayoutOK", "showSygicSettingsChangedSeriousNotification user clicked ok");
            }
        };

        String fmt = "<span><b>";
        String fmt3 = "</b></span>";
        String fmt2 = "<font color="+ context.getResources().getColor(R.color.text_black)+">";
        String fmt4 = "</font></span>";

        // Builds two bold sentences, then a line break, then the message in the text_black color.
        // The message is inserted without encoding, so any markup in it is rendered.
        Spanned body = Html.fromHtml(fmt+context.getString(R.string.navigation_settings_changed)+". "+fmt3+
                fmt+context.getString(R.string.navigation_settings_changed_info)+"."+
                fmt3 + " <br/> <span>"+fmt2+message+fmt4);

        showNotification(null, context.getString(R.string.settings_no_mobile_data_ok), body, callback, true);

        // Logs the message itself, not only the event name.
        AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "showSygicSettingsChangedSeriousNotification", message);


    }




    public void showSygicLostConnectionNotification() {
        final Context context = ApplicationContextHandler.getInstance();

        ActionCallback callback = new ActionCallback() {
            @Override
            public void onCancelAction() {
                AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "showSygicLostControlNotificationCANCEL", null);
            }
            @Override
            public void onAction() {
                AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "showSygicLostControlNotificationOK", null);
                ApplicationContextHandler.getInstance().killSygicApi();
            }
        };

        String fmt = "<span><font color="+ context.getResources().getColor(R.color.text_red1)+">";
        String fmt2 = "</font></span>";

        Spanned body = Html.fromHtml(fmt+context.getString(R.string.settings_sygic_connection_lost)+fmt2);
        showNotification(null, context.getString(R.string.settings_no_mobile_data_ok), body, callback, true);
        // RequestThrottle's count and start are cleared each time this alert is shown, right after
        // the overlay is queued.
        RequestThrottle.resetCount();
        RequestThrottle.clearStart();
        AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.SYSTEM, "showSygicLostConnectionNotification", null);


    }


    /**
     * The overlay half of a trip alert; startTripNotification calls it right after
     * buildTripNotification. The action opens MainActivityTabbed with the ORDERS item as pref_tab,
     * and the cancel button only logs.
     */
    private void showTripNotification() {
        final Context context = ApplicationContextHandler.getInstance();

        ActionCallback callback = new ActionCallback() {



            @Override
            public void onCancelAction() {
                AuditLogger.logUserActionAsync(AuditLogger.EventCategory.TRIP, "seriousLayoutCancel", null);

            }
            @Override
            public void onAction() {
                Intent intent = new Intent(context, MainActivityTabbed.class);
                intent.putExtra("pref_tab", MenuItemList.MenuItem2.ORDERS.toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                AuditLogger.logUserActionAsync(AuditLogger.EventCategory.TRIP, "seriousLayoutOK", null);

            }
        };

        final String fmt = "<span>";
        final String fmt2 = "</span>";

        Spanned body = Html.fromHtml(fmt+context.getString(R.string.orders_go_to_text)+fmt2);

        showNotification(context.getString(R.string.orders_go_to_not_now), context.getString(R.string.orders_go_to), body, callback, true);
        AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.TRIP, "showTripSeriousNotif", null);

    }

    /**
     * The overlay half of a message alert, paired with buildMessageNotification in onServiceEvent.
     * The action opens MainActivityTabbed with the MESSAGES item as pref_tab.
     */
    private void showMessageNotification() {
        final Context context = ApplicationContextHandler.getInstance();

        ActionCallback callback = new ActionCallback() {

            @Override
            public void onCancelAction() {
                AuditLogger.logUserActionAsync(AuditLogger.EventCategory.MESSAGES, "seriousLayoutCancel", null);

            }
            @Override
            public void onAction() {

                Intent intent = new Intent(context, MainActivityTabbed.class);
                intent.putExtra("pref_tab", MenuItemList.MenuItem2.MESSAGES.toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                AuditLogger.logUserActionAsync(AuditLogger.EventCategory.MESSAGES, "seriousLayoutOK", null);

            }
        };

        final String fmt = "<span>";
        final String fmt2 = "</span>";

        Spanned body = Html.fromHtml(fmt+context.getString(R.string.messages_go_to_text)+fmt2);

        showNotification(context.getString(R.string.messages_go_to_not_now), context.getString(R.string.messages_go_to), body, callback, true);
        AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.MESSAGES, "showMessageSeriousNotif", null);


    }


    /**
     * Clearing messagesNotifiedAt removes messages from the sound-repeat check; 1002 is the id
     * buildMessageNotification posts under. An overlay that is showing is not removed here.
     */
    public synchronized void cancelMessageNotification() {

        messagesNotifiedAt = null;
        NotificationManager notificationManager = (NotificationManager) ApplicationContextHandler.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1002);
    }

    /**
     * Clearing tripNotifiedAt removes trips from the sound-repeat check; 1009 is the id
     * buildTripNotification posts under. Any overlay stays on screen.
     */
    public synchronized void cancelTripNotification() {

        tripNotifiedAt = null;
        NotificationManager notificationManager = (NotificationManager) ApplicationContextHandler.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1009);
    }

    /**
     * Posts the ongoing notification, queues the overlay, then stamps both times. The next replay
     * from repeatSoundNotification therefore comes at least 2 minutes later.
     */
    public synchronized void startTripNotification() {

            buildTripNotification();
            showTripNotification();

        tripNotifiedAt = SystemClock.elapsedRealtime();
        lastNotifiedAt = SystemClock.elapsedRealtime();
    }
    /**
     * Does nothing when the tabs preference is disabled or the message is null. With a message
     * while isMessagesInBackground() is false, it only plays the default sound. Otherwise it posts
     * the notification and overlay and stamps both times, as startTripNotification does.
     */
    public synchronized void onServiceEvent(Message message) {

        if (!ApplicationContextHandler.getInstance().getTabsPreference().isEnabled()) {
            //don't show notifications
            return;
        }

        if (message == null || !ApplicationContextHandler.getInstance().isMessagesInBackground()) {
            if (message !=null) {
                SystemUtils.playDefaultNotification();
            }
            return;
        }

        buildMessageNotification();
        showMessageNotification();

        messagesNotifiedAt = SystemClock.elapsedRealtime();
        lastNotifiedAt = SystemClock.elapsedRealtime();


    }

    /**
     * Example: a last sound 90 s ago gives false. A last sound 3 min ago with a trip alert 5 h ago
     * gives true. With the trip cleared and a message alert 7 h ago it gives false, since each
     * time counts only within 6 hours.
     */
    private synchronized boolean shouldRepeatSound() {

        if (SystemClock.elapsedRealtime() - lastNotifiedAt < 2 * 60 * 1000L) {
            return false; //if sound was repeated/schedule within 2m, don't do anything
        }

        //repeat within 6 hours only
        return (tripNotifiedAt != null && (SystemClock.elapsedRealtime() - tripNotifiedAt < 6 * 60 * 60 * 1000L)) || (messagesNotifiedAt != null && (SystemClock.elapsedRealtime() - messagesNotifiedAt < 6 * 60 * 60 * 1000L));

    }

    /**
     * The check is synchronized even though this method is not. Each replay stamps lastNotifiedAt,
     * so repeated calls sound at most once per 2 minutes, and the log category is TRIP whenever a
     * trip time is set.
     */
    public void repeatSoundNotification() {
        if (shouldRepeatSound()) {
            Log.i(TAG, "shouldRepeatSoundNotification: " + tripNotifiedAt + " " + messagesNotifiedAt);
            JSONObject params = new JSONObject();
            params.put("trip", tripNotifiedAt);
            params.put("messages", messagesNotifiedAt);
            params.put("lastNotified", lastNotifiedAt);
            AuditLogger.logBackgroundActionAsync(tripNotifiedAt != null ? AuditLogger.EventCategory.TRIP : AuditLogger.EventCategory.MESSAGES, "notificationSoundRepeat", params);

            SystemUtils.playDefaultNotification();

            lastNotifiedAt = SystemClock.elapsedRealtime();
        }
    }

    private void buildTripNotification() {
        Context context = ApplicationContextHandler.getInstance();
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        Notification.Builder builder = new Notification.Builder(context)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.ic_stat_ic_action_directions)
                .setContentTitle(context.getString(R.string.trip_critical_notification))
                .setContentText(context.getString(R.string.trip_critical_change));

        Intent notifyIntent = new Intent(ApplicationContextHandler.getInstance(), MainActivityTabbed.class);
        notifyIntent.setAction("new.tasks");
        notifyIntent.putExtra("pref_tab", MenuItemList.MenuItem2.ORDERS.toString());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ApplicationContextHandler.getInstance());
        stackBuilder.addParentStack(MainActivityTabbed.class);
        stackBuilder.addNextIntent(notifyIntent);
        // FLAG_UPDATE_CURRENT reuses the pending intent for request code 1010 and replaces its
        // extras. The parent stack from MainActivityTabbed goes below the target intent, so back
        // navigation stays inside the app.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(1010, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setLights(Color.BLUE, 500, 500);

        // Android reads the first value as a delay and then alternates on and off: a 500 ms wait,
        // then four 500 ms pulses, each followed by 500 ms off.
        long[] pattern = {500, 500, 500, 500, 500, 500, 500, 500, 500};

        builder.setVibrate(pattern);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away; cancelTripNotification
        // removes it by id 1009.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        // DEFAULT_SOUND is added to the built notification's defaults, so the system sound plays
        // when it is posted.
        notification.defaults |= Notification.DEFAULT_SOUND;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1009, notification);
    }

    private void buildMessageNotification() {
        Context context = ApplicationContextHandler.getInstance();
        // Used only for the title suffix: 3 gives the title plus "(3)", while 0 or 1 adds no
        // suffix.
        final int messageCount = MessageStore.getInstance().countOutOfSync();

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        Notification.Builder builder = new Notification.Builder(ApplicationContextHandler.getInstance())
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.ic_stat_ic_action_new_email)
                .setContentTitle(
                        context.getString(R.string.messages_notifications_title)
                                + (messageCount>1 ? "("+messageCount+")" : ""));

        Intent notifyIntent = new Intent(ApplicationContextHandler.getInstance(), MainActivityTabbed.class);
        notifyIntent.setAction("new.messages");
        notifyIntent.putExtra("pref_tab", MenuItemList.MenuItem2.MESSAGES.toString());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ApplicationContextHandler.getInstance());
        stackBuilder.addParentStack(MainActivityTabbed.class);
        stackBuilder.addNextIntent(notifyIntent);
        // Request code 1003 keeps this pending intent apart from the trip one (1010); the
        // notification itself is posted under id 1002.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(1003, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        builder.setLights(Color.BLUE, 500, 500);

        long[] pattern = {500, 500, 500, 500, 500, 500, 500, 500, 500};

        builder.setVibrate(pattern);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        notification.defaults |= Notification.DEFAULT_SOUND;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1002, notification);
    }

}
