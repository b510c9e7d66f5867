/*
 * Robolectric tests drive MainMenuActivity through an explicit intent and check what it shows,
 * what it writes to the "timetable_preferences" shared preferences, what it broadcasts and which
 * activities it starts. Each test seeds preferences or database rows, launches a fresh activity
 * with launch(), then clicks views or popup list rows. Where the activity posts its work, the test
 * idles the main looper before reading results from Robolectric shadows. setUp mounts external
 * storage for the backup and email tests, and the @After hook resets the database after every
 * test.
 */
package com.valmevex.android.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** MainMenuActivity, reached by an explicit intent (nothing in the app starts it). */
@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

	/**
	 * Both fields are set in setUp before each test; prefs is the file the activity reads, so
	 * values committed before launch() are already visible to onCreate.
	 */
	private Application context;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("timetable_preferences", Context.MODE_PRIVATE);
		// The backup, restore and email tests write and read files under the external storage
		// directory, and these checks rely on a mounted state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void closeDatabase() {
		// Runs after every test and reuses StartActivityTest's database reset, so rows added by
		// one test do not reach the next.
		StartActivityTest.resetDatabase();
	}

	/**
	 * setup() takes the activity through create, start and resume, so views, listeners and any
	 * launch-time dialog or counter update already exist when it returns.
	 */
	private MainMenuActivity launch() {
		return Robolectric.buildActivity(MainMenuActivity.class, new Intent(context, MainMenuActivity.class)).setup().get();
	}

	/**
	 * Returns the most recent popup opened anywhere in the application; callers use it right after
	 * the click that opens one, so it is that popup.
	 */
	private PopupWindow popup() {
		return shadowOf(context).getLatestPopupWindow();
	}

	/**
	 * A Robolectric ListView has no child views until populateItems lays them out, so without that
	 * call getChildAt(position) would be null; position is also passed as the row id.
	 */
	private void clickListItem(PopupWindow popup, int position) {
		ListView list = (ListView) popup.getContentView().findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private void assertRestarted(MainMenuActivity activity) {
		// Advances the main looper clock by 700 ms so the restart the activity posts after a pick
		// has run; the activity must then be finishing and must have started a new
		// MainMenuActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertTrue(activity.isFinishing());
		assertEquals(MainMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Scans every broadcast the application has sent during the test and returns true on the first
	 * one whose action is "actionTimetableChanged"; the count and order of broadcasts are not
	 * checked.
	 */
	private boolean sentTimetableChanged() {
		for (Intent i : shadowOf(context).getBroadcastIntents())
			if ("actionTimetableChanged".equals(i.getAction()))
				return true;
		return false;
	}

	@Test
	public void boardShowsTodayAndLessonsInChalkAndTouchOpensTimetable() {
		// First day 0 lines up the stored day columns with the Monday-based index computed below,
		// and seven days means every weekday, today included, has a column.
		prefs.edit().putInt("key_type", 1).putInt("preferences_number_of_days", 7).putInt("preferences_number_of_days_n", 7)
				.putInt("preferencies_first_day", 0).commit();
		Calendar calendar = Calendar.getInstance();
		// Worked example: Sunday has DAY_OF_WEEK 1, giving (1 + 5) % 7 = 6; Monday has 2, giving
		// 0.
		int today = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7; // 0 = Monday ... 6 = Sunday
		MyDatabaseHelper db = MyDatabaseHelper.getInstance(context);
		// A single hour spanning 00:00-23:59 makes hour 1 the current lesson at any time the test
		// runs.
		db.updateIdHours("TABLEHOURS", "1", "00:00", "23:59");
		int maths = (int) db.addSubject("MAT", "Maths");
		int music = (int) db.addSubject("MUS", "Music");
		// Row ids are day * 100 + 1, so day 3 hour 1 is "301"; only today's row gets Maths, and
		// every other day gets Music in room "R" + day, which is why slot 2 is expected to show
		// Music.
		for (int day = 0; day < 7; day++)
			db.updateIdTimeTable("TIMETABLE", String.valueOf(day * 100 + 1), day == today ? maths : music, "R" + day, "", "", 1);
		db.close();

		MainMenuActivity activity = launch();
		// widget_daynames is indexed by the raw DAY_OF_WEEK value (1 to 7), not by the
		// Monday-based index used for the rows.
		String dayName = context.getResources().getStringArray(R.array.widget_daynames)[calendar.get(Calendar.DAY_OF_WEEK)];
		assertEquals(dayName, ((TextView) activity.findViewById(R.id.main_menu_day)).getText().toString());
		// The date has no zero padding; for example 5 March is expected as "5. 3.".
		assertEquals(calendar.get(Calendar.DATE) + ". " + (calendar.get(Calendar.MONTH) + 1) + ".",
				((TextView) activity.findViewById(R.id.main_menu_date)).getText().toString());
		TextView lesson1 = (TextView) activity.findViewById(R.id.main_item_lesson_1);
		assertEquals("MAT - Maths", lesson1.getText().toString());
		assertEquals("00:00-23:59", ((TextView) activity.findViewById(R.id.main_item_time_1)).getText().toString());
		assertEquals("R" + today, ((TextView) activity.findViewById(R.id.main_item_room_1)).getText().toString());
		assertEquals("MUS - Music", ((TextView) activity.findViewById(R.id.main_item_lesson_2)).getText().toString());
		// The lesson text must use a typeface other than the default, and the clock view must hold
		// that very instance, since the check uses == rather than equals.
		Typeface chalk = lesson1.getTypeface();
		assertTrue(chalk != null && chalk != Typeface.DEFAULT);
		assertTrue(((TextView) activity.findViewById(R.id.main_menu_time)).getTypeface() == chalk);

		View widget = activity.findViewById(R.id.main_menu_widget);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart form a tap on the board, which must start
		// TimeTableActivity for a result with request code 8.
		widget.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		widget.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(TimeTableActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(8, started.requestCode);
	}

	@Test
	public void paneButtonsShowAndHideTheirPanes() {
		// The first backup and settings clicks make each pane visible, and clicking each button
		// again hides it; whether opening one pane hides the other is not checked.
		MainMenuActivity activity = launch();
		View backupItems = activity.findViewById(R.id.main_menu_backup_items);
		View settingsItems = activity.findViewById(R.id.main_menu_settings_items);
		activity.findViewById(R.id.main_menu_backup_fire).performClick();
		assertEquals(View.VISIBLE, backupItems.getVisibility());
		activity.findViewById(R.id.main_menu_settings_button).performClick();
		assertEquals(View.VISIBLE, settingsItems.getVisibility());
		activity.findViewById(R.id.main_menu_backup_fire).performClick();
		activity.findViewById(R.id.main_menu_settings_button).performClick();
		assertEquals(View.GONE, backupItems.getVisibility());
		assertEquals(View.GONE, settingsItems.getVisibility());
	}

	@Test
	public void typePopupStoresPickAndRestarts() {
		// Stored type 1 shows as checked row 0, and picking row 1 stores 2, so a list row is the
		// type minus one.
		prefs.edit().putInt("key_type", 1).commit();
		MainMenuActivity activity = launch();
		activity.findViewById(R.id.main_menu_settings_type).performClick();
		PopupWindow popup = popup();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(android.R.id.list);
		assertEquals(0, list.getCheckedItemPosition());
		clickListItem(popup, 1);
		assertEquals(2, prefs.getInt("key_type", 0));
		assertTrue(sentTimetableChanged());
		assertRestarted(activity);
		// The pick also dismisses the popup.
		assertFalse(popup.isShowing());
	}

	@Test
	public void languagePopupStoresPickAndRestarts() {
		MainMenuActivity activity = launch();
		activity.findViewById(R.id.main_menu_settings_lang).performClick();
		PopupWindow popup = popup();
		// Idling lets the popup's layout pass run, so the content width read below is measured
		// rather than 0.
		shadowOf(Looper.getMainLooper()).idle();
		// The list keeps popup_listview's own 240dp width instead of filling the screen.
		assertEquals(Math.round(240 * context.getResources().getDisplayMetrics().density), popup.getContentView().getWidth());
		// The row for German is the position of "de" in the app_locale array; if "de" were absent,
		// indexOf would give -1 and the click would fail.
		int german = java.util.Arrays.asList(context.getResources().getStringArray(R.array.app_locale)).indexOf("de");
		clickListItem(popup, german);
		assertEquals("de", prefs.getString("key_language", ""));
		assertTrue(sentTimetableChanged());
		assertRestarted(activity);
	}

	@Test
	public void boardBackgroundPopupShowsAndStoresTheBoard() {
		MainMenuActivity activity = launch();
		activity.findViewById(R.id.main_menu_settings_panel).performClick();
		ViewGroup items = (ViewGroup) popup().getContentView();
		// The background popup holds three choices; tapping the second must store 1 and switch the
		// layout to the green board at once.
		assertEquals(3, items.getChildCount());
		items.getChildAt(1).performClick();
		// The default of -5 makes a missing key fail the check instead of matching a stored value.
		assertEquals(1, prefs.getInt("preferences_menu_background", -5));
		assertEquals(R.drawable.greenboard, shadowOf(activity.findViewById(R.id.main_menu_layout).getBackground()).getCreatedFromResId());
		assertFalse(popup().isShowing());

		// A second launch must read the stored choice back and apply the same board.
		MainMenuActivity again = launch();
		assertEquals(R.drawable.greenboard, shadowOf(again.findViewById(R.id.main_menu_layout).getBackground()).getCreatedFromResId());
	}

	@Test
	public void infoPopupShowsInfo() {
		MainMenuActivity activity = launch();
		activity.findViewById(R.id.main_menu_settings_info).performClick();
		PopupWindow popup = popup();
		assertTrue(popup.isShowing());
		// The info popup is recognised only by containing the info_pro_link view.
		assertNotNull(popup.getContentView().findViewById(R.id.info_pro_link));
	}

	@Test
	public void backupThenRestoreBringsBackTheSettings() {
		// Distinct values are backed up here and then overwritten below, so only a real restore
		// can bring back 2, 6 and 50.
		prefs.edit().putInt("key_type", 2).putInt("preferences_number_of_days", 6).putInt("hours_time", 50).commit();
		MainMenuActivity activity = launch();
		activity.findViewById(R.id.main_menu_backup_backup).performClick();
		// The backup is written to valmevex/stt/table.bkp under the external storage directory and
		// is followed by a success toast.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "valmevex/stt/table.bkp").isFile());
		assertEquals(context.getString(R.string.backup_successful), ShadowToast.getTextOfLatestToast());

		prefs.edit().putInt("key_type", 1).putInt("preferences_number_of_days", 5).putInt("hours_time", 45).commit();
		activity.findViewById(R.id.main_menu_backup_restore).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Restore waits for confirmation; idling after the positive button lets the posted
		// restore, toast and broadcast run before the checks.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.restore_successful), ShadowToast.getTextOfLatestToast());
		assertEquals(2, prefs.getInt("key_type", 0));
		assertEquals(6, prefs.getInt("preferences_number_of_days", 0));
		assertEquals(50, prefs.getInt("hours_time", 0));
		assertTrue(sentTimetableChanged());
		// After a restore the activity starts a fresh MainMenuActivity, and no extra delay is
		// needed before checking this.
		assertEquals(MainMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void captureOpensTimetableToSaveAsPicture() {
		MainMenuActivity activity = launch();
		// Capture starts TimeTableActivity for a result with request code 9 and the int extra
		// "capture" set to 1.
		activity.findViewById(R.id.main_menu_backup_capture).performClick();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(TimeTableActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.intent.getIntExtra("capture", -1));
		assertEquals(9, started.requestCode);
	}

	@Test
	public void emailSendsTheBackupFile() {
		MainMenuActivity activity = launch();
		// Email wraps an ACTION_SEND of type "application/qtt" in a chooser; its stream must point
		// to valmevex/stt/table.qtt, and that file must already exist when the click returns.
		activity.findViewById(R.id.main_menu_backup_email).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/qtt", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(stream.getPath()).isFile());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "valmevex/stt/table.qtt").getPath(), stream.getPath());
	}

	@Test
	public void emailOfflineOffersNetworkSettings() {
		MainMenuActivity activity = launch();
		// The network is removed only after launch, so it is the email click that finds no active
		// network and shows a dialog; its positive button opens the wireless settings.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity.findViewById(R.id.main_menu_backup_email).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void rateDialogAfterSevenLaunchesAndThreeDays() {
		// A count of 6 before launch plus this launch reaches seven, and a first launch four days
		// ago passes the three-day mark, so the rate dialog shows at launch.
		prefs.edit().putLong("rate_launch_count", 6).putLong("rate_first_launch", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000)
				.commit();
		MainMenuActivity activity = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting stores rate_show as true and opens the store page for this package.
		assertTrue(prefs.getBoolean("rate_show", false));
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.valmevex.android.timetable"),
				shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void bannerStandInShowsNoAdAndOwnBannerOpensItsPage() {
		// The first launch keeps the banner hidden and raises the counter to 2.
		MainMenuActivity first = launch();
		assertEquals(View.GONE, first.findViewById(R.id.adIDView).getVisibility());
		assertEquals(2, prefs.getInt("preferences_key_ad_cout", 0));

		// The second launch shows the banner with an info toast; clicking it opens another app's
		// store page, hides the banner and stores today's date.
		MainMenuActivity second = launch();
		View banner = second.findViewById(R.id.adIDView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(context.getString(R.string.ad_banner_info), ShadowToast.getTextOfLatestToast());
		banner.performClick();
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.valmevex.android.geoquiz"),
				shadowOf(second).getNextStartedActivity().getData());
		assertEquals(View.GONE, banner.getVisibility());
		// The date is stored as day, month and year with the "dd.MM.yyyy" pattern, so single-digit
		// days and months get a leading zero.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), prefs.getString("key_ad_date", ""));
	}
}
