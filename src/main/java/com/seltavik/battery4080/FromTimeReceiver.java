/*
 * When fired, cancels the repeating battery-status alarm by rebuilding the same PendingIntent
 * (request code 0, BatteryStatusReceiver target, flags 0) that BootReceiver schedules, then shows
 * two toasts.
 */
package com.seltavik.battery4080;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.seltavik.battery4080.pro.R;

//Used in Do Not Disturb
public class FromTimeReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		PendingIntent alertIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, BatteryStatusReceiver.class), 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The reminder alarm is not cancelled here and keeps running.
		alarmManager.cancel(alertIntent);
		Toast.makeText(context, context.getString(R.string.in_do_not_disturb_time), Toast.LENGTH_SHORT).show();
		Toast.makeText(context, context.getString(R.string.battery_alert_off), Toast.LENGTH_SHORT).show();
	}
}
