package com.pridebex.phoneandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.pridebex.stubs.EngineStandIn.last;
import static com.pridebex.stubs.EngineStandIn.lastCall;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridebex.stubs.EngineStandIn;
import com.pridebex.stubs.Host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
public class FormsUiTest {

	/**
	 * The application context, used to reach system services, send broadcasts and see activities
	 * started outside the activity.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * A swipe moves from home (tab 3) to tab 4 and logs 14 and then 12. A tap on config moves to
	 * tab 1, swaps both tab icons, logs 12 and then 16, and produces events of kind 21. Activating
	 * app 15 from the engine moves to tab 5 without logging any new event of kind 1.
	 */
	@Test
	public void tabsSwitchByTapSwipeAndEngine() {
		PhoneAndroidActivity a = Host.start();
		// a swipe to the left goes on from home to the phone tab
		swipe(a.findViewById(R.id.scroll_view_app), 300, 20);
		assertEquals(4, tab(a));
		assertEquals(14, last(2)[0]);
		assertEquals(12, last(1)[0]);
		tap(a.findViewById(R.id.tab_app_config));
		assertEquals(1, tab(a));
		assertEquals(R.drawable.ic_app_config_active, icon(a, R.id.tab_app_config));
		assertEquals(R.drawable.ic_app_phone, icon(a, R.id.tab_app_phone));
		assertEquals(12, last(2)[0]);
		assertEquals(16, last(1)[0]);
		assertFalse(EngineStandIn.events(21).isEmpty());
		// the engine shows the directory, without events back
		int events = EngineStandIn.events(1).size();
		play("forms_activate_app 1 15");
		assertEquals(5, tab(a));
		assertEquals(R.drawable.ic_app_dir_active, icon(a, R.id.tab_app_dir));
		assertEquals(events, EngineStandIn.events(1).size());
	}

