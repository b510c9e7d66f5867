/*
 * Works out the text for a timetable widget: the lesson running now, or a free label, and the next
 * lesson with its day title, time and room. widgetUpdate reads the clock and the stored
 * preferences. It picks the timetable tables by week type and week parity, then walks today's hour
 * rows to find the current slot and the upcoming one. If nothing is left today, it passes the same
 * hour cursor to getNextLesson, together with a list of following days built by getDisplayRange or
 * getDisplayRangeType2. Days are numbered 0 for Monday to 6 for Sunday, and a timetable row is
 * looked up by the key day*100 + slot position + 1.
 */
package com.valmevex.android.timetable;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Holds no state of its own; every helper takes what it needs as parameters, and only widgetUpdate
 * is reachable from outside.
 */
public class WidgetUtility {

    /**
     * Returns seven strings: [0] the current lesson as "abbr - name" or the free label, [1] its
     * start-end time, [2] the next lesson or the none label, [3] its time, [4] the next-day title,
     * [5] the current room and [6] the next room. Being static synchronized, concurrent calls run
     * one after another on the class lock.
     */
    public static synchronized String[] widgetUpdate(Context context, MyDatabaseHelper mDatabase) {
        Resources res = context.getResources();
        // Keys read here: the first table day (0 = Monday), the day counts of the plain and "_n"
        // tables, and key_type, where 2 selects the alternating two-week mode.
        SharedPreferences preferences = context.getSharedPreferences("timetable_preferences", Context.MODE_PRIVATE);
        Calendar calendar = Calendar.getInstance();

        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);
        calendar.get(Calendar.WEEK_OF_YEAR);
        calendar.get(Calendar.MONTH);
        final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        calendar.get(Calendar.DAY_OF_MONTH);
        int firstDay = preferences.getInt("preferencies_first_day", 0);
        if (firstDay != 6) {
            int shiftedDay = firstDay + Calendar.MONDAY;
        }
        // week numbering starts on Monday, first week has at least 4 days
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setMinimalDaysInFirstWeek(4);
        // Setting the date fields again makes the next get recompute WEEK_OF_YEAR under the week
        // rules just set, so week 1 is the week that holds the year's first Thursday.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Only this week number's parity is used, to choose between the plain and the "_N" tables.
        final int week = calendar.get(Calendar.WEEK_OF_YEAR);

        String lesson_1 = res.getString(R.string.widget_free);
        String time_1 = "";
        String lesson_2 = "";
        String time_2 = "";
        String classRoom_1 = "";
        String classRoom_2 = "";
        // Any value other than 2 uses one table for every week; the default is 1.
        final int type = preferences.getInt("key_type", 1);
        // Maps to 0 for Monday through 6 for Sunday, the numbering that the day lists and row keys
        // below use.
        final int intDay = getIntDay(dayOfWeek);
        boolean endWork = false;
        boolean displayNext2 = false;
        String dayNextLessonTitle = "";
        String tableTimetable = "TIMETABLE";
        String tableColorHours = "COLORHOURS";
        String tableTableHours = "TABLEHOURS";
        // odd weeks use the "_N" tables in the two-week mode
        if (type == 2 && week % 2 == 1) {
            tableTimetable = "TIMETABLE_N";
            tableColorHours = "COLORHOURS_N";
            tableTableHours = "TABLEHOURS_N";
        }
        int firstDayOfWeek = preferences.getInt("preferencies_first_day", 0);
        // Each table has its own day count, and both default to 5 days, so Monday to Friday when
        // the first day is 0.
        int numberOfDaysInWeek = preferences.getInt("preferences_number_of_days", 5);
        int numberOfDaysInWeek_2 = preferences.getInt("preferences_number_of_days_n", 5);

        Integer[] DisplayRange = null;
        Integer[] DisplayRangeParzysty = null;
        Integer[] DisplayRangeNieparzysty = null;

