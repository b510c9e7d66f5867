/*
 * Builds and immediately shows a dialog where the user ticks whether lesson hours have a fixed
 * length and picks that length in minutes on a number picker. The constructor adds Ok and Cancel
 * buttons that only record which one was pressed in mChoise. It then chooses a plain or custom
 * title, shows the dialog, and looks up the checkbox, label, picker and minutes label inside it.
 * Checking or unchecking the box, by the user or through setChecked, rewrites the title suffix,
 * enables or disables the picker and shows or hides the minutes label. Callers read getChoise,
 * isChecked and getFixedMinute once the dialog has closed.
 */
package com.valmevex.android.timetable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class HoursFixedDialog extends AlertDialog
{
    /**
     * Stays 2 unless a button click overwrites it, so any dismissal without a button reads as 2
     * through getChoise.
     */
    private int        mChoise = 2; // 0 - button Ok; 1 - button Cancel; 2 Dialog was called from system
    private CheckBox   mFixedCheckBox;
    private TextView   mCheckText;
    private MyNumberPicker mNumberPicker;
    private TextView   mMinutes;
	private Context    mContext;
	private TextView   mTitle;
	/**
	 * Parsed from the string resource screen_dialog_default_button_size. Zero selects the standard
	 * AlertDialog title; any other value selects the inflated custom title held in mTitle.
	 */
	private int        mIsTablet;

    /**
     * Constructor of HoursFixedDialog
     *
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     */
	public HoursFixedDialog(final Context context)
	{
		super(context);
        mContext  = context;
		// Add action buttons
		setButton(context.getText(R.string.hours_fixed_dialog_ok_button),
                  new DialogInterface.OnClickListener()
                  {
                         public void onClick(final DialogInterface dialog, 
                	                          final int id)
                         {
                             // AlertDialog buttons dismiss the dialog after this listener runs, so
                             // the value is read later through getChoise.
                             mChoise = 0;
                         }
                  });

		setButton2(context.getText(R.string.hours_fixed_dialog_cancel_button),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, 
                	                    final int id)
                    {
                        mChoise = 1;
                    }
                   });
		
		// Inflate the dialog content
        final LayoutInflater inflater = (LayoutInflater) context.
    			                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final  View view = inflater.inflate(R.layout.hours_fixed_dialog,null);
		// Integer.valueOf throws NumberFormatException if the resource text is not a plain
		// integer.
		mIsTablet = Integer.valueOf(context.
				getResources().getString(R.string.screen_dialog_default_button_size)).intValue();
		 if (mIsTablet == 0)
		 {
			 setIcon(0);
			 setTitle(context.getText(R.string.hours_fixed_dialog_title));
         } else
         {
 			final View title = inflater.inflate(R.layout.hours_fixed_dialog_title,null);
 			setCustomTitle(title);
 			// mTitle is assigned only in this branch, so every later use of mTitle sits behind an
 			// mIsTablet != 0 test.
 			mTitle = (TextView) title.findViewById(R.id.hours_fixed_check_text_title); 
 			mTitle.setText(context.getText(R.string.hours_fixed_dialog_title));
 			
 		 }
		setView(view);
		// Show the dialog so that its buttons and views exist
        show();
		final Button buttonPosButton = getButton(DialogInterface.BUTTON_POSITIVE);
        final Button buttonNegButton = getButton(DialogInterface.BUTTON_NEGATIVE);
    	// Same resource as mIsTablet, read again as a text size in sp; zero keeps the theme's
    	// default button text size.
    	final int buttonTextSize = Integer.valueOf(context.getResources().
    			                getString(R.string.screen_dialog_default_button_size)); 
        if (buttonTextSize != 0)
        {
        	buttonPosButton.setTextSize(buttonTextSize); 
        	buttonNegButton.setTextSize(buttonTextSize); 
        }
        mFixedCheckBox = (CheckBox) findViewById(R.id.hours_fixed_checked); 
        // The listener is attached before mNumberPicker and mMinutes are looked up, but it only
        // runs on a later check change, by which time the constructor has set both.
        mFixedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    	// Unchecked means variable hours: the title gets the variable suffix, the
                    	// picker is disabled and the minutes label is hidden but still keeps its
                    	// space, because it is INVISIBLE rather than GONE.
                    	if (!isChecked) {
                    		if (mIsTablet == 0) setTitle(mContext.getText(R.string.hours_fixed_dialog_title) +
                    	                " " + mContext.getText(R.string.hours_fixed_dialog_title_variable));
                    		else mTitle.setText(mContext.getText(R.string.hours_fixed_dialog_title) +
            	                " " + mContext.getText(R.string.hours_fixed_dialog_title_variable));
                    		mNumberPicker.setEnabled(false);
                    		mMinutes.setVisibility(View.INVISIBLE);
                    	}
                    	else {
                    		if (mIsTablet == 0) setTitle(mContext.getText(R.string.hours_fixed_dialog_title) +
                    		        " " + mContext.getText(R.string.hours_fixed_dialog_title_fixed));
                    		else mTitle.setText(mContext.getText(R.string.hours_fixed_dialog_title) +
                		    		        " " + mContext.getText(R.string.hours_fixed_dialog_title_fixed));
                    		mNumberPicker.setEnabled(true);
                    		mMinutes.setVisibility(View.VISIBLE);
                    	}
                   }});
        mCheckText = (TextView) findViewById(R.id.hours_fixed_check_text); 
		mCheckText.setText(mContext.getResources().
				                                       getString(R.string.hours_fixed_dialog_checked_text));
        mNumberPicker = (MyNumberPicker) findViewById(R.id.hours_fixed_picker); 
        mMinutes = (TextView) findViewById(R.id.hours_fixed_minutes); 

	}
	
    /**
     * Get choise of action buttons
     *
     * @return  0 - Oк, 1 - Cancel, 2 - User press Back or other key
     */
	public int getChoise()
	{
		return mChoise;
	}

    /**
     * Set check mark of checkBox
     *
     * @param checked  true - mark is set, false - no mark
     */
	public void setChecked(final boolean checked)
	{
		// CompoundButton fires its listener only when the state actually changes, so the block
		// below repeats the title and picker update for the case where the box already had the
		// requested state.
		mFixedCheckBox.setChecked(checked);
		if (!checked) {
    		if (mIsTablet == 0) setTitle(mContext.getText(R.string.hours_fixed_dialog_title) +
    	                " " + mContext.getText(R.string.hours_fixed_dialog_title_variable));
    		else mTitle.setText(mContext.getText(R.string.hours_fixed_dialog_title) +
    				             " " + mContext.getText(R.string.hours_fixed_dialog_title_variable));
    		mNumberPicker.setEnabled(false);
    		mMinutes.setVisibility(View.INVISIBLE);
    	}
    	else {
    		if (mIsTablet == 0)  setTitle(mContext.getText(R.string.hours_fixed_dialog_title) +
    		        " " + mContext.getText(R.string.hours_fixed_dialog_title_fixed));
    		else mTitle.setText(mContext.getText(R.string.hours_fixed_dialog_title) +
    				             " " + mContext.getText(R.string.hours_fixed_dialog_title_fixed));
    		mNumberPicker.setEnabled(true);
    		mMinutes.setVisibility(View.VISIBLE);
    	}
	}

    /**
     * Get status of check mark. Check mark is set for fixed time.
     *
     * @return - true - mark of checkBox is set, false - mark is not set
     */
	public boolean isChecked()
	{
		return mFixedCheckBox.isChecked();
	}

    /**
     * Set hours duration in minutes
     *
     * @param minute - hours duration in minutes
     */
	public void setFixedMinute(final int minute)
	{
		 mNumberPicker.setValue(minute);
	}


    /**
     * Get hours value in minutes as fixed lesson duration
     *
     */
	public int getFixedMinute()
	{
		// Returns the picker value whether or not the box is checked; isChecked tells whether that
		// value applies.
		return mNumberPicker.getValue();
	}
}
