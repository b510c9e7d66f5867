/*
 * Supplies the rows of an hour column from a cursor over hour records, taken from TABLEHOURS when
 * week is 1 and TABLEHOURS_N otherwise. The row count comes from a string list numbered from begin
 * to size, not from the cursor. The header label uses week letters from the database, with string
 * resources filling in any that are blank. The adapter owns the cursor, and close releases it.
 */
package com.valmevex.android.timetable;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

/**
 * Column of hour rows. When begin is 0, position 0 is a header cell with the week label and the
 * date. Every other row takes its text from the hours record of its position.
 */
public class HoursAdapter extends BaseAdapter {

	/**
	 * Only the size matters; with begin 0 and size 8 there are nine entries, a header plus eight
	 * hour rows.
	 */
	private Vector<String> mHours = new Vector<String>();
	private Context mContext;
	/**
	 * Holds begin: 0 adds the header row and shifts each cursor index down by one.
	 */
	private int type;
	private MyDatabaseHelper mDbHelper;
	private Cursor mHoursTime;
	private int backgroundColor;
	/**
	 * 1 picks the first week's table and label weekLetters[1]; 2 picks weekLetters[2]; other
	 * values leave the header label unset.
	 */
	private int mWeekType = 0;
	/**
	 * When 1, the header shows weekLetters[0] whatever the week type.
	 */
	private int mSingleWeek;
	private String[] weekLetters;

	public HoursAdapter(Context context, int begin, int size,
			MyDatabaseHelper dbHelper, int week, int singleWeek) {
		super();

		mContext = context;

		type = begin;
		setHours(type, size);
		mDbHelper = dbHelper;
		mWeekType = week;
		mSingleWeek = singleWeek;

		if (week == 1)
			mHoursTime = mDbHelper
					.getAllHours("TABLEHOURS");
		else
			mHoursTime = mDbHelper
					.getAllHours("TABLEHOURS_N");
		
		updateWeekLetters();
		
	}

	public void close() {
		if (mHoursTime != null && !mHoursTime.isClosed())
			mHoursTime.close();
	}

	private void setHours(int begin, int size) {
		mHours.clear();
		int i = begin;

		// Inclusive of size, so begin 1 and size 6 give six entries.
		while (i <= size) {
			mHours.add(String.valueOf(i));
			i++;
		}
	}

	public int getCount() {
		return mHours.size();
	}

	public Object getItem(int position) {
		return mHours.get(position);
	}

	public long getItemId(int position) {

		return position;
	}

	public void addHour(String hour) {
		mHours.add(hour);
		notifyDataSetChanged();

	}

	/**
	 * Removes the first entry equal to hour by value, not by position.
	 */
	public void removeHour(String hour) {
		mHours.remove(hour);
		notifyDataSetChanged();

	}

	public void changeBackground(int color) {
		backgroundColor = color;
	}
	
	// Falls back to default labels for blank week letters
	private void updateWeekLetters() {
		 weekLetters = mDbHelper.loadWeekLetters();
		 // Blank means null, empty or a single space; the helper's array must have at least three
		 // entries.
		 if (weekLetters[0] == null || " ".equals(weekLetters[0]) || "".equals(weekLetters[0])) {
				weekLetters[0] = mContext.getResources().getString(R.string.single_week);
		 }
		 
		 if (weekLetters[1] == null || " ".equals(weekLetters[1]) || "".equals(weekLetters[1])) {
        		weekLetters[1] = mContext.getResources().getString(R.string.parny_short);
         }
		
		 if (weekLetters[2] == null || " ".equals(weekLetters[2]) || "".equals(weekLetters[2])) {
        	    weekLetters[2] = mContext.getResources().getString(R.string.neparny_short);
         }
		 
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View myView = convertView;
	
		
		// A row is inflated only when no recycled view is given; text and colors are set on
		// every row, so a recycled view shows its new position.
		if (convertView == null) {
			
			myView = inflater.inflate(R.layout.hour_item, null);
		}
			TextView textHour = (TextView) myView
					.findViewById(R.id.hour_item_num);
			TextView textTime = (TextView) myView
					.findViewById(R.id.hour_item_time);

			// These resource values divide the screen height, so a 1920 px screen with a divisor
			// of 12 gives a 160 px cell.
			float h1 = Float.valueOf(mContext.getResources().getString(
					R.string.screen_hours_top));
			float h2 = Float.valueOf(mContext.getResources().getString(
					R.string.screen_hours_bottom));

			textHour.setHeight((int) (mContext.getResources().getDisplayMetrics().heightPixels / h1));
			textTime.setHeight((int) (mContext.getResources().getDisplayMetrics().heightPixels / h2));
			
			textHour.setTextColor(mContext.getResources().getColor(R.color.gray_light));
		    textTime.setTextColor(mContext.getResources().getColor(R.color.gray_light));
		    

			// Only position 0 of a column that begins at 0 is the header.
			if (type == 0 && position == 0) {
				if (mSingleWeek == 1) {
					if (weekLetters[0] != null) {
						textHour.setText(weekLetters[0]);
					}
					
				} else {
					if (mWeekType == 1) {
					     textHour.setText(weekLetters[1]);
					} else {
					  if (mWeekType == 2) {  
					     textHour.setText(weekLetters[2]);
					  }
					}
				}
				
				textTime.setText(TimeTableUtility.getSimpleDateCell(mContext) + "\n" + TimeTableUtility.getYearCell());
				myView.setBackgroundColor(backgroundColor);
			} else {
				// Row n shows hour record n + begin - 1, e.g. row 1 the first record when begin is 0
				try {
					// When no record exists at that index, the text views keep whatever they held
					// before.
					if (mHoursTime.moveToPosition(position + type - 1)) {
						String sStart = mHoursTime
								.getString(mHoursTime
										.getColumnIndex("startTime"));
						String sEnd = mHoursTime
								.getString(mHoursTime
										.getColumnIndex("endTime"));
						textTime.setText( sStart + "\n" + sEnd);

						textHour.setText(mHoursTime
								.getString(mHoursTime
										.getColumnIndex("hourName")));

					}
					
				} catch (Exception e) {
					// On any cursor error the row is returned without its background color being
					// set.
					return myView;
				}
				myView.setBackgroundColor(backgroundColor);
			}	
		
		return myView;
	}

}
