/*
 * Drives StartActivity through Robolectric the way the launcher or an opened mail attachment would
 * start it, and checks where it sends the user. With a language already stored in
 * "timetable_preferences", it goes straight to MainActivity. On first launch it goes to
 * SettingsActivity for a result. For an application/qtt file it goes to a restore dialog. State is
 * shared through those preferences and the static MyDatabaseHelper singleton, so resetDatabase
 * runs after every test. saveSettings completes the settings round trip by handing
 * SettingsActivity's result back to StartActivity, and firstSubject reveals which language the
 * database was seeded in.
 */
package com.valmevex.android.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Robolectric gives each test a fresh application and preferences, but static fields such as the
 * helper singleton carry over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/**
	 * The intent the package manager resolves for the app's launcher entry, so StartActivity is
	 * built exactly as the home screen starts it.
	 */
	static Intent launcherIntent() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	/**
	 * Tests write key_language here before launching; TimeTableActivityTest opens the same name
	 * and mode.
	 */
	static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("timetable_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * The database helper and its language are static: drop the helper so the next test opens its own
	 * database, and set the language back to English.
	 */
	static void resetDatabase() {
		MyDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).close();
		MyDatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "en").close();
	}

	/**
	 * Runs even when a test fails, so a failed test cannot leave an open helper or another
	 * language to the next one.
	 */
	@After
	public void closeDatabase() {
		resetDatabase();
	}

	/** The name of the first subject in the database. */
	static String firstSubject() {
		// Assumes the database was seeded; on an empty table moveToFirst returns false and reading
		// the column would throw.
		Cursor cursor = MyDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getAllSubject();
		cursor.moveToFirst();
		String name = cursor.getString(cursor.getColumnIndex("name"));
		cursor.close();
		return name;
	}

	/** Saves SettingsActivity as started by StartActivity and hands its result back; returns what StartActivity starts next. */
	static Intent saveSettings(StartActivity start, ShadowActivity.IntentForResult settings, int languagePosition, int typePosition) {
		// Built from the very intent StartActivity started for result, so its key_language and
		// key_type extras preselect the spinners.
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings.intent).setup().get();
		// A negative position keeps the preselected language; firstLaunchInSystemLanguage passes
		// -1 to save the system's choice.
		if (languagePosition >= 0)
			((Spinner) activity.findViewById(R.id.spinner_language)).setSelection(languagePosition);
		((Spinner) activity.findViewById(R.id.spinner_type)).setSelection(typePosition);
		// Save must finish the activity with a result code and data, which the next line checks.
		activity.findViewById(R.id.settings_save).performClick();
		assertTrue(activity.isFinishing());
		// Activities built separately are not linked, so the result is fed to StartActivity's
		// onActivityResult by hand, as the framework would.
		shadowOf(start).receiveResult(settings.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		// Null when StartActivity started nothing after the result.
		return shadowOf(start).getNextStartedActivity();
	}

	@Test
	public void launchWithStoredLanguageOpensTodaysBoard() {
		Context context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the value is there before StartActivity reads it.
		preferences().edit().putString("key_language", "en").commit();
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launcherIntent()).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// The array is indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7
		// for Saturday; on a Tuesday, for example, index 3 is read.
		String today = context.getResources().getStringArray(R.array.widget_daynames)[Calendar.getInstance()
				.get(Calendar.DAY_OF_WEEK)];
		assertEquals(today, ((TextView) main.findViewById(R.id.main_menu_day)).getText().toString());
		// Stored English means the subjects were seeded in English.
		assertEquals("Mathematics", firstSubject());
	}

	/** A database of version 2 is upgraded when the board first reads it: the week letters get their default values. */
	@Test
	public void launchOverAVersionTwoDatabaseUpgradesIt() {
		Context context = RuntimeEnvironment.getApplication();
		preferences().edit().putString("key_language", "en").commit();
		// Reading through the helper creates the database file, which the direct open below needs,
		// since OPEN_READWRITE does not create one.
		MyDatabaseHelper.getInstance(context, "en").loadType();
		// Releases the helper's connection so the file can be changed, and so the next getInstance
		// reopens it and sees the older version.
		resetDatabase();
		SQLiteDatabase old = SQLiteDatabase.openDatabase(context.getDatabasePath(MyDatabaseHelper.DATABASE_NAME).getPath(),
				null, SQLiteDatabase.OPEN_READWRITE);
		for (String table : new String[] { "SHAREDPREFERENCIES", "DAYSNAMES", "DAYSNAMES_N", "COLORHOURSSAVETABLE_NAME",
				"COLORSUBJECTSSAVETABLENAME" })
			old.execSQL("DROP TABLE " + table);
		// replace turns "TABLEHOURS.hourName" into "TABLEHOURS DROP COLUMN hourName", giving one
		// ALTER TABLE statement per column.
		for (String column : new String[] { "TABLEHOURS.hourName", "TABLEHOURS_N.hourName", "SUBJECTS.color",
				"TIMETABLE.teacher", "TIMETABLE_N.teacher" })
			old.execSQL("ALTER TABLE " + column.replace(".", " DROP COLUMN "));
		// Sets the file's user_version, which the helper compares with its own version when it
		// next opens the database.
		old.setVersion(2);
		old.close();

		StartActivity start = Robolectric.buildActivity(StartActivity.class, launcherIntent()).setup().get();
		// Built only for its side effect: opening the board is what makes the helper read, and so
		// upgrade, the database.
		Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup();
		assertEquals(context.getString(R.string.single_week), MyDatabaseHelper.getInstance(context).loadWeekLetters()[0]);
	}

	/** First launch (English system): SettingsActivity gets the system language and type; Slovak chosen there seeds Slovak subjects. */
	@Test
	public void firstLaunchGoesThroughSettings() {
		// No language is stored, so StartActivity asks for settings instead of opening the board.
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launcherIntent()).setup().get();
		ShadowActivity.IntentForResult settings = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
		assertEquals("en", settings.intent.getStringExtra("key_language"));
		// With no type stored, SettingsActivity is offered type 1.
		assertEquals(1, settings.intent.getIntExtra("key_type", 0));

		// Spinner positions map to stored values: language position 1 stores "sk", and type
		// position 1 stores 2 (the position plus one, as position 0 storing 1 in the next test
		// confirms).
		Intent next = saveSettings(start, settings, 1, 1);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("sk", preferences().getString("key_language", ""));
		assertEquals(2, preferences().getInt("key_type", 0));

		Robolectric.buildActivity(MainActivity.class, next).setup();
		assertEquals("Matematika", firstSubject());
	}

	/** First launch on a Slovak system: saving the preselected language stores it and seeds Slovak subjects. */
	@Test
	@Config(qualifiers = "sk")
	public void firstLaunchInSystemLanguage() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launcherIntent()).setup().get();
		Intent next = saveSettings(start, shadowOf(start).getNextStartedActivityForResult(), -1, 0);
		assertEquals("sk", preferences().getString("key_language", ""));
		assertEquals(1, preferences().getInt("key_type", 0));
		Robolectric.buildActivity(MainActivity.class, next).setup();
		assertEquals("Matematika", firstSubject());
	}

	/** Settings left with Back: the app closes. */
	@Test
	public void settingsNotSavedCloses() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launcherIntent()).setup().get();
		ShadowActivity.IntentForResult settings = shadowOf(start).getNextStartedActivityForResult();
		// RESULT_CANCELED with no data is what leaving settings with Back returns.
		shadowOf(start).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertTrue(start.isFinishing());
		// The empty default comes back, so no language was written.
		assertEquals("", preferences().getString("key_language", ""));
	}

	/** The e-mailed table.qtt opened in StartActivity: Yes replaces the database and the settings, then the timetable opens. */
	@Test
	public void openedAttachmentRestores() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		preferences().edit().putString("key_language", "en").commit();
		// Builds the state to back up. The values given to updateShared come back as the
		// preferences asserted after the restore.
		MyDatabaseHelper db = MyDatabaseHelper.getInstance(context, "en");
		db.addSubject("XY", "Backed up");
		db.updateShared(1, true, true, 40, 6, 2);
		db.addType(2);
		// Closing first means the file on disk is complete before it is copied.
		db.close();
		File attachment = new File(context.getCacheDir(), "table.qtt");
		copy(context.getDatabasePath(MyDatabaseHelper.DATABASE_NAME), attachment);
		// Emptying the subjects makes a successful restore visible through the "Backed up" subject
		// coming back.
		MyDatabaseHelper.getInstance(context).deleteAllSubject();
		MyDatabaseHelper.getInstance(context).close();

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A view intent with a file Uri and the application/qtt type, as a mail app hands over an
		// opened attachment.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(attachment), "application/qtt");
		StartActivity start = Robolectric.buildActivity(StartActivity.class, view).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work posted to the main looper by the Yes click before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(6, preferences().getInt("preferences_number_of_days", 0));
		assertEquals(2, preferences().getInt("preferencies_first_day", 0));
		assertEquals(2, preferences().getInt("key_type", 0));
		assertEquals(40, preferences().getInt("hours_time", 0));
		assertTrue(preferences().getBoolean("hours_fixed", false));
		// After restoring, StartActivity starts itself again; building that instance with the
		// restored settings must lead to MainActivity.
		Intent restart = shadowOf(start).getNextStartedActivity();
		StartActivity again = Robolectric.buildActivity(StartActivity.class, restart).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		Cursor subjects = MyDatabaseHelper.getInstance(context).getAllSubject();
		// The subject added before the backup is the last row.
		assertTrue(subjects.moveToLast());
		assertEquals("Backed up", subjects.getString(subjects.getColumnIndex("name")));
		subjects.close();
	}

	/** Opens an attachment that isn't there and presses a button of the restore dialog. */
	private static StartActivity answerRestoreOfMissingAttachment(int button) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///nowhere/table.qtt"), "application/qtt");
		StartActivity start = Robolectric.buildActivity(StartActivity.class, view).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return start;
	}

	/** Yes on an attachment that can't be opened says the restore failed and leaves. */
	@Test
	public void openedAttachmentThatCannotBeReadFails() {
		StartActivity start = answerRestoreOfMissingAttachment(DialogInterface.BUTTON_POSITIVE);
		assertTrue(start.isFinishing());
		// Null means StartActivity started nothing after the dialog.
		assertEquals(null, shadowOf(start).getNextStartedActivity());
	}

	/** No on the restore dialog leaves without touching the database. */
	@Test
	public void openedAttachmentDeclined() {
		StartActivity start = answerRestoreOfMissingAttachment(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(start.isFinishing());
		assertEquals(null, shadowOf(start).getNextStartedActivity());
	}

	/**
	 * Copies in 8 KiB chunks until read reports no more bytes, then closes both streams.
	 */
	static void copy(File from, File to) throws Exception {
		FileInputStream in = new FileInputStream(from);
		FileOutputStream out = new FileOutputStream(to);
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0)
			out.write(buffer, 0, read);
		in.close();
		out.close();
	}
}
