/*
 * Feeds a grid of round day cells with day names loaded from the database. The table is DAYSNAMES
 * when week is 1 and DAYSNAMES_N otherwise. setDays builds a seven-entry display list that starts
 * at the chosen first day and wraps around the stored names. getView draws the first cell filled
 * and the cells past the number of active days in a pale style. The refresh methods update the
 * first day, the day count or the names, then tell the grid to redraw.
 */
package com.valmevex.android.timetable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DaysGridAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Names in stored order; mDays holds the rotated copy that the cells display.
     */
    private String [] mNameDays;
    private List<String> mDays = new ArrayList<String>();
    /**
     * Index into mNameDays of the name shown in the first cell.
     */
    private int mFirstDay = -1;
    /**
     * Cells at this index and beyond use the pale style; with 5, positions 5 and 6 are pale.
     */
    private int mNumberOfDays = 5;
    private MyDatabaseHelper mDbHelper;
    private int mBackgroundColor;
    private int mWeek;
    /**
     * Cached pixels per dp; 0 means not yet computed.
     */
    private float scale = 0;
    
    public DaysGridAdapter(Context context, int firstDay, int numberOfDays, MyDatabaseHelper dbHelper, int week) {
        super();
        mContext = context;
        mDbHelper = dbHelper;
        mFirstDay = firstDay;
        mNumberOfDays = numberOfDays;
        mWeek = week;
        
        if (week == 1)
            mNameDays = mDbHelper.getDayName("DAYSNAMES");
        else 
            mNameDays = mDbHelper.getDayName("DAYSNAMES_N");
        
        setDays();
    }
    
    private float getScale() {
        if (scale == 0) {
            // A 320 dpi screen gives 320 / 160 = 2.0, so the 48 dp circle becomes 96 px.
            scale = mContext.getResources().getDisplayMetrics().densityDpi / 160.0f; 
        }
        return scale;
    }
    
    public float dpToPx(float dp) {
        return (dp * getScale());
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myView = null;
        
        // convertView is ignored, so every call inflates a fresh cell.
        myView = inflater.inflate(R.layout.days_item_circle, null);
        
        TextView titleTextView = (TextView)myView.findViewById(R.id.days_item_circle);
        titleTextView.setText(mDays.get(position));
        
        GradientDrawable drawable = new GradientDrawable();

        drawable.setShape(GradientDrawable.OVAL);
        drawable.setSize((int)dpToPx(48), (int)dpToPx(48));
        drawable.setStroke((int)dpToPx(1), Color.parseColor("#8f8f8f"));
        drawable.setColor(Color.parseColor("#FFFFFF"));
        
        // Position 0 is the first display day, drawn gray-filled with white text.
        if (position == 0) {
            drawable.setColor(Color.parseColor("#8f8f8f"));
            titleTextView.setTextColor(Color.parseColor("#FFFFFF"));
        }
        else if (position > mNumberOfDays - 1) {
            drawable.setStroke((int)dpToPx(1), Color.parseColor("#CFCFCF"));
            titleTextView.setTextColor(Color.parseColor("#CfCfCf"));
        }
        else {
            titleTextView.setTextColor(Color.parseColor("#8f8f8f"));
        }
        
        titleTextView.setBackgroundDrawable(drawable);
        
        return myView;
    }

    /**
     * The count comes from the stored name array, while getView reads from the seven-entry display
     * list.
     */
    public int getCount() {
        return mNameDays.length;
    }

    /**
     * Gives the stored-order name, while getItemName gives the displayed one; with firstDay 2,
     * position 0 gives mNameDays[0] here and mNameDays[2] there.
     */
    public Object getItem(int position) {
        return mNameDays[position];
    }

    public Object getItemName(int position) {
        return mDays.get(position);
    }
    
    public long getItemId(int position) {
        
        return position;
    }
    
    /**
     * Edits only the stored array; cells show the change after refreshDays rebuilds the list,
     * while refreshNames reloads from the database instead.
     */
    public void setItem(int position, String title) {
        mNameDays[position] = title;
    }
    
    public void refreshNames() {
        if (mWeek == 1)
            mNameDays = mDbHelper.getDayName("DAYSNAMES");
        else 
            mNameDays = mDbHelper.getDayName("DAYSNAMES_N");
        
        setDays();
        
        notifyDataSetChanged();
    }
    
    public void changeBackground(int color) {    
        mBackgroundColor = color;
    }
    
    // Fills seven day names starting at mFirstDay, wrapping around the name list
    private void setDays() {
        // With seven names and mFirstDay 5 the order is 5, 6, 0, 1, 2, 3, 4; with fewer names,
        // some repeat.
        mDays.clear();
        int i = 0;
        int counter = mFirstDay;
       
        while (i < 7) {
            mDays.add(mNameDays[counter]);
            
            i++;
            if (counter == mNameDays.length - 1) 
                counter = 0;
            else 
                counter++;
        }
    }
    
    public void refreshDays(int firstDay) {
        mFirstDay = firstDay;
        setDays();
        notifyDataSetChanged();
    }
    
    /**
     * Only the styling changes; the names are not rebuilt.
     */
    public void refreshNumberOfDays(int numberOfDays) {
        mNumberOfDays = numberOfDays;        
        notifyDataSetChanged();
    }
    
}
