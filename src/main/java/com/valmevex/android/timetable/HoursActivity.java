/*
 * Lets the user edit the lesson hours of one timetable week. The screen has a row of lesson names
 * (grid 1), a row of start and end times (grid 2), a seek bar that sets how many lessons are
 * shown, and a color gallery for the cell background. Settings come from the launching Intent and
 * shared preferences, and the adapters read the rows from the database. After each edit the
 * database is written first, and then the affected adapter is closed, rebuilt and set again. A
 * time change that overlaps a neighbour opens a confirmation dialog, which shifts the earlier or
 * later lessons by the same offset before saving. Grids, adapters, count and color are static so
 * the static updateHoursGrid methods can reach them, and Save returns the count and color to the
 * caller.
 */
package com.valmevex.android.timetable;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * HoursActivity class for setup the hours of lessons
 *
 */
public class HoursActivity extends Activity implements SeekBar.OnSeekBarChangeListener{

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; each dialog is removed after use so
	 * the next showDialog builds it again with current state.
	 */
	private final static int TIME_DIALOG_ID = 0,
		TIME_DIALOG_ALERT_DOWN = 1,
		DIALOG_UPDATE_NAME = 4;

	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
	 */
	private final static String NUMBER_HOURS = "numHours1",
								POSITION_COLOR = "color1",
								BACKGROUND_COLOR = "bgrColor1";

	/**
	 * Static so the static updateHoursGrid methods can use them; whenever a grid is rebuilt, the
	 * old adapter is closed before the new one replaces it.
	 */
	private static HoursAdapter1  mGridHoursAdapter1;
	private static HoursAdapter2  mGridHoursAdapter2;

	/**
	 * Start and end of the lesson being edited. The time dialog fills them from the database, the
	 * picker callback overwrites them, and they are saved to id mCurPosition + 1.
	 */
	private int mBeginHour = 12;
	private int mBeginMinute = 45;
	private int mEndHour;
	private int mEndMinute;

	/**
	 * Color strings from the database, indexed like the gallery positions; every entry goes
	 * through Color.parseColor, so each must be in a form it accepts.
	 */
	private static String[] mColorList;
	private static GridView mHoursGrid1;
	private static GridView mHoursGrid2;
	private Gallery colorGrid;
	private ColorGridAdapter mColorGridAdapter;

	private static SeekBar mSeekBar;
	private TextView mCell11View;
	private TextView mCell12View;
	private ImageButton mButtonSave;
	private ImageButton mButtonBack;

	private SharedPreferences mPreferences;
	private MyDatabaseHelper mDatabase;
	/**
	 * Current cell background; it starts from the Intent, gallery picks change it, and Save
	 * returns it.
	 */
	private static int mGridBgrColor;
	/**
	 * Picked in onCreate: week 1 uses the first pair of tables and any other week uses the _N
	 * pair.
	 */
	private String mTableName;
	private String mTableNameColor;

	/**
	 * Number of lesson columns shown; the updateHoursGrid methods keep it in step with the
	 * adapters' added and removed hours.
	 */
	private static int mHoursNum = 5;
	/**
	 * Zero-based index of the tapped cell; the matching database id is one higher.
	 */
	private static int mCurPosition = 0;
	private static int mCurColor = 0;
	private boolean is24hour = true;

	/**
	 * Offsets worked out by onTimeSet and applied by the confirmation dialog, Down to earlier
	 * lessons and Up to later ones; a Save flag set to false means that side overlaps and must be
	 * shifted.
	 */
	private int mDifferentDownH = 0;
	private int mDifferentDownM = 0;
	private int mDifferentUpH = 0;
	private int mDifferentUpM = 0;
	private boolean mDownSave = true;
	private boolean mUpSave = true;

	private HoursPickerDialog mPickerDialog = null;
    private AlertDialog mAlertDialogDown = null;
	private ColorPickerDialog mColordialog = null;

	/**
	 * Fixed mode and lesson length come from preferences and are passed to the picker; mStartTime
	 * and mTimeBetween are read only by setFixedTime.
	 */
	private boolean mIsFixedTime = false;
	private int mLessonTime = 45;
	private int mStartTime = 8;
	private int mTimeBetween = 10;

    private int mWeek;

