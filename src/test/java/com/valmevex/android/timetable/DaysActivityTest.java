/*
 * Robolectric tests that open DaysActivity the way the timetable does, by tapping the first cell
 * of its lessons grid. They drive its first-day and number-of-days grids and its rename dialog,
 * then feed its result back into the same TimeTableActivity. Each test checks three things: what
 * was stored (preferences or database day names), the result intent DaysActivity finishes with,
 * and the day cells of the timetable grid after receiveResult. The main looper is idled after each
 * action so that posted work runs before the assertions. The database helper is closed after every
 * test.
 */
package com.valmevex.android.timetable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** DaysActivity as TimeTableActivity opens it: a tap on the day column of the lessons grid. */
@RunWith(RobolectricTestRunner.class)
public class DaysActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * This is the preference file the app's screens read; the assertions check the keys
	 * DaysActivity writes to it.
	 */
	private final SharedPreferences prefs = context.getSharedPreferences("timetable_preferences", Context.MODE_PRIVATE);
	private TimeTableActivity timetable;
	/**
	 * Kept so that timetableLessons can hand back the same request that started DaysActivity.
	 */
	private Intent daysIntent;

	@After
	public void closeDatabase() {
		MyDatabaseHelper.getInstance(context).close();
	}

	private DaysActivity openDays() {
		timetable = Robolectric.buildActivity(TimeTableActivity.class, new Intent(context, TimeTableActivity.class))
				.setup().get();
		shadowOf(getMainLooper()).idle();
		GridView lessons = (GridView) timetable.findViewById(R.id.gridview_lessons);
		// Position 0 is the day cell of the first row. Tapping it starts DaysActivity for a
		// result, and that start is captured here rather than run.
		lessons.performItemClick(lessons.getChildAt(0), 0, 0);
		daysIntent = shadowOf(timetable).getNextStartedActivityForResult().intent;
		DaysActivity days = Robolectric.buildActivity(DaysActivity.class, daysIntent).setup().get();
		shadowOf(getMainLooper()).idle();
		return days;
	}

	private static void tap(GridView grid, int position) {
		// The position is also passed as the item id, as the grids' listeners receive it.
		grid.performItemClick(grid.getChildAt(position), position, position);
		shadowOf(getMainLooper()).idle();
	}

	/** The timetable's lessons grid after the result of DaysActivity came back. */
	private GridView timetableLessons(Activity days) {
		// Gives the timetable the code and intent DaysActivity finished with, as the system would
		// on return.
		shadowOf(timetable).receiveResult(daysIntent, shadowOf(days).getResultCode(), shadowOf(days).getResultIntent());
		shadowOf(getMainLooper()).idle();
		return (GridView) timetable.findViewById(R.id.gridview_lessons);
	}

	private static String dayCell(GridView lessons, int row) {
		// 10 lessons: a row holds the day cell and 10 lesson cells.
		return ((TextView) lessons.getAdapter().getView(row * 11, null, lessons)).getText().toString();
	}

	@Test
	public void firstDayAndNumberOfDaysAreStoredOnSave() {
		DaysActivity days = openDays();
		GridView first = (GridView) days.findViewById(R.id.days_first_grid);
		assertEquals("Mon", ((TextView) first.getChildAt(0).findViewById(R.id.days_item_circle)).getText().toString());
		// Position 2 of the first-day grid picks Wednesday. The grid then lists the days starting
		// from it, so its first cell reads Wed.
		tap(first, 2);
		assertEquals("Wed", ((TextView) first.getChildAt(0).findViewById(R.id.days_item_circle)).getText().toString());
		// Position 2 of the number grid stands for seven days, as the stored value 7 below
		// confirms.
		tap((GridView) days.findViewById(R.id.days_num_grid), 2);

		days.findViewById(R.id.days_button_back).performClick();
		assertTrue(days.isFinishing());
		// The first day is stored as an index with Monday as 0, so Wednesday is 2.
		assertEquals(2, prefs.getInt("preferencies_first_day", 0));
		assertEquals(7, prefs.getInt("preferences_number_of_days", 5));
		Intent result = shadowOf(days).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(days).getResultCode());
		assertTrue(result.getBooleanExtra("key_days_number_changed", false));
		assertTrue(result.getBooleanExtra("preferences_days_changed", false));

		GridView lessons = timetableLessons(days);
		// Seven rows of 11 cells each.
		assertEquals(11 * 7, lessons.getAdapter().getCount());
		assertEquals("Wed", dayCell(lessons, 0));
		// With Wednesday first, the seventh row wraps round to Tuesday.
		assertEquals("Tue", dayCell(lessons, 6));
	}

	@Test
	public void renamedDayIsStoredAndShownInTheTimetable() {
		DaysActivity days = openDays();
		GridView first = (GridView) days.findViewById(R.id.days_first_grid);
		// Position 5 makes Saturday the first day.
		tap(first, 5);
		// Saturday first: position 3 shows Tuesday.
		first.getOnItemLongClickListener().onItemLongClick(first, first.getChildAt(3), 3, 3);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText edit = (EditText) dialog.findViewById(R.id.days_dialog_edit);
		assertEquals("Tue", edit.getText().toString());
		edit.setText("Di");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		// The new name lands at Tuesday's own index 1 in DAYSNAMES, not at the grid position 3.
		assertEquals("Di", MyDatabaseHelper.getInstance(context).getDayName("DAYSNAMES")[1]);
		assertEquals("Di", ((TextView) first.getChildAt(3).findViewById(R.id.days_item_circle)).getText().toString());

		days.findViewById(R.id.days_button_back).performClick();
		assertTrue(shadowOf(days).getResultIntent().getBooleanExtra("preferences_days_changed", false));
		GridView lessons = timetableLessons(days);
		assertEquals("Sat", dayCell(lessons, 0));
		// The timetable rows follow the first day too: Sat, Sun, Mon, then the renamed Tuesday in
		// row 3.
		assertEquals("Di", dayCell(lessons, 3));
	}
}