	/**
	 * With a details screen open, back sends that screen's id (800, then 801) as last(4). With
	 * nothing open, back goes home (tab 3, record 14). A long press then sets CPU/SHUTDOWN, and
	 * its release does not leave the activity; only the next plain back finishes it.
	 */
	@Test
	public void backKeyExitsDetailsThenGoesHomeThenLeaves() {
		PhoneAndroidActivity a = Host.start();
		tap(a.findViewById(R.id.tab_app_list));
		play("forms_create_screen 13 800 0 \"Carl Meyer\"");
		back(a);
		assertEquals(800, last(4)[0]);
		tap(a.findViewById(R.id.tab_app_config));
		play("forms_create_screen 16 801 0 \"User\"");
		back(a);
		assertEquals(801, last(4)[0]);
		play("forms_destroy_screen 16 801");
		// nothing open on the config tab: back goes home, and from home leaves the app
		back(a);
		assertEquals(3, tab(a));
		assertEquals(14, last(1)[0]);
		assertFalse(a.isFinishing());
		// a long back on home shuts down, and its release does not go back as well
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The copy made by changeTimeRepeat with repeat count 1 and FLAG_LONG_PRESS is the
		// repeated down that marks the press as long.
		a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), SystemClock.uptimeMillis(), 1, KeyEvent.FLAG_LONG_PRESS));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
		assertEquals("CPU/SHUTDOWN", last(22)[0]);
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	/**
	 * One properties line sets the status-line name and number, fills all five icon slots in
	 * order, and sets the list badge to "3" and the config badge to "40". A second line with fewer
	 * flags leaves only mic-off in slot 0, hides slot 1, and empties the number and the list
	 * badge.
	 */
	@Test
	public void phonePropertiesShowInStatusLineAndBadges() {
		PhoneAndroidActivity a = Host.start();
		play("onUploadStart",
			"forms_set_phone_properties 1 \"\" 0 40 \"Bert Kohl\" \"+4930123\" 1 \"\" 1 false false true true false true false true false 0 3 0 0 0");
		assertEquals("Bert Kohl", text(a, R.id.statusline_text));
		assertEquals("+4930123", text(a, R.id.statusline_number));
		int[] icons = { R.drawable.ic_status_no_reg, R.drawable.ic_status_call_forward, R.drawable.ic_status_ring_off, R.drawable.ic_status_locked, R.drawable.ic_status_headset };
		for (int i = 0; i < 5; i++)
			assertEquals(icons[i], shadowOf(statusIcon(a, i).getDrawable()).getCreatedFromResId());
		assertEquals("3", text(a, R.id.text_app_list));
		assertEquals("40", text(a, R.id.text_app_config));
		// fewer flags: the icons move up and the slots left over are hidden
		play("forms_set_phone_properties 1 \"\" 0 40 \"Bert Kohl\" \"\" 1 \"\" 0 false false false false true false false false false 0 0 0 0 0");
		assertEquals("", text(a, R.id.statusline_number));
		assertEquals(R.drawable.ic_status_mic_off, shadowOf(statusIcon(a, 0).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, statusIcon(a, 1).getVisibility());
		assertEquals("", text(a, R.id.text_app_list));
	}

	/**
	 * Popup 800 shows its text as the dialog message. Destroying it dismisses the dialog and logs
	 * {1, 800} as last(12).
	 */
	@Test
	public void popupsAndToastsShow() {
		Host.start();
		play("forms_create_popup 1 800 \"Line busy\"");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Line busy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		play("forms_destroy_popup 1 800");
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertArrayEquals(new Object[] { 1, 800 }, last(12));
		play("forms_show_toast 1 \"Saved\"");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The notification icon and text follow the registration state, the counters, communication,
	 * pending uploads and connectivity. For example, state 1 with counters 1, 2 and 3 reads
	 * "Registered, 2 missed calls, 1 missed message, 3 voice messages". Losing the network shows
	 * "Not registered" even while the state is 1.
	 */
	@Test
	public void notificationFollowsThePhoneState() {
		Host.start();
		assertNotification(R.drawable.status_registered, "Registered");
		play("forms_set_forms_property 1 \"PHONE/ACTIVE-USER-REGSTATE\" \"2\"");
		assertNotification(R.drawable.status_no_reg, "Not registered");
		play("forms_set_forms_property 1 \"PHONE/ACTIVE-USER-REGSTATE\" \"0\"");
		assertNotification(R.drawable.status_wait_reg, "Not registered");
		play("forms_set_forms_property 1 \"PHONE/ACTIVE-USER-REGSTATE\" \"1\"",
			"forms_set_phone_properties 1 \"\" 0 0 \"Anna Berger\" \"\" 1 \"\" 0 false false false false false false false false false 1 2 0 0 3");
		assertNotification(R.drawable.status_missed_calls_msgs, "Registered, 2 missed calls, 1 missed message, 3 voice messages");
		play("onCommunicationStart");
		assertNotification(R.drawable.status_communication, null);
		play("onCommunicationEnd",
			"forms_set_phone_properties 1 \"\" 0 0 \"Anna Berger\" \"\" 1 \"\" 0 false false false false false false false false false 0 1 0 0 0");
		assertNotification(R.drawable.status_missed_calls, null);
		play("forms_set_phone_properties 1 \"\" 0 0 \"Anna Berger\" \"\" 1 \"\" 0 false false false false false false false false false 0 0 0 0 0",
			"onUploadComplete true");
		assertNotification(R.drawable.status_upload_pending, "Registered, 1 Software update");
		// The shadow must report a disconnected Wi-Fi network before the broadcast is sent, so the
		// receiver reads that state.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
			ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
		assertNotification(R.drawable.status_no_connectivity, "Not registered");
	}

	/**
	 * The first 38 texts (T0 to T37) are stored without relabeling any view. The 39th, T38,
	 * triggers relabeling: the software update button gets T18, the diversion button T38, and the
	 * notification T12. The loop plays the texts without settling in between and settles once at
	 * the end.
	 */
	@Test
	public void changedTextsRelabelWhenTheLastArrives() {
		PhoneAndroidActivity a = Host.start();
		for (int i = 0; i < 38; i++)
			EngineStandIn.play("forms_change_localized_text \"T" + i + "\"");
		settle();
		assertEquals("T18", PhoneAndroidService.instance().localized_texts.get(18));
		assertEquals("Software update", text(a, R.id.button_software_update));
		play("forms_change_localized_text \"T38\"");
		assertEquals("T18", text(a, R.id.button_software_update));
		assertEquals("T38", text(a, R.id.button_diversion));
		assertNotification(R.drawable.status_registered, "T12");
	}

	/**
	 * Each forms property is checked by its effect: screen orientation, a browse intent, docking
	 * and charging wake locks, the enabled state of the dial intent activity, number
	 * normalization, dialing through GSM, saving the log, and shutdown.
	 */
	@Test
	public void formsPropertiesReachTheirEffects() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone, for the log
		PhoneAndroidActivity a = Host.start();
		PhoneAndroidService service = PhoneAndroidService.instance();
		play("forms_set_forms_property 1 \"FORMS/ORIENTATION-ADAPTATION\" \"1\"");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, a.getRequestedOrientation());
		play("forms_set_forms_property 1 \"FORMS/BROWSE-URI\" \"http://pbx.example/\"");
		Intent browse = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://pbx.example/", browse.getDataString());
		// docking: power coming brings the phone up; display on while charging holds the screen
		play("forms_set_forms_property 1 \"ANDROID/DOCKING-SWITCHES-HOOK\" \"1\"");
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		settle();
		assertEquals(PhoneAndroidActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The latest wake lock is held only while DISPLAY-ON-IF-CHARGING is "2", and "0" releases
		// it.
		PowerManager.WakeLock charging = ShadowPowerManager.getLatestWakeLock(); // the bright one
		assertFalse(charging.isHeld());
		play("forms_set_forms_property 1 \"FORMS/DISPLAY-ON-IF-CHARGING\" \"2\"");
		assertTrue(charging.isHeld());
		play("forms_set_forms_property 1 \"FORMS/DISPLAY-ON-IF-CHARGING\" \"0\"");
		assertFalse(charging.isHeld());
		// registered, so a dialer claim of 1 withdraws the dial intent activity
		ComponentName dialer = new ComponentName(app, DialIntentActivity.class);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(dialer));
		play("forms_set_forms_property 1 \"ANDROID/DIALER-CLAIM\" \"1\"");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(dialer));
		// the dial location normalizes a national number; GSM use 3 dials every call by GSM
		play("forms_set_forms_property 1 \"PHONE/DIAL-LOCATION\" \"cc 44 ac 20 ntp 0 itp 00 pbx 555\"");
		service.dialContact("02079460000");
		assertEquals("+442079460000", lastCall("dialNormalizedNumber")[1]);
		play("forms_set_forms_property 1 \"ANDROID/GSM-USE\" \"3\"");
		// With GSM use 3, the same number goes out unchanged as an ACTION_CALL tel: intent.
		service.dialContact("02079460000");
		Intent gsm = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, gsm.getAction());
		assertEquals("tel:02079460000", gsm.getDataString());
		// Saving the log relies on the mounted external storage set at the start of this test; the
		// toast names the saved file's path.
		play("forms_set_forms_property 1 \"CPU/SAVE-LOG\" \"\"");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Log saved to "));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/phone_logcat.txt"));
		play("forms_set_forms_property 1 \"CPU/SHUTDOWN\" \"1\"");
		assertEquals("CPU/SHUTDOWN", last(22)[0]);
	}

	/**
	 * A popup and a 5000-character input value are set before the dump. events(17) holds the
	 * answers in command order. The dump must parse as XML, carry the phone user, the popup text
	 * and the counts of apps, screens and pages, and keep the long value whole. The "version"
	 * command answers "?\r\n".
	 */
	@Test
	public void xmlDumpAnswersWithTheFormsTree() throws Exception {
		Host.start();
		String name = "x".repeat(5000);
		play("forms_create_popup 1 800 \"Line busy\"", "forms_input_set_value 121 \"" + name + "\"",
			"forms_module_cmd 1 801 \"xml_dump\" \"\" \"\" \"\"",
			"forms_module_cmd 1 802 \"version\" \"\" \"\" \"\"");
		List<Object[]> results = EngineStandIn.events(17);
		assertEquals(801, results.get(0)[0]);
		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
			new ByteArrayInputStream(((String)results.get(0)[1]).getBytes(StandardCharsets.UTF_8)));
		assertEquals("Anna Berger", ((org.w3c.dom.Element)xml.getElementsByTagName("phone").item(0)).getAttribute("user"));
		assertEquals("Line busy", xml.getElementsByTagName("popup").item(0).getTextContent());
		assertEquals(7, xml.getElementsByTagName("app").getLength());
		assertEquals(7, xml.getElementsByTagName("screen").getLength());
		assertEquals(14, xml.getElementsByTagName("page").getLength());
		for (String control : new String[] { "fkey", "presence", "button", "input", "switch" })
			assertTrue(control, xml.getElementsByTagName(control).getLength() > 0);
		assertTrue(((String)results.get(0)[1]).contains(" value=\"" + name + "\""));
		assertArrayEquals(new Object[] { 802, "?\r\n" }, results.get(1));
		// a tree past the 3072 entries a document holds is written up to them
		XmlIo big = new XmlIo();
		int forms = big.add_tag(XmlIo.XML_ROOT_TAG, "forms");
		for (int i = 0; i < 3100; i++)
			big.add_tag(forms, "app");
		StringBuilder text = new StringBuilder();
		big.encode_to_string(0, text);
		xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)));
		assertEquals(3071, xml.getElementsByTagName("app").getLength());
	}

	/**
	 * The 4×3 PNG given to forms_set_background is decoded and shown at its own size, and {1} is
	 * logged as last(10).
	 */
	@Test
	public void cameraTabShowsTheBackground() {
		PhoneAndroidActivity a = Host.start();
		tap(a.findViewById(R.id.tab_app_camera));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// the engine's picture, given on the main thread as the engine does
		PhoneAndroidService.instance().forms_set_background(10, png.toByteArray(), 0, png.size());
		Bitmap shown = ((BitmapDrawable)((ImageView)a.findViewById(R.id.image_view_camera)).getDrawable()).getBitmap();
		assertEquals(4, shown.getWidth());
		assertEquals(3, shown.getHeight());
		assertArrayEquals(new Object[] { 1 }, last(10));
	}

	/**
	 * Call presentation vibrates with the pattern {0, 1000, 3000, 1000}, shows the window over the
	 * keyguard and disables the home tab. Communication during it lowers the ring volume to max /
	 * 4 by integer division (max 7 gives 1), and the end of communication restores max. The audio
	 * path modes then replace one another, and the end of headset mode also clears off-hook.
	 */
	@Test
	public void callPresentationRingsAndShowsOverTheKeyguard() {
		PhoneAndroidActivity a = Host.start();
		PhoneAndroidService service = PhoneAndroidService.instance();
		AudioManager audio = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
		audio.setStreamVolume(AudioManager.STREAM_RING, max, 0);
		Vibrator vibrator = (Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE);
		play("onCallPresentationStart");
		assertTrue(service.callPresentation);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertArrayEquals(new long[] { 0, 1000, 3000, 1000 }, shadowOf(vibrator).getPattern());
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		assertFalse(a.findViewById(R.id.tab_app_home).isEnabled());
		play("onCommunicationStart");
		assertEquals(max / 4, audio.getStreamVolume(AudioManager.STREAM_RING));
		play("onCallPresentationEnd");
		assertFalse(shadowOf(vibrator).isVibrating());
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) == 0);
		assertTrue(a.findViewById(R.id.tab_app_home).isEnabled());
		play("onCommunicationEnd");
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_RING));
		// the audio path modes exclude each other
		play("onHandsetStart");
		assertTrue(service.handsetMode && service.hookstateOffhook);
		play("onSpeakerphoneStart");
		assertTrue(service.speakerphoneMode && service.speakerphoneSwitched && !service.handsetMode);
		play("onHeadsetStart");
		assertTrue(service.headsetMode && service.headsetSwitched && !service.speakerphoneMode && !service.speakerphoneSwitched);
		play("onHeadsetEnd");
		assertFalse(service.headsetMode || service.hookstateOffhook);
		assertEquals(148, last(8)[1]);
	}

	/**
	 * A null text skips the text check, for states where only the icon is checked.
	 */
	private void assertNotification(int icon, String text) {
		Notification n = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals(icon, n.icon);
		if (text != null)
			assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/**
	 * Tabs are one scroll-view width each, so for example scrollX 1920 with width 480 gives tab 4.
	 */
	private static int tab(PhoneAndroidActivity a) {
		View scroll = a.findViewById(R.id.scroll_view_app);
		return scroll.getScrollX() / scroll.getWidth();
	}

	private static int icon(PhoneAndroidActivity a, int id) {
		return shadowOf(((ImageView)a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Slots 0 to 4 map to the five status-line icons in order.
	 */
	private static ImageView statusIcon(PhoneAndroidActivity a, int slot) {
		int[] ids = { R.id.statusline_icon0, R.id.statusline_icon1, R.id.statusline_icon2, R.id.statusline_icon3, R.id.statusline_icon4 };
		return (ImageView)a.findViewById(ids[slot]);
	}

	private static String text(PhoneAndroidActivity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	/**
	 * All lines are played before a single settle, so the UI is checked only after the last line's
	 * work has run.
	 */
	private static void play(String... lines) {
		EngineStandIn.play(lines);
		settle();
	}

	/**
	 * A down and an up without the long-press flag make a short back press.
	 */
	private static void back(PhoneAndroidActivity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/**
	 * The up comes 50 ms after the down at point (5, 5), which makes a tap.
	 */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		settle();
	}

	/**
	 * x advances by (toX - fromX) / 4 per move, 10 ms apart at a fixed y of 100, and the up comes
	 * at 50 ms.
	 */
	private static void swipe(View v, int fromX, int toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 100, 0));
		settle();
	}

	/** Runs what the program posts, smooth scrolls and delayed work included. */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Host.idle();
	}
}
