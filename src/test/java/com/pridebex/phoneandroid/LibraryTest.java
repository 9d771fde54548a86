/*
 * Exercises the library classes directly, with no engine commands. Cipher and JsonIo are checked
 * against fixed inputs and outputs. PendingLocalNotification fetches an icon from a local HTTP
 * server and posts through the application's NotificationManager. MainFrameLayout and
 * MainLinearLayout are each mounted under a fresh plain Activity, and the static proximity-lock
 * calls of PhoneAndroidActivity are run against them. Polling the notification manager while
 * idling the main looper lets background work finish before the checks. Host.start runs first in
 * the layout test so the activity's static state is set up.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pridebex.androidilib.Cipher;
import com.pridebex.androidilib.JsonIo;
import com.pridebex.androidlib.MainFrameLayout;
import com.pridebex.androidlib.MainLinearLayout;
import com.pridebex.androidlib.PendingLocalNotification;
import com.pridebex.stubs.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The library classes the engine calls: Cipher, JsonIo, PendingLocalNotification and the main layouts. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/**
	 * RC4 with the key "Key" must turn "Plaintext" into the 9 bytes bbf316e8d940af0ad3. The
	 * decrypt half proves the key stream carries on across two Crypt calls of 5 and 4 bytes.
	 */
	@Test
	public void cipherRc4MatchesTheTestVectorInOneOrSeveralParts() {
		byte[] key = "Key".getBytes(StandardCharsets.US_ASCII);
		Cipher cipher = new Cipher();
		cipher.Init(Cipher.CIPHER_RC4, key, true);
		byte[] crypted = cipher.Crypt("Plaintext".getBytes(StandardCharsets.US_ASCII));
		// BigInteger(1, bytes) reads the bytes as a positive number. A leading zero byte would
		// vanish from the hex, but the first byte here is bb.
		assertEquals("bbf316e8d940af0ad3", new BigInteger(1, crypted).toString(16));
		// the same key decrypts; the key stream goes on from one Crypt to the next
		cipher.Init(Cipher.CIPHER_RC4, key, false);
		String plain = new String(cipher.Crypt(Arrays.copyOf(crypted, 5)), StandardCharsets.US_ASCII)
			+ new String(cipher.Crypt(Arrays.copyOfRange(crypted, 5, 9)), StandardCharsets.US_ASCII);
		assertEquals("Plaintext", plain);
	}

	@Test
	public void jsonBuildsEncodesDecodesAndWalks() {
		JsonIo json = new JsonIo();
		json.reset();
		// The root object hangs under JSON_ID_ROOT. Every add_* call returns or takes the id of
		// the container it fills, and a null name means an array element.
		int root = json.add_object(JsonIo.JSON_ID_ROOT, null);
		json.add_string(root, "name", "Anna \"A\"\n");
		int list = json.add_array(root, "list");
		json.add_int(list, null, -7);
		// -1 is encoded as 4294967295, which is 2^32 - 1: the int's 32 bits read as unsigned.
		json.add_unsigned(list, null, -1);
		json.add_bool(root, "on", true);
		StringBuilder text = new StringBuilder();
		json.encode(text);
		// Quotes and the newline are escaped, and keys keep their insertion order.
		assertEquals("{\"name\":\"Anna \\\"A\\\"\\n\",\"list\":[-7,4294967295],\"on\":true}", text.toString());
		// Decoding its own output must succeed, and the escaped string must come back unescaped.
		assertTrue(json.decode(text.toString()));
		assertEquals("Anna \"A\"\n", json.get_string(json.get_object(JsonIo.JSON_ID_ROOT, null), "name"));

		// the sample in JsonIo's header comment
		assertTrue(json.decode("{ \"test\":{\"woop\":true,\"joe\":false,\"sub\":{\"blah\":4},\"list\":[1,2,\"3\"]} }"));
		int test = json.get_object(json.get_object(JsonIo.JSON_ID_ROOT, null), "test");
		// get_value returns a bool or number as its literal text.
		assertEquals("true", json.get_value(test, 0, "woop"));
		// get_string yields null for a member that is not a string.
		assertNull(json.get_string(test, "woop"));
		assertEquals("4", json.get_value(json.get_object(test, "sub"), 0, "blah"));
		// A missing key gives JSON_ID_NONE rather than an id.
		assertEquals(JsonIo.JSON_ID_NONE, json.get_object(test, "none"));
		text.setLength(0);
		json.encode(text);
		// Re-encoding the decoded sample drops all of the input's spacing.
		assertEquals("{\"test\":{\"woop\":true,\"joe\":false,\"sub\":{\"blah\":4},\"list\":[1,2,\"3\"]}}", text.toString());
	}

	@Test
	public void jsonRefusesMalformedText() {
		JsonIo json = new JsonIo();
		// In order: an unclosed object, a missing colon, a missing comma, an unquoted key, an
		// unclosed string, trailing text, and an unclosed array.
		for (String bad : new String[] { "{\"a\":\"1\"", "{\"a\" 1}", "[1 2]", "{a:1}", "[\"a", "{\"a\":1} x", "[1,2" })
			assertFalse(bad, json.decode(bad));
		// empty text, and an unquoted value as the first and only item, are accepted
		assertTrue(json.decode(" "));
		assertTrue(json.decode("42"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pendingNotificationPostsWithTheLoadedIconOrWithout() throws Exception {
		// A 6 x 4 all-red bitmap, so size and pixel colour prove the served image reached the
		// notification.
		Bitmap served = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
		served.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		served.compress(Bitmap.CompressFormat.PNG, 100, png);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/icon.png", exchange -> {
			// The length is sent up front, so the body is exactly the PNG bytes.
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Notification withIcon = notifyWithIcon(401, base + "/icon.png");
			Bitmap icon = ((BitmapDrawable)withIcon.getLargeIcon().loadDrawable(RuntimeEnvironment.getApplication())).getBitmap();
			assertEquals(6, icon.getWidth());
			assertEquals(4, icon.getHeight());
			assertEquals(Color.RED, icon.getPixel(0, 0));
			// "/missing.png" matches no context, so HttpServer answers 404. The notification is
			// still posted, but without a large icon.
			assertNull(notifyWithIcon(402, base + "/missing.png").getLargeIcon());
		} finally {
			server.stop(0);
		}
	}

	/** Hands a notification to PendingLocalNotification as its caller does; returns it once posted. */
	private static Notification notifyWithIcon(int id, String url) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingLocalNotification pending = new PendingLocalNotification();
		pending.id = id;
		// The builder already holds the small icon and the title; the icon load only adds the
		// large icon.
		pending.loadIconNotify(manager, new Notification.Builder(app, "calls").setSmallIcon(R.drawable.icon).setContentTitle("Carl Meyer"), url);
		// Waits at most 200 x 25 ms = 5 s for the post. Idling the main looper on each round lets
		// work queued there run.
		for (int i = 0; i < 200 && shadowOf(manager).getNotification(id) == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf(manager).getNotification(id);
	}

	@Test
	public void mainLayoutsSwallowTouchesWhileLockedAndPadInFullScreen() {
		Host.start();
		Activity frameActivity = Robolectric.buildActivity(Activity.class).setup().get();
		checkMainLayout(frameActivity, new MainFrameLayout(frameActivity));
		Activity linearActivity = Robolectric.buildActivity(Activity.class).setup().get();
		checkMainLayout(linearActivity, new MainLinearLayout(linearActivity));
	}

	/** layout as the caller's root, 30 px below the top, holding a button; then the proximity lock. */
	private static void checkMainLayout(Activity activity, ViewGroup layout) {
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		// A 30 px spacer, so the layout starts 30 px below the content's top.
		content.addView(new View(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 30));
		content.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		int[] clicks = { 0 };
		Button button = new Button(activity);
		button.setOnClickListener(v -> clicks[0]++);
		layout.addView(button);
		activity.setContentView(content);
		Host.idle();
		// The height before the lock, the baseline for the growth checked below.
		int height = layout.getHeight();
		// The activity's static padding equals the spacer's 30 px, so the padded layout should
		// grow by exactly that much.
		assertEquals(30, PhoneAndroidActivity.fullScreenPadding);

		// without a proximity sensor the lock comes at once: full screen, content padded, layout taller
		PhoneAndroidActivity.startProximitySensorForActivity(activity);
		Host.idle();
		assertEquals(30, content.getPaddingTop());
		// The lock pads the content top by 30 and the layout grows by the same 30 px.
		assertEquals(height + 30, layout.getHeight());
		// the first touch only unlocks; the next one reaches the button
		tap(layout);
		assertEquals(0, clicks[0]);
		tap(layout);
		assertEquals(1, clicks[0]);
		// Ends the lock before the second layout is checked on its own activity.
		PhoneAndroidActivity.stopProximitySensorForActivity(activity, true);
	}

	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		// (5, 5) lies inside the button that fills the layout's top-left corner. The down and up
		// share down time t, so they make one tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		Host.idle();
	}
}
