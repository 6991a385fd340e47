/*
 * Device helpers built on the application context from ApplicationContextHandler: string lookup,
 * camera, package and Wi-Fi checks, screen size, notifications and a boot identifier. The methods
 * are independent static calls that share only the log tag. The two notification-posting helpers
 * and getBootId catch their failures and report them to AuditLogger or the Android log instead of
 * throwing, while the screen and Wi-Fi helpers let errors propagate. getBootId chooses between
 * readBootCount and readBootIdFile depending on the Android version.
 */
package msc.loctracker.fieldservice.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.R;

public class SystemUtils {

    private static String logTag = "msc.loctracker.fieldservice.android.utils.a";

    public static String getStringResource(final int id) {
        // Looks the id up through the application context held by ApplicationContextHandler, so no
        // Activity is needed.
        return ApplicationContextHandler.getInstance().getApplicationContext().getString(id);
    }

    /**
     * Get a string resource whose id is held in the named field of {@link R.string}.
     *
     * @param name field name
     * @return the string, or null if it cannot be resolved
     */
    public static String getStringByName(final String name) {
        int rid;
        try {
            // Reflection reads the public static int field with this name on R.string, and getInt
            // takes null because the field is static. An unknown name throws, ends in the catch
            // below and gives null.
            rid = R.string.class.getField(name).getInt(null);
            return getStringResource(rid);
        } catch (final Exception e) {
            Log.e("MyTag", "Failure to get drawable id.", e);
        }
        return null;
    }

    /**
     * Find out whether a camera can be opened on the current device
     *
     * @return {@code true} if camera is available
     */
    public static boolean isCameraAvailable() {
        Camera camera = null;
        try {
            // Camera.open returns null when the device has no back-facing camera, so getParameters
            // then throws and the method reports false. It also reports false when opening fails
            // because the camera is in use.
            camera = Camera.open();
            camera.getParameters();
        } catch (final Exception e) {
            return false;
        } finally {
            // The camera is released in every case, including after the early return of false, so
            // this check never leaves it held.
            if (camera != null) {
                camera.release();
            }
        }
        return true;
    }

    /**
     * True when the app's external storage, where the images are kept, is a mounted removable
     * card.
     */
    public static boolean isSdCardEnabled() {
        return FileUtils.isExternalStorageMounted() && Environment.isExternalStorageRemovable();
    }

