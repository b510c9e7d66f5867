/*
 * Feeds a grid of three circular cells labelled "5", "6" and "7" and highlights the one whose
 * number matches the stored selection. Each cell gets a freshly drawn oval whose size and border
 * are converted from dp using a lazily cached density scale.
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

public class NumGridAdapter extends BaseAdapter{

    private Context mContext;
    private String nums[]={"5","6","7"};
    /**
     * Stores the selected label number, not the position: position p matches when mNum equals p+5,
     * and -1 matches no cell.
     */
    private int mNum=-1;
    private float scale=0;
     
    public NumGridAdapter(Context context, int num)
    {
        mContext = context;
        mNum=num;
    }

    private float getScale() 
    {
        // Computed on first use and then cached; a 320 dpi screen gives 2.0, so the 48 dp circle
        // becomes 96 pixels.
        if (scale==0) scale=mContext.getResources().getDisplayMetrics().densityDpi / 160f;
        return scale;
    }
    public float dpToPx(float dp) 
    {
        return dp * getScale(); 
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated for every call; convertView is not reused.
        View myView = inflater.inflate(R.layout.days_item_circle, null);
        TextView day = (TextView)myView.findViewById(R.id.days_item_circle);
        day.setText(nums[position]);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setSize((int)dpToPx(48), (int)dpToPx(48));
        drawable.setStroke((int)dpToPx(1), Color.parseColor("#8f8f8f"));
        drawable.setColor(Color.parseColor("#FFFFFF"));
        // The selected cell is filled grey with white text, and the others are white with grey
        // text. For example, with mNum 6, position 1 is highlighted.
        if (mNum==(position+5)) {
        	drawable.setColor(Color.parseColor("#8f8f8f"));
        	day.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
        	day.setTextColor(Color.parseColor("#8f8f8f"));
        }

        day.setBackgroundDrawable(drawable);
        return myView;
    }
   
    public int getCount() 
    {
        return nums.length;
    }

    public Object getItem(int position) 
    {
        return nums[position];
    }

    public long getItemId(int position) 
    {
        return position;
    }
    
    /**
     * Changes only the label; highlighting still compares against position+5.
     */
    public void setItem(int position, String value) {
    	nums[position]=value;
    }
    
    /**
     * Takes a position index and converts it to the stored number, unlike the constructor, which
     * takes the number directly: setSelectedDay(1) sets mNum to 6 and redraws the grid.
     */
    public void setSelectedDay(int day) {
    	mNum=day+5;
    	notifyDataSetChanged();
    }
    
}
