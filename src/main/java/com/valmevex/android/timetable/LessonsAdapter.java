/*
 * Feeds a grid with one cell per day header and per lesson hour of one of two weeks, painting each
 * cell from a timetable cursor loaded through the database helper. The cell list holds only empty
 * strings; its size, hoursNum + 1 times the number of days, sets how many cells the grid shows.
 * getView maps a grid position to a stored cell id, shifted for the user's first day of week, and
 * paints either the day name or the subject abbreviation and color. find3Chars runs on each load
 * and sets mIs3Chars, which getView uses to change phone text size. updateCursor reloads after
 * data changes and close releases the cursor.
 */
package com.valmevex.android.timetable;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Vector;

/**
 * Adapter for timetable week screen
 * 
 */
public class LessonsAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Placeholder entries only: getView paints from the cursor, so only the list length matters.
     */
    private Vector<String> mLessons = new Vector<String>();
    private int mHoursNum;
    private int mWeek;
    /**
     * Days shown for this week. Week 1 reads preferences_number_of_days and any other week value
     * reads preferences_number_of_days_n, both defaulting to 5.
     */
    private int mNumberOfDay;
    private int mColor;
    /**
     * Owned by the adapter: replaced in updateCursor, released in close, and also closed after an
     * exception in getView or find3Chars.
     */
    private Cursor mTimeTblSelect;
    private MyDatabaseHelper mDbHelper;
    /**
     * True when find3Chars met a shown subject with an abbreviation of at least three characters
     * before its scan ended.
     */
    private boolean mIs3Chars = false;

    private String mTableName;

    public LessonsAdapter(final Context c, final int hoursNum, final MyDatabaseHelper dbHelper, final int week) {
        mContext = c;
        final SharedPreferences prefs = c.getSharedPreferences("timetable_preferences", Context.MODE_PRIVATE);
        mWeek = week;
        if (week == 1) {
            mTableName = "TIMETABLE";
            mNumberOfDay = prefs.getInt("preferences_number_of_days", 5);
        } else {
            mTableName = "TIMETABLE_N";
            mNumberOfDay = prefs.getInt("preferences_number_of_days_n", 5);
        }
        // Each day takes hoursNum + 1 cells, the first being the day header; for example, 6 hours
        // and 5 days give 7 * 5 = 35 cells.
        final int size = (hoursNum + 1) * mNumberOfDay;
        setLessons(size);
        mHoursNum = hoursNum;
        mDbHelper = dbHelper;
        if (mTimeTblSelect != null) {
            mTimeTblSelect.close();
        }
        // Must come before find3Chars, which reads mHoursNum, mDbHelper and this cursor.
        mTimeTblSelect = mDbHelper.getAllTimeTable(mTableName);
        mIs3Chars = find3Chars();
    }

    /**
     * Closes cursors
     */
    public void close() {
        if (mTimeTblSelect != null && !mTimeTblSelect.isClosed()) {
            mTimeTblSelect.close();
        }
    }

    /**
     * Resets the list to size empty strings, dropping any earlier entries.
     */
    private void setLessons(final int size) {
        mLessons.clear();
        for (int i = 0; i < size; i++) {
            mLessons.add("");
        }
    }

    /**
     * Set days color
     * 
     * @param color
     */
    public void setDaysColor(final int color) {
        mColor = color;
    }

    public int getCount() {
        return mLessons.size();
    }

    public Object getItem(final int position) {
        return mLessons.get(position);
    }

    public long getItemId(final int position) {
        return position;
    }

    /**
     * Add hour when change number of hours
     * 
     * @param hour
     *            - for update
     */
    public void addHour(final String hour) {
        // Appends one placeholder at the end and redraws; only the cell count changes, since
        // mHoursNum stays as it was.
        mLessons.add(hour);
        notifyDataSetChanged();
    }

    /**
     * Delete hour when change number of hours
     * 
     * @param hour
     */
    public void removeHour(final String hour) {
        // Vector.remove(Object) drops only the first element equal to hour and leaves the list
        // unchanged if none matches.
        mLessons.remove(hour);
        notifyDataSetChanged();
    }

    /**
     * Update adapter go to the timetable select from database.
     */
    public void updateCursor() {
        // Closes the old cursor before the reference is replaced.
        if (mTimeTblSelect != null) {
            mTimeTblSelect.close();
        }
        mTimeTblSelect = mDbHelper.getAllTimeTable(mTableName);
        mIs3Chars = find3Chars();
        notifyDataSetChanged();
    }

    public View getView(final int position, final View convertView0, final ViewGroup parent) {
        TextView label = (TextView) convertView0;
        final Resources res = mContext.getResources();
        View convertView = convertView0;
        if (convertView == null) {
            convertView = new TextView(mContext);
            label = (TextView) convertView;
        }
        // Get info for first week day
        final SharedPreferences prefs = mContext.getSharedPreferences("timetable_preferences",
                                        Context.MODE_PRIVATE);
        final int firstDayInWeek = prefs.getInt("preferencies_first_day", 0);
        // Correct position for first day of week
        final int correctPos = ((mHoursNum + 1) * firstDayInWeek + position) % ((mHoursNum + 1) * 7);
        float size5 = Float.valueOf(mContext.getResources().getString(R.string.screen_lesson_5));
        float size6 = Float.valueOf(mContext.getResources().getString(R.string.screen_lesson_6));
        float size7 = Float.valueOf(mContext.getResources().getString(R.string.screen_lesson_7));
        // Screen height is divided by a resource factor chosen by the day count: screen_lesson_6
        // or screen_lesson_7 for 6 or 7 days, screen_lesson_5 for any other count.
        int height = (int) (res.getDisplayMetrics().heightPixels / size5);
        if (mNumberOfDay == 6) {
            height = (int) (res.getDisplayMetrics().heightPixels / size6);
        } else if (mNumberOfDay == 7) {
            height = (int) (res.getDisplayMetrics().heightPixels / size7);
        }
        // Set view for day's name
        if (correctPos % (mHoursNum + 1) == 0) {
            label.setText(TimeTableUtility.getDay(mDbHelper, mWeek, mContext, correctPos, mHoursNum));
            label.setTextColor(res.getColor(R.color.gray_light));
            final Calendar calendar = Calendar.getInstance();  //Получить текущую дату
            final int actualDay = calendar.get(Calendar.DAY_OF_WEEK);
            // Only the header for today's weekday gets white text; every header gets the mColor
            // background.
            if (actualDay == TimeTableUtility.getDayNum(res, correctPos, mHoursNum)) {
                label.setTextColor(res.getColor(R.color.white));
                label.setBackgroundColor(mColor);
            }
            else {
                label.setBackgroundColor(mColor);
            }
            final int dayTextSize = Integer.valueOf(res.getString(R.string.screen_size_timetalbe_subjects_dp));
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dayTextSize);
        } else {
            // The id encodes day times 100 plus hour slot. Continuing the example, 10 gives 10 / 7
            // * 100 + 10 % 7 = 103.
            final int id = correctPos / (mHoursNum + 1) * 100 + correctPos % (mHoursNum + 1);
            Cursor selectSubj = null;
            int showCell, subjId, subjColor;
            String subjAbbr;
            boolean found = false;
            try {
                // Find cell by id for correct position
                if (mTimeTblSelect.moveToPosition(correctPos)) {
                    do {
                        if (id == mTimeTblSelect.getInt(mTimeTblSelect.getColumnIndex("id"))) {
                            // We find correct id
                            showCell = mTimeTblSelect.getInt(mTimeTblSelect.getColumnIndex("show"));
                            // A show value of 1 paints the subject; any other value paints a blank
                            // cell with the default background.
                            if (showCell == 1) {
                                subjId = mTimeTblSelect.getInt(mTimeTblSelect.getColumnIndex("subj_id"));
                                selectSubj = mDbHelper.getIdSubject(String.valueOf(subjId));
                                if (selectSubj == null) {
                                    // Returns before the height, gravity and line limit at the end
                                    // are applied.
                                    return convertView;
                                }
                                // If the subject row is missing, the label keeps whatever text and
                                // colors it already had.
                                if (selectSubj.moveToFirst()) {
                                    subjAbbr = selectSubj.getString(selectSubj.getColumnIndex("abbr"));
                                    subjColor = selectSubj.getInt(selectSubj.getColumnIndex("color"));
                                    label.setText(subjAbbr);
                                    label.setTextColor(res.getColor(R.color.black));
                                    label.setBackgroundColor(subjColor);
                                }
                                if (selectSubj != null) {
                                    selectSubj.close();
                                }
                            } else {
                                label.setText(" ");
                                label.setTextColor(res.getColor(R.color.black));
                                label.setBackgroundColor(res.getColor(R.color.default_bgr));
                            }
                            int textSize = Integer.valueOf(res.getString(R.string.screen_size_timetalbe_subjects_dp));
                            // On phones, shrink the text for 3-char abbreviations depending on the number of hours
                            if (Integer.valueOf(res.getString(R.string.screen_is_tablet)).intValue() == 0 && mIs3Chars) {
                                final int textSize3Chars = Integer.valueOf(res.getString(R.string.screen_size_timetalbe_subjects_3_dp));
                                // Example: base size 13, 3-char size 7 and 6 hours give (int)(3 −
                                // 0.5) = 2, so 7 + (13 − 7 − 2)*3 = 19.
                                textSize = textSize3Chars + (textSize - textSize3Chars -
                                                (int) ((double) mHoursNum / 2. - 0.5)) * 3;
                            }
                            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                            found = true;
                            break;
                        }
                    } while (mTimeTblSelect.moveToNext());
                }
                // Cell not found: leave the view as it is
                if (!found) {
                    return convertView;
                }
            } catch (Exception ex) {
                // Any failure while reading closes both cursors and requests a redraw; the view
                // still gets its height and gravity below.
                if (mTimeTblSelect != null) {
                    mTimeTblSelect.close();
                }
                if (selectSubj != null) {
                    selectSubj.close();
                }
                this.notifyDataSetChanged();
            }
        }
        // Reached for headers, painted lesson cells and after a caught exception.
        label.setHeight(height);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(1);
        return convertView;
    }

    /**
     * Scans cells in plain grid order, without the first-day shift that getView uses, and returns
     * true at the first shown cell whose subject abbreviation has at least three characters. It
     * returns false as soon as row i cannot be reached, a subject lookup yields null, or a cell's
     * id is not found from row i onward. An exception closes the cursors and moves on to the next
     * cell.
     */
    private boolean find3Chars() {
        cells:
        for (int i = 0; i < getCount(); i++) {
            // Same id encoding as getView; for example, i = 10 with 6 hours gives 103.
            final int id = i / (mHoursNum + 1) * 100 + i % (mHoursNum + 1);
            Cursor selectSubj = null;
            int showCell, subjId;
            String subjAbbr;
            try {
                // Find cell by id for correct position
                if (!mTimeTblSelect.moveToPosition(i)) {
                    return false;
                }
                do {
                    if (id == mTimeTblSelect.getInt(mTimeTblSelect.getColumnIndex("id"))) {
                        // We find correct id
                        showCell = mTimeTblSelect.getInt(mTimeTblSelect.getColumnIndex("show"));
                        if (showCell == 1) {
                            subjId = mTimeTblSelect.getInt(mTimeTblSelect.getColumnIndex("subj_id"));
                            selectSubj = mDbHelper.getIdSubject(String.valueOf(subjId));
                            if (selectSubj == null) {
                                return false;
                            }
                            if (selectSubj.moveToFirst()) {
                                subjAbbr = selectSubj.getString(selectSubj.getColumnIndex("abbr"));
                                if (subjAbbr.length() >= 3) {
                                    if (selectSubj != null) {
                                        selectSubj.close();
                                    }
                                    return true;
                                }
                            }
                            if (selectSubj != null) {
                                selectSubj.close();
                            }
                        }
                        // The cell's row was found, so move to the next cell instead of scanning
                        // the remaining rows.
                        continue cells;
                    }

                } while (mTimeTblSelect.moveToNext());
                return false;
            } catch (Exception ex) {
                if (mTimeTblSelect != null) {
                    mTimeTblSelect.close();
                }
                if (selectSubj != null) {
                    selectSubj.close();
                }
                this.notifyDataSetChanged();
            }
        }
        return false;
    }
}
