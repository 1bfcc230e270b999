/*
 * Handles the alerts-on, alerts-off and refresh actions by action string. On and off write all
 * three alert switches and masterSwitch, commit, broadcast a BATTERY_STATUS update carrying the
 * new state, then change the alarms. Off cancels the battery alarm and restarts the reminder alarm
 * if any reminder is enabled; on cancels reminders and schedules the battery alarm only outside
 * quiet hours. Refresh forwards an explicit broadcast to BatteryStatusReceiver.
 */
package com.seltavik.battery4080;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.Toast;

import com.seltavik.battery4080.pro.R;

public class NotificationActionReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		//Shared prefs
		SharedPreferences sharedPrefs = context.getSharedPreferences("Battery4080Prefs", Context.MODE_PRIVATE);
		// A null or unknown action matches none of the literal-first equals checks below, so
		// nothing is written or scheduled.
		String action = intent.getAction();
		
		//get the alarm manager
		AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		//pending intents for battery info
		PendingIntent batteryIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, BatteryStatusReceiver.class), 0);
		//for polling reminder options
		PendingIntent pollReminderIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, ReminderReceiver.class), 0);
		
		//Current charging state
		boolean isChargerConnected = BatteryStatusReceiver.isCharging(BatteryStatusReceiver.getBatteryIntent(context));
		int reminderInterval = sharedPrefs.getInt("reminderIntervalSeekBar", 2);

		boolean chargerConnectionReminder = sharedPrefs.getBoolean("chargeReminder", false);
		boolean disconnectReminder = sharedPrefs.getBoolean("unplugReminder", false);
		boolean displayTemperatureReminder = sharedPrefs.getBoolean("temperatureReminder", false);
		
		//what kind of alarm to send
		int alarmType = AlarmManager.ELAPSED_REALTIME;
		//we should wake up the device?
		if(sharedPrefs.getBoolean("wakeDevice", true)){
			alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
		}
		
		int pollTime = 0;
		// Same charging-state mapping as BootReceiver: connected uses the discharge interval
		// (default 5 minutes), otherwise the charge interval (default 10).
		if(isChargerConnected){
			pollTime = sharedPrefs.getInt("dischargePollIntervalSeekBar", 5);
		}
		else{
			pollTime = sharedPrefs.getInt("chargePollIntervalSeekBar", 10);
		}
		
		//boolean check if it is in quiet hours
		boolean isInQuietHours = AdvancedOptionsFragment.isInQuietHours(context, true);
		Intent statusIntent = new Intent("com.seltavik.battery4080.BATTERY_STATUS");
		statusIntent.putExtra("BATTERY_UPDATE_TYPE", "updateAlertsType");
		SharedPreferences.Editor editor = sharedPrefs.edit();
				
		//Check which action was pressed
		//Turn the alerts on or off
		if("com.seltavik.battery4080.ALERTS_OFF".equals(action)){
			//The alerts have been turned off
			editor.putBoolean("chargeAlertSwitch", false);
			editor.putBoolean("dischargeAlertSwitch", false);
			editor.putBoolean("temperatureAlertSwitch", false);
			editor.putBoolean("masterSwitch", false);
			statusIntent.putExtra("ALERTS_ON", false);
			// commit is synchronous, so the preferences already hold the new values when the
			// status broadcast is sent.
			editor.commit();
			context.sendBroadcast(statusIntent);

			//Cancel the alerts
			mAlarmManager.cancel(batteryIntent);
			Toast.makeText(context, context.getString(R.string.battery_alert_off), Toast.LENGTH_SHORT).show();
			
			//reminders
			if(chargerConnectionReminder || disconnectReminder || displayTemperatureReminder){
				// Cancelling and resetting makes the next reminder fall a full interval after the
				// button press, e.g. 2 hours gives 7200000 ms.
				mAlarmManager.cancel(pollReminderIntent);
				long millisInterval = reminderInterval*3600000; //hour in milliseconds
				mAlarmManager.setRepeating(alarmType, SystemClock.elapsedRealtime() + millisInterval,millisInterval, pollReminderIntent);
			}
		}
		else if("com.seltavik.battery4080.ALERTS_ON".equals(action)){
			//The alerts have been turned on
			editor.putBoolean("chargeAlertSwitch", true);
			editor.putBoolean("dischargeAlertSwitch", true);
			editor.putBoolean("temperatureAlertSwitch", true);
			editor.putBoolean("masterSwitch", true);		
			statusIntent.putExtra("ALERTS_ON", true);
			editor.commit();
			context.sendBroadcast(statusIntent);
			
			//Schedule the alert
			if(!isInQuietHours){
				mAlarmManager.cancel(batteryIntent);
				// Example: pollTime 10 gives a first alert 600000 ms from now, then one every
				// 600000 ms.
				mAlarmManager.setRepeating(alarmType, SystemClock.elapsedRealtime() + 60000*pollTime, pollTime*60000, batteryIntent);
				Toast.makeText(context, context.getString(R.string.battery_alert_on), Toast.LENGTH_SHORT).show();
			}
			else{
				// Inside quiet hours the switches are still saved as on; only the alarm is
				// skipped.
				Toast.makeText(context, context.getString(R.string.in_do_not_disturb_time), Toast.LENGTH_SHORT).show();
				Toast.makeText(context, context.getString(R.string.battery_alert_inactive), Toast.LENGTH_SHORT).show();
			}
			
			//reminders should be stopped
			mAlarmManager.cancel(pollReminderIntent);
		}
		else if("com.seltavik.battery4080.REFRESH_STATUS".equals(action)){
			//update the information
			Intent refreshIntent = new Intent(context, BatteryStatusReceiver.class);
			refreshIntent.putExtra("REFRESH_NOTIFICATION", true);
			// The intent names BatteryStatusReceiver explicitly, so it is delivered to that class
			// without matching any action.
			context.sendBroadcast(refreshIntent);
		}
	}

}