        // In two-week mode, this week's table gets order 1, meaning only its remaining days. The
        // other table gets order 0, meaning all its days, which stand for next week. In an odd
        // week, this week's table is the "_N" one.
        if (type == 2) {
            if (week % 2 == 1) {
                DisplayRangeNieparzysty = getDisplayRangeType2(firstDayOfWeek, numberOfDaysInWeek_2, intDay, 1);
                DisplayRangeParzysty = getDisplayRangeType2(firstDayOfWeek, numberOfDaysInWeek, intDay, 0);
            } else {
                DisplayRangeParzysty = getDisplayRangeType2(firstDayOfWeek, numberOfDaysInWeek, intDay, 1);
                DisplayRangeNieparzysty = getDisplayRangeType2(firstDayOfWeek, numberOfDaysInWeek_2, intDay, 0);
            }
        } else {
            // One list of days to try, in search order, starting with tomorrow when today is in
            // the table.
            DisplayRange = getDisplayRange(firstDayOfWeek, numberOfDaysInWeek, intDay);
        }
        // Caps how many hour rows count as lesson slots per day; when it is 0, every scan below
        // stops at the first row and finds nothing.
        int lessonsAll = getMaxHours(tableColorHours, mDatabase);
        Cursor hoursCursor = mDatabase.getAllHours(tableTableHours);
        Cursor actualTT = null;
        Cursor actualSubj = null;
        // Start of the free window tested before each lesson; at 0:0 the window runs from
        // midnight. Rows earlier in the day have already claimed any time inside them, so a match
        // here means the time falls in a gap before this row.
        int breakHour = 0;
        int breakMinute = 0;
        boolean displayNext = false;
        if (hoursCursor != null && hoursCursor.moveToFirst()) {
            int number;
            // In two-week mode, the day count for the current-day check is picked by week parity.
            if (type == 2 && week % 2 == 1) {
                number = numberOfDaysInWeek_2;
            } else {
                number = numberOfDaysInWeek;
            }
            // When today is not a table day, the scan of today is skipped and only the following
            // days are searched.
            boolean isActualDayInTable = isActualDayInTable(firstDayOfWeek, number, intDay);
            if (isActualDayInTable) {
                try {
                    do {
                        // The hour table may hold more rows than the configured lesson count; rows
                        // from position lessonsAll onward are ignored.
                        if (hoursCursor.getPosition() >= lessonsAll) {
                            break;
                        }
                        final String timeStart = hoursCursor.getString(hoursCursor.getColumnIndex("startTime"));
                        final String hourDown = timeStart.substring(0, 2);
                        final String minuteDown = timeStart.substring(3);
                        // Times are expected as two hour digits, one separator and the minutes, as
                        // in "08:05". Any other shape throws here and ends the scan through the
                        // catch below.
                        final int hourDownDb = Integer.valueOf(hourDown);
                        final int minuteDownDb = Integer.valueOf(minuteDown);
                        final String timeEnd = hoursCursor.getString(hoursCursor.getColumnIndex("endTime"));
                        final String hourUp = timeEnd.substring(0, 2);
                        final String minuteUp = timeEnd.substring(3);
                        final int hourUpDb = Integer.valueOf(hourUp);
                        final int minuteUpDb = Integer.valueOf(minuteUp);
                        if (breakMinute != 0 || breakHour != 0) {
                            breakMinute++;
                        }
                        // While endWork is false the current slot is still unsettled. Once it is
                        // true, each later row goes to the else branch as a candidate for the next
                        // lesson.
                        if (!endWork) {
                            // before the start of this lesson: nothing is running now, this lesson comes next
                            if (isInside(hour, minute, breakHour, breakMinute, hourDownDb, minuteDownDb - 1)) {
                                lesson_1 = res.getString(R.string.widget_free);
                                time_1 = "";
                                endWork = true;
                                displayNext = true;
                            }
                            if (!endWork) {
                                // Both ends count, so the time 08:45 is still inside a lesson
                                // ending 08:45.
                                if (isInside(hour, minute, hourDownDb, minuteDownDb, hourUpDb, minuteUpDb)) {
                                    // The key combines day and slot: Wednesday (2) in the third
                                    // row (position 2) gives 203.
                                    int id = intDay * 100 + hoursCursor.getPosition() + 1;
                                    String lessonId = String.valueOf(id);
                                    actualTT = mDatabase.getIdTimeTable(tableTimetable, lessonId);
                                    // An empty slot leaves endWork false. The lesson stays marked
                                    // free, and the next row's window test then turns it into the
                                    // gap before that lesson.
                                    if (actualTT != null && actualTT.moveToFirst()) {
                                        endWork = true;
                                        int subjId = actualTT.getInt(actualTT.getColumnIndex("subj_id"));
                                        String subjIdString = String.valueOf(subjId);
                                        actualSubj = mDatabase.getIdSubject(subjIdString);
                                        // A null subject cursor shows the free label; a subject
                                        // cursor with no rows leaves the values from before.
                                        if (actualSubj != null) {
                                            if (actualSubj.moveToFirst()) {
                                                lesson_1 = actualSubj.getString(actualSubj.getColumnIndex("abbr")) + " - " + actualSubj.getString(actualSubj.getColumnIndex("name"));
                                                time_1 = timeStart + "-" + timeEnd;
                                                classRoom_1 = actualTT.getString(actualTT.getColumnIndex("place"));
                                            }
                                        } else {
                                            lesson_1 = res.getString(R.string.widget_free);
                                            time_1 = "";
                                        }
                                    }
                                    if (actualTT != null && !actualTT.isClosed()) {
                                        actualTT.close();
                                    }
                                    if (actualSubj != null && !actualSubj.isClosed()) {
                                        actualSubj.close();
                                    }
                                }
                            }
                            // The row that follows the gap is tried as the next lesson. If its
                            // slot is empty, displayNext2 stays false and later rows go through
                            // the else branch, since endWork is now true.
                            if (displayNext) {
                                int id = intDay * 100 + hoursCursor.getPosition() + 1;
                                String lessonId = String.valueOf(id);
                                actualTT = mDatabase.getIdTimeTable(tableTimetable, lessonId);
                                if (actualTT != null && actualTT.moveToFirst()) {
                                    int subjId = actualTT.getInt(actualTT.getColumnIndex("subj_id"));
                                    String subjIdString = String.valueOf(subjId);
                                    actualSubj = mDatabase.getIdSubject(subjIdString);
                                    if (actualSubj != null) {
                                        if (actualSubj.moveToFirst()) {
                                            lesson_2 = actualSubj.getString(actualSubj.getColumnIndex("abbr")) + " - " + actualSubj.getString(actualSubj.getColumnIndex("name"));
                                            time_2 = timeStart + "-" + timeEnd;
                                            classRoom_2 = actualTT.getString(actualTT.getColumnIndex("place"));
                                            dayNextLessonTitle = res.getString(R.string.widget_next_today);
                                            displayNext2 = true;
                                        }
                                    }
                                }
                                if (actualTT != null && !actualTT.isClosed()) {
                                    actualTT.close();
                                }
                                if (actualSubj != null && !actualSubj.isClosed()) {
                                    actualSubj.close();
                                }
                            }
                        } else {
                            // The first later row with a filled slot and a found subject becomes
                            // the next lesson; finding it ends the loop through displayNext2.
                            int id = intDay * 100 + hoursCursor.getPosition() + 1;
                            String lessonId = String.valueOf(id);
                            actualTT = mDatabase.getIdTimeTable(tableTimetable, lessonId);
                            if (actualTT != null && actualTT.moveToFirst()) {
                                int subjId = actualTT.getInt(actualTT.getColumnIndex("subj_id"));
                                String subjIdString = String.valueOf(subjId);
                                actualSubj = mDatabase.getIdSubject(subjIdString);
                                if (actualSubj != null) {
                                    if (actualSubj.moveToFirst()) {
                                        lesson_2 = actualSubj.getString(actualSubj.getColumnIndex("abbr")) + " - " + actualSubj.getString(actualSubj.getColumnIndex("name"));
                                        time_2 = timeStart + "-" + timeEnd;
                                        classRoom_2 = actualTT.getString(actualTT.getColumnIndex("place"));
                                        dayNextLessonTitle = res.getString(R.string.widget_next_today);
                                        displayNext2 = true;
                                    }
                                }
                            }
                            if (actualTT != null && !actualTT.isClosed()) {
                                actualTT.close();
                            }
                            if (actualSubj != null && !actualSubj.isClosed()) {
                                actualSubj.close();
                            }
                        }
                    } while (!displayNext2 && hoursCursor.moveToNext());
                } catch (Exception e) {
                    // The hour rows stay open for the search of the next days below, which
                    // closes them after.
                    if (actualTT != null) {
                        actualTT.close();
                    }
                    if (actualSubj != null) {
                        actualSubj.close();
                    }
                }
            }
            // Nothing more today, so the search moves to the following days, restarting the shared
            // hour cursor for each day.
            if (!displayNext2) {
                // The single-table mode searches one list that has already been rotated to start
                // with tomorrow and wraps around to earlier days.
                if (type == 1 && DisplayRange != null && DisplayRange.length > 0) {
                    NextLesson nextLesson = getNextLesson(mDatabase, hoursCursor, DisplayRange, tableTimetable, lessonsAll, res);
                    if (nextLesson != null && nextLesson.savedSecond) {
                        displayNext2 = nextLesson.savedSecond;
                        lesson_2 = nextLesson.lesson_2;
                        time_2 = nextLesson.time_2;
                        classRoom_2 = nextLesson.classRoom_2;
                        dayNextLessonTitle = nextLesson.nextDayString;
                    }
                }
                // In two-week mode the search order depends on whether today is the last day of
                // this week's table. If it is, the other table (next week) is tried first and this
                // week's table only as a fallback. Otherwise the remaining days of this week's
                // table come first, then the other table.
                if (type == 2) {
                    NextLesson nextLesson = new NextLesson();
                    if (week % 2 == 1) {
                        // This is an odd week, so this week's table is "_N" and its day count is
                        // the "_n" one; on its last day, the plain table for next week is tried
                        // first.
                        if (intDay == getLastDayInWeek(firstDayOfWeek, numberOfDaysInWeek_2)) {
                            if (DisplayRangeParzysty != null && DisplayRangeParzysty.length > 0) {
                                tableTimetable = "TIMETABLE";
                                nextLesson = getNextLesson(mDatabase, hoursCursor, DisplayRangeParzysty, tableTimetable, lessonsAll, res);
                            }
                            if (!nextLesson.savedSecond) {
                                if (DisplayRangeNieparzysty != null && DisplayRangeNieparzysty.length > 0) {
                                    tableTimetable = "TIMETABLE_N";
                                    nextLesson = getNextLesson(mDatabase, hoursCursor, DisplayRangeNieparzysty, tableTimetable, lessonsAll, res);
                                }
                            }
                        } else {
                            // Not the last day: the remaining "_N" days of this week come before
                            // the plain table of next week.
                            if (DisplayRangeNieparzysty != null && DisplayRangeNieparzysty.length > 0) {
                                tableTimetable = "TIMETABLE_N";
                                nextLesson = getNextLesson(mDatabase, hoursCursor, DisplayRangeNieparzysty, tableTimetable, lessonsAll, res);
                            }
                            if (!nextLesson.savedSecond) {
                                if (DisplayRangeParzysty != null && DisplayRangeParzysty.length > 0) {
                                    tableTimetable = "TIMETABLE";
                                    nextLesson = getNextLesson(mDatabase, hoursCursor, DisplayRangeParzysty, tableTimetable, lessonsAll, res);
                                }
                            }
                        }
                    } else {
                        // This is an even week, so the plain table and its day count belong to
                        // this week; on its last day, the "_N" table for next week is tried first.
                        if (intDay == getLastDayInWeek(firstDayOfWeek, numberOfDaysInWeek)) {
                            if (DisplayRangeNieparzysty != null && DisplayRangeNieparzysty.length > 0) {
                                tableTimetable = "TIMETABLE_N";
                                nextLesson = getNextLesson(mDatabase, hoursCursor, DisplayRangeNieparzysty, tableTimetable, lessonsAll, res);
                            }
                            if (!nextLesson.savedSecond) {
                                if (DisplayRangeParzysty != null && DisplayRangeParzysty.length > 0) {
                                    tableTimetable = "TIMETABLE";
                                    nextLesson = getNextLesson(mDatabase, hoursCursor, DisplayRangeParzysty, tableTimetable, lessonsAll, res);
                                }
                            }
                        } else {
                            // The remaining plain-table days of this week come before next week's
                            // "_N" table.
                            if (DisplayRangeParzysty != null && DisplayRangeParzysty.length > 0) {
                                tableTimetable = "TIMETABLE";
                                nextLesson = getNextLesson(mDatabase, hoursCursor, DisplayRangeParzysty, tableTimetable, lessonsAll, res);
                            }
                            if (!nextLesson.savedSecond) {
                                if (DisplayRangeNieparzysty != null && DisplayRangeNieparzysty.length > 0) {
                                    tableTimetable = "TIMETABLE_N";
                                    nextLesson = getNextLesson(mDatabase, hoursCursor, DisplayRangeNieparzysty, tableTimetable, lessonsAll, res);
                                }
                            }
                        }
                    }
                    // Only a successful search replaces the next-lesson fields; otherwise they
                    // fall back to the none label below.
                    if (nextLesson != null && nextLesson.savedSecond) {
                        displayNext2 = nextLesson.savedSecond;
                        lesson_2 = nextLesson.lesson_2;
                        time_2 = nextLesson.time_2;
                        classRoom_2 = nextLesson.classRoom_2;
                        dayNextLessonTitle = nextLesson.nextDayString;
                    }
                }
            }
            if (hoursCursor != null) {
                hoursCursor.close();
            }
        } else {
            if (hoursCursor != null)
                hoursCursor.close();
        }
        if (hoursCursor != null)
            hoursCursor.close();