    public static void playDefaultNotification() {
        try {

            final Notification.Builder nbd = new Notification.Builder(ApplicationContextHandler.getInstance());
            // The pattern waits 500 ms and then vibrates for 500 ms.
            nbd.setVibrate(new long[]{500, 500});
            final Notification notification = nbd.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;

            final NotificationManager notificationManager = (NotificationManager) ApplicationContextHandler.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is fixed, so each new call replaces the previous notification instead of
            // adding another.
            notificationManager.notify(1000, notification);
        } catch (final Exception e) {
            final String msgError = e.getMessage();
            final org.json.simple.JSONObject json = new org.json.simple.JSONObject();
            json.put("msgError", msgError);
            // The failure is both sent to the audit log in the background and written to the
            // Android log.
            AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.SYSTEM, "playDefaultNotificationSoundException", json);
            Log.e(logTag, "playDefaultNotificationSoundException", e);
        }
    }

    public static void cancelNotification(final int ID) {

        final NotificationManager notifManager = (NotificationManager) ApplicationContextHandler.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        // Pass the same ID that was given to addReturnToAppNotification to remove that ongoing
        // notification.
        notifManager.cancel(ID);
    }

    public static void addReturnToAppNotification(final Context ctxt, final int ID, final Class<?> calledClass, final Bundle params) {
        try {

            final Bitmap bitmap = BitmapFactory.decodeResource(ApplicationContextHandler.getInstance().getResources(), R.drawable.ic_launcher);

            final Intent myIntent = new Intent(ctxt, calledClass);
            if (params != null) {
                myIntent.putExtras(params);
            }
            // Starting an Activity from a context that is not an Activity requires NEW_TASK, and
            // this flag lets ctxt be any context.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Because the request code is fixed and FLAG_UPDATE_CURRENT is set, a later call for
            // the same calledClass reuses this pending intent and replaces its extras with the new
            // params.
            final PendingIntent pendingIntent = PendingIntent.getActivity(ctxt, 2, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            final Notification notice = new Notification.Builder(ApplicationContextHandler.getInstance())
                    .setSmallIcon(R.drawable.ic_stat_ic_launcher)
                    .setLargeIcon(bitmap)
                    .setPriority(Notification.PRIORITY_MAX).setContentIntent(pendingIntent)
                    .setContentTitle(ApplicationContextHandler.getInstance().getString(R.string.menu_main_notification))
                    .setShowWhen(false)
                    .build();

            // The ongoing flag stops the user from swiping the notification away.
            // cancelNotification with the same ID removes it.
            notice.flags |= Notification.FLAG_ONGOING_EVENT;
            // Посылаем уведомление
            final NotificationManager mNotificationManager = (NotificationManager) ApplicationContextHandler.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(ID, notice);

        } catch (final Exception e) {
            // Any failure is recorded in the audit log and swallowed, so the caller gets neither a
            // notification nor an error.
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.EXCEPTION, "addReturnToAppNotification", "exception while adding return to app notification: " + e);
        }
    }

    public static Point getScreenSize() {
        final WindowManager wm = (WindowManager) ApplicationContextHandler.getInstance().getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Point point = new Point();
        // getSize gives the area available to the app, which can be smaller than the physical size
        // that isLargeScreen reads with getRealSize.
        display.getSize(point);
        return point;
    }

    public static boolean isPackageInstalled(final Context ctxt, final String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // the catch turns that into false.
            final PackageInfo packageInfo = ctxt.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo != null;
        } catch (final Exception e) {
            return false;
        }
    }

    public static String getPackageVersion(final Context ctxt, final String packageName) {
        try {
            final PackageInfo packageInfo = ctxt.getPackageManager().getPackageInfo(packageName, 0);
            // A missing package or any other error gives null.
            if (packageInfo != null)
                return packageInfo.versionName;
        } catch (final Exception e) {
        }
        return null;
    }

    public static boolean isLargeScreen() {
        final WindowManager wm = (WindowManager) ApplicationContextHandler.getInstance().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null && wm.getDefaultDisplay() != null) {
            final Display display = wm.getDefaultDisplay();
            final Point point = new Point();
            display.getRealSize(point);
            final int x = point.x;
            final int y = point.y;
            // Both sides must be over 1000 physical pixels: 1080x1920 counts as large, but
            // 720x1280 does not.
            if (x > 1000 && y > 1000) {
                return true;
            }
        }
        return false;
    }

    public static final String getBootId() {
        try {
            // From Android N onwards the boot count setting is preferred. When it is empty, or on
            // older releases, the kernel boot_id file is read instead, and any exception gives an
            // empty string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final String BC = readBootCount();
                if (BC == null || BC.isEmpty()) {
                    return readBootIdFile();
                } else {
                    return BC;
                }
            } else {
                return readBootIdFile();
            }
        } catch (final Exception e) {
            Log.d(logTag, "Error while reading boot_id: " + e.getMessage());
            return "";
        }
    }

    private static final String readBootCount() {
        String counter = null;
        try {
            final int iCounter = Settings.Global.getInt(ApplicationContextHandler.getInstance().getContentResolver(), Settings.Global.BOOT_COUNT);
            // If the setting is missing, counter stays null and is returned as an empty string, so
            // getBootId falls back to the boot_id file.
            counter = "" + iCounter;
        } catch (final Settings.SettingNotFoundException e) {
            Log.d(logTag, "Error while reading boot_id: " + e.getMessage());
        }
        return counter == null ? "" : counter;
    }

    private static final String readBootIdFile() {
        String bootIdStr = "";
        try {
            final File bootIdFile = new File("/proc/sys/kernel/random/boot_id");
            final FileInputStream frd = new FileInputStream(bootIdFile);
            final StringBuffer memo = new StringBuffer(16);
            int len = 0;
            final int TEST_READ_BUF_SIZE = 1024;
            final byte[] buf = new byte[TEST_READ_BUF_SIZE];
            try {
                // Reads the whole file in 1024-byte chunks and decodes each chunk with the
                // platform default charset.
                while ((len = frd.read(buf)) != -1) {
                    memo.append(new String(buf, 0, len));
                }
            } finally {
                frd.close();
            }
            // Only the first 8 characters are kept. Shorter content, a read failure or a missing
            // file all give an empty string.
            if (memo.length() >= 8) {
                bootIdStr = memo.substring(0, 8);
            }
            return bootIdStr;
        } catch (final IOException e) {
            Log.d(logTag, "Error while reading boot_id: " + e.getMessage());
        }
        return bootIdStr;
    }

    public static boolean isWifiEnabled() {
        final WifiManager wm = (WifiManager) ApplicationContextHandler.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            // Uses the WifiManager from the application context, and a missing service counts as
            // disabled.
            return wm.isWifiEnabled();
        } else {
            return false;
        }
    }

    public static void setWifiEnabled(final boolean enabled) {
        final WifiManager wm = (WifiManager) ApplicationContextHandler.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            // Does nothing when the Wi-Fi service is missing, and the result of the call is
            // ignored.
            wm.setWifiEnabled(enabled);
        }
    }
}
