/*
 * Tests LessonsActivity, the editor opened from a timetable cell: saving a lesson, leaving with
 * Back, managing the subject list and its limits, and editing the colour palette. openCell writes
 * the week into shared preferences, builds TimeTableActivity, taps a grid cell and returns the
 * intent that tap starts. lessons builds the editor from that intent, and assertions then read
 * rows straight from the MyDatabaseHelper singleton. LessonAlarmTest reuses the static helpers
 * openCell, lessons, db and click. Each dialog step goes through click, which idles the main
 * looper so the handler has run before the next check.
 */
package com.valmevex.android.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1-3 of LessonsActivity, reached by a tap on an empty timetable cell. */
@RunWith(RobolectricTestRunner.class)
public class LessonsActivityTest {

	/**
	 * Taps cell position in the week's grid of TimeTableActivity (and "edit" in the picker of an
	 * occupied cell) and returns the intent it starts.
	 */
	static Intent openCell(int week, int position) {
		Context app = RuntimeEnvironment.getApplication();
		// commit() writes the week synchronously, so TimeTableActivity reads it when it is built
		// on the next line.
		app.getSharedPreferences("timetable_preferences", Context.MODE_PRIVATE).edit().putInt("key_type", week).commit();
		TimeTableActivity tt = Robolectric.buildActivity(TimeTableActivity.class,
				new Intent(app, TimeTableActivity.class)).setup().get();
		// Each week has its own lesson grid, and the one tapped must match the week that was
		// stored.
		GridView grid = (GridView) tt.findViewById(week == 1 ? R.id.gridview_lessons : R.id.gridview_lessons2);
		// If week one's hours header is shown while week two is wanted, or hidden while week one
		// is wanted, the tap below flips the displayed week.
		if (tt.findViewById(R.id.gridview_hours).isShown() != (week == 1)) // the shown week follows the calendar
			((GridView) tt.findViewById(R.id.gridview_hours2)).performItemClick(null, 0, 0); // header cell 0 switches
		grid.performItemClick(null, position, position);
		ShadowActivity.IntentForResult next = shadowOf(tt).getNextStartedActivityForResult();
		// No started activity means the cell was occupied and a picker dialog opened instead,
		// whose positive button leads to the editor.
		if (next == null) {
			click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // picker: edit
			next = shadowOf(tt).getNextStartedActivityForResult();
		}
		assertEquals(LessonsActivity.class.getName(), next.intent.getComponent().getClassName());
		// The editor is always started with request code 6, and the week travels as an extra.
		assertEquals(6, next.requestCode);
		assertEquals(week, next.intent.getIntExtra("week", 0));
		return next.intent;
	}

	static LessonsActivity lessons(Intent intent) {
		return Robolectric.buildActivity(LessonsActivity.class, intent).setup().get();
	}

