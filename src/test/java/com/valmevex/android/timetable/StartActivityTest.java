package com.valmevex.android.timetable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	static Intent launcherIntent() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	@Test
	public void launchWithStoredLanguageOpensTodaysBoard() {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("timetable_preferences", Context.MODE_PRIVATE).edit()
				.putString("key_language", "en").commit();
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launcherIntent()).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		String today = context.getResources().getStringArray(R.array.widget_daynames)[Calendar.getInstance()
				.get(Calendar.DAY_OF_WEEK)];
		assertEquals(today, ((TextView) main.findViewById(R.id.main_menu_day)).getText().toString());
	}
}
