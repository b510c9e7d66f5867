/*
 * Drives the lesson editor's alarm end to end under Robolectric. A tap on the clock icon starts
 * AlarmActivity for a result, fillAlarm types a title, description, place, tomorrow's date and
 * 10:05 into it, and addAlarm hands the result back to LessonsActivity. Saving the lesson writes
 * the alarm to the database and schedules it with AlarmManager. fireAlarm then sends that
 * scheduled PendingIntent and opens the ReminderActivity it starts. The cell helpers and the
 * database singleton come from LessonsActivityTest, and every test closes that database when it
 * ends.
 */
package com.valmevex.android.timetable;

import static com.valmevex.android.timetable.LessonsActivityTest.click;
import static com.valmevex.android.timetable.LessonsActivityTest.db;
import static com.valmevex.android.timetable.LessonsActivityTest.lessons;
import static com.valmevex.android.timetable.LessonsActivityTest.openCell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 4-6: the lesson's alarm (clock, AlarmActivity, saveAlarm) and its reminder. */
@RunWith(RobolectricTestRunner.class)
public class LessonAlarmTest {

	/**
	 * Computed once, when the class loads, from the real clock. Tests use only its year, month and
	 * day, and set their own hour and minute where they need one.
	 */
	static final Calendar TOMORROW = Calendar.getInstance();
	static {
		TOMORROW.add(Calendar.DAY_OF_MONTH, 1);
	}

	@After
	public void closeDatabase() {
		db().close();
	}

