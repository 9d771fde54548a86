package com.pridebex.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (see README): runs the app from LauncherActivity under Robolectric, the host's
 * part done by Host and the engine played by EngineStandIn, then prints what the main screen shows
 * and writes a screenshot to target/main-screen.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private static final String[] TABS = { "CAMERA", "CONFIG", "LIST", "HOME", "PHONE", "DIR" };

	@Test
	public void start() throws IOException {
		PhoneAndroidActivity activity = Host.start();
		System.out.println("status line: " + text(activity.findViewById(R.id.statusline_text)) + " " + text(activity.findViewById(R.id.statusline_number)));
		ViewGroup pages = (ViewGroup)activity.findViewById(R.id.layout_app);
		for (int tab = 0; tab < pages.getChildCount(); tab++) {
			StringBuilder texts = new StringBuilder();
			collect(pages.getChildAt(tab), texts);
			System.out.println("tab " + TABS[tab] + ":" + texts);
		}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/main-screen.png");
	}

	private static String text(View view) {
		return ((TextView)view).getText().toString();
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView)view).getText().length() != 0)
			texts.append(" [").append(((TextView)view).getText()).append("]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				collect(((ViewGroup)view).getChildAt(i), texts);
	}
}
