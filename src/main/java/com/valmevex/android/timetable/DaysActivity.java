/*
 * Edits which weekday a week starts on, how many days it shows and the name of each day, for week
 * 1 or for the other week chosen by the "week" extra. The top grid lists the day names in display
 * order: a tap moves the start day, and a long press opens DaysEditDialog, whose saved text is
 * written to that week's day-name table. The second grid picks the number of days. The start day
 * and day count are held in fields and reach shared preferences only through the save button,
 * which also returns two change flags.
 */
package com.valmevex.android.timetable;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

public class DaysActivity extends FragmentActivity
{
	private static final int DIALOG_UPDATE_DAY = 1;
	
	private DaysGridAdapter mDaysGridAdapter;
	private NumGridAdapter mNumGridAdapter;
	private ImageButton mButtonSave;
	private SharedPreferences mPreferences;
	private int mBgrColor;
	private GridView mDaysFirstGrid;
	private GridView mDaysNumGrid;
	/**
	 * Set when the day count changes or a day name is saved, and returned under
	 * "preferences_days_changed".
	 */
	private boolean mChanged = false;
	/**
	 * Set when the start day is moved, and returned under "key_days_number_changed".
	 */
	private boolean mDaysChanged = false;
	private int mActiveDay = -1;
	private MyDatabaseHelper mDatabase;
	private String mActiveTable;
	private int mWeek;
	private DaysEditDialog mDaysDialog = null;

	private int mFirstDayInWeek = 0;
	private int mDaysNum;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mDatabase = MyDatabaseHelper.getInstance(getApplicationContext());

		Intent myIntent = getIntent();
		mBgrColor = myIntent.getIntExtra("hour_color", 0xFFFFFFFF);
		mWeek = myIntent.getIntExtra("week", 1);
		mPreferences = getSharedPreferences("timetable_preferences", MODE_PRIVATE);
		
		// Both weeks share one start-day preference, while each week has its own day-count key
		// with a default of 5.
		mFirstDayInWeek = mPreferences.getInt("preferencies_first_day", 0);
		if (mWeek == 1) {
			mActiveTable = "DAYSNAMES";
			mDaysNum = mPreferences.getInt("preferences_number_of_days", 5);
		} else {
			mActiveTable = "DAYSNAMES_N";
			mDaysNum = mPreferences.getInt("preferences_number_of_days_n", 5);
		}
		
		setContentView(R.layout.days);
		
		mDaysGridAdapter = new DaysGridAdapter(getApplicationContext(), mFirstDayInWeek, mDaysNum, mDatabase, mWeek);
		mDaysGridAdapter.changeBackground(mBgrColor);
		
		mDaysFirstGrid = (GridView) findViewById(R.id.days_first_grid);
		mDaysFirstGrid.setAdapter(mDaysGridAdapter);
		mDaysFirstGrid.setNumColumns(7);
		mDaysFirstGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// Position 0 is already the first day. Position p moves the start p days on and
				// wraps once past 6; for example, start 5 and position 3 give 8, which becomes 1.
				if (position != 0)
				{
					mFirstDayInWeek += position;
					if (mFirstDayInWeek > 6) {
						mFirstDayInWeek -= 7;
					}
					mDaysChanged = true;
					mDaysGridAdapter.refreshDays(mFirstDayInWeek);
				}
				
			}
		});
		
		mDaysFirstGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
			{
				mActiveDay = position;
				// showDialog must run first, because on first use it calls onCreateDialog, which
				// creates the mDaysDialog that setEdit then fills.
				showDialog(DIALOG_UPDATE_DAY);
				mDaysDialog.setEdit((String)mDaysGridAdapter.getItemName(position));
				
				return true;
			}
		});
		
		mDaysFirstGrid.setOnTouchListener(TimeTableUtility.getSamsungListener());
		
		mNumGridAdapter = new NumGridAdapter(getApplicationContext(), mDaysNum);
		mDaysNumGrid = (GridView) findViewById(R.id.days_num_grid);
		mDaysNumGrid.setAdapter(mNumGridAdapter);
	
		mDaysNumGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				mNumGridAdapter.setSelectedDay(position);
				// The count grid starts at five days, so position 0 means 5, position 1 means 6,
				// and so on.
				mDaysNum = position + 5;
				mChanged = true;
				mDaysGridAdapter.refreshNumberOfDays(mDaysNum);
			}
		});
		
		mButtonSave = (ImageButton) findViewById(R.id.days_button_back);
		mButtonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The count and the start day are committed in separate edits, so they are saved
				// by two separate writes.
				if (mWeek == 1) {
					mPreferences.edit().putInt("preferences_number_of_days", mDaysNum).commit();
				} else {
					mPreferences.edit().putInt("preferences_number_of_days_n", mDaysNum).commit();
				}
				
				mPreferences.edit().putInt("preferencies_first_day", mFirstDayInWeek).commit();
				
				Intent i = new Intent();
				i.putExtra("preferences_days_changed", mChanged);
				i.putExtra("key_days_number_changed", mDaysChanged);
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}
	
	public void onPause() 
	{
		super.onPause();	
		overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
		TimeTableUtility.setSharedLocale(this);
	}
	
	/**
	 * The back key is consumed on key down and handled on key up. There, onBack finishes with
	 * RESULT_OK and no extras, without writing the preferences, so any unsaved count or start-day
	 * changes are dropped.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
    
	public void onBack() {
		Intent i = new Intent();
		setResult(RESULT_OK, i);
        finish();
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
		case DIALOG_UPDATE_DAY:
			mDaysDialog = new DaysEditDialog(this, R.style.AppCompatAlertDialogStyle);
			mDaysDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					DaysEditDialog myDialog = (DaysEditDialog)dialog;
					// choice 0 means the edit was saved
					if (myDialog.getChoise() == 0) {
						mChanged = true;
						// Maps the grid position back to the stored day: add the start day, wrap
						// at 7, then shift to a 1-based id. For example, position 2 with start day
						// 6 gives (8 % 7) + 1 = 2.
						int activeDayInDb = ((mActiveDay + mFirstDayInWeek) % 7) + 1;
						mDatabase.updateDayName(mActiveTable, activeDayInDb, myDialog.getEdit());
						mDaysGridAdapter.refreshNames();
						myDialog.reset();
						// Removing the dialog makes the next long press build a fresh one through
						// onCreateDialog.
						removeDialog(DIALOG_UPDATE_DAY);
					} else {
						myDialog.reset();
						removeDialog(DIALOG_UPDATE_DAY);
					}
				}
			});
			dialog = mDaysDialog;
			break;
		}
		return dialog;
	}
}
