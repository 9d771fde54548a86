/*
 * Checks the LIST tab and its call-log bridge. Host.play feeds engine commands, and EngineStandIn
 * records what the app sends back, read with last(n) and events(n). The UI tests switch filter
 * pages and act on list rows, then on an entry's details screen. The rest seed or read Android's
 * call log and contacts through the application's ContentResolver, then play import, export and
 * delete commands and compare the log rows or the events against exact expectations. Dates pass as
 * seconds to and from the engine and as milliseconds in the log. The engine's call types are 1
 * incoming, 2 missed and 16 outgoing.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.pridebex.stubs.Host.play;
import static com.pridebex.stubs.EngineStandIn.last;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridebex.stubs.EngineStandIn;
import com.pridebex.stubs.Host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListTabTest {

	private PhoneAndroidActivity activity;
	/**
	 * The resolver both seeds the call log and contacts and reads the log back in calls().
	 */
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void start() {
		// A fresh activity for each test, so page and row state never carry over between tests.
		activity = Host.start();
	}

	@Test
	public void filterButtonsSwitchThePage() {
		click(activity.findViewById(R.id.button_list_filter_inbound));
		// The inbound filter reports page id 34 through message 3; the all filter below reports
		// 33.
		assertEquals(34, last(3)[0]);
		assertEquals(R.drawable.bar_tab_active_bg_selector, background(R.id.button_list_filter_inbound));
		assertEquals(R.drawable.bar_tab_bg_selector, background(R.id.button_list_filter_all));
		// The inbound page holds 1 entry and the all page holds 2.
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("Carl Meyer", text(row(0), R.id.row_listentry_name));
		click(activity.findViewById(R.id.button_list_filter_all));
		assertEquals(33, last(3)[0]);
		assertEquals(2, list().getAdapter().getCount());
		// the engine shows the outbound page, then drops the first page: outbound stays active
		play("forms_activate_page 23 35", "forms_destroy_page 23 33");
		// Screen 0 of app 3 holds the list pages. active_page indexes its pages list, so it must
		// still point at page 35 after page 33 is removed.
		FormsScreen screen = PhoneAndroidService.instance().forms.apps[3].screens.get(0);
		assertEquals(35, screen.pages.get(screen.active_page).obj_id);
	}

	@Test
	public void listEntriesShowAndAct() {
		// Adds button 500 of type 4 to the all page (33), with a subtitle, a time stamp and symbol
		// 3.
		play("forms_create_button 33 500 4 \"Dora Lang\"", "forms_button_set_subtitle 500 \"+4970317777\"",
				"forms_button_set_timestamp 500 \"10:02\"", "forms_button_set_symbol 500 3 100");
		// Index 2, because the all page already held 2 entries.
		View row = row(2);
		assertEquals("Dora Lang", text(row, R.id.row_listentry_name));
		assertEquals("+4970317777", text(row, R.id.row_listentry_number));
		assertEquals("10:02", text(row, R.id.row_listentry_timestamp));
		assertEquals(R.drawable.ic_listentry_missed_unvisited, image(row, R.id.row_listentry_photo));
		click(row.findViewById(R.id.row_listentry_button));
		// The row button sends message 5 with false; the hook-off button sends it with true.
		assertArrayEquals(new Object[] { 500, false }, last(5));
		click(row.findViewById(R.id.row_listentry_hookoff));
		assertArrayEquals(new Object[] { 500, true }, last(5));
		click(row.findViewById(R.id.row_listentry_photo));
		// Tapping the photo sends message 20 for entry 500. The icon then turns from
		// missed_unvisited to missed, read from a freshly fetched row in case the list redrew it.
		assertArrayEquals(new Object[] { 500, true }, last(20));
		assertEquals(R.drawable.ic_listentry_missed, image(row(2), R.id.row_listentry_photo));
		// the engine opens the entry's details screen; back and discard leave it
		play("forms_create_screen 13 501 0 \"Dora Lang\"");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.headline_listentry).getVisibility());
		// The back button carries the screen title, looked up from the decor view because it sits
		// outside the list.
		assertEquals("Dora Lang", text(activity.getWindow().getDecorView(), R.id.button_listentry_back));
		click(activity.findViewById(R.id.button_listentry_back));
		assertArrayEquals(new Object[] { 501, false }, last(4));
		click(activity.findViewById(R.id.button_listentry_discard));
		assertArrayEquals(new Object[] { 501, true }, last(4));
		// Destroying screen 501 hides the details headline and brings the list back.
		play("forms_destroy_screen 13 501");
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.headline_listentry).getVisibility());
		assertEquals(View.VISIBLE, list().getVisibility());
	}

	@Test
	public void importSendsEveryCallInChunks() {
		// There are 250 calls, alternating national and international forms of one number. Dates
		// run 1700000000 + i, the log type cycles 1, 2, 3, and the duration is i.
		for (int i = 0; i < 250; i++)
			addCall(i % 2 == 0 ? "0703173021" : "+49703173021", 1700000000 + i, i % 3 + 1, i, "Carl Meyer");
		play("forms_phonelist_import 1 true");
		// The first request delivers 100 calls, and the true in message 24 says more remain.
		assertEquals(100, EngineStandIn.events(23).size());
		assertArrayEquals(new Object[] { 1, true }, last(24));
		// the newest first, each number in the international form, unread
		assertArrayEquals(new Object[] { 1, 1, 1700000249, "+49703173021", 249, "Carl Meyer", true }, EngineStandIn.events(23).get(0));
		// Worked types: call 249 has 249 % 3 + 1 = 1 (incoming), reported as 1. Call 248 has log
		// type 3 (missed), reported as 2.
		assertArrayEquals(new Object[] { 1, 2, 1700000248, "+49703173021", 248, "Carl Meyer", true }, EngineStandIn.events(23).get(1));
		// Call 247 has 247 % 3 + 1 = 2 (outgoing), reported as engine type 16.
		assertEquals(16, EngineStandIn.events(23).get(2)[1]);
		play("forms_phonelist_import 1 false");
		play("forms_phonelist_import 1 false");
		// After the third request, message 24 reports false: nothing is left.
		assertArrayEquals(new Object[] { 1, false }, last(24));
		HashSet<Object> dates = new HashSet<Object>();
		for (Object[] call : EngineStandIn.events(23))
			dates.add(call[2]);
		// 250 distinct dates prove every call went out once across the chunks, with none repeated
		// or dropped.
		assertEquals(250, dates.size());
	}

	@Test
	public void exportInsertsOrUpdatesACall() {
		play("forms_phonelist_export 1 2 1700000000 \"+49703173021\" 0 \"Carl Meyer\" true",
				"forms_phonelist_export 1 4 1700000100 \"+49703173021\" 30 \"Carl Meyer\" false",
				"forms_phonelist_export 1 16 1700000200 \"731\" 12 null false");
		// Worked mapping: engine type 2 becomes log type 3, 4 becomes 1, and 16 becomes 2. The
		// last flag true gives is_read 0 and false gives 1. Seconds times 1000 give the log's
		// milliseconds, and a null name stays null.
		assertEquals("[+49703173021 1700000000000 0 3 0 Carl Meyer, +49703173021 1700000100000 30 1 1 Carl Meyer, 731 1700000200000 12 2 1 null]", calls());
		// the same call again: no second row; a new duration or read state updates the row
		play("forms_phonelist_export 1 16 1700000200 \"731\" 12 null false");
		play("forms_phonelist_export 1 2 1700000000 \"+49703173021\" 0 \"Carl Meyer\" false");
		// Only the first row changed, its is_read going from 0 to 1; the repeat of the third
		// export added no row.
		assertEquals("[+49703173021 1700000000000 0 3 1 Carl Meyer, +49703173021 1700000100000 30 1 1 Carl Meyer, 731 1700000200000 12 2 1 null]", calls());
		// a call the phone logged in the national form is found and updated
		addCall("0703173021", 1700000300, CallLog.Calls.INCOMING_TYPE, 5, null);
		play("forms_phonelist_export 1 1 1700000300 \"+49703173021\" 65 null true");
		// The row logged as "0703173021" at that date is matched and rewritten: international
		// number, duration 65, type 1, unread. The endsWith check works because the row sorts last
		// by date.
		assertTrue(calls(), calls().endsWith("+49703173021 1700000300000 65 1 0 null]"));
		// a new call without a name: the phone's contact for the number names it to the engine
		ContentValues contact = new ContentValues();
		contact.put("display_name", "Dora Lang");
		// The contact's new id links the phone-number data row to it.
		contact.put("contact_id", ContentUris.parseId(resolver.insert(Uri.parse("content://com.android.contacts/contacts"), contact)));
		contact.put("mimetype", "vnd.android.cursor.item/phone_v2");
		contact.put("data1", "+4970317777");
		// display_name goes before the reuse, so the data insert carries only contact_id, the
		// phone mimetype and the number.
		contact.remove("display_name");
		resolver.insert(Uri.parse("content://com.android.contacts/data"), contact);
		play("forms_phonelist_export 1 1 1700000400 \"+4970317777\" 20 null true");
		// The export had no name, and the echo on message 23 carries the contact's name for that
		// number instead.
		assertArrayEquals(new Object[] { 1, 1, 1700000400, "+4970317777", 20, "Dora Lang", true }, last(23));
	}

	@Test
	public void deleteRemovesTheMatchingCalls() {
		addCall("0703173021", 1700000000, CallLog.Calls.INCOMING_TYPE, 5, null);
		addCall("731", 1700000100, CallLog.Calls.MISSED_TYPE, 0, null);
		play("forms_phonelist_delete 1 1 1700000000 \"+49703173021\"");
		// The national-form row matches the international number, is removed, and is echoed on
		// message 26.
		assertArrayEquals(new Object[] { 1, 1, 1700000000, "+49703173021" }, last(26));
		assertEquals("[731 1700000100000 0 3 0 null]", calls());
		// the list: the types of the mask (2 missed, 1 incoming) up to the date
		addCall("732", 1700000100, CallLog.Calls.INCOMING_TYPE, 0, null);
		addCall("733", 1700000100, CallLog.Calls.OUTGOING_TYPE, 0, null);
		addCall("734", 1700000101, CallLog.Calls.MISSED_TYPE, 0, null);
		play("forms_phonelist_delete_list 1 0 1700000100 \"\" 3");
		// Worked: mask 3 covers missed and incoming up to 1700000100 inclusive. That removes 731
		// (missed) and 732 (incoming), keeps 733 (outgoing) and keeps 734 (dated one second
		// later).
		assertEquals("[733 1700000100000 0 2 0 null, 734 1700000101000 0 3 0 null]", calls());
	}

	@Test
	public void deleteOfACallNotInTheLogChangesNothing() {
		addCall("731", 1700000100, CallLog.Calls.MISSED_TYPE, 0, null);
		// One line has the right number but a date 1 s off; the other has the right date but the
		// wrong number. Neither matches, so nothing is deleted and message 26 never comes.
		play("forms_phonelist_delete 1 2 1700000101 \"731\"", "forms_phonelist_delete 1 2 1700000100 \"732\"");
		assertTrue(EngineStandIn.events(26).isEmpty());
		assertEquals("[731 1700000100000 0 3 0 null]", calls());
	}

	@Test
	public void changesOfTheCallLogAndLoopRequestsReachTheEngine() {
		addCall("731", 1700000000, CallLog.Calls.MISSED_TYPE, 0, null);
		Host.idle();
		// A change written to the call log by someone else reaches the engine as message 27, once
		// the looper has run.
		assertArrayEquals(new Object[] { 1 }, last(27));
		play("forms_phonelist_loop 1");
		assertArrayEquals(new Object[] { 1 }, last(25));
	}

	private static void click(View view) {
		view.performClick();
		Host.idle();
	}

	private ListView list() {
		return (ListView)activity.findViewById(R.id.list_list_entries);
	}

	private View row(int position) {
		// A child index equals the adapter position only while the list is scrolled to its top.
		return list().getChildAt(position);
	}

	private static String text(View parent, int id) {
		return ((TextView)parent.findViewById(id)).getText().toString();
	}

	private static int image(View parent, int id) {
		// The resource id the drawable was created from, so icons compare as R.drawable ids.
		return shadowOf(((ImageView)parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private int background(int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** A call the phone logged itself, as another app would write it. */
	private void addCall(String number, int date, int type, int duration, String name) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		// The multiply runs in long: 1700000000 * 1000 is far past the int maximum of 2147483647.
		values.put(CallLog.Calls.DATE, date * 1000L);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DURATION, duration);
		values.put(CallLog.Calls.CACHED_NAME, name);
		resolver.insert(CallLog.Calls.CONTENT_URI, values);
	}

	/** The call log, oldest first: number, date, duration, type, is_read, name of each call. */
	private String calls() {
		List<String> rows = new ArrayList<String>();
		// Sorting by "date, number" makes the string order fixed even when two calls share a date.
		try (Cursor c = resolver.query(CallLog.Calls.CONTENT_URI, new String[] { "number", "date", "duration", "type", "is_read", "name" }, null, null, "date, number")) {
			while (c.moveToNext())
				rows.add(c.getString(0) + " " + c.getLong(1) + " " + c.getInt(2) + " " + c.getInt(3) + " " + c.getInt(4) + " " + c.getString(5));
		}
		return rows.toString();
	}
}
