/*
 * Drives the HOME tab of a started PhoneAndroidActivity. Host.play feeds engine command lines that
 * create or update forms controls, and the tests assert on the views those commands build. The
 * other half of each check is the newest event EngineStandIn recorded for a message number, read
 * through last(n), after a touch, click or editor action on a view. Every interaction is followed
 * by Host.idle, so its result is in place before the assertion that follows. Each test starts its
 * own activity and shares no state with the others.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.pridebex.stubs.EngineStandIn.last;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pridebex.stubs.EngineStandIn;
import com.pridebex.stubs.Host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HOME tab (apps 1 and 4): function keys, favourites, presence and diversion. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

	private static final String FKEY_REST = " 0 false \"\" \"\" 0 \"\" \"\" \"\" \"\" \"\" \"\" \"\" \"\" \"\" \"\" \"\" \"\" \"\" \"\" \"\" \"\" 0 null 0";

	/** A touch (down and up) at x on view, as the user's finger gives it. */
	private static void touch(View view, float x) {
		// Both events share the down time t, so the view treats them as one gesture. The up comes
		// 50 ms later, short of a long-press hold, and y stays fixed at 10 inside the key.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));
		Host.idle();
	}

	@Test
	public void functionKeysPressAndDetails() {
		PhoneAndroidActivity activity = Host.start();
		// Creates key control 400, then labels it, so the key rows hold a button with that text.
		Host.play("forms_create_fkey 30 400 0 3", "forms_fkey_update 400 1 0 \"Hotline\" null null" + FKEY_REST);
		ViewGroup column0 = (ViewGroup)activity.findViewById(R.id.list_fkey_column0);
		ViewGroup column1 = (ViewGroup)activity.findViewById(R.id.list_fkey_column1);
		assertEquals("Night service", ((TextView)column1.getChildAt(0)).getText().toString());
		// The played key lands at index 1 of column 0, after whatever the column held before.
		Button key = (Button)column0.getChildAt(1);
		assertEquals("Hotline", key.getText().toString());
		// the left 120/168 of a labelled key is the long press, the rest the short one
		touch(key, 1);
		// x = 1 lies in the left part of the key, so message 5 reports key 400 with true.
		assertArrayEquals(new Object[] { 400, true }, last(5));
		// width - 1 lies in the right part, so the same key reports false.
		touch(key, key.getWidth() - 1);
		assertArrayEquals(new Object[] { 400, false }, last(5));

		// Opening screen 401 for app 11 shows the key's details and hides the home list, as the
		// next asserts check.
		Host.play("forms_create_screen 11 401 0 \"Hotline\"");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.headline_fkey).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_fkey_details).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.list_home).getVisibility());
		// The back button is titled with the screen title played above.
		assertEquals("Hotline", ((TextView)activity.findViewById(R.id.button_fkey_back)).getText().toString());
		activity.findViewById(R.id.button_fkey_back).performClick();
		Host.idle();
		// Back and discard both report screen 401 through message 4, with false for back and true
		// for discard.
		assertArrayEquals(new Object[] { 401, false }, last(4));
		activity.findViewById(R.id.button_fkey_discard).performClick();
		Host.idle();
		assertArrayEquals(new Object[] { 401, true }, last(4));
	}

	@Test
	public void favouritesPressMenuAndDetails() {
		PhoneAndroidActivity activity = Host.start();
		// Adds a second page, 402, with button 403 and a subtitle, after the page that already
		// exists.
		Host.play("forms_create_page 24 402 0 \"Family\"", "forms_create_button 402 403 6 \"Home\"", "forms_button_set_subtitle 403 \"+4970311234\"");
		ViewGroup entries = (ViewGroup)activity.findViewById(R.id.list_fav_entries);
		// per page: its heading, then a row of two columns of buttons
		assertEquals(4, entries.getChildCount());
		assertEquals("Team", ((TextView)entries.getChildAt(0)).getText().toString());
		assertEquals("Family", ((TextView)entries.getChildAt(2)).getText().toString());
		// The row at index 3 belongs to page 402; its first column's first button is 403.
		Button fav = (Button)((ViewGroup)((ViewGroup)entries.getChildAt(3)).getChildAt(0)).getChildAt(0);
		// The title and subtitle share one button text, joined by a newline.
		assertEquals("Home\n+4970311234", fav.getText().toString());
		touch(fav, fav.getWidth() - 1);
		// Unlike the function key at its right edge, a favourite touched at its right edge reports
		// true.
		assertArrayEquals(new Object[] { 403, true }, last(5));

		entries.getChildAt(0).performClick();
		Host.idle();
		// Clicking a page heading sends the menu request through message 22, with an empty second
		// parameter.
		assertArrayEquals(new Object[] { "PHONE/FAV-LIST-MENU", "" }, last(22));

		Host.play("forms_create_screen 14 404 0 \"Home\"");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.headline_fav).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_fav_details).getVisibility());
		activity.findViewById(R.id.button_fav_back).performClick();
		Host.idle();
		assertArrayEquals(new Object[] { 404, false }, last(4));
		activity.findViewById(R.id.button_fav_discard).performClick();
		Host.idle();
		assertArrayEquals(new Object[] { 404, true }, last(4));
	}

	@Test
	public void presenceChoiceValueAndNote() {
		PhoneAndroidActivity activity = Host.start();
		ImageButton spinner = (ImageButton)activity.findViewById(R.id.spinner_home_presence);
		// Before any presence value is played, the spinner shows the available icon.
		assertEquals(R.drawable.ic_presence_available, shadowOf(spinner.getDrawable()).getCreatedFromResId());
		spinner.performClick();
		Host.idle();
		// A click reports presence control 102 through message 5, with false.
		assertArrayEquals(new Object[] { 102, false }, last(5));

		Host.play("forms_presence_set_value 102 1 \"\"");
		// Value 1 switches the icon to away and the note's hint to "Away".
		assertEquals(R.drawable.ic_presence_away, shadowOf(spinner.getDrawable()).getCreatedFromResId());
		EditText note = (EditText)activity.findViewById(R.id.edit_home_presence);
		assertEquals("Away", note.getHint().toString());
		note.setText("Back at 3");
		// The GO editor action sends the typed note through message 6, together with control 102.
		note.onEditorAction(EditorInfo.IME_ACTION_GO);
		Host.idle();
		assertArrayEquals(new Object[] { 102, "Back at 3" }, last(6));
	}

	@Test
	public void diversionOpensTheMenu() {
		PhoneAndroidActivity activity = Host.start();
		activity.findViewById(R.id.button_diversion).performClick();
		Host.idle();
		// The diversion button only requests a menu through message 22; it builds no view of its
		// own.
		assertArrayEquals(new Object[] { "PHONE/DIVERSION-MENU", "" }, last(22));
	}
}