	/**
	 * Looked up from the application on each call, so the shadow always shows the same
	 * AlarmManager that the lesson screen scheduled on.
	 */
	static AlarmManager alarmManager() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	/** Fills AlarmActivity as a user does (tomorrow 10:05) and taps its Save. */
	static AlarmActivity fillAlarm(Intent intent, String title, int repeat, boolean vibrate) {
		// setup() takes the editor through create, start and resume, so its views exist before
		// they are filled.
		AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
		((EditText) alarm.findViewById(R.id.alarm_title)).setText(title);
		((EditText) alarm.findViewById(R.id.alarm_desc)).setText("Bring the atlas");
		((EditText) alarm.findViewById(R.id.alarm_place)).setText("B12");
		// Tapping the date field opens a DatePickerDialog, which is read as the newest dialog, so
		// no other dialog may open between the tap and this line.
		alarm.findViewById(R.id.alarm_start_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH is zero-based, and so is the picker's month, so the value passes
		// unchanged.
		date.updateDate(TOMORROW.get(Calendar.YEAR), TOMORROW.get(Calendar.MONTH), TOMORROW.get(Calendar.DAY_OF_MONTH));
		// click also idles the main looper, so the date listener has run before the time picker
		// opens.
		click(date, DialogInterface.BUTTON_POSITIVE);
		alarm.findViewById(R.id.alarm_start_time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Hour 10 and minute 5 come back in the result as "10:05".
		time.updateTime(10, 5);
		click(time, DialogInterface.BUTTON_POSITIVE);
		((Spinner) alarm.findViewById(R.id.alarm_spinner_repeat)).setSelection(repeat);
		((CheckBox) alarm.findViewById(R.id.alarm_vibrate_checkbox)).setChecked(vibrate);
		// Save only sets the editor's result; callers read it through the shadow and must deliver
		// it to the lesson screen themselves.
		alarm.findViewById(R.id.alarm_button_save).performClick();
		return alarm;
	}

	/** Taps the clock of a cell without an alarm, fills the editor and hands its result back. */
	static void addAlarm(LessonsActivity a, String title, int repeat, boolean vibrate) {
		// This path holds only for a cell without an alarm; once a cell has one, the clock opens a
		// dialog instead.
		a.findViewById(R.id.lesson_alarm_clock).performClick();
		ShadowActivity.IntentForResult editor = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AlarmActivity.class.getName(), editor.intent.getComponent().getClassName());
		// The add path is told apart from the edit path, which uses request code 200.
		assertEquals(100, editor.requestCode); // ALARM_INTENT_CODE_ADD
		AlarmActivity alarm = fillAlarm(editor.intent, title, repeat, vibrate);
		// Delivers the editor's result code and data to the lesson screen, as the framework would
		// on return. This is what switches the icon to clock_on.
		shadowOf(a).receiveResult(editor.intent, shadowOf(alarm).getResultCode(), shadowOf(alarm).getResultIntent());
	}

	/**
	 * Reads the resource id the clock ImageView's drawable was created from, so a test can tell
	 * clock from clock_on.
	 */
	static int clockRes(Activity a) {
		return shadowOf(((ImageView) a.findViewById(R.id.lesson_alarm_clock)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void alarmEditorReturnsWhatWasTyped() {
		LessonsActivity a = lessons(openCell(1, 1));
		a.findViewById(R.id.lesson_alarm_clock).performClick();
		Intent editor = shadowOf(a).getNextStartedActivityForResult().intent;
		AlarmActivity alarm = fillAlarm(editor, "Atlas", 2, true);

		assertEquals(Activity.RESULT_OK, shadowOf(alarm).getResultCode());
		Intent r = shadowOf(alarm).getResultIntent();
		assertEquals("Atlas", r.getStringExtra("alarm_title"));
		assertEquals("Bring the atlas", r.getStringExtra("alarm_desc"));
		assertEquals("B12", r.getStringExtra("alarm_place"));
		// The date is expected as day/month/year with no zero padding and a one-based month: month
		// index 2 is written as 3.
		assertEquals(TOMORROW.get(Calendar.DAY_OF_MONTH) + "/" + (TOMORROW.get(Calendar.MONTH) + 1) + "/"
				+ TOMORROW.get(Calendar.YEAR), r.getStringExtra("alarm_date"));
		assertEquals("10:05", r.getStringExtra("alarm_time"));
		// The -1 defaults make a missing extra fail the check instead of passing as 0. Repeat is
		// the spinner position, and vibrate comes back as 1 for a ticked box.
		assertEquals(2, r.getIntExtra("alarm_repeat", -1));
		assertEquals(1, r.getIntExtra("alarm_vibrate", -1));
	}

	@Test
	public void clockAddsAlarmSaveSchedulesItAndEditDialogDeletesIt() {
		LessonsActivity a = lessons(openCell(1, 1));
		assertEquals(R.drawable.clock, clockRes(a));
		addAlarm(a, "Atlas", 1, false);
		assertEquals(R.drawable.clock_on, clockRes(a));
		// The alarm is written and scheduled only when the lesson is saved, not when the editor
		// returns.
		a.findViewById(R.id.lesson_button_save).performClick();

		// Week-one alarms are stored in ALARMTABLETABLENAME under the cell's id "1", and that
		// cell's TIMETABLE row reads 1 for its alarm.
		assertEquals("Atlas", db().getAlarmTitle("ALARMTABLETABLENAME", "1"));
		assertEquals(1, db().getIdTimeTableAlarm("TIMETABLE", "1"));
		ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarmManager()).peekNextScheduledAlarm();
		Calendar at = (Calendar) TOMORROW.clone();
		at.set(Calendar.HOUR_OF_DAY, 10);
		at.set(Calendar.MINUTE, 5);
		at.set(Calendar.SECOND, 0);
		// Compared in whole seconds, because the expected Calendar still carries TOMORROW's
		// milliseconds.
		assertEquals(at.getTimeInMillis() / 1000, scheduled.triggerAtTime / 1000);
		// Repeat position 1 is expected to schedule a repeating alarm with exactly this interval.
		assertEquals(40000, scheduled.interval);

		// the cell's editor again: the clock is on and opens the alarm dialog; "Delete alarm", then Save
		a = lessons(openCell(1, 1));
		assertEquals(R.drawable.clock_on, clockRes(a));
		a.findViewById(R.id.lesson_alarm_clock).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the alarm dialog deletes the alarm. Idling runs its handler before the icon is
		// checked.
		shadowOf(menu).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.clock, clockRes(a));
		// Deletion also waits for Save. After it there is no title, the cell's alarm field reads 0
		// and nothing is left scheduled.
		a.findViewById(R.id.lesson_button_save).performClick();
		assertEquals("", db().getAlarmTitle("ALARMTABLETABLENAME", "1"));
		assertEquals(0, db().getIdTimeTableAlarm("TIMETABLE", "1"));
		assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
	}

	@Test
	public void editDialogReopensEditorAndSaveReschedulesTheEditedAlarm() {
		LessonsActivity a = lessons(openCell(1, 1));
		addAlarm(a, "Atlas", 0, false);
		a.findViewById(R.id.lesson_button_save).performClick();

		a = lessons(openCell(1, 1));
		a.findViewById(R.id.lesson_alarm_clock).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Edit alarm"
		ShadowActivity.IntentForResult editor = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(200, editor.requestCode); // ALARM_INTENT_CODE_UPDATE
		// An editor opened for an update is filled from the stored alarm, so its title starts as
		// "Atlas".
		AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, editor.intent).setup().get();
		assertEquals("Atlas", ((EditText) alarm.findViewById(R.id.alarm_title)).getText().toString());
		((EditText) alarm.findViewById(R.id.alarm_title)).setText("Map");
		alarm.findViewById(R.id.alarm_button_save).performClick();
		// Without this hand-back, the lesson screen would still hold the old title when it saves.
		shadowOf(a).receiveResult(editor.intent, shadowOf(alarm).getResultCode(), shadowOf(alarm).getResultIntent());
		a.findViewById(R.id.lesson_button_save).performClick();

		assertEquals("Map", db().getAlarmTitle("ALARMTABLETABLENAME", "1"));
		// One alarm is still scheduled after the edit, so saving replaces the old one instead of
		// adding a second, and its PendingIntent carries the new title.
		assertEquals(1, shadowOf(alarmManager()).getScheduledAlarms().size());
		Intent fired = shadowOf(shadowOf(alarmManager()).peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("Map", fired.getStringExtra("alarm_title"));
	}

	/** Sends what saveAlarm scheduled, as AlarmManager does at its time, and opens the reminder it starts. */
	static ReminderActivity fireAlarm() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// send() fires the PendingIntent as AlarmManager would at the trigger time. Idling lets
		// the work it sets off run up to the start of ReminderActivity.
		shadowOf(alarmManager()).peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The reminder is started outside any activity, so it is found on the application's
		// shadow.
		Intent started = shadowOf((android.app.Application) app).getNextStartedActivity();
		assertEquals(ReminderActivity.class.getName(), started.getComponent().getClassName());
		// the phone has an alarm sound and its ringer volume up
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		// Gives ShadowMediaPlayer a 7000 ms entry with no preparation delay for the default alarm
		// sound, because it plays only sources it has media info for.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(7000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		return Robolectric.buildActivity(ReminderActivity.class, started).setup().get();
	}

	@Test
	public void reminderOfAWeekTwoAlarmNotifiesRingsVibratesAndRemovesIt() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		LessonsActivity a = lessons(openCell(2, 1));
		addAlarm(a, "Atlas", 1, true);
		a.findViewById(R.id.lesson_button_save).performClick();
		// Week-two cells use the _N tables, and position 1 of week two stores its alarm under
		// "10001".
		assertEquals("Atlas", db().getAlarmTitle("ALARMTABLETABLENAME_N", "10001"));

		ReminderActivity r = fireAlarm();

		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		// Tapping the notification opens StartActivity.
		assertEquals(StartActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// mRingTone is read straight from the activity. Ringing and vibration follow from the
		// sound set up in fireAlarm and the vibrate box ticked in addAlarm.
		assertTrue(r.mRingTone.isPlaying());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is the description, a blank line, then the place.
		assertEquals("Bring the atlas\n\nB12", shadowOf(dialog).getMessage().toString());

		click(dialog, DialogInterface.BUTTON_POSITIVE); // "Remove reminder"
		assertEquals("", db().getAlarmTitle("ALARMTABLETABLENAME_N", "10001"));
		assertEquals(0, db().getIdTimeTableAlarm("TIMETABLE_N", "1"));
		// Only the last broadcast is checked: it must be "alarm_refresh_tt". Earlier broadcasts
		// are ignored.
		assertEquals("alarm_refresh_tt", shadowOf((android.app.Application) app).getBroadcastIntents()
				.get(shadowOf((android.app.Application) app).getBroadcastIntents().size() - 1).getAction());
		// Removing the reminder also cancels the repeating alarm, so nothing stays scheduled.
		assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
		assertTrue(r.isFinishing());
	}

	@Test
	public void reminderOfAOneOffAlarmIsRemovedOnClose() throws Exception {
		LessonsActivity a = lessons(openCell(1, 1));
		addAlarm(a, "Atlas", 0, false);
		a.findViewById(R.id.lesson_button_save).performClick();
		ReminderActivity r = fireAlarm();

		// Vibrate was left unticked, so the reminder must not vibrate.
		assertFalse(shadowOf((Vibrator) r.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// For a one-off alarm the positive button is hidden, yet Close alone still deletes the
		// stored alarm and clears the cell's alarm field.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility()); // no "Remove reminder"
		click(dialog, DialogInterface.BUTTON_NEGATIVE); // "Close"
		assertEquals("", db().getAlarmTitle("ALARMTABLETABLENAME", "1"));
		assertEquals(0, db().getIdTimeTableAlarm("TIMETABLE", "1"));
		assertTrue(r.isFinishing());
	}
}
