/*
 * Robolectric tests that drive the service and the small Android-facing classes through real
 * broadcasts, intents, shadows and the main looper, then check what reaches the engine.
 * Host.start, prepare, startService and idle set up and advance the app, and play feeds engine
 * commands. EngineStandIn records calls and numbered events; config reads the latest event 22 for
 * a name. Each test idles after sending so posted work runs before it asserts, and a few tests
 * wait with real sleeps for the service's poll or for file-writing threads.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.pridebex.stubs.Host.play;
import static com.pridebex.stubs.EngineStandIn.lastCall;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.pridebex.stubs.EngineStandIn;
import com.pridebex.stubs.Host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The service's and the small classes' joins to Android, each run the way Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class AndroidJoinsTest {

	/**
	 * Call-update command for call 900; the tests fill its one %d with 1 at creation and with 4
	 * before the call ends.
	 */
	private static final String CALL_900 = "forms_call_update 900 %d 0 0 0 0 0 0 0 0 0 0 0 0 \"Carl Meyer\" \"\" \"\" \"\" 0 0 \"\" \"\" \"\" \"\" 0 0 \"\" \"\" \"\" \"\" \"\" \"\" \"\" \"\" 0 0 \"\" \"\" \"\" \"\" 0 \"\"";

	@Test
	public void dialContactRoutesByGsmUseAndRegistration() {
		Host.start();
		PhoneAndroidService service = PhoneAndroidService.instance();
		service.dialContact("0711 123456");
		assertEquals("+49711123456", lastCall("dialNormalizedNumber")[1]);
		service.dialContact("731");
		assertEquals("731", config("PHONE/DIAL-NUMBER"));
		service.dialContact("112");
		service.dialContact("110"); // dropped: the GSM call before it holds the dialing lock
		// While the system dialer holds a number, DialIntentActivity is disabled, and the dropped
		// "110" starts no activity.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, dialIntentActivityState());
		assertEquals("112", gsmDialed());
		assertNull(shadowOf(app()).getNextStartedActivity());
		service.dialContact("411");
		assertEquals("411", gsmDialed());
		// Setting PHONE/DIAL-GSM makes the service hand that number to the system dialer itself.
		play("forms_set_forms_property 1 \"PHONE/DIAL-GSM\" \"0711 999\"");
		assertEquals("0711 999", gsmDialed());
		play("forms_set_forms_property 1 \"ANDROID/GSM-USE\" \"2\"");
		service.dialContact("0711 123456");
		assertEquals("0711 123456", gsmDialed());
		service.dialContact("07031 73012");
		assertEquals("+49703173012", lastCall("dialNormalizedNumber")[1]);
		// With GSM-USE 1, an unregistered user falls back to the system dialer even for a number
		// that was normalized before.
		play("forms_set_forms_property 1 \"ANDROID/GSM-USE\" \"1\"", "forms_set_forms_property 1 \"PHONE/ACTIVE-USER-REGSTATE\" \"0\"");
		service.dialContact("07031 73012");
		assertEquals("07031 73012", gsmDialed());
		play("forms_set_forms_property 1 \"ANDROID/GSM-USE\" \"3\"", "forms_set_forms_property 1 \"PHONE/ACTIVE-USER-REGSTATE\" \"1\"");
		service.dialContact("731");
		assertEquals("731", gsmDialed());
	}

	@Test
	public void telIntentOpensDialIntentActivityWhichHandsTheNumberOn() {
		PhoneAndroidActivity activity = Host.start();
		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0711123456"));
		assertEquals(DialIntentActivity.class.getName(), resolve(call));
		Robolectric.buildActivity(DialIntentActivity.class, call).setup();
		Intent handed = shadowOf(app()).getNextStartedActivity();
		assertEquals(PhoneAndroidActivity.class.getName(), handed.getComponent().getClassName());
		activity.onNewIntent(handed);
		Host.idle();
		assertEquals("+49711123456", lastCall("dialNormalizedNumber")[1]);
		// With DIALER-CLAIM 1, DIAL intents no longer resolve to DialIntentActivity.
		play("forms_set_forms_property 1 \"ANDROID/DIALER-CLAIM\" \"1\"");
		assertFalse(DialIntentActivity.class.getName().equals(resolve(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:731")))));
	}

	@Test
	public void dialIntentStartsTheServiceAndFailsWithoutRegistration() {
		Host.prepare();
		Robolectric.buildActivity(DialIntentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:731"))).setup();
		Host.startService();
		play("forms_set_forms_property 1 \"PHONE/ACTIVE-USER-REGSTATE\" \"0\"");
		Intent handed = shadowOf(app()).getNextStartedActivity();
		assertEquals("tel:731", handed.getDataString());
		Robolectric.buildActivity(PhoneAndroidActivity.class, handed).setup();
		Host.idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Dialing failed", ShadowToast.getTextOfLatestToast());
		assertNull(config("PHONE/DIAL-NUMBER"));
	}

	@Test
	public void outgoingCallsAreTakenByDialerClaim() {
		Host.start();
		play("forms_set_forms_property 1 \"ANDROID/DIALER-CLAIM\" \"3\"");
		// With DIALER-CLAIM 3 a normal number is taken, while "112" is left to the system.
		assertNull(outgoingCall("0711123456"));
		assertEquals("tel:0711123456", shadowOf(app()).getNextStartedActivity().getDataString());
		assertEquals("112", outgoingCall("112"));
		play("forms_set_forms_property 1 \"ANDROID/DIALER-CLAIM\" \"2\"");
		// With DIALER-CLAIM 2 the results change: "0711123456" passes, while "07031730123" and
		// "731" are taken.
		assertEquals("0711123456", outgoingCall("0711123456"));
		assertNull(outgoingCall("07031730123"));
		assertEquals("tel:07031730123", shadowOf(app()).getNextStartedActivity().getDataString());
		assertNull(outgoingCall("731"));
		assertEquals("tel:731", shadowOf(app()).getNextStartedActivity().getDataString());
		// Each taken call started exactly one activity.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void gsmCallStateIsReportedAndHoldsTheCalls() {
		Host.start();
		play("forms_create_call 32 900 0", String.format(CALL_900, 1));
		TelephonyManager telephony = (TelephonyManager)Host.service.get().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0711123456");
		assertEquals("R0711123456", config("PHONE/EXTERNAL-CALL"));
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Host.idle();
		assertEquals("O", config("PHONE/EXTERNAL-CALL"));
		assertEquals(5, EngineStandIn.events(9).get(0)[1]);
		play(String.format(CALL_900, 4));
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Host.idle();
		assertEquals("I", config("PHONE/EXTERNAL-CALL"));
		assertEquals(900, EngineStandIn.events(9).get(1)[0]);
		assertEquals(6, EngineStandIn.events(9).get(1)[1]);
	}

	@Test
	public void connectivityStartsOrTellsTheService() throws IOException {
		Host.prepare();
		write(app().getFilesDir(), "phone_commands.cfg", "vars create CPU/AUTOSTART p 1\n");
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		assertEquals(PhoneAndroidService.class.getName(), shadowOf(app()).peekNextStartedService().getComponent().getClassName());
		Host.startService();
		// Once the service is running, wifi changes reach it as connectivity(false) or
		// connectivity(true), and the notification icon changes to match.
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		assertEquals(false, lastCall("connectivity")[1]);
		assertEquals(R.drawable.status_no_connectivity, notification().icon);
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		assertEquals(true, lastCall("connectivity")[1]);
		assertEquals(R.drawable.status_registered, notification().icon);
		assertNull(config("CPU/SHUTDOWN"));
		// Switching to a mobile network while running sets NO-CONNECTIVITY-AUTOSTART to 0 and
		// sends CPU/SHUTDOWN.
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		assertEquals("0", config("CPU/NO-CONNECTIVITY-AUTOSTART"));
		assertEquals("", config("CPU/SHUTDOWN"));
		// a service that is not running is not started when the commands forbid it
		Host.prepare();
		write(app().getFilesDir(), "phone_commands.cfg", "vars create CPU/AUTOSTART p 1\nvars create CPU/NO-CONNECTIVITY-AUTOSTART p 1\n");
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void powerBringsThePhoneScreenUpAndTakesTheChargingWakeLock() throws InterruptedException {
		Host.start();
		PowerManager.WakeLock bright = ShadowPowerManager.getLatestWakeLock();
		assertNull(power(Intent.ACTION_POWER_CONNECTED)); // neither docking nor display-on-if-charging
		assertNull(power(Intent.ACTION_POWER_DISCONNECTED));
		play("forms_set_forms_property 1 \"ANDROID/DOCKING-SWITCHES-HOOK\" \"1\"");
		assertEquals(PhoneAndroidActivity.class.getName(), power(Intent.ACTION_POWER_CONNECTED));
		assertFalse(bright.isHeld());
		assertEquals(PhoneAndroidActivity.class.getName(), power(Intent.ACTION_POWER_DISCONNECTED));
		play("forms_set_forms_property 1 \"ANDROID/DOCKING-SWITCHES-HOOK\" \"0\"", "forms_set_forms_property 1 \"FORMS/DISPLAY-ON-IF-CHARGING\" \"2\"");
		assertEquals(PhoneAndroidActivity.class.getName(), power(Intent.ACTION_POWER_CONNECTED));
		assertTrue(bright.isHeld());
		assertEquals(PhoneAndroidActivity.class.getName(), power(Intent.ACTION_POWER_DISCONNECTED));
		assertFalse(bright.isHeld());
		// the battery poll sees the dock
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 2));
		poll();
		assertEquals(PhoneAndroidActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(bright.isHeld());
	}

	@Test
	public void destroyWithoutShutdownRestartsThroughTheAlarm() {
		Host.start();
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			assertThrows(SecurityException.class, () -> Host.service.destroy());
		} finally {
			System.setSecurityManager(previous);
		}
		// The alarm scheduled on destroy is replayed after prepare, and its broadcast takes a
		// startup wake lock. Starting the service and the activity then hands over to the
		// activity's presentationWakeLock and releases the startup one.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager)app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		Host.prepare();
		app().sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		Host.idle();
		PowerManager.WakeLock startup = ShadowPowerManager.getLatestWakeLock();
		assertTrue(startup.isHeld());
		Host.startService();
		PhoneAndroidActivity activity = Robolectric.buildActivity(PhoneAndroidActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
		Host.idle();
		assertTrue(((PowerManager.WakeLock)ReflectionHelpers.getField(activity, "presentationWakeLock")).isHeld());
		assertFalse(startup.isHeld());
	}

	@Test
	public void bootStartsTheServiceWhenAutostartAllows() throws IOException {
		Host.prepare();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		assertNull(shadowOf(app()).getNextStartedService());
		write(app().getFilesDir(), "phone_commands.cfg", "vars create CPU/AUTOSTART p 2\n");
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		assertEquals(PhoneAndroidService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void saveLogWritesTheDeviceLogAndShowsTheToast() throws Exception {
		Log.i("AndroidJoinsTest", "before save 900");
		Host.start();
		play("forms_set_forms_property 1 \"CPU/SAVE-LOG\" \"\"");
		File log = new File(externalFolder(), "phone_logcat.txt");
		assertEquals("Log saved to " + log.getPath(), ShadowToast.getTextOfLatestToast());
		assertTrue(waitFor(log, "I/AndroidJoinsTest: before save 900"));
	}

	@Test
	public void startCopiesTheExternalFilesAndWritesTheStartLog() throws Exception {
		File external = externalFolder();
		external.mkdirs();
		write(external, "phone_config.cfg", "config 900\n");
		write(external, "phone_commands.cfg", "vars create CPU/AUTOSTART p 1\n");
		write(external, "phone_exceptions.txt", "crash 900\n");
		Log.i("AndroidJoinsTest", "before start 901");
		Host.start();
		assertEquals("config 900\n", read(new File(app().getFilesDir(), "phone_config.cfg")));
		assertEquals("vars create CPU/AUTOSTART p 1\n", read(new File(app().getFilesDir(), "phone_commands.cfg")));
		assertEquals("crash 900\n", read(new File(app().getFilesDir(), "phone_exceptions.txt")));
		assertTrue(waitFor(new File(external, "phone_startlog.txt"), "I/AndroidJoinsTest: before start 901"));
	}

	@Test
	public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		List<String> handedOn = new CopyOnWriteArrayList<String>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e.getMessage()));
		try {
			Host.start();
			Thread crash = new Thread(() -> { throw new IllegalStateException("crash 902"); });
			crash.start();
			crash.join();
			assertTrue(handedOn.contains("crash 902"));
			String log = read(new File(externalFolder(), "phone_exceptions.txt"));
			assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d.*\njava.lang.IllegalStateException: crash 902\n\tat .*"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void pollingReportsWifiAndHeadset() throws Exception {
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
		PhoneAndroidActivity activity = Host.start();
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("Office 904");
		shadowOf(wifi).setRssi(-50);
		shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager)Host.service.get().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		shadowOf(headset).addConnectedDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		poll();
		// Locked because the poll thread may append to calls while the stream reads it.
		synchronized (EngineStandIn.calls) {
			assertTrue(EngineStandIn.calls.stream().anyMatch(c -> Arrays.equals(c, new Object[] { "wifiInfoChange", "\"Office 904\"", "COMPLETED", -50, 0 })));
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_phone_headset).getVisibility());
		int plugged = EngineStandIn.events(22).size();
		shadowOf(headset).removeDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		poll();
		assertEquals(View.GONE, activity.findViewById(R.id.button_phone_headset).getVisibility());
		assertEquals("0", config("DSP/HEADSET-PLUGGED"));
		assertTrue(EngineStandIn.events(22).size() > plugged);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Waits for the service's 1 s poll and runs what it hands to the main thread. */
	private static void poll() throws InterruptedException {
		// 1200 ms leaves a margin over one poll period before the main looper is drained.
		Thread.sleep(1200);
		Host.idle();
	}

	/** The value of the latest config change (event 22) of that name, or null. */
	private static String config(String name) {
		String value = null;
		// Scans all events, so a later change of the same name overrides an earlier one.
		for (Object[] params : EngineStandIn.events(22))
			if (params[0].equals(name))
				value = (String)params[1];
		return value;
	}

	/** The number handed to the system dialer (ACTION_CALL), once its 10 s dialing lock is over. */
	private static String gsmDialed() {
		// The intent is taken before the looper is advanced, so the 10 s pass only after this dial
		// and clear the lock for the next dialContact.
		Intent call = shadowOf(app()).getNextStartedActivity();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(Intent.ACTION_CALL, call.getAction());
		return call.getData().getSchemeSpecificPart();
	}

	private static int dialIntentActivityState() {
		return app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), DialIntentActivity.class));
	}

	private static String resolve(Intent intent) {
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
		return info == null ? null : info.activityInfo.name;
	}

	/** Sends NEW_OUTGOING_CALL as the system does before it dials; returns the number it then dials. */
	private static String outgoingCall(String number) {
		// The final receiver runs after every app receiver and reads the result data, which starts
		// as the number; null means a receiver cancelled the call.
		String[] result = new String[1];
		app().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		Host.idle();
		return result[0];
	}

	/** Sends the power broadcast; returns the activity it brought up, or null. */
	private static String power(String action) {
		app().sendBroadcast(new Intent(action));
		Host.idle();
		// Takes only one started activity, so each call checks the single start its broadcast
		// caused.
		Intent started = shadowOf(app()).getNextStartedActivity();
		return started == null ? null : started.getComponent().getClassName();
	}

	/** Makes the network the active one and sends CONNECTIVITY_CHANGE. */
	private static void network(int type, NetworkInfo.State state) {
		// Only CONNECTED is mapped to itself; any other coarse state gets the DISCONNECTED
		// detailed state.
		NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf((ConnectivityManager)app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
	}

	private static Notification notification() {
		// Reads the notification posted with id 1.
		return shadowOf((NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	private static File externalFolder() {
		// Fixed path under external storage, where the program writes its logs and from which it
		// copies files at start.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.pridebex.phoneandroid/files");
	}

	private static void write(File dir, String name, String text) throws IOException {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Waits up to 5 s for a file that a thread of the program writes to hold the text. */
	private static boolean waitFor(File file, String text) throws Exception {
		// Rereads the whole file every 100 ms, up to 50 times.
		for (int i = 0; i < 50; i++) {
			if (file.exists() && read(file).contains(text))
				return true;
			Thread.sleep(100);
		}
		return false;
	}
}
