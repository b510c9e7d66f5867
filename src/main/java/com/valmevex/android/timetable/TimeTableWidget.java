/*
 * Shows the current lesson or break and the next lesson from the timetable database on a
 * home-screen widget, and schedules its own next redraw. onReceive turns clock, time-zone, boot
 * and the widget's own "actionTimetableChanged" broadcasts into a call to onUpdate for every
 * placed instance. For each instance, onUpdate chooses the week's tables by week parity in
 * two-week mode and scans today's lesson rows to place the current time in a break or a lesson. It
 * then walks forward through slot numbers that encode day and position to find the next filled
 * slot, using getIntDay, isInside and getMaxHours as helpers. Last, it fills the RemoteViews and
 * sets an alarm for the minute the shown lesson or break ends.
 */
package com.valmevex.android.timetable;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;

/**
 * Holds no fields: every redraw reads preferences, the database and the clock afresh, so nothing
 * carries over between redraws except the pending alarm.
 */
public class TimeTableWidget extends AppWidgetProvider {

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	/**
	 * super runs first so the standard widget broadcasts still reach onUpdate. The four listed
	 * actions then redraw every instance, because after a clock, zone or timetable change or a
	 * reboot, the shown lesson and the pending alarm may be out of date.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)
				|| intent.getAction().equals("actionTimetableChanged")
				|| intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
				|| intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			// The ids are looked up by this provider's own component, so every placed instance is
			// redrawn, not just those named in the intent.
			ComponentName thisAppWidget = new ComponentName(
					context.getPackageName(), TimeTableWidget.class.getName());
			int[] appWidgetIds = appWidgetManager
					.getAppWidgetIds(thisAppWidget);
			onUpdate(context, appWidgetManager, appWidgetIds);
		}

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// A stored language code that differs from the configuration's language replaces the
		// default locale and the resources' configuration, so every getString below returns text
		// in that language. An empty preference leaves the system language in place.
		Resources res = context.getResources();
		SharedPreferences preferences = context.getSharedPreferences(
				"timetable_preferences", Context.MODE_PRIVATE);
		Configuration config = res.getConfiguration();
		String locale = preferences.getString("key_language", "");
		String configLocale = config.locale.getLanguage();

		if (!"".equals(locale) && !configLocale.equals(locale)) {
			Locale helpLocale = new Locale(locale);
			Locale.setDefault(helpLocale);
			config.locale = helpLocale;
			res.updateConfiguration(config, res.getDisplayMetrics());
		}

		// With no stored language, the database helper gets the configuration's language code
		// instead.
		if ("".equals(locale)) {
			locale = configLocale;
		}

		MyDatabaseHelper mDatabase = MyDatabaseHelper.getInstance(
				context.getApplicationContext(), locale);

		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			super.onUpdate(context, appWidgetManager, appWidgetIds);

			// Indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7
			// (Saturday), so the array needs at least eight entries.
			String[] dayNames = res.getStringArray(R.array.widget_daynames);

			// Hour and minute are read once and used by both the lesson scan and the alarm delay.
			// The calendar is read again at the end only for the seconds.
			Calendar calendar = Calendar.getInstance();
			int actualHour = calendar.get(Calendar.HOUR_OF_DAY);
			int actualMinute = calendar.get(Calendar.MINUTE);
			calendar.get(Calendar.WEEK_OF_YEAR);
			int actualMonth = calendar.get(Calendar.MONTH);

			int actualDay = calendar.get(Calendar.DAY_OF_WEEK);
			int actualDate = calendar.get(Calendar.DAY_OF_MONTH);

			// The stored preference counts from Monday. 0 maps to MONDAY (2) and 5 to SATURDAY
			// (7), while 6 would give 8, which is not a valid day, so it maps to SUNDAY.
			int calendarFirstDay = preferences.getInt("preferencies_first_day",
					0);
			if (calendarFirstDay == 6) {
				calendarFirstDay = Calendar.SUNDAY;
			} else {
				calendarFirstDay += Calendar.MONDAY;
			}

			calendar.setFirstDayOfWeek(calendarFirstDay);
			// Four minimal days means week 1 is the first week holding at least four days of the
			// new year. Only the parity of this week number is used below.
			calendar.setMinimalDaysInFirstWeek(4);
			calendar.set(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			int actualWeekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);

			String subject_now = "";
			String time_now = "";
			String subject_next_lesson = "";
			String time_next_lesson = "";

			// A type of 2 selects two-week mode; any other value always reads the single set of
			// tables.
			int type = preferences.getInt("key_type", 0);

			// Declared outside the try block so the catch block can close whichever cursor is
			// still open.
			Cursor isnull_tt1 = null;
			Cursor isnull_subject1 = null;

			// Stays -1 when no next lesson is found. Otherwise it holds (numberOfHours + 1) * day
			// + position, with day 0 for Monday to 6 for Sunday and position 1 to numberOfHours.
			// With 8 rows, Wednesday's third lesson is 9 * 2 + 3 = 21.
			int next_lesson_slot = -1;
			int today = getIntDay(actualDay);
			// Becomes true once the search moves past the last working day into the next week. In
			// two-week mode this swaps to the other week's tables.
			boolean changeWeekChase = false;
			boolean isNow = false; // jest teraz lekcja?
			boolean is_next_lesson = false;

			String tableTimetable = "TIMETABLE";
			String tableColorHours = "COLORHOURS";
			String tableTableHours = "TABLEHOURS";

			// Odd weeks read the _N tables. Every later swap goes to the set the current week does
			// not use.
			if (type == 2 && actualWeekOfYear % 2 == 1) {
				tableTimetable = "TIMETABLE_N";
				tableColorHours = "COLORHOURS_N";
				tableTableHours = "TABLEHOURS_N";
			}

			// Day indices use 0 for Monday to 6 for Sunday. For a first-day preference of 2
			// (Wednesday), firstDay is 1 (Tuesday) and lastDay is 0 (Monday).
			int lastDay;
			int firstDay;
			// With the first-day preference at 0 and 5 days, firstDay is 6 and lastDay is 5, the
			// two days off. Any other day count makes both the day before the first day. Only the
			// key for the number of days depends on the week parity, in two-week mode.
			if (type == 2 && actualWeekOfYear % 2 == 1) {
				firstDay = (preferences.getInt("preferencies_first_day", 0) + 6) % 7;
				int numberOfDays = preferences.getInt("preferences_number_of_days_n",
						5);
				if (numberOfDays == 5) {
					lastDay = (preferences.getInt("preferencies_first_day", 0) + 5) % 7;
				} else {
					lastDay = firstDay;
				}
			} else {
				firstDay = (preferences.getInt("preferencies_first_day", 0) + 6) % 7;
				int numberOfDays = preferences.getInt("preferences_number_of_days", 5);
				if (numberOfDays == 5) {
					lastDay = (preferences.getInt("preferencies_first_day", 0) + 5) % 7;
				} else {
					lastDay = firstDay;
				}
			}

			// Also set when a lesson row is found but its subject is missing. In that case the
			// text stays empty and is replaced by the free text after the scan.
			boolean subjectNowSet = false; // set once the current lesson text is filled in
			boolean isinside = false;
			// Start time of the previous row, or 00:00 before the first row. Each break window
			// runs from one minute after this time to one minute before the row's own start. A
			// time that falls inside the previous lesson has already matched in the previous pass.
			int downTimeHour = 0, downTimeMinute = 0;

			// Number of lesson rows in use. A value of 0 stops the row scan at once and skips the
			// search loops.
			int numberOfHours = getMaxHours(tableColorHours, mDatabase);
			Cursor hours_down_up_cursor = mDatabase
					.getAllHours(tableTableHours);
			if (hours_down_up_cursor != null) {
				try {
					// Today's rows are scanned only on a working day. On a day off, isNow stays
					// false and the next-lesson search below starts from the next working day.
					if ((firstDay != today && lastDay != today)) {
						while (hours_down_up_cursor.moveToNext()
								&& hours_down_up_cursor.getPosition() < numberOfHours) {
							String startTime = hours_down_up_cursor
									.getString(hours_down_up_cursor
											.getColumnIndex("startTime"));
							// "08:15" gives hour 8 and minute 15. A time not in HH:MM form throws
							// here and is handled by the catch block.
							String hourString = startTime.substring(0, 2);
							String minuteString = startTime.substring(3);
							int hour = Integer.valueOf(hourString);
							int minute = Integer.valueOf(minuteString);

							String endTime = hours_down_up_cursor
									.getString(hours_down_up_cursor
											.getColumnIndex("endTime"));
							String hourString2 = endTime.substring(0, 2);
							String minuteString2 = endTime.substring(3);
							int hour2 = Integer.valueOf(hourString2);
							int minute2 = Integer.valueOf(minuteString2);

							if (downTimeMinute != 0 || downTimeHour != 0) {
								++downTimeMinute;
							}
							// break before this lesson
							isinside = isInside(actualHour, actualMinute,
									downTimeHour, downTimeMinute, hour,
									minute - 1);
							// A start of 8:00 gives a window end of 8:-1. isInside still works,
							// because 7:59 matches through the strictly-between hour test and no
							// 8:xx time matches.
							if (isinside) {
								isNow = true;
								subject_now = res.getString(R.string.widget_free);
								time_now = "";
								subjectNowSet = true;

								// Position is 1-based, so the search starts with the lesson that
								// ends the break. beforePosition marks where a full cycle of the
								// search stops.
								int position = hours_down_up_cursor.getPosition() + 1;
								int beforePosition = (numberOfHours + 1) * today + position;
								int workDay = (numberOfHours + 1) * today + position;
								if (type == 2 && changeWeekChase) {
									if (actualWeekOfYear % 2 == 0) {
										tableTimetable = "TIMETABLE_N";
										if (hours_down_up_cursor != null) {
											hours_down_up_cursor.close();
										}
										hours_down_up_cursor = mDatabase
												.getAllHours("TABLEHOURS_N");
										numberOfHours = getMaxHours(
												"COLORHOURS_N",
												mDatabase);
										beforePosition = (numberOfHours + 1) * today + position;
									} else {
										tableTimetable = "TIMETABLE";
										if (hours_down_up_cursor != null) {
											hours_down_up_cursor.close();
										}
										hours_down_up_cursor = mDatabase
												.getAllHours("TABLEHOURS");
										numberOfHours = getMaxHours(
												"COLORHOURS", mDatabase);
										beforePosition = (numberOfHours + 1) * today + position;
									}
								}
								// Kept outside the loop so the cursors left open by the pass that
								// breaks out can be closed afterwards.
								Cursor work_subject_cursor = null;
								Cursor work_timetable_cursor = null;
								// Each pass looks up the key day * 100 + position. With 8 rows,
								// slot 21 becomes key 203. A hit with a subject sets the next
								// lesson's text and stops; otherwise the slot advances.
								while (numberOfHours > 0) {
									work_timetable_cursor = mDatabase
											.getIdTimeTable(
													tableTimetable,
													String.valueOf(workDay
															/ (numberOfHours + 1)
															* 100
															+ workDay
															% (numberOfHours + 1)));
									if (work_timetable_cursor != null
											&& work_timetable_cursor
													.moveToFirst()) {
										work_subject_cursor = mDatabase
												.getIdSubject(String
														.valueOf(work_timetable_cursor
																.getInt(work_timetable_cursor
																		.getColumnIndex("subj_id"))));
										if (work_subject_cursor != null
												&& work_subject_cursor
														.moveToFirst()) {
											subject_next_lesson = work_subject_cursor
													.getString(work_subject_cursor
															.getColumnIndex("abbr"))
													+ " - "
													+ work_subject_cursor
															.getString(work_subject_cursor
																	.getColumnIndex("name"));
											// Slot position p reads hour row p - 1. If the row is
											// missing, the time stays empty and the day label is
											// cleared further down.
											if (hours_down_up_cursor
													.moveToPosition(workDay
															% (numberOfHours + 1)
															- 1)) {
												String startTime_now_1 = hours_down_up_cursor
														.getString(hours_down_up_cursor
																.getColumnIndex("startTime"));
												String endTime_now_1 = hours_down_up_cursor
														.getString(hours_down_up_cursor
																.getColumnIndex("endTime"));
												time_next_lesson = startTime_now_1
														+ "-" + endTime_now_1;
											}
											next_lesson_slot = workDay;
											is_next_lesson = true;
											break;
										}
									}
									if (work_subject_cursor != null
											&& !work_subject_cursor.isClosed())
										work_subject_cursor.close();
									if (work_timetable_cursor != null
											&& !work_timetable_cursor.isClosed())
										work_timetable_cursor.close();
									// Stepping past the last position lands on position 0 of the
									// next day, which is key day * 100, before reaching position
									// 1.
									workDay++;
									// Monday (0) is counted as 7 so the stop lands at the end of
									// Sunday. For a first-day preference of 2, Sunday's end jumps
									// to Wednesday, which is (firstDay + 1) % 7 = 2, at position
									// 1.
									int j = lastDay;
									if (j == 0)
										j = 7;
									// zmiana tablic w weekendy. The stop slot moves to the other
									// week's table; a row past its count stands for its last row,
									// so the stop slot is one the search reaches.
									if (workDay == (numberOfHours + 1) * j) {
										if (type == 2) {
											if (actualWeekOfYear % 2 == 0) {
												tableTimetable = "TIMETABLE_N";
												if (hours_down_up_cursor != null) {
													hours_down_up_cursor.close();
												}
												hours_down_up_cursor = mDatabase
														.getAllHours("TABLEHOURS_N");
												numberOfHours = getMaxHours(
														"COLORHOURS_N",
														mDatabase);
												beforePosition = (numberOfHours + 1) * today
														+ Math.min(position, numberOfHours);
											} else {
												tableTimetable = "TIMETABLE";
												if (hours_down_up_cursor != null) {
													hours_down_up_cursor.close();
												}
												hours_down_up_cursor = mDatabase
														.getAllHours("TABLEHOURS");
												numberOfHours = getMaxHours(
														"COLORHOURS",
														mDatabase);
												beforePosition = (numberOfHours + 1) * today
														+ Math.min(position, numberOfHours);
											}
										}
										changeWeekChase = true;
										workDay = ((firstDay + 1) % 7)
												* (numberOfHours + 1) + 1;
									} else {
										// Wraps the end of Sunday to Monday, position 1, for weeks
										// that run across the weekend. For a preference of 3, the
										// walk from Thursday goes through Sunday to Monday, and
										// the end of Monday (lastDay 1) jumps back to Thursday.
										if (workDay == (getIntDay(Calendar.SUNDAY) + 1)
												* (numberOfHours + 1)) {
											workDay = 1;
										}
									}

									// The walk has come back to its starting slot without finding
									// a lesson, so the next lesson stays "none".
									if (beforePosition == workDay)
										break;
								}
								if (work_subject_cursor != null
										&& !work_subject_cursor.isClosed())
									work_subject_cursor.close();
								if (work_timetable_cursor != null
										&& !work_timetable_cursor.isClosed())
									work_timetable_cursor.close();
								// Once the current time is placed in a break, the row scan ends.
								break;
							}
							// Both ends count: with an 8:00 to 8:45 row, both 8:00 and 8:45 match.
							isinside = isInside(actualHour, actualMinute, hour,
									minute, hour2, minute2);
							if (isinside) {
								isNow = true;

								isnull_tt1 = mDatabase.getIdTimeTable(
										tableTimetable,
										String.valueOf(today * 100
												+ (hours_down_up_cursor
														.getPosition() + 1)));
								if (isnull_tt1 != null
										&& isnull_tt1.moveToFirst()) {
									isnull_subject1 = mDatabase
											.getIdSubject(String
													.valueOf(isnull_tt1
															.getInt(isnull_tt1
																	.getColumnIndex("subj_id"))));
									if (isnull_subject1 != null
											&& isnull_subject1.moveToFirst()) {
										subject_now = isnull_subject1.getString(isnull_subject1
												.getColumnIndex("abbr"))
												+ " - "
												+ isnull_subject1
														.getString(isnull_subject1
																.getColumnIndex("name"));
										// Stored as "HH:MM-HH:MM". The alarm code at the end reads
										// the end time from characters 6 to 10.
										time_now = startTime + "-" + endTime;
										subjectNowSet = true;
									}

								}

								// These cursors are closed here because the search loop below
								// reassigns the same variables.
								if (isnull_tt1 != null && !isnull_tt1.isClosed())
									isnull_tt1.close();
								if (isnull_subject1 != null
										&& !isnull_subject1.isClosed())
									isnull_subject1.close();

								// After the last counted row, the search starts at position 1 of
								// the next day. Otherwise it starts at the following row:
								// getPosition() + 2 as a 1-based position.
								int position = hours_down_up_cursor.getPosition() + 1;
								if (hours_down_up_cursor.getPosition() == numberOfHours - 1) {
									position = 1;
									// (lastDay + 6) % 7 is the day before lastDay, which is the
									// last working day. A lastDay of 5 gives Friday (4), so the
									// search continues on Monday in the next week.
									if (today == (lastDay + 6) % 7) {
										changeWeekChase = true;
										today = (firstDay + 1) % 7;
									} else {
										if (today == 6) {
											today = 0;
										} else {
											today++;
										}
									}
								} else {
									position++;
								}
								int beforePosition = (numberOfHours + 1) * today + position;
								int workDay = (numberOfHours + 1) * today + position;
								// An even week reads the plain tables, so the next week is odd and
								// uses the _N tables, and the reverse. The start slot is
								// recomputed because the row count can differ.
								if (type == 2 && changeWeekChase) {
									if (actualWeekOfYear % 2 == 0) {
										tableTimetable = "TIMETABLE_N";
										if (hours_down_up_cursor != null) {
											hours_down_up_cursor.close();
										}
										hours_down_up_cursor = mDatabase
												.getAllHours("TABLEHOURS_N");
										numberOfHours = getMaxHours(
												"COLORHOURS_N",
												mDatabase);
										beforePosition = (numberOfHours + 1) * today + position;
									} else {
										tableTimetable = "TIMETABLE";
										if (hours_down_up_cursor != null) {
											hours_down_up_cursor.close();
										}
										hours_down_up_cursor = mDatabase
												.getAllHours("TABLEHOURS");
										numberOfHours = getMaxHours(
												"COLORHOURS", mDatabase);
										beforePosition = (numberOfHours + 1) * today + position;
									}
								}
								// This is the same walk as in the break case, starting at the
								// lesson after the current one.
								while (numberOfHours > 0) {
									isnull_tt1 = mDatabase
											.getIdTimeTable(
													tableTimetable,
													String.valueOf(workDay
															/ (numberOfHours + 1)
															* 100
															+ workDay
															% (numberOfHours + 1)));
									if (isnull_tt1 != null
											&& isnull_tt1.moveToFirst()) {
										isnull_subject1 = mDatabase
												.getIdSubject(String
														.valueOf(isnull_tt1
																.getInt(isnull_tt1
																		.getColumnIndex("subj_id"))));
										if (isnull_subject1 != null
												&& isnull_subject1
														.moveToFirst()) {
											subject_next_lesson = isnull_subject1
													.getString(isnull_subject1
															.getColumnIndex("abbr"))
													+ " - "
													+ isnull_subject1
															.getString(isnull_subject1
																	.getColumnIndex("name"));
											if (hours_down_up_cursor
													.moveToPosition(workDay
															% (numberOfHours + 1)
															- 1)) {
												String startTime_now = hours_down_up_cursor
														.getString(hours_down_up_cursor
																.getColumnIndex("startTime"));
												String endTime_now = hours_down_up_cursor
														.getString(hours_down_up_cursor
																.getColumnIndex("endTime"));
												time_next_lesson = startTime_now
														+ "-" + endTime_now;
											}
											next_lesson_slot = workDay;
											is_next_lesson = true;
											break;
										}
									}
									if (isnull_tt1 != null
											&& !isnull_tt1.isClosed())
										isnull_tt1.close();
									if (isnull_subject1 != null
											&& !isnull_subject1.isClosed())
										isnull_subject1.close();
									workDay++;
									int j = lastDay;
									if (j == 0)
										j = 7;
									// zmiana tablic w weekendy
									if (workDay == (numberOfHours + 1) * j) {
										if (type == 2) {
											if (actualWeekOfYear % 2 == 0) {
												tableTimetable = "TIMETABLE_N";
												if (hours_down_up_cursor != null) {
													hours_down_up_cursor.close();
												}
												hours_down_up_cursor = mDatabase
														.getAllHours("TABLEHOURS_N");
												numberOfHours = getMaxHours(
														"COLORHOURS_N",
														mDatabase);
												beforePosition = (numberOfHours + 1) * today
														+ Math.min(position, numberOfHours);
											} else {
												tableTimetable = "TIMETABLE";
												if (hours_down_up_cursor != null) {
													hours_down_up_cursor.close();
												}
												hours_down_up_cursor = mDatabase
														.getAllHours("TABLEHOURS");
												numberOfHours = getMaxHours(
														"COLORHOURS",
														mDatabase);
												beforePosition = (numberOfHours + 1) * today
														+ Math.min(position, numberOfHours);
											}
										}
										changeWeekChase = true;
										workDay = ((firstDay + 1) % 7)
												* (numberOfHours + 1) + 1;
									} else {
										if (workDay == (getIntDay(Calendar.SUNDAY) + 1)
												* (numberOfHours + 1)) {
											workDay = 1;
										}
									}

									if (beforePosition == workDay)
										break;
								}
								if (isnull_tt1 != null && !isnull_tt1.isClosed())
									isnull_tt1.close();
								if (isnull_subject1 != null
										&& !isnull_subject1.isClosed())
									isnull_subject1.close();
								// Once a lesson is found for the current time, the row scan ends.
								break;
							}

							// Remembered so the next row's break window starts just after this
							// row's start.
							downTimeHour = hour;
							downTimeMinute = minute;
						}
					}

					// The defaults are set before the search below, so any lesson that search
					// finds overwrites "none".
					if (!subjectNowSet) {
						subject_now = res.getString(R.string.widget_free);
						time_now = "";
					}
					if (!is_next_lesson) {
						subject_next_lesson = res.getString(R.string.widget_none);
						time_next_lesson = "";
					}

					// next lesson

					if (!isNow) {
						// No break or lesson covers the current time: either the last lesson is
						// over or today is a day off. The search starts at position 1 of the next
						// working day.
						int position = 1;
						if (today == (lastDay + 6) % 7) {
							changeWeekChase = true;
							today = (firstDay + 1) % 7;
						} else {
							// From a day off, the search skips to the week's first working day,
							// and the week counts as crossed.
							if (today == firstDay || today == lastDay) {
								changeWeekChase = true;
								if (type == 2) {
									if (actualWeekOfYear % 2 == 0) {
										tableTimetable = "TIMETABLE_N";
										if (hours_down_up_cursor != null) {
											hours_down_up_cursor.close();
										}
										hours_down_up_cursor = mDatabase
												.getAllHours("TABLEHOURS_N");
										numberOfHours = getMaxHours(
												"COLORHOURS_N",
												mDatabase);
									} else {
										tableTimetable = "TIMETABLE";
										if (hours_down_up_cursor != null) {
											hours_down_up_cursor.close();
										}
										hours_down_up_cursor = mDatabase
												.getAllHours("TABLEHOURS");
										numberOfHours = getMaxHours(
												"COLORHOURS", mDatabase);
									}
								}
								today = (firstDay + 1) % 7;
							} else {
								today = (today + 1) % 7;
							}
						}
						int beforePosition = (numberOfHours + 1) * today + position;
						int workDay = (numberOfHours + 1) * today + position;
						Cursor work_subject_cursor = null;
						Cursor work_timetable_cursor = null;
						// For a day off, this picks the same tables as the swap above. It also
						// rebuilds the start slot with the new row count.
						if (type == 2 && changeWeekChase) {
							if (actualWeekOfYear % 2 == 0) {
								tableTimetable = "TIMETABLE_N";
								if (hours_down_up_cursor != null) {
									hours_down_up_cursor.close();
								}
								hours_down_up_cursor = mDatabase
										.getAllHours("TABLEHOURS_N");
								numberOfHours = getMaxHours("COLORHOURS_N", mDatabase);
								beforePosition = (numberOfHours + 1) * today + position;
								workDay = (numberOfHours + 1) * today + position;
							} else {
								tableTimetable = "TIMETABLE";
								if (hours_down_up_cursor != null) {
									hours_down_up_cursor.close();
								}
								hours_down_up_cursor = mDatabase
										.getAllHours("TABLEHOURS");
								numberOfHours = getMaxHours("COLORHOURS",
										mDatabase);
								beforePosition = (numberOfHours + 1) * today + position;
								workDay = (numberOfHours + 1) * today + position;
							}
						}
						// With no lesson count there is no slot to search, and slot numbers of width 1
						// would wrap past the stop slot.
						while (numberOfHours > 0) {
							work_timetable_cursor = mDatabase.getIdTimeTable(
									tableTimetable, String.valueOf(workDay
											/ (numberOfHours + 1) * 100
											+ workDay % (numberOfHours + 1)));
							if (work_timetable_cursor != null
									&& work_timetable_cursor.moveToFirst()) {
								work_subject_cursor = mDatabase
										.getIdSubject(String
												.valueOf(work_timetable_cursor.getInt(work_timetable_cursor
														.getColumnIndex("subj_id"))));
								if (work_subject_cursor != null
										&& work_subject_cursor.moveToFirst()) {
									subject_next_lesson = work_subject_cursor
											.getString(work_subject_cursor
													.getColumnIndex("abbr"))
											+ " - "
											+ work_subject_cursor
													.getString(work_subject_cursor
															.getColumnIndex("name"));

									if (hours_down_up_cursor
											.moveToPosition(workDay
													% (numberOfHours + 1) - 1)) {
										String startTime_now_1 = hours_down_up_cursor
												.getString(hours_down_up_cursor
														.getColumnIndex("startTime"));
										String endTime_now_1 = hours_down_up_cursor
												.getString(hours_down_up_cursor
														.getColumnIndex("endTime"));
										time_next_lesson = startTime_now_1
												+ "-" + endTime_now_1;
									}
									next_lesson_slot = workDay;
									break;

								}
							}
							if (work_subject_cursor != null
									&& !work_subject_cursor.isClosed())
								work_subject_cursor.close();
							if (work_timetable_cursor != null
									&& !work_timetable_cursor.isClosed())
								work_timetable_cursor.close();
							workDay++;
							int j = lastDay;
							if (j == 0)
								j = 7;
							// zmiana tablic w weekendy
							if (workDay == (numberOfHours + 1) * j) {
								if (type == 2) {
									if (actualWeekOfYear % 2 == 0) {
										tableTimetable = "TIMETABLE_N";
										if (hours_down_up_cursor != null) {
											hours_down_up_cursor.close();
										}
										hours_down_up_cursor = mDatabase
												.getAllHours("TABLEHOURS_N");
										numberOfHours = getMaxHours(
												"COLORHOURS_N",
												mDatabase);
										beforePosition = (numberOfHours + 1) * today + position;
									} else {
										tableTimetable = "TIMETABLE";
										if (hours_down_up_cursor != null) {
											hours_down_up_cursor.close();
										}
										hours_down_up_cursor = mDatabase
												.getAllHours("TABLEHOURS");
										numberOfHours = getMaxHours(
												"COLORHOURS", mDatabase);
										beforePosition = (numberOfHours + 1) * today + position;
									}
								}
								changeWeekChase = true;
								workDay = ((firstDay + 1) % 7)
										* (numberOfHours + 1) + 1;
							} else {
								if (workDay == (getIntDay(Calendar.SUNDAY) + 1)
										* (numberOfHours + 1)) {
									workDay = 1;
								}
							}

							if (beforePosition == workDay)
								break;
						}
						if (work_subject_cursor != null
								&& !work_subject_cursor.isClosed())
							work_subject_cursor.close();
						if (work_timetable_cursor != null
								&& !work_timetable_cursor.isClosed())
							work_timetable_cursor.close();
					}
					// The normal path closes every cursor that is still open here, including the
					// hour cursor replaced during swaps.
					if (isnull_tt1 != null && !isnull_tt1.isClosed()) {
						isnull_tt1.close();
					}
					if (isnull_subject1 != null && !isnull_subject1.isClosed()) {
						isnull_subject1.close();
					}
					if (hours_down_up_cursor != null
							&& !hours_down_up_cursor.isClosed()) {
						hours_down_up_cursor.close();
					}

				} catch (Exception e) {
					// The widget is drawn with what was found. The same data would fail again, so
					// only the refresh alarm set below runs the update again.
					if (hours_down_up_cursor != null)
						hours_down_up_cursor.close();
					if (isnull_tt1 != null)
						isnull_tt1.close();
					if (isnull_subject1 != null)
						isnull_subject1.close();
				}
			}
			// Calendar months count from 0, so 5 March is shown as "5. 3.".
			String data = new StringBuilder().append(actualDate).append(". ")
					.append(actualMonth + 1).append(".").toString();

			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widget);
			views.setTextViewText(R.id.header, dayNames[actualDay]);
			views.setTextViewText(R.id.date, data);
			views.setTextViewText(R.id.lesson_1, subject_now);
			views.setTextViewText(R.id.time_1, time_now);
			views.setTextViewText(R.id.next, res.getString(R.string.widget_next));

			// A fresh copy of today's index, because the search may have advanced today.
			int dayTemp = getIntDay(actualDay);

			// Reload the row count of the week the search ended in, so next_lesson_slot is split
			// into day and slot with the same width it was built with.
			if (type == 2 && changeWeekChase) {
				if (actualWeekOfYear % 2 == 0) {
					numberOfHours = getMaxHours("COLORHOURS_N",
							mDatabase);
				} else {
					numberOfHours = getMaxHours("COLORHOURS", mDatabase);
				}
			}
			String next_day_text = "";
			if (next_lesson_slot != -1) {
				// A match on today's weekday is labelled "today" only if the week was not crossed.
				// A match found a week later is shown as no next lesson.
				if (dayTemp == (next_lesson_slot / (numberOfHours + 1))) {
					if (!changeWeekChase) {
						next_day_text = res.getString(R.string.widget_next_today);
					} else {
						time_next_lesson = "";
						subject_next_lesson = res.getString(R.string.widget_none);
					}
				} else {
					// Any other day takes its label from the slot number and the row count.
					next_day_text = TimeTableUtility.getFullDay(res, next_lesson_slot,
							numberOfHours);
				}
			}
			// Without a time, the next lesson gets no day label either.
			if (time_next_lesson.compareTo("") == 0)
				next_day_text = "";

			views.setTextViewText(R.id.next_day, next_day_text);
			views.setTextViewText(R.id.lesson_2, subject_next_lesson);
			views.setTextViewText(R.id.time_2, time_next_lesson);

			Intent ttIntent = new Intent(context, StartActivity.class);
			// Using the widget id as the request code gives each instance its own click intent.
			PendingIntent ttPendingIntent = PendingIntent.getActivity(context, appWidgetId,
					ttIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget, ttPendingIntent);

			calendar = Calendar.getInstance();
			// The delay is counted in minutes. The default of 1 redraws at the next minute when
			// there is nothing to wait for. dif is the number of seconds left in the current
			// minute.
			int seter = 1;
			int dif = 60 - calendar.get(Calendar.SECOND);

			// minutes until the current lesson ends or the next one starts
			if (time_now.compareTo("") == 0) {
				if (time_next_lesson.compareTo("") != 0) {
					// The next lesson's start time, read from "HH:MM-HH:MM".
					String hourString = time_next_lesson.substring(0, 2);
					String minuteString = time_next_lesson.substring(3, 5);

					int hour = Integer.valueOf(hourString);
					int miniute = Integer.valueOf(minuteString);

					int dayOfNext = next_lesson_slot / (numberOfHours + 1);
					// Monday 15:30 to a Wednesday 08:00 lesson gives 510 + 480 + 1 * 1440 = 2430
					// minutes.
					if (dayOfNext - dayTemp > 0) {

						seter = (24 - actualHour) * 60 - actualMinute + hour
								* 60 + miniute + (dayOfNext - dayTemp - 1) * 1440;
					} else if (dayOfNext - dayTemp != 0) {
						seter = (24 - actualHour) * 60 - actualMinute + hour
								* 60 + miniute
								+ numberBetwwenDays(dayOfNext, dayTemp) * 1440;
					} else if (dayOfNext - dayTemp == 0) {
						// A same-day start that has already passed is taken as the same weekday a
						// week later.
						if (hour * 60 + miniute > actualHour * 60 + actualMinute) {
							seter = hour * 60 + miniute - actualHour * 60
									- actualMinute;
						} else {
							seter = (24 - actualHour) * 60 + 6 * 1440
									- actualMinute + hour * 60 + miniute;
						}
					}
				}
			} else {
				// For "08:00-08:45", this reads hour 8 and minute 45, and the delay runs until the
				// lesson ends.
				String hourString = time_now.substring(6, 8);
				String minuteString = time_now.substring(9, 11);

				int hour = Integer.valueOf(hourString);
				int miniute = Integer.valueOf(minuteString);
				seter = (hour - actualHour) * 60 + (miniute - actualMinute);
			}

			// Converts the delay to seconds so the alarm fires 2 seconds into the target minute. A
			// 10-minute delay taken at second 20 gives 600 + 40 - 58 = 582 seconds.
			seter = seter * 60 + dif - 58;
			if (seter > 0) {
				calendar.add(Calendar.SECOND, seter);
			} else {
				// A delay of zero or less retries after one minute.
				calendar.add(Calendar.SECOND, 60);
			}

			// All instances share request code 0 with FLAG_CANCEL_CURRENT, so only one alarm is
			// pending, and the last instance in the loop sets it. The broadcast is the action
			// onReceive answers by redrawing.
			Intent mSrvcIntent = new Intent("actionTimetableChanged");
			PendingIntent mSrvcPendingingIntent = PendingIntent.getBroadcast(
					context, 0, mSrvcIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mAlarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			mAlarmManager.set(AlarmManager.RTC,
					calendar.getTimeInMillis(), mSrvcPendingingIntent);

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Maps Calendar day constants to 0 for Monday up to 6 for Sunday. Any value that is not Monday
	 * to Saturday gives 6.
	 */
	private int getIntDay(int actualDay) {
		int today = 0;
		switch (actualDay) {
		case Calendar.MONDAY:
			today = 0;
			break;
		case Calendar.TUESDAY:
			today = 1;
			break;
		case Calendar.WEDNESDAY:
			today = 2;
			break;
		case Calendar.THURSDAY:
			today = 3;
			break;
		case Calendar.FRIDAY:
			today = 4;
			break;
		case Calendar.SATURDAY:
			today = 5;
			break;

		default:
			today = 6;
			break;
		}

		return today;
	}

