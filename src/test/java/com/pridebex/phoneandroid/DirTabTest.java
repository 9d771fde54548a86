package com.pridebex.phoneandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static com.pridebex.stubs.EngineStandIn.last;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridebex.stubs.EngineStandIn;
import com.pridebex.stubs.Host;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DirTabTest {

	/** Adds a contact to the phone's contacts: its name, then data rows { mimetype, data1 or photo }. */
	private static long contact(String name, Object... data) {
		// The contact row is inserted first because its id, parsed from the returned URI, is the
		// contact_id that every data row below must carry.
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		long id = ContentUris.parseId(cr.insert(Uri.parse("content://com.android.contacts/contacts"), v));
		// data holds pairs, so the loop steps by two; an odd count fails on data[i + 1]. For
		// example ("phone_v2", "731") gives one row with mimetype vnd.android.cursor.item/phone_v2
		// and data1 "731".
		for (int i = 0; i < data.length; i += 2) {
			v = new ContentValues();
			v.put("contact_id", id);
			v.put("mimetype", "vnd.android.cursor.item/" + data[i]);
			// Byte arrays are stored in data15, the photo column; any other value is cast to
			// String for data1, so a value of another type fails the cast.
			if (data[i + 1] instanceof byte[])
				v.put("data15", (byte[]) data[i + 1]);
			else
				v.put("data1", (String) data[i + 1]);
			cr.insert(Uri.parse("content://com.android.contacts/data"), v);
		}
		return id;
	}

	/** Starts the app, taps the DIR tab and lets its scroll finish. */
	private static PhoneAndroidActivity openDir() {
		PhoneAndroidActivity a = Host.start();
		tapTab(a, R.id.tab_app_dir);
		return a;
	}

	/**
	 * A down and an up at the same time and point (1, 1) form a tap. One second of main-looper
	 * time lets the scroll animation end before Host.idle runs the remaining work.
	 */
	private static void tapTab(PhoneAndroidActivity a, int id) {
		long t = SystemClock.uptimeMillis();
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Host.idle();
	}

	/** Chooses row `which` of the domain list that the domain button opens. */
	private static AlertDialog chooseDomain(PhoneAndroidActivity a, int which) {
		// The dialog is taken as the latest AlertDialog, so nothing else may open a dialog between
		// the click and this lookup. Returning it lets callers read its rows.
		a.findViewById(R.id.spinner_dir_domain).performClick();
		Host.idle();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(which);
		Host.idle();
		return d;
	}

	/**
	 * Keeps argument 1 of every dialNormalizedNumber record, in the order the calls were logged.
	 * The list is walked while holding its own monitor.
	 */
	private static List<Object> dialled() {
		List<Object> numbers = new ArrayList<Object>();
		synchronized (EngineStandIn.calls) {
			for (Object[] c : EngineStandIn.calls)
				if (c[0].equals("dialNormalizedNumber"))
					numbers.add(c[1]);
		}
		return numbers;
	}

	/**
	 * The view is looked up inside the given row, so the same id in other rows does not interfere.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Every way of editing the search ends in a 110 record, found in last(6), that holds the whole
	 * current text. Keys 7 and 3 give "73", appending 0 gives "730", backspace removes one
	 * character back to "73", and a long backspace clears it to "".
	 */
	@Test
	public void searchTextGoesToTheSearchInputOfTheDomain() {
		PhoneAndroidActivity a = Host.start();
		tapTab(a, R.id.tab_app_phone);
		// the engine opens the directory from the phone's dial page: its keypad dials the search
		Host.play("forms_activate_app 1 15");
		assertEquals(View.VISIBLE, a.findViewById(R.id.keypad_dir_digits).getVisibility());
		a.findViewById(R.id.button_dir_digit_7).performClick();
		a.findViewById(R.id.button_dir_digit_3).performClick();
		Host.idle();
		assertArrayEquals(new Object[] { 110, "73" }, last(6));
		EditText search = (EditText) a.findViewById(R.id.edit_dir_search);
		search.append("0");
		Host.idle();
		assertArrayEquals(new Object[] { 110, "730" }, last(6));
		a.findViewById(R.id.button_dir_backspace).performClick();
		Host.idle();
		assertArrayEquals(new Object[] { 110, "73" }, last(6));
		a.findViewById(R.id.button_dir_backspace).performLongClick();
		Host.idle();
		assertArrayEquals(new Object[] { 110, "" }, last(6));
	}

	/**
	 * The domain set to "3" by the engine before the tab opens makes the entries list start with
	 * "Sales". Picking row 4 ("Contacts") writes "1" back to the same property and swaps the
	 * entries list for the contacts list.
	 */
	@Test
	public void domainComesFromTheEngineAndFromTheList() {
		PhoneAndroidActivity a = Host.start();
		Host.play("forms_set_forms_property 1 \"FORMS/CURRENT-DIR-DOMAIN\" \"3\"");
		tapTab(a, R.id.tab_app_dir);
		ListView entries = (ListView) a.findViewById(R.id.list_dir_entries);
		assertEquals("Sales", text(entries.getChildAt(0), R.id.row_direntry_name));
		AlertDialog d = chooseDomain(a, 4);
		String[] rows = new String[5];
		// The rows are the dialog list's child views in order, and row 2 ("External") must carry
		// the external icon.
		for (int i = 0; i < 5; i++)
			rows[i] = text(d.getListView().getChildAt(i), R.id.row_dir_domain_text);
		assertArrayEquals(new String[] { "All", "Office", "External", "Local", "Contacts" }, rows);
		assertEquals(R.drawable.ic_dir_domain_external, shadowOf(((ImageView) d.getListView().getChildAt(2).findViewById(R.id.row_dir_domain_icon)).getDrawable()).getCreatedFromResId());
		assertArrayEquals(new Object[] { "FORMS/CURRENT-DIR-DOMAIN", "1" }, last(22));
		assertEquals(View.VISIBLE, a.findViewById(R.id.list_dir_contacts).getVisibility());
		assertEquals(View.INVISIBLE, entries.getVisibility());
	}

	/**
	 * Buttons 600 and 601 are created on form 38, yet 600's subtitle shows in row 1, so row 0 is
	 * another row, whose button sends {114, false}. A hookoff press sends the entry's id with
	 * true. Screen 610 on form 15 then covers the list with details: back sends {610, false},
	 * discard sends {610, true}, and destroying the screen shows the list again.
	 */
	@Test
	public void directoryEntriesOpenDialAndShowDetails() {
		PhoneAndroidActivity a = openDir();
		Host.play("forms_create_button 38 600 5 \"Dora Uhl\"", "forms_button_set_subtitle 600 \"+49703173044\"", "forms_create_button 38 601 2 \"More results\"");
		ListView entries = (ListView) a.findViewById(R.id.list_dir_entries);
		assertEquals("+49703173044", text(entries.getChildAt(1), R.id.row_direntry_number));
		entries.getChildAt(0).findViewById(R.id.row_direntry_button).performClick();
		Host.idle();
		assertArrayEquals(new Object[] { 114, false }, last(5));
		entries.getChildAt(1).findViewById(R.id.row_direntry_hookoff).performClick();
		Host.idle();
		assertArrayEquals(new Object[] { 600, true }, last(5));
		// a row of options 2 is no entry: no dial button, and its press sends nothing
		assertEquals(View.GONE, entries.getChildAt(2).findViewById(R.id.row_direntry_hookoff).getVisibility());
		entries.getChildAt(2).findViewById(R.id.row_direntry_button).performClick();
		Host.idle();
		assertArrayEquals(new Object[] { 600, true }, last(5));

		// The screen's title becomes the headline, read from the back button's text.
		Host.play("forms_create_screen 15 610 0 \"Carl Meyer\"", "forms_create_page 610 611 0 \"\"", "forms_create_button 611 612 0 \"+49703173021\"");
		assertEquals(View.VISIBLE, a.findViewById(R.id.view_direntry_details).getVisibility());
		assertEquals("Carl Meyer", text(a.findViewById(R.id.headline_direntry), R.id.button_direntry_back));
		a.findViewById(R.id.button_direntry_back).performClick();
		Host.idle();
		assertArrayEquals(new Object[] { 610, false }, last(4));
		a.findViewById(R.id.button_direntry_discard).performClick();
		Host.idle();
		assertArrayEquals(new Object[] { 610, true }, last(4));
		Host.play("forms_destroy_screen 15 610");
		assertEquals(View.INVISIBLE, a.findViewById(R.id.view_direntry_details).getVisibility());
		assertEquals(View.VISIBLE, entries.getVisibility());
	}

	/**
	 * Activating page 42 of form 25 shows the add view over the search input. Save (624) sends
	 * {624, false} and closes the view. After the name input is edited, back only toasts "Please
	 * confirm" and leaves the view open; discard then sends the Cancel button's id 625 and closes
	 * it.
	 */
	@Test
	public void addPageSavesCancelsAndAsksBeforeLeavingAnEdit() {
		PhoneAndroidActivity a = openDir();
		Host.play("forms_create_input 42 620 0 \"Name\" \"\"", "forms_create_input 42 621 0 \"Number\" \"\"",
				"forms_create_input 42 622 0 \"Mobile\" \"\"", "forms_create_input 42 623 0 \"Email\" \"\"",
				"forms_create_button 42 624 1 \"Save\"", "forms_create_button 42 625 1 \"Cancel\"", "forms_activate_page 25 42");
		ViewGroup tree = (ViewGroup) a.findViewById(R.id.tree_diradd_details);
		assertEquals(View.VISIBLE, a.findViewById(R.id.view_diradd_details).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.input_dir_search).getVisibility());
		((ViewGroup) tree.getChildAt(4)).getChildAt(0).performClick();
		Host.idle();
		assertArrayEquals(new Object[] { 624, false }, last(5));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.view_diradd_details).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.list_dir_entries).getVisibility());

		// an edited page is not left by back: the user is asked to confirm; discard cancels it
		Host.play("forms_activate_page 25 42");
		((EditText) ((ViewGroup) tree.getChildAt(0)).getChildAt(1)).append("Eva");
		Host.idle();
		a.findViewById(R.id.button_diradd_back).performClick();
		Host.idle();
		assertEquals("Please confirm", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.view_diradd_details).getVisibility());
		a.findViewById(R.id.button_diradd_discard).performClick();
		Host.idle();
		assertArrayEquals(new Object[] { 625, false }, last(5));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.view_diradd_details).getVisibility());
	}

	/**
	 * Three device contacts are listed under the Contacts domain, and row 0 is always the header.
	 * Searching "O" leaves two matches, and clearing the search lists all three after the header.
	 * The row button opens the system editor for that contact's URI, and hookoff dials its only
	 * number unchanged through dialNormalizedNumber.
	 */
	@Test
	public void deviceContactsAreSearchedOpenedAndDialled() {
		PhoneAndroidActivity a = openDir();
		// A 60×60 PNG stored in data15 lets the row be checked for a bitmap of width 60.
		Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		long anna = contact("Anna Lee", "phone_v2", "+49703173021", "photo", png.toByteArray());
		contact("Bert Ohm", "phone_v2", "0703173022");
		contact("Otto Ries", "phone_v2", "731");
		chooseDomain(a, 4);
		EditText search = (EditText) a.findViewById(R.id.edit_dir_search);
		search.append("O");
		Host.idle();
		ListView contacts = (ListView) a.findViewById(R.id.list_dir_contacts);
		// The three children are the header, Bert Ohm and Otto Ries; Anna Lee has no "O" in her
		// name and is left out.
		assertEquals(3, contacts.getChildCount());
		assertEquals("Bert Ohm", text(contacts.getChildAt(1), R.id.row_dircontact_name));
		assertEquals("Otto Ries", text(contacts.getChildAt(2), R.id.row_dircontact_name));
		search.getEditableText().clear();
		Host.idle();
		// With the search empty, Anna Lee comes first after the header. Bert Ohm, who has no
		// photo, is in row 2 and shows the unknown-person icon.
		View row = contacts.getChildAt(1);
		assertEquals("Anna Lee", text(row, R.id.row_dircontact_name));
		assertEquals("+49703173021", text(row, R.id.row_dircontact_number));
		assertEquals(60, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.row_dircontact_photo)).getDrawable()).getBitmap().getWidth());
		assertEquals(R.drawable.ic_photo_unknown_person, shadowOf(((ImageView) contacts.getChildAt(2).findViewById(R.id.row_dircontact_photo)).getDrawable()).getCreatedFromResId());
		row.findViewById(R.id.row_dircontact_button).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals("content://com.android.contacts/contacts/" + anna, edit.getDataString());
		row.findViewById(R.id.row_dircontact_hookoff).performClick();
		Host.idle();
		assertEquals("+49703173021", dialled().get(0));
	}

	/**
	 * Bert has a phone number and a SIP address, so hookoff opens a picker headed by his name. The
	 * SIP row shows with a "sip:" prefix. Picking row 0 dials his stored 0703173022 as
	 * "+49703173022" and hides the picker.
	 */
	@Test
	public void contactWithSeveralNumbersOrNoneAndTheHeaderRow() {
		PhoneAndroidActivity a = openDir();
		contact("Bert Ohm", "phone_v2", "0703173022", "sip_address", "bert@pbx.example");
		long carl = contact("Carl Ott", "phone_v2", "731");
		chooseDomain(a, 4);
		ListView contacts = (ListView) a.findViewById(R.id.list_dir_contacts);
		contacts.getChildAt(1).findViewById(R.id.row_dircontact_hookoff).performClick();
		Host.idle();
		ListView numbers = (ListView) a.findViewById(R.id.list_dircontact_numbers);
		assertEquals(View.VISIBLE, numbers.getVisibility());
		assertEquals("Bert Ohm", text(a.findViewById(R.id.headline_dircontact), R.id.button_dircontact_back));
		assertEquals("sip:bert@pbx.example", text(numbers.getChildAt(1), R.id.button_dir_number));
		numbers.getChildAt(0).findViewById(R.id.button_dir_number).performClick();
		Host.idle();
		assertEquals("+49703173022", dialled().get(0));
		assertEquals(View.INVISIBLE, numbers.getVisibility());

		// the number was removed meanwhile: nothing to dial
		RuntimeEnvironment.getApplication().getContentResolver().delete(Uri.parse("content://com.android.contacts/data"), "contact_id = ?", new String[] { String.valueOf(carl) });
		// Carl's data rows were deleted after the list was filled, so row 2 still shows him but no
		// number is found at tap time. A "No number" toast appears and the dial count stays at 1.
		contacts.getChildAt(2).findViewById(R.id.row_dircontact_hookoff).performClick();
		Host.idle();
		assertEquals("No number", ShadowToast.getTextOfLatestToast());
		assertEquals(1, dialled().size());

		// the header row holds the typed text: create a contact of it, or dial it
		((EditText) a.findViewById(R.id.edit_dir_search)).append("0711");
		Host.idle();
		// The header row's button starts ACTION_INSERT with the typed text as its name extra. Its
		// hookoff sets PHONE/DIAL-NUMBER to the text instead of calling dialNormalizedNumber.
		View header = contacts.getChildAt(0);
		header.findViewById(R.id.row_dircontact_button).performClick();
		Intent insert = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("0711", insert.getStringExtra("name"));
		header.findViewById(R.id.row_dircontact_hookoff).performClick();
		Host.idle();
		assertArrayEquals(new Object[] { "PHONE/DIAL-NUMBER", "0711" }, last(22));
	}

	/**
	 * The domain reset by the engine while the picker is open takes effect when the tab is visited
	 * again. Back from the picker then shows the entries list and not the contacts list.
	 */
	@Test
	public void leavingTheNumberPickerShowsTheListOfTheDomainOnly() {
		PhoneAndroidActivity a = openDir();
		contact("Bert Ohm", "phone_v2", "0703173022", "phone_v2", "0170123456");
		chooseDomain(a, 4);
		((ListView) a.findViewById(R.id.list_dir_contacts)).getChildAt(1).findViewById(R.id.row_dircontact_hookoff).performClick();
		Host.idle();
		// while the picker shows, the engine sets the domain back to "all", seen on the next visit
		Host.play("forms_set_forms_property 1 \"FORMS/CURRENT-DIR-DOMAIN\" \"0\"");
		tapTab(a, R.id.tab_app_home);
		tapTab(a, R.id.tab_app_dir);
		a.findViewById(R.id.button_dircontact_back).performClick();
		Host.idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.list_dir_entries).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.list_dir_contacts).getVisibility());
	}

	/**
	 * Numbers stored in national, spaced or 00 form are all found by their + form; a number with
	 * no contact gives null.
	 */
	@Test
	public void contactNameIsFoundForANumberInEitherForm() {
		Host.start();
		contact("Anna Lee", "phone_v2", "+49703173021");
		contact("Bert Ohm", "phone_v2", "07031 730 22");
		contact("Cleo Hart", "phone_v2", "0044201234567");
		PhoneAndroidService service = PhoneAndroidService.instance();
		assertEquals("Anna Lee", service.getContactDisplayNameByNumber("+49703173021"));
		assertEquals("Bert Ohm", service.getContactDisplayNameByNumber("+49703173022"));
		assertEquals("Cleo Hart", service.getContactDisplayNameByNumber("+44201234567"));
		assertNull(service.getContactDisplayNameByNumber("+49703173099"));
	}

	/**
	 * The three NEW-CONTACT properties lead to a SHOW_OR_CREATE_CONTACT intent. Its data is tel:
	 * plus the E164 value, its name extra comes from NEW-CONTACT-NAME, and FORCE_CREATE is true.
	 */
	@Test
	public void engineOpensTheContactOfACallerToSave() {
		PhoneAndroidActivity a = Host.start();
		Host.play("forms_set_forms_property 1 \"FORMS/NEW-CONTACT-NAME\" \"Eva Kurz\"", "forms_set_forms_property 1 \"FORMS/NEW-CONTACT-H323\" \"eva\"",
				"forms_set_forms_property 1 \"FORMS/NEW-CONTACT-E164\" \"+49703173055\"");
		Intent save = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", save.getAction());
		assertEquals("tel:+49703173055", save.getDataString());
		assertEquals("Eva Kurz", save.getStringExtra("name"));
		assertEquals(true, save.getBooleanExtra("com.android.contacts.action.FORCE_CREATE", false));
	}
}
