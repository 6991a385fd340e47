/*
 * Decides whether to warn the user that automatic time or automatic time zone is off. It can first
 * compare the device clock with a given timestamp, and raises the notification through
 * SeriousNotifier only when a setting is disabled. All methods are static and synchronized on the
 * class, so they share the cached setting flags safely.
 */
package msc.loctracker.fieldservice.android.utils;

import android.os.SystemClock;
import android.provider.Settings;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.SeriousNotifier;

public class AutoTimeChecker {

    private static boolean autoTimeEnabled;
    private static boolean autoTimeZoneEnabled;
    private static long lastWarningTime;



    /**
     * When both arguments are positive, the warning is attempted only if the device clock is off
     * from timestamp by more than the tolerance. For example, a tolerance of 60000 with a 90000 ms
     * gap goes on to check settings. A non-positive argument skips the comparison.
     */
    public static synchronized boolean tryShowAutoTimeWarning(long timeDiffTolerance, long timestamp) {
        long androidTime=System.currentTimeMillis();
        AuditLogger.logInfoMessage(AuditLogger.EventCategory.SYSTEM,"tryShowAutoTimeWarningDialog",timeDiffTolerance+" "+timestamp+" android time: "+androidTime);

        if(timeDiffTolerance > 0 && timestamp > 0){
            long timeDif=Math.abs(androidTime - timestamp);

            if(timeDif > timeDiffTolerance){
                return showAutoTimeWarning();
            }else{
                AuditLogger.logInfoMessage(AuditLogger.EventCategory.SYSTEM,"tryShowAutoTimeWarningDialog","tryShowAutoTimeWarningDialog ignored: timeDif="+timeDif+" tolerance="+timeDiffTolerance);
                return false;
            }
        }else{
            return showAutoTimeWarning();
        }
    }

    /**
     * Returns true only when it actually raised the notification, which happens when automatic
     * time or automatic time zone is off.
     */
    public static synchronized boolean showAutoTimeWarning() {
        if(isAutoTimeEnabled()){
            AuditLogger.logWarnMessage(AuditLogger.EventCategory.SYSTEM,"tryShowAutoTimeWarningDialog","tryShowAutoTimeWarningDialog ignored: "+autoTimeEnabled+" "+autoTimeZoneEnabled);
            return false;
        }else{
            lastWarningTime=SystemClock.elapsedRealtime();

            SeriousNotifier.getInstance().showAutoTimeNotification();
            return true;
        }
    }

    /**
     * A missing setting reads as -1, which counts as disabled. Both flags are cached for the log
     * line in showAutoTimeWarning.
     */
    public synchronized static boolean isAutoTimeEnabled() {
        int autoTimeIs=Settings.Global.getInt(ApplicationContextHandler.getInstance().getContentResolver(), Settings.Global.AUTO_TIME, -1);
        int autoTimeZoneIs=Settings.Global.getInt(ApplicationContextHandler.getInstance().getContentResolver(), Settings.Global.AUTO_TIME_ZONE, -1);
        autoTimeEnabled=(autoTimeIs == 1);
        autoTimeZoneEnabled=(autoTimeZoneIs == 1);

        return (autoTimeEnabled && autoTimeZoneEnabled);
    }
}
