/*
 * Runs the main timetable screen: a ViewFlipper holds one or two week tables, each made of a
 * header GridView of lesson hours and a lessons GridView whose column 0 lists the days. Taps on
 * the grids open HoursActivity, LessonsActivity or DaysActivity for the current week.
 * onActivityResult then rebuilds or re-queries the matching adapters and sends an
 * "actionTimetableChanged" broadcast. changeWeek switches mWeek together with the table names that
 * the click handlers and dialogs read, and mSelected carries the tapped cell from the grid
 * handlers into the managed dialogs built in onCreateDialog. Those dialogs also cover the week
 * letter, the timetable type, backup, restore and sharing, and static fields let getCaptureTable
 * return the two table layouts.
 */
package com.valmevex.android.timetable;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.Calendar;

/**
 * Keeps two parallel sets of state: plain names for week 1, and _N or 2 suffixes for week 2. mWeek
 * selects which set every handler works on. Every changeWeek call made while on week 1 is guarded
 * by mType == 2; the only unguarded call is in the week-2 header.
 */
public class TimeTableActivity extends Activity {

	// timetable location variables
	private GridView mHoursView;
	private GridView mHoursView2;
	/**
	 * Lesson grids for week 1 and week 2. Each has one column per hour plus column 0, which holds
	 * the day names.
	 */
	private GridView mLessonView;
	private GridView mLessonView2;

	// view flipper to switch weeks
	private static ViewFlipper mViewFlipper;
	/**
	 * Slide animations loaded in onCreate. changeWeek uses the left pair when moving to week 2 and
	 * the right pair when moving back to week 1.
	 */
	private Animation mSlideLeftIn;
	private Animation mSlideLeftOut;
	private Animation mSlideRightIn;
	private Animation mSlideRightOut;

	// fixed hours specyfic variables
	private int mHoursNum = 5;
	/**
	 * Hour counts for week 1 and week 2. The default of 5 stays when the COLORHOURS rows cannot be
	 * read in onCreate, and accepted HOURS_INTENT_CODE results replace them.
	 */
	private int mHoursNum_N = 5;
	/**
	 * Header colors read from the "color" column. They are applied as the header background and as
	 * the day-column color of the matching lessons adapter.
	 */
	private int mHoursColor;
	private int mHoursColor_N;

	// header content specyfic variables
	// screen adapters
	private HoursAdapter mHoursAdapter;
	/**
	 * Header adapters; every replacement closes the old adapter before creating the new one, and
	 * the week argument (1 or 2) selects which week's data they show.
	 */
	private HoursAdapter mHoursAdapter2;
	// screen lessons adapters
	private LessonsAdapter mLessonsAdapter;
	/**
	 * Lessons adapters. updateCursor re-reads them after database edits, and they are recreated
	 * whenever the hour count or the day setup changes.
	 */
	private LessonsAdapter mLessonsAdapter2;

	// resources
	private Resources res;
	// demanded weel letter string
	private String mWeekLetter;

	// picker dialog to choose from
	private TimeTablePickerDialog mPickerDialog;
	// the delete dialog, whose message the picker rewrites
	private AlertDialog mAlertDialog;

	// shared preferences
	private SharedPreferences mPreferences;
	// lastly selected cell index
	private int mSelected = -1;
	// current week
	private int mWeek = 1;
	// current activity reference
	private static Activity myReference = null;

	// starting timetable table
	private String mTableName = "TIMETABLE";
	/**
	 * Table names switched by changeWeek: the plain names serve week 1 and the _N names serve week
	 * 2. All cell lookups, hour lookups and deletes in this class go through these two fields.
	 */
	private String mTableNameHours = "TABLEHOURS";

	// type of table
	private int mType = 1;
	// variable to specify from where capture reaquest came
	private int mCaptureFrom = 1;

	// database
	private MyDatabaseHelper mDatabase;
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver mUpdateReciever;

	// activity codes
	private static final int HOURS_INTENT_CODE = 5;
	/**
	 * Request codes that onActivityResult uses to tell the child screens apart.
	 * CAPTURE_INTENT_CODE comes back from CaptureActivity.
	 */
	private static final int LESSONS_INTENT_CODE = 6;
	private static final int DAYS_INTENT_CODE = 7;
	private static final int CAPTURE_INTENT_CODE = 8;

	// dialog types
	private static final int TIMETABLE_DIALOG_PICKER_ID = 0;
	/**
	 * Ids passed to showDialog and removeDialog and dispatched in onCreateDialog.
	 */
	private static final int TIMETABLE_DIALOG_DELETE_SUBJ = 1;
	private static final int TIMETABLE_DIALOG_TYPE_SETTINGS = 4;
	private static final int TIMETABLE_DIALOG_TYPE_BACKUP_RESTORE = 6;
	private static final int TIMETABLE_DIALOG_RESTORE = 7;
	private static final int TIMETABLE_DIALOG_NO_CONNECTION = 9;
	private static final int TIMETABLE_DIALOG_WEEK_LETTER = 10;

	/**
	 * Static so that getCaptureTable can return them without an instance. They are reassigned on
	 * each onCreate and by getCaptureTable.
	 */
	private static RelativeLayout screenLayout1;
	private static RelativeLayout screenLayout2;