        // No next lesson was found today or on any following day, so the next slot shows the none
        // label with an empty time and no day title.
        if (!displayNext2) {
            time_2 = "";
            lesson_2 = res.getString(R.string.widget_none);
            dayNextLessonTitle = "";
        }

        // The index order here is the contract with the caller; the rooms come last, after the day
        // title.
        String[] returnValues = new String[7];
        returnValues[0] = lesson_1;
        returnValues[1] = time_1;
        returnValues[2] = lesson_2;
        returnValues[3] = time_2;
        returnValues[4] = dayNextLessonTitle;
        returnValues[5] = classRoom_1;
        returnValues[6] = classRoom_2;
        return returnValues;
    }

    /**
     * Converts a Calendar day constant to 0 for Monday through 6 for Sunday; an unmatched value
     * also gives 6.
     */
    private static int getIntDay(int actualDay) {
        int intDay = 6;
        switch (actualDay) {
            case Calendar.MONDAY:
                intDay = 0;
                break;
            case Calendar.TUESDAY:
                intDay = 1;
                break;
            case Calendar.WEDNESDAY:
                intDay = 2;
                break;
            case Calendar.THURSDAY:
                intDay = 3;
                break;
            case Calendar.FRIDAY:
                intDay = 4;
                break;
            case Calendar.SATURDAY:
                intDay = 5;
                break;
            case Calendar.SUNDAY:
                intDay = 6;
                break;
        }
        return intDay;
    }

    /**
     * Tests whether the time lies between min and max, both ends included at minute level. For
     * 08:00-08:45, the times 08:00 and 08:45 match and 08:46 does not. A range whose start is
     * after its end, such as one crossing midnight, never matches.
     */
    private static boolean isInside(int curHour, int curMinute, int minHour, int minMin, int maxHour, int maxMin) {
        return minHour < curHour && curHour < maxHour ||
                minHour == curHour && curHour < maxHour && minMin <= curMinute ||
                minHour < curHour && curHour == maxHour && curMinute <= maxMin ||
                minHour == curHour && curHour == maxHour && minMin <= curMinute && curMinute <= maxMin;
    }

    /**
     * Lists the table's days in search order. When today is not in the table, all days are
     * returned in table order. Otherwise today is dropped and the rest is rotated to begin with
     * tomorrow. For Monday to Friday and today 2 this gives 3,4,0,1. For today 4, tomorrow (5) is
     * not in the table, so 0,1,2,3 comes back unrotated.
     */
    private static Integer[] getDisplayRange(int firstDayOfWeek, int numberOfDaysInWeek, int day) {
        Integer[] returnDisplayRange;
        Integer[] daysArray;
        boolean containDay = false;
        for (int i = firstDayOfWeek; i < firstDayOfWeek + numberOfDaysInWeek; i++) {
            // Indexes past Sunday wrap to the week's start: first day 5 with 4 days gives 5,6,0,1.
            int realDay = i > 6 ? i - 7 : i;
            if (realDay == day) {
                containDay = true;
            }
        }
        if (!containDay) {
            returnDisplayRange = new Integer[numberOfDaysInWeek];
            int counter = 0;
            for (int i = firstDayOfWeek; i < firstDayOfWeek + numberOfDaysInWeek; i++) {
                int realDay = i > 6 ? i - 7 : i;
                returnDisplayRange[counter] = realDay;
                counter++;
            }
        } else {
            returnDisplayRange = new Integer[numberOfDaysInWeek - 1];
            daysArray = new Integer[numberOfDaysInWeek - 1];
            int counter = 0;
            for (int i = firstDayOfWeek; i < firstDayOfWeek + numberOfDaysInWeek; i++) {
                int realDay = i > 6 ? i - 7 : i;
                if (realDay != day) {
                    daysArray[counter] = realDay;
                    counter++;
                }
            }
            int nextDay = day + 1;
            nextDay = nextDay > 6 ? nextDay - 7 : nextDay;
            counter = 0;
            // The position of tomorrow in the list without today becomes the start of the
            // rotation.
            int start = Arrays.asList(daysArray).indexOf(nextDay);
            if (start == -1) {
                return daysArray;
            }
            // rotate the days so the list starts with the next day
            for (int i = start; i < daysArray.length; i++) {
                returnDisplayRange[counter] = daysArray[i];
                counter++;
            }
            // The days before the start index are appended after the tail, completing the wrap.
            int diff = daysArray.length - counter;
            if (diff > 0) {
                for (int i = 0; i < diff; i++) {
                    returnDisplayRange[counter] = daysArray[i];
                    counter++;
                }
            }
        }
        return returnDisplayRange;
    }

    /**
     * Order 1 returns only the days after today up to the table's end. For Monday to Friday and
     * today 1, this gives 2,3,4. It returns null when tomorrow is not in the table or today is
     * Sunday. Order 0 returns the whole list. Any other order returns null.
     */
    private static Integer[] getDisplayRangeType2(int firstDayOfWeek, int numberOfDaysInWeek, int day, int order) {
        Integer[] returnDisplayRange = null;
        Integer[] daysArray = new Integer[numberOfDaysInWeek];
        int counter = 0;
        // Same wrapped table order as getDisplayRange; unlike that method, this list is never
        // rotated, because the days past its end belong to the other week.
        for (int i = firstDayOfWeek; i < firstDayOfWeek + numberOfDaysInWeek; i++) {
            int realDay = i > 6 ? i - 7 : i;
            daysArray[counter] = realDay;
            counter++;
        }
        counter = 0;
        if (order == 1) {
            int nextDay = day + 1;
            // After Sunday the next week begins, and it takes the other table.
            if (nextDay > 6) {
                return returnDisplayRange;
            }
            int start = Arrays.asList(daysArray).indexOf(nextDay);
            if (start == -1) {
                return returnDisplayRange;
            }
            // For a table of 5,6,0,1 with today 0, tomorrow sits at index 3, so the result is just
            // 1.
            returnDisplayRange = new Integer[numberOfDaysInWeek - start];
            for (int i = start; i < numberOfDaysInWeek; i++) {
                returnDisplayRange[counter] = daysArray[i];
                counter++;
            }
        } else if (order == 0) {
            returnDisplayRange = daysArray;
        }
        return returnDisplayRange;
    }

    /**
     * Scans the days in the given order, and within each day the slots from the first hour row up
     * to lessonsAll. It stops at the first slot that has a timetable row and a found subject. It
     * moves the caller's shared hour cursor, which the caller no longer needs in its old position.
     * The day title is the full name of the matching day.
     */
    private static NextLesson getNextLesson(MyDatabaseHelper mDatabase, Cursor hoursCursor, Integer[] DisplayRange, String tableTimetable, int lessonsAll, Resources res) {
        Cursor actualTT;
        boolean displayNext2 = false;
        String lesson_2 = "";
        String time_2 = "";
        String classRoom_2 = "";
        String dayNextLessonTitle = "";
        for (int j = 0; j < DisplayRange.length; j++) {
            if (displayNext2) {
                break;
            }
            int dayPosition = DisplayRange[j];
            // The hour cursor restarts at its first row for each day, because every day uses the
            // same slot times.
            if (hoursCursor != null && hoursCursor.moveToFirst()) {
                do {
                    if (hoursCursor.getPosition() >= lessonsAll) {
                        break;
                    }
                    final String timeStart = hoursCursor.getString(hoursCursor.getColumnIndex("startTime"));
                    final String timeEnd = hoursCursor.getString(hoursCursor.getColumnIndex("endTime"));
                    // The key is the same day*100 + slot + 1 form as in widgetUpdate, built from
                    // the day in the list and not from today.
                    int id = dayPosition * 100 + hoursCursor.getPosition() + 1;
                    String lessonId = String.valueOf(id);
                    actualTT = mDatabase.getIdTimeTable(tableTimetable, lessonId);
                    Cursor actualSubj = null;

                    if (actualTT != null && actualTT.moveToFirst()) {
                        int subjId = actualTT.getInt(actualTT.getColumnIndex("subj_id"));
                        String subjIdString = String.valueOf(subjId);
                        actualSubj = mDatabase.getIdSubject(subjIdString);
                        if (actualSubj != null) {
                            if (actualSubj.moveToFirst()) {
                                lesson_2 = actualSubj.getString(actualSubj.getColumnIndex("abbr")) + " - " + actualSubj.getString(actualSubj.getColumnIndex("name"));
                                time_2 = timeStart + "-" + timeEnd;
                                classRoom_2 = actualTT.getString(actualTT.getColumnIndex("place"));
                                // Unlike today's matches, which use the "next today" label, a
                                // match on another day is titled with that day's full name.
                                dayNextLessonTitle = TimeTableUtility.getFullDayName(res, dayPosition);
                                displayNext2 = true;
                            }
                        }
                    }
                    if (actualTT != null && !actualTT.isClosed()) {
                        actualTT.close();
                    }
                    if (actualSubj != null && !actualSubj.isClosed()) {
                        actualSubj.close();
                    }
                } while (!displayNext2 && hoursCursor.moveToNext());
            }
        }

        // A result with the flag false means no slot was found, and its strings are empty.
        return new NextLesson(displayNext2, lesson_2, time_2, classRoom_2, dayNextLessonTitle);
    }

    /**
     * Reads the "number" column of the first row in the given color-hours table as the slot count
     * per day; it is 0 when the table has no rows or the read fails.
     */
    private static int getMaxHours(String colorHours, MyDatabaseHelper mDatabase) {
        Cursor cursor = null;
        int lessonsAll = 0;
        try {
            cursor = mDatabase.getColorHours(colorHours);
            if (cursor != null && cursor.moveToFirst()) {
                lessonsAll = cursor.getInt(cursor.getColumnIndex("number"));
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            cursor.close();
            lessonsAll = 0;
        }
        return lessonsAll;
    }

    /**
     * Returns the table's final day index with one wrap: first day 0 with 5 days gives 4, and
     * first day 5 with 4 days gives 8, then 1.
     */
    private static int getLastDayInWeek(int firstDayOfWeek, int numberOfDaysInWeek) {
        int lastDayInWeek = firstDayOfWeek + numberOfDaysInWeek - 1;
        if (lastDayInWeek > 6) {
            lastDayInWeek = lastDayInWeek - 7;
        }
        return lastDayInWeek;
    }

    /**
     * Reports whether the day falls in the wrapped range that starts at firstDayOfWeek and is
     * numberOfDaysInWeek days long: for a range of 5,6,0,1, day 0 is in it and day 2 is not.
     */
    private static boolean isActualDayInTable(int firstDayOfWeek, int numberOfDaysInWeek, int day) {
        boolean isActualDayInTable = false;
        for (int i = firstDayOfWeek; i < firstDayOfWeek + numberOfDaysInWeek; i++) {
            int realDay = i > 6 ? i - 7 : i;
            if (realDay == day) {
                isActualDayInTable = true;
                break;
            }
        }
        return isActualDayInTable;
    }
}
