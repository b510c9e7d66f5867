package com.valmevex.android.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication.Wrapper;

/**
 * The three home-screen widgets, bound and updated as a launcher does, drawing lessons saved the
 * way LessonsActivity saves a cell. Lesson row 1 is made to span the whole day ("00:00-23:59"), so
 * it is the lesson now whatever the clock says.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeTableWidgetTest {

	// root, header, date, lesson 1, time 1, next day, lesson 2, time 2 of each provider's layout
	private static final int[] OLD = { R.id.widget, R.id.header, R.id.date, R.id.lesson_1, R.id.time_1,
			R.id.next_day, R.id.lesson_2, R.id.time_2 };
	private static final int[] SMALL = { R.id.widget_small, R.id.header, R.id.date, R.id.lesson_1,
			R.id.time_1, R.id.next_day, R.id.lesson_2, R.id.time_2 };
	private static final int[] MEDIUM = { R.id.widget_medium, R.id.widget_medium_header,
			R.id.widget_medium_date, R.id.widget_medium_lesson_1, R.id.widget_medium_time_1,
			R.id.widget_medium_next_day, R.id.widget_medium_lesson_2, R.id.widget_medium_time_2 };

	@SuppressWarnings("unchecked")
	private static final Class<? extends AppWidgetProvider>[] PROVIDERS = new Class[] { TimeTableWidget.class,
			TimeTableWidgetLight.class, TimeTableWidgetMedium.class };
	private static final int[][] LAYOUTS = { OLD, SMALL, MEDIUM };

	private Context context;
	private Resources res;
	private MyDatabaseHelper db;
	private ShadowAppWidgetManager widgets;
	private int nextWidgetId = 1;
	/** Today as the widgets number days: 0 = Monday ... 6 = Sunday. */
	private final int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() {
		// In the last minute of the day the lesson spanning the day is over.
		Calendar now = Calendar.getInstance();
		assumeFalse(now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) == 59);
		context = RuntimeEnvironment.getApplication();
		res = context.getResources();
		MyDatabaseHelper.getInstance(context).close();
		db = MyDatabaseHelper.getInstance(context, "en");
		widgets = shadowOf(AppWidgetManager.getInstance(context));
		db.updateIdHours("TABLEHOURS", "1", "00:00", "23:59");
		db.updateIdHours("TABLEHOURS_N", "1", "00:00", "23:59");
	}

	@After
	public void tearDown() {
		db.close();
		TimeZone.setDefault(zone);
	}

	private void prefs(int firstDay, int type) {
		prefs(firstDay, type, 5, 5);
	}

	private void prefs(int firstDay, int type, int days, int daysN) {
		context.getSharedPreferences("timetable_preferences", Context.MODE_PRIVATE).edit()
				.putString("key_language", "en").putInt("key_type", type)
				.putInt("preferencies_first_day", firstDay).putInt("preferences_number_of_days", days)
				.putInt("preferences_number_of_days_n", daysN).commit();
	}

	/**
	 * Moves the default time zone by whole days, so that today is the given day (0 = Monday) of a
	 * week whose Monday-first number is odd or even. The time of day stays.
	 */
	private void moveTo(int day, boolean odd) {
		int offset = zone.getOffset(System.currentTimeMillis());
		for (int days = (day - today + 7) % 7 - 7;; days += 7) {
			TimeZone.setDefault(new SimpleTimeZone(offset + days * 86400000, "moved"));
			if (oddWeek(Calendar.MONDAY) == odd) {
				return;
			}
		}
	}

	/** Saves a lesson in a cell as LessonsActivity's save button does. */
	private void lesson(String table, int day, int row, String abbr, String place) {
		int subject = (int) db.addSubject(abbr, abbr + " lesson");
		db.updateIdTimeTable(table, String.valueOf(day * 100 + row), subject, place, "", "", 1);
	}

	/** Binds a new widget of the provider and sends it APPWIDGET_UPDATE, as the launcher does. */
	private int bind(Class<? extends AppWidgetProvider> provider) {
		int id = nextWidgetId++;
		ComponentName component = new ComponentName(context, provider);
		widgets.bindAppWidgetId(id, component);
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
		// Robolectric hands an explicit broadcast to every receiver whose filter has the action, so
		// the update goes to the manifest receiver of this provider only, as Android sends it.
		for (Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (receiver.broadcastReceiver.getClass() == provider && receiver.intentFilter.matchAction(update.getAction())) {
				receiver.broadcastReceiver.onReceive(context, update);
			}
		}
		return id;
	}

	/** Binds as above on another thread, and fails if the widget's update has not ended in a minute. */
	private int bindInTime(Class<? extends AppWidgetProvider> provider) throws Exception {
		FutureTask<Integer> binding = new FutureTask<>(() -> bind(provider));
		Thread thread = new Thread(binding);
		thread.setDaemon(true);
		thread.start();
		return binding.get(1, TimeUnit.MINUTES);
	}

	private String text(int widgetId, int viewId) {
		return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	private String day(int day) {
		return res.getStringArray(R.array.timetable_days_full)[day % 7];
	}

	/** Asserts header, date, lesson now, next day label, next lesson and their times. */
	private void assertShows(int widgetId, int[] ids, String now, String nowTime, String nextDay, String next,
			String nextTime) {
		Calendar c = Calendar.getInstance();
		assertNotNull(widgets.getViewFor(widgetId).findViewById(ids[0]));
		assertEquals(res.getStringArray(R.array.widget_daynames)[c.get(Calendar.DAY_OF_WEEK)], text(widgetId, ids[1]));
		assertEquals(c.get(Calendar.DAY_OF_MONTH) + ". " + (c.get(Calendar.MONTH) + 1) + ".", text(widgetId, ids[2]));
		assertEquals(now, text(widgetId, ids[3]));
		assertEquals(nowTime, text(widgetId, ids[4]));
		assertEquals(nextDay, text(widgetId, ids[5]));
		assertEquals(next, text(widgetId, ids[6]));
		assertEquals(nextTime, text(widgetId, ids[7]));
	}

	private static boolean oddWeek(int calendarFirstDay) {
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(calendarFirstDay);
		c.setMinimalDaysInFirstWeek(4);
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		return c.get(Calendar.WEEK_OF_YEAR) % 2 == 1;
	}

	@Test
	public void oneWeekShowsLessonNowAndTomorrowsLessonAndTapOpensStart() {
		// The week starts today, so today and tomorrow are school days whatever the weekday.
		prefs(today, 1);
		lesson("TIMETABLE", today, 1, "MAT", "A1");
		lesson("TIMETABLE", (today + 1) % 7, 2, "ENG", "B2");

		for (int p = 0; p < 3; p++) {
			int id = bind(PROVIDERS[p]);
			assertShows(id, LAYOUTS[p], "MAT - MAT lesson", "00:00-23:59", day(today + 1), "ENG - ENG lesson",
					"08:55-09:40");

			widgets.getViewFor(id).findViewById(LAYOUTS[p][0]).performClick();
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
		}
		assertEquals("A1", text(3, R.id.widget_medium_room_1));
		assertEquals("B2", text(3, R.id.widget_medium_room_2));
	}

	@Test
	public void beforeTheFirstLessonShowsFreeAndTodaysLesson() {
		prefs(today, 1);
		db.updateIdHours("TABLEHOURS", "1", "23:59", "23:59");
		lesson("TIMETABLE", today, 1, "MAT", "A1");
		for (int p = 0; p < 3; p++) {
			assertShows(bind(PROVIDERS[p]), LAYOUTS[p], res.getString(R.string.widget_free), "",
					res.getString(R.string.widget_next_today), "MAT - MAT lesson", "23:59-23:59");
		}
	}

	@Test
	public void alternatingWeeksShowThisWeeksLessonAndNextWeeksFromTheOtherTable() {
		// A five-day week ending today, so the next lesson lies in next week's table.
		int first = (today + 3) % 7;
		prefs(first, 2);
		lesson("TIMETABLE", today, 1, "EVN", "A1");
		lesson("TIMETABLE_N", today, 1, "ODD", "A2");
		lesson("TIMETABLE", first, 2, "EV2", "B1");
		lesson("TIMETABLE_N", first, 2, "OD2", "B2");
		for (int p = 0; p < 3; p++) {
			// The old widgets count weeks from the first-day preference, Medium from Monday.
			boolean odd = oddWeek(p == 2 ? Calendar.MONDAY : first == 6 ? Calendar.SUNDAY : first + 2);
			assertShows(bind(PROVIDERS[p]), LAYOUTS[p], odd ? "ODD - ODD lesson" : "EVN - EVN lesson",
					"00:00-23:59", day(first), odd ? "EV2 - EV2 lesson" : "OD2 - OD2 lesson", "08:55-09:40");
		}
		assertEquals(oddWeek(Calendar.MONDAY) ? "A2" : "A1", text(3, R.id.widget_medium_room_1));
	}

	@Test
	public void eachWidgetSchedulesItsRefreshAndRedrawsItsOwnWidgetsOnTimetableChange() throws Exception {
		prefs(today, 1);
		lesson("TIMETABLE", today, 1, "MAT", "A1");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		Calendar endOfLesson = Calendar.getInstance();
		endOfLesson.set(Calendar.HOUR_OF_DAY, 23);
		endOfLesson.set(Calendar.MINUTE, 59);
		endOfLesson.set(Calendar.SECOND, 2);
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (int p = 0; p < 3; p++) {
			bind(PROVIDERS[p]);
			alarm = alarms.getNextScheduledAlarm();
			assertEquals(AlarmManager.RTC, alarm.type);
			// Two seconds into the minute the lesson ends, give or take a minute turning while it draws.
			assertTrue(Math.abs(alarm.triggerAtTime - endOfLesson.getTimeInMillis()) < 61000);
			assertEquals("actionTimetableChanged", shadowOf(alarm.operation).getSavedIntent().getAction());
		}

		// TimeTableActivity saves a lesson and tells the widgets, as after a cell is edited.
		lesson("TIMETABLE", today, 1, "ENG", "B2");
		Intent changed = new Intent();
		changed.setAction("actionTimetableChanged");
		context.sendBroadcast(changed);
		shadowOf(Looper.getMainLooper()).idle();
		for (int p = 0; p < 3; p++) {
			assertNotNull(widgets.getViewFor(p + 1).findViewById(LAYOUTS[p][0]));
			assertEquals("ENG - ENG lesson", text(p + 1, LAYOUTS[p][3]));
		}

		// The refresh alarm sends the same broadcast.
		lesson("TIMETABLE", today, 1, "BIO", "C3");
		alarm = alarms.getNextScheduledAlarm();
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		for (int p = 0; p < 3; p++) {
			assertEquals("BIO - BIO lesson", text(p + 1, LAYOUTS[p][3]));
		}
	}

	@Test
	public void aTimeNotInHhMmFormEndsTodaysScanAndTheWidgetsStillDraw() {
		// A lesson time not in HH:MM form: parsing "8:00" throws in today's scan.
		prefs(today, 1);
		db.updateIdHours("TABLEHOURS", "1", "8:00", "23:59");
		lesson("TIMETABLE", (today + 1) % 7, 2, "ENG", "B2");
		for (int p = 0; p < 3; p++) {
			assertNotNull(widgets.getViewFor(bind(PROVIDERS[p])).findViewById(LAYOUTS[p][0]));
		}
		// Medium and the board still search the next days with the hour rows.
		assertShows(3, MEDIUM, res.getString(R.string.widget_free), "", day(today + 1), "ENG - ENG lesson",
				"08:55-09:40");
		assertEquals("ENG - ENG lesson", WidgetUtility.widgetUpdate(context, db)[2]);
	}

	@Test
	public void oldWidgetsEndTheirSearchWithNoLessonCountOrAShorterOtherWeek() throws Exception {
		String free = res.getString(R.string.widget_free), none = res.getString(R.string.widget_none);
		// No lesson count, and the search starts on the last day of a five-day week.
		prefs((today + 4) % 7, 1);
		db.updateIdColorHours("COLORHOURS", 0, 0);
		for (int p = 0; p < 2; p++) {
			assertShows(bindInTime(PROVIDERS[p]), LAYOUTS[p], free, "", "", none, "");
		}
		// Two weeks: today is the last day, with a lesson in row 1 of 2; the other week has 1 row
		// and no lesson.
		int first = (today + 3) % 7;
		prefs(first, 2);
		boolean odd = oddWeek(first == 6 ? Calendar.SUNDAY : first + 2);
		db.updateIdColorHours(odd ? "COLORHOURS_N" : "COLORHOURS", 2, 0);
		db.updateIdColorHours(odd ? "COLORHOURS" : "COLORHOURS_N", 1, 0);
		lesson(odd ? "TIMETABLE_N" : "TIMETABLE", today, 1, "MAT", "A1");
		for (int p = 0; p < 2; p++) {
			assertShows(bindInTime(PROVIDERS[p]), LAYOUTS[p], "MAT - MAT lesson", "00:00-23:59", "", none, "");
		}
	}

	@Test
	public void oneWeekModeTakesTheDayCountOfItsOneTableInOddWeeks() {
		// Saturday of an odd week, six days from Monday; the unused second count says five.
		moveTo(5, true);
		prefs(0, 1, 6, 5);
		lesson("TIMETABLE", 5, 1, "MAT", "A1");
		for (int p = 0; p < 3; p++) {
			assertEquals("MAT - MAT lesson", text(bind(PROVIDERS[p]), LAYOUTS[p][3]));
		}
		assertEquals("MAT - MAT lesson", WidgetUtility.widgetUpdate(context, db)[0]);
	}

	@Test
	public void alternatingWeeksTakeTheNextLessonFromTheTableOfItsWeek() {
		// Wednesday, the day before a week from Thursday to Monday: Thursday is in this week.
		moveTo(2, true);
		prefs(3, 2);
		lesson("TIMETABLE", 3, 1, "EVN", "A1");
		lesson("TIMETABLE_N", 3, 1, "ODD", "A2");
		assertEquals("ODD - ODD lesson", text(bind(TimeTableWidgetMedium.class), MEDIUM[6]));
		// Sunday of an odd week, weeks from Monday: Monday is in the next, even week.
		moveTo(6, true);
		prefs(0, 2);
		lesson("TIMETABLE", 0, 1, "EV2", "B1");
		lesson("TIMETABLE_N", 0, 1, "OD2", "B2");
		assertEquals("EV2 - EV2 lesson", text(bind(TimeTableWidgetMedium.class), MEDIUM[6]));
		assertEquals("EV2 - EV2 lesson", WidgetUtility.widgetUpdate(context, db)[2]);
	}
}
