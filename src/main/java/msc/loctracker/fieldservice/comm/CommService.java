/*
 * Runs as a long-lived Android service that owns the device's server link and its file sync jobs,
 * and passes server commands and sync events to the rest of the app as local broadcasts. onCreate
 * builds a ClientConnHandler and a ServerConnection around one shared monitor, lock, and starts
 * each on its own thread; startDownloads and the broadcast receivers notify that monitor. Static
 * atomics and a process-wide partial wake lock carry state between the receivers, the engine
 * threads and the service instance. File sync runs one FileSyncWorker at a time on its own thread,
 * paired with a Wi-Fi lock that stopFileSync releases. Device, storage, battery and network facts
 * are gathered on demand for the status header, the device info payload and diagnostics reports.
 */
package msc.loctracker.fieldservice.comm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.FieldServiceDataTransportService;
import msc.loctracker.fieldservice.android.SeriousNotifier;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.SystemUtils;
import msc.loctracker.fieldservice.pkg.PkgUpdateActivity;

public class CommService extends Service {
	private static final String TAG = CommService.class.getCanonicalName();

	/**
	 * Monitor passed to both ClientConnHandler and ServerConnection in onCreate, and notified by
	 * startDownloads and ConnectionStatusUpdater.
	 */
	private static final Object lock = new Object();
	/**
	 * Set from the active network's connected flag by updateConnectedState and
	 * ConnectionStatusUpdater, so it reflects the device's network rather than the server session.
	 */
	public static AtomicBoolean connected = new AtomicBoolean(false);
	public static AtomicBoolean syncEnabled = new AtomicBoolean(true);
	public static AtomicInteger restartCount = new AtomicInteger(0);
	public static AtomicBoolean running = new AtomicBoolean(false);
	public static AtomicBoolean fileSyncEnabled = new AtomicBoolean(false);
	public static AtomicLong lastUpdateTime = new AtomicLong(0);
	public static AtomicInteger errorCount = new AtomicInteger(0);
	public static AtomicBoolean stopRequested = new AtomicBoolean(false);
	// download speed of the running file sync, in KB/s
	public static volatile int currentSpeed = 0;
	private String statusText = null;

	/**
	 * Created in onCreate; getSyncState, tryStartSync, trySendData and broadcastConnectionStatus
	 * dereference it, so they must not run before onCreate.
	 */
	private ServerConnection syncEngine = null;
	private ClientConnHandler selectorLoop = null;

	private Thread selectorThread = null;
	private Thread engineThread = null;

	private FileSyncClientPump downloader = null;
	private SocketConnectionHandler sender = null;

	public volatile long pollInterval = 0;
	public volatile long retryDelay = 0;
	public volatile boolean shuttingDown = false;

	private Thread senderThread = null;
	private Thread downloaderThread = null;

	private volatile Thread fileSyncThread = null;
	private volatile FileSyncWorker fileSyncManager = null;

	/**
	 * Elapsed-realtime instant after which releaseWakeLockIfExpired may drop the wake lock; 0
	 * means no deadline, so the next check releases at once.
	 */
	private static AtomicLong wakeLockExpiry = new AtomicLong(0);
	/**
	 * Non-reference-counted partial wake lock built in the static initializer; one release drops
	 * it however many acquire calls came before.
	 */
	private static final PowerManager.WakeLock wakeLock;

	private volatile WifiManager.WifiLock wifiLock = null;