    boolean mIsLargeDisplay = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDatabase = MyDatabaseHelper.getInstance(getApplicationContext());
		Intent myIntent = getIntent();
		// If an extra is missing, the count and color default to -1 and the week to 1.
		mHoursNum = myIntent.getIntExtra("number", -1);
		mGridBgrColor = myIntent.getIntExtra("hour_color", -1);
        mWeek = myIntent.getIntExtra("week", 1);
        if ( mWeek == 1 ){
		mTableName = "TABLEHOURS";
		mTableNameColor = "COLORHOURS";
        }else{
        mTableName = "TABLEHOURS_N";
        mTableNameColor = "COLORHOURS_N";
        }
		// Each preference key has an _n variant that is used for any week other than 1.
		mPreferences = getSharedPreferences("timetable_preferences", MODE_PRIVATE);
        if ( mWeek == 1 )
		mIsFixedTime = mPreferences.getBoolean("hours_fixed", false);
        else
        mIsFixedTime = mPreferences.getBoolean("hours_fixed_n", false);
        if ( mWeek == 1 )
		mLessonTime = mPreferences.getInt("hours_time",  45);
        else
        mLessonTime = mPreferences.getInt("hours_time_n",  45);
		setContentView(R.layout.hour);

		// A tap on a name cell records its position and opens the name editor.
		mGridHoursAdapter1 = new HoursAdapter1(this, mHoursNum, mDatabase, mWeek);
		mGridHoursAdapter1.changeBackground(mGridBgrColor);
		mHoursGrid1 = (GridView) findViewById(R.id.hour_grid_1);
		mHoursGrid1.setAdapter(mGridHoursAdapter1);
		mHoursGrid1.setNumColumns(mHoursNum);
		mHoursGrid1.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				mCurPosition = position;
				showDialog(DIALOG_UPDATE_NAME);
			}
		});
		// Both grids get the same touch listener from TimeTableUtility.
		mHoursGrid1.setOnTouchListener(TimeTableUtility.getSamsungListener());

		mGridHoursAdapter2= new HoursAdapter2(this, mHoursNum, mDatabase, mWeek);
		mGridHoursAdapter2.changeBackground(mGridBgrColor);
		mHoursGrid2 = (GridView) findViewById(R.id.hour_grid_2);
		mHoursGrid2.setAdapter(mGridHoursAdapter2);
		mHoursGrid2.setNumColumns(mHoursNum);
		mHoursGrid2.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				mCurPosition = position;
				// A tap on a time cell opens the start/end picker for that position.
				showDialog(TIME_DIALOG_ID);
			}
		});
		mHoursGrid2.setOnTouchListener(TimeTableUtility.getSamsungListener());

        // Widths over 900 pixels count as large: the seek range is wider and the two extra cells
        // are shown.
        if ( getResources().getDisplayMetrics().widthPixels > 900 )
        mIsLargeDisplay = true;

		mCell11View = (TextView) findViewById(R.id.hour_cell_11);
		mCell12View = (TextView) findViewById(R.id.hour_cell_12);

			// The count is progress / 10 + 5 and the top value is pulled down by one, so the large
			// range 0–80 gives 5 to 12 lessons and the small range 0–60 gives 5 to 10.
			mSeekBar = (SeekBar) findViewById(R.id.seek);
			if ( mIsLargeDisplay ) {
				mSeekBar.setMax(80);
				mCell11View.setVisibility(View.VISIBLE);
				mCell12View.setVisibility(View.VISIBLE);

			}else {
				mSeekBar.setMax(60);
				mCell11View.setVisibility(View.GONE);
				mCell12View.setVisibility(View.GONE);
			}

			// Puts the thumb inside the band for the current count; for 7 lessons the progress is
			// 24, and 24 / 10 + 5 gives 7 back.
			mSeekBar.setProgress((mHoursNum - 5) * 10 + 4);
			mSeekBar.setOnSeekBarChangeListener(this);

		mButtonSave = (ImageButton) findViewById(R.id.hour_button_save);
		mButtonSave.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Saves the count and color to the color table of this week, then hands both back
				// through the result Intent; Back finishes without setting a result.
				mDatabase.updateIdColorHours(mTableNameColor, mHoursNum, mGridBgrColor);
				Intent intent = new Intent();
				intent.putExtra("number", mHoursNum);
				intent.putExtra("hour_color", mGridBgrColor);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		mButtonBack = (ImageButton) findViewById(R.id.hour_button_back);
		mButtonBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				finish();
			}
		});

		// getColorPosition maps the current background to a gallery index, which is then marked as
		// selected.
		mColorList = mDatabase.getColorHours();
		mColorGridAdapter = new ColorGridAdapter(this, mColorList);
		colorGrid = (Gallery) findViewById(R.id.hour_color_grid);
		mCurColor = (int) mColorGridAdapter.getColorPosition(mGridBgrColor);
		mColorGridAdapter.setSelectedColor(mCurColor);
		colorGrid.setAdapter(mColorGridAdapter);
		colorGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				mCurColor = position;
				// A tap applies the swatch to the visible cells at once and moves the selection to
				// it.
				setGridBackround(Color.parseColor(mColorList[position]));
				mColorGridAdapter.setSelectedColor(mCurColor);
				mColorGridAdapter.notifyDataSetChanged();
			}
		});
		colorGrid.setOnItemLongClickListener(new  OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				mCurColor = position;
				// A long press edits the swatch itself. On OK the int color becomes "#" plus its
				// hex digits; opaque red 0xFFFF0000 gives "#ffff0000". That string is stored in
				// the adapter and in the database at the same index, then applied to the grids.
				mColordialog = new ColorPickerDialog(HoursActivity.this,
					Color.parseColor(mColorList[position]),
					0,
					new ColorPickerDialog.ColorPickerListener() {
					public void onOk(ColorPickerDialog dialog, int color) {
						String newColor = "#" + Integer.toHexString(color);
						mColorGridAdapter.setItem(mCurColor, newColor);
						mDatabase.updateColorHours(mCurColor, newColor);
						mColorGridAdapter.setSelectedColor(mCurColor);
						mColorGridAdapter.notifyDataSetChanged();
						setGridBackround(Color.parseColor(mColorList[mCurColor]));
					}
					public void onCancel(ColorPickerDialog dialog){ }
				});
				mColordialog.show();
				return true;
			}
		});
	}

		@Override
		protected void onDestroy() {
			super.onDestroy();

        // Each adapter is closed when the activity is destroyed, as it is before every rebuild.
        if ( mGridHoursAdapter1  != null )
			mGridHoursAdapter1.close();

        if ( mGridHoursAdapter2 != null )
			mGridHoursAdapter2.close();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
			// The top value is pulled down by one so it stays in the last band instead of adding
			// one more lesson; 80 becomes 79, which gives 12.
			if ( mIsLargeDisplay ) {
				if (progress == 80) progress = 79;
			}else{
			if (progress == 60) progress = 59;
			}
			// The count is progress / 10 + 5, so 0–9 gives 5 and 70–79 gives 12. Both adapters are
			// then rebuilt from the database with the current header color.
			updateHoursGrid(progress / 10 + 5);
        // The adapters are rebuilt only after updateHoursGrid has changed mHoursNum, so they load
        // the new count.
        if ( mGridHoursAdapter1  != null )
			mGridHoursAdapter1.close();
			mGridHoursAdapter1 = new HoursAdapter1(
				this, mHoursNum, mDatabase, mWeek);
			mGridHoursAdapter1.changeBackground(mGridBgrColor);
			mHoursGrid1.setAdapter(mGridHoursAdapter1);
        if ( mGridHoursAdapter2  != null )
			mGridHoursAdapter2.close();
			mGridHoursAdapter2= new HoursAdapter2(
				this, mHoursNum, mDatabase, mWeek);
			mGridHoursAdapter2.changeBackground(mGridBgrColor);
			mHoursGrid2.setAdapter(mGridHoursAdapter2);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}

	/**
	 * Returns true when the first time is at or before the second, equal minutes included; for
	 * example (9,30) against (9,30) gives true and (9,31) against (9,30) gives false.
	 */
	private boolean isBigger(int downHour, int downMinute, int upHour, int upMinute){
		if( downHour < upHour)
			return true;
		else
			if( downHour == upHour 
				&& downMinute <= upMinute ){
				return true;
			}else{
				return false;
			}
	}
	/**
	 * Returns true only when the first time is strictly later than the second; equal times give
	 * false.
	 */
	private boolean isSmaller(int downHour, int downMinute, int upHour, int upMinute){
		if( downHour > upHour)
			return true;
		else
			if( downHour == upHour 
				&& downMinute > upMinute ){
				return true;
			}else{
				return false;
			}
	}

	/**
	 * Reads endTime for a 1-based lesson id and splits it into hour and minute. It takes the first
	 * two characters as the hour and everything from index 3 on as the minute, so "08:45" gives
	 * [8, 45]. It returns null when there is no cursor, no row, or the text does not parse.
	 */
	private int [] getUpHour(int position){
		Cursor selectHelp = mDatabase.getIdHours(mTableName, String.valueOf(position));
		if(selectHelp == null)
			return null;
		try{
			if (selectHelp.moveToFirst()) {
				String time = selectHelp.getString(selectHelp.getColumnIndex("endTime"));
				String Amhelp = time.substring(0, 2);
				String Amhelp1 = time.substring(3);

				int [] TimeH = new int[2];
				TimeH[0] = Integer.valueOf(Amhelp);
				TimeH[1] = Integer.valueOf(Amhelp1);

				selectHelp.close();
				return TimeH;
			}
		}catch (Exception e){
			selectHelp.close();
			return null;
		}
		
		return null;
	}

	/**
	 * Same parsing as getUpHour but reads startTime; "09:40" gives [9, 40].
	 */
	private int [] getDownHour(int position){
		Cursor selectHelp = mDatabase.getIdHours(mTableName, String.valueOf(position));
		if(selectHelp == null)
			return null;
		try{
			if (selectHelp.moveToFirst()) {
				String time = selectHelp.getString(selectHelp.getColumnIndex("startTime"));
				String Amhelp = time.substring(0, 2);
				String Amhelp1 = time.substring(3);

				int [] TimeH = new int[2];
				TimeH[0] = Integer.valueOf(Amhelp);
				TimeH[1] = Integer.valueOf(Amhelp1);

				selectHelp.close();
				return TimeH;
			}
		}catch (Exception e){
			selectHelp.close();
			return null;
		}
		
		return null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Name editor limited to two characters and pre-filled with the stored name for id
			// mCurPosition + 1. A choice of 0 saves the text and rebuilds grid 1, and every
			// dismiss removes the dialog so the next tap builds it for the new position.
			case DIALOG_UPDATE_NAME:{
                DaysEditDialog dialog = new DaysEditDialog(this, R.style.AppCompatAlertDialogStyle);
                dialog.setLengthEditText(2);
                dialog.setText(getResources().getString(R.string.dialog_hours_update_cell));
                dialog.setEdit(mDatabase.getNameOfHours(mTableName, String.valueOf(mCurPosition + 1)));
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                    final DaysEditDialog myDialog = (DaysEditDialog) dialog;
                        if(myDialog.getChoise() == 0){
                            mDatabase.updateIdHours(mTableName, String.valueOf(mCurPosition + 1), myDialog.getEdit());
                            if ( mGridHoursAdapter1  != null )
                            mGridHoursAdapter1.close();
                            mGridHoursAdapter1 = new HoursAdapter1(HoursActivity.this, mHoursNum, mDatabase, mWeek);
                            mGridHoursAdapter1.changeBackground(mGridBgrColor);
                            mHoursGrid1.setAdapter(mGridHoursAdapter1);
                            removeDialog(DIALOG_UPDATE_NAME);
                        }else{
                            removeDialog(DIALOG_UPDATE_NAME);
                        }

                    }
                });
                return dialog;
            }
		// Moves through all rows of the hours table to index mCurPosition, so that row order must
		// match the grid positions. The picker opens with the stored start and end and with the
		// fixed-length setting, and is removed on dismiss so each tap rebuilds it.
		case TIME_DIALOG_ID: {
			Cursor select = mDatabase.getAllHours(mTableName);
			if(select == null)
				return null;
			try{
				if (select.moveToPosition(mCurPosition)) {
					String time = select.getString(select.getColumnIndex("startTime"));
					String Amhelp = time.substring(0, 2);
					String Amhelp1 = time.substring(3);
					mBeginHour = Integer.valueOf(Amhelp);
					mBeginMinute = Integer.valueOf(Amhelp1);

					String time1 = select.getString(select.getColumnIndex("endTime"));
					String Amhelp2 = time1.substring(0, 2);
					String Amhelp3 = time1.substring(3);
					mEndHour = Integer.valueOf(Amhelp2);
					mEndMinute = Integer.valueOf(Amhelp3);

					mPickerDialog = new HoursPickerDialog(this, mHoursSetListener, mBeginHour, mBeginMinute, mEndHour, mEndMinute, is24hour );
					select.close();
					mPickerDialog.setFixedHour(mIsFixedTime, mLessonTime);
					mPickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							removeDialog(TIME_DIALOG_ID);
						}
					});

					return mPickerDialog;
				}
			}catch (Exception e){
				select.close();
				onResume();
			}
			// no picker could be built: no dialog is shown
			break;
		}
		// Confirmation used when a new time overlaps a neighbour; OK shifts the overlapping
		// lessons, then saves the edited one.
		case TIME_DIALOG_ALERT_DOWN:{
            AlertDialog.Builder builderDelete = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builderDelete.setMessage(getResources().getString(R.string.hours_dialog_sure_down))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.hours_dialog_sure_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Walks back from the lesson just before the edited one,
                                    // moving each start and end by the Down offset with Calendar,
                                    // so minutes carry into hours. If the shift wraps past
                                    // midnight, the shifted time is not earlier than the original,
                                    // so it is clamped to 00:00 and helpSave is set.
                                    if (mDownSave == false) {
                                        int helpHour = 0;
                                        int helpMinute = 0;
                                        boolean helpSave = false;
                                        for (int i = mCurPosition - 1; i >= 0; i--) {
                                            int[] getbeforeDownTime = getDownHour(i + 1);
                                            // If a row can't be read, the whole handler returns at
                                            // once, so neither the broadcast nor the edited
                                            // lesson's own save happens.
                                            if (getbeforeDownTime == null) return;
                                            int downBeforeHour = getbeforeDownTime[0];
                                            int downBeforeMinute = getbeforeDownTime[1];

                                            Calendar compare1 = new GregorianCalendar(2000, 11, 22,
                                                    downBeforeHour, downBeforeMinute, 0);
                                            compare1.add(Calendar.MINUTE, mDifferentDownM);
                                            compare1.add(Calendar.HOUR, mDifferentDownH);
                                            String down = "";
                                            if (isSmaller(downBeforeHour, downBeforeMinute,
                                                    compare1.get(Calendar.HOUR_OF_DAY),
                                                    compare1.get(Calendar.MINUTE))) {
                                                down = TimeTableUtility.getStartHours(
                                                        compare1.get(Calendar.HOUR_OF_DAY),
                                                        compare1.get(Calendar.MINUTE));
                                            } else {
                                                helpSave = true;
                                                down = TimeTableUtility.getStartHours(0, 0);
                                            }

                                            int[] getbeforeTime = getUpHour(i + 1);
                                            if (getbeforeTime == null) return;
                                            int upBeforeHour = getbeforeTime[0];
                                            int upBeforeMinute = getbeforeTime[1];

                                            Calendar compare2 = new GregorianCalendar(2000, 11, 22,
                                                    upBeforeHour, upBeforeMinute, 0);
                                            compare2.add(Calendar.MINUTE, mDifferentDownM);
                                            compare2.add(Calendar.HOUR, mDifferentDownH);
                                            String st = "";
                                            if (isSmaller(upBeforeHour, upBeforeMinute,
                                                    compare2.get(Calendar.HOUR_OF_DAY),
                                                    compare2.get(Calendar.MINUTE))) {
                                                st = TimeTableUtility.getStartHours(
                                                        compare2.get(Calendar.HOUR_OF_DAY),
                                                        compare2.get(Calendar.MINUTE));
                                            } else {
                                                helpSave = true;
                                                st = TimeTableUtility.getStartHours(0, 0);
                                            }
                                            // helpHour:helpMinute holds the shifted start of the
                                            // lesson handled just before, which starts as 00:00. A
                                            // lesson is written while that start is at or before
                                            // its original end, and the walk stops at the first
                                            // lesson that already ends earlier. Once helpSave is
                                            // set, every remaining lesson is written.
                                            if (!isSmaller(helpHour, helpMinute, upBeforeHour, upBeforeMinute) || helpSave) {
                                                mDatabase.updateIdHours(mTableName, String.valueOf(i + 1), down, st);
                                            }else{
                                                break;
                                            }
                                            helpHour = compare1.get(Calendar.HOUR_OF_DAY);
                                            helpMinute = compare1.get(Calendar.MINUTE);
                                        }
                                    }
                                    // Walks forward to the last id, TimeTableUtility.MAX_HOURS,
                                    // moving each end and start by the Up offset; a shift that
                                    // wraps past midnight is clamped to 23:59.
                                    if (mUpSave == false) {
                                        // 25:61 is later than any stored time, so the first later
                                        // lesson is always written.
                                        int helpHour = 25;
                                        int helpMinute = 61;
                                        boolean helpSave = false;
                                        for (int i = mCurPosition + 1; i < TimeTableUtility.MAX_HOURS; i++) {
                                            int[] getbeforeTime = getUpHour(i + 1);
                                            if (getbeforeTime == null) return;
                                            int downBeforeHour = getbeforeTime[0];
                                            int downBeforeMinute = getbeforeTime[1];

                                            Calendar compare1 = new GregorianCalendar(2000, 11, 22,
                                                    downBeforeHour, downBeforeMinute, 0);
                                            compare1.add(Calendar.MINUTE, mDifferentUpM);
                                            compare1.add(Calendar.HOUR, mDifferentUpH);
                                            String st = "";
                                            if (isBigger(downBeforeHour, downBeforeMinute,
                                                    compare1.get(Calendar.HOUR_OF_DAY),
                                                    compare1.get(Calendar.MINUTE))) {
                                                st = TimeTableUtility.getStartHours(compare1.get(Calendar.HOUR_OF_DAY),
                                                        compare1.get(Calendar.MINUTE));
                                            } else {
                                                helpSave = true;
                                                st = TimeTableUtility.getStartHours(23, 59);
                                            }

                                            int[] getbeforeDownTime = getDownHour(i + 1);
                                            if (getbeforeDownTime == null) return;
                                            int upBeforeHour = getbeforeDownTime[0];
                                            int upBeforeMinute = getbeforeDownTime[1];

                                            Calendar compare2 = new GregorianCalendar(2000, 11, 22,
                                                    upBeforeHour, upBeforeMinute, 0);
                                            compare2.add(Calendar.MINUTE, mDifferentUpM);
                                            compare2.add(Calendar.HOUR, mDifferentUpH);
                                            String down = "";
                                            if (isBigger(upBeforeHour, upBeforeMinute,
                                                    compare2.get(Calendar.HOUR_OF_DAY),
                                                    compare2.get(Calendar.MINUTE))) {
                                                down = TimeTableUtility.getStartHours(compare2.get(Calendar.HOUR_OF_DAY),
                                                        compare2.get(Calendar.MINUTE));
                                            } else {
                                                helpSave = true;
                                                down = TimeTableUtility.getStartHours(23, 59);
                                            }
                                            // The walk goes on while the previous lesson's shifted
                                            // end is after this lesson's original start, and stops
                                            // at the first lesson that already starts later.
                                            if (!isBigger(helpHour, helpMinute, upBeforeHour, upBeforeMinute) || helpSave) {
                                                mDatabase.updateIdHours(mTableName, String.valueOf(i + 1), down, st);
                                            }else{
                                                break;
                                            }
                                            helpHour = compare1.get(Calendar.HOUR_OF_DAY);
                                            helpMinute = compare1.get(Calendar.MINUTE);
                                        }
                                    }
                                    // The change broadcast goes out before the edited lesson's own
                                    // row is written just below.
                                    Intent intent = new Intent();
                                    intent.setAction("actionTimetableChanged");
                                    sendBroadcast(intent);

                                    String start = TimeTableUtility.getStartHours(mBeginHour, mBeginMinute);
                                    String end = TimeTableUtility.getStartHours(mEndHour, mEndMinute);
                                    // The edited lesson is saved after its neighbours, and only
                                    // grid 2 is rebuilt to show the new times.
                                    mDatabase.updateIdHours(mTableName, String.valueOf(mCurPosition + 1), start, end);

                                    if (mGridHoursAdapter2 != null)
                                        mGridHoursAdapter2.close();
                                    mGridHoursAdapter2 = new HoursAdapter2(HoursActivity.this, mHoursNum, mDatabase, mWeek);
                                    mGridHoursAdapter2.changeBackground(mGridBgrColor);
                                    mHoursGrid2.setAdapter(mGridHoursAdapter2);
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(getResources().getString(R.string.hours_dialog_sure_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    mAlertDialogDown = builderDelete.create();
                    return mAlertDialogDown;
                }
		default:
			break;
		}
		return null;
	}

        @Override
        public void onPause() {
            super.onPause();
            // Closes any open color picker, sets the exit animation and applies the shared locale
            // each time the screen pauses.
            if ( mColordialog  != null )
                mColordialog.dismiss();
            overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
            TimeTableUtility.setSharedLocale(this);
        }

        @Override
        public void onResume(){
            super.onResume();
            // A confirmation left open is dismissed and removed on resume, so it is never reused
            // with stale offsets.
            if (mAlertDialogDown != null && mAlertDialogDown.isShowing()){
                mAlertDialogDown.dismiss();
                removeDialog(TIME_DIALOG_ALERT_DOWN);
            }
        }

	/**
	 * Called with the picked start and end. If the new times overlap a neighbour, the confirmation
	 * dialog handles the save; otherwise the lesson is saved here directly.
	 */
	private HoursPickerDialog.OnTimeSetListener mHoursSetListener =
		new HoursPickerDialog.OnTimeSetListener() {
			public void onTimeSet(int hourOfDay1, int minute1, int hourOfDay2, int minute2) {
				mBeginHour = hourOfDay1;
				mBeginMinute = minute1;
				mEndHour = hourOfDay2;
				mEndMinute = minute2;

				int beforeHour = 0;
				int beforeMinute = 0;
				int beforeDownHour = 0;
				int beforeDonwMinute = 0;

				// Reads the edited lesson's original end and start before anything is written; the
				// offsets are measured from them.
				int getTime[] = getUpHour(mCurPosition + 1);
				if (getTime == null) 
					return;
				beforeHour = getTime[0];
				beforeMinute = getTime[1];
				getTime = getDownHour(mCurPosition + 1);
				if (getTime == null) 
					return;
				beforeDownHour = getTime[0];
				beforeDonwMinute = getTime[1];

				mUpSave = true;
				mDownSave = true;
				// For any lesson but the first: if the previous lesson ends after the new start,
				// the Down offset is new start minus old start. Moving 10:00 to 09:40 gives H = -1
				// and M = 40, which comes to -20 minutes when both are added.
				if (mCurPosition != 0) {
					getTime = getUpHour(mCurPosition);
					if (getTime == null) 
						return;
					int downHour = getTime[0];
					int downMinute = getTime[1];
					if (isSmaller(downHour, downMinute, mBeginHour, mBeginMinute)) {
						mDifferentDownH = mBeginHour - beforeDownHour;
						mDifferentDownM = mBeginMinute - beforeDonwMinute;
						mDownSave = false;
					}
				}
				// For any slot but the last: if the new end is strictly after the next lesson's
				// start (id mCurPosition + 2), the Up offset is new end minus old end. An end
				// equal to the next start is not an overlap.
				if (mCurPosition != TimeTableUtility.MAX_HOURS -1) {
					getTime = getDownHour(mCurPosition + 2);
					if (getTime == null) 
						return;
					int upHour = getTime[0];
					int upMinute = getTime[1];
					if (!isBigger(mEndHour, mEndMinute, upHour, upMinute)) {
						mDifferentUpH = mEndHour - beforeHour;
						mDifferentUpM = mEndMinute - beforeMinute;
						mUpSave = false;
					}
				}

				if (mUpSave == false || mDownSave == false) {
					showDialog(TIME_DIALOG_ALERT_DOWN);
					return;
				}

				// Writes the new text into the grid cell at once, then saves the row, rebuilds
				// grid 2 and broadcasts the change.
				View item = mHoursGrid2.getChildAt(mCurPosition);
				TextView startHourView = (TextView) item.findViewById(R.id.hour_item_time1);
				TextView startHourView1 = (TextView) item.findViewById(R.id.hour_item_time2);
				String start = TimeTableUtility.getStartHours(mBeginHour, mBeginMinute);
				String end = TimeTableUtility.getStartHours(mEndHour, mEndMinute);
				startHourView.setText(start);
				startHourView1.setText(end);
				mDatabase.updateIdHours(mTableName, String.valueOf(mCurPosition + 1), start, end);

				if ( mGridHoursAdapter2  != null )
				mGridHoursAdapter2.close();
				mGridHoursAdapter2= new HoursAdapter2(
				HoursActivity.this, mHoursNum, mDatabase, mWeek);
				mGridHoursAdapter2.changeBackground(mGridBgrColor);
				mHoursGrid2.setAdapter(mGridHoursAdapter2);

				Intent intent = new Intent();
				intent.setAction("actionTimetableChanged");
				sendBroadcast(intent);
			}
		};

	/**
	 * Action 1 adds hour value and increases the count; action 2 removes hour value + 1 and
	 * decreases it; any other action only recolors. The columns are set to value, not to the new
	 * count. The grids and adapters must already exist, which onCreate provides.
	 */
	static void updateHoursGrid(int action, int value) {

		mGridHoursAdapter1.changeBackground(mGridBgrColor);
		mGridHoursAdapter2.changeBackground(mGridBgrColor);
		if ( action == 1){
			mGridHoursAdapter1.addHour(String.valueOf(value));
			mGridHoursAdapter2.addHour(String.valueOf(value));
			mHoursNum++;
		}else
		if (action == 2 ) {
			mGridHoursAdapter1.removeHour(String.valueOf(value + 1));
			mGridHoursAdapter2.removeHour(String.valueOf(value + 1));
			mHoursNum--;
		}
		mHoursGrid1.setNumColumns(value);
		mHoursGrid2.setNumColumns(value);
	}

	/**
	 * Changes the count to value one id at a time at the end of the row. From 5 to 7 it adds "6"
	 * and then "7"; from 7 to 5 it removes "7" and then "6".
	 */
	static void updateHoursGrid(int value) {

		mGridHoursAdapter1.changeBackground(mGridBgrColor);
		mGridHoursAdapter2.changeBackground(mGridBgrColor);
		int delta = value - mHoursNum;
		if ( delta > 0 ) {
			for(int i=1; i<=delta; i++){
				mHoursNum++;
				mGridHoursAdapter1.addHour(String.valueOf(mHoursNum));
				mGridHoursAdapter2.addHour(String.valueOf(mHoursNum));
			}
		}else
		if ( delta < 0 ) {
			for(int i=delta; i<0; i++){
				mGridHoursAdapter1.removeHour(String.valueOf(mHoursNum));
				mGridHoursAdapter2.removeHour(String.valueOf(mHoursNum));
				mHoursNum--;
			}
		}
		mHoursGrid1.setNumColumns(mHoursNum);
		mHoursGrid2.setNumColumns(mHoursNum);
	}

	/**
	 * Stores the color and paints each visible cell of grid 1, and the cell at the same index in
	 * grid 2, with one shared rounded drawable that has a 1 dp white border. Grid 2 must have a
	 * child at every index grid 1 has.
	 */
	private void setGridBackround(int color) {
		mGridBgrColor = color;
		View myView;
		GradientDrawable color_item;
		int num = mHoursGrid1.getChildCount();
		for (int i = 0; i < num; i++) {
			myView = mHoursGrid1.getChildAt(i);
			color_item = new GradientDrawable();
			color_item.setStroke((int) dpToPx(1), Color.parseColor("#FFFFFF"));
            color_item.setCornerRadius(2.0f * getResources().getDisplayMetrics().density);
			color_item.setColor(mGridBgrColor);
			myView.setBackgroundDrawable(color_item);
			mHoursGrid2.getChildAt(i).setBackgroundDrawable(color_item);
		}
	}

	/**
	 * Keeps the selected swatch, background and count across recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(POSITION_COLOR, mCurColor);
		savedInstanceState.putInt(BACKGROUND_COLOR, mGridBgrColor);
		savedInstanceState.putInt(NUMBER_HOURS, mHoursNum);
	}

	/**
	 * Runs after onCreate, so the adapters exist; it recolors them, and the restored count is what
	 * later rebuilds use.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mCurColor = savedInstanceState.getInt(POSITION_COLOR);
		mHoursNum = savedInstanceState.getInt(NUMBER_HOURS);
		mGridBgrColor = savedInstanceState.getInt(BACKGROUND_COLOR);
		mGridHoursAdapter1.changeBackground(mGridBgrColor);
		mGridHoursAdapter2.changeBackground(mGridBgrColor);
	}

	/**
	 * Rewrites every lesson up to MAX_HOURS from mStartTime:00 with lengths of mLessonTime and
	 * gaps of mTimeBetween. With 8, 45 and 10 this gives 08:00–08:45, 08:55–09:40 and 09:50–10:35.
	 * A time that reaches hour 24 is clamped to 23:59. So is a time in the same hour that is not
	 * later than the one before it, which keeps later lessons at 23:59 once the day is full.
	 */
	public void setFixedTime(){
		int startHour = mStartTime;
		int startMinute=0;
		int endMinute = mLessonTime % 60;
		int endHour = mStartTime + mLessonTime / 60;
		String start = TimeTableUtility.getStartHours(mStartTime, startMinute);
		String end = TimeTableUtility.getStartHours(endHour, endMinute);
		mDatabase.updateIdHours(mTableName, String.valueOf(1), start, end);

		for (int myID = 2; myID <= TimeTableUtility.MAX_HOURS; myID++ ){
			startMinute = (mTimeBetween + endMinute) % 60;
			startHour = endHour + (mTimeBetween + endMinute) / 60;
			if (24 <= startHour){
			startHour = 23;
			startMinute = 59;
			}else{
				if (startHour == endHour && startMinute <= endMinute){
				startHour = 23;
				startMinute = 59;
				}
			}

			endMinute = (mLessonTime + startMinute) % 60;
			endHour = startHour + (mLessonTime + startMinute) / 60;

			if (24 <= endHour){
			endHour = 23;
			endMinute = 59;
			}else{
				if (endHour == startHour && endMinute <= startMinute){
				endHour = 23;
				endMinute = 59;
				}
			}

			start = TimeTableUtility.getStartHours(startHour, startMinute);
			end = TimeTableUtility.getStartHours(endHour, endMinute);
			mDatabase.updateIdHours(mTableName, String.valueOf(myID), start, end);
		}

		// Grid 2 is rebuilt so the rewritten times appear.
		if (mGridHoursAdapter2 != null) {
			mGridHoursAdapter2.close();
		}
		mGridHoursAdapter2 = new HoursAdapter2(this, mHoursNum, mDatabase, mWeek);
		mGridHoursAdapter2.changeBackground(mGridBgrColor);
		mHoursGrid2.setAdapter(mGridHoursAdapter2);
	}

    /**
     * A value of 0 means the scale has not been computed yet; it is cached after the first call.
     */
    private float scale = 0;

    private float getScale(){

        if ( scale == 0 )
            scale = getResources().getDisplayMetrics().densityDpi  / 160f;

        return scale;

    }

    /**
     * Converts dp to pixels with the cached scale; at 320 dpi, dpToPx(1) returns 2, the border
     * width used by setGridBackround.
     */
    public float dpToPx(float dp) {
        return (getScale() * dp);
    }

}
