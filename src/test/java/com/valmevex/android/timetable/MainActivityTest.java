/*
 * Tests MainActivity as reached through StartActivity: the home board, its tabs and Back handling,
 * the settings that write shared preferences and restart the screen, the data tab's permission,
 * backup, restore, picture and e-mail actions, the info links, and the rate dialog. openMain
 * stores a language if none is set, launches StartActivity and builds the MainActivity it started.
 * restart does the same for any activity that started MainActivity again, and the settings and
 * restore tests call it after each change. Preference access and the launcher intent come from
 * StartActivityTest, and the database is reset after every test. Clicks and dialog answers idle
 * the main looper so posted work is done before the assertions.
 */
package com.valmevex.android.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Both fields are created fresh for each test instance, from the application.
	 */
	private final SharedPreferences preferences = StartActivityTest.preferences();

	@After
	public void closeDatabase() {
		StartActivityTest.resetDatabase();
	}

	/** Starts the app from the launcher with a stored language and opens the MainActivity it starts. */
	private MainActivity openMain() {
		// A language is stored only when none is set, so a stored choice is kept.
		if ("".equals(preferences.getString("key_language", "")))
			preferences.edit().putString("key_language", "en").commit();
		StartActivity start = Robolectric.buildActivity(StartActivity.class, StartActivityTest.launcherIntent()).setup().get();
		return restart(start);
	}

	/** The MainActivity that the activity started last (a restart). */
	private MainActivity restart(Activity activity) {
		// getNextStartedActivity consumes the intent, so each started activity can be read only
		// once.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Presses a button of the dialog fragment shown under tag. */
	private static void answer(MainActivity main, String tag, int button) {
		// The dialog is found by its fragment tag; a missing tag gives null and the click below
		// fails.
		DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog) fragment.getDialog()).getButton(button).performClick();
		idle();
	}

	/**
	 * Scans every broadcast sent so far, not just the last one, for actionTimetableChanged.
	 */
	private boolean broadcastSent() {
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("actionTimetableChanged".equals(intent.getAction()))
				return true;
		return false;
	}

	/** Today's board from a lesson in the database; the missing next lesson shows "---" as its time. */
	@Test
	public void boardShowsTodaysLesson() {
		// Seven days in both weeks, so today is on the board whatever weekday the test runs.
		preferences.edit().putString("key_language", "en").putInt("preferences_number_of_days", 7)
				.putInt("preferences_number_of_days_n", 7).commit();
		StartActivity start = Robolectric.buildActivity(StartActivity.class, StartActivityTest.launcherIntent()).setup().get();
		MyDatabaseHelper db = MyDatabaseHelper.getInstance(context);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Adding 5 mod 7 maps Monday (2) to 0
		// and Sunday (1) to 6.
		int day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // 0 = Monday ... 6 = Sunday
		// Hour 1 spans the whole day, so the lesson is current at any time the test runs.
		db.updateIdHours("TABLEHOURS", "1", "00:00", "23:59");
		// The cell id is day * 100 + hour: Wednesday (day 2), hour 1 is "201". Subject 1 is
		// expected to show as "MAT - Mathematics".
		db.updateIdTimeTable("TIMETABLE", String.valueOf(day * 100 + 1), 1, "R12", "", "", 1);

		// The database is filled after StartActivity is built but before MainActivity, so the
		// board reads the new rows.
		MainActivity main = restart(start);
		assertEquals("MAT - Mathematics", text(main, R.id.main_item_lesson_1));
		assertEquals("00:00-23:59", text(main, R.id.main_item_time_1));
		assertEquals("R12", text(main, R.id.main_item_room_1));
		assertEquals("---", text(main, R.id.main_item_time_2));
		assertFalse(shown(main, R.id.main_item_room_2));
		// The date is expected as day, dot, space, one-based month, dot, with no padding.
		assertEquals(Calendar.getInstance().get(Calendar.DATE) + ". " + (Calendar.getInstance().get(Calendar.MONTH) + 1) + ".",
				text(main, R.id.main_menu_date));
	}

	/** Tabs: each shows its page; Back returns to the timetable, then leaves. */
	@Test
	public void tabsAndBack() {
		MainActivity main = openMain();
		assertTrue(shown(main, R.id.main_widget_part));
		click(main, R.id.main_settings);
		assertTrue(shown(main, R.id.main_subpart_settings));
		click(main, R.id.main_info);
		assertTrue(shown(main, R.id.main_subpart_info));
		assertFalse(shown(main, R.id.main_widget_part));
		// Back is sent as a down and an up event. The first pair leaves a tab for the board
		// without finishing, and the second pair finishes.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(shown(main, R.id.main_widget_part));
		assertFalse(shown(main, R.id.main_subpart_info));
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	/** Settings tab: language, days, first day and type are stored, broadcast, and the screen restarts. */
	@Test
	public void settingsTabStoresChoices() {
		MainActivity main = openMain();
		click(main, R.id.main_settings);
		((Spinner) main.findViewById(R.id.main_timetable_language_spinner)).setSelection(1);
		idle();
		assertEquals("sk", preferences.getString("key_language", ""));
		assertEquals("sk", Locale.getDefault().getLanguage());
		assertTrue(broadcastSent());
		assertTrue(main.isFinishing());

		main = restart(main);
		// Radio 6 writes the same day count for both weeks.
		click(main, R.id.main_timetable_numdays_radio_6);
		assertEquals(6, preferences.getInt("preferences_number_of_days", 0));
		assertEquals(6, preferences.getInt("preferences_number_of_days_n", 0));

		main = restart(main);
		assertTrue(((android.widget.RadioButton) main.findViewById(R.id.main_timetable_numdays_radio_6)).isChecked());
		((Spinner) main.findViewById(R.id.main_timetable_days_spinner2)).setSelection(6);
		idle();
		assertEquals(6, preferences.getInt("preferencies_first_day", 0));

		main = restart(main);
		click(main, R.id.main_timetable_type_radio_two);
		assertEquals(2, preferences.getInt("key_type", 0));
		main = restart(main);
		// After the last restart, the screen shows the stored choices again: language position 1
		// and the two-week type.
		assertEquals(1, ((Spinner) main.findViewById(R.id.main_timetable_language_spinner)).getSelectedItemPosition());
		assertTrue(((android.widget.RadioButton) main.findViewById(R.id.main_timetable_type_radio_two)).isChecked());
	}

	/** Data tab with the storage permission denied: the tab stays closed. */
	@Test
	public void dataTabDenied() {
		MainActivity main = openMain();
		click(main, R.id.main_data);
		// Opening the data tab first requests WRITE_EXTERNAL_STORAGE. The denial is delivered by
		// hand with request code 0.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		main.onRequestPermissionsResult(0, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertFalse(shown(main, R.id.main_subpart_data));
		assertTrue(shown(main, R.id.main_widget_part));
	}

	/** Data tab: backup carries the settings in table.bkp, restore brings them back; picture and e-mail start their intents. */
	@Test
	public void dataTabBackupRestorePictureEmail() {
		// Mounted storage and a granted permission let the data tab open with no request.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// These values go into the backup. Each is changed after the backup, so the restore can be
		// seen bringing it back.
		preferences.edit().putInt("preferences_number_of_days", 6).putInt("preferencies_first_day", 3)
				.putInt("hours_time", 50).commit();
		MainActivity main = openMain();
		click(main, R.id.main_data);
		assertTrue(shown(main, R.id.main_subpart_data));

		click(main, R.id.main_backup);
		answer(main, "fragment_backup", DialogInterface.BUTTON_POSITIVE);
		File folder = new File(Environment.getExternalStorageDirectory(), "valmevex/stt");
		assertTrue(new File(folder, "table.bkp").exists());
		// loadDaysNumber(1) is expected to give the 6 days set above.
		assertEquals(6, MyDatabaseHelper.getInstance(context).loadDaysNumber(1));

		preferences.edit().putInt("preferences_number_of_days", 5).putInt("preferencies_first_day", 0)
				.putInt("hours_time", 45).commit();
		click(main, R.id.main_restore);
		answer(main, "fragment_restore", DialogInterface.BUTTON_POSITIVE);
		assertEquals(6, preferences.getInt("preferences_number_of_days", 0));
		assertEquals(3, preferences.getInt("preferencies_first_day", 0));
		assertEquals(50, preferences.getInt("hours_time", 0));
		// Restore starts MainActivity again, which is picked up here.
		main = restart(main);

		click(main, R.id.main_data);
		click(main, R.id.main_picture);
		Intent picture = shadowOf(main).getNextStartedActivity();
		assertEquals(TimeTableActivity.class.getName(), picture.getComponent().getClassName());
		// The picture button opens TimeTableActivity with capture=1.
		assertEquals(1, picture.getIntExtra("capture", -1));

		click(main, R.id.main_email);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// E-mail wraps an ACTION_SEND in a chooser. Its stream is a file URI for table.qtt in the
		// backup folder, and the file exists by the time it is sent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(folder, "table.qtt")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(new File(folder, "table.qtt").exists());
	}

	/** E-mail offline: the no-connection dialog instead of a chooser. */
	@Test
	public void emailOffline() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity main = openMain();
		// The network is removed after openMain and before the e-mail tap. The tap then starts
		// nothing and shows the no-connection dialog, whose positive button opens wireless
		// settings.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(main, R.id.main_data);
		click(main, R.id.main_email);
		assertNull(shadowOf(main).getNextStartedActivity());
		answer(main, "fragment_no_connection", DialogInterface.BUTTON_POSITIVE);
		assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	/** Info tab links; the timetable opened from the board and its return, where the interstitial stand-in shows nothing. */
	@Test
	public void infoLinksAndInterstitial() {
		MainActivity main = openMain();
		click(main, R.id.main_info);
		click(main, R.id.info_pro_link);
		Intent pro = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pro.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.valmevex.android.timetablepro", pro.getDataString());
		click(main, R.id.info_facebook_link);
		assertEquals("http://social.example/pages/timetable", shadowOf(main).getNextStartedActivity().getDataString());

		// The board's timetable button is driven by a raw ACTION_UP touch event at (0, 0), not by
		// performClick.
		main.findViewById(R.id.main_widget_button_tt).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Intent timetable = shadowOf(main).getNextStartedActivity();
		assertEquals(TimeTableActivity.class.getName(), timetable.getComponent().getClassName());
		shadowOf(main).receiveResult(timetable, Activity.RESULT_OK, null);
		idle();
		// A RESULT_OK return from the timetable starts nothing further and leaves MainActivity
		// open.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
	}

	/** The rate dialog after 7 launches and 3 days: Rate opens the store page and stops it; Later keeps it coming. */
	@Test
	public void rateDialog() {
		// Count 5 and a first launch one millisecond more than three days back: the first openMain
		// raises the count to 6 with no dialog, and the second reaches 7 and shows it.
		preferences.edit().putLong("rate_launch_count", 5)
				.putLong("rate_first_launch", System.currentTimeMillis() - 259200001L).commit();
		MainActivity main = openMain();
		assertNull(main.getSupportFragmentManager().findFragmentByTag("fragment_rate"));

		main = openMain();
		assertEquals(7, preferences.getLong("rate_launch_count", 0));
		// The neutral answer leaves rate_show false, so the next launch shows the dialog again.
		answer(main, "fragment_rate", DialogInterface.BUTTON_NEUTRAL);
		assertFalse(preferences.getBoolean("rate_show", false));

		main = openMain();
		// Positive opens the store page and sets rate_show true, after which the dialog no longer
		// appears.
		answer(main, "fragment_rate", DialogInterface.BUTTON_POSITIVE);
		assertTrue(preferences.getBoolean("rate_show", false));
		assertEquals("https://play.google.com/store/apps/details?id=com.valmevex.android.timetable",
				shadowOf(main).getNextStartedActivity().getDataString());
		main = openMain();
		assertNull(main.getSupportFragmentManager().findFragmentByTag("fragment_rate"));
	}

	/** No on the rate dialog stops it without opening the store. */
	@Test
	public void rateDialogNo() {
		// Count 6 means this first launch already reaches 7 and shows the dialog.
		preferences.edit().putLong("rate_launch_count", 6)
				.putLong("rate_first_launch", System.currentTimeMillis() - 259200001L).commit();
		MainActivity main = openMain();
		// The negative answer sets rate_show true without starting any activity.
		answer(main, "fragment_rate", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(preferences.getBoolean("rate_show", false));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
