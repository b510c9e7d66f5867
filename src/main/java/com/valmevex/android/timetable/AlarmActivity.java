package com.valmevex.android.timetable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Class AlarmActivity
 * 
 * It responsable for managing alarm function
 *
 */

public class AlarmActivity extends Activity{

	/** List of elements of this layout */
	private ImageButton mButtonSave;
	private EditText mEditTitle;
	private EditText mEditDescription;
	private EditText mEditPlace;
	private Button mButtonDate;
	private Button mButtonTime;
	private CheckBox mVibrateCheckBox;
	private Spinner mSpinnerRepeat;
	private ImageButton mButtonCancel;

	/** Variables */
	private int mWeek;
	private int mKeyLesson;
	private int mNumberHours;
	private String mTable;
	
	/** Variables used for interaction with database */
	private MyDatabaseHelper mDatabase;
	
	/** Variables used for retrieve intent */
	private Intent mIntent;
	
	/** Variables which store the stored alarm information */
	private String mAlarmTitle;
	private String mAlarmDate;
	private String mAlarmTime;
	private int mAlarmRepeat;
	private String mAlarmDesc;
	private String mAlarmPlace;
	private int mAlarmVibrate;
	
	private boolean mIs24Hours;
	private boolean mNewEvent;
	
    //unique ID for calendar dialog 
    static final int DATE_DIALOG_ID = 10;
    static final int TIME_DIALOG_ID = 20 ;

    // variables to save user selected date and time 
    private  int mYear, mMonth, mDay, mHour, mMinute;

    // declare the variables to Show/Set the date and time when Time and  Date Picker Dialog first appears
    private DatePickerDialog mDatePickerDialog;

	/**
	 * The callback received when the user "sets" the date in the dialog
	 */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
    		new DatePickerDialog.OnDateSetListener() {
    		public void onDateSet(DatePicker view, 
					  			  int year, 
					  			  int monthOfYear,
    				              int dayOfMonth) {
    			mYear = year;
    			mMonth = monthOfYear;
    			mDay = dayOfMonth;
    			// The month here is the picker's 0-based value, not the 1-based month shown on the
    			// button.
    			mAlarmDate = String.valueOf(mDay) + "/" + String.valueOf(mMonth) + "/" + String.valueOf(mYear);
    			updateDate();
    	}
    };
    
	/**
	 * The callback received when the user "sets" the time in the dialog
	 */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
    		new TimePickerDialog.OnTimeSetListener() {
    		public void onTimeSet(  TimePicker view, 
    				 				int hourOfDay, 
    				 				int minute) {
    			mHour = hourOfDay;
    			mMinute = minute;
    			// Not padded, so 9:05 is held as "9:5".
    			mAlarmTime = String.valueOf(mHour) + ":" + String.valueOf(mMinute);
    			updateTime();
    	}
    };	 

