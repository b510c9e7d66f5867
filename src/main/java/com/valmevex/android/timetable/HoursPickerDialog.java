package com.valmevex.android.timetable;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

/**
 * Dialog with two 24-hour pickers for a lesson's start and end. The title shows the range. Without
 * a fixed duration the end is kept no earlier than the start. With a fixed duration, moving one
 * picker moves the other by mHourDuration minutes.
 */
public class HoursPickerDialog extends AlertDialog implements DialogInterface.OnClickListener, 
                                                              TimePicker.OnTimeChangedListener
{
    private final TimePicker        mTimePicker1;
    private final TimePicker        mTimePicker2;
    private final OnTimeSetListener mCallback;
    private boolean                 mFixedHour  = false;  // Hour is fixed
    private int                     mHourDuration = 90;   // Hour value in minutes
    /**
     * Guards the coupling code in onTimeChanged. It is false while that code moves the pickers
     * itself, so changes it causes are not handled again as user input.
     */
    private boolean                 mCanChange = true;
    private int                     mMaxMinFirst = 0;     // Максимальное остаточное значение минут в часах начала (времени окончания для mTimePicker1)
    private int                     mMaxHourFirst = 0;    // Максимальное остаточное значение часов - начало (время окончания для mTimePicker1)
    private int                     mMinMinSecond  = 0;   // Минимальное остаточное значение минут в часах окончания (времени начала для mTimePicker2)
    private int                     mMinHourSecond = 0;   // Минимальное остаточное значение часов - окончания (время начала для mTimePicker2)

    public interface OnTimeSetListener
    {
    	/**
    	 * Called when the user is done setting a new time for two TimePicker and the dialog is closing.
    	 * @param hourOfDay1 - hours, first parameter for TimePicker
    	 * @param minute1   - minutes, first parameter for TimePicker
    	 * @param hourOfDay2 - hours, second parameter for TimePicker
    	 * @param minute2    - minutes, second parameter for TimePicker
    	 */
        void onTimeSet(int hourOfDay1, int minute1, int hourOfDay2, int minute2);
    }
        
	boolean    mIs24HourView = true;
	int        mInitialHourOfDay1;
	int 	   mInitialMinute1;
	int        mInitialHourOfDay2;
	int 	   mInitialMinute2;
	
	private static final String IS_24_HOUR  = "is24hour";
	private static final String HOUR1       = "hour1";
	private static final String HOUR2		= "hour2";
	private static final String MINUTE1     = "minute1";
	private static final String MINUTE2     = "minute2";
	
    /**
     * Constructor of HoursPickerDialog
     *
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     */
	public HoursPickerDialog(final Context context,  final OnTimeSetListener callBack,
            								     final int hourOfDay1, final int minutOfHour1,
            								     final int hourOfDay2, final int minutOfHour2,
            								     final boolean is24HourView) 
	{
		super(context,R.style.AppCompatAlertDialogStyle);
        mCallback        = callBack;
        mInitialHourOfDay1  = hourOfDay1;
        mInitialMinute1      = minutOfHour1;
        mInitialHourOfDay2  = hourOfDay2;
        mInitialMinute2      = minutOfHour2;
        mIs24HourView    = is24HourView;
        // Uses only the passed values, because the pickers do not exist yet at this point.
        updateTitle(mInitialHourOfDay1,  mInitialMinute1, mInitialHourOfDay2, mInitialMinute2);
        
        setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.button_set),
        		  new DialogInterface.OnClickListener() 
        		  {
	                 public void onClick(final DialogInterface dialog, final int id) 
	                 {
	                   	if (mCallback != null) 
	                		{
	                    		// clearFocus makes a value still being typed into a picker field
	                    		// get committed before it is read.
	                    		mTimePicker1.clearFocus();
	                    		mTimePicker2.clearFocus();
	                			mCallback.onTimeSet(mTimePicker1.getCurrentHour(), mTimePicker1
	        				                   .getCurrentMinute(), mTimePicker2.getCurrentHour(), 
	        				                   mTimePicker2.getCurrentMinute());
	                    }
	                 }});
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.button_cancel),
        		  new DialogInterface.OnClickListener() 
        		  {
	                 public void onClick(final DialogInterface dialog, final int id)
	                 {
	                 }});
        final LayoutInflater inflater = (LayoutInflater) context.
			                                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final  View view = inflater.inflate(R.layout.hours_picker_dialog,null);
        
		setView(view);
        show();
        mTimePicker1 = (TimePicker) view.findViewById(R.id.timePicker1);
        mTimePicker2 = (TimePicker) view.findViewById(R.id.timePicker2);
        mTimePicker1.setIs24HourView(true);
        mTimePicker2.setIs24HourView(true);
        // Each picker's values are set before its own listener is attached, so the initial times
        // are shown unadjusted.
        mTimePicker1.setCurrentHour(mInitialHourOfDay1);
        mTimePicker1.setCurrentMinute(mInitialMinute1);
        mTimePicker1.setOnTimeChangedListener(this);
        // onTimeChanged tells the pickers apart by these tags, so the strings must match the ones
        // tested there.
        mTimePicker1.setTag(new String("picker1"));
        mTimePicker2.setCurrentHour(mInitialHourOfDay2);
        mTimePicker2.setCurrentMinute(mInitialMinute2);
        mTimePicker2.setOnTimeChangedListener(this);
        mTimePicker2.setTag(new String("picker2"));
	}

	/**
	 * Handle click event of button Set
	 *
	 */
	@Override
    public void onClick(final DialogInterface dialog, final int which) {
     	// Same commit-and-report as the Set button listener. Nothing happens when no callback was
     	// given.
     	if (mCallback != null) 
    	{
    		mTimePicker1.clearFocus();
    		mTimePicker2.clearFocus();
			mCallback.onTimeSet(mTimePicker1.getCurrentHour(), mTimePicker1
				                   .getCurrentMinute(), mTimePicker2.getCurrentHour(), 
				                   mTimePicker2.getCurrentMinute());
        }			
    }
	
	/**
	 * Handle change time event for picker1 and picker2.
	 *  The end time is kept not earlier than the start time; with fixed hours
	 *  the other picker follows the lesson duration.
	 * @param view Time picker wich changed
	 * @param hourOfDay New value for hour part of TimePicker
	 * @param minute    New value for minute part of TimePicker
	 */
	@Override
	public void onTimeChanged(final TimePicker view, final int hourOfDay, final int minute) {
		final String viewTag = (String)(view.getTag());
		
		if ("picker1".equals(viewTag)) {
			updateTitle(hourOfDay, minute, mTimePicker2.getCurrentHour(), mTimePicker2.getCurrentMinute());
		}
	   else if ("picker2".equals(viewTag)) 
	    	 updateTitle(mTimePicker1.getCurrentHour(), mTimePicker1.getCurrentMinute(), hourOfDay, minute);
		if (mFixedHour) {
			if ((view == mTimePicker1) && mCanChange)
			{
			    mCanChange = false;
			    // The start is at or past the latest allowed start, so the start is clamped there
			    // and the end is set to 23:59. Example: a 90-minute duration gives a latest start
			    // of 22:29.
			    if ((mMaxHourFirst < mTimePicker1.getCurrentHour().intValue()) || 
			    		((mMaxHourFirst == mTimePicker1.getCurrentHour().intValue()) && 
			    				(mMaxMinFirst <= mTimePicker1.getCurrentMinute().intValue())))
			    {
			       mTimePicker1.setCurrentHour(mMaxHourFirst);
			       mTimePicker1.setCurrentMinute(mMaxMinFirst);
			       mTimePicker2.setCurrentHour(23);
			       mTimePicker2.setCurrentMinute(59);
			    }
			    else
			    {
				  // End = start + duration, with the minute carry going into the hour. Example:
				  // 8:45 with 90 minutes gives (45+90)%60 = 15 and 135/60 + 8 = 10, so 10:15.
				  mTimePicker2.setCurrentMinute((mHourDuration + mTimePicker1.getCurrentMinute()) % 60);
			      mTimePicker2.setCurrentHour((mHourDuration + mTimePicker1.getCurrentMinute()) / 60 + mTimePicker1.getCurrentHour());
			    }
			    mCanChange = true;
		   }
		   else if ((view.getCurrentMinute() == mTimePicker2.getCurrentMinute()) && mCanChange)
		   {
			    mCanChange = false;
			    // The end is at or before the earliest possible end (the duration counted from
			    // 0:00), so the range is pinned to 0:00 through that end.
			    if ((mMinHourSecond > mTimePicker2.getCurrentHour().intValue()) || 
			    		((mMinHourSecond == mTimePicker2.getCurrentHour().intValue()) && 
			    				(mMinMinSecond >= mTimePicker2.getCurrentMinute().intValue())))
			    {
			       mTimePicker1.setCurrentHour(0);
			       mTimePicker1.setCurrentMinute(0);
			       mTimePicker2.setCurrentHour(mMinHourSecond);
			       mTimePicker2.setCurrentMinute(mMinMinSecond);
			    }
			    else
			    {
			    	// Start = end − duration, borrowing an hour when the minutes go negative.
			    	// Example: 10:15 with 90 minutes gives 15−30 = −15, which becomes 45 with a
			    	// borrowed hour, so 10−2 = 8 and the start is 8:45.
			    	int fMinute = mTimePicker2.getCurrentMinute().intValue() - mHourDuration % 60;
			    	int fHour   = mHourDuration / 60;
			    	if (fMinute < 0) {
			    		fMinute += 60;
			    	    ++fHour;
			    	}
				    mTimePicker1.setCurrentMinute(fMinute);
			        mTimePicker1.setCurrentHour(mTimePicker2.getCurrentHour().intValue() - fHour);
			    }
			    mCanChange = true;
		   }
		}
		else {
			// Without a fixed duration, a start hour later than the end hour pulls the end up to
			// the start.
			if (mTimePicker1.getCurrentHour().intValue() > mTimePicker2.getCurrentHour().intValue()) {
				mTimePicker2.setCurrentHour(mTimePicker1.getCurrentHour());
				mTimePicker2.setCurrentMinute(mTimePicker1.getCurrentMinute());
			}
			if ((mTimePicker1.getCurrentHour() == mTimePicker2.getCurrentHour()) &&
					(mTimePicker1.getCurrentMinute().intValue() > mTimePicker2.getCurrentMinute().intValue())) {
	              mTimePicker2.setCurrentMinute(mTimePicker1.getCurrentMinute());
			}
		}
	}

   /**
    * Update value of TimePicker in time dialog
    *
    * @param hourOfDay1 - hour value of first TimePicker to update (set) if reload screen (orientation changed)
    * @param minutOfHour1 - minute value of first TimePicker to update (set) if reload screen (orientation changed)
    * @param hourOfDay2 - hour value of second TimePicker to update (set) if reload screen (orientation changed)
    * @param minutOfHour2 - minute value of second TimePicker to update (set) if reload screen (orientation changed)
    */
	public void updateTime(final int hourOfDay1, final int minutOfHour1, final int hourOfDay2, final int minutOfHour2) {
	    mTimePicker1.setCurrentHour(hourOfDay1);
	    mTimePicker1.setCurrentMinute(minutOfHour1);
	    mTimePicker2.setCurrentHour(hourOfDay2);
	    mTimePicker2.setCurrentMinute(minutOfHour2);
	}

	/**
	 * Update title of the hours dialog
	 *
	 * @param hourOfDay1 - hour value in start TimePicker
	 * @param minute1  - minute value in start TimePicker
	 * @param hourOfDay2 - hour value in end TimePicker
	 * @param minute2  - minute value in end TimePicker
	 */
	public void updateTitle(final int hourOfDay1, final int minute1, final int hourOfDay2, final int minute2)
	{
			 setTitle(TimeTableUtility.getHours(hourOfDay1, minute1, hourOfDay2, minute2));
	}


	/**
	 * Set parameter of fixed hours tiem for time picker
	 * @param fixedHour  true - hours have fixed duration
	 * @param hourDuration - duration of lesson in minutes
	 */
	public void setFixedHour(final boolean fixedHour, final int  hourDuration)
	{
		mFixedHour = fixedHour;
		mHourDuration = hourDuration;
		// Calculate the hours picker 1 minutes/hours value
	    mMaxMinFirst = 60 - (hourDuration % 60);
	    if (mMaxMinFirst == 60) {
	        mMaxMinFirst = 0;
	        mMaxHourFirst = 24 - (hourDuration / 60);
	    }
	    else {
	        mMaxHourFirst = 24 - (hourDuration / 60) - 1;
	    }
	    // Step back one minute so that the latest start plus the duration ends at 23:59, not
	    // 24:00. Example: 90 minutes gives 22:29, and 120 minutes gives 21:59.
	    if (mMaxMinFirst == 0) {
	        mMaxMinFirst = 59;
	        mMaxHourFirst -= 1;
	    }
	    else {
	        mMaxMinFirst -= 1;
	    }
	    // The earliest end is the duration itself counted from 0:00. Example: 90 minutes gives
	    // 1:30.
	    mMinMinSecond = hourDuration % 60;
	    mMinHourSecond = hourDuration / 60; 
	}
	
	/**
     * Called when the activity is being stopped 
     *
     * @return - {@link Bundle} in which the dialog's state is saved. 
     */
    @Override
    public Bundle onSaveInstanceState() {
        final Bundle state = super.onSaveInstanceState();
        state.putInt(HOUR1, mTimePicker1.getCurrentHour());
        state.putInt(MINUTE1, mTimePicker1.getCurrentMinute());
        state.putInt(HOUR2, mTimePicker2.getCurrentHour());
        state.putInt(MINUTE2, mTimePicker2.getCurrentMinute());
        state.putBoolean(IS_24_HOUR, true);
        
        return state;
    }

    /**
     * Called when user return to activity (screen) 
     *
     * @param savedInstanceState the saved instance state containing the TimePickerDialog's state
     */
    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Keys must match those written in onSaveInstanceState. A missing key reads as 0.
        final int hour = savedInstanceState.getInt(HOUR1);
        final int minute = savedInstanceState.getInt(MINUTE1);
        
        mTimePicker1.setCurrentHour(hour);
        mTimePicker1.setCurrentMinute(minute);
        mTimePicker2.setCurrentHour(savedInstanceState.getInt(HOUR2));
        mTimePicker2.setCurrentMinute(savedInstanceState.getInt(MINUTE2));
        mTimePicker1.setIs24HourView(true);
        // Set the on-time-changed listener again
        mTimePicker1.setOnTimeChangedListener(this);  
    }

}
