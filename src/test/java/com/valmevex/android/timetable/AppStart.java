package com.valmevex.android.timetable;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher does (README): StartActivity from its LAUNCHER intent, then each
 * activity it starts (on a first start, SettingsActivity saved as offered), prints the activity on top and writes target/screen.png of its screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity start = Robolectric.buildActivity(StartActivity.class, StartActivityTest.launcherIntent()).setup().get();
		Activity top = start;
		Intent next;
		while ((next = shadowOf(top).getNextStartedActivity()) != null && next.getComponent() != null) {
			top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
					next).setup().get();
			if (top instanceof SettingsActivity) {
				// A first start: Save keeps the offered language and type, as a person would.
				top.findViewById(R.id.settings_save).performClick();
				shadowOf(start).receiveResult(next, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
				top = start;
			}
		}
		System.out.println("Activity on top: " + top.getClass().getName());
		View screen = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to " + file.getAbsolutePath());
	}
}