    /**
	 * Function that builds the alarm editing screen
	 */
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retrieve Intent object of this app
		mIntent = getIntent();
		// Check if alarm exist
		mNewEvent = mIntent.getBooleanExtra("alarm_new",true);
		// Retrieve selected activity
		mWeek = mIntent.getIntExtra("week",1);
		mKeyLesson = mIntent.getIntExtra("lesson",-1);
		mNumberHours = mIntent.getIntExtra("number",-1);
		String id;
		if(mWeek == 1){
			mTable = "ALARMTABLETABLENAME";
			// Requires the "number" extra, since its -1 default makes the divisor zero. Example:
			// number 8, lesson 20 gives 20/9*100 + 20%9 = 200 + 2, so id "202".
			id = String.valueOf(mKeyLesson/(mNumberHours+1)*100 + mKeyLesson%(mNumberHours+1));
		}
		else{
			mTable = "ALARMTABLETABLENAME_N";
			// Any week other than 1 uses the second table, and 10000 is added, so the same lesson
			// gets "10202".
			id = String.valueOf(mKeyLesson/(mNumberHours+1)*100 + mKeyLesson%(mNumberHours+1)+10000);
		}
		// Get an instance of database 
		mDatabase = MyDatabaseHelper.getInstance(getApplicationContext());
		// In case that activity was suddenly closed and restore
		if(mIntent.getBooleanExtra("alarm_was_open",false)){
			// String.valueOf turns a missing extra into the text "null". The date and time parsing
			// below would then throw.
			mAlarmTitle = String.valueOf(mIntent.getStringExtra("alarm_title"));
			mAlarmDate = String.valueOf(mIntent.getStringExtra("alarm_date"));
			mAlarmTime = String.valueOf(mIntent.getStringExtra("alarm_time"));
			mAlarmRepeat = mIntent.getIntExtra("alarm_repeat",0);
			mAlarmDesc = String.valueOf(mIntent.getStringExtra("alarm_desc"));
			mAlarmPlace = String.valueOf(mIntent.getStringExtra("alarm_place"));
			mAlarmVibrate = mIntent.getIntExtra("alarm_vibrate",0);
		}
		// Otherwise load the stored alarm from the database
		else
		{	
			mAlarmTitle = mDatabase.getAlarmTitle(mTable, id);
			mAlarmDate = mDatabase.getAlarmDate(mTable, id);
			mAlarmTime = mDatabase.getAlarmTime(mTable, id);
			mAlarmRepeat = mDatabase.getAlarmRepeat(mTable, id);
			mAlarmDesc = mDatabase.getAlarmDesc(mTable, id);
			mAlarmPlace = mDatabase.getAlarmPlace(mTable, id);
			mAlarmVibrate = mDatabase.getAlarmVibrate(mTable, id);
		}
		mIs24Hours = true;
		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.alarm);
		
		// Act in response when user clicked on save button
		mButtonSave = (ImageButton) findViewById(R.id.alarm_button_save);
		
		/** EditText of name */
		mEditTitle = (EditText) findViewById(R.id.alarm_title);
		// The same slot has no-op watchers on each field. Only the second watcher on the title
		// does anything.
		mEditTitle.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, 
		                                  int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, 
		                              int before, int count) {
		    }
		});
	   	// Set listener for hardware enter key
		mEditTitle.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        boolean handled = false;
		        // Consumes Enter, so the hardware key hides the keyboard instead of adding a
		        // newline.
		        if (keyCode == KeyEvent.KEYCODE_ENTER) {
		        	// Hide keyboard
		        	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(mEditTitle.getWindowToken(), 0);
		            handled = true;
		        }
		        return handled;
		    }
		});
		// Disable save button if user didn't write alarm title
		mEditTitle.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after){
		    }
		    // Save is enabled only while the title is non-empty.
		    public void onTextChanged(CharSequence s, int start, int before, int count){
		        if(s.length() == 0)
		        	mButtonSave.setEnabled(false);
		        else
		        	mButtonSave.setEnabled(true);
		    }
		});
		// Set after the watcher is attached, so a stored title enables Save.
		if(!mNewEvent)
			mEditTitle.setText(mAlarmTitle);
			        
		/** EditText of description */
		mEditDescription = (EditText) findViewById(R.id.alarm_desc);
		mEditDescription.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, 
		                                  int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, 
		                              int before, int count) {
		    }
		});
	   	// Set listener for hardware enter key
		mEditDescription.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        boolean handled = false;
		        if (keyCode == KeyEvent.KEYCODE_ENTER) {
		        	// Hide keyboard
		        	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(mEditDescription.getWindowToken(), 0);
		            handled = true;
		        }
		        return handled;
		    }});	
		if(!mNewEvent)
			mEditDescription.setText(mAlarmDesc);

		/** EditText of place */
		mEditPlace = (EditText) findViewById(R.id.alarm_place);
		mEditPlace.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, 
		                                  int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, 
		                              int before, int count) {
		    }
		});
	   	// Set listener for hardware enter key
		mEditPlace.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        boolean handled = false;
		        if (keyCode == KeyEvent.KEYCODE_ENTER) {
		        	// Hide keyboard
		        	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(mEditDescription.getWindowToken(), 0);
		            handled = true;
		        }
		        return handled;
		    }});	
		if(!mNewEvent)
			mEditPlace.setText(mAlarmPlace);
		
	    // get current date 
	    final Calendar c = Calendar.getInstance();
		
		/** EditBox of date */
		mButtonDate = (Button) findViewById(R.id.alarm_start_date);
		mButtonDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);;
			}
		});
		if(!mNewEvent){
			// The stored date is day/month/year with a 1-based month, so month 3 becomes Calendar
			// index 2. A string without three numeric parts throws here.
			String[] tokens = mAlarmDate.split("/"); 
			mDay = Integer.parseInt(tokens[0]);
			mMonth = Integer.parseInt(tokens[1])-1;
			mYear =  Integer.parseInt(tokens[2]);
		}
		else{		
			// New alarms start at the current date and time.
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);
		}
		
		updateDate();
		
		/** EditBox of time */
		mButtonTime = (Button) findViewById(R.id.alarm_start_time);
		
		mButtonTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(TIME_DIALOG_ID);;
			}
		});
		
		if(!mNewEvent){
			// The stored time is hour:minute. Both "9:5" and "09:05" parse.
			String[] tokens = mAlarmTime.split(":"); 
			mHour = Integer.parseInt(tokens[0]);
			mMinute = Integer.parseInt(tokens[1]);
		}
		else{
			mHour = c.get(Calendar.HOUR_OF_DAY);
			mMinute = c.get(Calendar.MINUTE);
		}
		updateTime();

		/** EditBox of repeat */
		mSpinnerRepeat = (Spinner) findViewById(R.id.alarm_spinner_repeat);
        ArrayAdapter<CharSequence> adapterRepeat = ArrayAdapter.createFromResource(
                this, R.array.alarm_spinner_repeat_items, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapterRepeat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        mSpinnerRepeat.setAdapter(adapterRepeat);
        // The stored repeat value is a position in alarm_spinner_repeat_items, so it must be
        // within that array.
        mSpinnerRepeat.setSelection(mAlarmRepeat);
        
        /** CheckBox for vibrator */
        mVibrateCheckBox = (CheckBox) findViewById(R.id.alarm_vibrate_checkbox);
        // New alarms keep the checkbox state from the layout.
        if(!mNewEvent){
	        if(mAlarmVibrate == 0)
	        	mVibrateCheckBox.setChecked(false);
	        else
	        	mVibrateCheckBox.setChecked(true);
        }
        // Act according to users desired action
		mButtonSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Calendar currentTime = Calendar.getInstance();
				Calendar alarmTime = Calendar.getInstance();
				// Month is 0-based and seconds are zeroed, but milliseconds keep the current
				// value. An alarm in the current minute is therefore not after now and is
				// rejected.
				alarmTime.set(mYear, mMonth, mDay, mHour, mMinute, 0);
				if(currentTime.compareTo(alarmTime)<0){
					// Put information from layout to intent
					mIntent.putExtra("alarm_title",String.valueOf(mEditTitle.getText()));
					// Saves the button text rather than mAlarmDate. The button uses a 1-based
					// month, the format the parsing here and in onCreateDialog expects.
					mIntent.putExtra("alarm_date",String.valueOf(mButtonDate.getText()));
					// Saved as the padded button text, for example "09:05".
					mIntent.putExtra("alarm_time",String.valueOf(mButtonTime.getText()));
					mIntent.putExtra("alarm_repeat",mSpinnerRepeat.getSelectedItemPosition());
					mIntent.putExtra("alarm_desc",String.valueOf(mEditDescription.getText()));
					mIntent.putExtra("alarm_place",String.valueOf(mEditPlace.getText()));
					if(mVibrateCheckBox.isChecked())
						mIntent.putExtra("alarm_vibrate",1);
					else
						mIntent.putExtra("alarm_vibrate",0);
					// Return result to calling activity
					setResult(RESULT_OK, mIntent);
					finish();
				}else
					TimeTableUtility.showCustomToast(AlarmActivity.this, getResources().getString(R.string.alarm_wrong_time), true);
			}
		});
		// Covers the case where no title was set, because the watcher has not fired.
		if(mEditTitle.getText().length() == 0)
    		mButtonSave.setEnabled(false);
		// set button actions
        mButtonCancel = (ImageButton) findViewById(R.id.alarm_button_back);
		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Return result to calling activity
				setResult(RESULT_CANCELED,mIntent);
				finish();
			}
		});

	}

	/** Action implementation for date and time pickers */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // showDialog creates each dialog only once, so this parse happens on the first open. Later
        // opens reuse the dialog with its last picked values.
        case DATE_DIALOG_ID:
        	if(!mNewEvent){
    			String[] tokens = mAlarmDate.split("/"); 
    			mYear = Integer.parseInt(tokens[2]);
    			mMonth = Integer.parseInt(tokens[1])-1;
    			mDay = Integer.parseInt(tokens[0]);
    		}
            mDatePickerDialog =  new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
           return mDatePickerDialog;
        case TIME_DIALOG_ID:
        	if(!mNewEvent){
    			String[] tokens = mAlarmTime.split(":"); 
    			mHour = Integer.parseInt(tokens[0]);
    			mMinute = Integer.parseInt(tokens[1]);
    		}
            return new TimePickerDialog(this, mTimeSetListener, mHour, mMinute,  mIs24Hours);
        }
        // Unknown ids produce no dialog.
        return null;
    }
    
    /**
     * Function that updates the date in the TextView
     */
    private void updateDate() {
        // Adds 1 to turn the 0-based Calendar month into the shown month.
        mButtonDate.setText(
            new StringBuilder()
                    .append(mDay).append("/")
                    .append(mMonth + 1).append("/")
                    .append(mYear).append(""));
    }
    /** Updates the time in the TextView */
    private void updateTime() {
        mButtonTime.setText(
            new StringBuilder()
                    .append(pad(mHour)).append(":")
                    .append(pad(mMinute)));
    }
    /** Padding for text view */
    private static String pad(int c) {
        // Meant for 0..59. For example 7 gives "07", 12 gives "12", and -5 gives "0-5".
        return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// Consumes the down event so the default Back handling never finishes the activity.
		// onKeyUp does that instead.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, msg);
		}
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		// Back always returns RESULT_CANCELED with the original intent, the same as the cancel
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Return result to calling activity
			onBack();
			return true;
		}
		else
		{
			return super.onKeyUp(keyCode, msg);
		}
	}
	/**
	 * Returns result as calling activity
	 */
	public void onBack()
	{
		// Return result to calling activity
		setResult(RESULT_CANCELED,mIntent);
		finish();
	}
	/** What is needed to be done when activity paused */
	@Override
	public void onPause()
	{
		super.onPause();
		// Set custom animation between activities
		overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
		// Set locale again in case that user closed suddenly this activity
		TimeTableUtility.setSharedLocale(this);
	}
}