	/**
	 * Builds both week tables in a fixed order. Preferences and the database come first. The hour
	 * counts and colors are read next, because every grid's column count and every adapter depends
	 * on them. For type 2, the calendar week then decides which week is shown first, and
	 * myReference is set last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		res = getResources();
		// All preferences of this screen live in this private file. "key_type" holds mType and
		// defaults to 1.
		mPreferences = getSharedPreferences("timetable_preferences",
				Context.MODE_PRIVATE);

		// Another component can broadcast "alarm_refresh_tt" to make both lesson grids re-read
		// their cursors without a rebuild.
		mUpdateReciever = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				String action = intent.getAction();

				if (action.equals("alarm_refresh_tt")) {

					mLessonsAdapter.updateCursor();
					mLessonsAdapter2.updateCursor();
				}
			}
		};

		// The filter accepts only that one action, and the receiver stays registered until
		// onDestroy.
		IntentFilter intentFilter = new IntentFilter("alarm_refresh_tt");
		registerReceiver(mUpdateReciever, intentFilter);

		mType = mPreferences.getInt("key_type", 1);
		// A shared helper instance obtained from the application context. The same object is
		// passed to every adapter.
		mDatabase = MyDatabaseHelper.getInstance(getApplicationContext());

		// set user interface
		setContentView(R.layout.timetable);

		screenLayout1 = (RelativeLayout) findViewById(R.id.table_1);
		screenLayout2 = (RelativeLayout) findViewById(R.id.table_2);

		mViewFlipper = (ViewFlipper) findViewById(R.id.flipper);

		// set animation
		mSlideLeftIn = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		mSlideLeftOut = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		mSlideRightIn = AnimationUtils
				.loadAnimation(this, R.anim.push_right_in);
		mSlideRightOut = AnimationUtils.loadAnimation(this,
				R.anim.push_right_out);

		// get colors for hours
		Cursor number = mDatabase.getColorHours("COLORHOURS");
		Cursor number_N = mDatabase.getColorHours("COLORHOURS_N");

		if (number != null && number_N != null) {
			try {

				// Both cursors need a first row. If either is empty, neither week is updated and
				// the defaults of 5 hours and color 0 stay.
				if (number.moveToFirst() && number_N.moveToFirst()) {

					mHoursNum = number
							.getInt(number
									.getColumnIndex("number"));

					mHoursColor = number
							.getInt(number
									.getColumnIndex("color"));

					mHoursNum_N = number_N
							.getInt(number
									.getColumnIndex("number"));

					mHoursColor_N = number_N
							.getInt(number
									.getColumnIndex("color"));
				}

			} catch (Exception e) {

				if (number != null) {

					number.close();
				}

				if (number_N != null) {

					number_N.close();
				}

				onResume();
			}
		}

		if (number_N != null) {

			number_N.close();
		}

		if (number != null) {

			number.close();
		}

		// header view and its adapter initialization
		// gridview screen1
		mHoursView = (GridView) findViewById(R.id.gridview_hours);

		if (mHoursAdapter != null) {

			mHoursAdapter.close();
		}
		// Week 1 header. Cell 0 shows the week letter, and cells 1 to mHoursNum are the hours.
		mHoursAdapter = new HoursAdapter(this, 0, mHoursNum, mDatabase, 1,
				mType);
		mHoursAdapter.changeBackground(mHoursColor);

		mHoursView.setAdapter(mHoursAdapter);
		// One column per hour plus the week-letter cell: with 5 hours the header has 6 columns,
		// matching the lesson grid below.
		mHoursView.setNumColumns(mHoursNum + 1);

		// avoid undesirable touch effect
		mHoursView.setOnTouchListener(TimeTableUtility.getSamsungListener());

		// starts Hours Activity
		mHoursView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// Cell 0 switches weeks only in type 2 and otherwise does nothing. Every other
				// cell opens that hour's settings, with the cell position as the hour.
				if (position == 0 && mType == 2) {

					changeWeek();

				} else if (position != 0) {

					startHoursActivity(position);
				}
			}
		});

		// sets week string
		mHoursView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			// Returning true consumes every long press, so the click listener does not also fire
			// for it.
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {

				if (position == 0) {

					TextView textHour = (TextView) v
							.findViewById(R.id.hour_item_num);

					mWeekLetter = textHour.getText().toString();

					// Managed dialogs are cached by id, so removing it first makes onCreateDialog
					// build a new one prefilled with the mWeekLetter just read.
					removeDialog(TIMETABLE_DIALOG_WEEK_LETTER);
					showDialog(TIMETABLE_DIALOG_WEEK_LETTER);
				}
				return true;
			}
		});

		// counts height of action bar and timetable header
		Display display = getWindowManager().getDefaultDisplay();
		// The lesson grid's top margin adds an action-bar share (1/12 of the screen height), a
		// header row (1/14.5) and a divider whose divisor is R.string.screen_int_bound, which must
		// parse as a nonzero integer. On a 1920-pixel display with divisor 100, that is 160 + 132
		// + 19 = 311 pixels.
		int adHeight = display.getHeight() / 12;
		int hourHeight = (int) (display.getHeight() / 14.5);
		int dividerHeight = (display.getHeight()
				/ Integer.valueOf(res.getString(R.string.screen_int_bound)));

		int GridBoundY = adHeight + hourHeight + dividerHeight;

		// lessons view and its adapter initialization
		// gridview screen 1
		mLessonView = (GridView) findViewById(R.id.gridview_lessons);
		// set larger margin top to omit not clickable hour header
		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
				mLessonView.getLayoutParams());
		layoutParams.setMargins(0, GridBoundY, 0, 0);
		RelativeLayout.LayoutParams gridLayoutParams = new RelativeLayout.LayoutParams(
				layoutParams);
		// The same params object is reused for mLessonView2, so both weeks' lesson grids start at
		// the same offset.
		mLessonView.setLayoutParams(gridLayoutParams);

		if (mLessonsAdapter != null) {

			mLessonsAdapter.close();
		}
		// Week 1 lessons, with the day cells colored like the week 1 header.
		mLessonsAdapter = new LessonsAdapter(this, mHoursNum, mDatabase, 1);
		mLessonsAdapter.setDaysColor(mHoursColor);
		mLessonView.setAdapter(mLessonsAdapter);
		mLessonView.setNumColumns(mHoursNum + 1);
		mLessonView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				mSelected = position;
				// The first day is read on every tap, so a change made in DaysActivity applies
				// without rebuilding this listener.
				SharedPreferences landaPrefs = getSharedPreferences(
						"timetable_preferences", Context.MODE_PRIVATE);
				int mFirstDay = landaPrefs.getInt("preferencies_first_day", 0);

				// Rotates the grid position by the first-day preference and wraps over 7 days.
				// Example: with 5 hours (6 columns) and first day 1, tapping position 14 gives (14
				// + 6) % 42 = 20.
				mSelected = (mSelected + (mHoursNum + 1) * mFirstDay)
						% ((mHoursNum + 1) * 7);

				// Don't react if days column clicked
				if (mSelected % (mHoursNum + 1) != 0) {

					// Cell ids are row * 100 + column. The index 20 from the example becomes 3 *
					// 100 + 2 = 302, the key passed to getStringTimeTable for the current week's
					// table.
					int idPos = (mSelected / (mHoursNum + 1)) * 100
							+ (mSelected % (mHoursNum + 1));

					String ret[] = mDatabase.getStringTimeTable(mTableName,
							String.valueOf(idPos));

					// A null result leaves the tap without effect.
					if (ret != null) {

						// ret[3] equal to "1" sends the tap to the picker dialog. There, ret[0],
						// ret[1], ret[2] and ret[4] fill the note, class, subject and teacher
						// texts.
						if (ret[3].compareTo("1") == 0) {

							// mPickerDialog is null until the first showDialog creates it in
							// onCreateDialog. After that, the cached dialog is reused without
							// onCreateDialog running again, so its texts must be refreshed here
							// before it is shown.
							if (mPickerDialog != null) {

								String sHour = TimeTableUtility.getFullDay(
										getResources(), mSelected, mHoursNum)
										+ " - "
										+ TimeTableUtility.getHour(res,
												mSelected, mHoursNum)
										+ "."
										+ res.getString(R.string.timetable_dialog_picker_hour);

								mPickerDialog.setTextHour(sHour);
								mPickerDialog.setTextNote(ret[0]);
								mPickerDialog.setTextClass(ret[1]);
								mPickerDialog.setTextSubject(ret[2]);
								mPickerDialog.setTextTeacher(ret[4]);

								// The column number is the hour id. It is used to fetch that
								// hour's start and end times from the current hours table.
								int hour = mSelected % (mHoursNum + 1);

								Cursor actualHour = mDatabase.getIdHours(
										mTableNameHours, String.valueOf(hour));

								// When the hours cursor is missing or unreadable, onResume is
								// called, which dismisses a picker that is still showing.
								if (actualHour != null) {

									if (actualHour.moveToFirst()) {

										try {
											String sStart = actualHour
													.getString(actualHour
															.getColumnIndex("startTime"));

											String sEnd = actualHour
													.getString(actualHour
															.getColumnIndex("endTime"));

											mPickerDialog.setTextTime(sStart
													+ " - " + sEnd);
										} catch (Exception e) {

											actualHour.close();
											onResume();
										}
									}

									// Closes the cursor unless the catch block has already closed
									// it.
									if (!actualHour.isClosed()) {

										actualHour.close();
									}
								} else {

									onResume();
								}
							}

							showDialog(TIMETABLE_DIALOG_PICKER_ID);

						} else {

							// starts an activity to add new subject
							startLessonsActivity(mSelected);
						}
					}
					// start day activity
				} else {

					// A tap in column 0, the day names, opens the days settings instead.
					startDaysActivity();
				}
			}
		});
		// avoid undesirable touch effect
		mLessonView.setOnTouchListener(TimeTableUtility.getSamsungListener());

		// gridview screen 2
		mHoursView2 = (GridView) findViewById(R.id.gridview_hours2);
		if (mHoursAdapter2 != null) {

			mHoursAdapter2.close();
		}
		// Week 2 header, built like week 1 from the _N count and color.
		mHoursAdapter2 = new HoursAdapter(this, 0, mHoursNum_N, mDatabase, 2,
				mType);
		mHoursAdapter2.changeBackground(mHoursColor_N);

		mHoursView2.setAdapter(mHoursAdapter2);
		mHoursView2.setNumColumns(mHoursNum_N + 1);

		// avoid undesirable touch effect
		mHoursView2.setOnTouchListener(TimeTableUtility.getSamsungListener());

		// starts Hours Activity
		mHoursView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// In the week 2 header, cell 0 always switches back to week 1, regardless of
				// mType.
				if (position == 0) {

					changeWeek();

				} else {

					startHoursActivity(position);
				}
			}
		});

		// sets week string
		mHoursView2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {

				if (position == 0) {

					TextView textHour = (TextView) v
							.findViewById(R.id.hour_item_num);

					mWeekLetter = textHour.getText().toString();

					removeDialog(TIMETABLE_DIALOG_WEEK_LETTER);
					showDialog(TIMETABLE_DIALOG_WEEK_LETTER);
				}
				return true;
			}
		});

		// gridview screen 2 lessons
		mLessonView2 = (GridView) findViewById(R.id.gridview_lessons2);
		// Shares the week 1 layout params, so both lesson grids have the same top margin.
		mLessonView2.setLayoutParams(gridLayoutParams);
		if (mLessonsAdapter2 != null) {

			mLessonsAdapter2.close();
		}
		// Week 2 lessons, with the day cells colored like the week 2 header.
		mLessonsAdapter2 = new LessonsAdapter(this, mHoursNum_N, mDatabase, 2);
		mLessonsAdapter2.setDaysColor(mHoursColor_N);
		mLessonView2.setAdapter(mLessonsAdapter2);
		mLessonView2.setNumColumns(mHoursNum_N + 1);
		// avoid undesirable touch effect
		mLessonView2.setOnTouchListener(TimeTableUtility.getSamsungListener());
		mLessonView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				mSelected = position;
				SharedPreferences landaPrefs = getSharedPreferences(
						"timetable_preferences", Context.MODE_PRIVATE);
				int mFirstDay = landaPrefs.getInt("preferencies_first_day", 0);
				// Same rotation as week 1, using mHoursNum_N columns. With 4 hours (5 columns),
				// first day 2 and position 7: (7 + 10) % 35 = 17, giving id 3 * 100 + 2 = 302.
				mSelected = (mSelected + (mHoursNum_N + 1) * mFirstDay)
						% ((mHoursNum_N + 1) * 7);

				// Don't react if days column clicked
				if (mSelected % (mHoursNum_N + 1) != 0) {

					int idPos = (mSelected / (mHoursNum_N + 1)) * 100
							+ (mSelected % (mHoursNum_N + 1));

					String ret[] = mDatabase.getStringTimeTable(mTableName,
							String.valueOf(idPos));

					if (ret != null) {

						// As in week 1, a "1" in ret[3] shows the picker, and any other value
						// opens LessonsActivity.
						if (ret[3].compareTo("1") == 0) {

							if (mPickerDialog != null) {

								String sHour = TimeTableUtility.getFullDay(
										getResources(), mSelected, mHoursNum_N)
										+ " - "
										+ TimeTableUtility.getHour(res,
												mSelected, mHoursNum_N)
										+ "."
										+ res.getString(R.string.timetable_dialog_picker_hour);

								mPickerDialog.setTextHour(sHour);
								mPickerDialog.setTextNote(ret[0]);
								mPickerDialog.setTextClass(ret[1]);
								mPickerDialog.setTextSubject(ret[2]);
								mPickerDialog.setTextTeacher(ret[4]);
							}

							int hour = mSelected % (mHoursNum_N + 1);

							Cursor actualHour = mDatabase.getIdHours(
									mTableNameHours, String.valueOf(hour));

							if (actualHour != null) {

								if (actualHour.moveToFirst()) {

									try {

										String sStart = actualHour.getString(
												actualHour
														.getColumnIndex("startTime"));

										String sEnd = actualHour.getString(actualHour
												.getColumnIndex("endTime"));

										mPickerDialog.setTextTime(sStart
												+ " - " + sEnd);
									} catch (Exception e) {

										actualHour.close();
										onResume();
									}
								}

								// Week 2 closes the hours cursor here after the try block.
								actualHour.close();
							} else {

								onResume();
							}

							showDialog(TIMETABLE_DIALOG_PICKER_ID);

						} else {

							// starts an activity to add new subject
							startLessonsActivity(mSelected);
						}
					}
					// start day activity
				} else {

					startDaysActivity();
				}
			}
		});
		// show the second week if the current week of year is odd
		if (mType == 2) {

			Calendar c = Calendar.getInstance();
			int firstDay = mPreferences.getInt("preferencies_first_day", 0);
			if (firstDay != 6) {
				firstDay = firstDay + 2;
			}
			c.setFirstDayOfWeek(Calendar.MONDAY);

			c.setMinimalDaysInFirstWeek(4);
			c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));

			if (c.get(Calendar.WEEK_OF_YEAR) % 2 == 1) {

				changeWeek();
			}
		}
		// Set last. getCaptureTable and the week-letter dialog use it as a static handle to this
		// activity.
		myReference = this;
	}

	/**
	 * Starts HoursActivity and transition animation.
	 */
	protected void startHoursActivity(int position) {

		// Passes the tapped header position, the current week, mType, and that week's hour count
		// and color. The result returns under HOURS_INTENT_CODE.
		Intent hoursIntent = new Intent(getApplicationContext(),
				HoursActivity.class);
		hoursIntent.putExtra("hour", position);
		hoursIntent.putExtra("week", mWeek);
		hoursIntent.putExtra("keyTypeWeek", mType);
		if (mWeek == 1) {

			hoursIntent.putExtra("hour_color", mHoursColor);
			hoursIntent.putExtra("number", mHoursNum);

		} else {

			hoursIntent.putExtra("hour_color", mHoursColor_N);
			hoursIntent.putExtra("number", mHoursNum_N);
		}
		startActivityForResult(hoursIntent, HOURS_INTENT_CODE);
		// The new screen zooms in while this one holds.
		overridePendingTransition(R.anim.zoom_in, R.anim.hold);
	}

