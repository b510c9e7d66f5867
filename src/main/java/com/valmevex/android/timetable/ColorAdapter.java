/*
 * Feeds a Gallery with colour swatches built from colour strings. Each item is a new ImageView
 * filled with a one-colour gradient, sized from the screen and two divisor strings, and given the
 * gallery's themed item background. setItem replaces a string in place, and getColorPosition
 * searches the strings by their parsed colour value.
 */
package com.valmevex.android.timetable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class ColorAdapter extends BaseAdapter {
    int mGalleryItemBackground;
    private Context mContext;
    private String[] mColors;
    
    public ColorAdapter(Context c, String[] items) {
    	mColors = items; 
    	mContext = c;
    	
    	TypedArray attr = mContext.obtainStyledAttributes(R.styleable.HourColorGallery);
        // Reads the first attribute of the HourColorGallery styleable, keeping 0 if the theme does
        // not set it, then recycles the array as TypedArray requires.
        mGalleryItemBackground = attr.getResourceId(0, 0);
        attr.recycle();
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

    /**
     * A linear search over the parsed values returns the first match. A colour missing from the
     * list also returns 0, so it looks the same as a match at the first entry.
     */
    public long getColorPosition(int color) {
    	
    	for (int i=0; i<mColors.length; i++) {
    		if (color == Color.parseColor(mColors[i])) {
    			return i;
    		}
    	}
    	
    	return 0;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        
    	ImageView imageView = new ImageView(mContext);
    	// A gradient from a colour to itself draws a solid fill; Color.parseColor throws
    	// IllegalArgumentException on a string it cannot parse.
    	int colors[] = {Color.parseColor(mColors[position]), Color.parseColor(mColors[position]) };                
    	GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

    	WindowManager windowM = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
    	Display display = windowM.getDefaultDisplay();

    	
    	imageView.setImageDrawable(drawable);
    	
    	// The divisors are string resources parsed as floats. For example, a 1080-pixel width with
    	// w set to 6 gives a 180-pixel item; a non-numeric string throws NumberFormatException.
    	float w = Float.valueOf(mContext.getResources().getString(R.string.screen_color_adapter_w)).floatValue();
    	float h = Float.valueOf(mContext.getResources().getString(R.string.screen_color_adapter_h)).floatValue();
		 
    	imageView.setLayoutParams(new Gallery.LayoutParams((int)(display.getWidth()/w),(int)(display.getHeight()/h)));
    	imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    	imageView.setBackgroundResource(mGalleryItemBackground);

        return imageView;
    }


}
