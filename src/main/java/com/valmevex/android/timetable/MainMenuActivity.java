/*
 * Runs the app's start screen. It applies a stored language, draws a chalkboard-style summary of
 * the current and next lessons, and hosts two fold-out panels: one for settings, one for backup,
 * restore, capture and email. Settings changes go through QuickAction popups whose handlers write
 * SharedPreferences, broadcast "actionTimetableChanged" and then call refresh(), which finishes
 * this activity and starts a fresh copy so onCreate re-reads every preference. Backup and restore
 * move the same set of preference values between SharedPreferences and the database, so the two
 * handlers must stay in step. onCreate also picks which banner to show and counts launches for the
 * rating prompt.
 */
package com.valmevex.android.timetable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainMenuActivity extends Activity {

	/**
	 * Request codes for startActivityForResult, checked in onActivityResult; they are a separate
	 * namespace from the dialog ids below, so equal numbers do not clash.
	 */
	private static final int TIMETABLE_INTENT_CODE = 8;
	private static final int CAPTURE_INTENT_CODE = 9;
	
	/**
	 * Ids for the showDialog and onCreateDialog pair; onCreateDialog returns null for any other
	 * id.
	 */
	private static final int TIMETABLE_DIALOG_RESTORE = 7;
	private static final int TIMETABLE_DIALOG_NO_CONNECTION = 8;
	private static final int TIMETABLE_DIALOG_RATINGS = 9;
	
	private LinearLayout mSettingsItems;
	private ImageButton mSettingsButton;
	/**
	 * Each flag records whether its fold-out panel is open; setBackupMenu, setSettingsMenu and
	 * hideMenus change it together with the panel's visibility, so a toggle never acts on stale
	 * state.
	 */
	private boolean mIsSettingsItemsVisible = false;
	private LinearLayout mBackupItems;
	private ImageButton mBackupingButton;
	private boolean mIsBackupItemsVisible = false;
	/**
	 * Pixel values for 3dp and 24dp, computed once in onCreate; the panel buttons swap between
	 * them as they open and close.
	 */
	private int padding_3dip_in_px;	
	private int padding_24dip_in_px;

	
	/**
	 * Selected timetable type, stored 1-based under "key_type", and 0 when nothing is stored;
	 * popup list positions are 0-based, hence the plus and minus one conversions.
	 */
	private int mType;
	/**
	 * Language code: the stored choice, or the system language when none is stored (set in
	 * onCreate).
	 */
	private String mLocale;
	private SharedPreferences mPreferences;
	private Animation animationIn;
	
	/**
	 * Kept as a field, unlike the other popups, because updateBoard re-checks its list item.
	 */
	private QuickAction mActionTimeTableType;
	
	//Google AD
	private AdView mAdBannerView;
	
	//My Ad
	private ImageView mMyBannerView;
	private ImageView mMyBannerView2;
	
	private RelativeLayout mWidget;

	/**
	 * Widget text views filled by updateBoard; they must be looked up in onCreate before
	 * updateBoard runs.
	 */
	TextView lesson1;
	TextView lesson2;
	TextView next;
	TextView next_day;
	
	TextView time1;
	TextView time2;

	TextView room1;
	TextView room2;

	/**
	 * True only when an AdMob request was made in onCreate and the ad screen has not been
	 * dismissed; onActivityResult reloads the ad only in that case.
	 */
	private boolean isAdVisible;
	
	
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Shared
		mPreferences = getSharedPreferences("timetable_preferences", Context.MODE_PRIVATE);
		
		// This configuration object is changed in place below, so resources pick up the stored
		// language before setContentView inflates the layout.
		final Configuration config = getBaseContext().getResources().getConfiguration();
		
		//Language & Type
		mLocale = mPreferences.getString("key_language", "");
		mType = mPreferences.getInt("key_type", 0);
		
		//current locale
		String configLocale = config.locale.getLanguage();
		
		// Switches language only when one is stored and differs from the system one; for example,
		// stored "ru" on an English device changes the resources and the default Locale.
		if (!"".equals(mLocale) && !configLocale.equals(mLocale)){
				
			final Locale locale = new Locale(mLocale);
			Locale.setDefault(locale);
			config.locale = locale;
			getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
			
		}
		
		// With no stored choice, falls back to the system language so the font choice and the
		// language list preselection below have a code to use.
		if ("".equals(mLocale)) mLocale = configLocale;
		
		//current informatiom
		Calendar calendar = Calendar.getInstance();
		int actualMonth = calendar.get(Calendar.MONTH); 
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and the raw value is used as the index
		// into widget_daynames below.
		int actualDay = calendar.get(Calendar.DAY_OF_WEEK);
		int actualDate = calendar.get(Calendar.DATE);		
		String[] dayNames = getResources().getStringArray(R.array.widget_daynames);
		
		// MONTH is 0-based, hence the plus one: on 5 March this builds "5. 3.".
		String today = new StringBuilder().append(actualDate).append(". ").append(actualMonth + 1).append(".").toString();

		//Animation
		animationIn = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
		final Animation animationSpinIn = AnimationUtils.loadAnimation(this, R.anim.spinning_in);
		final Animation animationSpinOut = AnimationUtils.loadAnimation(this, R.anim.spinning_out);	
		
		//Typeface
		Typeface chulkFont;
		
		// Russian gets its own chalk font; every other language uses the second asset.
		if (mLocale.equals("ru")){
			chulkFont = Typeface.createFromAsset(getAssets(), "fonts/Sketch.ttf");
		}
		else {
			chulkFont = Typeface.createFromAsset(getAssets(), "fonts/Desyrel.ttf");
		}
		
		setContentView(R.layout.main_menu);	
		
		//Set Background
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_menu_layout);
		
		// Values 0, 1 and 2 select the black, green and blue boards; any other value leaves the
		// layout's own background. The panel popup writes the same key.
		final int bgrType = mPreferences.getInt("preferences_menu_background", 0);
		if (bgrType == 0){
			mainLayout.setBackgroundResource(R.drawable.blackboard);
		}
		else if (bgrType == 1){
			mainLayout.setBackgroundResource(R.drawable.greenboard);
		}
		else if (bgrType == 2){
			mainLayout.setBackgroundResource(R.drawable.blueboard);
		}
		
		
		//Process Widget
		mWidget = (RelativeLayout) findViewById(R.id.main_menu_widget);
		
		// Pressing swaps in the pressed background and releasing opens the full timetable.
		// Returning true consumes the touch stream, so ACTION_UP is delivered after ACTION_DOWN.
		// The normal background comes back in onActivityResult and updateBoard.
		mWidget.setOnTouchListener(new View.OnTouchListener(){
	        public boolean onTouch(View v, MotionEvent event){
	            switch(event.getAction()){
	            	case MotionEvent.ACTION_DOWN:
	            		mWidget.setBackgroundResource(R.drawable.main_widget_bgr5);                
	                break;
	            	case MotionEvent.ACTION_UP:
	            	{
	            	    //Show table
	     		    	Intent ttIntent = new Intent(getApplicationContext() ,TimeTableActivity.class);	          		
	     		    	startActivityForResult(ttIntent, TIMETABLE_INTENT_CODE);	     		    	
	     		    	overridePendingTransition(R.anim.zoom_in, R.anim.hold);	            
	                }
	                break;
	            }
	            return true;
	        }

	    });
		
		//Assign text Views		
		lesson1 = (TextView) findViewById(R.id.main_item_lesson_1); 
		lesson2 = (TextView) findViewById(R.id.main_item_lesson_2); 	
		next = (TextView) findViewById(R.id.main_item_next); 
		next_day = (TextView) findViewById(R.id.main_item_next_day); 

		time1 = (TextView) findViewById(R.id.main_item_time_1); 
		time2 = (TextView) findViewById(R.id.main_item_time_2); 
		room1 = (TextView) findViewById(R.id.main_item_room_1); 
		room2 = (TextView) findViewById(R.id.main_item_room_2);
		
		lesson1.setTypeface(chulkFont);
		lesson2.setTypeface(chulkFont);
		next.setTypeface(chulkFont);
		next_day.setTypeface(chulkFont);
		
		time1.setTypeface(chulkFont);
		time2.setTypeface(chulkFont);

		room1.setTypeface(chulkFont);
		room2.setTypeface(chulkFont);
				
		//Assign Pane property
		mBackupItems = (LinearLayout) findViewById(R.id.main_menu_backup_items);
		// Both panels start closed, matching their false flags and the collapsed look the toggles
		// restore.
		mBackupItems.setVisibility(View.GONE);
		mIsBackupItemsVisible = false;
		
		final float scale =getResources().getDisplayMetrics().density;		
		// Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5, 3dp gives 5
		// px and 24dp gives 36 px (36.5 truncated).
		padding_3dip_in_px = (int) (3 * scale + 0.5f);		
		padding_24dip_in_px = (int) (24 * scale + 0.5f);
		
		mBackupingButton = (ImageButton) findViewById(R.id.main_menu_backup_fire);
		mBackupingButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setBackupMenu();					
			}
		});
		
		//Assign Settings Items Pane		
		mSettingsItems = (LinearLayout) findViewById(R.id.main_menu_settings_items);
		mSettingsItems.setVisibility(View.GONE);
		mIsSettingsItemsVisible = false;

		mSettingsButton = (ImageButton) findViewById(R.id.main_menu_settings_button);
		mSettingsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setSettingsMenu();					
			}
		});
		
		//Process Type Menu
		final String[] itemsType = getResources().getStringArray(R.array.timetable_type);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.menu_simple_spinner, itemsType);

	    mActionTimeTableType = new QuickAction(this);
	    // Preselects row mType - 1; with no stored type this passes -1.
	    mActionTimeTableType.setListView(R.layout.popup_listview, adapter, QuickAction.SELECT, mType - 1);
	    //setup the action item click listener
	    OnItemClickListener typeClickListenter = new OnItemClickListener() {		
			public void onItemClick(AdapterView<?> parent, final View view,
									 int position, long id) {

		    	//Process only if type changed
		    	if(mType != position+1){
			    	
			    	//Select Type in List	  
			    	((ListView)parent).setItemChecked(position, true);
			    	mType = position+1;
			    	
			    	//Set Shared Preferences
			    	mPreferences.edit().putInt("key_type", mType).commit();
			    	
			    	//Send Broadcast
					Intent i = new Intent();
					i.setAction("actionTimetableChanged");
					// Announces the change to any receiver registered for this action.
					sendBroadcast(i);
		    	}
		    	
		        // The popup is dismissed and the settings button spun back at 350 ms, before the
		        // restart at 700 ms, so the dismissal runs while this activity is still alive.
		        new Handler().postDelayed(new Runnable(){
				    public void run() {
				    	mActionTimeTableType.dismiss();								
						mSettingsButton.startAnimation(animationSpinOut);			            
				    }
				}, 350L);

		    	//Process Widget
				new Handler().postDelayed(new Runnable(){
				     public void run() {
				    	 refresh();
				     }
				}, 700L);
			}	
		};
		mActionTimeTableType.setListViewListener(typeClickListenter);
		
		//Process PANEL Menu
	    ActionItem blackBoard 	= new ActionItem(0, getResources().getString(R.string.panel_black), getResources().getDrawable(R.drawable.popup_black));
	    ActionItem greenBoard 	= new ActionItem(1, getResources().getString(R.string.panel_green), getResources().getDrawable(R.drawable.popup_green));
	    ActionItem blueBoard 	= new ActionItem(2, getResources().getString(R.string.panel_blue), getResources().getDrawable(R.drawable.popup_blue));
	    
	    final QuickAction actionBackgroundPanel = new QuickAction(this, QuickAction.VERTICAL);

	    actionBackgroundPanel.addActionItem(blackBoard);
	    actionBackgroundPanel.addActionItem(greenBoard);
	    actionBackgroundPanel.addActionItem(blueBoard);

	    //setup the action item click listener
	    actionBackgroundPanel.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
	        public void onItemClick(QuickAction source, int pos, int actionId) {
	        				
				//Animation
				mSettingsButton.startAnimation(animationSpinOut);			            
				
				// An action id outside 0 to 2 leaves bgr at -1; that value is stored and at the
				// next start matches no branch, so the layout keeps its own background.
				int bgr = -1;
	            if (actionId == 0){
	            	mainLayout.setBackgroundDrawable(null); 
		    		mainLayout.setBackgroundResource(R.drawable.blackboard);
		    		bgr = 0;
	            }
	            else if (actionId == 1){
	            	mainLayout.setBackgroundDrawable(null); 
		    		mainLayout.setBackgroundResource(R.drawable.greenboard);
		    		bgr = 1;
	            } 
	            else if (actionId == 2){
	            	mainLayout.setBackgroundDrawable(null); 
		    		mainLayout.setBackgroundResource(R.drawable.blueboard);
		    		bgr = 2;
	            } 
	            
	    		//Set Shared
	            mPreferences.edit().putInt("preferences_menu_background", bgr).commit();		            
	        }
	    });

	    //Process INFO menu	    
	    QuickAction actionInfo = new QuickAction(this);
		actionInfo.setInfoView(R.layout.info_layout);
		
		//Process language menu 1
		final String[] itemsLanguages = getResources().getStringArray(R.array.language_countries); 
		// The two arrays are parallel: row n of language_countries is displayed and entry n of
		// app_locale is stored. indexOf gives -1 when mLocale is not in the list.
		final List<String> languages = Arrays.asList(getResources().getStringArray(R.array.app_locale));		    
		
		ArrayAdapter<String> adapterLang = new ArrayAdapter<String>(getApplicationContext(), R.layout.menu_simple_spinner, itemsLanguages);

	    final QuickAction actionLanguage = new QuickAction(this);
	    actionLanguage.setListView(R.layout.popup_listview, adapterLang, QuickAction.SELECT, languages.indexOf(mLocale));
	    //setup the action item click listener
	    OnItemClickListener langClickListenter = new OnItemClickListener() {		
			public void onItemClick(AdapterView<?> parent, final View view,
									 int position, long id) {
	    	
		    	String selectedLocale = languages.get(position);
		    	
		    	if (!selectedLocale.equals(mLocale)){
		    		
		    		//Select Language in List	  
			    	((ListView)parent).setItemChecked(position, true);
			    	
			    	mPreferences.edit().putString("key_language", selectedLocale).commit();
	
			    	// Applies a fresh Configuration holding only the locale; the refresh below
			    	// recreates the screen, and its onCreate reapplies the stored language.
			    	final Locale locale = new Locale(selectedLocale);
			    	Locale.setDefault(locale);
			    	final Configuration config = new Configuration();
			    	config.locale = locale;
			    	getResources().updateConfiguration(config, null);
		
			    	//Send Broadcast
					Intent i = new Intent();
					i.setAction("actionTimetableChanged");
					sendBroadcast(i);
								    		
		    	}
	    	
		        new Handler().postDelayed(new Runnable(){
				    public void run() {
				    	actionLanguage.dismiss();
						mSettingsButton.startAnimation(animationSpinOut);			            
				    }
				}, 350L);

		    	//Process Widget
				new Handler().postDelayed(new Runnable(){
				     public void run() {
				    	 refresh();
				     }
				}, 700L);
			}	
		};
		actionLanguage.setListViewListener(langClickListenter);
		
		//Assign backup buttons
		Button backupButton = (Button) findViewById(R.id.main_menu_backup_backup);
		backupButton.setTypeface(chulkFont);
		backupButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Copies type and hour settings from preferences into the database first so the
				// backup file carries them; the restore dialog copies them back into the same
				// keys.
				MyDatabaseHelper database = MyDatabaseHelper.getInstance(getApplicationContext());
				database.addType(mType);
				
				boolean mIsFixedTime = mPreferences.getBoolean("hours_fixed", false);
				int mLessonTime = mPreferences.getInt("hours_time", 45);
				boolean mIsFixedTime_N = mPreferences.getBoolean("hours_fixed_n", false);
				int mLessonTime_N = mPreferences.getInt("hours_time_n", 45);
				int numberDays = mPreferences.getInt("preferences_number_of_days", 5);
				int numberDays_N = mPreferences.getInt("preferences_number_of_days_n", 5);
				int startDay = mPreferences.getInt("preferencies_first_day", 0);
				
				// Row 1 takes the plain keys and row 2 the "_n" keys; both rows share startDay.
				database.updateShared(1, true, mIsFixedTime, mLessonTime, numberDays, startDay);
				database.updateShared(2, true, mIsFixedTime_N, mLessonTime_N, numberDays_N, startDay);
				
				database.close(); 
				
				// Code 0 is success and codes 2 to 4 are errors, each with its own toast; any
				// other return value shows nothing.
				switch (TimeTableUtility.makeBackup("table.bkp")){ 
					case 0:
						//Backup Successful
						TimeTableUtility.showCustomToast(
								MainMenuActivity.this, getResources().getString(R.string.backup_successful));
						break;
					case 2:
						//Error Writing
						TimeTableUtility.showCustomToast(
								MainMenuActivity.this, getResources().getString(R.string.backup_error_write));
						break;
					case 3:
						TimeTableUtility.showCustomToast(
								MainMenuActivity.this, getResources().getString(R.string.backup_not_writable));
						break;
					case 4:
						//No SD - card
						TimeTableUtility.showCustomToast(
								MainMenuActivity.this, getResources().getString(R.string.backup_no_sd_card));
						break;	
				}				
			}
		});

		Button restoreButton = (Button) findViewById(R.id.main_menu_backup_restore);
		restoreButton.setTypeface(chulkFont);
		restoreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Restore first asks for confirmation; the actual work runs in the dialog's
				// positive button in onCreateDialog.
				showDialog(TIMETABLE_DIALOG_RESTORE);				
			}
		});

		Button captureButton = (Button) findViewById(R.id.main_menu_backup_capture);
		captureButton.setTypeface(chulkFont);
		captureButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		    	Intent myIntent = new Intent(getApplicationContext() ,TimeTableActivity.class);
		    	// Opens the same timetable screen with the "capture" extra set to 1 under its own
		    	// request code; on return only the panels close and the ad reloads, and the board
		    	// is not redrawn.
		    	myIntent.putExtra("capture", 1);          		
		    	startActivityForResult(myIntent,CAPTURE_INTENT_CODE);	     		    	
		    	overridePendingTransition(R.anim.zoom_in, R.anim.hold);
			}
		});	
		
		//Email button
		Button emailButton = (Button) findViewById(R.id.main_menu_backup_email);
		emailButton.setTypeface(chulkFont);
		emailButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// Without a connection, only the dialog offering wireless settings appears and no
				// file is written.
				if (!TimeTableUtility.isOnline(MainMenuActivity.this)){
										
					showDialog(TIMETABLE_DIALOG_NO_CONNECTION);
				
				}
				else{
				
					boolean isBackupOK = false;
					// Uses the same result codes as the backup button but writes "table.qtt", and
					// success is silent; only code 0 goes on to build the mail.
					switch (TimeTableUtility.makeBackup("table.qtt")){ 
						case 0:
							//Backup Successful
							isBackupOK = true;
							break;
						case 2:
							//Error Writing
							TimeTableUtility.showCustomToast(
									MainMenuActivity.this, getResources().getString(R.string.backup_error_write));
							break;
						case 3:
							TimeTableUtility.showCustomToast(
									MainMenuActivity.this, getResources().getString(R.string.backup_not_writable));
							break;
						case 4:
							//No SD - card
							TimeTableUtility.showCustomToast(
									MainMenuActivity.this, getResources().getString(R.string.backup_no_sd_card));
							break;	
					}
					
					if (isBackupOK){
					    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	
					    emailIntent.setType("application/qtt");
					    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.mail_subject));
					    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.mail_text));
					    
					    // The attachment path is built here from external storage, a fixed folder
					    // and the file name passed to makeBackup, so it must follow any change to
					    // where makeBackup writes.
					    String root = Environment.getExternalStorageDirectory().toString();
						emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(root +"/valmevex/stt", "table.qtt")));
						
						// A chooser lets the user pick the sending app rather than a default.
						startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.mail_chooser_title)));
	
					}
					
				}
			}
		});	
		
		//Process Language Button
		Button btnLang = (Button) findViewById(R.id.main_menu_settings_lang);
		btnLang.setTypeface(chulkFont);
		btnLang.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opening a settings popup spins the settings button in. The type and language
				// handlers spin it back out when they dismiss; the panel handler does so on
				// selection.
				actionLanguage.show(v);		
				mSettingsButton.startAnimation(animationSpinIn);										
			}
		});

		//Process Type Button
		Button btnType = (Button) findViewById(R.id.main_menu_settings_type);
		btnType.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mActionTimeTableType.show(v);		
				mSettingsButton.startAnimation(animationSpinIn);										
			}
		});
		btnType.setTypeface(chulkFont);

		//Process Panel Button
		Button btnPanel = (Button) findViewById(R.id.main_menu_settings_panel);
		btnPanel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				actionBackgroundPanel.show(v);		
				mSettingsButton.startAnimation(animationSpinIn);										
			}
		});
		btnPanel.setTypeface(chulkFont);

		//Process Info Button
		Button btnInfo = (Button) findViewById(R.id.main_menu_settings_info);
		btnInfo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				actionInfo.show(v);						
			}
		});
		btnInfo.setTypeface(chulkFont);

		//Process Clock
		DigitalClock time = (DigitalClock) findViewById(R.id.main_menu_time);
		time.setTypeface(chulkFont);		

		//Process Day
		TextView day = (TextView) findViewById(R.id.main_menu_day);
		day.setText(dayNames[actualDay]);
		day.setTypeface(chulkFont);

		//Process Date
		TextView date = (TextView) findViewById(R.id.main_menu_date);
		date.setText(today);
		date.setTypeface(chulkFont);
		
		
		//Process AD
		isAdVisible = false;
		
		// Create the adView
		mAdBannerView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);
        
		// Place the adView at the bottom center of the main layout
		int wrapContent = RelativeLayout.LayoutParams.WRAP_CONTENT;
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(wrapContent, wrapContent);

		// Centred at the bottom of the parent and hidden until the branch below chooses AdMob.
		lay.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);        
		lay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        mAdBannerView.setLayoutParams(lay);
		// Add the adView to it
		mainLayout.addView(mAdBannerView);
		mAdBannerView.setVisibility(View.GONE);
        
        //My Ad
		mMyBannerView = (ImageView) findViewById(R.id.adIDView);	
		mMyBannerView.setVisibility(View.GONE);
        
		mMyBannerView2 = (ImageView) findViewById(R.id.adIDView2);	
		mMyBannerView2.setVisibility(View.GONE);
		
      //Determine BannerADs Type and Visability
        String bannerType = TimeTableUtility.getAdBannerType(this);
        
    	// Banners appear only when the type is "ADMOB" and the device is online; otherwise all
    	// three stay hidden.
    	if (bannerType.equals("ADMOB")){
    		
    		if (TimeTableUtility.isOnline(this)) {
	    	
		    	// Counts online launches. The first launch reads the default 1 and requests AdMob;
		    	// the second reads 2 and shows the first image banner; the fourth reads 4 and
		    	// shows the second. Since the count only grows, every online launch from the fifth
		    	// on uses AdMob.
		    	int coutAdd = mPreferences.getInt("preferences_key_ad_cout", 1);
		    		        
		    	if (coutAdd == 2){
		    		   		
		    		OnClickListener clickListener;
		    		clickListener = new View.OnClickListener() {

						public void onClick(View view) {
							
			                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=com.valmevex.android.geoquiz"));
			                startActivity(goToMarket);
							// Opens a store page, hides the banner for this run and stores today's
							// date as dd.MM.yyyy under "key_ad_date".
							mMyBannerView.setVisibility(View.GONE);
	
							//Write to Shared Preferances Current Date
							SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
							Date dateNow = new Date();
							mPreferences.edit().putString("key_ad_date", sdf.format(dateNow)).commit();
						}
		    		};
		    		
					mMyBannerView.setVisibility(View.VISIBLE);
		    		mMyBannerView.setOnClickListener(clickListener);
		    	}
		    	else if (coutAdd == 4){
		    		   		
		    		OnClickListener clickListener;
		    		clickListener = new View.OnClickListener() {

						public void onClick(View view) {
							
			                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=com.valmevex.android.spanish.vocabulary"));
			                startActivity(goToMarket);
							mMyBannerView2.setVisibility(View.GONE);
		    	           
							//Write to Shared Preferances Current Date
							SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
							Date dateNow = new Date();
							mPreferences.edit().putString("key_ad_date", sdf.format(dateNow)).commit();
						}
		    		};
		    		
					mMyBannerView2.setVisibility(View.VISIBLE);
		    		mMyBannerView2.setOnClickListener(clickListener);
		    	}
		    	else {
					
					// Initiate a generic request to load it with an ad
					mAdBannerView.loadAd(new AdRequest());
					// Set together with the request so onActivityResult reloads this banner after
					// the timetable closes.
					isAdVisible = true;
					
			        AdListener adListener = new AdListener() {
		        		public void onDismissScreen(Ad arg0) {
		        			
		        			// After the user returns from an opened ad, hides the banner for this
		        			// run and stores the date, as the image banners do.
		        			isAdVisible = false;
							mAdBannerView.setVisibility(View.GONE);
	
							//Write to Shared Preferances Current Date
							SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
							Date dateNow = new Date();
							mPreferences.edit().putString("key_ad_date", sdf.format(dateNow)).commit();
		        		}
		        		
		        		public void onFailedToReceiveAd(Ad arg0,
		        				AdRequest.ErrorCode arg1) {
		        		}
		        		
		        		public void onLeaveApplication(Ad arg0) {
		        		
		        		}
		        		
		        		public void onPresentScreen(Ad arg0) {
		        		
		        		}
		        		
		        		public void onReceiveAd(Ad arg0) {
		        		
		        		}
		        		
		        	};       	
		        	
					mAdBannerView.setVisibility(View.VISIBLE);
			        mAdBannerView.setAdListener(adListener);	   
		    	}
		    	
		    	// Shows the info toast on the 2nd, 4th and 13th online launch: the stored value
		    	// reads 0 on the first, then 1, 3 and 12 on those later ones.
		    	int toastNum = mPreferences.getInt("toast_number", 0);		    		    	
		    	if (toastNum == 1 || toastNum ==3 || toastNum ==12)
		    		TimeTableUtility.showCustomToast(this, getResources().getString(R.string.ad_banner_info), true);
		    	
		    	toastNum++;
	    		mPreferences.edit().putInt("toast_number", toastNum).commit();	    		
				coutAdd++;
				mPreferences.edit().putInt("preferences_key_ad_cout", coutAdd).commit();
				
    		}
        }
    	else {
    		mAdBannerView.setVisibility(View.GONE);
    		mMyBannerView.setVisibility(View.GONE);
    		mMyBannerView2.setVisibility(View.GONE);
        }
    	
    	//Process Rate Dialog
		if (!mPreferences.getBoolean("rate_show", false)){		
		
			SharedPreferences.Editor ed = mPreferences.edit();			    
			long launch_count = mPreferences.getLong("rate_launch_count", 0) + 1;
			ed.putLong("rate_launch_count", launch_count);
			
			//Get Date
			Long date_first_launch = mPreferences.getLong("rate_first_launch", 0);
			// 0 means no first launch is recorded yet, so the first time is written only once.
			if (date_first_launch == 0){
				date_first_launch = System.currentTimeMillis();
				ed.putLong("rate_first_launch", date_first_launch);
			}		    
			ed.commit();
			
			// Shown from the seventh counted launch, once 3 days have passed since the first one:
			// 3*24*60*60*1000 = 259,200,000 ms, which still fits in an int.
			if (launch_count >= 7){
				if(System.currentTimeMillis() >= date_first_launch + 
												(3 * 24 * 60 * 60 * 1000)){
					showDialog(TIMETABLE_DIALOG_RATINGS);
				}
			}
		}
    	
    
		
		//Process Widget
		updateBoard();
		
	}

	/**
	 * Builds the dialogs requested through showDialog. The activity keeps each built dialog and
	 * reuses it for later calls with the same id, so its contents are fixed when first created.
	 */
	protected Dialog onCreateDialog(int idSelect)
	{		
		AlertDialog alertDialog = null;
		
	if (idSelect == TIMETABLE_DIALOG_RESTORE){ 	
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_backup_restore);
			builder.setMessage(R.string.timetable_dialog_restore_msg)
			.setCancelable(false)
			.setPositiveButton(R.string.timetable_dialog_subject_update_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						
							// Result codes: 0 is success; 1, 3, 4 and 5 are errors, each with a
							// toast; any other code shows nothing.
							switch(TimeTableUtility.makeRestore("table.bkp")){
								case 0:
									TimeTableUtility.showCustomToast(MainMenuActivity.this, getResources().getString(R.string.restore_successful));
									
									//Refresh Shared to prevent new queries
									MyDatabaseHelper database = MyDatabaseHelper.getInstance(getApplicationContext());
									// After the restored file is in place, the helper is refreshed
									// so the loads below read restored data; each value the backup
									// button saved is then written back to its preference key.
									database.refreshDatabase(MainMenuActivity.this);
									
									mPreferences.edit().putInt("preferences_number_of_days", database.loadDaysNumber(1)).commit();
									mPreferences.edit().putInt("preferences_number_of_days_n", database.loadDaysNumber(2)).commit();
									mPreferences.edit().putInt("preferencies_first_day", database.loadDaysStart()).commit();
									
									mType = database.loadType();
									mPreferences.edit().putInt("key_type", mType).commit();
									
									boolean helpFixed = database.loadFixed(1);
									boolean helpFixed_N = database.loadFixed(2);
									 									
									mPreferences.edit().putBoolean("hours_fixed", helpFixed).commit();
									mPreferences.edit().putBoolean("hours_fixed_n", helpFixed_N).commit();
									
									int helpFixedTime = database.loadFixedTime(1); 
									int helpFixedTime_N = database.loadFixedTime(2);
									
									mPreferences.edit().putInt("hours_time", helpFixedTime).commit();
									mPreferences.edit().putInt("hours_time_n", helpFixedTime_N).commit();
									
									// Announces the change, then restarts the screen so the board,
									// the type popup and the panels show the restored values.
									Intent i = new Intent();
									i.setAction("actionTimetableChanged");
									sendBroadcast(i);
									
									refresh();									
									break;
								case 1:
									TimeTableUtility.showCustomToast(MainMenuActivity.this, getResources().getString(R.string.restore_error));									
									break;
								case 3:
									TimeTableUtility.showCustomToast(MainMenuActivity.this, getResources().getString(R.string.backup_not_writable));
									break;
								case 4:
									TimeTableUtility.showCustomToast(MainMenuActivity.this, getResources().getString(R.string.backup_no_sd_card));
									break;
								case 5:
									TimeTableUtility.showCustomToast(MainMenuActivity.this, getResources().getString(R.string.backup_not_readable));
									break;
							}														
						}
					})
					.setNegativeButton(getResources().getString(R.string.timetable_dialog_subject_update_no),
					    new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int id) {}
					    });
			alertDialog = builder.create();		
			
		}
		else if (idSelect == TIMETABLE_DIALOG_NO_CONNECTION){
			
			AlertDialog.Builder noConnectionBuilder = new AlertDialog.Builder(this);
			noConnectionBuilder.setCancelable(true);
			noConnectionBuilder.setTitle(R.string.no_connection_title);
			noConnectionBuilder.setMessage(R.string.no_connection);
			noConnectionBuilder.setPositiveButton(R.string.button_connect, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					//Goto Network Settings
					startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				}
			});
			noConnectionBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();    	
				}
			});
			// Cancelling only closes the dialog.
			noConnectionBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel( DialogInterface dialog )
				{
				}
			});  				
			
			alertDialog = noConnectionBuilder.create();		
		}		
		else if (idSelect == TIMETABLE_DIALOG_RATINGS){
		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setTitle(R.string.rate_title);
			builder.setMessage(R.string.rate_text);
			builder.setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
	    			//Do not show the rating dialog again
	    	    	mPreferences.edit().putBoolean("rate_show", true).commit();			    	  
	    	    	
					dialog.dismiss();    	
				}
			});
			builder.setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
	    			//Do not show the rating dialog again
	    	    	mPreferences.edit().putBoolean("rate_show", true).commit();			    	  
	    	    	
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.valmevex.android.timetable")));
					dialog.dismiss();    	
				}
			});
							
			builder.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();    	
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel( DialogInterface dialog )
				{
					dialog.dismiss();    	
				}
			});  				
			
			alertDialog = builder.create();		
		}

		return alertDialog;
	}	

	/**
	 * Handles only the two request codes; the result code and returned data are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		if (requestCode == TIMETABLE_INTENT_CODE){
	    
			//refresh
			if (isAdVisible){
				mAdBannerView.loadAd(new AdRequest());
			}
		
    		// The timetable may have been edited, so the board is redrawn, the panels closed and
    		// the widget restored from its pressed background.
    		updateBoard();  
    		hideMenus();
    		mWidget.setBackgroundResource(R.drawable.main_widget_bgr7);
		}
		
		if (requestCode == CAPTURE_INTENT_CODE){
			//refresh
			if (isAdVisible){
				mAdBannerView.loadAd(new AdRequest());
			}
    		hideMenus();  
		} 
	} 

	
	
	/**
	 * Reloads the type and the widget values from the database and fills the board. It reads
	 * values[0] to values[6] as lesson1, time1, lesson2, time2, next-day text, room1 and room2, so
	 * the array must hold at least seven entries.
	 */
	private void updateBoard(){
		
		//Update Type
		mType = mPreferences.getInt("key_type", 0);
    	// Keeps the type popup in step when another screen has changed "key_type".
    	mActionTimeTableType.setListViewItemChecked(mType - 1);

		MyDatabaseHelper database = MyDatabaseHelper.getInstance(getApplicationContext());

		String[] values = WidgetUtility.widgetUpdate(this, database);
		
		database.close();
				
		lesson1.setText(values[0]);				
		
		// A null or empty time shows "---".
		if (values[1] == null || values[1].equals("")){ time1.setText("---"); }
		else { time1.setText(values[1]); }			

		lesson2.setText(values[2]);				

		// Without a second time, the second room is cleared too, so it is hidden below.
		if (values[3] == null || values[3].equals("")) { time2.setText("---"); values[6] = "";}
		else { time2.setText(values[3]); }	

		next_day.setText(values[4]);				

		// Empty rooms are hidden rather than shown blank.
		if (values[5] == null || values[5].equals("")){ 
						
			room1.setVisibility(View.GONE);		
			}
		else {
			room1.setVisibility(View.VISIBLE);		
			room1.setText(values[5]);
		}	
		
		if (values[6] == null || values[6].equals("")){ 
			
			room2.setVisibility(View.GONE);		
			}
		else {		
			room2.setVisibility(View.VISIBLE);		
			room2.setText(values[6]);
		}				
		
		mWidget.setBackgroundResource(R.drawable.main_widget_bgr7);		
		
	}		
	
	/**
	 * Toggles the backup panel. Collapsed, it shows the right_t image with 24dp left padding;
	 * open, it shows the right image with even 3dp padding and plays the grow animation.
	 */
	private void setBackupMenu(){		
		
		if (mIsBackupItemsVisible){
			mIsBackupItemsVisible = false;
			mBackupItems.setVisibility(View.GONE);
			mBackupingButton.setImageDrawable(getResources().getDrawable(R.drawable.right_t));
			mBackupingButton.setPadding(padding_24dip_in_px, padding_3dip_in_px, padding_3dip_in_px, padding_3dip_in_px);			
		}
		else {
			mBackupingButton.setPadding(padding_3dip_in_px, padding_3dip_in_px, padding_3dip_in_px, padding_3dip_in_px);
			mBackupingButton.setImageDrawable(getResources().getDrawable(R.drawable.right));
			mBackupItems.setVisibility(View.VISIBLE);
			mBackupItems.startAnimation(animationIn);			
			mIsBackupItemsVisible = true;
		}
		
	}
	
	/**
	 * Same toggle for the settings panel, except the collapsed button gets its extra 24dp on the
	 * right side.
	 */
	private void setSettingsMenu(){

		if (mIsSettingsItemsVisible){
			mIsSettingsItemsVisible = false;
			mSettingsItems.setVisibility(View.GONE);
			mSettingsButton.setImageDrawable(getResources().getDrawable(R.drawable.kolo_t));
			mSettingsButton.setPadding(padding_3dip_in_px, padding_3dip_in_px, padding_24dip_in_px, padding_3dip_in_px);			
		}
		else {
			mSettingsButton.setPadding(padding_3dip_in_px, padding_3dip_in_px, padding_3dip_in_px, padding_3dip_in_px);
			mSettingsButton.setImageDrawable(getResources().getDrawable(R.drawable.kolo));
			mSettingsItems.setVisibility(View.VISIBLE);
			mSettingsItems.startAnimation(animationIn);			
			mIsSettingsItemsVisible = true;
		}
	
	}

	/**
	 * Forces both panels into the same collapsed state as each toggle's closing branch, so the
	 * next tap on either button opens it.
	 */
	private void hideMenus(){
	
			mIsSettingsItemsVisible = false;
			mSettingsItems.setVisibility(View.GONE);
			mSettingsButton.setImageDrawable(getResources().getDrawable(R.drawable.kolo_t));
			mSettingsButton.setPadding(padding_3dip_in_px, padding_3dip_in_px, padding_24dip_in_px, padding_3dip_in_px);			

			mIsBackupItemsVisible = false;
			mBackupItems.setVisibility(View.GONE);
			mBackupingButton.setImageDrawable(getResources().getDrawable(R.drawable.right_t));
			mBackupingButton.setPadding(padding_24dip_in_px, padding_3dip_in_px, padding_3dip_in_px, padding_3dip_in_px);			
			
	}
	
	
	@Override
	public void onPause() {
	    super.onPause();  // Always call the superclass method first
	    
		// Sets the exit transition used when this activity leaves the screen.
		overridePendingTransition(R.anim.hold, R.anim.zoom_exit);
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		
	    return super.onKeyDown(keycode, event);
	}	    
	
	/**
	 * Restarts the screen so onCreate reapplies language, font, type and background from
	 * preferences. finish() comes first, and the NO_ANIMATION flag plus
	 * overridePendingTransition(0, 0) make the swap without a visible transition.
	 */
	private void refresh(){
		finish();					    	
    	Intent myIntent = new Intent(this, MainMenuActivity.class);
    	myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		overridePendingTransition(0, 0);   	    		        
		startActivity(myIntent);			
	}
    
    /**
     * Ad unit id passed to the AdView built in onCreate.
     */
    private static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
    
	@Override
	protected void onDestroy() {
	    super.onDestroy(); 
	    
	    // Destroy the AdView.
		mAdBannerView.destroy();
	}	
}
