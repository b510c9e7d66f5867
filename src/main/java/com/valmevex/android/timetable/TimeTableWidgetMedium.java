/*
 * Drives a home-screen widget that shows today's date, the lesson running now (or a "free" label)
 * and the next lesson, then sets an alarm to redraw itself. Time, time zone, boot and
 * "actionTimetableChanged" broadcasts are passed to onUpdate for every placed instance. onUpdate
 * reads the language and timetable settings from shared preferences, picks the table set (in
 * two-week mode the week parity chooses it), and walks the rows of lesson hours to find the
 * current slot and the next one today. If today has no later lesson, getNextLesson scans the later
 * days given by getDisplayRange or getDisplayRangeType2. Timetable entries are looked up by day *
 * 100 + slot number. Finally it works out how many minutes remain until the current lesson ends or
 * the next one starts, and sets an alarm that sends the same custom broadcast.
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
import android.view.View;
import android.widget.RemoteViews;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class TimeTableWidgetMedium extends AppWidgetProvider {
	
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
    
	    // The custom action is the one the alarm at the end of onUpdate sends, so each alarm leads
	    // back here and schedules the next one.
	    if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED) || 
	    		intent.getAction().equals("actionTimetableChanged") ||
	    		intent.getAction().equals(Intent.ACTION_TIME_CHANGED) || 
	    		intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	        // Asks for the ids of all instances of this provider, because a system broadcast
	        // carries no widget ids; every placed widget is then redrawn.
	        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), TimeTableWidgetMedium.class.getName());
	        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
	        onUpdate(context, appWidgetManager, appWidgetIds);
	    }
    }
	
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		Resources res = context.getResources();
		SharedPreferences preferences = context.getSharedPreferences("timetable_preferences", Context.MODE_PRIVATE);
		Configuration config = res.getConfiguration();
		String locale = preferences.getString("key_language", "");
		String configLocale = config.locale.getLanguage();

		// A stored language that differs from the current configuration is applied before any
		// string is read, so the day names and labels below come out in that language.
		if(!"".equals(locale) && !configLocale.equals(locale)){
			Locale localeHelp = new Locale(locale); 
			Locale.setDefault(localeHelp);
			config.locale = localeHelp; 
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
		
		// From here on, locale holds the language actually in effect. The database helper receives
		// it.
		if("".equals(locale)) locale = configLocale;
		MyDatabaseHelper mDatabase = MyDatabaseHelper.getInstance(context.getApplicationContext(), locale);
			
        final int N = appWidgetIds.length;
        
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            super.onUpdate(context, appWidgetManager, appWidgetIds);
            
            // This array is indexed later with Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to
            // 7 (Saturday), so it must have an element at index 7.
            String[] dayNames = res.getStringArray(R.array.widget_daynames);
            
            Calendar calendar = Calendar.getInstance();
            int actualHour = calendar.get(Calendar.HOUR_OF_DAY);
			int actualMinute = calendar.get(Calendar.MINUTE);
			calendar.get(Calendar.WEEK_OF_YEAR);
			int actualMonth = calendar.get(Calendar.MONTH);
			int actualDay = calendar.get(Calendar.DAY_OF_WEEK);
			int actualDate = calendar.get(Calendar.DAY_OF_MONTH);
			int firstDay = preferences.getInt("preferencies_first_day", 0);
			if(firstDay != 6) {
				firstDay = firstDay + Calendar.MONDAY;
			}	
			// Monday-first weeks, with week 1 holding at least four days. The set() call with the
			// same date forces the fields to be recomputed, so WEEK_OF_YEAR below follows these
			// rules.
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			calendar.setMinimalDaysInFirstWeek(4);
			
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			int actualWeek = calendar.get(Calendar.WEEK_OF_YEAR);
			
			String free = res.getString(R.string.widget_free);
					
			String lesson_1 = free;
			String time_1 = "";
			
			String lesson_2 = "";
			String time_2 = "";
			
			String classRoom_1 = "";
			String classRoom_2 = "";
			
			// Type 1 uses a single weekly table. Type 2 alternates between two tables by week
			// parity.
			int type = preferences.getInt("key_type", 1);
			
			// Converts the weekday to 0 = Monday … 6 = Sunday. This numbering is used by the
			// timetable keys, the display ranges and the preferences.
			int dayToInt = getIntDay(actualDay);
			
			boolean savedFirst = false;
			boolean savedSecond = false;
			
			String nextDayString = "";
			// Packs the next lesson's day and slot as (maxHours + 1) * day + slot, so that
			// dividing by maxHours + 1 gives the day back when the refresh time is computed.
			int nextHourDay = -1;
			
			String tableTT = "TIMETABLE";
			String tableCH = "COLORHOURS";
			String tableHH = "TABLEHOURS";
			
			// Odd ISO weeks use the _N tables, for both lessons and hour rows, so this week's
			// times also come from the matching table.
			if(type == 2) {
				if(actualWeek % 2 == 1) {
					tableTT = "TIMETABLE_N";
					tableCH = "COLORHOURS_N";
					tableHH = "TABLEHOURS_N";
				}
			}
			
			Cursor timeDb;
			Cursor actualTT = null;
			Cursor subject = null;
			
			int downBreakHour = 0;
			int downBreakMinute = 0;
			
			boolean isInsideBreak = false;
			
			int firstDayInWeek = preferences.getInt("preferencies_first_day", 0);
			int numberOfDaysInWeek = preferences.getInt("preferences_number_of_days", 5);
			int numberOfDaysInWeek_N = preferences.getInt("preferences_number_of_days_n", 5);
			
			Integer[] displayRange = null;
			Integer[] displayRangeParny = null;
			Integer[] displayRangeNeparny = null;
			
			// The week in progress gets a type 1 range (the days left after today), and the other
			// parity gets its whole week (type 0). For example, in an odd week neparny holds the
			// rest of this week and parny holds all of next week.
			if(type == 2) {
			if(actualWeek % 2 == 1) {
				displayRangeNeparny = getDisplayRangeType2(firstDayInWeek, numberOfDaysInWeek_N, dayToInt, 1);
				displayRangeParny = getDisplayRangeType2(firstDayInWeek, numberOfDaysInWeek, dayToInt, 0);
			} else {
				displayRangeParny = getDisplayRangeType2(firstDayInWeek, numberOfDaysInWeek, dayToInt, 1);
				displayRangeNeparny = getDisplayRangeType2(firstDayInWeek, numberOfDaysInWeek_N, dayToInt, 0);
			}	
			}
			else displayRange = getDisplayRange(firstDayInWeek, numberOfDaysInWeek, dayToInt);
			
			// The number of slots comes from the colour-hours table. Hour rows at or beyond this
			// count are ignored by both slot loops, and a count of 0 makes them stop at once.
			int maxHours = getMaxHours(tableCH, mDatabase);
			
			timeDb = mDatabase.getAllHours(tableHH);
		
			// With no hour rows at all, nothing is searched, so the first line keeps "free" and
			// the second falls to the "none" text.
			if(timeDb != null && timeDb.moveToFirst()) {
				
				// In two-week mode on odd weeks, the odd-week day count decides whether today is a
				// school day.
				int locaNumberOfDaysInWeek = numberOfDaysInWeek;
				if(type == 2 && actualWeek % 2 == 1) {
					locaNumberOfDaysInWeek = numberOfDaysInWeek_N;
				}
				
				// Today's own slots are scanned only when today is a configured school day.
				// Otherwise the search goes straight to the following days.
				if(isActualDayInTable(firstDayInWeek, locaNumberOfDaysInWeek, dayToInt)) {
			    
					try {
					// Searching for first lesson
					do {
						
						// Row positions are 0-based, so position p is slot p + 1.
						if(timeDb.getPosition() >= maxHours) break;
						
						// Times are stored as "HH:MM". For example, "08:05" gives hour 8 and
						// minute 5. A malformed value throws, and the catch below ends today's
						// scan.
						String fromString = timeDb.getString(timeDb.getColumnIndex("startTime"));
						String fromH = fromString.substring(0, 2);
					    String fromM = fromString.substring(3);
					    int hourDownDb = Integer.valueOf(fromH);
						int minuteDownDb = Integer.valueOf(fromM);
				   
					    String toString = timeDb.getString(timeDb.getColumnIndex("endTime"));
					    String toH = toString.substring(0, 2);
					    String toM = toString.substring(3);
					    int hourUpDb = Integer.valueOf(toH);
						int minuteUpDb = Integer.valueOf(toM);
						
						// The break start is never assigned anywhere else, so it stays at 00:00
						// and this increment never runs.
						if(downBreakMinute != 0 || downBreakHour != 0)
					    	downBreakMinute++;
					    
					    if(!savedFirst) {

						    // True when now lies between midnight and one minute before this slot
						    // starts, that is, before the slot has begun. Earlier slots were
						    // tested first, so this means a gap between lessons. For example, with
						    // a slot at 08:00 and now 07:59, hour 0 < 7 < 8 matches. At 08:00 the
						    // bound 08:-1 excludes it.
						    if(isInside(actualHour, actualMinute, downBreakHour, downBreakMinute, hourDownDb, minuteDownDb - 1)) {
						    	lesson_1 = free;
						    	time_1 = "";
						    	savedFirst = true;
						    	isInsideBreak = true;
						    }
						    
						    if(!savedFirst) {
						    	// Both ends are inclusive, so at 08:45 a lesson from 08:00 to
						    	// 08:45 still counts as current.
						    	if(isInside(actualHour, actualMinute, hourDownDb, minuteDownDb, hourUpDb, minuteUpDb)) {
						    	   	
						    	   	// Key is day * 100 + slot. For example, Wednesday (2) in slot
						    	   	// 3 gives 203.
						    	   	actualTT = mDatabase.getIdTimeTable(tableTT, String.valueOf(dayToInt * 100 + (timeDb.getPosition() + 1)));
								   	
								   	// If this running slot has no entry, savedFirst stays false.
								   	// The next slot that has not started then takes the gap branch
								   	// above and leaves the first line as "free".
								   	if(actualTT != null && actualTT.moveToFirst()) {
								   	    	savedFirst = true;
								   	    	subject = mDatabase.getIdSubject(String.valueOf(actualTT.getInt(actualTT.getColumnIndex("subj_id"))));
								   	    	// If the subject cursor exists but is empty,
								   	    	// savedFirst is still set and the first line keeps its
								   	    	// earlier text.
								   	    	if(subject != null) {
								   	    		if(subject.moveToFirst()) {
								   	    			lesson_1 = subject.getString(subject.getColumnIndex("abbr")) + " - " +
								   	    	 			subject.getString(subject.getColumnIndex("name"));
								   	    	 		time_1 = fromString + "-" + toString;
								   	    	 		classRoom_1 = actualTT.getString(actualTT.getColumnIndex("place"));			   	    	 		
								   	    		}
								   	    	
								   	    	}
								   	    	else {
								   	    		lesson_1 = free;
									    	 	time_1 = "";
								   	    	}
								   	    }
								   	
								   			    	
								   	// Cursor handling
								   	if(actualTT != null) {
							                if(!actualTT.isClosed()) {
							                	actualTT.close();
							                }
								    }
								    if(subject != null) {
							                if(!subject.isClosed()) {
							                	subject.close();
							                }
								    }
						    	    }
						    	}
						    
						    // In a gap, the slot that has not started yet is the first candidate
						    // for the next lesson. If it is empty, savedFirst is already true, so
						    // later iterations use the else branch.
						    if(isInsideBreak) {
							   	actualTT = mDatabase.getIdTimeTable(tableTT, String.valueOf(dayToInt * 100 + (timeDb.getPosition() + 1)));
							   	if(actualTT != null && actualTT.moveToFirst()) {
							   	    	subject = mDatabase.getIdSubject(String.valueOf(actualTT.getInt(actualTT.getColumnIndex("subj_id"))));
							   	    	if(subject != null) {
							   	    		if(subject.moveToFirst()) {
							   	    			lesson_2 = subject.getString(subject.getColumnIndex("abbr")) + " - " +
							   	    	 			subject.getString(subject.getColumnIndex("name"));
							   	    			
							   	    	 		time_2 = fromString + "-" + toString;
							   	    	 		classRoom_2 = actualTT.getString(actualTT.getColumnIndex("place"));
							   	    	 		
							   	    	 		nextDayString = res.getString(R.string.widget_next_today);
							   	    	 		
							   	    	 		savedSecond = true;
							   	    	 		// For example, with maxHours 8, day 2 and slot 3,
							   	    	 		// the value is 9 * 2 + 3 = 21, and 21 / 9 gives day
							   	    	 		// 2 back.
							   	    	 		nextHourDay = (maxHours + 1) * dayToInt +  (timeDb.getPosition() + 1);
							   	    		}
							   	    	}
							   	}
							    	   
							    // Cursor handling
							    if(actualTT != null) {
							           if(!actualTT.isClosed()) {
							        	   actualTT.close();
							           }
							    }
							    if(subject != null) {
							          if(!subject.isClosed()) {
							        	  subject.close();
							          }
							    }
						    }
					    } else {
					    	// Once the current slot is settled, each later slot today is tried in
					    	// order until one has a lesson with a subject row.
					    	actualTT = mDatabase.getIdTimeTable(tableTT, String.valueOf(dayToInt * 100 + (timeDb.getPosition() + 1)));
							   	if(actualTT != null && actualTT.moveToFirst()) {
							   	    	subject = mDatabase.getIdSubject(String.valueOf(actualTT.getInt(actualTT.getColumnIndex("subj_id"))));
							   	    	if(subject != null) {
							   	    		if(subject.moveToFirst()) {
							   	    			lesson_2 = subject.getString(subject.getColumnIndex("abbr")) + " - " +
							   	    	 			subject.getString(subject.getColumnIndex("name"));
							   	    			
							   	    	 		time_2 = fromString + "-" + toString;
							   	    	 		classRoom_2 = actualTT.getString(actualTT.getColumnIndex("place"));
							   	    	 		
							   	    	 		nextDayString = res.getString(R.string.widget_next_today);
							   	    	 		
							   	    	 		savedSecond = true;
							   	    	 		nextHourDay = (maxHours + 1) * dayToInt +  (timeDb.getPosition() + 1);
							   	    		}
							   	    	}
							   	}
							    	   
							    // Cursor handling
							    if(actualTT != null) {
							           if(!actualTT.isClosed()) {
							        	   actualTT.close();
							           }
							    }
							    if(subject != null) {
							          if(!subject.isClosed()) {
							        	  subject.close();
							          }
							    }
					    }
	
						    // Stops at the first next lesson, so timeDb is left positioned on its
						    // row.
						    if(savedSecond) break;
	
					} while (timeDb.moveToNext());
					
					} catch(Exception e) {
						// timeDb stays open for the search of the next days below, which closes it
						// after.
					    if(actualTT != null) {
			                if(!actualTT.isClosed()) {
			                	actualTT.close();
			                }
					    }
					    if(subject != null) {
			                if(!subject.isClosed()) {
			                	subject.close();
			                }
					    }
					}
					
				}
				
					
				// Searching for second lesson, daily
				if(!savedSecond) {
					
					// Next lesson - daily
					if(type == 1 && displayRange != null && displayRange.length > 0) {

						// Single-week mode: searches the days after today, in the order
						// getDisplayRange gives and wrapping into next week.
						NextLesson nextLesson = getNextLesson(mDatabase, timeDb, displayRange, tableTT, maxHours, res);
						
						if(nextLesson != null && nextLesson.savedSecond) {
							savedSecond = nextLesson.savedSecond;
							lesson_2 = nextLesson.lesson_2;
							time_2 = nextLesson.time_2;
							classRoom_2 = nextLesson.classRoom_2;
							nextDayString = nextLesson.nextDayString;
							nextHourDay = nextLesson.nextHourDay;
						}
					}	
					
					// Next lesson - weekly
					if(type == 2) {
						
						// The branches below only decide which table and range are tried first.
						// The result of the last call made is what gets copied out.
						NextLesson nextLesson = new NextLesson();
						
						if(actualWeek % 2 == 1) {
							// On the last day of the odd week the next lesson must come from next
							// week's even table, so its full range is tried first. The odd range
							// is only a fallback.
							if(dayToInt == getLastDayInWeek(firstDayInWeek, numberOfDaysInWeek_N)) {
								// Today is last day in N timetable =>search parny
								if(displayRangeParny != null && displayRangeParny.length > 0) {
									tableTT = "TIMETABLE";
									nextLesson = getNextLesson(mDatabase, timeDb, displayRangeParny, tableTT, maxHours, res);
								}
								// Search N timetable
								if(!nextLesson.savedSecond) {
									if(displayRangeNeparny != null && displayRangeNeparny.length > 0) {
										tableTT = "TIMETABLE_N";
										nextLesson = getNextLesson(mDatabase, timeDb, displayRangeNeparny, tableTT, maxHours, res);
									}
								}
							}
							else {
							  // Searching in N timetable first
							  if(displayRangeNeparny != null && displayRangeNeparny.length > 0) {
								 tableTT = "TIMETABLE_N";
								 nextLesson = getNextLesson(mDatabase, timeDb, displayRangeNeparny, tableTT, maxHours, res);
							  }
							  // If it is only 1 week, then we search for parny - for next week
							  if(!nextLesson.savedSecond) {
								  if(displayRangeParny != null && displayRangeParny.length > 0) {
									  tableTT = "TIMETABLE";
									  nextLesson = getNextLesson(mDatabase, timeDb, displayRangeParny, tableTT, maxHours, res);
								  }
							  }
							}
						}
						else {
							// Same order as the odd-week branch, with the roles of the two tables
							// swapped.
							if(dayToInt == getLastDayInWeek(firstDayInWeek, numberOfDaysInWeek)) {
								// Today is last day in parny timetable =>search neparny
								if(displayRangeNeparny != null && displayRangeNeparny.length > 0) {
									tableTT = "TIMETABLE_N";
									nextLesson = getNextLesson(mDatabase, timeDb, displayRangeNeparny, tableTT, maxHours, res);
								}
								// Search parny timetable
								if(!nextLesson.savedSecond) {
									if(displayRangeParny != null && displayRangeParny.length > 0) {
										tableTT = "TIMETABLE";
										nextLesson = getNextLesson(mDatabase, timeDb, displayRangeParny, tableTT, maxHours, res);
									}
								}
							}
							else {
							  // Searching in parny timetable first
							  if(displayRangeParny != null && displayRangeParny.length > 0) {
								 tableTT = "TIMETABLE";
								 nextLesson = getNextLesson(mDatabase, timeDb, displayRangeParny, tableTT, maxHours, res);
							  }
							  // If it is only 1 week, then we search for neparny - for next week
							  if(!nextLesson.savedSecond) {
								  if(displayRangeNeparny != null && displayRangeNeparny.length > 0) {
									  tableTT = "TIMETABLE_N";
									  nextLesson = getNextLesson(mDatabase, timeDb, displayRangeNeparny, tableTT, maxHours, res);
								  }
							  }
							}
						}
						if(nextLesson != null && nextLesson.savedSecond) {
							savedSecond = nextLesson.savedSecond;
							lesson_2 = nextLesson.lesson_2;
							time_2 = nextLesson.time_2;
							classRoom_2 = nextLesson.classRoom_2;
							nextDayString = nextLesson.nextDayString;
							nextHourDay = nextLesson.nextHourDay;
						}
					}
				}

				// Cursor close calls are guarded by isClosed, so closing again after this block
				// has no further effect.
				if(timeDb != null) {		
			        if(!timeDb.isClosed()) {
			           	timeDb.close();
			        }
			    }
			} else {
				if(timeDb != null) {		
			        if(!timeDb.isClosed()) {
			           	timeDb.close();
			        }
			    }
			}
		
			// Cursor handling
		    if(timeDb != null) {		
		           if(!timeDb.isClosed()) {
		           	timeDb.close();
		           }
		    }

		   
			// No lesson was found on any day: shows the "none" text and clears the day label,
			// which hides it below.
			if(!savedSecond) {		
				time_2 = "";
				lesson_2 = res.getString(R.string.widget_none);
				nextDayString = "";
			}
			
			// Day of month and month in "d. m." form. Calendar.MONTH is 0-based, so for example 5
			// March gives "5. 3.".
			String today = actualDate + ". " + (actualMonth + 1) + ".";
			
			// Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_medium);
            
            views.setTextViewText(R.id.widget_medium_header, dayNames[actualDay]);
            views.setTextViewText(R.id.widget_medium_date, today);
            views.setTextViewText(R.id.widget_medium_lesson_1, lesson_1);
            views.setTextViewText(R.id.widget_medium_time_1, time_1);
            views.setTextViewText(R.id.widget_medium_room_1, classRoom_1);
            views.setTextViewText(R.id.widget_medium_next, res.getString(R.string.widget_next));
            
            if(nextDayString.equals("")) {
            	views.setViewVisibility(R.id.widget_medium_next_day, View.INVISIBLE); 
            } else {
            	 views.setViewVisibility(R.id.widget_medium_next_day, View.VISIBLE);
            	 views.setTextViewText(R.id.widget_medium_next_day, nextDayString);
            }
            views.setTextViewText(R.id.widget_medium_lesson_2, lesson_2);
            views.setTextViewText(R.id.widget_medium_time_2, time_2);
            views.setTextViewText(R.id.widget_medium_room_2, classRoom_2);

            Intent ttIntent = new Intent(context, StartActivity.class);
            // Uses the widget id as the request code, so each instance keeps its own
            // PendingIntent.
            PendingIntent ttPendingIntent = PendingIntent.getActivity(context, appWidgetId, ttIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_medium, ttPendingIntent);
             
            // A fresh Calendar gives the current second, because the earlier one has been altered
            // by set().
            calendar = Calendar.getInstance();
            // Minutes until the next refresh
            int helpUpdate = 1;
            // Seconds left in the current minute, from 1 to 60.
            int dif = 60 - calendar.get(Calendar.SECOND);
            
            // With no current lesson the refresh aims at the next lesson's start. If a lesson is
            // running, it aims at that lesson's end.
            if(time_1.compareTo("") == 0) {
            	if(time_2.compareTo("") != 0) {
           		 	// time_2 has the form "HH:MM-HH:MM", so these substrings give the start hour
           		 	// and minute.
           		 	String fromH = time_2.substring(0, 2);
	            	String fromM = time_2.substring(3, 5);
	            	int hourChange = Integer.valueOf(fromH);
	            	int minuteChange = Integer.valueOf(fromM);
	            	int actDay = nextHourDay / (maxHours + 1);
	            	
	            	if(actDay - dayToInt > 0) {
	            		// Next lesson later this week: minutes to midnight, plus the start time,
	            		// plus the whole days in between. For example, from Monday 14:30 to
	            		// Wednesday 08:00: 600 - 30 + 480 + 1440 = 2490.
	            		helpUpdate = ((24 - actualHour) * 60  - actualMinute + hourChange * 60 + minuteChange + ((actDay - dayToInt) - 1) * 1440);
	            	} else if(actDay - dayToInt != 0) {
	            		// Have to search first in "downtime" the most closely day
	            		helpUpdate = ((24 - actualHour) * 60  - actualMinute + hourChange * 60 + minuteChange + (numberBetwwenDays(actDay, dayToInt) * 1440));
	            	} else if(actDay - dayToInt == 0) {
	            		// Same weekday: either later today, or the next lesson is the same weekday
	            		// next week, which adds 6 full days after midnight.
	            		if(hourChange * 60 + minuteChange > actualHour * 60 + actualMinute) {
	            			helpUpdate = (hourChange * 60 + minuteChange) - (actualHour * 60 + actualMinute);
	            		} else {
	            			helpUpdate = ((24 - actualHour) * 60  + (6 * 1440) - actualMinute + hourChange * 60 + minuteChange);
	            		}
	            	}
           		 }
            } else {
            	// time_1 has the form "HH:MM-HH:MM", so positions 6..8 and 9..11 give the end
            	// time. For example, "08:00-08:45" at 08:10 gives 35 minutes.
            	String fromH = time_1.substring(6, 8);
            	String fromM = time_1.substring(9, 11);
            	int hourChange = Integer.valueOf(fromH);
            	int minuteChange = Integer.valueOf(fromM);
            	helpUpdate = (((hourChange - actualHour) * 60) + (minuteChange - actualMinute));
            }
            
            // Converts the minutes to seconds, adds the rest of the current minute and subtracts
            // 58. For example, 35 minutes at second 20 gives 2100 + 40 - 58 = 2082 s. Anything of
            // 60 s or less becomes 60 s.
            int seter = helpUpdate * 60 + dif - 58;
            if(seter > 60) {
            	calendar.add(Calendar.SECOND, seter);
            } else {
            	calendar.add(Calendar.SECOND, 60);
            }
         
            Intent mSrvcIntent = new Intent("actionTimetableChanged");
            // The fixed request code with FLAG_CANCEL_CURRENT cancels the intent from an earlier
            // call, so only the alarm set last can fire.
            PendingIntent mSrvcPendingingIntent = PendingIntent.getBroadcast(context, 0, mSrvcIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            
            AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // An RTC alarm does not wake the device. If it is asleep, the alarm is delivered when
            // it next wakes.
            mAlarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), mSrvcPendingingIntent);
           
            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
	  
	/**
	 * Maps Calendar weekdays to 0 = Monday … 5 = Saturday. Sunday, and any other value, gives 6.
	 */
	private int getIntDay(int actualDay) {

		switch(actualDay) {
		case Calendar.MONDAY:
			 actualDay = 0;
			 break;
		case Calendar.TUESDAY:
			actualDay = 1;
			break;
		case Calendar.WEDNESDAY:
			actualDay = 2;
			break;
		case Calendar.THURSDAY:
			actualDay = 3;
			break;
		case Calendar.FRIDAY:
			actualDay = 4;
			break;
		case Calendar.SATURDAY:
			actualDay = 5;
			break;
		default:
			actualDay = 6;
		}
		
		return actualDay;
	}
	
	/**
	 * Whole days strictly between two weekday numbers when the later lesson falls in the next
	 * week. For example, Friday (4) to Monday (0) gives a difference of 4, which maps to 2
	 * (Saturday and Sunday). Differences outside 1..5 give 0.
	 */
	private int numberBetwwenDays(int first, int second) {
		
		// Reached only when the next lesson's weekday is earlier than today's, meaning it falls in
		// the following week.
		int helper = Math.abs(first-second);
		int number = 0;
		
		switch(helper) {
		case 1:
			number = 5;
			break;
		case 2:
			number = 4;
			break;
		case 3:
			number = 3;
			break;
		case 4:
			number = 2;
			break;
		case 5:
			number = 1;
			break;
		}
		return number;	
	}
	
	/**
	 * Compares hour first, then minute, with both bounds inclusive. It assumes the range does not
	 * cross midnight.
	 */
	private boolean isInside(int curHour, int curMinute, int minHour, int minMin, int maxHour, int maxMin) {
		
		 return ((minHour < curHour && curHour < maxHour) || 
		    		(minHour == curHour && curHour < maxHour && minMin <= curMinute) ||
		    		(minHour < curHour && curHour == maxHour && curMinute <= maxMin) ||
		    		(minHour == curHour && curHour == maxHour && minMin <= curMinute && curMinute <= maxMin)) ;
		
	}
	
	/**
	 * Reads the "number" column of the first row. The result is 0 when there is no row or the
	 * query throws.
	 */
	private int getMaxHours(String table, MyDatabaseHelper database) {
		
		int returnValue = 0;
		
		Cursor hoursNumber = null;
		try {
			hoursNumber = database.getColorHours(table);
			if(hoursNumber != null && hoursNumber.moveToFirst()) {
				returnValue = hoursNumber.getInt(hoursNumber.getColumnIndex("number"));
				hoursNumber.close();
			} else if(hoursNumber != null) {
				hoursNumber.close();
			}
		} catch(Exception e) {
			hoursNumber.close();
			returnValue = 0;
		}
		
		return returnValue;
	}
	
	/**
	 * For each day in displayRange order, scans slots from the first one and stops at the first
	 * entry that has a subject row. It repositions the shared timeDb cursor, so the caller's
	 * position is lost. The day label comes from TimeTableUtility rather than the "today" string.
	 */
	private NextLesson getNextLesson(MyDatabaseHelper mDatabase, 
			Cursor timeDb, 
			Integer[] displayRange, 
			String tableTT, 
			int maxHours,
			Resources res) {
		
		boolean savedSecond = false;
		String lesson_2 = "";
		String time_2 = "";
		String classRoom_2 = "";
		String nextDayString = "";
		int nextHourDay = -1;
		
		// The loop condition ends the scan over days as soon as a lesson is found.
		for(int i = 0; i < displayRange.length && !savedSecond; i++) {
			int dayPosition = displayRange[i];
		
			if(timeDb != null && timeDb.moveToFirst()) {
				
				do {
					if(timeDb.getPosition() >= maxHours) break;
					
					String fromString = timeDb.getString(timeDb.getColumnIndex("startTime"));
					String toString = timeDb.getString(timeDb.getColumnIndex("endTime"));
					// Uses the same day * 100 + slot key as onUpdate, but with the candidate day
					// in place of today.
					int id = dayPosition * 100 + (timeDb.getPosition() + 1);
			    	Cursor actualTT = mDatabase.getIdTimeTable(tableTT, String.valueOf(id));
			    	Cursor subject = null;
					if(actualTT != null && actualTT.moveToFirst()) {
							int subjId = actualTT.getInt(actualTT.getColumnIndex("subj_id"));
				    	 	subject = mDatabase.getIdSubject(String.valueOf(subjId));
				    	 	if(subject != null && subject.moveToFirst()) {
				    	 		lesson_2 = subject.getString(subject.getColumnIndex("abbr")) + " - " +
				    	 			subject.getString(subject.getColumnIndex("name"));
				    	 		
				    	 		time_2 = fromString + "-" + toString;
				    	 		classRoom_2 = actualTT.getString(actualTT.getColumnIndex("place"));
				    	 		
				    	 		nextDayString = TimeTableUtility.getFullDayName(res, dayPosition);
								savedSecond = true;
				    	 		nextHourDay = (maxHours + 1) * dayPosition +  (timeDb.getPosition() + 1);
				    	 	}
					    }
					    // Cursor handling
					    if(actualTT != null) {
				                if(!actualTT.isClosed()) {
				                	actualTT.close();
				                }
						}
						if(subject != null) {
				                if(!subject.isClosed()) {
				                	subject.close();
				                }
						}
					} while(!savedSecond && timeDb.moveToNext());
				}	
		 }
		 
		return new NextLesson(savedSecond, lesson_2, time_2, classRoom_2, nextDayString, nextHourDay);
	}
	
	/**
	 * Weekday number of the last configured day, e.g. first 0 with 5 days -> 4, first 3 with 5
	 * days -> 0.
	 */
	private int getLastDayInWeek(int firstDayInWeek, int numberOfDaysInWeek) {
		
		int lastDayInWeek = firstDayInWeek + numberOfDaysInWeek - 1;
		if(lastDayInWeek > 6) {
			lastDayInWeek = lastDayInWeek - 7;
		}
		
		return lastDayInWeek;
		
	}
	
	/**
	 * Lists the configured days to search for the next lesson, excluding today. If today is not
	 * configured, it returns the whole configured week from the first day. Otherwise it rotates
	 * the list to start the day after today. For example, first 0, 5 days, today Wednesday (2):
	 * [0, 1, 3, 4] becomes [3, 4, 0, 1].
	 */
	private static Integer[] getDisplayRange(int firstDayInWeek, int numberOfDaysInWeek, int actualDay) {
			
			boolean isInRange = false;
			Integer [] returnDisplayRange;
			
			for(int i = firstDayInWeek; i < firstDayInWeek + numberOfDaysInWeek; i++) {
				int day = i;
				// A single subtraction of 7 wraps correctly only while the day count is at most 7.
				if(day > 6) {
					day = day - 7;
				}
				if(day == actualDay) {
					isInRange = true;
				}
			}
					
			if(!isInRange) {
				
				// Have to display all days
				returnDisplayRange = new Integer[numberOfDaysInWeek];
				int increment = 0;
				
				for(int i = firstDayInWeek; i < firstDayInWeek + numberOfDaysInWeek; i++) {
					int day = i;
					if(day > 6) {
						day = day - 7;
					}
					returnDisplayRange[increment] = day;
					increment++;
				}
				return returnDisplayRange;
				
			} 
			else {
				
				// Have to display all days except actual one
				returnDisplayRange = new Integer[numberOfDaysInWeek - 1];
				Integer [] integers = new Integer[numberOfDaysInWeek - 1];
				int increment = 0;
				for(int i = firstDayInWeek; i < firstDayInWeek + numberOfDaysInWeek; i++) {
					int day = i;
					if(day > 6) {
						day = day - 7;
					}
					if(day != actualDay) {
						integers[increment] = day;
						increment++;
					}
				}
				
				// Dividing to two halves
				int nextDay = actualDay + 1;
			
				if(nextDay > 6) nextDay = nextDay - 7;
			
				increment = 0;
				// Arrays.asList over an Integer array, so indexOf compares by equals and the boxed
				// nextDay matches.
				int index = Arrays.asList(integers).indexOf(nextDay);
				// If tomorrow is not configured, the unrotated list is used. For example, Friday
				// with a Monday-to-Friday week gives [0, 1, 2, 3], starting with next Monday.
				if(index == -1) {
					return integers;
				}
				else {
				
					for(int i = index; i < integers.length; i++) {
							returnDisplayRange[increment] = integers[i];
							increment++;
					}
			
					// Doplnuju
					int diff = integers.length - increment;
					if(diff > 0)
						for(int i = 0; i < diff; i++) {
							returnDisplayRange[increment] = integers[i];
							increment++;
						}
				}
			}
			return returnDisplayRange;
		}
	
	/**
	 * Two-week mode. Type 1 returns the configured days after today up to the end of the week,
	 * without wrapping. For example, first 0 with 5 days on Tuesday gives [2, 3, 4]. It returns
	 * null when the day after today is not configured or today is Sunday, so callers must check
	 * for null. Type 0 returns the whole week in order. Any other type gives null.
	 */
	private static Integer[] getDisplayRangeType2(int firstDayInWeek, int numberOfDaysInWeek, int actaulDay, int type) {
		
		Integer[] returnDisplayRange = null;
		
		int increment = 0;
		// Configured days in week order, wrapped past Sunday. For example, first 5 with 3 days
		// gives [5, 6, 0].
		Integer[] originRange = new Integer[numberOfDaysInWeek];
		// Create raw table
		for(int i = firstDayInWeek; i < firstDayInWeek + numberOfDaysInWeek; i++) {
			int day = i;
			if(day > 6) {
				day = day - 7;
			}
			originRange[increment] = day;
			increment++;
		}
		increment = 0;	
		if(type == 1) {
			// All days since actual, actual un-included. After Sunday the next week begins, and it
			// takes the other table, so no day is left.
			int nextDay = actaulDay + 1;
			if(nextDay > 6) {
				return returnDisplayRange;
			}
			int index = Arrays.asList(originRange).indexOf(nextDay);

			if(index != -1) {
				returnDisplayRange = new Integer[numberOfDaysInWeek - index];
				for(int i = index; i < numberOfDaysInWeek; i++) {
					returnDisplayRange[increment] = originRange[i];
					increment++;
				}
			}		
		} else if(type == 0) {
			// All days included(in correct order)
			returnDisplayRange = originRange;
		}
			
		return returnDisplayRange;
	}
	
	/**
	 * Uses the same wrapped walk as the ranges. For example, first 5 with 3 days covers Saturday,
	 * Sunday and Monday.
	 */
	private static boolean isActualDayInTable(int firstDayInWeek, int numberOfDaysInWeek, int actualDay) {
				
				boolean isInRange = false;	
		
				for(int i = firstDayInWeek; i < firstDayInWeek + numberOfDaysInWeek; i++) {
					int day = i;
					if(day > 6) {
						day = day - 7;
					}
					if(day == actualDay) {
						isInRange = true;
						break;
					}
				}
				
				return isInRange;
			}
}
