/*
 * Drives the PHONE tab through real touch sequences dispatched from the window's root, so scroll
 * views and parent layouts see them as they would a finger. openPhoneTab and startOnPhoneTab bring
 * the tab up and let its page scroll settle. Engine commands are built with callUpdate and
 * showCall and fed through Host.play. The checks read EngineStandIn's recorded events, through
 * keys() for message 8 and events(msg) for the rest, or the rows of the calls list. The activity
 * field is set per test by openPhoneTab or directly, and the row helper reads the first row of
 * that activity's calls list. Key codes are ASCII for digits and fixed numbers for function keys,
 * with flag 1 on press and 2 on release.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.pridebex.stubs.Host.play;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridebex.stubs.EngineStandIn;
import com.pridebex.stubs.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * The PHONE tab (app 2, forms ids 300-399 here): keypad, number field, phone buttons, call rows
 * with their buttons and locked sliders, and message rows.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneTabTest {

	/**
	 * Set by openPhoneTab, or in the test that builds the activity itself.
	 */
	private PhoneAndroidActivity activity;

	/** Starts the app and the user opens the PHONE tab; its page is still scrolling in. */
	private void openPhoneTab() {
		activity = Host.start();
		View tab = activity.findViewById(R.id.tab_app_phone);
		// The tab is touched at (1, 1) by a down and an up. The page scroll this starts has not
		// finished when the method returns.
		touch(tab, MotionEvent.ACTION_DOWN, 1, 1);
		touch(tab, MotionEvent.ACTION_UP, 1, 1);
	}

	/** Opens the PHONE tab, its page scroll settles, and the stand-in's record starts empty. */
	private void startOnPhoneTab() {
		openPhoneTab();
		// the page scroll settles 200 ms later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		Host.idle();
		// Discards everything the start-up sent, so the checks see only the test's own events.
		EngineStandIn.calls.clear();
	}

	/** A touch event at x, y inside view v, dispatched from the window's root as a finger would. */
	private static void touch(View v, int action, float x, float y) {
		int[] at = new int[2];
		// Turns view-local x, y into window coordinates, because the event is dispatched from the
		// root.
		v.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
		// Dispatching from the root lets parents such as a scrolling page see the event and
		// intercept it, as they would for a real touch.
		v.getRootView().dispatchTouchEvent(e);
		// The event came from MotionEvent.obtain, so it is returned to the pool once dispatch is
		// done.
		e.recycle();
	}

	/** The user scrolls a shown view into sight. */
	private static void reach(View v) {
		// Fails at once if the view or an ancestor is hidden, instead of sending a touch to
		// nothing.
		assertTrue(v.isShown());
		// immediate = true scrolls without animation, so the next touch lands on the view's
		// current position.
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		Host.idle();
	}

	private static void tap(View v) {
		reach(v);
		// Touches the centre of the view, well clear of its edges.
		touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
		touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
		// the finger's pause before the next touch
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Host.idle();
	}

	private void tap(int id) {
		tap(activity.findViewById(id));
	}

	/** Drags the left or right handle of a slider across fraction of the bar. */
	private static void slide(View slider, boolean left, float fraction) {
		reach(slider);
		// Each handle is grabbed 8 px inside its end of the bar.
		float y = slider.getHeight() / 2f, from = left ? 8 : slider.getWidth() - 8;
		// For a 400 px bar and fraction 0.9, the left handle goes from 8 to 368 and the right one
		// from 392 to 32.
		float to = from + (left ? 1 : -1) * fraction * slider.getWidth();
		touch(slider, MotionEvent.ACTION_DOWN, from, y);
		// Four moves at quarter steps make the drag pass through points in between rather than
		// jump straight to the end.
		for (int i = 1; i <= 4; i++)
			touch(slider, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, y);
		touch(slider, MotionEvent.ACTION_UP, to, y);
		Host.idle();
	}

	/** The key events (8) the engine got, as "code/flag". */
	private static List<String> keys() {
		List<String> keys = new ArrayList<String>();
		for (Object[] e : EngineStandIn.events(8))
			keys.add(e[1] + "/" + e[2]);
		return keys;
	}

	/** Each event msg the engine got, its params as text. */
	private static List<String> events(int msg) {
		List<String> events = new ArrayList<String>();
		for (Object[] e : EngineStandIn.events(msg))
			events.add(Arrays.toString(e));
		return events;
	}

	/** forms_call_update for call id: display, state, four actions, start/stop, parties A and B. */
	private static String callUpdate(int id, int display, int state, int[] actions, int start, int stop, String a, String aUri, String b, String bUri) {
		// Only id, display, state, the four actions, start, stop and both parties change; the
		// fixed zeros, ones and nulls fill every other field the same way in each call.
		return "forms_call_update " + id + " " + display + " " + state + " 0 " + actions[0] + " " + actions[1] + " " + actions[2] + " " + actions[3]
			+ " 0 1 " + start + " " + stop + " 0 0 " + a + " " + aUri + " null null 0 0 " + b + " " + bUri + " null null"
			+ " 0 0 null null null null null null null null 0 0 null null null null 0 null";
	}

	/** The engine shows one call 300 on the calls page, offering actions. */
	private void showCall(int... actions) {
		// Call 300 on page 32, with display 1 and state 2. Party A becomes the called side and
		// party B the calling side of the row. Activating page 32 on screen 22 brings the calls
		// page up.
		play("forms_create_call 32 300 0",
			callUpdate(300, 1, 2, actions, 0, 0, "\"Anna Berger\"", "\"+49703173012\"", "\"Carl Meyer\"", "\"+49703173021\""),
			"forms_activate_page 22 32");
	}

	private View row(int id) {
		// The first row of the calls list, valid only while the row asked about is at index 0.
		return ((ViewGroup)activity.findViewById(R.id.list_phone_calls)).getChildAt(0).findViewById(id);
	}

	private static String text(View v) {
		return ((TextView)v).getText().toString();
	}

	@Test
	public void keypadDigitsGoToTheEngineOrIntoTheTransferNumber() {
		startOnPhoneTab();
		int[] buttons = { R.id.button_phone_digit_1, R.id.button_phone_digit_2, R.id.button_phone_digit_3, R.id.button_phone_digit_4,
			R.id.button_phone_digit_5, R.id.button_phone_digit_6, R.id.button_phone_digit_7, R.id.button_phone_digit_8,
			R.id.button_phone_digit_9, R.id.button_phone_digit_star, R.id.button_phone_digit_0, R.id.button_phone_digit_hash };
		StringBuilder pressed = new StringBuilder();
		for (int id : buttons) {
			EngineStandIn.calls.clear();
			tap(id);
			Object[] press = EngineStandIn.events(8).get(0), release = EngineStandIn.events(8).get(1);
			// Every digit sends exactly one press and one release on message 8, both with 12 as
			// the first parameter.
			assertEquals(Arrays.asList(12, 1, 12, 2), Arrays.asList(press[0], press[2], release[0], release[2]));
			assertEquals(press[1], release[1]);
			// The code read as a character is the key's own symbol, e.g. 42 for '*', so the string
			// equals the keypad order.
			pressed.append((char)(int)(Integer)press[1]);
		}
		assertEquals("123456789*0#", pressed.toString());

		// a transfer screen: the call is forwarded, the engine opens screen 301 with a number input
		showCall(7, 0, 0, 0);
		// Only forward is offered (action 7); tapping it lets the played screen 301 follow as the
		// engine's reply.
		tap(row(R.id.row_call_forward));
		play("forms_create_screen 12 301 0 \"Transfer\"", "forms_create_page 301 302 0 \"\"", "forms_create_input 302 303 5 \"Number\" \"\"");
		EngineStandIn.calls.clear();
		tap(R.id.button_phone_digit_7);
		assertEquals(Arrays.asList(), keys());
		// With input 303 open, the digit goes into it as message 6 and no key events are sent.
		assertEquals(Arrays.asList("[303, 7]"), events(6));
		// a screen that no call row opened is retitled and closed
		play("forms_create_screen 12 330 0 \"Info\"", "forms_screen_change_title 330 \"Note\"", "forms_destroy_screen 12 330");
		// The count is back to 2, as before screen 330 existed, so the retitled screen was
		// removed.
		assertEquals(2, PhoneAndroidService.instance().forms.apps[2].screens.size());
		// a digit while the engine has dropped the phone app goes nowhere
		play("forms_destroy_app 1 12");
		EngineStandIn.calls.clear();
		// performClick rather than tap, so only the click handler runs here.
		activity.findViewById(R.id.button_phone_digit_7).performClick();
		Host.idle();
		assertEquals(Arrays.asList(), keys());
	}

	@Test
	public void messageMadeWhileNoActivityRunsShowsOnceItStarts() {
		// The service gets its commands before any PhoneAndroidActivity exists; only the launcher
		// is up.
		Host.prepare();
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Host.startService();
		play("forms_create_screen 12 310 3 \"Voice mail\"", "forms_create_page 310 311 0 \"\"", "forms_create_input 311 312 12 \"Text\" \"Call me\"");
		// The activity is built from the intent the launcher started, so it must pick up the
		// message made earlier.
		activity = Robolectric.buildActivity(PhoneAndroidActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		Host.idle();
		View message = ((ViewGroup)activity.findViewById(R.id.list_phone_calls)).getChildAt(0);
		assertEquals("Voice mail", text(message.findViewById(R.id.row_message_title)));
	}

	@Test
	public void digitsTappedWhileThePageScrollsArePressedOnceItSettles() {
		openPhoneTab();
		EngineStandIn.calls.clear();
		for (int id : new int[] { R.id.button_phone_digit_4, R.id.button_phone_digit_2 }) {
			View digit = activity.findViewById(id);
			touch(digit, MotionEvent.ACTION_DOWN, 5, 5);
			touch(digit, MotionEvent.ACTION_UP, 5, 5);
		}
		// queued until the scroll settles
		assertEquals(Arrays.asList(), keys());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		Host.idle();
		// each digit's press and release, then each tap's click, as a tap on the settled page sends them
		assertEquals(Arrays.asList("52/1", "52/2", "50/1", "50/2", "52/2", "50/2"), keys());
	}

	@Test
	public void typedNumberGoesToTheEngineAsKeyPresses() {
		startOnPhoneTab();
		EditText number = (EditText)activity.findViewById(R.id.edit_phone_number);
		number.setText("07#");
		Host.idle();
		// Each typed character becomes a press and a release: '0' = 48, '7' = 55, '#' = 35.
		assertEquals(Arrays.asList("48/1", "48/2", "55/1", "55/2", "35/1", "35/2"), keys());
		// a further digit sends that digit alone
		EngineStandIn.calls.clear();
		number.append("1");
		Host.idle();
		// Only the appended '1' (49) is sent; the text already typed is not sent again.
		assertEquals(Arrays.asList("49/1", "49/2"), keys());
	}

	@Test
	public void phoneButtonsSendTheirKeysAndEvents() {
		startOnPhoneTab();
		tap(R.id.button_phone_message);
		// The message button raises message 19 with 1, and no key events.
		assertEquals(Arrays.asList("[1]"), events(19));
		// the speaker from on hook goes off hook on the speaker
		tap(R.id.button_phone_handsfree);
		// Code 147 comes first and then 146, each as a press and release pair.
		assertEquals(Arrays.asList("147/1", "147/2", "146/1", "146/2"), keys());

		// the engine shows the calls page: speaker off, DTMF keypad, mute, flash
		play("forms_activate_page 22 32");
		EngineStandIn.calls.clear();
		tap(R.id.button_calls_handsfree);
		// On the calls page the same button sends 147 alone.
		assertEquals(Arrays.asList("147/1", "147/2"), keys());
		View keypad = activity.findViewById(R.id.keypad_phone_digits);
		assertEquals(View.VISIBLE, keypad.getVisibility());
		tap(R.id.button_phone_dtmf);
		// The DTMF button toggles the keypad between GONE and VISIBLE with no engine event.
		assertEquals(View.GONE, keypad.getVisibility());
		tap(R.id.button_phone_dtmf);
		assertEquals(View.VISIBLE, keypad.getVisibility());
		EngineStandIn.calls.clear();
		tap(R.id.button_phone_mute);
		// Mute sends nothing before onCommunicationStart is played.
		assertEquals(Arrays.asList(), keys());
		play("onCommunicationStart");
		tap(R.id.button_phone_mute);
		tap(R.id.button_phone_flash);
		// Once communication has started, mute sends 143 and flash sends 144.
		assertEquals(Arrays.asList("143/1", "143/2", "144/1", "144/2"), keys());
	}

	/** The off-hook and headset buttons with a Bluetooth headset connected. */
	@Test
	public void headsetButtonRoutesToTheHeadset() throws InterruptedException {
		// A headset with one connected device, made the default adapter's HEADSET profile proxy,
		// so the service finds it on its next poll.
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(headset).addConnectedDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
		startOnPhoneTab();
		// the service polls the headset once a second
		Thread.sleep(1100);
		Host.idle();
		tap(R.id.button_phone_headset);
		// The first headset tap reports the headset as plugged (1) through message 22.
		assertEquals(Arrays.asList("[DSP/HEADSET-PLUGGED, 1]"), events(22));
		tap(R.id.button_phone_hookoff);
		// Going off hook with the headset sends 147 and then 149.
		assertEquals(Arrays.asList("147/1", "147/2", "149/1", "149/2"), keys());
		EngineStandIn.calls.clear();
		tap(R.id.button_phone_headset);
		assertEquals(Arrays.asList("147/1", "147/2"), keys());
		// The second tap sends 147 and reports the headset as unplugged (0).
		assertEquals(Arrays.asList("[DSP/HEADSET-PLUGGED, 0]"), events(22));
	}

	@Test
	public void backspaceSendsKey255OnTheDialPage() {
		startOnPhoneTab();
		View backspace = activity.findViewById(R.id.button_phone_backspace);
		tap(backspace);
		// held past the long-press timeout
		touch(backspace, MotionEvent.ACTION_DOWN, 10, 10);
		// The hold lasts the system long-press timeout plus 200 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		touch(backspace, MotionEvent.ACTION_UP, 10, 10);
		Host.idle();
		// The short tap and the long hold each give exactly one 255 press and release pair.
		assertEquals(Arrays.asList("255/1", "255/2", "255/1", "255/2"), keys());
	}

	@Test
	public void callRowShowsUpdatesAndGoes() {
		startOnPhoneTab();
		ViewGroup list = (ViewGroup)activity.findViewById(R.id.list_phone_calls);
		// Offers actions 1 and 4; the call is ringing (state 2).
		showCall(1, 4, 0, 0);
		assertEquals(1, list.getChildCount());
		assertEquals(R.drawable.ic_call_state_ringing, shadowOf(((ImageView)row(R.id.row_call_state)).getDrawable()).getCreatedFromResId());
		// The calling line is party B, shown as name and number joined by " | ".
		assertEquals("Carl Meyer | +49703173021", text(row(R.id.row_call_calling)));
		assertEquals("Anna Berger | +49703173012", text(row(R.id.row_call_called)));
		assertEquals(View.GONE, row(R.id.row_call_duration).getVisibility());

		// State 7, with no party A, started at 1000 and stopped at 1075.
		play(callUpdate(300, 1, 7, new int[] { 4, 0, 0, 0 }, 1000, 1075, "null", "null", "\"Carl Meyer\"", "\"+49703173021\""));
		assertEquals(1, list.getChildCount());
		assertEquals(R.drawable.ic_call_state_active, shadowOf(((ImageView)row(R.id.row_call_state)).getDrawable()).getCreatedFromResId());
		// A null party A hides the called line.
		assertEquals(View.GONE, row(R.id.row_call_called).getVisibility());
		// 1075 - 1000 = 75 s, which shows as "01:15".
		assertEquals("01:15", text(row(R.id.row_call_duration)));
		assertEquals(View.VISIBLE, row(R.id.row_call_duration).getVisibility());

		play("forms_destroy_control 32 300");
		assertEquals(0, list.getChildCount());
		// Removing control 300 drops its row and sends message 15 with page 32 and control 300.
		assertEquals(Arrays.asList("[32, 300]"), events(15));
	}

	@Test
	public void callButtonsShowOfferedActionsAndSendThem() {
		startOnPhoneTab();
		int[] ids = { R.id.row_call_accept, R.id.row_call_retrieve, R.id.row_call_hold, R.id.row_call_forward, R.id.row_call_transfer,
			R.id.row_call_mute, R.id.row_call_conference, R.id.row_call_recall, R.id.row_call_park, R.id.row_call_hangup };
		int[][] offers = { { 1, 6, 5, 7 }, { 2, 8, 10, 9 }, { 4, 0, 0, 0 } };
		List<Integer> shown = new ArrayList<Integer>();
		showCall(offers[0]);
		for (int[] offer : offers) {
			// Each offer is played as an update, then every button it made visible is tapped in id
			// order.
			play(callUpdate(300, 1, 7, offer, 0, 0, "null", "null", "\"Carl Meyer\"", "null"));
			for (int i = 0; i < ids.length; i++)
				if (row(ids[i]).getVisibility() == View.VISIBLE) {
					shown.add(i);
					tap(row(ids[i]));
				}
		}
		// the transfer button stays hidden: action 7 is offered as forward, which opens a screen
		assertEquals(Arrays.asList(0, 1, 2, 3, 5, 6, 7, 8, 9), shown);
		List<Integer> actions = new ArrayList<Integer>();
		for (Object[] e : EngineStandIn.events(9))
			actions.add((Integer)e[1]);
		// Worked mapping: offer {1, 6, 5, 7} showed accept, retrieve, hold and forward. Offer {2,
		// 8, 10, 9} showed mute, conference, recall and park, and {4} showed hangup. The actions
		// were sent in that tap order.
		assertEquals(Arrays.asList(1, 6, 5, 7, 2, 8, 10, 9, 4), actions);
		// Taking the call has put the service off hook.
		assertTrue(PhoneAndroidService.instance().hookstateOffhook);
		// the desk phone's keys choose the fourth call, which falls back to the one shown, and
		// take its first action
		EngineStandIn.calls.clear();
		play("forms_key_recv 1 1 5 2", "forms_key_recv 1 2 2 2");
		assertEquals(Arrays.asList("[300, 4]"), events(9));
	}

	@Test
	public void lockedIncomingCallIsTakenWithTheSliders() {
		startOnPhoneTab();
		// Presentation is now locked, so the call rows get sliders instead of buttons.
		play("onCallPresentationStart");
		// Offers actions 1, 4, 7 and 3, one for each slider handle.
		showCall(1, 4, 7, 3);
		assertEquals(View.GONE, row(R.id.row_call_buttons).getVisibility());
		View acceptReject = row(R.id.row_call_locked_accept_reject), forwardIgnore = row(R.id.row_call_locked_forward_ignore);
		assertEquals(View.VISIBLE, acceptReject.getVisibility());
		assertEquals(View.VISIBLE, forwardIgnore.getVisibility());
		EngineStandIn.calls.clear();
		// a drag of a third of the bar does not trigger
		slide(acceptReject, true, 0.33f);
		assertEquals(Arrays.asList(), events(9));
		slide(acceptReject, true, 0.9f);
		slide(acceptReject, false, 0.9f);
		slide(forwardIgnore, true, 0.9f);
		slide(forwardIgnore, false, 0.9f);
		// Worked: accept/reject left gives 1 and right gives 4; forward/ignore left gives 7 and
		// right gives 3.
		assertEquals(Arrays.asList("[300, 1]", "[300, 4]", "[300, 7]", "[300, 3]"), events(9));
		// Accepting through the slider also puts the service off hook.
		assertTrue(PhoneAndroidService.instance().hookstateOffhook);
	}

	@Test
	public void messageRowsHookOffAndReject() {
		startOnPhoneTab();
		// Message screen 310 holds a text input; activating page 32 shows it as a row.
		play("forms_create_screen 12 310 3 \"Voice mail\"", "forms_create_page 310 311 0 \"\"", "forms_create_input 311 312 12 \"Text\" \"Call me\"",
			"forms_activate_page 22 32");
		View message = ((ViewGroup)activity.findViewById(R.id.list_phone_calls)).getChildAt(0);
		assertEquals("Voice mail", text(message.findViewById(R.id.row_message_title)));
		tap(message.findViewById(R.id.row_message_hookoff));
		tap(message.findViewById(R.id.row_message_reject));
		// Hook off sends only 147, and reject sends no key.
		assertEquals(Arrays.asList("147/1", "147/2"), keys());
		// Reject reports screen 310 through message 4, with true.
		assertEquals(Arrays.asList("[310, true]"), events(4));

		// a message while locked: the slider stands for the buttons
		play("onCallPresentationStart");
		play("forms_create_screen 12 320 3 \"Voice mail\"", "forms_create_page 320 321 0 \"\"", "forms_create_input 321 322 12 \"Text\" \"Later\"");
		// The locked message takes index 1, after the first one.
		View locked = ((ViewGroup)activity.findViewById(R.id.list_phone_calls)).getChildAt(1);
		assertEquals(View.GONE, locked.findViewById(R.id.row_message_buttons).getVisibility());
		EngineStandIn.calls.clear();
		slide(locked.findViewById(R.id.row_message_locked_hookoff_reject), true, 0.9f);
		slide(locked.findViewById(R.id.row_message_locked_hookoff_reject), false, 0.9f);
		// The left handle hooks off (147) and the right one rejects screen 320, as the buttons
		// would.
		assertEquals(Arrays.asList("147/1", "147/2"), keys());
		assertEquals(Arrays.asList("[320, true]"), events(4));

		// a call comes in: its row goes before the messages, and the first message's row goes
		// with its screen
		ViewGroup list = (ViewGroup)activity.findViewById(R.id.list_phone_calls);
		showCall(1, 4, 0, 0);
		// Three rows, with the call placed at index 0 ahead of both messages.
		assertEquals(3, list.getChildCount());
		assertNotNull(list.getChildAt(0).findViewById(R.id.row_call));
		play("forms_destroy_screen 12 310");
		assertEquals(2, list.getChildCount());
		// Removing screen 310 drops its row; the locked message's row is kept as the same view and
		// moves to index 1.
		assertEquals(locked, list.getChildAt(1));
	}
}