	/**
	 * Starts LessonsActivity and transition animation.
	 */
	protected void startLessonsActivity(int position) {

		// The position is mSelected after the first-day rotation, not the raw grid position. The
		// current week's hour count and mWeek are sent with it.
		Intent lessonsIntent = new Intent(getApplicationContext(),
				LessonsActivity.class);
		lessonsIntent.putExtra("lesson", position);
		if (mWeek == 1) {

			lessonsIntent.putExtra("number", mHoursNum);
		} else {

			lessonsIntent.putExtra("number", mHoursNum_N);
		}

		lessonsIntent.putExtra("week", mWeek);
		startActivityForResult(lessonsIntent, LESSONS_INTENT_CODE);
		overridePendingTransition(R.anim.zoom_in, R.anim.hold);
	}

	/**
	 * Starts DaysActivity and transition animation.
	 */
	protected void startDaysActivity() {

		// DaysActivity receives only the current week's header color and mWeek. Its result arrives
		// under DAYS_INTENT_CODE.
		Intent daysIntent = new Intent(getApplicationContext(),
				DaysActivity.class);
		if (mWeek == 1) {

			daysIntent.putExtra("hour_color", mHoursColor);

		} else {

			daysIntent.putExtra("hour_color", mHoursColor_N);
		}

		daysIntent.putExtra("week", mWeek);

		startActivityForResult(daysIntent, DAYS_INTENT_CODE);
		overridePendingTransition(R.anim.zoom_in, R.anim.hold);
	}

