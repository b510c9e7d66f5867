/*
 * Runs the app's main menu screen: four tabs (timetable, settings, data, info) switch between
 * panels, and a board shows today's date, the week label and the coming lessons as returned by
 * WidgetUtility. Language, first day of the week, number of days and timetable type are kept in
 * SharedPreferences. Each change there sends the "actionTimetableChanged" broadcast and restarts
 * the activity through refresh(), so onCreate rereads everything. The data tab opens only once
 * external storage write permission is granted, and leads to backup, restore, emailing a backup
 * and capturing the timetable. The static nested dialog fragments read and write the static
 * mPreferences and mType, so onCreate must have run before any of them is shown.
 */
package com.valmevex.android.timetable;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MainActivity extends FragmentActivity
		implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Request code for the capture launch of TimeTableActivity; onActivityResult tells it apart
	 * from TIMETABLE_INTENT_CODE (8) by this value.
	 */
	private static final int CAPTURE_INTENT_CODE = 9;
	private static final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * Timetable type: 1 for the simple radio button, 2 for the even/odd one. It is static so the
	 * static dialog fragments can read it for backup and set it on restore, and it is reloaded
	 * from "key_type" in onCreate and updateBoard.
	 */
	private static int mType = 1;

	// keys
	private final static String PREFERENCES_LANGUAGE = "key_language";
	/**
	 * Stores the selected position of the first-day spinner as an index into timetable_days_full,
	 * with 0 as the default when nothing is saved.
	 */
	private final static String PREFERENCES_FIRST_DAY_IN_WEEK = "preferencies_first_day";

	/**
	 * One value per bottom menu tab; setMainItem shows the panel that belongs to the chosen value
	 * and hides the other three.
	 */
	private enum Item {
		TIMETABLE, SETTINGS, DATA, INFO
	}

	/**
	 * Number of days shown (5, 6 or 7), read from the preference key for the current week parity;
	 * see setNumOfDays.
	 */
	private int daysNum;
	private int firstDayInWeek;
	/**
	 * Language code picked by the user; onCreate replaces an empty saved value with the system
	 * language, so this is never empty after onCreate.
	 */
	private String mLocale;
	private TextView main_info_text;
	private TextView main_timetable_text;
	private TextView main_data_text;
	private TextView main_settings_text;
	private ImageView main_info_img;
	private ImageView main_timetable_img;
	private ImageView main_data_img;
	private ImageView main_settings_img;
	private LinearLayout main_data;
	private LinearLayout main_settings;
	private LinearLayout main_timetable;
	private LinearLayout main_info;
	private RelativeLayout mWidget;
	private RelativeLayout subpart_info;
	private RelativeLayout subpart_data;
	private LinearLayout subpart_timetable;
	private RelativeLayout subpart_settings;
	private ImageButton buttonTimetable;
	/**
	 * Tab that is currently selected; onBack reads it to decide between going back to the
	 * timetable tab and finishing the activity.
	 */
	private static Item mainItem;

	private Spinner spinerLanguage;
	private Spinner spinerDays;
	private RadioButton simple, evenOdd;
	private RadioButton radioNum5, radioNum6, radioNum7;

	TextView lesson1, lesson2;
	TextView next;
	TextView room1, room2;
	TextView time1, time2;
	TextView next_day;

	/**
	 * Support fragment manager used to show the dialog fragments by tag.
	 */
	private FragmentManager fm;

	private static final int TIMETABLE_DIALOG_RATINGS = 9;
	private RateDialogFragment rateDialog;

	/**
	 * Static so the static nested dialog fragments can use it without an activity field; it is
	 * assigned at the start of onCreate.
	 */
	private static SharedPreferences mPreferences;

	private LinearLayout backupButton;
	private LinearLayout emailButton;

	private InterstitialAd mInterstitialAd;

	private static final int TIMETABLE_DIALOG_BACKUP = 6;
	private static final int TIMETABLE_DIALOG_NO_CONNECTION = 8;
	private static final int TIMETABLE_DIALOG_RESTORE = 7;

	private BackupDialogFragment backupDialog;
	private RestoreDialogFragment restoreDialog;
	private NoConnectionDialogFragment noConnectionDialog;

	private LinearLayout restoreButton;
	private LinearLayout captureButton;

	private static final int TIMETABLE_INTENT_CODE = 8;

	/**
	 * Set to true only when the device was online during onCreate; it decides whether returning
	 * from TimeTableActivity shows or loads an interstitial.
	 */
	private static boolean isAdVisible = false;

	private ImageView mMyBannerView, mMyBannerView2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPreferences = getSharedPreferences("timetable_preferences", MODE_PRIVATE);

		Configuration config = getBaseContext().getResources()
				.getConfiguration();

		mLocale = mPreferences.getString(PREFERENCES_LANGUAGE, "");
		mType = mPreferences.getInt("key_type", 1);

		String configLocale = config.locale.getLanguage();

		// The saved language is applied only when the user picked one that differs from the system
		// language. This has to happen before setContentView so the layout inflates with the
		// chosen language's strings.
		if (!"".equals(mLocale) && !configLocale.equals(mLocale)) {
			Locale locale = new Locale(mLocale);
			Locale.setDefault(locale);
			config.locale = locale;
			getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}

		// An empty preference means "follow the system". Taking the system code here lets the
		// spinner find its position and keeps the listener from restarting on its first callback.
		// For example, with system "de" and an empty preference, mLocale becomes "de", so
		// selecting "de" changes nothing.
		if ("".equals(mLocale)) {
			mLocale = configLocale;
		}

		setContentView(R.layout.main);

		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(MY_AD_UNIT_ID);
		// Once the ad is closed, the next one is loaded at once and the screen returns to the
		// timetable tab.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestNewInterstitial();
				setMainItem(Item.TIMETABLE);
			}
		});

		fm = getSupportFragmentManager();

		rateDialog = new RateDialogFragment();
		backupDialog = new BackupDialogFragment();
		restoreDialog = new RestoreDialogFragment();
		noConnectionDialog = new NoConnectionDialogFragment();

		subpart_timetable = (LinearLayout) findViewById(R.id.main_widget_part);
		subpart_data = (RelativeLayout) findViewById(R.id.main_subpart_data);
		subpart_info = (RelativeLayout) findViewById(R.id.main_subpart_info);
		subpart_settings = (RelativeLayout) findViewById(R.id.main_subpart_settings);
		TextView facebookText = (TextView) findViewById(R.id.info_facebook_text);
		TextView facebookLink = (TextView) findViewById(R.id.info_facebook_link);

		RelativeLayout proLink = (RelativeLayout) findViewById(R.id.info_pro_link);
		proLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.valmevex.android.timetablepro"));
				startActivity(intent);
			}
		});

		// Fixed English text, not taken from resources, so the language setting does not change
		// it.
		String fText1 = "Follow us:";
		String fText2 = "Facebook/Quick-TimeTable";

		facebookText.setText(fText1);
		facebookLink.setText(fText2);

		facebookLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent browserIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://social.example/pages/timetable"));
				startActivity(browserIntent);
			}
		});

		Calendar calendar = Calendar.getInstance();
		int actualMonth = calendar.get(Calendar.MONTH);
		int actualDay = calendar.get(Calendar.DAY_OF_WEEK);
		int actualDate = calendar.get(Calendar.DATE);
		String[] dayNames = getResources().getStringArray(R.array.widget_daynames);
		// The month from Calendar is zero-based, hence the +1; 7 March gives "7. 3.".
		String today = actualDate + ". " + (actualMonth + 1) + ".";

		TextView week = (TextView) findViewById(R.id.main_menu_week);
		week.setText(getResources().getString(R.string.hours_week) + ": "
				+ TimeTableUtility.getWeek(getApplicationContext()));

		main_timetable = (LinearLayout) findViewById(R.id.main_timetable);
		main_data = (LinearLayout) findViewById(R.id.main_data);
		main_info = (LinearLayout) findViewById(R.id.main_info);
		main_settings = (LinearLayout) findViewById(R.id.main_settings);
		main_info_text = (TextView) findViewById(R.id.main_info_text);
		main_timetable_text = (TextView) findViewById(R.id.main_timetable_text);
		main_data_text = (TextView) findViewById(R.id.main_data_text);
		main_settings_text = (TextView) findViewById(R.id.main_settings_text);
		main_info_img = (ImageView) findViewById(R.id.main_info_img);
		main_timetable_img = (ImageView) findViewById(R.id.main_timetable_img);
		main_data_img = (ImageView) findViewById(R.id.main_data_img);
		main_settings_img = (ImageView) findViewById(R.id.main_settings_img);

		main_timetable.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setMainItem(Item.TIMETABLE);

			}
		});

		main_data.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The data tab goes through the storage permission check first; checkDataAccess
				// ends in startAction, which selects the tab.
				checkDataAccess();
			}
		});

		main_info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setMainItem(Item.INFO);

			}
		});

		main_settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setMainItem(Item.SETTINGS);

			}
		});

		// set language
		String[] localeList = getResources().getStringArray(R.array.app_locale);
		// Stays 0, the first language, when mLocale is not in the app_locale list.
		int position = 0;

		spinerLanguage = (Spinner) findViewById(R.id.main_timetable_language_spinner);
		ArrayAdapter<CharSequence> adapterLanguage = ArrayAdapter
				.createFromResource(this, R.array.language_countries,
						android.R.layout.simple_spinner_item);

		for (int i = 0; i < localeList.length; i++) {
			if (localeList[i].equals(mLocale)) {
				position = i;
				break;
			}
		}

		adapterLanguage.setDropDownViewResource(R.layout.dropdown_item);
		spinerLanguage.setAdapter(adapterLanguage);
		spinerLanguage.setSelection(position);
		// app_locale is read in the same order as the language_countries entries shown by the
		// spinner, so a spinner position maps straight to a locale code.
		final List<String> languages = Arrays.asList(getResources()
				.getStringArray(R.array.app_locale));

		// The spinner also calls this once after setSelection during layout. The comparison with
		// mLocale below turns that call into a no-op instead of an endless restart.
		spinerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String selectedLocale = languages.get(position);

				if (!selectedLocale.equals(mLocale)) {
					mPreferences.edit().putString(PREFERENCES_LANGUAGE, selectedLocale).commit();

					// set language
					Locale newLocale = new Locale(selectedLocale);
					Locale.setDefault(newLocale);

					Configuration config = new Configuration();
					config.locale = newLocale;
					// A new Configuration holding only the locale is applied, then the broadcast
					// tells receivers the timetable changed, and refresh() recreates the screen in
					// the new language.
					getResources().updateConfiguration(config, null);

					Intent i = new Intent();
					i.setAction("actionTimetableChanged");
					sendBroadcast(i);

					refresh();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// getWeek(1) returns 1 in even-numbered weeks and 2 in odd ones, so the plain key serves
		// even weeks and the "_n" key serves odd weeks.
		int week1 = getWeek(1);
		if (week1 == 1)
			daysNum = mPreferences.getInt(
					"preferences_number_of_days", 5);
		else
			daysNum = mPreferences.getInt(
					"preferences_number_of_days_n", 5);

		radioNum5 = (RadioButton) findViewById(R.id.main_timetable_numdays_radio_5);
		radioNum5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateNumOfDays(5);
			}
		});
		radioNum6 = (RadioButton) findViewById(R.id.main_timetable_numdays_radio_6);
		radioNum6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateNumOfDays(6);
			}
		});
		radioNum7 = (RadioButton) findViewById(R.id.main_timetable_numdays_radio_7);
		radioNum7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateNumOfDays(7);
			}
		});

		setNumOfDays();

		// set first day
		firstDayInWeek = mPreferences.getInt(PREFERENCES_FIRST_DAY_IN_WEEK, 0);

		spinerDays = (Spinner) findViewById(R.id.main_timetable_days_spinner2);
		ArrayAdapter<CharSequence> adapterDays = ArrayAdapter
				.createFromResource(this, R.array.timetable_days_full,
						android.R.layout.simple_spinner_item);

		adapterDays.setDropDownViewResource(R.layout.dropdown_item);
		spinerDays.setAdapter(adapterDays);
		spinerDays.setSelection(firstDayInWeek);

		spinerDays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Skips the callback that setSelection(firstDayInWeek) triggers, so only a real
				// change is saved, broadcast and followed by a restart.
				if (position != firstDayInWeek) {
					firstDayInWeek = position;
					mPreferences.edit().putInt(PREFERENCES_FIRST_DAY_IN_WEEK,
							firstDayInWeek).commit();

					Intent i = new Intent();
					i.setAction("actionTimetableChanged");
					sendBroadcast(i);

					refresh();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// set type
		simple = (RadioButton) findViewById(R.id.main_timetable_type_radio_simple);
		simple.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicking the type that is already active does nothing, which avoids a useless
				// restart.
				if (mType != 1)
					setType(1);
			}
		});
		evenOdd = (RadioButton) findViewById(R.id.main_timetable_type_radio_two);
		evenOdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mType != 2)
					setType(2);
			}
		});

		setTypeStatus();

		mWidget = (RelativeLayout) findViewById(R.id.main_menu_widget);
		buttonTimetable = (ImageButton) findViewById(R.id.main_widget_button_tt);
		buttonTimetable.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// The timetable opens on finger lift only. Returning false leaves the event
				// unconsumed, so the button's own press handling still runs.
				case MotionEvent.ACTION_UP:

					Intent ttIntent = new Intent(getApplicationContext(),
							TimeTableActivity.class);
					// This request code makes onActivityResult reread the day count and the board,
					// because the timetable may have been edited.
					startActivityForResult(ttIntent, TIMETABLE_INTENT_CODE);
					overridePendingTransition(R.anim.zoom_in, R.anim.hold);
					return false;
				default:
					break;
				}
				return false;
			}
		});

		lesson1 = (TextView) findViewById(R.id.main_item_lesson_1);
		lesson2 = (TextView) findViewById(R.id.main_item_lesson_2);
		next = (TextView) findViewById(R.id.main_item_next);
		next_day = (TextView) findViewById(R.id.main_item_next_day);
		time1 = (TextView) findViewById(R.id.main_item_time_1);
		time2 = (TextView) findViewById(R.id.main_item_time_2);
		room1 = (TextView) findViewById(R.id.main_item_room_1);
		room2 = (TextView) findViewById(R.id.main_item_room_2);

		backupButton = (LinearLayout) findViewById(R.id.main_backup);
		backupButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backupDialog.show(fm, "fragment_backup");
			}
		});

		restoreButton = (LinearLayout) findViewById(R.id.main_restore);
		restoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				restoreDialog.show(fm, "fragment_restore");
			}
		});

		captureButton = (LinearLayout) findViewById(R.id.main_picture);
		captureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(getApplicationContext(),
						TimeTableActivity.class);
				// Opens the same activity as the timetable button but with the "capture" extra set
				// to 1. Its own request code means the return only handles the ad and does not
				// reload the board.
				myIntent.putExtra("capture", 1);
				startActivityForResult(myIntent, CAPTURE_INTENT_CODE);
				overridePendingTransition(R.anim.zoom_in, R.anim.hold);
			}
		});

		emailButton = (LinearLayout) findViewById(R.id.main_email);
		emailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Emailing needs a connection; when offline, the dialog offers to open the
				// wireless settings instead.
				if (!TimeTableUtility.isOnline(MainActivity.this))
					noConnectionDialog.show(fm, "fragment_no_connection");
				else {
					boolean isBackupOK = false;

					// makeBackup result codes: 0 means success; 2, 3 and 4 get an error toast
					// each; any other code is silently ignored. The email is built only for 0.
					switch (TimeTableUtility.makeBackup("table.qtt")) {
					case 0:
						isBackupOK = true;
						break;
					case 2:
						TimeTableUtility.showCustomToast(
								MainActivity.this, getResources().getString(
										R.string.backup_error_write));
						break;
					case 3:
						TimeTableUtility.showCustomToast(
								MainActivity.this, getResources().getString(
										R.string.backup_not_writable));
						break;
					case 4:
						TimeTableUtility.showCustomToast(
								MainActivity.this, getResources().getString(
										R.string.backup_no_sd_card));
						break;
					default:
						break;
					}

					if (isBackupOK) {
						Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);

						emailIntent.setType("application/qtt");
						emailIntent
								.putExtra(
										android.content.Intent.EXTRA_SUBJECT,
										getResources().getString(
												R.string.mail_subject));
						emailIntent.putExtra(
								android.content.Intent.EXTRA_TEXT,
								getResources()
										.getString(R.string.mail_text));

						// The attachment is table.qtt in the valmevex/stt folder under the
						// external storage root, passed as a file Uri.
						String root = Environment
								.getExternalStorageDirectory().toString();
						emailIntent.putExtra(
								android.content.Intent.EXTRA_STREAM, Uri
										.fromFile(new File(root
												+ "/valmevex/stt",
												"table.qtt")));
						startActivity(Intent.createChooser(
										emailIntent,
										getResources()
												.getString(
														R.string.mail_chooser_title)));
					}
				}
			}
		});

		TextView day = (TextView) findViewById(R.id.main_menu_day);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and is used directly as the index, so
		// widget_daynames needs at least eight entries.
		day.setText(dayNames[actualDay]);

		TextView date = (TextView) findViewById(R.id.main_menu_date);
		date.setText(today);

		// The static flag outlives activity instances, including those recreated by refresh(), so
		// it is cleared here and set again only when online.
		isAdVisible = false;
		boolean wasRateDialogShown = false;

		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		lay.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		mMyBannerView = (ImageView) findViewById(R.id.adIDView);
		mMyBannerView.setVisibility(View.GONE);
		mMyBannerView2 = (ImageView) findViewById(R.id.adIDView2);
		mMyBannerView2.setVisibility(View.GONE);

		if (TimeTableUtility.isOnline(this)) {
			isAdVisible = true;
			requestNewInterstitial();
		}

		// The rating prompt runs until the user answers yes or no, which sets "rate_show". Every
		// onCreate counts as a launch, including restarts caused by refresh().
		if (!mPreferences.getBoolean("rate_show", false)) {
			SharedPreferences.Editor editor = mPreferences.edit();

			// increment the launch counter
			long launch_count = mPreferences.getLong(
					"rate_launch_count", 0) + 1;
			editor.putLong("rate_launch_count",
					launch_count);

			// get date of first launch
			Long date_firstLaunch = mPreferences.getLong(
					"rate_first_launch", 0);
			// 0 means no first-launch time is stored yet; the current time is saved once and kept
			// for later launches.
			if (date_firstLaunch == 0) {
				date_firstLaunch = System.currentTimeMillis();
				editor.putLong("rate_first_launch",
						date_firstLaunch);
			}

			editor.commit();

			// wait at least 3 days and 7 launches before opening
			if (launch_count >= 7) {
				// 259200000 ms is 3 × 86400000, which is three days. A 7th launch two days after
				// the first shows nothing, while an 8th launch on day four shows the dialog.
				// "Later" leaves "rate_show" false, so the dialog comes back on each launch after
				// that.
				if (System.currentTimeMillis() >= date_firstLaunch
						+ 259200000L
						&& !wasRateDialogShown) {
					rateDialog.show(fm, "fragment_rate");
				}

			}
		}

		// The board is filled before the timetable panel is shown and animated.
		updateBoard();
		setMainItem(Item.TIMETABLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Only the field that onBack reads is reset here; the visible panel is switched by
		// setMainItem, which the interstitial's close listener calls.
		mainItem = Item.TIMETABLE;

		// On return from the plain timetable launch, the day count and board are reread because
		// the timetable may have been edited there.
		if (requestCode == TIMETABLE_INTENT_CODE) {
			if (isAdVisible) {
				showInterstitial();
			}

			setNumOfDays();
			updateBoard();
		}

		if (requestCode == CAPTURE_INTENT_CODE) {
			if (isAdVisible) {
				showInterstitial();
			}
		}
	}

	/**
	 * Reloads mType from preferences, then fills the board from the array that
	 * WidgetUtility.widgetUpdate returns. The array must have at least seven slots: lesson, time,
	 * lesson, time, next day, room, room. The database helper is closed right after the read.
	 */
	private void updateBoard() {
		mType = mPreferences.getInt("key_type", 1);

		MyDatabaseHelper database = MyDatabaseHelper
				.getInstance(getApplicationContext());
		String[] values = WidgetUtility.widgetUpdate(MainActivity.this, database);
		database.close();

		lesson1.setText(values[0]);
		if ((values[1] == null) || values[1].equals("")) {
			time1.setText("---");
		} else {
			time1.setText(values[1]);
		}

		lesson2.setText(values[2]);
		if ((values[3] == null) || values[3].equals("")) {
			time2.setText("---");

			// When the second lesson has no time, its room is cleared as well, so room2 is hidden
			// below even if a room was returned.
			values[6] = "";
		} else {
			time2.setText(values[3]);
		}

		next_day.setText(values[4]);

		// An empty or null room hides the view with GONE, so it takes no space; a value makes it
		// visible again.
		if ((values[5] == null) || values[5].equals("")) {
			room1.setVisibility(View.GONE);
		} else {
			room1.setVisibility(View.VISIBLE);
			room1.setText(values[5]);
		}

		if ((values[6] == null) || values[6].equals("")) {
			room2.setVisibility(View.GONE);
		} else {
			room2.setVisibility(View.VISIBLE);
			room2.setText(values[6]);
		}
	}

	/**
	 * Every tab is first reset to white text, the normal icon and a hidden panel, and then only
	 * the chosen tab is highlighted and its panel shown. Without the reset, the panel of the
	 * previous tab would stay visible. Only the timetable panel is animated.
	 */
	private void setMainItem(Item item) {
		mainItem = item;

		// uncheck all items
		subpart_timetable.setVisibility(View.GONE);
		subpart_data.setVisibility(View.GONE);
		subpart_info.setVisibility(View.GONE);
		subpart_settings.setVisibility(View.GONE);

		main_timetable_text.setTextColor(getResources().getColor(
				R.color.main_white));
		main_data_text.setTextColor(getResources().getColor(R.color.main_white));
		main_info_text.setTextColor(getResources()
				.getColor(R.color.main_white));
		main_settings_text.setTextColor(getResources().getColor(
				R.color.main_white));

		main_timetable_img.setImageDrawable(getResources().getDrawable(
				R.drawable.main_table));
		main_data_img.setImageDrawable(getResources().getDrawable(
				R.drawable.main_data));
		main_info_img.setImageDrawable(getResources().getDrawable(
				R.drawable.main_info));
		main_settings_img.setImageDrawable(getResources().getDrawable(
				R.drawable.main_settings));

		if (item == Item.TIMETABLE) {
			main_timetable_text.setTextColor(getResources().getColor(
					R.color.main_blue_light));
			main_timetable_img.setImageDrawable(getResources().getDrawable(
					R.drawable.main_table_hi));
			subpart_timetable.setVisibility(View.VISIBLE);
			Animation slideShow = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.slide_show);
			subpart_timetable.startAnimation(slideShow);
		} else if (item == Item.DATA) {
			main_data_text.setTextColor(getResources().getColor(
					R.color.main_blue_light));
			main_data_img.setImageDrawable(getResources().getDrawable(
					R.drawable.main_data_hi));
			subpart_data.setVisibility(View.VISIBLE);
		} else if (item == Item.INFO) {
			main_info_text.setTextColor(getResources().getColor(
					R.color.main_blue_light));
			main_info_img.setImageDrawable(getResources().getDrawable(
					R.drawable.main_info_hi));
			subpart_info.setVisibility(View.VISIBLE);
		} else if (item == Item.SETTINGS) {
			main_settings_text.setTextColor(getResources().getColor(
					R.color.main_blue_light));
			main_settings_img.setImageDrawable(getResources().getDrawable(
					R.drawable.main_settings_hi));
			subpart_settings.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Syncs the two radio buttons with mType; any value other than 1 checks the even/odd button.
	 */
	private void setTypeStatus() {
		if (mType == 1) {
			simple.setChecked(true);
			evenOdd.setChecked(false);
		} else {
			simple.setChecked(false);
			evenOdd.setChecked(true);
		}
	}

	/**
	 * Saves the type, restarts the screen and then broadcasts the change; finish() inside
	 * refresh() does not stop this method, so the broadcast is still sent.
	 */
	private void setType(int type) {
		mType = type;
		mPreferences.edit().putInt("key_type", mType).commit();
		refresh();

		Intent i = new Intent();
		i.setAction("actionTimetableChanged");
		sendBroadcast(i);
	}

	/**
	 * Finds the current week of the year using Monday as the first day and at least four days in
	 * the first week, then returns the argument or the other week by parity. With argument 1, week
	 * 10 gives 10 % 2 = 0, which equals pom 0, so 1 is returned; week 11 gives 2. Argument 2 ends
	 * with the same results.
	 */
	private int getWeek(int week) {

		Calendar calendar = Calendar.getInstance();

		int firstDay = mPreferences.getInt(PREFERENCES_FIRST_DAY_IN_WEEK, 0);

		if (firstDay != 6) {
			int shiftedDay = firstDay + 2;
		}

		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setMinimalDaysInFirstWeek(4);
		// Setting the date again makes the calendar recompute its fields under the new week rules
		// before WEEK_OF_YEAR is read.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DATE));
		int actualWeek = calendar.get(Calendar.WEEK_OF_YEAR);

		int pom = week;
		if (week == 1)
			pom = 0;
		else
			pom = 1;

		if ((actualWeek % 2) != pom) {
			if (week == 1)
				week = 2;
			else
				week = 1;
		}

		return week;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Plays the zoom exit animation when the screen leaves the foreground.
		overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming Back on key down stops the default handling from finishing the activity; the
		// real action runs on key up through onBack.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
		} else
			result = super.onKeyUp(keyCode, event);

		return result;
	}

	/**
	 * From data, settings or info, Back returns to the timetable tab; from the timetable tab it
	 * closes the activity.
	 */
	public void onBack() {
		if (mainItem == Item.DATA || mainItem == Item.SETTINGS
				|| mainItem == Item.INFO)
			setMainItem(Item.TIMETABLE);
		else
			finish();
	}

	/**
	 * Same restart as the instance refresh(), for static dialog fragments that only hold an
	 * activity reference. The current instance finishes and a new one starts without animation, so
	 * onCreate reloads all preferences.
	 */
	private static void refresh(FragmentActivity activity) {
		activity.finish();
		Intent myIntent = new Intent(activity, MainActivity.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.overridePendingTransition(0, 0);
		activity.startActivity(myIntent);
	}

	private void refresh() {
		finish();
		Intent myIntent = new Intent(this, MainActivity.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		overridePendingTransition(0, 0);
		startActivity(myIntent);
	}

	/**
	 * "Yes" and "no" both set "rate_show" for good, which stops the launch counting in onCreate;
	 * "yes" also opens the store page. "Later" only dismisses the dialog.
	 */
	public static class RateDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(getActivity(),
							R.style.AppCompatAlertDialogStyle));

			builder.setTitle(R.string.rate_title);
			builder.setMessage(R.string.rate_text)
					.setPositiveButton(R.string.rate_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									mPreferences.edit()
											.putBoolean("rate_show", true)
											.commit();

									Intent intent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id=com.valmevex.android.timetable"));
									startActivity(intent);
								}
							})
					.setNegativeButton(R.string.rate_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									mPreferences.edit()
											.putBoolean("rate_show", true)
											.commit();
								}
							})
					.setNeutralButton(R.string.rate_later,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});

			return builder.create();
		}
	}

	/**
	 * Before writing table.bkp, this copies the type and the settings of both weeks into the
	 * database, so a restore can rebuild the preferences from the backup. Week 1 uses the plain
	 * keys and week 2 the "_n" keys, with defaults of 45 minutes per lesson and 5 days. Result
	 * codes are handled as in the email path: 0 succeeds, 2 to 4 show errors, and others are
	 * ignored.
	 */
	public static class BackupDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(getActivity(),
							R.style.AppCompatAlertDialogStyle));

			builder.setTitle(R.string.menu_backup_restore);
			builder.setMessage(R.string.timetable_dialog_backup_msg)
					.setCancelable(true)
					.setPositiveButton(
							R.string.timetable_dialog_subject_update_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									MyDatabaseHelper database = MyDatabaseHelper
											.getInstance(getActivity());

									database.addType(MainActivity.mType);

									boolean mIsFixedTime = mPreferences
											.getBoolean(
													"hours_fixed",
													false);
									int mLessonTime = mPreferences.getInt(
											"hours_time",
											45);

									boolean mIsFixedTime_N = mPreferences
											.getBoolean(
													"hours_fixed_n",
													false);
									int mLessonTime_N = mPreferences.getInt(
											"hours_time_n",
											45);

									int numberDays = mPreferences.getInt(
											"preferences_number_of_days", 5);
									int numberDays_N = mPreferences
											.getInt("preferences_number_of_days_n", 5);

									int startDay = mPreferences.getInt(
											PREFERENCES_FIRST_DAY_IN_WEEK, 0);

									database.updateShared(1, true,
											mIsFixedTime, mLessonTime,
											numberDays, startDay);
									database.updateShared(2, true,
											mIsFixedTime_N, mLessonTime_N,
											numberDays_N, startDay);

									database.close();

									switch (TimeTableUtility.makeBackup("table.bkp")) {
									case 0:
										TimeTableUtility.showCustomToast(
												getActivity(), getResources()
														.getString(
																R.string.backup_successful));
										break;
									case 2:
										TimeTableUtility.showCustomToast(
												getActivity(), getResources()
														.getString(
																R.string.backup_error_write));
										break;
									case 3:
										TimeTableUtility.showCustomToast(
												getActivity(), getResources()
														.getString(
																R.string.backup_not_writable));
										break;
									case 4:
										TimeTableUtility.showCustomToast(
												getActivity(), getResources()
														.getString(
																R.string.backup_no_sd_card));
										break;
									default:
										break;
									}
								}
							})
					.setNegativeButton(
							getResources().getString(
									R.string.timetable_dialog_subject_update_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});

			return builder.create();
		}
	}

	/**
	 * The dialog cannot be cancelled, only answered. When makeRestore returns 0, the database is
	 * reloaded and every stored value is copied back into the preferences the backup dialog read
	 * from. The code then broadcasts and restarts the screen. Codes 1, 3, 4 and 5 show a toast,
	 * and other codes show nothing.
	 */
	public static class RestoreDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(getActivity(),
							R.style.AppCompatAlertDialogStyle));

			builder.setTitle(R.string.menu_backup_restore);
			builder.setMessage(R.string.timetable_dialog_restore_msg)
					.setCancelable(false)
					.setPositiveButton(
							R.string.timetable_dialog_subject_update_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									switch (TimeTableUtility.makeRestore("table.bkp")) {
									case 0:
										TimeTableUtility.showCustomToast(
												getActivity(), getResources()
														.getString(
																R.string.restore_successful));

										MyDatabaseHelper database = MyDatabaseHelper
												.getInstance(getActivity());

										database.refreshDatabase(getActivity());

										mPreferences
												.edit()
												.putInt("preferences_number_of_days",
														database.loadDaysNumber(1))
												.commit();
										mPreferences
												.edit()
												.putInt("preferences_number_of_days_n",
														database.loadDaysNumber(2))
												.commit();
										mPreferences
												.edit()
												.putInt(PREFERENCES_FIRST_DAY_IN_WEEK,
														database.loadDaysStart())
												.commit();

										// The static type is updated along with its preference, so
										// code that reads mType before the restart sees the
										// restored value.
										mType = database.loadType();
										mPreferences
												.edit()
												.putInt("key_type",
														mType).commit();

										boolean helpFixed = database
												.loadFixed(1);
										boolean helpFixed_N = database
												.loadFixed(2);

										mPreferences
												.edit()
												.putBoolean(
														"hours_fixed",
														helpFixed).commit();
										mPreferences
												.edit()
												.putBoolean(
														"hours_fixed_n",
														helpFixed_N).commit();

										int helpFixedTime = database
												.loadFixedTime(1);
										int helpFixedTime_N = database
												.loadFixedTime(2);

										mPreferences
												.edit()
												.putInt("hours_time",
														helpFixedTime).commit();
										mPreferences
												.edit()
												.putInt("hours_time_n",
														helpFixedTime_N)
												.commit();

										Intent i = new Intent();
										i.setAction("actionTimetableChanged");
										getContext().sendBroadcast(i);

										// The fragment has no access to the instance method, so
										// the activity is recreated through the static helper.
										refresh(getActivity());
										break;
									case 1:
										TimeTableUtility.showCustomToast(
												getActivity(), getResources()
														.getString(
																R.string.restore_error));
										break;
									case 3:
										TimeTableUtility.showCustomToast(
												getActivity(), getResources()
														.getString(
																R.string.backup_not_writable));
										break;
									case 4:
										TimeTableUtility.showCustomToast(
												getActivity(), getResources()
														.getString(
																R.string.backup_no_sd_card));
										break;
									case 5:
										TimeTableUtility.showCustomToast(
												getActivity(), getResources()
														.getString(
																R.string.backup_not_readable));
										break;
									}
								}
							})
					.setNegativeButton(
							getResources().getString(
									R.string.timetable_dialog_subject_update_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});

			return builder.create();
		}
	}

	/**
	 * The positive button opens the system wireless settings; the negative button and cancelling
	 * only dismiss the dialog.
	 */
	public static class NoConnectionDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(getActivity(),
							R.style.AppCompatAlertDialogStyle));

			builder.setCancelable(true);
			builder.setTitle(R.string.no_connection_title);
			builder.setMessage(R.string.no_connection)
					.setPositiveButton(R.string.button_connect,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									startActivity(new Intent(
											Settings.ACTION_WIRELESS_SETTINGS));
								}
							})
					.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});

			return builder.create();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mInterstitialAd != null) {
		}
	}

	/**
	 * Writes the chosen count to the keys of both weeks, so the setting applies to every week. For
	 * example, clicking 6 while daysNum is 5 stores 6 twice, broadcasts and restarts; clicking the
	 * count already set does nothing.
	 */
	private void updateNumOfDays(int num) {
		if (daysNum != num) {
			daysNum = num;
			mPreferences.edit()
					.putInt("preferences_number_of_days", daysNum)
					.commit();
			mPreferences.edit()
					.putInt("preferences_number_of_days_n", daysNum)
					.commit();

			Intent i = new Intent();
			i.setAction("actionTimetableChanged");
			sendBroadcast(i);

			refresh();
		}
	}

	/**
	 * Picks the key for the current week parity through getWeek(1). Only 5, 6 and 7 check a radio
	 * button; any other stored value leaves all three as they were.
	 */
	private void setNumOfDays() {
		int week = getWeek(1);

		if (week == 1)
			daysNum = mPreferences.getInt(
					"preferences_number_of_days", 5);
		else
			daysNum = mPreferences.getInt(
					"preferences_number_of_days_n", 5);

		if (daysNum == 5) {
			radioNum5.setChecked(true);
		} else if (daysNum == 6) {
			radioNum6.setChecked(true);
		} else if (daysNum == 7) {
			radioNum7.setChecked(true);
		}
	}

	/**
	 * Starts loading the next interstitial when the ad object exists.
	 */
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();

		if (mInterstitialAd != null) {
			mInterstitialAd.loadAd(adRequest);
		}
	}

	/**
	 * Shows the ad if it has loaded; if not, it starts a load so a later return can show one.
	 * Closing a shown ad triggers the next load through the listener set in onCreate.
	 */
	private void showInterstitial() {
		if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		} else {
			requestNewInterstitial();
		}
	}

	/**
	 * Request code for the storage permission, checked in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_SDCARD = 0;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// A single granted result opens the data tab through startAction; a denial only shows a
		// toast, and the current tab stays.
		if (requestCode == PERMISSION_REQUEST_SDCARD) {
			if (grantResults.length == 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, "SD card permission was granted."
						, Toast.LENGTH_LONG).show();
				startAction();
			} else {
				Toast.makeText(this, "SD card permission request was denied."
						, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The data tab needs write access to external storage; once it is granted, the tab opens
	 * directly without asking again.
	 */
	private void checkDataAccess() {
		// Check if the SD card permission is available
		int writePermission = ActivityCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (writePermission != PackageManager.PERMISSION_GRANTED) {
			requestSDCardPermission();
		} else {
			// Access to the SD card has already been granted
			startAction();
		}
	}

	/**
	 * Both branches ask for the same permission and differ only in the toast text, chosen by
	 * whether the system reports that a rationale should be shown.
	 */
	private void requestSDCardPermission() {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

			Toast.makeText(this,
					"SD card access is required.", Toast.LENGTH_LONG).show();

			ActivityCompat.requestPermissions(this,
					new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE },
					PERMISSION_REQUEST_SDCARD);

		} else {
			Toast.makeText(this, "Permission denied to read your External storage",
					Toast.LENGTH_LONG).show();

			ActivityCompat.requestPermissions(this,
					new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE },
					PERMISSION_REQUEST_SDCARD);
		}
	}

	/**
	 * Switches to the data tab with its backup, restore, email and capture actions. The
	 * transaction is committed with state loss allowed, which does not throw when it runs after
	 * the activity state has been saved.
	 */
	private void startAction() {
		if (!isFinishing()) {
			android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
			android.support.v4.app.FragmentTransaction ft = fm
					.beginTransaction();

			ft.commitAllowingStateLoss();
		}

		setMainItem(Item.DATA);
	}
}
