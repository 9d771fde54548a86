/*
 * Robolectric tests of the configuration tab. The tab is built from engine form commands sent
 * through play, and each check compares against numbered events that EngineStandIn records. Each
 * user action on a row, dialog or button is followed by Host.idle so posted work runs, and last(n)
 * reads the newest event of type n. The top page starts with a shutdown button, the User entry, a
 * text input and a ring-tone checkbox in rows 0 to 3, so controls added to page 43 land from row 4
 * on.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.pridebex.stubs.Host.play;
import static com.pridebex.stubs.EngineStandIn.last;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pridebex.stubs.EngineStandIn;
import com.pridebex.stubs.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigTabTest {

	private static void click(View v) {
		v.performClick();
		Host.idle();
	}

	/** Child i of row number row of the tree view with id tree. */
	private static View row(PhoneAndroidActivity a, int tree, int row, int i) {
		// Rows are view groups whose child 0 is the label or main button and whose child 1 is the
		// editor or control box, as these tests use them.
		return ((ViewGroup)((ViewGroup)a.findViewById(tree)).getChildAt(row)).getChildAt(i);
	}

	@Test
	public void subdirectoryOpensItsScreenAndBackAsksToConfirmAModifiedPage() {
		PhoneAndroidActivity a = Host.start();
		click(row(a, R.id.tree_config, 1, 0)); // "User", control 0 of the top page
		assertArrayEquals(new Object[] { 120, false }, last(5));
		play("forms_create_screen 16 700 2 \"User\"", "forms_create_page 700 701 0 \"User\"", "forms_create_input 701 702 0 \"Name\" \"Anna\"");
		assertEquals(View.VISIBLE, a.findViewById(R.id.view_config_details).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.view_config).getVisibility());
		assertEquals("User", ((TextView)a.findViewById(R.id.button_config_back)).getText().toString());
		((EditText)row(a, R.id.tree_config_details, 0, 1)).append("lena");
		Host.idle();
		click(a.findViewById(R.id.button_config_back));
		assertEquals("Please confirm", ShadowToast.getTextOfLatestToast());
		assertTrue(EngineStandIn.events(4).isEmpty());
		click(a.findViewById(R.id.button_config_discard));
		assertArrayEquals(new Object[] { 700, true }, last(4));
		// Only the engine's destroy brings the top view back.
		play("forms_destroy_screen 16 700");
		assertEquals(View.VISIBLE, a.findViewById(R.id.view_config).getVisibility());
	}

	@Test
	public void inputsSendTheirTextTakeTheirTypeAndGoExitsTheModalScreen() {
		PhoneAndroidActivity a = Host.start();
		((EditText)row(a, R.id.tree_config, 2, 1)).setText("Anna B.");
		Host.idle();
		assertArrayEquals(new Object[] { 121, "Anna B." }, last(6));
		play("forms_create_screen 16 710 2 \"Network\"", "forms_create_page 710 711 0 \"Network\"",
				"forms_create_input 711 712 2 \"Proxy\" \"\"", "forms_create_input 711 713 8 \"Password\" \"\"", "forms_create_input 711 714 4 \"Port\" \"5060\"");
		EditText proxy = (EditText)row(a, R.id.tree_config_details, 0, 1), password = (EditText)row(a, R.id.tree_config_details, 1, 1), port = (EditText)row(a, R.id.tree_config_details, 2, 1);
		assertEquals(a.config_filter_ip_address, proxy.getFilters()[0]);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(InputType.TYPE_CLASS_NUMBER, port.getInputType());
		assertEquals(EditorInfo.IME_ACTION_GO, port.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		port.onEditorAction(EditorInfo.IME_ACTION_GO);
		Host.idle();
		assertArrayEquals(new Object[] { 710, false }, last(4));
		play("forms_page_set_readonly 711 true");
		assertFalse(proxy.isEnabled());
		assertFalse(port.isEnabled());
	}

	@Test
	public void anIpAddressInputRejectsTypingThatCannotBecomeAnAddress() {
		PhoneAndroidActivity a = Host.start();
		play("forms_create_input 43 740 2 \"Proxy\" \"\"");
		EditText proxy = (EditText)row(a, R.id.tree_config, 4, 1);
		for (char c : "192.168.0.300".toCharArray())
			proxy.append(String.valueOf(c));
		Host.idle();
		assertEquals("192.168.0.30", proxy.getText().toString());
		assertArrayEquals(new Object[] { 740, "192.168.0.30" }, last(6));
	}

	@Test
	public void switchesSendTheChosenValue() {
		PhoneAndroidActivity a = Host.start();
		click(row(a, R.id.tree_config, 3, 0)); // checkbox "Ring tone on", value 1
		assertArrayEquals(new Object[] { 122, 0 }, last(7));
		play("forms_create_switch 43 720 0 \"Mode\" 3", "forms_switch_add_value 720 \"A\"", "forms_switch_add_value 720 \"B\"", "forms_switch_add_value 720 \"C\"",
				"forms_create_switch 43 721 2 \"Codec\" 3", "forms_switch_add_value 721 \"G711\"", "forms_switch_add_value 721 \"G722\"", "forms_switch_add_value 721 \"Opus\"",
				"forms_create_switch 43 722 4 \"Icon\" 2", "forms_switch_add_value 722 \"key\"", "forms_switch_add_value 722 \"list\"");
		// Row 4 child 1 holds the inline buttons, one per value, in the order of
		// forms_switch_add_value.
		ViewGroup inline = (ViewGroup)row(a, R.id.tree_config, 4, 1);
		click(inline.getChildAt(2));
		assertArrayEquals(new Object[] { 720, 2 }, last(7));
		click(row(a, R.id.tree_config, 5, 0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Host.idle();
		assertArrayEquals(new Object[] { 721, 2 }, last(7));
		click(row(a, R.id.tree_config, 6, 0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.idle();
		assertArrayEquals(new Object[] { 722, 1 }, last(7));
		play("forms_page_set_readonly 43 true");
		for (View v : new View[] { row(a, R.id.tree_config, 3, 0), inline.getChildAt(0), row(a, R.id.tree_config, 5, 0), row(a, R.id.tree_config, 6, 0) })
			assertFalse(v.isEnabled());
	}

	@Test
	public void cancelOkRowAndYesNoPageExitTheScreen() {
		// The Cancel/OK row sits below the input in row 1; Cancel sends event 4 (750, true) and OK
		// sends (750, false). A page of type 5 shows a yes/no pair: the second button sends event
		// 8, and the first exits the screen with event 4.
		PhoneAndroidActivity a = Host.start();
		play("forms_create_screen 16 750 2 \"Reset\"", "forms_create_page 750 751 0 \"Reset\"", "forms_create_input 751 752 0 \"Name\" \"x\"");
		ViewGroup buttons = (ViewGroup)((ViewGroup)a.findViewById(R.id.tree_config_details)).getChildAt(1);
		play("forms_screen_change_options 750 1"); // OK only for options 2 and 5
		assertFalse(buttons.getChildAt(1).isEnabled());
		play("forms_screen_change_options 750 2");
		click(buttons.getChildAt(0));
		assertArrayEquals(new Object[] { 750, true }, last(4));
		click(buttons.getChildAt(1));
		assertArrayEquals(new Object[] { 750, false }, last(4));
		play("forms_destroy_screen 16 750", "forms_create_screen 16 753 0 \"Really?\"", "forms_create_page 753 754 5 \"Really?\"");
		ViewGroup yesno = (ViewGroup)row(a, R.id.tree_config_details, 0, 1);
		click(yesno.getChildAt(1));
		assertArrayEquals(new Object[] { 754, 128, 1 }, last(8));
		click(yesno.getChildAt(0));
		assertArrayEquals(new Object[] { 753, true }, last(4));
	}

	@Test
	public void ringtoneDropdownSendsTheChosenRingtoneAndPlaysThePreview() {
		PhoneAndroidActivity a = Host.start();
		play("forms_create_input 43 730 13 \"Ring tone\" \"\"");
		click(row(a, R.id.tree_config, 4, 0));
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		assertEquals(3, list.getAdapter().getCount());
		ViewGroup marimba = (ViewGroup)list.getAdapter().getView(1, null, list);
		assertEquals("Marimba", ((TextView)marimba.getChildAt(0)).getText().toString());
		((AudioManager)a.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0); // the user's ring volume
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Registered before the test button is tapped, so the preview player it creates is
		// captured.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		click(marimba.getChildAt(1)); // the test button plays the preview, a second tap stops it
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		click(marimba.getChildAt(1));
		// END shows the second tap released the player instead of only pausing it.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		click(marimba.getChildAt(0));
		assertEquals(730, last(6)[0]);
		assertTrue(((String)last(6)[1]).startsWith("content://media/internal/audio/media/"));
		assertFalse(dialog.isShowing());
		assertEquals("Ring tone\nMarimba", ((TextView)row(a, R.id.tree_config, 4, 0)).getText().toString());
		// the list has shown another row since; a new title keeps the chosen ringtone
		list.getAdapter().getView(2, null, list);
		play("forms_input_set_title 730 \"Ring\"");
		assertEquals("Ring\nMarimba", ((TextView)row(a, R.id.tree_config, 4, 0)).getText().toString());
	}

	@Test
	public void deskPhoneKeysPressTheControlTheyPointAt() {
		PhoneAndroidActivity a = Host.start();
		// the engine shows the config tab; the fourth key of the second set points past the
		// page's three controls
		play("forms_activate_app 1 16", "forms_key_recv 1 2 5 2");
		// No event 5 means the key was ignored without sending anything.
		assertTrue(EngineStandIn.events(5).isEmpty());
		play("forms_key_recv 1 2 2 2"); // the first: "User"
		assertArrayEquals(new Object[] { 120, false }, last(5));
	}

	@Test
	public void shutdownButtonSendsShutdown() {
		PhoneAndroidActivity a = Host.start();
		click(row(a, R.id.tree_config, 0, 0));
		List<Object[]> events = EngineStandIn.events(22);
		assertArrayEquals(new Object[] { "CPU/NO-CONNECTIVITY-AUTOSTART", "0" }, events.get(events.size() - 2));
		assertArrayEquals(new Object[] { "CPU/SHUTDOWN", "" }, events.get(events.size() - 1));
	}

	@Test
	public void softwareUpdateShutsDownAndHandsTheFirmwareToTheInstaller() throws IOException {
		PhoneAndroidActivity a = Host.start();
		Button update = (Button)a.findViewById(R.id.button_software_update);
		assertEquals(View.GONE, update.getVisibility());
		Host.service.get().onUploadComplete(true);
		Host.idle();
		assertEquals(View.VISIBLE, update.getVisibility());
		click(update);
		assertArrayEquals(new Object[] { "CPU/SHUTDOWN", "" }, last(22));
		File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mypbx.apk");
		// The file must exist, or the task starts nothing.
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write(new byte[] { 'P', 'K' });
		}
		// A paused executor keeps the async task from running until runAll, so the posted work
		// before and after it is drained in order.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		Host.service.get().onResetNotify(true);
		Host.idle();
		background.runAll();
		Host.idle();
		Intent installer = null;
		// Drains every started activity and keeps the last VIEW intent, since other activities may
		// have been started first.
		for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null; i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
			if (Intent.ACTION_VIEW.equals(i.getAction()))
				installer = i;
		assertEquals(apk.getPath(), installer.getData().getPath());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}
}
