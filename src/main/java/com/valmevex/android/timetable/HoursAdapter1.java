/*
 * Supplies a compact column that shows only hour names, one row per record of TABLEHOURS when week
 * is 1 or TABLEHOURS_N otherwise. The row count comes from a list numbered 1 to size. Each row
 * gets a rounded background with a white 1 dp border and the current fill color. The adapter owns
 * the cursor until close is called.
 */
package com.valmevex.android.timetable;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

public class HoursAdapter1 extends BaseAdapter {

    /**
     * Its length sets the row count; size 8 gives entries 1 to 8 and eight rows.
     */
    private Vector<String> mHours = new Vector<String>();
    private Context mContext;
    private MyDatabaseHelper mDbHelper;
    /**
     * Ordered hour records read by row position; close releases it.
     */
    private Cursor mHoursTime;
    private int backgroundColor;
    private float scale = 0;
    
    public HoursAdapter1(Context context, int size, MyDatabaseHelper dbHelper, int week) {
        super();
        mContext = context;
        
        setHours(1, size);
        mDbHelper = dbHelper;
        
        if (week == 1)
            mHoursTime = mDbHelper.getAllHours("TABLEHOURS");
        else 
            mHoursTime = mDbHelper.getAllHours("TABLEHOURS_N");
        
    }
    
    public void close() {
        if (mHoursTime != null && !mHoursTime.isClosed())
             mHoursTime.close();
    }
    
    private void setHours(int begin, int size) {
        mHours.clear();
        int i = begin;
        
        // Inclusive of size, so size 0 leaves the list empty.
        while(i <= size) {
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
     * Removes the first entry equal to hour by value.
     */
    public void removeHour(String hour) {
        mHours.remove(hour);
        notifyDataSetChanged();
        
     }
    
    public void changeBackground(int color) {    
        backgroundColor = color;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
       LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
       View myView = convertView; 
         
       // A row is inflated only when no recycled view is given; every row is filled for its
       // position, so a recycled view shows its new row.
       if (convertView == null) {	   
		   myView = inflater.inflate(R.layout.hour_item_1, null);
       }

		   TextView textHour = (TextView)myView.findViewById(R.id.hour_item_num);
		   textHour.setTextColor(mContext.getResources().getColor(R.color.gray_light));
		   
		   // Row n (0-based) shows hour record n
		   try {
			   // When no record exists at the position, the row keeps its previous text.
			   if (mHoursTime.moveToPosition(position)) {
			          textHour.setText(mHoursTime.getString(mHoursTime.getColumnIndex("hourName")));  
			   }
			          
		   }  catch(Exception e) {
			   // On any cursor error the row is returned before its background drawable is set.
			   return myView;
		   }
	        
	        
	       GradientDrawable drawable = new GradientDrawable();
	        
	        
	        // The 1 dp border uses dpToPx, so at 480 dpi it is 3 px wide.
	        drawable.setStroke((int)dpToPx(1), Color.parseColor("#FFFFFF"));
	        // The 2 dp radius comes from the display density field, not the cached scale.
	        drawable.setCornerRadius( 2 * mContext.getResources().getDisplayMetrics().density);
	        // The color is read when the row is filled. changeBackground does not recolor
	        // rows already shown and does not notify the list.
	        drawable.setColor(backgroundColor);
	        
	        myView.setBackgroundDrawable(drawable);	
       
       return myView;
    }
  
    /**
     * Computes densityDpi / 160 once, with 0 meaning not yet computed; for example 240 dpi gives
     * 1.5.
     */
    private float getScale() {
        if (scale == 0) {
            scale = mContext.getResources().getDisplayMetrics().densityDpi / 160.0f; 
        }
        return scale;
    }
    
    public float dpToPx(float dp) {
        return (dp * getScale());
    }
}