	/**
	 * Dispatches on the request code. The hours and lessons branches act on the week in mWeek,
	 * while a change in the number of days rebuilds both weeks.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		if (requestCode == HOURS_INTENT_CODE) {

			// check if hours changed
			if (resultCode == RESULT_OK) {

				// The broadcast is sent before any comparison, so listeners hear of every accepted
				// hours edit, even when count and color are unchanged.
				Intent i = new Intent();
				i.setAction("actionTimetableChanged");
				sendBroadcast(i);

				// Missing extras default to 0 hours and white, which then count as changes against
				// the stored values.
				int number = data.getIntExtra("number", 0);
				int color = data.getIntExtra("hour_color", Color.WHITE);

				boolean table_changed = false;

				if (mWeek == 1) {

					if (mHoursColor != color) {

						table_changed = true;
						mHoursColor = color;
					}

					// A new hour count changes both grids' column counts and needs a new lessons
					// adapter built for that count. A new color alone only recolors.
					if (mHoursNum != number) {

						table_changed = true;
						mHoursNum = number;

						mHoursView.setNumColumns(mHoursNum + 1);
						mLessonView.setNumColumns(mHoursNum + 1);

						if (mLessonsAdapter != null) {

							mLessonsAdapter.close();
						}
						mLessonsAdapter = new LessonsAdapter(this, mHoursNum,
								mDatabase, mWeek);
					}

					// When anything changed, both adapters are reattached, so the lessons grid
					// picks up the new adapter or day color. Otherwise only the header is rebuilt
					// from the database.
					if (table_changed) {

						if (mHoursAdapter != null) {

							mHoursAdapter.close();
						}
						mHoursAdapter = new HoursAdapter(this, 0, mHoursNum,
								mDatabase, mWeek, mType);
						mHoursAdapter.changeBackground(mHoursColor);

						mLessonsAdapter.setDaysColor(mHoursColor);
						mHoursView.setAdapter(mHoursAdapter);
						mLessonView.setAdapter(mLessonsAdapter);
					} else {

						if (mHoursAdapter != null) {

							mHoursAdapter.close();
						}
						mHoursAdapter = new HoursAdapter(this, 0, mHoursNum,
								mDatabase, mWeek, mType);
						mHoursAdapter.changeBackground(mHoursColor);
						mHoursView.setAdapter(mHoursAdapter);
					}
					// With RESULT_OK, week 1's lessons cursor is re-read whether or not anything
					// changed.
					mLessonsAdapter.updateCursor();

				} else {

					if (mHoursColor_N != color) {

						table_changed = true;
						mHoursColor_N = color;
					}

					if (mHoursNum_N != number) {

						table_changed = true;
						mHoursNum_N = number;

						mHoursView2.setNumColumns(mHoursNum_N + 1);
						mLessonView2.setNumColumns(mHoursNum_N + 1);

						if (mLessonsAdapter2 != null) {

							mLessonsAdapter2.close();
						}

						mLessonsAdapter2 = new LessonsAdapter(this,
								mHoursNum_N, mDatabase, mWeek);
					}

					if (table_changed) {

						if (mHoursAdapter2 != null) {

							mHoursAdapter2.close();
						}
						mHoursAdapter2 = new HoursAdapter(this, 0,
								mHoursNum_N, mDatabase, mWeek, mType);
						mHoursAdapter2.changeBackground(mHoursColor_N);

						mLessonsAdapter2.setDaysColor(mHoursColor_N);
						mHoursView2.setAdapter(mHoursAdapter2);
						mLessonView2.setAdapter(mLessonsAdapter2);

					} else {

						if (mHoursAdapter2 != null) {

							mHoursAdapter2.close();
						}
						mHoursAdapter2 = new HoursAdapter(this, 0,
								mHoursNum_N, mDatabase, mWeek, mType);
						mHoursAdapter2.changeBackground(mHoursColor_N);
						mHoursView2.setAdapter(mHoursAdapter2);
					}
					mLessonsAdapter2.updateCursor();
				}
			} else {

				// Without RESULT_OK, the current week's header is still rebuilt and its lessons
				// re-read, but nothing is broadcast.
				if (mWeek == 1) {

					if (mHoursAdapter != null) {

						mHoursAdapter.close();
					}
					mHoursAdapter = new HoursAdapter(this, 0, mHoursNum,
							mDatabase, mWeek, mType);
					mHoursAdapter.changeBackground(mHoursColor);

					mHoursView.setAdapter(mHoursAdapter);
					mLessonsAdapter.updateCursor();
				} else {

					if (mHoursAdapter2 != null) {

						mHoursAdapter2.close();
					}
					mHoursAdapter2 = new HoursAdapter(this, 0, mHoursNum_N,
							mDatabase, mWeek, mType);
					mHoursAdapter2.changeBackground(mHoursColor_N);

					mHoursView2.setAdapter(mHoursAdapter2);
					mLessonsAdapter2.updateCursor();
				}
			}

			// check if lesson added/updated
		} else if (requestCode == LESSONS_INTENT_CODE) {

			if (resultCode == RESULT_OK) {

				boolean save = false;

				// "update" true refreshes both weeks' lessons. Otherwise, "save" equal to 1
				// refreshes only the current week, and the broadcast is sent only in these two
				// cases.
				boolean updated = data.getBooleanExtra("update", false);

				if (updated) {

					mLessonsAdapter.updateCursor();
					mLessonsAdapter2.updateCursor();
					save = true;

				} else {

					int pom = data.getIntExtra("save", 0);
					if (pom == 1) {
						if (mWeek == 1) {

							mLessonsAdapter.updateCursor();

						} else {

							mLessonsAdapter2.updateCursor();
						}
						save = true;
					}
				}

				if (save) {

					Intent i = new Intent();
					i.setAction("actionTimetableChanged");
					sendBroadcast(i);
				}
			}

			// check if daysActivity updated
		} else if (requestCode == DAYS_INTENT_CODE) {

			if (resultCode == RESULT_OK) {

				// checks if number of the days changed
				boolean change = data.getBooleanExtra(
						"key_days_number_changed", false);
				if (change) {

					// For type 2 the shown week is realigned with the calendar: week 1 belongs to
					// even weeks of year (pom 0) and week 2 to odd ones. Example: on week 1 during
					// week 9, 9 % 2 = 1 differs from 0, so changeWeek moves to week 2.
					if (mType == 2) {

						Calendar c = Calendar.getInstance();
						int firstDay = mPreferences.getInt(
								"preferencies_first_day", 0);
						if (firstDay != 6) {
							firstDay = firstDay + 2;
						}
						c.setFirstDayOfWeek(Calendar.MONDAY);

						c.setMinimalDaysInFirstWeek(4);
						c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
								c.get(Calendar.DAY_OF_MONTH));

						int pom;
						int actualWeek = c.get(Calendar.WEEK_OF_YEAR);
						if (mWeek == 1) {
							pom = 0;
						} else {
							pom = 1;
						}

						if (actualWeek % 2 != pom) {

							changeWeek();
						}
					}

					// remake everything for timetable
					if (mLessonsAdapter != null) {

						mLessonsAdapter.close();
					}
					mLessonsAdapter = new LessonsAdapter(this, mHoursNum,
							mDatabase, 1);
					mLessonsAdapter.setDaysColor(mHoursColor);
					mLessonView.setAdapter(mLessonsAdapter);

					if (mLessonsAdapter2 != null) {

						mLessonsAdapter2.close();
					}
					mLessonsAdapter2 = new LessonsAdapter(this, mHoursNum_N,
							mDatabase, 2);
					mLessonsAdapter2.setDaysColor(mHoursColor_N);
					mLessonView2.setAdapter(mLessonsAdapter2);

					if (mHoursAdapter != null) {

						mHoursAdapter.close();
					}
					mHoursAdapter = new HoursAdapter(this, 0, mHoursNum,
							mDatabase, 1, mType);
					mHoursAdapter.changeBackground(mHoursColor);
					mHoursView.setAdapter(mHoursAdapter);

					if (mHoursAdapter2 != null) {

						mHoursAdapter2.close();
					}
					mHoursAdapter2 = new HoursAdapter(this, 0, mHoursNum_N,
							mDatabase, 2, mType);
					mHoursAdapter2.changeBackground(mHoursColor_N);

					mHoursView2.setAdapter(mHoursAdapter2);

					Intent i = new Intent();
					i.setAction("actionTimetableChanged");
					sendBroadcast(i);
				}

				// check if order of days changed in preferences
				boolean changeWeekOrder = data.getBooleanExtra(
						"preferences_days_changed", false);
				// A new day order rebuilds only the current week's lessons adapter, and the other
				// week keeps its adapter.
				if (changeWeekOrder) {

					if (mWeek == 1) {

						if (mLessonsAdapter != null) {

							mLessonsAdapter.close();
						}
						mLessonsAdapter = new LessonsAdapter(this, mHoursNum,
								mDatabase, mWeek);
						mLessonsAdapter.setDaysColor(mHoursColor);
						mLessonView.setAdapter(mLessonsAdapter);
					} else {

						if (mLessonsAdapter2 != null) {

							mLessonsAdapter2.close();
						}
						mLessonsAdapter2 = new LessonsAdapter(this,
								mHoursNum_N, mDatabase, mWeek);
						mLessonsAdapter2.setDaysColor(mHoursColor_N);
						mLessonView2.setAdapter(mLessonsAdapter2);
					}

					Intent i = new Intent();
					i.setAction("actionTimetableChanged");
					sendBroadcast(i);
				}
			}
		} else if (requestCode == CAPTURE_INTENT_CODE) {

			// mCaptureFrom 2 means the capture was requested through the launching intent (see
			// onResume), so the screen closes once CaptureActivity returns.
			if (mCaptureFrom == 2) {

				finish();
			}
			// For type 2, captureScreens switched weeks once, so switching again restores the week
			// shown before the capture.
			if (mType == 2) {

				changeWeek();
			}
		}
	}

	/**
	 * refresh() sets mDatabase to null before finishing, which the null check covers. The receiver
	 * registered in onCreate is removed here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mDatabase != null) {

			mDatabase.close();
		}

		unregisterReceiver(mUpdateReciever);

		mLessonsAdapter.close();
		mLessonsAdapter2.close();
		mHoursAdapter.close();
		mHoursAdapter2.close();
	}

	/**
	 * Creates an alert dialog to choose options from.
	 */
	@Override
	protected Dialog onCreateDialog(int idSelect) {

		// showDialog calls this once per id and caches the result. Callers that need fresh content
		// either call removeDialog first or update the cached dialog themselves, as the grid
		// handlers do for the picker and the picker does for the delete dialog.
		switch (idSelect) {

		case TIMETABLE_DIALOG_PICKER_ID:
			mPickerDialog = new TimeTablePickerDialog(this);

			int hoursNum;
			// Whichever week is shown decides the column count used for the day, hour and id
			// below.
			if (mWeek == 1) {

				hoursNum = mHoursNum;
			} else {

				hoursNum = mHoursNum_N;
			}

			String sHour = TimeTableUtility.getFullDay(getResources(),
					mSelected, hoursNum)
					+ " - "
					+ TimeTableUtility.getHour(res, mSelected, hoursNum)
					+ "."
					+ res.getString(R.string.timetable_dialog_picker_hour);

			mPickerDialog.setTextHour(sHour);

			// Same row * 100 + column id as in the grid handlers, using mSelected as already
			// rotated by the first day.
			int idPoss = (mSelected / (hoursNum + 1)) * 100
					+ (mSelected % (hoursNum + 1));

			String ret[] = mDatabase.getStringTimeTable(mTableName,
					String.valueOf(idPoss));

			// Without a stored row, the note, class, subject and teacher texts are left unset and
			// only the hour text is filled.
			if (ret != null) {

				mPickerDialog.setTextNote(ret[0]);
				mPickerDialog.setTextClass(ret[1]);
				mPickerDialog.setTextSubject(ret[2]);
				mPickerDialog.setTextTeacher(ret[4]);
			} else {

				onResume();
			}

			int hour = mSelected % (hoursNum + 1);

			Cursor actualHour = mDatabase.getIdHours(mTableNameHours,
					String.valueOf(hour));

			if (actualHour != null) {

				if (actualHour.moveToFirst()) {

					try {

						String sStart = actualHour.getString(actualHour
								.getColumnIndex("startTime"));

						String sEnd = actualHour.getString(actualHour
								.getColumnIndex("endTime"));

						mPickerDialog.setTextTime(sStart + " - " + sEnd);
					} catch (Exception e) {

						actualHour.close();
						onResume();
					}
				}

				actualHour.close();
			} else {

				onResume();
			}

			// creates and sets listener to dismiss part
			mPickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				// getChoise() 0 reopens LessonsActivity for the selected cell, and 1 asks to
				// delete it. Any other value just lets the picker close.
				public void onDismiss(DialogInterface dialog) {

					TimeTablePickerDialog myDialog = (TimeTablePickerDialog) dialog;

					switch (myDialog.getChoise()) {
					case 0:

						// start an activity to update subject
						startLessonsActivity(mSelected);

						break;
					case 1:

						int hoursNum;
						if (mWeek == 1) {

							hoursNum = mHoursNum;
						} else {

							hoursNum = mHoursNum_N;
						}

						// The delete dialog is cached after its first creation, so its message is
						// rewritten here for the current cell. On the first delete, mAlertDialog
						// is still null and onCreateDialog builds the message itself.
						if (mAlertDialog != null) {
							// updates delete message

							int idPos = (mSelected / (hoursNum + 1)) * 100
									+ (mSelected % (hoursNum + 1));

							String nameAbbr[] = mDatabase.getNameAbbrSubject(
									mTableName, String.valueOf(idPos));

							// nothing to delete if the cell is empty
							if (nameAbbr == null) {

								// Breaking here skips showDialog for a cell without a subject.
								break;
							}

							mAlertDialog
									.setMessage(
											res.getString(R.string.timetable_dialog_del_msg)
													+ nameAbbr[0]
													+ " - "
													+ nameAbbr[1]
													+ " ("
													+ TimeTableUtility
															.getFullDay(
																	getResources(),
																	mSelected,
																	hoursNum)
													+ " - "
													+ TimeTableUtility
															.getHour(
																	res,
																	mSelected,
																	hoursNum)
													+ "."
													+ res.getString(R.string.timetable_dialog_picker_hour)
													+ ")?");
						}

						showDialog(TIMETABLE_DIALOG_DELETE_SUBJ);

						break;
					}
				}
			});
			return mPickerDialog;