	static MyDatabaseHelper db() {
		return MyDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Maps a list position to a subject id, in the order getAllSubject returns rows. A position at
	 * or past the count leaves no row to read. The cursor is closed before the id is returned.
	 */
	static int subjectId(int position) {
		Cursor c = db().getAllSubject();
		c.moveToPosition(position);
		int id = c.getInt(c.getColumnIndex("id"));
		c.close();
		return id;
	}

	static int subjectCount() {
		Cursor c = db().getAllSubject();
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The helper is a process-wide singleton; a fresh one opens each test's own database. */
	@After
	public void closeDatabase() {
		db().close();
	}

	/**
	 * Returns the cursor already moved to the cell's row; the caller must close it.
	 */
	static Cursor cell(String table, int id) {
		Cursor c = db().getIdTimeTable(table, String.valueOf(id));
		c.moveToFirst();
		return c;
	}

	static void longPress(Gallery gallery, int position) {
		// Calls the gallery's long-click listener directly and passes a null view, so the listener
		// runs from the position alone.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, position, position);
	}

	@Test
	public void saveWritesCellAndSubjectColour() {
		LessonsActivity a = lessons(openCell(1, 1));
		((Gallery) a.findViewById(R.id.lesson_subject_list)).performItemClick(null, 2, 2);
		((Gallery) a.findViewById(R.id.lesson_color_list)).performItemClick(null, 3, 3);
		((EditText) a.findViewById(R.id.lesson_place_input)).setText("B12");
		((EditText) a.findViewById(R.id.lesson_note_input)).setText("homework");
		((EditText) a.findViewById(R.id.lesson_teacher_input)).setText("Novak");
		// The subject and palette taps above are held only in the editor until Save writes them.
		a.findViewById(R.id.lesson_button_save).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// RESULT_OK with save=1 tells the caller that something was written.
		assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("save", -1));
		Cursor c = cell("TIMETABLE", 1);
		assertEquals(1, c.getInt(c.getColumnIndex("show")));
		assertEquals(subjectId(2), c.getInt(c.getColumnIndex("subj_id")));
		assertEquals("B12", c.getString(c.getColumnIndex("place")));
		assertEquals("homework", c.getString(c.getColumnIndex("note")));
		assertEquals("Novak", c.getString(c.getColumnIndex("teacher")));
		c.close();
		Cursor s = db().getIdSubject(String.valueOf(subjectId(2)));
		s.moveToFirst();
		// The palette colour chosen at position 3 is stored on the subject as a parsed ARGB int,
		// not on the cell.
		assertEquals(Color.parseColor(db().getColorSubjects()[3]), s.getInt(s.getColumnIndex("color")));
		s.close();
	}

	@Test
	public void backReturnsSaveZeroAndWritesNothing() {
		LessonsActivity a = lessons(openCell(1, 1));
		((EditText) a.findViewById(R.id.lesson_place_input)).setText("B12");
		a.findViewById(R.id.lesson_button_back).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Back still returns RESULT_OK. Only save=0 tells the caller that nothing changed.
		assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("save", -1));
		Cursor c = cell("TIMETABLE", 1);
		assertEquals(0, c.getInt(c.getColumnIndex("show")));
		// The typed place was never written, so the column is still null.
		assertNull(c.getString(c.getColumnIndex("place")));
		c.close();
	}

