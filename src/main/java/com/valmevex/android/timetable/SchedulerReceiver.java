/*
 * Relays the alarm broadcast to ReminderActivity, copying each alarm extra with the same defaults
 * that the activity uses when reading them.
 */
package com.valmevex.android.timetable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SchedulerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent alarmIntent = new Intent(context, ReminderActivity.class);
		alarmIntent.putExtra("alarm_title", intent.getStringExtra("alarm_title"));
		alarmIntent.putExtra("alarm_date",  intent.getStringExtra("alarm_date"));
		alarmIntent.putExtra("alarm_time",  intent.getStringExtra("alarm_time"));
		alarmIntent.putExtra("alarm_desc",  intent.getStringExtra("alarm_desc"));
		alarmIntent.putExtra("alarm_place", intent.getStringExtra("alarm_place"));
		alarmIntent.putExtra("alarm_vibrate", intent.getIntExtra("alarm_vibrate",0));
		alarmIntent.putExtra("alarm_repeat",  intent.getIntExtra("alarm_repeat",0));
		alarmIntent.putExtra("alarm_week",  intent.getIntExtra("alarm_week",1));
		alarmIntent.putExtra("alarm_id",    intent.getIntExtra("alarm_id",-1));
		// NEW_TASK is required to start an activity from a receiver's context, and MULTIPLE_TASK
		// gives each alarm its own task, so reminders that overlap each show their own activity.
		alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		context.startActivity(alarmIntent);
	}

}
