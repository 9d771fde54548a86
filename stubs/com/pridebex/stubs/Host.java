package com.pridebex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.pridebex.phoneandroid.LauncherActivity;
import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part, as a phone does it, for the start command and the tests under Robolectric:
 * what the program reads and Robolectric lacks (the sticky battery intent, the Bluetooth grant,
 * external storage, ringtones, the call log and the contacts), and creating what the program asks
 * to start.
 */
public class Host {

	public static ServiceController<PhoneAndroidService> service;

	/**
	 * What a phone has before the app starts: a fresh app process (the program's statics empty
	 * again), the platform's default uncaught-exception handler, the sticky battery intent, the
	 * Bluetooth grant, mounted external storage, a few ringtones, which the media player can play,
	 * and the phone's call log and contacts providers.
	 */
	public static void prepare() {
		try {
			if (PhoneAndroidService.isReady()) { // the old process's poll thread ends with it
				Field stopPolling = PhoneAndroidService.class.getDeclaredField("stopPolling");
				Field pollThread = PhoneAndroidService.class.getDeclaredField("pollThread");
				stopPolling.setAccessible(true);
				pollThread.setAccessible(true);
				stopPolling.set(PhoneAndroidService.instance(), true);
				((Thread)pollThread.get(PhoneAndroidService.instance())).join();
			}
			for (Class<?> c : new Class<?>[] { PhoneAndroidService.class, PhoneAndroidActivity.class }) {
				Field instance = c.getDeclaredField("instance");
				instance.setAccessible(true);
				// Only these two instance fields are reset, while a new process would start every
				// static of the program afresh.
				instance.set(null, null);
			}
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new RuntimeException(e);
		}
		EngineStandIn.calls.clear();
		if (Thread.getDefaultUncaughtExceptionHandler() == null)
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
		Application app = RuntimeEnvironment.getApplication();
		// Carries only the plugged extra, 0 for none, while a phone's battery broadcast also
		// carries level, scale and status.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 0));
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStandIn.class, "media");
		Robolectric.setupContentProvider(CallLogStandIn.class, "call_log");
		Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
		for (String title : new String[] { "Classic Bell", "Marimba", "Office Phone" }) {
			ContentValues values = new ContentValues();
			values.put("title", title);
			values.put("is_ringtone", 1);
			app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
		}
		// Every source reports 3000 ms whatever it holds, unlike a phone, which reads the duration
		// from the file itself.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/** The engine plays these forms_* call lines, and the main thread runs them. */
	public static void play(String... lines) {
		EngineStandIn.play(lines);
		idle();
	}

	/** Runs the posted work of the main thread, and of the program's threads that hand off to it. */
	public static void idle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates the service the program asked the host to start, and runs what it posts. */
	public static void startService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		service = Robolectric.buildService(PhoneAndroidService.class, intent).create().startCommand(0, 0);
		idle();
	}

	/**
	 * Starts the app as a user does: LauncherActivity, then the service and the main activity it
	 * asks for. Returns the main activity.
	 */
	public static PhoneAndroidActivity start() {
		prepare();
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		startService();
		Intent activityIntent = shadowOf(launcher).getNextStartedActivity();
		PhoneAndroidActivity activity = Robolectric.buildActivity(PhoneAndroidActivity.class, activityIntent).setup().get();
		idle();
		return activity;
	}
}
