/*
 * Runs an alarm reminder: it posts a status-bar notification styled like the platform's default
 * notification text, plays an alarm sound, optionally vibrates, wakes a dark screen and shows a
 * dialog that cannot be cancelled. extractColors has to run before the RemoteViews are filled in,
 * because it sets the color and text sizes they use. A seven-second timer keeps the sound going
 * and then stops sound and vibration, and onDestroy stops them again and releases any wake lock.
 * The dialog buttons can delete the alarm from the week-1 or week-2 tables, broadcast
 * "alarm_refresh_tt" and cancel the matching AlarmManager entry.
 */
package com.valmevex.android.timetable;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ReminderActivity extends Activity {

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	final private static int ALERT_RIMENDER = 1;
	/**
	 * Tag shared by the keyguard lock and the wake lock.
	 */
	final private static String WAKELOCK = "QUICK_TIMETABLEPRO_WAKELOCK";

	private MyDatabaseHelper mDatabase = null;
	private Intent mIntent = null;

	private String mTitle = null;
	private String mMessage = null;
	private String mPlace = null;
	/**
	 * Used both as the notification id and as the base of the alarm request code.
	 */
	private int mID = -1;
	private int mVibrate = 0;
	/**
	 * A value of 1 selects the ALARMTABLETABLENAME/TIMETABLE tables and request code mID. Any
	 * other value selects the _N tables and mID+10000.
	 */
	private int mWeek = 1;
	/**
	 * 0 marks a one-off alarm, which is deleted when the dialog is closed. Any other value adds a
	 * separate remove button.
	 */
	private int mRepeating = 0;

	/**
	 * True only when the screen was off and mWakeLock was acquired, so onDestroy releases only a
	 * lock that is held.
	 */
	boolean wasSleeping = false;
	Vibrator mVibrator = null;
	CountDownTimer mWaitTimer = null;
	Ringtone mRingTone = null;

	PowerManager.WakeLock mWakeLock = null;

	/**
	 * Stays null until extractColors succeeds, and that null check keeps the extraction to once
	 * per instance.
	 */
	private Integer notification_title_color = null;
	/**
	 * These sizes are in sp and are kept if the search finds no matching title view.
	 */
	private float notification_title_size = 11;
	private float notification_text_size = 9;

	/**
	 * recurseGroup looks for the TextView whose text equals this string.
	 */
	private final String COLOR_SEARCH_TITLE = "TITLE_SAMPLE_TEXT";

	NotificationManager mNotificationManager = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDatabase = MyDatabaseHelper.getInstance(getApplicationContext());
		mIntent = getIntent();
		mTitle = mIntent.getStringExtra("alarm_title");
		mMessage = mIntent.getStringExtra("alarm_desc");
		mPlace = mIntent.getStringExtra("alarm_place");
		mID = mIntent.getIntExtra("alarm_id", -1);
		mRepeating = mIntent.getIntExtra("alarm_repeat", 0);
		mWeek = mIntent.getIntExtra("alarm_week", 1);
		mVibrate = mIntent.getIntExtra("alarm_vibrate", 0);

		//Add an item about reminder to the status bar
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(	R.drawable.stat_notify_alarm, 
				getResources().getString(R.string.app_name), 
				System.currentTimeMillis());
		
		
		//custom view
		Calendar cal = Calendar.getInstance();
		// 24-hour time shown in the notification, e.g. "14:05".
		SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm");
		String time = dateformat.format(cal.getTime());
		
		// Fills notification_title_color and the text sizes that the setTextColor and setFloat
		// calls below read.
		extractColors();
		
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.reminder);
        contentView.setImageViewResource(R.id.notification_image, R.drawable.ic_launcher);
        contentView.setTextViewText(R.id.notification_title, getResources().getString(R.string.app_name));
        //setting color
        contentView.setTextColor(R.id.notification_title, notification_title_color );
        // setFloat calls TextView.setTextSize(float), which reads its argument as sp; that is why
        // recurseGroup converts pixels to sp.
        contentView.setFloat(R.id.notification_title, "setTextSize", notification_title_size);

        contentView.setTextViewText(R.id.notification_text, mTitle);
        contentView.setTextColor(R.id.notification_text, notification_title_color );
        contentView.setFloat(R.id.notification_text, "setTextSize", notification_text_size);
        
        contentView.setTextViewText(R.id.notification_time, time);
        contentView.setTextColor(R.id.notification_time, notification_title_color );
        contentView.setFloat(R.id.notification_time, "setTextSize", notification_text_size);
        
        notification.contentView = contentView; 
        
		Intent notificationIntent = new Intent(this, StartActivity.class);
		// Tapping the notification opens StartActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;       
        
		// The LED blinks 300 ms on and 1000 ms off, and these values apply only together with
		// FLAG_SHOW_LIGHTS.
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Because mID is the notification id, a later reminder with the same id replaces this
		// notification.
		mNotificationManager.notify(mID, notification);

		wasSleeping = false;
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
		keyguardManager.newKeyguardLock(WAKELOCK);		

		// Tries the default alarm sound, then the notification sound, then the ringtone.
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		if (alert == null) {
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (alert == null) {
				alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}
		}
		mRingTone = RingtoneManager.getRingtone(getApplicationContext(), alert);
		mRingTone.play();

		if (mVibrate == 1) {
			mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			// Starts at once, vibrates 150 ms and pauses 2000 ms; repeat index 0 loops the whole
			// pattern until cancel().
			long[] pattern = {0, 150, 2000};
			mVibrator.vibrate(pattern, 0);
		}

		// Ticks every 1000 ms for 7000 ms, and each tick restarts a sound that has ended, so a
		// short sound repeats for about seven seconds until onFinish silences it.
		mWaitTimer = new CountDownTimer(7000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (mRingTone != null && !mRingTone.isPlaying()) {
					mRingTone.play();
				}
			}
			@Override
			public void onFinish() {		
				if (mVibrate == 1 && mVibrator != null) {
					mVibrator.cancel();
				}
				if (mRingTone.isPlaying()) {
					mRingTone.stop();
				}
			}
		}.start();

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);		
		if (!pm.isScreenOn()) {
			wasSleeping = true;
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and the dim
			// lock keeps it on until onDestroy.
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, WAKELOCK);
			mWakeLock.acquire();

			if (keyguardManager.inKeyguardRestrictedInputMode()) {
			}
		}
		// The first call builds the dialog through onCreateDialog(ALERT_RIMENDER).
		showDialog(ALERT_RIMENDER);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();	
		// Cancelling the timer first stops onTick from restarting the sound after it is stopped
		// below.
		if (mWaitTimer != null) {
			mWaitTimer.cancel();
			mWaitTimer = null;
		}
		if (mVibrate == 1) {
			if (mVibrator != null) {
				mVibrator.cancel();
			}
		}
		if (mRingTone.isPlaying()) {
			mRingTone.stop();
		}
		if (wasSleeping) {
			mWakeLock.release();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;		
		switch(id) {
		
		case(ALERT_RIMENDER): {
			AlertDialog.Builder reminder = new AlertDialog.Builder(this);
			reminder.setTitle(getResources().getString(R.string.app_name) + 
					" - " + mTitle);
			// With no cancel, the back key cannot dismiss the dialog, so the activity ends only
			// through a button.
			reminder.setCancelable(false);

			// An empty description is replaced by the default reminder text.
			if (mMessage.length() == 0) {
				mMessage = getResources().getString(R.string.alarm_message_reminder);
			}
			// A place goes below the message after a blank line, e.g. "Room 5" gives
			// "message\n\nRoom 5".
			if (mPlace.length() > 0) {
				mPlace = "\n\n" + mPlace;
			}
			reminder
			.setMessage(mMessage + mPlace)
			.setCancelable(false)
			.setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {	
		            // Closing deletes only one-off alarms; closing a repeating alarm just
		            // dismisses it.
		            if (mRepeating == 0) {
		              if (mWeek == 1) {
		                // Week-1 alarm rows are keyed by mID itself.
		                mDatabase.deleteAlarmEvent("ALARMTABLETABLENAME", String.valueOf(mID));
		                mDatabase.updateIdTimeTableAlarm("TIMETABLE",
		                                                 String.valueOf(mID),0);                
		              }
		              else {			
		                // Week-2 alarm rows are keyed by mID+10000 while the timetable row keeps
		                // mID, e.g. id 7 deletes alarm 10007 and updates timetable row 7 with 0.
		                mDatabase.deleteAlarmEvent("ALARMTABLETABLENAME_N", String.valueOf(mID+10000));
		                mDatabase.updateIdTimeTableAlarm("TIMETABLE_N",
		                                                 String.valueOf(mID),0);                
		              }  
		              Intent i = new Intent();
		              // Lets registered receivers reload their timetable view after the deletion.
		              i.setAction("alarm_refresh_tt");
		              sendBroadcast(i);
		            }
					dialog.dismiss();
					finish();
				}
			});
			// Repeating alarms survive a close, so they get this extra button to remove them from
			// the database and from AlarmManager.
			if (mRepeating != 0) {
			  reminder.setPositiveButton(R.string.button_remove_reminder,
			                             new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
		            if (mWeek == 1) {
	                  mDatabase.deleteAlarmEvent("ALARMTABLETABLENAME", String.valueOf(mID));
	                  mDatabase.updateIdTimeTableAlarm("TIMETABLE",
	                                                   String.valueOf(mID),0);                
		            }
		            else {    	
	                  mDatabase.deleteAlarmEvent("ALARMTABLETABLENAME_N", String.valueOf(mID+10000));
	                  mDatabase.updateIdTimeTableAlarm("TIMETABLE_N",
	                                                   String.valueOf(mID),0);                
		            }  
		            Intent i = new Intent();
		            i.setAction("alarm_refresh_tt");
		            sendBroadcast(i);
					// AlarmManager matches by request code and component, not extras. This cancels
					// the alarm registered for SchedulerReceiver with request code mID (mID+10000 in
					// week 2, as saveAlarm registers it).
					Intent alarmIntent = new Intent(getApplicationContext(), SchedulerReceiver.class);
					PendingIntent alarmPendingingIntent = PendingIntent.getBroadcast(getApplicationContext(),
							mWeek == 1 ? mID : mID + 10000, alarmIntent, 0);
					AlarmManager am = (AlarmManager)getSystemService(Activity.ALARM_SERVICE);
					am.cancel(alarmPendingingIntent);
					finish();
				}
			});
			}
			dialog = reminder.create();			
			break;		  
		}
		
		}
		return dialog;
	}

	//recurse search for color
	private boolean recurseGroup( ViewGroup gp ) {
		// Searches the view tree depth first and stops at the first TextView whose text matches
		// COLOR_SEARCH_TITLE.
		final int count = gp.getChildCount();
		for (int i=0 ; i<count ; i++) {
			if ( gp.getChildAt(i) instanceof TextView ) {
				final TextView text = (TextView)gp.getChildAt(i);
				final String szText = text.getText().toString();

				if ( COLOR_SEARCH_TITLE.equals( szText ) ) {
					notification_title_color =  text.getTextColors().getDefaultColor();
					// getTextSize returns pixels.
					notification_title_size = text.getTextSize();
					
					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager systemWM = (WindowManager) this.getSystemService( Context.WINDOW_SERVICE );
					Display display = systemWM.getDefaultDisplay();
					display.getMetrics( metrics );
					
					// Example: 21 px at scaledDensity 1.5 gives a 14 sp title and 10 sp body text.
					notification_title_size = notification_title_size/metrics.scaledDensity;
					notification_text_size = notification_title_size-4;
					// The true result passes up through each recursive call, which ends the whole
					// search.
					return true;
				}
				
			} else if( gp.getChildAt(i) instanceof ViewGroup ) {
				if ( recurseGroup( (ViewGroup)gp.getChildAt(i) ) )
					return true;
			}
		}

		// False tells the caller to keep scanning the remaining siblings.
		return false;
	}

	private void extractColors() {
		// this is a hack for retrieving the color and font size used in the 
		// default notification layout 
		if ( notification_title_color == null ) {

			try {
				Notification ntf = new Notification();		    
				LinearLayout group = new LinearLayout(this);
				// Inflates the default layout of a new Notification so that the style of its
				// TextViews can be read; group serves only as the parent.
				ViewGroup event=(ViewGroup)ntf.contentView.apply(this,group);
				recurseGroup( event );
				// The inflated views are used only for reading their style, so they are detached
				// afterward.
				group.removeAllViews();
			} catch ( Exception e ) {
				// so if we're wrong set this to black, most likely notification will fail 
				// in this instance, but no point to make it crash
				notification_title_color = Color.BLACK;
				Log.e("ReminderTag", "exception on color and size");
			}
		}

	}

}