		// The message joins the subject's two name fields with the day and hour of mSelected.
		// Cancel is disabled, so one of the two buttons must be pressed.
		case TIMETABLE_DIALOG_DELETE_SUBJ:

			int weekHoursNum;
			if (mWeek == 1) {

				weekHoursNum = mHoursNum;
			} else {

				weekHoursNum = mHoursNum_N;
			}

			// gets ids
			int idPos = (mSelected / (weekHoursNum + 1)) * 100
					+ (mSelected % (weekHoursNum + 1));

			String[] nameAbbr = mDatabase.getNameAbbrSubject(mTableName,
					String.valueOf(idPos));

			// prevent from error if no such id
			if (nameAbbr == null) {

				return null;
			}

			AlertDialog.Builder builderDelete = new AlertDialog.Builder(this,
					R.style.AppCompatAlertDialogStyle);

			builderDelete
					.setMessage(
							res.getString(R.string.timetable_dialog_del_msg)
									+ nameAbbr[0] + " - " + nameAbbr[1] + " ("
									+ TimeTableUtility.getFullDay(
											getResources(), mSelected,
											weekHoursNum)
									+ " - "
									+ TimeTableUtility.getHour(res, mSelected,
											weekHoursNum)
									+ "."
									+ res.getString(R.string.timetable_dialog_picker_hour)
									+ ")?")
					.setCancelable(false)
					.setPositiveButton(
							res.getString(R.string.timetable_dialog_del_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									// The id is recomputed from mWeek when the button is pressed.
									int idPos;

									if (mWeek == 1) {

										idPos = (mSelected / (mHoursNum + 1))
												* 100
												+ (mSelected % (mHoursNum + 1));
									} else {

										idPos = (mSelected / (mHoursNum_N + 1))
												* 100
												+ (mSelected % (mHoursNum_N + 1));
									}

									// delete subject from the database
									mDatabase.updateIdTimeTable(mTableName,
											String.valueOf(idPos), 0, " ", " ",
											" ", 0);

									// updates cursor for timetable
									if (mWeek == 1) {

										mLessonsAdapter.updateCursor();
									} else {

										mLessonsAdapter2.updateCursor();
									}

									Intent i = new Intent();
									i.setAction("actionTimetableChanged");
									sendBroadcast(i);
								}
							})
					.setNegativeButton(
							res.getString(R.string.timetable_dialog_del_no),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {

									// Declining returns to the picker for the same cell.
									showDialog(TIMETABLE_DIALOG_PICKER_ID);
								}
							});

			mAlertDialog = builderDelete.create();
			return mAlertDialog;
		case TIMETABLE_DIALOG_WEEK_LETTER:

			// creates dialog to edit string
			DaysEditDialog dialog = new DaysEditDialog(this,
					R.style.AppCompatAlertDialogStyle);
			// Limits the week letter to a single character.
			dialog.setLengthEditText(1);
			dialog.setText(res.getString(R.string.dialog_hours_update_cell));
			dialog.setEdit(mWeekLetter);
			// creates and sets listener to dismiss part
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface dialog) {

					DaysEditDialog myDialog = (DaysEditDialog) dialog;

					if (myDialog.getChoise() == 0) {

						String newString = myDialog.getEdit();
						// Type 1 stores the letter under index 0, and type 2 stores it under index
						// 1 or 2 by the current week. The current week's header is then rebuilt to
						// show it.
						if (mType == 1) {

							mDatabase.updateWeekLetter(0, newString);
						} else if (mWeek == 1) {

							mDatabase.updateWeekLetter(1, newString);
						} else if (mWeek == 2) {

							mDatabase.updateWeekLetter(2, newString);
						}

						if (mWeek == 1) {

							if (mHoursAdapter != null) {

								mHoursAdapter.close();
							}
							mHoursAdapter = new HoursAdapter(myReference, 0,
									mHoursNum, mDatabase, mWeek, mType);
							mHoursAdapter.changeBackground(mHoursColor);
							mHoursView.setAdapter(mHoursAdapter);
						} else {

							if (mHoursAdapter2 != null) {

								mHoursAdapter2.close();
							}
							mHoursAdapter2 = new HoursAdapter(myReference, 0,
									mHoursNum_N, mDatabase, mWeek, mType);
							mHoursAdapter2.changeBackground(mHoursColor_N);
							mHoursView2.setAdapter(mHoursAdapter2);
						}
						dialog.dismiss();
					} else {

						dialog.dismiss();
					}
				}
			});

			return dialog;

		case TIMETABLE_DIALOG_TYPE_SETTINGS:

			String[] itemsType = getResources().getStringArray(
					R.array.timetable_type);
			AlertDialog.Builder builder = new AlertDialog.Builder(this,
					R.style.AppCompatAlertDialogStyle);
			builder.setTitle(R.string.menu_type);
			builder.setNegativeButton(R.string.button_cancel, null);
			// The checked item is mType - 1, so type 1 is the first entry in
			// R.array.timetable_type.
			builder.setSingleChoiceItems(itemsType, mType - 1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							// Picking a different type saves it and restarts the activity through
							// refresh(), so onCreate sets up the grids again from the new
							// "key_type". Picking the current type only closes the list.
							if (mType != item + 1) {

								mPreferences.edit()
										.putInt("key_type", item + 1).commit();
								refresh();
								Intent i = new Intent();
								i.setAction("actionTimetableChanged");
								sendBroadcast(i);
							} else {

								dialog.dismiss();
							}
						}
					});
			return builder.create();

		case TIMETABLE_DIALOG_TYPE_BACKUP_RESTORE:

			String[] items = getResources().getStringArray(
					R.array.backup_restore);

			// Before any backup, the type and each week's fixed-hours flag, lesson length (45 by
			// default) and day count (5 by default) are copied into the database, along with the
			// first day. The restore branch copies them back into the preferences.
			mDatabase.addType(mType);
			boolean mIsFixedTime = mPreferences.getBoolean("hours_fixed",
					false);
			int mLessonTime = mPreferences.getInt("hours_time", 45);

			boolean mIsFixedTime_N = mPreferences.getBoolean("hours_fixed_n",
					false);
			int mLessonTime_N = mPreferences.getInt("hours_time_n", 45);

			int numberDays = mPreferences.getInt("preferences_number_of_days", 5);
			int numberDays_N = mPreferences.getInt("preferences_number_of_days_n", 5);
			int startDay = mPreferences.getInt("preferencies_first_day", 0);

			mDatabase.updateShared(1, true, mIsFixedTime, mLessonTime,
					numberDays, startDay);

			mDatabase.updateShared(2, true, mIsFixedTime_N, mLessonTime_N,
					numberDays_N, startDay);

			builder = new AlertDialog.Builder(this,
					R.style.AppCompatAlertDialogStyle);
			builder.setTitle(R.string.menu_backup_restore);
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					switch (item) {

					case 0:

						boolean isDone = true;

						// makeBackup result 0 means success. Codes 2, 3 and 4 show the
						// write-error, not-writable and no-SD-card messages, and any other code
						// shows nothing.
						switch (TimeTableUtility.makeBackup("table.bkp")) {

						case 0:
							TimeTableUtility.showCustomToast(
									TimeTableActivity.this,
									res.getString(R.string.backup_successful));
							isDone = true;
							break;

						case 2:
							TimeTableUtility.showCustomToast(
									TimeTableActivity.this,
									res.getString(R.string.backup_error_write));
							isDone = false;
							break;

						case 3:
							TimeTableUtility
									.showCustomToast(
											TimeTableActivity.this,
											res.getString(R.string.backup_not_writable));
							isDone = false;
							break;

						case 4:
							TimeTableUtility.showCustomToast(
									TimeTableActivity.this,
									res.getString(R.string.backup_no_sd_card));
							isDone = false;
							break;

						default:
							isDone = false;
						}

						// The list is dismissed only after a successful backup.
						if (isDone) {

							dialog.dismiss();
						}
						break;
					case 1:

						showDialog(TIMETABLE_DIALOG_RESTORE);
						break;
					case 2:

						// Sending by mail needs a connection. Without one, the no-connection
						// dialog offers the wireless settings.
						if (!TimeTableUtility
								.isOnline(TimeTableActivity.this)) {

							showDialog(TIMETABLE_DIALOG_NO_CONNECTION);
						} else {

							isDone = false;

							// The mail copy is written to table.qtt. A failed write closes the
							// list, and a good one opens a chooser for an ACTION_SEND intent with
							// that file attached.
							switch (TimeTableUtility.makeBackup("table.qtt")) {

							case 0:
								isDone = true;
								break;

							case 2:
								TimeTableUtility.showCustomToast(
										TimeTableActivity.this,
										res.getString(R.string.backup_error_write));
								break;

							case 3:
								TimeTableUtility
										.showCustomToast(
												TimeTableActivity.this,
												res.getString(R.string.backup_not_writable));
								break;

							case 4:
								TimeTableUtility.showCustomToast(
										TimeTableActivity.this,
										res.getString(R.string.backup_no_sd_card));
								break;
							default:
							}

							if (!isDone) {

								dialog.dismiss();
							} else {

								String mailMessage = getResources().getString(
										R.string.mail_text);

								Intent emailIntent = new Intent(
										android.content.Intent.ACTION_SEND);
								emailIntent.setType("application/qtt");
								emailIntent
										.putExtra(
												android.content.Intent.EXTRA_SUBJECT,
												getResources()
														.getString(
																R.string.mail_subject));
								emailIntent
										.putExtra(
												android.content.Intent.EXTRA_TEXT,
												mailMessage);

								String root = Environment
										.getExternalStorageDirectory()
										.toString();

								// Attaches table.qtt from the valmevex/stt folder on external
								// storage.
								emailIntent
										.putExtra(
												android.content.Intent.EXTRA_STREAM,
												Uri.fromFile(new File(root
														+ "/valmevex/stt",
														"table.qtt")));

								startActivity(Intent
										.createChooser(
												emailIntent,
												getResources()
														.getString(
																R.string.mail_chooser_title)));
							}
						}
						break;
					case 3:

						// Sharing through ShareBackupActivity also needs a connection first.
						if (!TimeTableUtility
								.isOnline(TimeTableActivity.this)) {

							showDialog(TIMETABLE_DIALOG_NO_CONNECTION);
						} else {

							Intent shareBackupIntent = new Intent(
									TimeTableActivity.this,
									ShareBackupActivity.class);
							TimeTableActivity.this
									.startActivity(shareBackupIntent);
						}
						break;

					default:
						dialog.dismiss();
					}
				}
			});

			return builder.create();

		case TIMETABLE_DIALOG_RESTORE:
			builder = new AlertDialog.Builder(this,
					R.style.AppCompatAlertDialogStyle);
			builder.setTitle(R.string.menu_backup_restore);
			builder.setMessage(R.string.timetable_dialog_restore_msg)
					.setCancelable(false)
					.setPositiveButton(
							R.string.timetable_dialog_subject_update_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									// makeRestore codes: 0 success, 1 restore error, 3 not
									// writable, 4 no SD card and 5 not readable; any other code
									// does nothing.
									switch (TimeTableUtility
											.makeRestore("table.bkp")) {

									case 0:

										TimeTableUtility
												.showCustomToast(
														TimeTableActivity.this,
														res.getString(R.string.restore_successful));

										// The adapters are closed before refreshDatabase, and the
										// activity restarts through refresh() at the end, so they
										// are not used again.
										mLessonsAdapter.close();
										mLessonsAdapter2.close();
										mHoursAdapter.close();
										mHoursAdapter2.close();

										mDatabase
												.refreshDatabase(TimeTableActivity.this);

										// The values the backup dialog saved into the database are
										// copied back into the preferences, so the restarted
										// screen reads the restored day counts, first day, type
										// and hour settings.
										mPreferences
												.edit()
												.putInt("preferences_number_of_days",
														mDatabase
																.loadDaysNumber(1))
												.commit();
										mPreferences
												.edit()
												.putInt("preferences_number_of_days_n",
														mDatabase
																.loadDaysNumber(2))
												.commit();
										mPreferences
												.edit()
												.putInt("preferencies_first_day",
														mDatabase
																.loadDaysStart())
												.commit();

										mType = mDatabase.loadType();

										mPreferences.edit()
												.putInt("key_type", mType)
												.commit();

										boolean helpFixed = mDatabase
												.loadFixed(1);
										boolean helpFixed_N = mDatabase
												.loadFixed(2);

										mPreferences
												.edit()
												.putBoolean("hours_fixed",
														helpFixed).commit();
										mPreferences
												.edit()
												.putBoolean("hours_fixed_n",
														helpFixed_N).commit();

										int helpFixedTime = mDatabase
												.loadFixedTime(1);
										int helpFixedTime_N = mDatabase
												.loadFixedTime(2);
										mPreferences.edit()
												.putInt("hours_time",
														helpFixedTime).commit();
										mPreferences
												.edit()
												.putInt("hours_time_n",
														helpFixedTime_N)
												.commit();

										Intent i1 = new Intent();
										i1.setAction("actionTimetableChanged");
										sendBroadcast(i1);

										// Restarts the screen so every grid is rebuilt from the
										// restored data.
										refresh();
										break;
									case 1:
										TimeTableUtility
												.showCustomToast(
														TimeTableActivity.this,
														res.getString(R.string.restore_error));
										break;
									case 3:
										TimeTableUtility
												.showCustomToast(
														TimeTableActivity.this,
														res.getString(R.string.backup_not_writable));
										break;
									case 4:
										TimeTableUtility
												.showCustomToast(
														TimeTableActivity.this,
														res.getString(R.string.backup_no_sd_card));
										break;
									case 5:
										TimeTableUtility
												.showCustomToast(
														TimeTableActivity.this,
														res.getString(R.string.backup_not_readable));
										break;
									}
								}
							})
					.setNegativeButton(
							res.getString(R.string.timetable_dialog_subject_update_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});

			return builder.create();

		case TIMETABLE_DIALOG_NO_CONNECTION:

			builder = new AlertDialog.Builder(this,
					R.style.AppCompatAlertDialogStyle);
			builder.setCancelable(true);
			builder.setTitle(R.string.no_connection_title);
			builder.setMessage(R.string.no_connection);
			builder.setPositiveButton(R.string.button_connect,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// Opens the system wireless settings.
							TimeTableActivity.this
									.startActivity(new Intent(
											Settings.ACTION_WIRELESS_SETTINGS));
						}
					});
			builder.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});

			return builder.create();

		default:
			return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The week-switch item is shown only for type 2 and hidden for type 1. Any other value
		// leaves its visibility as inflated.
		if (mType == 1) {

			MenuItem switchWeek = menu.findItem(R.id.menu_week_switch);
			switchWeek.setVisible(false);
		} else if (mType == 2) {

			MenuItem switchWeek = menu.findItem(R.id.menu_week_switch);
			switchWeek.setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.menu_type:

			showDialog(TIMETABLE_DIALOG_TYPE_SETTINGS);
			return true;

		case R.id.menu_capture:

			// 1 marks a capture started from the menu, as opposed to 2, which onResume sets.
			mCaptureFrom = 1;
			captureScreens();
			return true;

		case R.id.menu_week_switch:

			if (mType == 2) {

				changeWeek();
			}
			return true;

		case R.id.menu_backup_restore:

			// rebuilt each time, so the preferences copied into the database are current
			removeDialog(TIMETABLE_DIALOG_TYPE_BACKUP_RESTORE);
			showDialog(TIMETABLE_DIALOG_TYPE_BACKUP_RESTORE);
			return true;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a toast only for menu captures, because onResume shows its own for intent captures.
	 * For type 2 it first moves to the other week, then waits 1500 ms before opening
	 * CaptureActivity, and onActivityResult switches back afterwards.
	 */
	private void captureScreens() {

		// captures both
		if (mCaptureFrom == 1) {

			TimeTableUtility.showCustomToast(this,
					getResources().getString(R.string.capture_toast));
		}

		if (mType == 2) {

			changeWeek();

			// mWeek already holds the new week here, so the fading layout is the one just brought
			// in.
			if (mWeek == 1) {

				screenLayout1.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.fade));
			} else {

				screenLayout2.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.fade));
			}
		}

		new Handler().postDelayed(new Runnable() {
			public void run() {

				Intent myIntent = new Intent(TimeTableActivity.this,
						CaptureActivity.class);

				myIntent.putExtra("keyTypeWeek", mType);
				startActivityForResult(myIntent, CAPTURE_INTENT_CODE);
				overridePendingTransition(R.anim.zoom_in, R.anim.hold);
			}
		}, 1500);
	}

	/**
	 * Switches between weeks: screen, animations and table names.
	 */
	private void changeWeek() {

		// Moving from week 1 to 2 slides left and shows the next flipper child. Moving back slides
		// right and shows the previous one, keeping mWeek and the table names in step with the
		// visible table.
		if (mWeek == 1) {

			mWeek = 2;

			mTableName = "TIMETABLE_N";
			mTableNameHours = "TABLEHOURS_N";

			mViewFlipper.setInAnimation(mSlideLeftIn);
			mViewFlipper.setOutAnimation(mSlideLeftOut);

			mViewFlipper.showNext();
		} else {

			mWeek = 1;

			mTableName = "TIMETABLE";
			mTableNameHours = "TABLEHOURS";

			mViewFlipper.setInAnimation(mSlideRightIn);
			mViewFlipper.setOutAnimation(mSlideRightOut);

			mViewFlipper.showPrevious();
		}
	}

	/**
	 * Restarts the screen without animation, so onCreate re-reads type, hours and colors. The
	 * database is closed and nulled first, and onDestroy then skips closing it again.
	 */
	private void refresh() {

		mDatabase.close();
		mDatabase = null;
		finish();
		Intent myIntent = new Intent(this, TimeTableActivity.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		overridePendingTransition(0, 0);
		startActivity(myIntent);
	}

	/**
	 * A picker left showing is dismissed on every resume. When the launching intent has "capture"
	 * equal to 1, a capture starts after 1000 ms, and mCaptureFrom 2 makes onActivityResult finish
	 * the screen once it returns.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (mPickerDialog != null) {

			if (mPickerDialog.isShowing()) {

				mPickerDialog.dismiss();
			}
		}

		if (getIntent().getIntExtra("capture", -1) == 1) {

			mCaptureFrom = 2;
			TimeTableUtility.showCustomToast(this, getResources().getString(R.string.capture_toast));

			new Handler().postDelayed(new Runnable() {
				public void run() {

					captureScreens();
				}
			}, 1000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Applies the hold and zoom_exit pair as this screen pauses.
		overridePendingTransition(R.anim.hold, R.anim.zoom_exit);

		TimeTableUtility.setSharedLocale(this);
	}

	/**
	 * Returns table_2 for screen number 2 and table_1 for any other value, looked up inside the
	 * flipper. If the static flipper is still null it falls back on myReference, so onCreate must
	 * have run first.
	 */
	public static RelativeLayout getCaptureTable(int screenNum) {

		if (mViewFlipper == null) {

			mViewFlipper = (ViewFlipper) myReference.findViewById(R.id.flipper);
		}

		if (screenNum == 2) {

			screenLayout2 = (RelativeLayout) mViewFlipper
					.findViewById(R.id.table_2);

			return screenLayout2;
		} else {

			screenLayout1 = (RelativeLayout) mViewFlipper
					.findViewById(R.id.table_1);

			return screenLayout1;
		}
	}
}
