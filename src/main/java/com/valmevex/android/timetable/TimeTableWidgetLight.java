/*
 * Draws a home-screen widget showing today's date, the lesson in progress (or a free marker) and
 * the next filled lesson with its time, all read from a timetable database. onReceive turns time,
 * time-zone, boot and the app's own change broadcasts into a full onUpdate for every placed
 * instance of this provider. onUpdate applies the saved language and works out which week's tables
 * apply. It then scans the day's lesson hours for the lesson or break holding the current time,
 * and searches forward through a flattened day-and-hour slot index for the next lesson. Last, it
 * sets a one-shot alarm for the next change point; the alarm broadcasts the change action, which
 * onReceive turns into the next update.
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

public class TimeTableWidgetLight extends AppWidgetProvider {

	public TimeTableWidgetLight() {
		super();
	}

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

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// Any of these four actions rebuilds every instance of this widget. Other broadcasts,
		// including the standard widget update, are handled only by the superclass call above.
		if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED) ||
				intent.getAction().equals("actionTimetableChanged") ||
				intent.getAction().equals(Intent.ACTION_TIME_CHANGED) ||
				intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// A broadcast carries no widget ids, so the provider's own component is used to list
			// the ids of all placed instances.
			ComponentName name = new ComponentName(context.getPackageName(),
					TimeTableWidgetLight.class.getName());
			int[] ids = manager.getAppWidgetIds(name);

			onUpdate(context, manager, ids);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		Resources res = context.getResources();
		SharedPreferences mPreferences = context.getSharedPreferences(
				"timetable_preferences", Context.MODE_PRIVATE);
		Configuration conf = res.getConfiguration();
		String language = mPreferences.getString("key_language", "");
		String languageConf = conf.locale.getLanguage();

		// A saved language that differs from the current configuration replaces the default locale
		// and the resource configuration, so the strings read below come out in that language. An
		// empty preference leaves the configuration untouched.
		if (!"".equals(language) && !languageConf.equals(language)) {

			Locale locale = new Locale(language);
			Locale.setDefault(locale);
			conf.locale = locale;
			res.updateConfiguration(conf, res.getDisplayMetrics());
		}

		// From here language is never empty: the database helper receives either the saved
		// language or the configuration's.
		if ("".equals(language)) {
			language = languageConf;
		}

		MyDatabaseHelper mDatabase = MyDatabaseHelper
				.getInstance(context.getApplicationContext(), language);

		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			super.onUpdate(context, appWidgetManager, appWidgetIds);
			// Day names are read after any locale change above, so they follow the saved language.
			String[] dayNames = res.getStringArray(R.array.widget_daynames);

			// sets the actual time
			Calendar c = Calendar.getInstance();
			String lesson_1 = "", time_1 = "", lesson_2 = "", time_2 = "";
			int actual_time_hour = c.get(Calendar.HOUR_OF_DAY);
			int actual_time_minute = c.get(Calendar.MINUTE);

			// standard sequential number of week of the year
			int actual_week = c.get(Calendar.WEEK_OF_YEAR);

			// actual month 0-11
			int actual_month_int = c.get(Calendar.MONTH);

			// actual day of week 1-7 Sunday-Saturday
			int actual_day = c.get(Calendar.DAY_OF_WEEK);

			// actual day of month minimum is 1
			int actual_date = c.get(Calendar.DAY_OF_MONTH);

			// sets the first day of the week
			int dayFirst = 0;
			int days_number = 0;
			int days_number_n = 0;

			// Preference 6 maps to Sunday; values 0 to 5 are added to Calendar.MONDAY (2), so 0 is
			// Monday and 5 is Saturday.
			if (mPreferences.getInt("preferencies_first_day", 0) == 6) {
				dayFirst = Calendar.SUNDAY;
			}
			else {
				dayFirst = mPreferences.getInt("preferencies_first_day", 0) + Calendar.MONDAY;
			}
			c.setFirstDayOfWeek(dayFirst);
			// The chosen first day and four minimal days set the week numbering; re-setting the
			// date makes the calendar compute WEEK_OF_YEAR again under these rules before it is
			// read.
			c.setMinimalDaysInFirstWeek(4);
			c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			actual_week = c.get(Calendar.WEEK_OF_YEAR);

			// preferencies
			int type = mPreferences.getInt("key_type", 0);

			// actual day
			int actual_day_int = getIntDay(actual_day);

			// should we go to the next week
			boolean next_week = false;

			// Is the actual time inside a lesson or a break
			boolean inside = false;

			// Did we set timetabel values
			boolean set_timetable_1 = false;
			boolean set_timetable_2 = false;

			// Timetables used
			String COLORHOURS = "COLORHOURS";
			String TABLEHOURS = "TABLEHOURS";
			String TIMETABLE = "TIMETABLE";
			// Timetable type 2 alternates two sets of tables: odd week numbers read the _N tables
			// and even ones the plain tables. Every later swap keys off the same parity, so the
			// next week's tables are the _N ones when actual_week is even.
			if (type == 2 && actual_week % 2 == 1) {
				TIMETABLE = "TIMETABLE_N";
				COLORHOURS = "COLORHOURS_N";
				TABLEHOURS = "TABLEHOURS_N";
			}

			// days that are not displayed
			int actual_week_first_day = 0;
			int actual_week_last_day = 0;
			if (type == 2 && actual_week % 2 == 1) {
				actual_week_first_day = (mPreferences.getInt("preferencies_first_day",
						0) + 6) % 7;
				days_number_n = mPreferences.getInt("preferences_number_of_days_n", 5);
				if (days_number_n == 5) {
					actual_week_last_day = (mPreferences.getInt("preferencies_first_day",
							0) + 5) % 7;
				}
				else {
					actual_week_last_day = actual_week_first_day;
				}
			}
			else {
				actual_week_first_day = (mPreferences.getInt("preferencies_first_day",
						0) + 6) % 7;
				days_number = mPreferences.getInt("preferences_number_of_days", 5);
				if (days_number == 5) {
					actual_week_last_day = (mPreferences.getInt("preferencies_first_day",
							0) + 5) % 7;
				}
				else {
					actual_week_last_day = actual_week_first_day;
				}
			}

			// sets current and next hours
			int hours_number = getMaxHours(COLORHOURS, mDatabase);
			String subjectName = "";
			Cursor allHours = mDatabase.getAllHours(TABLEHOURS);
			String startTime, endTime;
			int actual_time_hour_1 = 0;
			int actual_time_minute_1 = 0;
			int actual_time_hour_2 = 0;
			int actual_time_minute_2 = 0;
			// start of the break before the checked lesson
			int break_hour = 0;
			int break_minute = 0;
			Cursor idTimeTable = null;
			Cursor idSubject = null;
			// time_day keeps the slot of the next lesson found, and stays -1 while none is found;
			// the day label and the alarm decode its day from it.
			int time_day = -1;

			try {
				if (allHours != null) {

					// On a hidden day the hour scan is skipped, so inside stays false and the next
					// lesson is searched from the following shown day.
					if (actual_week_first_day == actual_day_int
							|| actual_week_last_day == actual_day_int) {
						set_timetable_1 = false;
						set_timetable_2 = false;

					}
					else {
						// Rows are visited in order and only the first H of them; the loop stops
						// at the first break or lesson that contains the current time.
						while (allHours.moveToNext() && allHours.getPosition() < hours_number) {

							// Times are stored as "HH:MM": the first two characters are the hour
							// and everything after the colon the minutes.
							startTime = allHours.getString(allHours.getColumnIndex("startTime"));
							String startTime_hours = startTime.substring(0, 2);
							String startTime_minutes = startTime.substring(3);
							actual_time_hour_1 = Integer.valueOf(startTime_hours);
							actual_time_minute_1 = Integer.valueOf(startTime_minutes);
							endTime = allHours.getString(allHours.getColumnIndex("endTime"));
							String endTime_hours = endTime.substring(0, 2);
							String endTime_minutes = endTime.substring(3);
							actual_time_hour_2 = Integer.valueOf(endTime_hours);
							actual_time_minute_2 = Integer.valueOf(endTime_minutes);

							// break_hour and break_minute hold the previous row's start, 0:00
							// before the first row; one minute is added so the window begins just
							// after it. The current time was not inside the previous lesson, so
							// this window in effect covers the gap up to the current row.
							if (break_minute != 0 || break_hour != 0) {
								break_minute++;
							}

							// The window ends one minute before this lesson starts. A start minute
							// of 0 gives -1, which isInside never matches within that hour: before
							// an 8:00 first lesson, 7:30 checks 0:00 to 8:-1 and counts as inside
							// the break.
							if (isInside(actual_time_hour, actual_time_minute, break_hour,
									break_minute, actual_time_hour_1, actual_time_minute_1 - 1)) {
								// If we are currently in a break before a lesson
								inside = true;
								lesson_1 = res.getString(R.string.widget_free);
								time_1 = "";
								set_timetable_1 = true;

								// the lesson after the break is the next hour.
								int pos_helper = allHours.getPosition() + 1;
								int should_break = actual_day_int * (hours_number + 1) + pos_helper;
								int next_time_day = actual_day_int * (hours_number + 1) + pos_helper;

								// if we should go to next week swap timetables.
								if (type == 2 && next_week) {
									if (actual_week % 2 == 0) {
										TIMETABLE = "TIMETABLE_N";
										if (allHours != null) {
											allHours.close();
										}
										allHours = mDatabase.getAllHours("TABLEHOURS_N");
										hours_number = getMaxHours("COLORHOURS_N", mDatabase);

										should_break = actual_day_int * (hours_number + 1)
												+ pos_helper;
									}
									else {
										TIMETABLE = "TIMETABLE";
										if (allHours != null) {
											allHours.close();
										}
										allHours = mDatabase.getAllHours("TABLEHOURS");
										hours_number = getMaxHours("COLORHOURS", mDatabase);

										should_break = actual_day_int * (hours_number + 1)
												+ pos_helper;
									}
								}
								// finds the next time filled in timetable
								while (!set_timetable_2 && hours_number > 0) {

									// The slot splits back into day = slot / (H + 1) and hour =
									// slot % (H + 1) for the key. A slot whose timetable or
									// subject row is missing is skipped and the search moves one
									// slot on.
									idTimeTable = mDatabase.getIdTimeTable(TIMETABLE, String
											.valueOf(next_time_day / (hours_number + 1) * 100
													+ (next_time_day % (hours_number + 1))));

									if (idTimeTable != null && idTimeTable.moveToFirst()) {
										idSubject = mDatabase.getIdSubject(String
												.valueOf(idTimeTable.getInt(idTimeTable
														.getColumnIndex("subj_id"))));

										if (idSubject != null && idSubject.moveToFirst()) {
											subjectName = idSubject.getString(idSubject
													.getColumnIndex("abbr"));
											subjectName += " - "
													+ idSubject.getString(idSubject
															.getColumnIndex("name"));
											lesson_2 = subjectName;

											// time 2
											if (allHours.moveToPosition((next_time_day
													% (hours_number + 1) - 1))) {
												startTime = allHours.getString(allHours
														.getColumnIndex("startTime"));
												endTime = allHours.getString(allHours
														.getColumnIndex("endTime"));
												time_2 = startTime + "-" + endTime;
											}
											time_day = next_time_day;
											set_timetable_2 = true;
											break;
										}
									}

									if (idSubject != null && !idSubject.isClosed()) {
										idSubject.close();
									}
									if (idTimeTable != null && !idTimeTable.isClosed()) {
										idTimeTable.close();
									}

									next_time_day++;
									int last_day_helper = actual_week_last_day;
									if (last_day_helper == 0) {
										last_day_helper = 7;
									}
									// Reaching the padding slot of the hidden last day means the
									// shown days are used up. The search jumps to hour 1 of the
									// configured first day, the day after actual_week_first_day,
									// in the next week. should_break moves to the other week's
									// table; an hour past its count stands for its last hour, so
									// should_break is an index the search reaches.
									if (next_time_day == (hours_number + 1) * last_day_helper) {
										if (type == 2) {
											if (actual_week % 2 == 0) {
												TIMETABLE = "TIMETABLE_N";
												if (allHours != null) {
													allHours.close();
												}
												allHours = mDatabase
														.getAllHours("TABLEHOURS_N");
												hours_number = getMaxHours("COLORHOURS_N",
														mDatabase);
												should_break = actual_day_int
														* (hours_number + 1) + Math.min(pos_helper, hours_number);
											}
											else {
												TIMETABLE = "TIMETABLE";
												if (allHours != null) {
													allHours.close();
												}
												allHours = mDatabase.getAllHours("TABLEHOURS");
												hours_number = getMaxHours("COLORHOURS",
														mDatabase);
												should_break = actual_day_int
														* (hours_number + 1) + Math.min(pos_helper, hours_number);
											}
										}
										next_week = true;
										next_time_day = ((actual_week_first_day + 1) % 7)
												* (hours_number + 1) + 1;
									}
									else if (next_time_day == (getIntDay(Calendar.SUNDAY) + 1)
											* (hours_number + 1)) {
										next_time_day = 1;
									}
									// Coming back to the start slot means every slot in the cycle
									// was tried without a lesson, so the search ends with lesson_2
									// unset.
									if (should_break == next_time_day) {
										break;
									}
								}
								if (idSubject != null && !idSubject.isClosed()) {
									idSubject.close();
								}
								if (idTimeTable != null && !idTimeTable.isClosed()) {
									idTimeTable.close();
								}
								// The break matched, so no later row is checked.
								break;
							}
							else {
								if (isInside(actual_time_hour, actual_time_minute,
										actual_time_hour_1, actual_time_minute_1,
										actual_time_hour_2, actual_time_minute_2)) {
									// If we are currently in a lesson
									inside = true;
									// The current lesson's key uses today's index and the row's
									// 1-based hour. time_1 gets the row's times only when a
									// subject is found; otherwise lesson_1 falls back to the free
									// label below.
									idTimeTable = mDatabase.getIdTimeTable(TIMETABLE,
											String.valueOf(actual_day_int * 100
													+ (allHours.getPosition() + 1)));

									if (idTimeTable != null && idTimeTable.moveToFirst()) {
										idSubject = mDatabase.getIdSubject(String.valueOf(idTimeTable
												.getInt(idTimeTable.getColumnIndex("subj_id"))));

										if (idSubject != null && idSubject.moveToFirst()) {
											subjectName = idSubject.getString(idSubject
													.getColumnIndex("abbr"));
											subjectName += " - "
													+ idSubject
															.getString(idSubject.getColumnIndex("name"));
											lesson_1 = subjectName;
											time_1 = startTime + "-" + endTime;
											set_timetable_1 = true;
										}
									}
									if (idTimeTable != null && !idTimeTable.isClosed()) {
										idTimeTable.close();
									}
									if (idSubject != null && !idSubject.isClosed()) {
										idSubject.close();
									}

									// set next hour as actual.
									int pos_helper = allHours.getPosition() + 1;
									if (allHours.getPosition() == (hours_number - 1)) {
										pos_helper = 1;
										if (actual_day_int == (actual_week_last_day + 6) % 7) {
											next_week = true;
											actual_day_int = (actual_week_first_day + 1) % 7;
										}
										else if (actual_day_int == 6) {
											actual_day_int = 0;
										}
										else {
											actual_day_int++;
										}
									}
									else {
										pos_helper++;
									}
									int should_break = actual_day_int * (hours_number + 1) + pos_helper;
									int next_time_day = actual_day_int * (hours_number + 1) + pos_helper;

									// if we should go to next week swap timetables.
									if (type == 2 && next_week) {
										if (actual_week % 2 == 0) {
											TIMETABLE = "TIMETABLE_N";
											if (allHours != null) {
												allHours.close();
											}
											allHours = mDatabase.getAllHours("TABLEHOURS_N");
											hours_number = getMaxHours("COLORHOURS_N", mDatabase);

											should_break = actual_day_int * (hours_number + 1)
													+ pos_helper;
										}
										else {
											TIMETABLE = "TIMETABLE";
											if (allHours != null) {
												allHours.close();
											}
											allHours = mDatabase.getAllHours("TABLEHOURS");
											hours_number = getMaxHours("COLORHOURS", mDatabase);

											should_break = actual_day_int * (hours_number + 1)
													+ pos_helper;
										}
									}

									// finds the next time filled in timetable
									while (!set_timetable_2 && hours_number > 0) {

										idTimeTable = mDatabase.getIdTimeTable(TIMETABLE, String
												.valueOf(next_time_day / (hours_number + 1) * 100
														+ (next_time_day % (hours_number + 1))));

										if (idTimeTable != null && idTimeTable.moveToFirst()) {
											idSubject = mDatabase.getIdSubject(String
													.valueOf(idTimeTable.getInt(idTimeTable
															.getColumnIndex("subj_id"))));

											if (idSubject != null && idSubject.moveToFirst()) {
												subjectName = idSubject.getString(idSubject
														.getColumnIndex("abbr"));
												subjectName += " - "
														+ idSubject.getString(idSubject
																.getColumnIndex("name"));
												lesson_2 = subjectName;

												time_day = next_time_day;

												// time 2
												if (allHours.moveToPosition((next_time_day
														% (hours_number + 1) - 1))) {
													startTime = allHours.getString(allHours
															.getColumnIndex("startTime"));
													endTime = allHours.getString(allHours
															.getColumnIndex("endTime"));
													time_2 = startTime + "-" + endTime;
												}
												set_timetable_2 = true;
												break;
											}
										}

										if (idTimeTable != null && !idTimeTable.isClosed()) {
											idTimeTable.close();
										}
										if (idSubject != null && !idSubject.isClosed()) {
											idSubject.close();
										}

										next_time_day++;
										int last_day_helper = actual_week_last_day;
										if (last_day_helper == 0) {
											last_day_helper = 7;
										}
										if (next_time_day == (hours_number + 1) * last_day_helper) {
											if (type == 2) {
												if (actual_week % 2 == 0) {
													TIMETABLE = "TIMETABLE_N";
													if (allHours != null) {
														allHours.close();
													}
													allHours = mDatabase
															.getAllHours("TABLEHOURS_N");
													hours_number = getMaxHours("COLORHOURS_N",
															mDatabase);

													should_break = actual_day_int
															* (hours_number + 1) + Math.min(pos_helper, hours_number);
												}
												else {
													TIMETABLE = "TIMETABLE";
													if (allHours != null) {
														allHours.close();
													}
													allHours = mDatabase
															.getAllHours("TABLEHOURS");
													hours_number = getMaxHours("COLORHOURS",
															mDatabase);

													should_break = actual_day_int
															* (hours_number + 1) + Math.min(pos_helper, hours_number);
												}
											}
											next_week = true;
											next_time_day = ((actual_week_first_day + 1) % 7)
													* (hours_number + 1) + 1;
										}
										else if (next_time_day == (getIntDay(Calendar.SUNDAY) + 1)
												* (hours_number + 1)) {
											next_time_day = 1;
										}
										if (should_break == next_time_day) {
											break;
										}
									}
									if (idSubject != null && !idSubject.isClosed()) {
										idSubject.close();
									}
									if (idTimeTable != null && !idTimeTable.isClosed()) {
										idTimeTable.close();
									}
									break;
								}
								// Neither the break nor this lesson holds the current time, so
								// this row's start becomes the lower end of the next break window.
								break_hour = actual_time_hour_1;
								break_minute = actual_time_minute_1;
							}
						}
					}
					// Unset results fall back to the free label for the current slot and the none
					// label for the next one.
					if (set_timetable_1 == false) {
						lesson_1 = res.getString(R.string.widget_free);
						time_1 = "";
					}
					if (set_timetable_2 == false) {
						lesson_2 = res.getString(R.string.widget_none);
						time_2 = "";
					}
					// No row held the current time: the day's lessons are over, the day is hidden,
					// or no hours were read. The search then starts at hour 1 of the next shown
					// day.
					if (inside == false) {

						// From the day before the hidden last day, the next shown day is the first
						// one of the next week. On a hidden day the next week is marked as well,
						// and under type 2 its tables are loaded first.
						if (actual_day_int == (actual_week_last_day + 6) % 7) {
							next_week = true;
							actual_day_int = (actual_week_first_day + 1) % 7;
						}
						else if (actual_day_int == actual_week_first_day
								|| actual_day_int == actual_week_last_day) {
							next_week = true;
							if (type == 2) {
								if (actual_week % 2 == 0) {
									TIMETABLE = "TIMETABLE_N";
									if (allHours != null) {
										allHours.close();
									}
									allHours = mDatabase.getAllHours("TABLEHOURS_N");
									hours_number = getMaxHours("COLORHOURS_N", mDatabase);
								}
								else {
									TIMETABLE = "TIMETABLE";
									if (allHours != null) {
										allHours.close();
									}
									allHours = mDatabase.getAllHours("TABLEHOURS");
									hours_number = getMaxHours("COLORHOURS", mDatabase);
								}
							}
							actual_day_int = (actual_week_first_day + 1) % 7;
						}
						else {
							// Otherwise the next calendar day is used, Sunday (6) wrapping to
							// Monday (0).
							actual_day_int = (actual_day_int + 1) % 7;
						}

						// Both start at hour 1 of the chosen day; should_break again marks the
						// slot at which a full cycle ends.
						int should_break = (actual_day_int) * (hours_number + 1) + 1;
						int next_time_day = (actual_day_int) * (hours_number + 1) + 1;

						// if we should go to next week swap timetables.
						idTimeTable = null;
						idSubject = null;
						if (type == 2 && next_week) {
							if (actual_week % 2 == 0) {
								TIMETABLE = "TIMETABLE_N";
								if (allHours != null) {
									allHours.close();
								}
								allHours = mDatabase.getAllHours("TABLEHOURS_N");
								hours_number = getMaxHours("COLORHOURS_N", mDatabase);
								should_break = (actual_day_int * (hours_number + 1)) + 1;
								next_time_day = (actual_day_int * (hours_number + 1)) + 1;
							}
							else {
								TIMETABLE = "TIMETABLE";
								if (allHours != null) {
									allHours.close();
								}
								allHours = mDatabase.getAllHours("TABLEHOURS");
								hours_number = getMaxHours("COLORHOURS", mDatabase);
								should_break = (actual_day_int * (hours_number + 1)) + 1;
								next_time_day = (actual_day_int * (hours_number + 1)) + 1;
							}
						}

						// finds the next time filled in timetable
						// With no lesson count there is no slot to search, and indexes of width 1 would
						// wrap past should_break.
						while (!set_timetable_2 && hours_number > 0) {
							idTimeTable = mDatabase.getIdTimeTable(TIMETABLE,
									String.valueOf(next_time_day / (hours_number + 1) * 100
											+ (next_time_day % (hours_number + 1))));

							if (idTimeTable != null && idTimeTable.moveToFirst()) {
								idSubject = mDatabase.getIdSubject(String.valueOf(idTimeTable
										.getInt(idTimeTable.getColumnIndex("subj_id"))));

								if (idSubject != null && idSubject.moveToFirst()) {
									subjectName = idSubject.getString(idSubject
											.getColumnIndex("abbr"));
									subjectName += " - "
											+ idSubject.getString(idSubject.getColumnIndex("name"));
									lesson_2 = subjectName;

									time_day = next_time_day;

									// time 2
									if (allHours.moveToPosition((next_time_day % (hours_number + 1) - 1))) {
										startTime = allHours.getString(allHours
												.getColumnIndex("startTime"));
										endTime = allHours.getString(allHours
												.getColumnIndex("endTime"));
										time_2 = startTime + "-" + endTime;
									}
									set_timetable_2 = true;
									break;
								}
							}

							if (idSubject != null && !idSubject.isClosed()) {
								idSubject.close();
							}
							if (idTimeTable != null && !idTimeTable.isClosed()) {
								idTimeTable.close();
							}

							next_time_day++;
							// The same hidden-last-day jump and Sunday wrap as in the searches
							// above move the slot on here.
							int last_day_helper = actual_week_last_day;
							if (last_day_helper == 0) {
								last_day_helper = 7;
							}
							if (next_time_day == (hours_number + 1) * last_day_helper) {
								if (type == 2) {
									if (actual_week % 2 == 0) {
										TIMETABLE = "TIMETABLE_N";
										if (allHours != null) {
											allHours.close();
										}
										allHours = mDatabase.getAllHours("TABLEHOURS_N");
										hours_number = getMaxHours("COLORHOURS_N", mDatabase);

										should_break = (actual_day_int * (hours_number + 1)) + 1;
									}
									else {
										TIMETABLE = "TIMETABLE";
										if (allHours != null) {
											allHours.close();
										}
										allHours = mDatabase.getAllHours("TABLEHOURS");
										hours_number = getMaxHours("COLORHOURS", mDatabase);

										should_break = (actual_day_int * (hours_number + 1)) + 1;
									}
								}
								next_week = true;
								next_time_day = ((actual_week_first_day + 1) % 7)
										* (hours_number + 1) + 1;
							}
							else if (next_time_day == (getIntDay(Calendar.SUNDAY) + 1) * (hours_number + 1)) {
								next_time_day = 1;
							}
							if (should_break == next_time_day) {
								break;
							}
						}
						if (idSubject != null && !idSubject.isClosed()) {
							idSubject.close();
						}
						if (idTimeTable != null && !idTimeTable.isClosed()) {
							idTimeTable.close();
						}
					}

					// These closes cover cursors still open after whichever branch ran.
					if (idTimeTable != null && !idTimeTable.isClosed()) {
						idTimeTable.close();
					}
					if (idSubject != null && !idSubject.isClosed()) {
						idSubject.close();
					}
					if (allHours != null && !allHours.isClosed()) {
						allHours.close();
					}
				}
			}
			catch (Exception e) {
				// Every cursor that was opened is closed. The widget is drawn with what was found;
				// the same data would fail again, so only the alarm set below runs the update again.
				if (allHours != null) {
					allHours.close();
				}
				if (idTimeTable != null) {
					idTimeTable.close();
				}
				if (idSubject != null) {
					idSubject.close();
				}
			}

			// Day and month are shown as "d. m.", for example 5. 3. for 5 March, since MONTH
			// counts from 0.
			String date = actual_date + ". " + (actual_month_int + 1) + ".";

			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_small);

			// The header array is indexed by the Calendar day constant, 1 (Sunday) to 7
			// (Saturday), not by the 0-based index used above.
			views.setTextViewText(R.id.header, dayNames[actual_day]);
			views.setTextViewText(R.id.date, date);
			views.setTextViewText(R.id.lesson_1, lesson_1);
			views.setTextViewText(R.id.time_1, time_1);
			views.setTextViewText(R.id.next, res.getString(R.string.widget_next));

			// actual_day_next is today's index again, because the search may have moved
			// actual_day_int forward. Under type 2 with a next-week result, H is reloaded from the
			// next week's table so time_day is split with the width it was built with.
			int actual_day_next = getIntDay(actual_day);
			if (type == 2 && next_week) {
				if (actual_week % 2 == 0) {
					hours_number = getMaxHours("COLORHOURS_N", mDatabase);
				}
				else {
					hours_number = getMaxHours("COLORHOURS", mDatabase);
				}
			}
			String next_day_value = "";
			// A next lesson on another day shows that day's name; one later today shows the today
			// label; a same-weekday result in the next week is replaced by the none label.
			if (time_day != -1) {
				if (actual_day_next != (time_day / (hours_number + 1))) {
					next_day_value = TimeTableUtility.getFullDay(res, time_day, hours_number);
				}
				else if (!next_week) {
					next_day_value = res.getString(R.string.widget_next_today);
				}
				else {
					time_2 = "";
					lesson_2 = res.getString(R.string.widget_none);
				}
			}

			// Without a time for the next lesson, no day label is shown.
			if (time_2.compareTo("") == 0) {
				next_day_value = "";
			}

			views.setTextViewText(R.id.next_day, next_day_value);
			views.setTextViewText(R.id.lesson_2, lesson_2);
			views.setTextViewText(R.id.time_2, time_2);

			Intent ttIntent = new Intent(context, StartActivity.class);
			// Using appWidgetId as the request code keeps a separate click PendingIntent for each
			// widget instance.
			PendingIntent ttPendingIntent = PendingIntent.getActivity(context, appWidgetId,
					ttIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_small, ttPendingIntent);

			c = Calendar.getInstance();

			int secondsTillNextRec = 0;
			int minutesTillNext = 1;
			int secondsTillNext = 0;

			// secondsTillNext is the rest of the current minute; minutesTillNext stays 1 when
			// there is neither a current lesson time nor a next one.
			secondsTillNext = 60 - c.get(Calendar.SECOND);
			if (time_1.compareTo("") == 0) {
				if (time_2.compareTo("") != 0) {

					// Before the next lesson the target is its start, read from "HH:MM-HH:MM" at
					// characters 0-1 and 3-4.
					String startTime_hours = time_2.substring(0, 2);
					String startTime_minutes = time_2.substring(3, 5);
					int hourChange = Integer.valueOf(startTime_hours);
					int minuteChange = Integer.valueOf(startTime_minutes);

					int actual_day_ok = time_day / (hours_number + 1);
					// Later this week: the rest of today, plus the start time, plus the full days
					// between. Monday (0) 20:00 to Wednesday (2) 08:00 gives 240 + 480 + 1 * 1440
					// = 2160 minutes, which is 36 hours.
					if (actual_day_ok - actual_day_next > 0) {
						minutesTillNext = (24 - actual_time_hour) * 60 - actual_time_minute
								+ hourChange * 60 + minuteChange + (((actual_day_ok - actual_day_next - 1) * 24) * 60);
					}
					else if (actual_day_ok - actual_day_next != 0) {
						// An earlier day index means the lesson falls in the next week, and
						// numberBetwwenDays gives the full days between. Friday (4) 18:00 to
						// Monday (0) 08:00 gives 360 + 480 + 2 * 1440 = 3720 minutes, which is 62
						// hours.
						minutesTillNext = (24 - actual_time_hour) * 60 - actual_time_minute
								+ hourChange * 60 + minuteChange + (numberBetwwenDays(actual_day_ok, actual_day_next) * 24)
								* 60;
					}
					else if (actual_day_ok - actual_day_next == 0) {

						// Same weekday: a later start is reached today; otherwise it is a week
						// away. For example, 10:00 to 08:00 gives 840 + 8640 + 480 = 9960 minutes,
						// 7 days less 2 hours.
						if (hourChange * 60 + minuteChange > (actual_time_hour * 60 + actual_time_minute)) {
							minutesTillNext = hourChange * 60 + minuteChange
									- (actual_time_hour * 60 + actual_time_minute);
						}
						else {
							minutesTillNext = (24 - actual_time_hour) * 60 + (24 * 6 * 60)
									- actual_time_minute + hourChange * 60 + minuteChange;
						}
					}
				}
			}
			else {
				// During a lesson the target is its end, read from characters 6-7 and 9-10 of
				// "HH:MM-HH:MM". At 10:15 in a 09:50-10:35 lesson this gives 20 minutes.
				String startTime_hours = time_1.substring(6, 8);
				String startTime_minutes = time_1.substring(9, 11);
				int hourChange = Integer.valueOf(startTime_hours);
				int minuteChange = Integer.valueOf(startTime_minutes);

				minutesTillNext = (hourChange - actual_time_hour) * 60
						+ (minuteChange - actual_time_minute);
			}
			secondsTillNextRec = minutesTillNext * 60 + secondsTillNext;

			// Subtracting 58 seconds puts the alarm about 2 seconds into the target minute: at
			// 10:15:15 with 20 minutes, 20 * 60 + 45 - 58 = 1187 seconds fires at 10:35:02.
			// Results of 58 seconds or less fall back to one minute ahead, as when the lesson's
			// last minute still counts as inside.
			if (secondsTillNextRec - 58 > 0) {
				c.add(Calendar.SECOND, secondsTillNextRec - 58);
			}
			else {
				c.add(Calendar.SECOND, 60);
			}

			Intent mSrvcIntent = new Intent("actionTimetableChanged");
			// Request code 0 with the fixed action makes each pass, for every instance, replace
			// the same alarm rather than add another; onReceive turns its broadcast into a new
			// update.
			PendingIntent mSrvcPendingingIntent = PendingIntent.getBroadcast(context, 0, mSrvcIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// RTC alarms use wall-clock time and do not wake a sleeping device; a due alarm is
			// delivered once the device wakes.
			mAlarmManager.set(AlarmManager.RTC, c.getTimeInMillis(), mSrvcPendingingIntent);

			appWidgetManager.updateAppWidget(appWidgetId, views);

		}

	}

	/**
	 * Maps Calendar day constants to the 0-based index used for timetable keys and slots, Monday 0
	 * to Saturday 5; Sunday and any other value give 6.
	 */
	private int getIntDay(int actual_day) {
		int actual_day_int = 0;

		switch (actual_day) {
			case Calendar.MONDAY:
				actual_day_int = 0;
				break;
			case Calendar.TUESDAY:
				actual_day_int = 1;
				break;
			case Calendar.WEDNESDAY:
				actual_day_int = 2;
				break;
			case Calendar.THURSDAY:
				actual_day_int = 3;
				break;
			case Calendar.FRIDAY:
				actual_day_int = 4;
				break;
			case Calendar.SATURDAY:
				actual_day_int = 5;
				break;
			default:
				actual_day_int = 6;
				break;

		}

		return actual_day_int;
	}

	/**
	 * Whole days between two day indexes when the next one wraps into the following week. A
	 * distance d of 1..5 gives 6 - d, and any other distance gives 0. From Friday (4) to Monday
	 * (0): d = 4, so 2 days.
	 */
	private int numberBetwwenDays(int day1, int day2) {
		int differenceHelper;
		int difference = 0;
		differenceHelper = Math.abs(day1 - day2);

		switch (differenceHelper) {
			case 1:
				difference = 5;
				break;
			case 2:
				difference = 4;
				break;
			case 3:
				difference = 3;
				break;
			case 4:
				difference = 2;
				break;
			case 5:
				difference = 1;
				break;
			default:
				difference = 0;
				break;
		}
		return difference;
	}

	/**
	 * Checks whether the actual time falls between start and end, both ends inclusive at minute
	 * precision, comparing hours first and minutes only on an equal hour. A range whose end hour
	 * is before its start hour never matches. For example, 8:00-8:45 holds 8:45 through the last
	 * branch.
	 */
	private boolean isInside(int actual_hour, int actual_minutes, int start_hour, int start_minute,
			int end_hour, int end_minute) {

		boolean inside = false;
		if (start_hour < actual_hour && actual_hour < end_hour) {
			inside = true;
		}
		else if (start_hour == actual_hour && actual_hour < end_hour && start_minute <= actual_minutes) {
			inside = true;
		}
		else if (start_hour < actual_hour && actual_hour == end_hour && actual_minutes <= end_minute) {
			inside = true;
		}
		else if (start_hour == actual_hour && actual_hour == end_hour && start_minute <= actual_minutes
				&& actual_minutes <= end_minute) {
			inside = true;
		}

		return inside;
	}

	/**
	 * Reads the lesson count from the "number" column of the first row of the given table; this is
	 * the H that sets the slot width above. No row, or an exception, gives 0, which stops every
	 * search because each one needs hours_number > 0.
	 */
	private int getMaxHours(String TABLE, MyDatabaseHelper mDatabase) {
		int hours = 0;
		Cursor colorHours = null;
		try {
			colorHours = mDatabase.getColorHours(TABLE);
			if (colorHours != null && colorHours.moveToFirst()) {
				hours = colorHours.getInt(colorHours.getColumnIndex("number"));
				colorHours.close();
			}
			else if (colorHours != null) {
				colorHours.close();
			}

		}
		catch (Exception e) {
			colorHours.close();

			return 0;
		}
		return hours;
	}

}
