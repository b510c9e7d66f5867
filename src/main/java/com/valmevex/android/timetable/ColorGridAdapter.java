/*
 * Feeds a grid of round colour swatches from an array of colour strings. Each swatch is a 48 dp
 * oval with a 1 dp border, and the border is darker for the one position set by setSelectedColor.
 * Sizes in dp become pixels through a density scale that is worked out once and then cached.
 */
package com.valmevex.android.timetable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class ColorGridAdapter extends BaseAdapter {
		
    private Context mContext;
    private String[] mColors;
    /**
     * The value -1 means nothing is selected, so every swatch gets the light border until
     * setSelectedColor is called.
     */
    private int mSelectedColor = -1;
    
    public ColorGridAdapter(Context c, String[] items) {
    	mContext = c;
    	mColors = items;
    }
    
    private float scale = 0;
    
    /**
     * A scale of 0 means it is not yet computed. The scale is dots per inch over 160, so 480 dpi
     * gives 3.0 and 48 dp becomes 144 pixels.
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

    public View getView(int position, View convertView, ViewGroup parent) {
        
    	LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new item view; convertView is not used.
        View myView = vi.inflate(R.layout.color_item_circle, null);
        View img = myView.findViewById(R.id.color_item_circle);
        GradientDrawable drawable = new GradientDrawable();
        
        drawable.setColor(Color.parseColor(mColors[position]));
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setSize((int)dpToPx(48), (int)dpToPx(48));
        
    	if (mSelectedColor == position) {
    		drawable.setStroke((int)dpToPx(1), mContext.getResources().getColor(R.color.gray_dark));
    	} else {
    		drawable.setStroke((int)dpToPx(1), mContext.getResources().getColor(R.color.gray_light));
    	}

        
        img.setBackgroundDrawable(drawable);
        
        return myView;
    }

    public int getCount() {
        return mColors.length;
    }

    public Object getItem(int position) {
        return mColors[position];
    }

    public long getItemId(int position) {
        return position;
    }
    
    public void setItem(int position, String value) {
    	mColors[position] = value;
    }
    
    public void setSelectedColor(int selected) {
    	mSelectedColor = selected;
    }
    
    /**
     * Returns the index of the first string whose parsed value equals color, or 0 when none does,
     * which looks the same as a match at index 0.
     */
    public long getColorPosition(int color) {
    	
    	for (int i=0; i<mColors.length; i++) {
    		if (color == Color.parseColor(mColors[i])) {
    			return i;
    		}
    	}
    	
    	return 0;
    }

}