	/**
	 * The framework and support AlertDialog types share no getButton, so each is cast on its own.
	 * Idling afterwards lets the work posted by the click finish.
	 */
	static void click(android.app.Dialog dialog, int button) {
		if (dialog instanceof AlertDialog)
			((AlertDialog) dialog).getButton(button).performClick();
		else
			((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static LessonsAddDialog subjectDialog(String abbr, String name) {
		// The add/edit dialog is read as the newest dialog, so it must be the last one opened.
		LessonsAddDialog d = (LessonsAddDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.lesson_subject_dialog_edit1)).setText(abbr);
		((EditText) d.findViewById(R.id.lesson_subject_dialog_edit2)).setText(name);
		return d;
	}

	static String subject(int id) {
		Cursor c = db().getIdSubject(String.valueOf(id));
		// Returns "abbr name", or null once the id has no row, which the delete test checks for.
		String r = c.moveToFirst() ? c.getString(c.getColumnIndex("abbr")) + " " + c.getString(c.getColumnIndex("name")) : null;
		c.close();
		return r;
	}

	@Test
	public void subjectsAddRenameAndDeleteClearingBothWeeks() {
		LessonsActivity a = lessons(openCell(1, 1));
		Gallery gallery = (Gallery) a.findViewById(R.id.lesson_subject_list);
		int n = subjectCount();
		// With n subjects, the add entry sits just past the last one, at position n.
		gallery.performItemClick(null, n, n); // the "add subject" entry
		click(subjectDialog("Chm", "Chemistry"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(n + 1, subjectCount());
		// The new subject is expected at the end of the list, at position n.
		int id = subjectId(n);
		assertEquals("Chm Chemistry", subject(id));

		// Long-pressing a subject opens the same dialog type, now editing that subject in place.
		longPress(gallery, n);
		click(subjectDialog("Bio", "Biology"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Bio Biology", subject(id));

		// Cells in both weeks (101 and 102) are pointed at the subject, so the delete must clear
		// them in both tables.
		db().updateIdTimeTable("TIMETABLE", "101", id, "A1", "n", "t", 1);
		db().updateIdTimeTable("TIMETABLE_N", "102", id, "A2", "n", "t", 1);
		longPress(gallery, n);
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL); // Delete
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation names the subject as "abbr - name".
		assertTrue(shadowOf(confirm).getMessage().toString().contains("Bio - Biology?"));
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		assertNull(subject(id));
		assertEquals(n, subjectCount());
		for (String[] t : new String[][] { { "TIMETABLE", "101" }, { "TIMETABLE_N", "102" } }) {
			Cursor c = cell(t[0], Integer.parseInt(t[1]));
			assertEquals(0, c.getInt(c.getColumnIndex("show")));
			assertEquals(0, c.getInt(c.getColumnIndex("subj_id")));
			c.close();
		}
		a.findViewById(R.id.lesson_button_back).performClick();
		// After a deletion, Back reports update=true.
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("update", false));
	}

	@Test
	public void atMostThirtySubjects() {
		// Subjects are added straight through the database until there are 30, to reach the limit
		// without dialogs.
		while (subjectCount() < 30)
			db().addSubject("S" + subjectCount(), "Subject");
		LessonsActivity a = lessons(openCell(1, 1));
		((Gallery) a.findViewById(R.id.lesson_subject_list)).performItemClick(null, 30, 30);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alert).getMessage().toString()
				.startsWith(a.getString(R.string.lesson_dialog_alert1_add_msg)));
		assertFalse(ShadowDialog.getLatestDialog() instanceof LessonsAddDialog);
		click(alert, DialogInterface.BUTTON_POSITIVE);
		// The alert stays the newest dialog after it is dismissed, so no add dialog opened and the
		// count stays at 30.
		assertEquals(alert, ShadowDialog.getLatestDialog()); // no subject dialog follows
		assertEquals(30, subjectCount());
	}

	@Test
	public void atLeastFiveSubjectsLeft() {
		// Removes subjects from the end of the list until five are left.
		while (subjectCount() > 5)
			db().deleteIdSubject(String.valueOf(subjectId(subjectCount() - 1)));
		LessonsActivity a = lessons(openCell(1, 1));
		longPress((Gallery) a.findViewById(R.id.lesson_subject_list), 0);
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL); // Delete
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alert).getMessage().toString()
				.startsWith(a.getString(R.string.lesson_dialog_alert1_delete_msg)));
		click(alert, DialogInterface.BUTTON_POSITIVE);
		// With only five left, the delete is refused and the edit dialog comes back with no
		// subject removed.
		assertTrue(ShadowDialog.getLatestDialog() instanceof LessonsAddDialog); // back to the edit dialog
		assertEquals(5, subjectCount());
	}

	@Test
	public void paletteLongPressPicksAndStoresColour() {
		LessonsActivity a = lessons(openCell(1, 1));
		longPress((Gallery) a.findViewById(R.id.lesson_color_list), 4);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker's view is a LinearLayout: its children 1 to 3 are the red, green and blue
		// SeekBars, and child 0 is skipped.
		LinearLayout bars = (LinearLayout) shadowOf(picker).getView();
		int[] rgb = { 0x12, 0x34, 0x56 };
		for (int i = 0; i < 3; i++)
			((SeekBar) bars.getChildAt(i + 1)).setProgress(rgb[i]);
		click(picker, DialogInterface.BUTTON_POSITIVE);
		// Red 0x12, green 0x34 and blue 0x56 are stored at full alpha as "#ff123456" in palette
		// slot 4.
		assertEquals("#ff123456", db().getColorSubjects()[4]);
	}

	@Test
	public void tapAfterDeletingASubjectKeepsThatSubjectsColour() {
		String[] palette = db().getColorSubjects();
		int next = subjectId(2);
		// The subject at position 2 gets palette colour 6 before the editor opens.
		db().updateIdSubject(String.valueOf(next), Color.parseColor(palette[6]));
		LessonsActivity a = lessons(openCell(1, 1));
		Gallery gallery = (Gallery) a.findViewById(R.id.lesson_subject_list);
		longPress(gallery, 1);
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL); // Delete
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Deleting position 1 moves the next subject, id next, into position 1, so this tap
		// selects it.
		gallery.performItemClick(null, 1, 1); // now the subject that followed the deleted one
		a.findViewById(R.id.lesson_button_save).performClick();

		Cursor s = db().getIdSubject(String.valueOf(next));
		s.moveToFirst();
		// Saving leaves that subject with its own colour, palette 6.
		assertEquals(Color.parseColor(palette[6]), s.getInt(s.getColumnIndex("color")));
		s.close();
	}
}
