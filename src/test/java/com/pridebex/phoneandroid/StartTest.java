package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridebex.stubs.EngineStandIn;
import com.pridebex.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsSplashAndStartsService() {
		// Clears the statics and recorded calls an earlier test left, so this launch starts like a
		// fresh process.
		Host.prepare();
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ImageView splash = (ImageView)launcher.findViewById(R.id.image_view_launcher);
		assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
		// Only the request is checked; nothing creates the service here, so the next
		// started-service intent is the one the launcher sent.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PhoneAndroidService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void startShowsTheEnginesApps() {
		PhoneAndroidActivity activity = Host.start();
		assertEquals("Anna Berger", ((TextView)activity.findViewById(R.id.statusline_text)).getText().toString());
		assertEquals(1, ((ViewGroup)activity.findViewById(R.id.list_fkey_column0)).getChildCount());
		assertEquals("Reception", ((TextView)((ViewGroup)activity.findViewById(R.id.list_fkey_column0)).getChildAt(0)).getText().toString());
		// the first activation: event 1 for the home tab (its favourites app 4), and the loop request 21
		int home = PhoneAndroidService.instance().forms.apps[4].obj_id;
		assertFalse(EngineStandIn.events(21).isEmpty());
		// events lists oldest first, so index 0 is the first activation, and its first param is
		// the home tab's object id.
		assertEquals(home, EngineStandIn.events(1).get(0)[0]);
	}
}
