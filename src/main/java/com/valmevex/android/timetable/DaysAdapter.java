/*
 * Supplies day names for a grid, read from the day-name table of week 1 or of the other week. The
 * list starts at a chosen day and wraps round the stored names. Each item is a rounded,
 * white-bordered box in a settable background colour, with a height that depends on how many days
 * are shown. refreshFirstDay rereads the names and rebuilds the list, while the other mutators
 * change the list or the fields directly.
 */
package com.valmevex.android.timetable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DaysAdapter extends BaseAdapter {
    private Context mContext;
    private float scale = 0;
    private MyDatabaseHelper mDbHelper;
    /**
     * Holds the names in display order; setDays rebuilds it, and addDay, removeDay and refreshDay
     * change it one item at a time.
     */
    private List<String> mDays = new ArrayList<String>();
    private int mSize;
    private int mFirstDay;
    private int backgroundColor;
    private String[] mNameDays;
    private int mWeek;
    
    public DaysAdapter(Context c, int firstDay, int size, MyDatabaseHelper dbHelper, int week) {
    	mContext = c;
    	mDbHelper = dbHelper;
    	mFirstDay = firstDay;
    	mWeek = week;

    	if (week == 1) {
        	mNameDays = mDbHelper.getDayName("DAYSNAMES");
    	} else {
    		mNameDays = mDbHelper.getDayName("DAYSNAMES_N");
    	}
    	
    	mSize = size;
    	setDays(size);
    }
    
    /**
     * Stores the count only: the list keeps its length until refreshFirstDay rebuilds it, but
     * getView's height choice uses the new value at once.
     */
    public void setSize(int size) {
    	mSize = size;
    }
    
    private void setDays(int size) {
    	mDays.clear();
    	// Walks the stored names from the first day and goes back to index 0 after the last one.
    	// For example, seven names with first day 5 and size 5 give indices 5, 6, 0, 1, 2.
    	int counter = mFirstDay;
    	
    	for (int i=0; i<size; i++) {
    		mDays.add(mNameDays[counter]);
    		if (counter == mNameDays.length - 1) {
    			counter = 0;
    		} else {
    			counter++;
    		}
    	}
    }
    
    public int getCount() {
        return mDays.size();
    }

	@Override
	public Object getItem(int position) {
		return mDays.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void addDay(int day) {
		// Here day indexes the stored names, whereas removeDay's argument is a position in the
		// displayed list.
		mDays.add(mNameDays[day]);
		notifyDataSetChanged();
	}
	
	public void removeDay(int day) {
		mDays.remove(day);
		notifyDataSetChanged();
	}
	
	/**
	 * The colour is only stored: items drawn after this call use it, and no redraw is requested.
	 */
	public void changeBackground(int color) {
		backgroundColor = color;
	}
	
	public void refreshDay(int position, String nameDays) {
		mDays.set(position, nameDays);
		notifyDataSetChanged();
	}
	
	public void refreshFirstDay(int firstDay) {
		mFirstDay = firstDay;

    	if (mWeek == 1) {
        	mNameDays = mDbHelper.getDayName("DAYSNAMES");
    	} else {
    		mNameDays = mDbHelper.getDayName("DAYSNAMES_N");
    	}

		setDays(mSize);
		notifyDataSetChanged();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		WindowManager windowM = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
    	Display display = windowM.getDefaultDisplay();

    	LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myView = vi.inflate(R.layout.days_item, null);
        
        GradientDrawable drawable = new GradientDrawable();
        drawable.setStroke((int)dpToPx(1), Color.parseColor("#FFFFFF"));
        drawable.setCornerRadius(3*mContext.getResources().getDisplayMetrics().density);
        drawable.setColor(backgroundColor);
        myView.setBackgroundDrawable(drawable);
        
        TextView textDay = (TextView)myView.findViewById(R.id.days_item_name);
        textDay.setText(mDays.get(position));
        
        // Fewer days get taller rows, with the screen height divided by 8.6, 7.6 or 6.3 for 7, 6
        // or 5 days; for example, 1920 / 6.3 gives 304 pixels. Other counts keep the layout's own
        // height.
        if (mSize == 7) {
        	textDay.setHeight((int)(display.getHeight()/8.6));
		} else if (mSize == 6) {
			textDay.setHeight((int)(display.getHeight()/7.6));
		} else if (mSize == 5) {
			textDay.setHeight((int)(display.getHeight()/6.3));
		} 
        
        return myView;
	}
	
	/**
	 * A scale of 0 means it is not yet computed; once computed as dots per inch over 160, it is
	 * cached for later calls.
	 */
	private float getScale() {
    	if (scale == 0) {
    		scale = mContext.getResources().getDisplayMetrics().densityDpi / 160f;
    	}
    	return scale;
    }
    
    public float dpToPx(float dp) {
         return (getScale() * dp);
    }
}
