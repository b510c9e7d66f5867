/*
 * Exercises TimeTableActivity, opened from MainActivity after StartActivity as on a real launch.
 * It covers the hour and lesson grids, switching between two weeks, and cell taps that start
 * LessonsActivity, HoursActivity and DaysActivity for results. It also covers the picker and edit
 * dialogs, the type, backup, restore, mail and share menus, capturing the week to images, and the
 * refresh broadcast. setUp resets the static database helper and stores English, so each launch
 * skips settings; closeDatabase drops the helper afterwards. Child activities' results are handed
 * back with receiveResult, and the main looper is idled after each action, because Robolectric
 * does neither on its own. Expected texts are read from the database through subject and hour
 * rather than written into the tests.
 */
package com.valmevex.android.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The timetable screen, opened from the main screen as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class TimeTableActivityTest {

	private Context context;
	private SharedPreferences prefs;
	/**
	 * Set by startMain; openTimetable and the capture test read the activity it started next from
	 * it.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		// Clears a helper left by an earlier test class as well, since the other class only resets
		// after its own tests.
		StartActivityTest.resetDatabase();
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("timetable_preferences", Context.MODE_PRIVATE);
		// With a stored language, StartActivity goes straight to MainActivity instead of settings.
		prefs.edit().putString("key_language", "en").commit();
		// Backup and capture write under the external storage directory, which must report as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The helper is a static singleton that outlives a test's application: each test opens its own. */
	@After
	public void closeDatabase() {
		db().close();
	}

	/** The app's start: StartActivity from the launcher, then the MainActivity it starts. */
	private MainActivity startMain() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class, StartActivityTest.launcherIntent()).setup().get();
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		return main;
	}

	/** Releases a touch on the main screen's timetable button and starts the activity it asks for. */
	private TimeTableActivity openTimetable() {
		// The button reacts to a released touch, so an ACTION_UP event at the view's origin is
		// dispatched instead of a click.
		startMain().findViewById(R.id.main_widget_button_tt)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		TimeTableActivity tt = Robolectric.buildActivity(TimeTableActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		// Lets work posted while the screen was created finish before the grids are read.
		idle();
		return tt;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MyDatabaseHelper db() {
		return MyDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	/** ISO week parity, as TimeTableActivity computes it: 1 shows the second table. */
	private static int oddWeek() {
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setMinimalDaysInFirstWeek(4);
		return c.get(Calendar.WEEK_OF_YEAR) % 2;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** abbr, name and colour of a subject. */
	private static String[] subject(int id) {
		Cursor c = db().getIdSubject(String.valueOf(id));
		c.moveToFirst();
		String[] s = { c.getString(c.getColumnIndex("abbr")), c.getString(c.getColumnIndex("name")),
				String.valueOf(c.getInt(c.getColumnIndex("color"))) };
		c.close();
		return s;
	}

	/** name, start and end of a lesson hour of week 1. */
	private static String[] hour(int id) {
		// TABLEHOURS holds week 1's hours; the second week's table is not read here.
		Cursor c = db().getIdHours("TABLEHOURS", String.valueOf(id));
		c.moveToFirst();
		String[] s = { c.getString(c.getColumnIndex("hourName")), c.getString(c.getColumnIndex("startTime")),
				c.getString(c.getColumnIndex("endTime")) };
		c.close();
		return s;
	}

	/**
	 * Assumes the grid is not scrolled, so the child index equals the adapter position; the
	 * position also serves as the item id.
	 */
	private static void click(GridView grid, int position) {
		grid.performItemClick(grid.getChildAt(position), position, position);
		idle();
	}

	private static void longClick(GridView grid, int position) {
		// There is no long-click counterpart to performItemClick, so the grid's listener is called
		// directly; the grid must have one.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
		idle();
	}

	/**
	 * The unchecked cast lets a caller assign the dialog to AlertDialog, TimeTablePickerDialog or
	 * DaysEditDialog; a wrong type throws ClassCastException at the assignment.
	 */
	private static <T> T latestDialog() {
		@SuppressWarnings("unchecked")
		T dialog = (T) ShadowDialog.getLatestDialog();
		return dialog;
	}

	/**
	 * getButton only returns a button once the dialog is showing.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private static void clickListItem(AlertDialog dialog, int item) {
		ListView list = dialog.getListView();
		list.performItemClick(list.getChildAt(item), item, item);
		idle();
	}

	private static String message(AlertDialog dialog) {
		// An AlertDialog shows its message in the view with android.R.id.message.
		return text(dialog.getWindow().getDecorView(), android.R.id.message);
	}

	private String lastBroadcast() {
		// Returns the action of the earliest broadcast recorded on the application (index 0);
		// throws if none was sent.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction();
	}

	@Test
	public void weekGridShowsHoursAndLessons() {
		// Id "102" is the cell at row + 2 (Tuesday's second lesson, as the picker text in the next
		// test shows); it gets subject 1.
		db().updateIdTimeTable("TIMETABLE", "102", 1, "A1", "", "", 1);
		TimeTableActivity tt = openTimetable();
		GridView hours = (GridView) tt.findViewById(R.id.gridview_hours);
		GridView lessons = (GridView) tt.findViewById(R.id.gridview_lessons);
		// Counts the week cell plus one item per lesson hour. The lesson grid uses the same count
		// as its number of columns: one day-name cell, then one cell per hour.
		int row = hours.getAdapter().getCount();

		Calendar now = Calendar.getInstance();
		assertEquals("W", text(hours.getChildAt(0), R.id.hour_item_num));
		// Calendar.MONTH is zero-based, hence the + 1; the date is shown as day.month. with the
		// year on its own line.
		assertEquals(now.get(Calendar.DATE) + "." + (now.get(Calendar.MONTH) + 1) + ".\n" + now.get(Calendar.YEAR),
				text(hours.getChildAt(0), R.id.hour_item_time));
		String[] hour = hour(2);
		assertEquals(hour[0], text(hours.getChildAt(2), R.id.hour_item_num));
		assertEquals(hour[1] + "\n" + hour[2], text(hours.getChildAt(2), R.id.hour_item_time));

		assertEquals(row, lessons.getNumColumns());
		assertEquals(row * 5, lessons.getChildCount());
		// The child at index row starts the second row, so it is Tuesday's day-name cell.
		assertEquals("Tue", text(lessons.getChildAt(row)));
		String[] subject = subject(1);
		assertEquals(subject[0], text(lessons.getChildAt(row + 2)));
		// A filled cell shows the subject's abbreviation on a background of the subject's colour.
		assertEquals(Integer.parseInt(subject[2]), ((ColorDrawable) lessons.getChildAt(row + 2).getBackground()).getColor());
		// An empty cell shows a single space, not an empty string.
		assertEquals(" ", text(lessons.getChildAt(row + 3)));
	}

	@Test
	public void twoWeeksShowTheCurrentParityAndSwitch() {
		// Type 2 is stored before the screen opens, so it builds both weeks.
		prefs.edit().putInt("key_type", 2).commit();
		TimeTableActivity tt = openTimetable();
		ViewFlipper flipper = (ViewFlipper) tt.findViewById(R.id.flipper);
		int odd = oddWeek();
		assertEquals(odd, flipper.getDisplayedChild());

		GridView shown = (GridView) tt.findViewById(odd == 1 ? R.id.gridview_hours2 : R.id.gridview_hours);
		// The default week letters are "O" for the odd table and "E" for the even one.
		assertEquals(odd == 1 ? "O" : "E", text(shown.getChildAt(0), R.id.hour_item_num));
		// Tapping the week cell flips to the other week; the menu item flips back.
		click(shown, 0);
		assertEquals(1 - odd, flipper.getDisplayedChild());
		assertTrue(shadowOf(tt).clickMenuItem(R.id.menu_week_switch));
		assertEquals(odd, flipper.getDisplayedChild());
	}

	@Test
	public void tappingAnEmptyCellAddsALesson() {
		TimeTableActivity tt = openTimetable();
		GridView lessons = (GridView) tt.findViewById(R.id.gridview_lessons);
		// Tuesday's second lesson, which is empty in a freshly seeded database.
		int position = lessons.getNumColumns() + 2;
		click(lessons, position);

		Intent intent = shadowOf(tt).getNextStartedActivityForResult().intent;
		assertEquals(LessonsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(position, intent.getIntExtra("lesson", -1));
		// number is the count of lesson hours, i.e. the columns minus the day-name column.
		assertEquals(lessons.getNumColumns() - 1, intent.getIntExtra("number", -1));
		assertEquals(1, intent.getIntExtra("week", -1));

		LessonsActivity lessonsActivity = Robolectric.buildActivity(LessonsActivity.class, intent).setup().get();
		// Saving with the defaults picks the first subject, which then shows in the tapped cell.
		lessonsActivity.findViewById(R.id.lesson_button_save).performClick();
		shadowOf(tt).receiveResult(intent, shadowOf(lessonsActivity).getResultCode(), shadowOf(lessonsActivity).getResultIntent());
		idle();
		assertEquals(subject(1)[0], text(lessons.getChildAt(position)));
		assertEquals("actionTimetableChanged", lastBroadcast());
	}

	@Test
	public void lessonDetailsOpenUpdateAndDelete() {
		// Fills the same cell with a class, a note and a teacher, which the picker dialog must
		// show.
		db().updateIdTimeTable("TIMETABLE", "102", 1, "A1", "bring book", "Smith", 1);
		TimeTableActivity tt = openTimetable();
		GridView lessons = (GridView) tt.findViewById(R.id.gridview_lessons);
		int position = lessons.getNumColumns() + 2;

		// A filled cell opens the picker dialog rather than LessonsActivity.
		click(lessons, position);
		TimeTablePickerDialog picker = latestDialog();
		View shown = picker.getWindow().getDecorView();
		String[] subject = subject(1);
		String[] hour = hour(2);
		assertEquals(subject[0] + " - " + subject[1], text(shown, R.id.timetable_picker_dialog_subject));
		assertEquals("Tuesday - 2.lesson", text(shown, R.id.timetable_picker_dialog_hour));
		assertEquals(hour[1] + " - " + hour[2], text(shown, R.id.timetable_picker_dialog_time));
		assertEquals("A1", text(shown, R.id.timetable_picker_dialog_class));
		assertEquals("bring book", text(shown, R.id.timetable_picker_dialog_note));
		assertEquals("Smith", text(shown, R.id.timetable_picker_dialog_teacher));

		press(picker, DialogInterface.BUTTON_POSITIVE);
		Intent update = shadowOf(tt).getNextStartedActivityForResult().intent;
		assertEquals(LessonsActivity.class.getName(), update.getComponent().getClassName());
		assertEquals(position, update.getIntExtra("lesson", -1));

		// Reopens the picker; Delete asks for confirmation, and Yes clears the lesson.
		click(lessons, position);
		press(picker, DialogInterface.BUTTON_NEUTRAL);
		press((AlertDialog) latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// Field 3 holds the value passed as the third argument of updateIdTimeTable: 1 when
		// filled, "0" after deletion.
		assertEquals("0", db().getStringTimeTable("TIMETABLE", "102")[3]);
		assertEquals(" ", text(lessons.getChildAt(position)));
		assertEquals("actionTimetableChanged", lastBroadcast());
	}

	@Test
	public void hourAndDayCellsStartTheirScreensWhoseResultsRebuildTheGrid() {
		TimeTableActivity tt = openTimetable();
		GridView hours = (GridView) tt.findViewById(R.id.gridview_hours);
		GridView lessons = (GridView) tt.findViewById(R.id.gridview_lessons);

		// Any hour item after the week cell opens HoursActivity with the current count of lesson
		// hours.
		click(hours, 3);
		Intent intent = shadowOf(tt).getNextStartedActivityForResult().intent;
		assertEquals(HoursActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(hours.getNumColumns() - 1, intent.getIntExtra("number", -1));
		assertEquals(1, intent.getIntExtra("week", -1));
		HoursActivity hoursActivity = Robolectric.buildActivity(HoursActivity.class, intent).setup().get();
		((SeekBar) hoursActivity.findViewById(R.id.seek)).setProgress(14);
		hoursActivity.findViewById(R.id.hour_button_save).performClick();
		shadowOf(tt).receiveResult(intent, shadowOf(hoursActivity).getResultCode(), shadowOf(hoursActivity).getResultIntent());
		idle();
		// The rebuilt grids are checked against seven: the week cell plus six lesson hours, so the
		// lesson grid has 7 columns and 5 × 7 cells.
		assertEquals(7, hours.getChildCount());
		assertEquals(hour(6)[0], text(hours.getChildAt(6), R.id.hour_item_num));
		assertEquals(7, lessons.getNumColumns());
		assertEquals(7 * 5, lessons.getChildCount());

		// With 7 columns, position 7 is Tuesday's day-name cell; day-name cells open DaysActivity.
		click(lessons, 7);
		intent = shadowOf(tt).getNextStartedActivityForResult().intent;
		assertEquals(DaysActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("week", -1));
		DaysActivity daysActivity = Robolectric.buildActivity(DaysActivity.class, intent).setup().get();
		// Item 1 of the days grid leaves six days, so a sixth row appears starting at 7 × 5 with
		// "Sat".
		click((GridView) daysActivity.findViewById(R.id.days_num_grid), 1);
		daysActivity.findViewById(R.id.days_button_back).performClick();
		shadowOf(tt).receiveResult(intent, shadowOf(daysActivity).getResultCode(), shadowOf(daysActivity).getResultIntent());
		idle();
		assertEquals(7 * 6, lessons.getChildCount());
		assertEquals("Sat", text(lessons.getChildAt(7 * 5)));
	}

	@Test
	public void longPressOnTheWeekCellEditsItsLetter() {
		TimeTableActivity tt = openTimetable();
		GridView hours = (GridView) tt.findViewById(R.id.gridview_hours);
		longClick(hours, 0);
		DaysEditDialog dialog = latestDialog();
		assertEquals("W", dialog.getEdit());
		// Only the first character is kept, so "AB" is stored and shown as "A".
		dialog.setEdit("AB");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("A", db().loadWeekLetters()[0]);
		assertEquals("A", text(hours.getChildAt(0), R.id.hour_item_num));
	}

	@Test
	public void typeMenuStoresTheTypeAndRestartsTheScreen() {
		TimeTableActivity tt = openTimetable();
		assertTrue(shadowOf(tt).clickMenuItem(R.id.menu_type));
		// List item 1 stores type 2, the item index plus one.
		clickListItem((AlertDialog) latestDialog(), 1);
		assertEquals(2, prefs.getInt("key_type", 1));
		// A new type takes effect by finishing the screen and starting it again.
		assertTrue(tt.isFinishing());
		assertEquals(TimeTableActivity.class.getName(), shadowOf(tt).getNextStartedActivity().getComponent().getClassName());
		assertEquals("actionTimetableChanged", lastBroadcast());
	}

	@Test
	public void backupMenuSavesRestoresAndMails() {
		db().updateIdTimeTable("TIMETABLE", "102", 1, "A1", "", "", 1);
		TimeTableActivity tt = openTimetable();
		// Backup, restore and mail all use this folder under external storage.
		File folder = new File(Environment.getExternalStorageDirectory(), "valmevex/stt");
		assertTrue(shadowOf(tt).clickMenuItem(R.id.menu_backup_restore));
		clickListItem((AlertDialog) latestDialog(), 0);
		assertEquals(context.getString(R.string.backup_successful), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(folder, "table.bkp").isFile());

		// Clears the cell, so that only the restore can bring its subject back.
		db().updateIdTimeTable("TIMETABLE", "102", 0, " ", " ", " ", 0);
		shadowOf(tt).clickMenuItem(R.id.menu_backup_restore);
		clickListItem((AlertDialog) latestDialog(), 1);
		// Restore asks for confirmation before replacing the database.
		press((AlertDialog) latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(context.getString(R.string.restore_successful), ShadowToast.getTextOfLatestToast());
		assertEquals("1", db().getStringTimeTable("TIMETABLE", "102")[3]);
		Intent restarted = shadowOf(tt).getNextStartedActivity();
		assertEquals(TimeTableActivity.class.getName(), restarted.getComponent().getClassName());

		// The restarted screen is built to reach the mail item.
		tt = Robolectric.buildActivity(TimeTableActivity.class, restarted).setup().get();
		shadowOf(tt).clickMenuItem(R.id.menu_backup_restore);
		clickListItem((AlertDialog) latestDialog(), 2);
		Intent chooser = shadowOf(tt).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The same type StartActivity accepts for an opened attachment.
		assertEquals("application/qtt", mail.getType());
		assertEquals(Uri.fromFile(new File(folder, "table.qtt")), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(new File(folder, "table.qtt").isFile());
	}

	@Test
	public void shareOnlineStartsShareBackupWhenOnlineAndWarnsWhenNot() {
		TimeTableActivity tt = openTimetable();
		shadowOf(tt).clickMenuItem(R.id.menu_backup_restore);
		// Item 3 is sharing online; by default Robolectric reports an active network.
		clickListItem((AlertDialog) latestDialog(), 3);
		assertEquals(ShareBackupActivity.class.getName(), shadowOf(tt).getNextStartedActivity().getComponent().getClassName());

		// With no active network the screen shows a dialog instead of starting anything.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(tt).clickMenuItem(R.id.menu_backup_restore);
		clickListItem((AlertDialog) latestDialog(), 3);
		assertNull(shadowOf(tt).getNextStartedActivity());
		AlertDialog noConnection = latestDialog();
		assertTrue(noConnection.isShowing());
		assertEquals(context.getString(R.string.no_connection), message(noConnection));
	}

	/** The picture CaptureActivity shows as image n; saved gets the file it names. */
	private static Bitmap shownPicture(CaptureActivity capture, int n, File[] saved) {
		// The filename view names a path relative to the external storage root; the file must be
		// non-empty and its picture visible.
		String name = text(capture.findViewById(n == 1 ? R.id.capture_filename1 : R.id.capture_filename2));
		saved[n - 1] = new File(Environment.getExternalStorageDirectory(), name);
		assertTrue(saved[n - 1].length() > 0);
		ImageView image = (ImageView) capture.findViewById(n == 1 ? R.id.capture_image1 : R.id.capture_image2);
		assertEquals(View.VISIBLE, image.getVisibility());
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	@Test
	public void captureFromTheMenuSavesShowsAndSendsTheWeek() {
		TimeTableActivity tt = openTimetable();
		assertTrue(shadowOf(tt).clickMenuItem(R.id.menu_capture));
		assertEquals(context.getString(R.string.capture_toast), ShadowToast.getTextOfLatestToast());
		// The capture starts after a delay; moving the clock 1500 ms runs it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent capture = shadowOf(tt).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
		// keyTypeWeek 1 means one week, so only the first picture is shown.
		assertEquals(1, capture.getIntExtra("keyTypeWeek", -1));

		CaptureActivity captureActivity = Robolectric.buildActivity(CaptureActivity.class, capture).setup().get();
		File[] saved = new File[2];
		// the picture shown is decoded from the file saved (full size in one-week mode)
		assertEquals(TimeTableActivity.getCaptureTable(1).getWidth(), shownPicture(captureActivity, 1, saved).getWidth());
		assertEquals(View.GONE, captureActivity.findViewById(R.id.capture_image2).getVisibility());

		captureActivity.findViewById(R.id.capture_button_send).performClick();
		Intent send = shadowOf(captureActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(saved[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Cancelled after a capture from the menu, the timetable stays open; after a capture from
		// the main screen it closes.
		shadowOf(tt).receiveResult(capture, Activity.RESULT_CANCELED, null);
		assertFalse(tt.isFinishing());
	}

	/** Native graphics, as the README's start runs: the pictures show what the grid draws. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void captureFromTheMainScreenSavesBothWeeksSendsThemAndCloses() {
		prefs.edit().putInt("key_type", 2).commit();
		startMain();
		int green = Color.rgb(0x4C, 0xAF, 0x50);
		// Gives subject 1 a known colour to find in the saved picture.
		db().updateIdSubject("1", green);
		db().updateIdTimeTable("TIMETABLE", "1", 1, "", "", "", 1);
		main.findViewById(R.id.main_picture).performClick();
		TimeTableActivity tt = Robolectric.buildActivity(TimeTableActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		// Opening from the main screen's picture button captures on its own after a delay; 2500 ms
		// covers it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		Intent capture = shadowOf(tt).getNextStartedActivityForResult().intent;
		assertEquals(2, capture.getIntExtra("keyTypeWeek", -1));

		CaptureActivity captureActivity = Robolectric.buildActivity(CaptureActivity.class, capture).setup().get();
		File[] saved = new File[2];
		// two-week mode decodes at half size
		assertEquals(TimeTableActivity.getCaptureTable(1).getWidth() / 2, shownPicture(captureActivity, 1, saved).getWidth());
		assertEquals(TimeTableActivity.getCaptureTable(2).getWidth() / 2, shownPicture(captureActivity, 2, saved).getWidth());
		// timetable_1.jpg shows Monday's first lesson in its subject's green, above its abbreviation
		assertEquals("timetable_1.jpg", saved[0].getName());
		GridView grid = (GridView) tt.findViewById(R.id.gridview_lessons);
		View cell = grid.getChildAt(1);
		// Samples the centre of Monday's first lesson, 4 px below its top, offset by the grid's
		// top, so activity coordinates map onto the picture.
		int pixel = BitmapFactory.decodeFile(saved[0].getPath()).getPixel(cell.getLeft() + cell.getWidth() / 2,
				grid.getTop() + cell.getTop() + 4);
		// A tolerance of 24 per channel allows for JPEG compression.
		assertTrue(Math.abs(Color.red(pixel) - Color.red(green)) < 24 && Math.abs(Color.green(pixel) - Color.green(green)) < 24
				&& Math.abs(Color.blue(pixel) - Color.blue(green)) < 24);

		captureActivity.findViewById(R.id.capture_button_send).performClick();
		Intent send = shadowOf(captureActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Two weeks are sent together as a list of both file Uris, in order.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(Arrays.asList(Uri.fromFile(saved[0]), Uri.fromFile(saved[1])),
				send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		shadowOf(tt).receiveResult(capture, Activity.RESULT_CANCELED, null);
		assertTrue(tt.isFinishing());
	}

	/** On a screen over 900 px, the most lessons a day: 3-letter abbreviations stay at 10 dp or more, day names fit. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void threeLetterAbbreviationsStayReadableAndDayNamesFitFromFiveToTwelveLessons() {
		startMain();
		// The loop below runs up to this maximum.
		assertEquals(12, TimeTableUtility.MAX_HOURS);
		// Monday's first lesson gets subject 2, whose 3-letter abbreviation is measured.
		db().updateIdTimeTable("TIMETABLE", "1", 2, "", "", "", 1);
		float density = context.getResources().getDisplayMetrics().density;
		for (int lessons = 5; lessons <= 12; lessons++) {
			// The day-name check below steps by lessons + 1, so each row must then have that many
			// cells.
			db().updateIdColorHours("COLORHOURS", lessons, Color.GRAY);
			// visible() lays the views out, so widths and text sizes are real; xhdpi has density
			// 2, so 20 px of text is 10 dp.
			TimeTableActivity tt = Robolectric.buildActivity(TimeTableActivity.class).setup().visible().get();
			GridView grid = (GridView) tt.findViewById(R.id.gridview_lessons);
			TextView abbr = (TextView) grid.getChildAt(1);
			assertEquals(subject(2)[0], text(abbr));
			assertEquals(3, text(abbr).length());
			assertTrue(lessons + " lessons", abbr.getTextSize() / density >= 10);
			// Day-name cells sit at 0, lessons + 1, 2 × (lessons + 1), and so on, one per row.
			for (int day = 0; day < grid.getChildCount(); day += lessons + 1) {
				TextView name = (TextView) grid.getChildAt(day);
				assertTrue(text(name), name.getPaint().measureText(text(name)) <= name.getWidth());
			}
		}
	}

	@Test
	public void alarmRefreshBroadcastRefreshesBothLessonGrids() {
		TimeTableActivity tt = openTimetable();
		GridView lessons = (GridView) tt.findViewById(R.id.gridview_lessons);
		GridView lessons2 = (GridView) tt.findViewById(R.id.gridview_lessons2);
		// Changes both weeks' tables after the grids are built, so only a reload can show the new
		// subjects.
		db().updateIdTimeTable("TIMETABLE", "1", 2, "", "", "", 1);
		db().updateIdTimeTable("TIMETABLE_N", "1", 3, "", "", "", 1);
		context.sendBroadcast(new Intent("alarm_refresh_tt"));
		idle();
		// getView reads what the adapter now holds without waiting for a layout pass.
		assertEquals(subject(2)[0], text(lessons.getAdapter().getView(1, null, lessons)));
		assertEquals(subject(3)[0], text(lessons2.getAdapter().getView(1, null, lessons2)));
	}

	// Faults a run showed.

	@Test
	public void deleteAsksAboutTheTappedLessonAfterAnotherDialog() {
		// Tuesday's first two lessons get subjects 1 and 2.
		db().updateIdTimeTable("TIMETABLE", "101", 1, "", "", "", 1);
		db().updateIdTimeTable("TIMETABLE", "102", 2, "", "", "", 1);
		TimeTableActivity tt = openTimetable();
		GridView lessons = (GridView) tt.findViewById(R.id.gridview_lessons);
		int row = lessons.getNumColumns();
		// Deletes the first lesson, then opens and cancels the type dialog before tapping the
		// second lesson.
		click(lessons, row + 1);
		press((AlertDialog) latestDialog(), DialogInterface.BUTTON_NEUTRAL);
		press((AlertDialog) latestDialog(), DialogInterface.BUTTON_POSITIVE);
		shadowOf(tt).clickMenuItem(R.id.menu_type);
		press((AlertDialog) latestDialog(), DialogInterface.BUTTON_NEGATIVE);

		click(lessons, row + 2);
		press((AlertDialog) latestDialog(), DialogInterface.BUTTON_NEUTRAL);
		// The confirmation must name the second lesson's subject.
		assertTrue(message((AlertDialog) latestDialog()).contains(subject(2)[1]));
	}

	@Test
	public void closingThePickerOutsideStartsNothing() {
		db().updateIdTimeTable("TIMETABLE", "102", 1, "", "", "", 1);
		TimeTableActivity tt = openTimetable();
		GridView lessons = (GridView) tt.findViewById(R.id.gridview_lessons);
		int position = lessons.getNumColumns() + 2;
		click(lessons, position);
		TimeTablePickerDialog picker = latestDialog();
		press(picker, DialogInterface.BUTTON_POSITIVE);
		// getNextStartedActivity removes the intent it returns, so the check below only sees
		// activities started afterwards.
		assertNotNull(shadowOf(tt).getNextStartedActivity());

		click(lessons, position);
		// A touch outside the dialog dismisses it without pressing any button.
		picker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		idle();
		assertFalse(picker.isShowing());
		assertNull(shadowOf(tt).getNextStartedActivity());
	}

	@Test
	public void weekLetterDialogShowsTheLetterOfTheWeekPressed() {
		prefs.edit().putInt("key_type", 2).commit();
		TimeTableActivity tt = openTimetable();
		int odd = oddWeek();
		GridView shown = (GridView) tt.findViewById(odd == 1 ? R.id.gridview_hours2 : R.id.gridview_hours);
		GridView other = (GridView) tt.findViewById(odd == 1 ? R.id.gridview_hours : R.id.gridview_hours2);
		longClick(shown, 0);
		DaysEditDialog dialog = latestDialog();
		dialog.setEdit("X");
		press(dialog, DialogInterface.BUTTON_POSITIVE);

		// Flips to the other week; its week cell must still show its own default letter.
		click(shown, 0);
		longClick(other, 0);
		assertEquals(odd == 1 ? "E" : "O", ((DaysEditDialog) latestDialog()).getEdit());
	}

	@Test
	public void backupCarriesTheDayCountChangedAfterAnEarlierBackup() {
		TimeTableActivity tt = openTimetable();
		shadowOf(tt).clickMenuItem(R.id.menu_backup_restore);
		clickListItem((AlertDialog) latestDialog(), 0);

		// Position 0 is Monday's day-name cell, which opens DaysActivity; item 1 there leaves six
		// days.
		click((GridView) tt.findViewById(R.id.gridview_lessons), 0);
		Intent intent = shadowOf(tt).getNextStartedActivityForResult().intent;
		DaysActivity daysActivity = Robolectric.buildActivity(DaysActivity.class, intent).setup().get();
		click((GridView) daysActivity.findViewById(R.id.days_num_grid), 1);
		daysActivity.findViewById(R.id.days_button_back).performClick();
		shadowOf(tt).receiveResult(intent, shadowOf(daysActivity).getResultCode(), shadowOf(daysActivity).getResultIntent());

		shadowOf(tt).clickMenuItem(R.id.menu_backup_restore);
		clickListItem((AlertDialog) latestDialog(), 0);
		SQLiteDatabase backup = SQLiteDatabase.openDatabase(
				new File(Environment.getExternalStorageDirectory(), "valmevex/stt/table.bkp").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// The second backup must hold the new day count, 6, rather than the count stored by the
		// first backup.
		Cursor c = backup.rawQuery("SELECT day_number FROM SHAREDPREFERENCIES WHERE id = ?", new String[] { "1" });
		c.moveToFirst();
		assertEquals(6, c.getInt(0));
		c.close();
		backup.close();
	}
}