	/**
	 * Walks all interfaces in enumeration order and returns the first non-loopback IPv4 address as
	 * text. IPv6 addresses are skipped, and null comes back when there is no such address or the
	 * interface list cannot be read.
	 */
	private static String getLocalIp() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress instanceof Inet4Address
							&& !inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e(TAG, ex.getMessage());
		}
		return null;
	}

	/**
	 * Dispatches a colon-separated server command such as "pushAuditLog:k=v" by its first token.
	 * Returns 1 when a handler ran, -1 for null or empty input and -2 for an unknown name. Names
	 * map to small codes first, so an unmatched name leaves command at -1 and lands in the -2
	 * branch.
	 */
	protected final byte executeStringCommand(String commandStr) {
		int command = -1;
		byte result = 1;
		String commandName = null;
		String[][] params = null;

		if (commandStr == null || commandStr.isEmpty()) {
			return -1;
		}

		Log.d(TAG, "executeStringCommand: [" + commandStr + "]");
		// parseCommandName never returns null, since it falls back to the empty string, so the
		// string switch below cannot throw on a null key.
		commandName = parseCommandName(commandStr);

		switch (commandName) {
		case "pushAuditLog":
			command = 2;
			break;
		case "pathEvaluate":
			command = 3;
			break;
		case "pushStats":
			command = 0;
			break;
		case "clearStats":
			command = 1;
			break;
		case "pushTabletInfo":
			command = 5;
			break;
		case "showWarning":
			command = 4;
			break;
		default:
			break;
		}

		switch (command) {
		case 0:
			sendStatsBroadcast();
			break;
		case 1:
			ApplicationContextHandler.getInstance().clearTrackEvents();
			break;
		case 2:
			// Only pushAuditLog parses key/value pairs; showWarning and pushTabletInfo forward the
			// raw command string unparsed.
			params = parseParams(commandStr);
			sendPushAuditLog(params);
			break;
		case 3:
			sendPathEvaluateTrigger();
			break;
		case 4:
			sendShowWarning(commandStr);
			break;
		case 5:
			sendPushTabletInfo(commandStr);
			break;
		default:
			result = -2;
			break;
		}

		Log.d(TAG, "executeStringCommand: [" + commandName + " "
				+ Arrays.deepToString(params) + "] result: " + result);

		return result;
	}

	/**
	 * Returns the text before the first colon, e.g. "showWarning" for "showWarning:x=1". A string
	 * made only of colons splits to an empty array, because split drops trailing empty tokens, so
	 * the empty string is returned.
	 */
	private static String parseCommandName(String in) {
		String commandName = null;
		String[] tokens = in.split(":");
		if (tokens.length > 0) {
			commandName = tokens[0];
		} else {
			return "";
		}

		return commandName;
	}

	/**
	 * Turns each token after the command name into a [key, value] row at its position minus one,
	 * e.g. "cmd:a=1:flag:b=2" gives [[a,1],[null,null],[b,2]]. Tokens without '=' or with an empty
	 * key leave their row null-filled, and for "k=x=y" only "x" is kept as the value. Input made
	 * only of colons returns an empty array.
	 */
	public static String[][] parseParams(String command) {
		String[] tokens = command.split(":");
		if (tokens.length > 0) {
			String[][] params = new String[tokens.length - 1][2];

			for (int i = 1; i < tokens.length; i++) {
				String token = tokens[i];
				if (token == null || token.isEmpty()) {
					continue;
				}

				String[] keyVal = token.split("=");
				if (keyVal.length > 1) {
					// have key/value for parameter
					String key = keyVal[0];
					if (key == null || key.isEmpty()) {
						continue;
					}
					params[i - 1][0] = key;
					params[i - 1][1] = keyVal[1];
				}
			}

			return params;
		}

		return new String[0][2];
	}

	/**
	 * These send helpers fire a local broadcast whose "source" extra marks it as server-initiated;
	 * receivers elsewhere act on the action string.
	 */
	protected final void sendStatsBroadcast() {
		Intent intent = new Intent();
		intent.putExtra("source", "from server action");
		intent.setAction("data.transport.trigger.stats.send");
		LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(intent);
	}

	/**
	 * Copies each parsed row into the intent as a string extra named by its key, so audit-log
	 * options reach the receiver as separate extras; a null array sends just the source marker.
	 */
	protected final void sendPushAuditLog(String[][] items) {
		Intent intent = new Intent();
		intent.putExtra("source", "from server action");

		if (items != null) {
			for (String[] item : items) {

				if (item.length > 1) {
					intent.putExtra(item[0], item[1]);
				}
			}
		}

		intent.setAction("data.transport.trigger.push.audit");
		LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(intent);
	}

	protected final void sendPathEvaluateTrigger() {
		Intent intent = new Intent();
		intent.putExtra("source", "from server action");
		intent.setAction("data.transport.trigger.pull.path.eval");
		LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(intent);
	}

	protected final void sendShowWarning(String commandStr) {
		Intent intent = new Intent();
		intent.putExtra("source", "from server action");
		intent.putExtra("params", commandStr);
		intent.setAction("data.transport.trigger.show.warning");
		LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(intent);
	}

	protected final void sendPushTabletInfo(String commandStr) {
		Intent intent = new Intent();
		intent.putExtra("source", "from server action");
		intent.putExtra("params", commandStr);
		intent.setAction("data.transport.trigger.push.tablet.info");
		LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(intent);
	}

	/**
	 * Delivers downloaded bytes under the action set on the download's options, so each download
	 * can address its own receiver.
	 */
	protected final void broadcastData(FileDownloadState download, byte[] data) {
		Intent intent = new Intent();
		intent.setAction(download.options.action);
		intent.putExtra("Data", data);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Each trigger sends a bare action with no extras; the receiver decides what to pull or push.
	 */
	protected final void triggerPullNewMessages() {
		Intent intent = new Intent();
		intent.setAction("data.transport.trigger.pull.new.msgs");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected final void triggerPullMessageUpdates() {
		Intent intent = new Intent();
		intent.setAction("data.transport.trigger.pull.msgs.updates");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected final void triggerPullTripUpdates() {
		Intent intent = new Intent();
		intent.setAction("data.transport.trigger.pull.trip.updates");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected final void triggerPullConfig() {
		Intent intent = new Intent();
		intent.setAction("data.transport.trigger.pull.config");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected final void triggerPushAllUpdates() {
		Intent intent = new Intent();
		intent.setAction("data.transport.push.updates.all");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Reports connected only when the socket is up and the server has accepted the session; a link
	 * that is up but not accepted reads as false.
	 */
	protected final void broadcastConnectionStatus() {
		Intent intent = new Intent();
		intent.setAction("CONNSTATUS_BROADCAST");
		intent.putExtra("Connected", syncEngine.isConnected() && syncEngine.serverAccepted);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected final void broadcastSystemDownloadStatus() {
		Intent intent = new Intent();
		intent.setAction("SYSTEM_DOWNLOAD_STATUS_BROADCAST");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected final void broadcastFileStatus(String fileDescId) {
		Intent intent = new Intent();
		intent.setAction("FILE_STATUS_BROADCAST");
		intent.putExtra("FILE_STATUS_BROADCAST_FILE_ID", fileDescId);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the installer activity is started from a Service,
	 * which has no task of its own.
	 */
	protected final void installPackage(String chunkFileName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(chunkFileName)),
				"application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	protected final void forwardToAppHandler(String json) {
		ApplicationContextHandler.getInstance().notifySystemUpdate(json);
	}

	/**
	 * Uses the "package:" URI scheme the uninstall action expects, and likewise starts in a new
	 * task because the caller is a Service.
	 */
	protected final void uninstallPackage(String packageName) {
		Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
		intent.setData(Uri.parse("package:" + packageName));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Only the fully mounted state counts; read-only or removed media returns false.
	 */
	public static final boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * Later checks overwrite earlier ones, so precedence is rejected (2) over suspended (3) over
	 * accepted (1) over the default 0. For example, accepted and suspended yields 3, and rejected
	 * and suspended yields 2.
	 */
	public final CommStatus getSyncState() {
		CommStatus result = new CommStatus();

		result.commState = 0;

		if (syncEngine.serverAccepted) {
			result.commState = 1;
		}

		if (syncEngine.suspended) {
			result.commState = 3;
		}

		if (syncEngine.rejectedByServer) {
			result.commState = 2;
		}
		
		result.connectingViaMobile = syncEngine.mobile;
		result.connectingViaWifi = syncEngine.wifi;

		return result;
	}

	/**
	 * Gathers build, display, locale, time settings, telephony, package presence, battery
	 * optimization, unknown-sources and notification state as strings. These are encoded in a
	 * fixed positional order after two constant leading strings, so the receiver depends on that
	 * order. Missing optional packages or settings are reported as "notPresent", and unset global
	 * time settings as "-1".
	 */
	public final byte[] buildDeviceInfo() {
		String brand = Build.BRAND;
		String model = Build.MODEL;
		String deviceName = Build.DEVICE;
		String sdkVersion = Build.VERSION.SDK_INT + "";
		String androidVersion = Build.VERSION.RELEASE;
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		String resolution = "unknown";
		if (wm != null && wm.getDefaultDisplay() != null) {
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			// getRealSize includes system decoration areas, so the resolution is the full panel
			// size, e.g. "1200x1920".
			display.getRealSize(size);
			resolution = size.x + "x" + size.y;
		}
		String defaultLocale = ApplicationContextHandler.getSelectedLocaleTag();
		String appLocale = Locale.getDefault().toLanguageTag();
		String defaultDate = ApplicationContextHandler
				.getSelectedDateFormat();
		String defaultUnits = ApplicationContextHandler
				.getSelectedUnitsFormat();
		String isAutoTimeOn = Settings.Global.getInt(this.getContentResolver(),
				Settings.Global.AUTO_TIME, -1) + "";
		String isAutoTimeZoneOn = Settings.Global.getInt(this.getContentResolver(),
				Settings.Global.AUTO_TIME_ZONE, -1) + "";
		String is24HrFormat = DateFormat
				.is24HourFormat(this.getApplicationContext()) + "";

		String navigationVer;
		try {
			navigationVer = this.getBaseContext().getPackageManager().getPackageInfo(
					ApplicationContextHandler.getInstance().navigationPackage, 0).versionName;

		} catch (Exception e) {
			Log.e(TAG, e.toString());
			navigationVer = "notPresent";
		}

		// by default to be reported as non-present
		String CoPilotVer = "notPresent";
		try {
			CoPilotVer = this.getBaseContext().getPackageManager().getPackageInfo("com.alk.copilot", 0).versionName;

		} catch (Exception e) {
			Log.e(TAG, e.toString());
			CoPilotVer = "notPresent";
		}

		String simSerial = "unknown";
		String PhoneNumber = "unknown";
		String countryCode="unknown";
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The telephony getters can still return null inside this branch, so these fields may be
		// encoded as null rather than "unknown".
		if (tm!=null) {
			simSerial = tm.getSimSerialNumber();
			PhoneNumber= tm.getLine1Number();
			countryCode= tm.getSimCountryIso();
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
		// Formats the moment of this call, not a stored time.
		String installTimeStr = sdf.format(new Date());

		// check for battery optimization                                                              
		String batteryOptimization = "notPresent";
		// isIgnoringBatteryOptimizations exists from API 23, so older devices always report
		// "notPresent".
		if (Build.VERSION.SDK_INT >= 23) {
			PowerManager pm = ((PowerManager)this.getSystemService(Service.POWER_SERVICE));
			if (pm != null) {
				boolean is_ignoring_battery_optimizations = pm.isIgnoringBatteryOptimizations(this.getBaseContext().getPackageName());
				if (is_ignoring_battery_optimizations) {
					batteryOptimization = "OK";			
				}
			}
		}

		// can install apks from unknown sources?                                                      
		String unknownInstall = "";
		try {
			// Reports "OK" only when INSTALL_NON_MARKET_APPS equals 1; a missing setting falls
			// into the catch and reports "notPresent".
			if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1) {
				unknownInstall = "OK";
			} else {
				unknownInstall = "notPresent";
			}
		} catch (Settings.SettingNotFoundException e) {
			unknownInstall = "notPresent";
		}

		String accessGranted;
		boolean notificationAccessGranted = android.support.v4.app.NotificationManagerCompat.from(this.getBaseContext()).areNotificationsEnabled();
		if(!notificationAccessGranted) {                                                                   
			accessGranted =  "false";                                                                       
		} else {                                                                                                    
			accessGranted =  "true";                                                                        
		}

		return RemoteCallEncoder.encodeRemoteCallStrings("1.0.81", "18100", brand, model, deviceName, sdkVersion,
				androidVersion, resolution, defaultLocale, appLocale, isAutoTimeOn, isAutoTimeZoneOn, is24HrFormat,
				navigationVer, defaultDate, defaultUnits, PhoneNumber, countryCode, CoPilotVer, installTimeStr,
				simSerial, batteryOptimization, unknownInstall, accessGranted);
	}

	/**
	 * Packs a status header from storage, traffic, battery, radio, screen and uptime facts.
	 * Storage is counted in 64 MB units stored in a byte, with -1 meaning no free space or no
	 * usable external directory.
	 */
	public final PacketHeader collectDeviceStatus(boolean terseMode) {
		File systemStorage = new File(getApplicationContext().getFilesDir()
				.getAbsoluteFile().toString());
		long systemFree = systemStorage.getUsableSpace();
		long externalFree = 0;

		if (isExternalStorageMounted()) {
			File externalFilesDirectory = this.getExternalFilesDir(null);
			if (externalFilesDirectory != null) {
				File externalStorage = new File(externalFilesDirectory
						.toString());
				externalFree = externalStorage.getUsableSpace();
			}
		}

		// free space is capped at 16256 MB
		systemFree = Math.min(systemFree, 16256L * 1024L * 1024L);
		externalFree = Math.min(externalFree, 16256L * 1024L * 1024L);

		byte systemStorageStatus = -1;
		byte externalStorageStatus = -1;

		// calculate 64Mb intervals
		if (systemFree != 0) {
			// The cap makes the largest unit count 254, which is -2 as a signed byte. Read as
			// unsigned it stays below 255, the bit pattern of the -1 sentinel, so no free-space
			// value collides with "none". Example: 1 GB free gives 1024/64 = 16, and 40 MB free
			// gives 0, not -1.
			systemStorageStatus = (byte) (systemFree / (64L * 1024L * 1024L));
		} else {
			systemStorageStatus = -1;
		}

		if (externalFree != 0) {
			externalStorageStatus = (byte) (externalFree / (64L * 1024L * 1024L));
		} else {
			externalStorageStatus = -1;
		}

		long mobileRx = TrafficStats.getMobileRxBytes();
		long mobileTx = TrafficStats.getMobileTxBytes();

		boolean isCharging = false;
		// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last
		// battery intent without subscribing to later ones.
		Intent batteryIntent = this.getApplicationContext().registerReceiver(
				null,
				new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
		byte chargePercent = 0;

		if (batteryIntent != null) {
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL,
					-1);
			int scale = batteryIntent
					.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int status = batteryIntent.getIntExtra(
					BatteryManager.EXTRA_STATUS, -1);

			if (status == BatteryManager.BATTERY_STATUS_CHARGING
					|| status == BatteryManager.BATTERY_STATUS_FULL) {
				isCharging = true;
			}

			// The percentage is level over scale, rounded; e.g. level 7 of scale 10 gives 70. A
			// missing extra or a zero scale leaves 0.
			if (scale != 0 && level != -1 && scale != -1) {
				chargePercent = (byte) Math.round((float) level / scale * 100.0f);
			}
		}

		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		boolean wifiEnabled = false;
		if (wifiManager != null) {
			wifiEnabled = wifiManager.isWifiEnabled();
		}

		boolean mobileDataEnabled = false;
		boolean roamingAllowed = false;
		// An unset value reads as -1 and therefore counts as false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mobileDataEnabled = Settings.Global.getInt(this.getApplicationContext()
					.getContentResolver(), "mobile_data", -1) == 1;
			roamingAllowed = Settings.Global.getInt(this.getApplicationContext()
					.getContentResolver(), Settings.Global.DATA_ROAMING, -1) == 1;
		} else {
			mobileDataEnabled = Settings.Secure.getInt(this
					.getApplicationContext().getContentResolver(),
					"mobile_data", -1) == 1;
			roamingAllowed = Settings.Secure.getInt(this
					.getApplicationContext().getContentResolver(),
					Settings.Global.DATA_ROAMING, -1) == 1;
		}

		ConnectivityManager cm = (ConnectivityManager) this
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);

		// When the connectivity manager exposes getMobileDataEnabled, its answer replaces the
		// settings value. Any failure, including a null manager, is swallowed and the settings
		// value stands.
		try {
			final Class<?> connection = Class.forName(cm.getClass().getName());
			final Method method = connection
					.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true);
			mobileDataEnabled = (Boolean) method.invoke(cm);
		} catch (Exception e) {

		}

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean interactive = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			interactive = pm.isInteractive();
		} else {
			interactive = pm.isScreenOn();
		}

		// Minutes of elapsed realtime since boot, including time in deep sleep; e.g. 3 hours up
		// gives 180.
		int minsAwake = (int) (SystemClock.elapsedRealtime() / 1000L / 60L);

		// On API 22 and later, the first active subscription's roaming flag overrides the global
		// roaming setting read above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			SubscriptionManager subscriptionManager = (SubscriptionManager) this
					.getApplicationContext().getSystemService(
							Context.TELEPHONY_SUBSCRIPTION_SERVICE);
			if (subscriptionManager != null) {
				List<SubscriptionInfo> subscriptionInfoList = subscriptionManager
						.getActiveSubscriptionInfoList();
				if (subscriptionInfoList != null) {
					// only the first active subscription is taken into account
					Iterator<SubscriptionInfo> iterator = subscriptionInfoList
							.iterator();
					if (iterator.hasNext()) {
						SubscriptionInfo sesInfo = iterator.next();
						roamingAllowed = sesInfo.getDataRoaming() == SubscriptionManager.DATA_ROAMING_ENABLE;
					}
				}
			}
		}

		PacketHeader header = new PacketHeader(interactive, mobileDataEnabled,
				roamingAllowed, wifiEnabled, isCharging, terseMode,
				systemStorageStatus, externalStorageStatus, mobileRx, mobileTx,
				minsAwake, chargePercent);

		return header;
	}

	public final DeviceConnStatus getConnStatus() {
		return ApplicationContextHandler.getInstance().getCommNetworkInfo();
	}

	/**
	 * Accepts IDs of 14 to 16 characters, and a 14-character one gets "0" appended, e.g.
	 * "12345678901234" becomes "123456789012340". A non-digit or a length outside that range logs
	 * an error and returns null.
	 */
	public static final String getImei(TelephonyManager tm) {
		String imei = tm.getDeviceId();
		if (imei == null || imei.length() < 14 || imei.length() > 16) {
			Log.e(TAG, "Device is connected via mobile with broken IMEI???");
			return null;
		}

		if (imei.length() == 14) {
			imei = imei + "0";
		}

		boolean validDigits = true;
		for (int i = 0; i < imei.length(); i++) {
			if (!Character.isDigit(imei.charAt(i))) {
				validDigits = false;
			}
		}

		if (!validDigits) {
			Log.e(TAG, "Device is connected via mobile with broken IMEI???");
			return null;
		}

		return imei;
	}

	public String getStatusText() {
		return statusText;
	}

	public static String getDefaultImei() {
		String imei = "000000000000001";
		return imei;
	}

	/**
	 * Null, empty or fifteen zeros count as invalid; any other string passes, whether or not it is
	 * all digits.
	 */
	public static boolean isInvalidImei(String imei) {
		if (TextUtils.isEmpty(imei) || imei.equals("000000000000000")) {
			return true;
		}

		return false;
	}

	public final void flushPending() {
		syncEngine.requestSyncJob();
	}

	public final void queueMessage(String[] params, String message, String nonce) {
		syncEngine.addRpcCall(params, message, nonce);
	}

	/**
	 * Wakes the engine to look at the download queue again.
	 */
	public final void startDownloads() {
		enableSync();
		// notifyAll wakes every thread waiting on the shared monitor, unlike the single notify
		// used by the receivers.
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public final void enableSync() {
		syncEnabled.set(true);
	}

	/**
	 * Drops the wake lock when it is held and either no deadline is set or the deadline has
	 * passed, judged by comparing the difference with zero. It also locks on the class, matching
	 * the static synchronized acquire methods, so an expiry check cannot interleave with an
	 * acquisition.
	 */
	public synchronized void releaseWakeLockIfExpired() {
		synchronized (CommService.class) {
			if (!wakeLock.isHeld()) {
				return;
			}

			long lockExpiry = wakeLockExpiry.get();
			if (lockExpiry == 0) {
				wakeLock.release();
			} else {
				long currentTime = SystemClock.elapsedRealtime();
				long deltaTime = currentTime - lockExpiry;
				if (deltaTime >= 0) {
					wakeLock.release();
				}
			}
		}
	}

	public static synchronized void acquireWakeLock(long timevalMs) {
		acquireWakeLockUntil(timevalMs, false);
	}

	/**
	 * Sets the release deadline and takes the lock if it is not held. With timeoutExtend false the
	 * deadline only moves later: an existing deadline at 5000 and a new one at 3000 keeps 5000.
	 * With true the new deadline replaces the old one and may shorten it.
	 */
	public static synchronized void acquireWakeLockUntil(long timeoutInitial,
			boolean timeoutExtend) {
		long prevLockExpiry = wakeLockExpiry.get();
		// the timeout is ORed with 18000000 ms, so it never drops below that
		long time = SystemClock.elapsedRealtime() + (timeoutInitial | 0x112a880L);
		long finalTime = 0L;

		if (!timeoutExtend) {
			finalTime = Math.max(prevLockExpiry, time);
		} else {
			finalTime = time;
		}

		wakeLockExpiry.set(finalTime);
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	/**
	 * Reports only when on mobile data, the chosen server host equals one fixed address, and the
	 * active mobile APN is none of three accepted names. The diagnostics string is then posted to
	 * a fixed endpoint tagged "BAD_APN". Wi-Fi, a null status, no connected network or a null APN
	 * all return silently.
	 */
	public void checkApnAndReport() {
		DeviceConnStatus connStatus = getConnStatus();
		if (connStatus == null || connStatus.isOnWifi) {
			return;
		}

		String serverHost = ApplicationContextHandler.getServerHost(connStatus);
		if (!serverHost.equals("10.111.111.1")) {
			return;
		}

		ConnectivityManager cm = (ConnectivityManager) this
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnected()) {
				if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
					String apn = ni.getExtraInfo();
					if (apn == null) {
						return;
					}

					if (apn.equals("gprs.vpn.example")) {
						return;
					} else if (apn.equals("corpvpn")) {
						return;
					} else if (apn.equals("apn.carrier.example")) {
						return;
					}

					Log.e(TAG,
							"Connected via wrong APN, about to attempt to inform the server about it:");
					String diag = getNetworkDiagnostics();
					String url = "http://203.0.113.10:8080";
					FieldServiceDataTransportService.sendPostRequestWithArgs(
							url, connStatus.deviceId, "BAD_APN", diag, 10000);
				}
			}
		}
	}

	/**
	 * Builds one line: active network details, telephony and traffic counters, then " | " and the
	 * Wi-Fi, mobile data and roaming preferences, e.g. "ni.type=WIFI, ni.connected=true, ... |
	 * pref.wifi=true, pref.mobData=false, pref.mobDataRoam=false". The line is also logged and
	 * written to the audit log as disconnectInfoReport, so each call leaves an audit entry.
	 */
	public String getNetworkDiagnostics() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		StringBuilder sb = new StringBuilder(256);

		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				switch (ni.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					sb.append("ni.type=");
					sb.append("WIFI");

					sb.append(", ni.connected=");
					sb.append(ni.isConnected());

					sb.append(", ni.ip=");
					sb.append(getLocalIp());

					sb.append(", ni.SSID=");
					sb.append(ni.getExtraInfo());
					break;
				case ConnectivityManager.TYPE_MOBILE:
					sb.append("ni.Type=");
					sb.append("MOBILE");

					sb.append(", ni.connected=");
					sb.append(ni.isConnected());

					sb.append(", ni.roaming=");
					sb.append(ni.isRoaming());

					sb.append(", ni.ip=");
					sb.append(getLocalIp());

					sb.append(", ni.APN=");
					sb.append(ni.getExtraInfo());

					sb.append(", ni.subType=");
					sb.append(ni.getSubtypeName());

					break;
				// Network types other than Wi-Fi and mobile contribute only their numeric type
				// code.
				default:
					sb.append(ni.getType());
					break;
				}
			} else {
				sb.append("ni=null");
			}

			TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				String carrier = tm.getNetworkOperator();

				sb.append(", tel.op=");
				sb.append(carrier);

				sb.append(", tel.type=");
				sb.append(tm.getNetworkType());

				sb.append(", tel.roaming=");
				sb.append(tm.isNetworkRoaming());

				sb.append(", tel.dataState=");
				sb.append(tm.getDataState());
			} else {
				sb.append(", tel=null");
			}

			sb.append(", traf.mobRx=");
			sb.append(TrafficStats.getMobileRxBytes());

			sb.append(", traf.mobTx=");
			sb.append(TrafficStats.getMobileTxBytes());

			sb.append(", traf.allRx=");
			sb.append(TrafficStats.getTotalRxBytes());

			sb.append(", traf.allTx=");
			sb.append(TrafficStats.getTotalTxBytes());
		} else {
			sb.append("cm=null");
		}

		sb.append(" | ");

		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			sb.append("pref.wifi=");
			sb.append(wifiManager.isWifiEnabled());
		}

		boolean mobileDataEnabled = false;
		boolean roamingAllowed = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mobileDataEnabled = Settings.Global.getInt(this.getApplicationContext()
					.getContentResolver(), "mobile_data", -1) == 1;
			roamingAllowed = Settings.Global.getInt(this.getApplicationContext()
					.getContentResolver(), Settings.Global.DATA_ROAMING, -1) == 1;
		} else {
			mobileDataEnabled = Settings.Secure.getInt(this
					.getApplicationContext().getContentResolver(),
					"mobile_data", -1) == 1;
			roamingAllowed = Settings.Secure.getInt(this
					.getApplicationContext().getContentResolver(),
					Settings.Global.DATA_ROAMING, -1) == 1;
		}

		// Same reflective override as in collectDeviceStatus; with a null connectivity manager the
		// lookup throws and is ignored.
		try {
			final Class<?> connection = Class.forName(cm.getClass().getName());
			final Method method = connection
					.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true);
			mobileDataEnabled = (Boolean) method.invoke(cm);
		} catch (Exception e) {

		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			SubscriptionManager subscriptionManager = (SubscriptionManager) this
					.getApplicationContext().getSystemService(
							Context.TELEPHONY_SUBSCRIPTION_SERVICE);
			if (subscriptionManager != null) {
				List<SubscriptionInfo> subscriptionInfoList = subscriptionManager
						.getActiveSubscriptionInfoList();
				if (subscriptionInfoList != null) {
					// only the first active subscription is taken into account
					Iterator<SubscriptionInfo> iterator = subscriptionInfoList
							.iterator();
					if (iterator.hasNext()) {
						SubscriptionInfo sesInfo = iterator.next();
						roamingAllowed = sesInfo.getDataRoaming() == SubscriptionManager.DATA_ROAMING_ENABLE;
					}
				}
			}
		}

		sb.append(", pref.mobData=");
		sb.append(mobileDataEnabled);

		sb.append(", pref.mobDataRoam=");
		sb.append(roamingAllowed);

		String diag = sb.toString();
		Log.e(TAG, diag);

		org.json.simple.JSONObject auditData = new org.json.simple.JSONObject();
		auditData.put("details", diag);
		AuditLogger.logBackgroundAction(
				AuditLogger.EventCategory.CONNECTIVITY,
				"disconnectInfoReport", auditData);
		return diag;
	}

	/**
	 * Leaves connected unchanged when no connectivity manager is available; otherwise it mirrors
	 * whether an active network is connected.
	 */
	public final void updateConnectedState() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return;
		}

		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			connected.set(true);
		} else {
			connected.set(false);
		}
	}

	/**
	 * On receipt, sends a status through the server connection with its flag set, then sleeps 200
	 * ms on the receiving thread before returning. Requires the handler to already hold a created
	 * CommService.
	 */
	public static final class ShutdownReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			CommService commService = ApplicationContextHandler.getInstance()
					.getCommService();
			commService.syncEngine.sendStatus(true);

			Log.e(TAG, "" + intent.getExtras());
			SystemClock.sleep(200L);
		}
	}

	/**
	 * An intent with no action increments restartCount, takes a short wake lock, wakes one waiter
	 * on the shared monitor, repeats the sound notification and arms the next alarm. A
	 * connectivity change updates connected, takes a wake lock (70 s on connect, 5 s on loss, both
	 * raised by the minimum in acquireWakeLockUntil), audit-logs the network details and wakes one
	 * waiter. Any other action is only logged.
	 */
	public static final class ConnectionStatusUpdater extends
			BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent.getAction() == null) {
				restartCount.incrementAndGet();

				ApplicationContextHandler.getInstance().getCommService();
				CommService.acquireWakeLock(1000L);
				synchronized (lock) {
					lock.notify();
				}

				SeriousNotifier.getInstance().repeatSoundNotification();
				ApplicationContextHandler.getInstance().setNextAlarm();
			} else {
				if (intent.getAction().equals(
						ConnectivityManager.CONNECTIVITY_ACTION)) {

					ConnectivityManager cm = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);

					if (cm == null) {
						return;
					}
					NetworkInfo ni = cm.getActiveNetworkInfo();

					if (ni != null && ni.isConnected()) {
						connected.set(true);

						ApplicationContextHandler.getInstance().getCommService();
						CommService.acquireWakeLock(70 * 1000);

						if (ni.getType() == ConnectivityManager.TYPE_WIFI) {

							// This local String shadows the static connected flag inside the
							// block; use CommService.connected here if the flag is needed.
							String connected = "WIFI: " + ni.getExtraInfo()
									+ " connected, ip: " + getLocalIp();
							Log.i(TAG, connected);

							org.json.simple.JSONObject wifiConnectedData = new org.json.simple.JSONObject();
							wifiConnectedData.put("connected", true);
							wifiConnectedData.put("type", "WIFI");
							wifiConnectedData.put("SSID", ni.getExtraInfo());
							wifiConnectedData.put("localIP", getLocalIp());

							AuditLogger.logBackgroundAction(
									AuditLogger.EventCategory.CONNECTIVITY,
									"connectivityChangeEvent", wifiConnectedData);
						}
						if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {

							String connected = "Mobile APN: "
									+ ni.getExtraInfo() + " connected, roaming: "
									+ ni.isRoaming() + ", ip: " + getLocalIp();
							Log.i(TAG, connected);

							org.json.simple.JSONObject mobileConnectedData = new org.json.simple.JSONObject();
							mobileConnectedData.put("connected", true);
							mobileConnectedData.put("type", "MOBILE");
							mobileConnectedData.put("APN", ni.getExtraInfo());
							mobileConnectedData.put("roaming", ni.isRoaming());
							mobileConnectedData.put("subType",
									ni.getSubtypeName());
							mobileConnectedData.put("localIP", getLocalIp());

							AuditLogger.logBackgroundAction(
									AuditLogger.EventCategory.CONNECTIVITY,
									"connectivityChangeEvent",  mobileConnectedData);

						}

						// notify wakes a single waiting thread, so only one of the threads sharing
						// lock reacts to each event.
						synchronized (lock) {
							lock.notify();
						}
					} else {
						connected.set(false);

						ApplicationContextHandler.getInstance().getCommService();
						CommService.acquireWakeLock(5000);

						if (ni != null) {
							Log.e(TAG, ni.getExtraInfo() + " ==> disconnected");

							org.json.simple.JSONObject connectedData = new org.json.simple.JSONObject();
							connectedData.put("connected", false);
							connectedData.put("detail", ni.getExtraInfo());
							connectedData.put("reason", ni.getReason());

							AuditLogger.logBackgroundAction(AuditLogger.EventCategory.CONNECTIVITY,
									"connectivityChangeEvent", connectedData);
						} else {
							Log.e(TAG, "{unknown} ==> disconnected");

							org.json.simple.JSONObject connectedData = new org.json.simple.JSONObject();
							connectedData.put("connected", false);

							AuditLogger.logBackgroundAction(AuditLogger.EventCategory.CONNECTIVITY,
									"connectivityChangeEvent", connectedData);
						}

						synchronized (lock) {
							lock.notify();
						}
					}
				} else if (intent.getAction().equals(
						WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					// wifi network state changes need no handling here
				} else {
					Log.e(TAG, intent.getAction());
				}
			}
		}
	}

	/**
	 * Creates the Wi-Fi lock only when the field is empty and turns off reference counting, so one
	 * release ends it; acquire is skipped when the lock is already held. The Wi-Fi manager comes
	 * from ApplicationContextHandler's application context.
	 */
	private void acquireWifiLock() {
		Context app = ApplicationContextHandler.getInstance()
				.getApplicationContext();
		WifiManager wifiManager = (WifiManager) app
				.getSystemService(Context.WIFI_SERVICE);

		if (wifiLock == null) {
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
					"LocTracker:WifiLock");
		}
		wifiLock.setReferenceCounted(false);

		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}
	}

	/**
	 * After a release the field is cleared, so the next acquireWifiLock builds a new lock; a lock
	 * that exists but is not held is kept.
	 */
	public void releaseWifiLock() {
		if (wifiLock == null) {
			Log.w(TAG, "#releaseWifiLock mWifiLock was not created previously");
		}
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
			wifiLock = null;
		}
	}

	/**
	 * Both send helpers act only when the link is up and accepted, and report whether they did.
	 * Synchronizing on the service serializes them with the file sync start and stop methods.
	 */
	public final synchronized boolean tryStartSync() {
		if (syncEngine.isConnected() && syncEngine.serverAccepted) {
			syncEngine.sendAck();
			return true;
		}

		return false;
	}

	public final synchronized boolean trySendData(byte[] buffer) {
		if (syncEngine.isConnected() && syncEngine.serverAccepted) {
			syncEngine.sendRaw(buffer);
			return true;
		}

		return false;
	}

	/**
	 * Passes the string to the active worker's writeLicense; returns false when no worker exists.
	 */
	public final synchronized boolean handleFileRequest(String s) {
		if (fileSyncManager != null) {
			return fileSyncManager.writeLicense(s);
		}
		return false;
	}

	/**
	 * At most one worker exists at a time. An existing worker is torn down and replaced only when
	 * it is in phase 11 or has recorded an error; otherwise it keeps running and the new job is
	 * ignored. A new worker gets its own thread and the Wi-Fi lock, and a job with install or
	 * uninstall phases also brings PkgUpdateActivity to the front.
	 */
	public final synchronized String startFileSync(FileSyncJob job) {
		if (fileSyncManager != null) {
			if (fileSyncManager.phase == 11 || fileSyncManager.lastError != null) {
				fileSyncManager.running.set(false);
				fileSyncManager.stopSyncThreads();
				fileSyncManager.joinChecker();
				fileSyncManager = null;

				if (fileSyncThread != null) {
					try {
						// Waits at most 2 s for the old thread; an interrupt is swallowed and the
						// reference is dropped either way.
						fileSyncThread.join(2000);
					} catch (InterruptedException e) {
					}
					fileSyncThread = null;
				}
			}
		}

		if (fileSyncManager == null) {
			fileSyncManager = new FileSyncWorker(this, job.tempDirPath,
					job.destinationPath, job.preloadMode,
					job.assumePreloadIsDone, job.freeSizeBufferInBytes,
					job.runUninstallPackagePhase, job.packageToUninstall,
					job.runFileOpsPhase, job.runDownloadsPhase,
					job.runRenameDestinationPhase, job.destinationRenameTarget,
					job.runSygicLicenseRetrievePhase,
					job.runInstallPackagePhase, job.installPackageName,
					job.installPackageFileName, job.allowMobile,
					job.allowRoaming, job.wifiHost, job.wifiPort,
					job.mobileHost, job.mobilePort, job.jobId, job.reportItems);

			fileSyncThread = new Thread(fileSyncManager,
					"FileSyncManagerThread");
			fileSyncThread.start();
			acquireWifiLock();

			boolean runUninstall = job.runUninstallPackagePhase
					|| job.runInstallPackagePhase;
			if (runUninstall) {
				Intent intent = new Intent(this, PkgUpdateActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
		return null;
	}

	/**
	 * Stops the worker and its helper threads and waits up to 2 s for its thread. It then
	 * broadcasts a download status carrying abort=true and releases the Wi-Fi lock. Does nothing
	 * when no worker exists.
	 */
	public final synchronized void stopFileSync() {
		if (fileSyncManager != null) {
			fileSyncManager.running.set(false);
			fileSyncManager.stop();
			fileSyncManager.stopSyncThreads();
			fileSyncManager = null;

			if (fileSyncThread != null) {
				try {
					fileSyncThread.join(2000);
				} catch (InterruptedException e) {
				}
				fileSyncThread = null;
			}

			Intent intent = new Intent();
			intent.setAction("SYSTEM_DOWNLOAD_STATUS_BROADCAST");
			intent.putExtra("abort", true);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

			releaseWifiLock();
		}
	}

	public FileSyncWorker getFileSyncManager() {
		return fileSyncManager;
	}

	/**
	 * Lets in-process clients bound through onBind call this service's methods directly.
	 */
	public class LocalBinder extends Binder {
		public CommService getService() {
			return CommService.this;
		}
	}

	/**
	 * One binder instance is returned for every bind.
	 */
	private IBinder binder = new LocalBinder();

	private static final Object wakeLockMonitor = new Object();
	static {
		// Runs at class load, so ApplicationContextHandler's singleton must already be usable
		// then; the wake lock is created from its power service.
		PowerManager powerManager = (PowerManager) ApplicationContextHandler
				.getInstance().getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"myApp:CommService WakeLock");
		wakeLock.setReferenceCounted(false);
	}

	public final boolean isPackageInstalled(String name) {
		Context ctx = getApplicationContext();
		return SystemUtils.isPackageInstalled(ctx, name);
	}

	@Override
	public void onCreate() {
		// Requests a 70 s wake lock, raised by the minimum in acquireWakeLockUntil. It builds the
		// selector loop and server connection around the shared monitor and opens the selector
		// before starting both threads. A selector open failure is only logged, and the threads
		// still start.
		acquireWakeLock(2 * 35 * 1000);
		selectorLoop = new ClientConnHandler(lock);
		syncEngine = new ServerConnection(selectorLoop, lock, this);

		try {
			selectorLoop.open();
		} catch (IOException e) {
			Log.e(TAG, "Selector init failed, will not work at all", e);
		}

		selectorThread = new Thread(selectorLoop);
		engineThread = new Thread(syncEngine);

		selectorThread.start();
		engineThread.start();
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public IBinder onBind(Intent arg0) {
		Log.v(TAG, "in onBind");
		// Each bind refreshes the wake lock deadline.
		acquireWakeLock(10 * 1000);
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.v(TAG, "in onRebind");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		Log.v(TAG, "in onUnbind");
		return true;
	}

	/**
	 * Stops the sender and downloader when present, waiting up to 2 s for each thread before
	 * dropping the references, and clears the status text.
	 */
	public void stopThreads() {
		statusText = null;
		if (this.sender != null) {
			this.sender.stop();
			if (senderThread != null) {
				try {
					senderThread.join(2000);
				} catch (InterruptedException e) {
				}
			}
			this.sender = null;
			senderThread = null;
		}
		if (this.downloader != null) {
			this.downloader.stop();
			if (downloaderThread != null) {
				try {
					downloaderThread.join(2000);
				} catch (InterruptedException e) {
				}
			}
			this.downloader = null;
			senderThread = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed and call
		// onStartCommand with a null intent, which this method ignores.
		return START_STICKY;
	}
}
