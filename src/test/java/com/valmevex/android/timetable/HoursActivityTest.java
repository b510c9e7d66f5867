/*
 * Robolectric tests of HoursActivity, opened the way the timetable opens it: a tap on the first
 * lesson cell of the hours header, with the start intent captured so the result can be handed back
 * to the same TimeTableActivity. The tests drive the lesson-count SeekBar, the colour gallery and
 * its picker, the label rename dialog and the start/end time picker. They then check the result
 * intent, the TABLEHOURS and COLORHOURS rows read back through the helper, the broadcasts sent,
 * and what the grids on both screens show. The helper is a shared singleton: the instance
 * initialiser resets it before db is fetched, and each test closes it afterwards.
 */
package com.valmevex.android.timetable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** HoursActivity as TimeTableActivity opens it: a tap on a lesson cell of the hours header. */
@RunWith(RobolectricTestRunner.class)
public class HoursActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	{
		// The helper is a singleton: one left open by another test holds that test's screen and files.
		StartActivityTest.resetDatabase();
	}
	/**
	 * Declared after the reset block, so field initialisation order fetches the helper only after
	 * the reset.
	 */
	private final MyDatabaseHelper db = MyDatabaseHelper.getInstance(context);
	private TimeTableActivity timetable;
	/**
	 * Kept so that timetableHeader, and the reopening test, can reply to the request that started
	 * HoursActivity.
	 */
	private Intent hoursIntent;

	@After
	public void closeDatabase() {
		db.close();
	}

	/** Opens the timetable as MainActivity does and taps the header's first lesson cell. */
	private HoursActivity openHours() {
		timetable = Robolectric.buildActivity(TimeTableActivity.class, new Intent(context, TimeTableActivity.class))
				.setup().get();
		shadowOf(getMainLooper()).idle();
		GridView header = (GridView) timetable.findViewById(R.id.gridview_hours);
		// Header position 0 is the day column, so position 1 is the first lesson.
		header.performItemClick(header.getChildAt(1), 1, 1);
		// The start is only captured; HoursActivity is then built from this intent by hand.
		hoursIntent = shadowOf(timetable).getNextStartedActivityForResult().intent;
		HoursActivity hours = Robolectric.buildActivity(HoursActivity.class, hoursIntent).setup().get();
		shadowOf(getMainLooper()).idle();
		return hours;
	}

	private static GridView grid(Activity activity, int id) {
		return (GridView) activity.findViewById(id);
	}

	private void tap(GridView grid, int position) {
		grid.performItemClick(grid.getChildAt(position), position, position);
		// Idling lets dialogs and redraws posted by the click appear before the next assertion.
		shadowOf(getMainLooper()).idle();
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** The hours header of the timetable after the result of HoursActivity came back. */
	private GridView timetableHeader(Activity hours) {
		// Delivers HoursActivity's result to the timetable as the system would after it finishes.
		shadowOf(timetable).receiveResult(hoursIntent, shadowOf(hours).getResultCode(), shadowOf(hours).getResultIntent());
		shadowOf(getMainLooper()).idle();
		return grid(timetable, R.id.gridview_hours);
	}

	private String[] times(int id) {
		// Reads the stored start and end of the lesson with this id; times(1) is the first
		// lesson's pair.
		Cursor c = db.getIdHours("TABLEHOURS", String.valueOf(id));
		c.moveToFirst();
		String[] t = { c.getString(c.getColumnIndex("startTime")), c.getString(c.getColumnIndex("endTime")) };
		c.close();
		return t;
	}

	private static int cellColor(GridView grid, int position) {
		// Assumes the cell background is a GradientDrawable; the default colour of its colour
		// state list is the fill.
		return ((GradientDrawable) grid.getChildAt(position).getBackground()).getColor().getDefaultColor();
	}

	/**
	 * Depth-first walk that collects every view of the given type. For the picker it yields the
	 * three SeekBars in the order the dialog added them: red, green, blue.
	 */
	private static void collect(View view, Class<?> type, List<View> found) {
		if (type.isInstance(view))
			found.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, found);
	}

	@Test
	public void seekBarSetsLessonCountAndSaveReturnsIt() {
		HoursActivity hours = openHours();
		// A new database holds 10 lessons, and the timetable passes that count in the number
		// extra.
		assertEquals(10, hoursIntent.getIntExtra("number", 0));
		SeekBar seek = (SeekBar) hours.findViewById(R.id.seek);
		// The bar's maximum is 60 here and 80 on the wide screen below, matching at most 10 and 12
		// lessons; progress 24 gives 7 lessons.
		assertEquals(60, seek.getMax());
		seek.setProgress(24);
		shadowOf(getMainLooper()).idle();
		// The names grid is checked by adapter count and the times grid by the children laid out.
		// Both follow the new count before Save.
		assertEquals(7, grid(hours, R.id.hour_grid_1).getCount());
		assertEquals(7, grid(hours, R.id.hour_grid_2).getChildCount());

		hours.findViewById(R.id.hour_button_save).performClick();
		assertTrue(hours.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(hours).getResultCode());
		// Save returns and stores the new count, while hour_color comes back unchanged because no
		// colour was picked.
		assertEquals(7, shadowOf(hours).getResultIntent().getIntExtra("number", 0));
		assertEquals(hoursIntent.getIntExtra("hour_color", 0),
				shadowOf(hours).getResultIntent().getIntExtra("hour_color", 0));
		Cursor stored = db.getColorHours("COLORHOURS");
		stored.moveToFirst();
		assertEquals(7, stored.getInt(stored.getColumnIndex("number")));
		stored.close();
		// The timetable shows the day column and 7 lessons.
		assertEquals(8, timetableHeader(hours).getAdapter().getCount());
	}

	@Test
	public void backReturnsCancelAndKeepsTheCount() {
		HoursActivity hours = openHours();
		((SeekBar) hours.findViewById(R.id.seek)).setProgress(0);
		// Back with the bar at 0 returns RESULT_CANCELED and leaves the stored count at 10, so the
		// header keeps its 11 cells.
		hours.findViewById(R.id.hour_button_back).performClick();
		assertTrue(hours.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(hours).getResultCode());
		Cursor stored = db.getColorHours("COLORHOURS");
		stored.moveToFirst();
		assertEquals(10, stored.getInt(stored.getColumnIndex("number")));
		stored.close();
		assertEquals(11, timetableHeader(hours).getAdapter().getCount());
	}

	@Test
	@Config(qualifiers = "w1000dp-h600dp")
	public void wideScreenAllowsTwelveLessons() {
		// The w1000dp-h600dp qualifier gives a screen wide enough for twelve lessons.
		HoursActivity hours = openHours();
		SeekBar seek = (SeekBar) hours.findViewById(R.id.seek);
		assertEquals(80, seek.getMax());
		// The twelfth cell is shown only on such a screen.
		assertEquals(View.VISIBLE, hours.findViewById(R.id.hour_cell_12).getVisibility());
		seek.setProgress(80);
		shadowOf(getMainLooper()).idle();
		GridView names = grid(hours, R.id.hour_grid_1);
		assertEquals(12, names.getCount());
		// Child 11 is the twelfth lesson, labelled 12.
		assertEquals("12", ((TextView) names.getChildAt(11).findViewById(R.id.hour_item_num)).getText().toString());
		hours.findViewById(R.id.hour_button_save).performClick();
		assertEquals(12, shadowOf(hours).getResultIntent().getIntExtra("number", 0));
	}

	@Test
	public void paletteTapRecoloursTheGridsAndSaveStoresTheColour() {
		HoursActivity hours = openHours();
		// The palette is read before the tap; swatch 3 is then expected on the cells of both
		// grids.
		String[] palette = db.getColorHours();
		Gallery gallery = (Gallery) hours.findViewById(R.id.hour_color_grid);
		gallery.performItemClick(gallery.getChildAt(3), 3, 3);
		int picked = Color.parseColor(palette[3]);
		assertEquals(picked, cellColor(grid(hours, R.id.hour_grid_1), 0));
		// Position 4 of the times grid shows that the colour reaches beyond the first cell.
		assertEquals(picked, cellColor(grid(hours, R.id.hour_grid_2), 4));

		hours.findViewById(R.id.hour_button_save).performClick();
		// Save hands the colour back as hour_color and also stores it in COLORHOURS.
		assertEquals(picked, shadowOf(hours).getResultIntent().getIntExtra("hour_color", 0));
		Cursor stored = db.getColorHours("COLORHOURS");
		stored.moveToFirst();
		assertEquals(picked, stored.getInt(stored.getColumnIndex("color")));
		stored.close();
	}

	@Test
	public void paletteLongPressEditsTheSwatchOnOkOnly() {
		HoursActivity hours = openHours();
		Gallery gallery = (Gallery) hours.findViewById(R.id.hour_color_grid);
		String before = db.getColorHours()[2];

		// A long press opens the colour picker for swatch 2. Cancel must leave the stored palette
		// exactly as it was.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, gallery.getChildAt(2), 2, 2);
		android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(picker.isShowing());
		List<View> bars = new ArrayList<View>();
		collect(picker.getWindow().getDecorView(), SeekBar.class, bars);
		((SeekBar) bars.get(0)).setProgress(0x12);
		picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(before, db.getColorHours()[2]);

		// A second long press builds a new picker, so its bars are collected again.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, gallery.getChildAt(2), 2, 2);
		picker = ShadowAlertDialog.getLatestAlertDialog();
		bars.clear();
		collect(picker.getWindow().getDecorView(), SeekBar.class, bars);
		((SeekBar) bars.get(0)).setProgress(0x12);
		((SeekBar) bars.get(1)).setProgress(0x34);
		((SeekBar) bars.get(2)).setProgress(0x56);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		// OK stores the swatch at once as a lowercase #aarrggbb string with full alpha, and
		// recolours the grids without Save.
		assertEquals("#ff123456", db.getColorHours()[2]);
		assertEquals(0xFF123456, cellColor(grid(hours, R.id.hour_grid_1), 0));
	}


	@Test
	public void headerColourOutsideThePaletteStaysOnTheScreenThatSaves() {
		// Swatch 0 is the stored header colour; it is edited and the screen left without saving.
		HoursActivity hours = openHours();
		Gallery gallery = (Gallery) hours.findViewById(R.id.hour_color_grid);
		// Red is pushed to full on swatch 0, confirmed with OK, and then the screen is left with
		// Back instead of Save.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, gallery.getChildAt(0), 0, 0);
		android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		List<View> bars = new ArrayList<View>();
		collect(picker.getWindow().getDecorView(), SeekBar.class, bars);
		((SeekBar) bars.get(0)).setProgress(0xFF);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		hours.findViewById(R.id.hour_button_back).performClick();
		// The timetable takes the cancelled result before it reopens the screen from its header.
		timetableHeader(hours);

		GridView header = grid(timetable, R.id.gridview_hours);
		header.performItemClick(header.getChildAt(1), 1, 1);
		hoursIntent = shadowOf(timetable).getNextStartedActivityForResult().intent;
		// The second HoursActivity starts from the intent the timetable builds after the edit.
		hours = Robolectric.buildActivity(HoursActivity.class, hoursIntent).setup().get();
		shadowOf(getMainLooper()).idle();
		((SeekBar) hours.findViewById(R.id.seek)).setProgress(24);
		shadowOf(getMainLooper()).idle();
		hours.findViewById(R.id.hour_button_save).performClick();
		// The colour the second screen returns on Save must be the one its own cells show.
		assertEquals(shadowOf(hours).getResultIntent().getIntExtra("hour_color", 0),
				cellColor(grid(hours, R.id.hour_grid_1), 0));
	}
	@Test
	public void lessonLabelIsRenamedAtOnce() {
		HoursActivity hours = openHours();
		// Position 2 is lesson 3, so the rename dialog opens showing the label 3.
		tap(grid(hours, R.id.hour_grid_1), 2);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText edit = (EditText) dialog.findViewById(R.id.days_dialog_edit);
		assertEquals("3", edit.getText().toString());
		edit.setText("3ab");
		// The field keeps at most two characters, so 3ab is cut to 3a.
		assertEquals("3a", edit.getText().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		// The label is stored under lesson id 3 as soon as OK is pressed.
		assertEquals("3a", db.getNameOfHours("TABLEHOURS", "3"));
		assertEquals("3a", ((TextView) grid(hours, R.id.hour_grid_1).getChildAt(2).findViewById(R.id.hour_item_num))
				.getText().toString());

		// Stored at once: the timetable header shows it even when the screen is left with Back.
		hours.findViewById(R.id.hour_button_back).performClick();
		GridView header = timetableHeader(hours);
		// Header position 3 is lesson 3, because position 0 is the day column.
		assertEquals("3a", ((TextView) header.getChildAt(3).findViewById(R.id.hour_item_num)).getText().toString());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The lists build rows in any order and hand back scrolled-off rows: each row shows its own lesson. */
	@Test
	public void rowsShowTheirOwnLessonWhenBuiltOutOfOrderOrRecycled() {
		HoursActivity hours = openHours();
		GridView names = grid(hours, R.id.hour_grid_1);
		// Row 3 is built first, with no view to reuse; it must show lesson 4.
		View row = names.getAdapter().getView(3, null, names);
		assertEquals("4", text(row, R.id.hour_item_num));
		// The same view, reused for position 5, must be relabelled 6 rather than keep 4.
		assertEquals("6", text(names.getAdapter().getView(5, row, names), R.id.hour_item_num));
		GridView times = grid(hours, R.id.hour_grid_2);
		// Times row 2, built from row 0's view, shows lesson 3's stored start.
		assertEquals(times(3)[0], text(times.getAdapter().getView(2, times.getChildAt(0), times), R.id.hour_item_time1));
		GridView header = grid(timetable, R.id.gridview_hours);
		// The header reuses its lesson 1 view for position 4, which must show lesson 4.
		assertEquals("4", text(header.getAdapter().getView(4, header.getChildAt(1), header), R.id.hour_item_num));
	}

	/** Lessons of a fixed whole-hour length: moving the end moves the start with it. */
	@Test
	public void fixedLengthEndChangeMovesTheStart() {
		// Committed before the screen opens, so that the picker reads fixed-length lessons of 60
		// minutes.
		StartActivityTest.preferences().edit().putBoolean("hours_fixed", true).putInt("hours_time", 60).commit();
		HoursActivity hours = openHours();
		tap(grid(hours, R.id.hour_grid_2), 0);
		HoursPickerDialog picker = (HoursPickerDialog) ShadowDialog.getLatestDialog();
		TimePicker start = (TimePicker) picker.findViewById(R.id.timePicker1);
		TimePicker end = (TimePicker) picker.findViewById(R.id.timePicker2);
		// A start of 7:30 pushes the end to 8:30; only the hour is checked.
		start.setHour(7);
		start.setMinute(30);
		assertEquals(8, end.getHour());
		// Moving the end to 10 pulls the start back to 9, keeping the 60-minute gap.
		end.setHour(10);
		assertEquals(10, end.getHour());
		assertEquals(9, start.getHour());
	}

	private HoursPickerDialog pickTimes(HoursActivity hours, int position, int h1, int m1, int h2, int m2) {
		tap(grid(hours, R.id.hour_grid_2), position);
		HoursPickerDialog picker = (HoursPickerDialog) ShadowDialog.getLatestDialog();
		TimePicker start = (TimePicker) picker.findViewById(R.id.timePicker1);
		TimePicker end = (TimePicker) picker.findViewById(R.id.timePicker2);
		// The end is set before the start, then OK is pressed; the dialog is returned so callers
		// can inspect it.
		end.setHour(h2);
		end.setMinute(m2);
		start.setHour(h1);
		start.setMinute(m1);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		return picker;
	}

	@Test
	public void timesAreStoredAndBroadcast() {
		HoursActivity hours = openHours();
		// Lesson 1 is set to 08:05-08:50.
		pickTimes(hours, 0, 8, 5, 8, 50);
		assertEquals("08:05", times(1)[0]);
		assertEquals("08:50", times(1)[1]);
		// 08:55 is lesson 2's default start; the new end of 08:50 does not reach it, so it stays.
		assertEquals("08:55", times(2)[0]);
		assertEquals("08:05", ((TextView) grid(hours, R.id.hour_grid_2).getChildAt(0).findViewById(R.id.hour_item_time1))
				.getText().toString());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// A stored change ends with an actionTimetableChanged broadcast.
		assertEquals("actionTimetableChanged", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void overlappingTimesShiftTheNeighboursAfterConfirmation() {
		HoursActivity hours = openHours();
		// Lesson 3 (09:50-10:35) becomes 09:30-11:00: lesson 2 ends 09:40, lesson 4 starts 10:55.
		pickTimes(hours, 2, 9, 30, 11, 0);
		// Nothing is stored before confirmation, so lesson 3 still starts at 09:50.
		assertEquals("09:50", times(3)[0]);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirmation is a plain AlertDialog, told apart from the time picker by its type.
		assertFalse(confirm instanceof HoursPickerDialog);
		press(confirm, DialogInterface.BUTTON_POSITIVE);

		// Earlier lessons move 20 minutes back, later ones 25 minutes on while they overlap.
		assertEquals("07:40-08:25", times(1)[0] + "-" + times(1)[1]);
		assertEquals("08:35-09:20", times(2)[0] + "-" + times(2)[1]);
		// The shifts equal how far each edge moved: the start went from 09:50 to 09:30, which is
		// 20 minutes, and the end from 10:35 to 11:00, which is 25.
		assertEquals("09:30-11:00", times(3)[0] + "-" + times(3)[1]);
		assertEquals("11:20-12:05", times(4)[0] + "-" + times(4)[1]);
		// Lesson 5, originally 11:50-12:35, moves too, because lesson 4's new end of 12:05 passes
		// its old start.
		assertEquals("12:15-13:00", times(5)[0] + "-" + times(5)[1]);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("actionTimetableChanged", sent.get(sent.size() - 1).getAction());
	}

	@Test
	@Config(qualifiers = "w1000dp-h600dp")
	public void lessonWithoutStoredTimesOpensNoConfirmation() {
		// A database restored from a phone holds 10 lessons; this screen allows 12.
		HoursActivity hours = openHours();
		// The database file is opened directly to drop lessons 11 and 12, leaving the helper
		// holding ten lesson rows.
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(context.getDatabasePath(MyDatabaseHelper.DATABASE_NAME).getPath(),
				null, SQLiteDatabase.OPEN_READWRITE);
		raw.delete("TABLEHOURS", "id > 10", null);
		raw.close();
		((SeekBar) hours.findViewById(R.id.seek)).setProgress(79);
		shadowOf(getMainLooper()).idle();
		tap(grid(hours, R.id.hour_grid_2), 11);
		// No dialog may open for that lesson: neither the picker nor a confirmation.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

		tap(grid(hours, R.id.hour_grid_2), 0);
		// Lesson 1 still has stored times, so its picker opens as usual.
		assertTrue(ShadowDialog.getLatestDialog() instanceof HoursPickerDialog);
	}
}