	/**
	 * Returns 6 minus the day difference for differences 1..5, else 0. This is the count of whole
	 * days between a day and an earlier weekday in the next week: Friday (4) to Monday (0) gives
	 * 2.
	 */
	private int numberBetwwenDays(int first_day, int second_day) {
		// The absolute difference makes the argument order irrelevant. A difference of 0 or 6
		// returns 0.
		int difference = Math.abs(first_day - second_day);
		int zwraca = 0;
		switch (difference) {
		case 1:
			zwraca = 5;
			break;
		case 2:
			zwraca = 4;
			break;
		case 3:
			zwraca = 3;
			break;
		case 4:
			zwraca = 2;
			break;
		case 5:
			zwraca = 1;
			break;

		default:
			break;
		}
		return zwraca;
	}

	/**
	 * Compares hours first, then minutes, with both ends included. If firstHour is later than
	 * secondHour, no case can hold, so a window that crosses midnight never matches.
	 */
	private boolean isInside(int hour, int minute, int firstHour,
			int firstMinute, int secondHour, int secondMinute) {
		if ((firstHour < hour && hour < secondHour)
				|| (firstHour == hour && hour < secondHour && firstMinute <= minute)
				|| (firstHour < hour && hour == secondHour && minute <= secondMinute)
				|| (firstHour == hour && hour == secondHour
						&& firstMinute <= minute && minute <= secondMinute)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the "number" column of the table's first row. An empty table, a null cursor or an
	 * exception gives 0, which callers treat as having no lesson rows.
	 */
	private int getMaxHours(String table, MyDatabaseHelper database) {
		Cursor hours_numbers_cursor = null;
		try {
			hours_numbers_cursor = database.getColorHours(table);

			if (hours_numbers_cursor != null && hours_numbers_cursor.moveToFirst()) {
				int n = hours_numbers_cursor.getInt(hours_numbers_cursor
						.getColumnIndex("number"));
				hours_numbers_cursor.close();
				return n;
			} else if (hours_numbers_cursor != null) {
				hours_numbers_cursor.close();
			}
		} catch (Exception e) {
			hours_numbers_cursor.close();
		}
		return 0;
	}
}
