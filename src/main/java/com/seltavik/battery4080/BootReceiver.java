/*
 * On boot completion, reads the saved settings from the "Battery4080Prefs" preferences and
 * re-registers the repeating alarms that fire BatteryStatusReceiver and ReminderReceiver. The
 * charging state at boot picks which alert switch and poll interval apply, and the temperature
 * switch can turn the alert on when that switch is off. With the do-not-disturb switch set, the
 * alerts are scheduled only when AdvancedOptionsFragment.isInQuietHours returns false, and two
 * daily wall-clock alarms for FromTimeReceiver and ToTimeReceiver are set either way.
 * scheduleAlerts does the scheduling and shows one on or off toast for the alert and one for the
 * reminders.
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

import java.util.Calendar;

//Restart alerts upon reboot
public class BootReceiver extends BroadcastReceiver{
	
	/**
	 * The poll interval is in minutes and the reminder interval is in hours; each repeating alarm
	 * first fires one full interval after now on the elapsed-realtime clock.
	 */
	private void scheduleAlerts(Context context, AlarmManager manager, int alarmType, boolean isAlertOn, int pollInterval, PendingIntent alertIntent, boolean isReminderOn, int reminderInterval, PendingIntent reminderIntent){
		
		if(isAlertOn){
			//Schedule alert to begin after 1 service interval
			//then repeat every service interval
			long pollInMilliSeconds = pollInterval*60000;
			// Example: pollInterval 5 gives 300000 ms, so the first alert comes 5 minutes from now
			// and then every 5 minutes; an earlier alarm for the same PendingIntent is replaced,
			// not duplicated.
			manager.setRepeating(alarmType, SystemClock.elapsedRealtime() + pollInMilliSeconds, pollInMilliSeconds, alertIntent);
			Toast.makeText(context, context.getString(R.string.battery_alert_on), Toast.LENGTH_SHORT).show();
		}
		else{
			Toast.makeText(context, context.getString(R.string.battery_alert_off), Toast.LENGTH_SHORT).show();
		}
		
		if(isReminderOn){
			// Example: reminderInterval 2 gives 7200000 ms between reminders.
			long millisInterval = reminderInterval*3600000; //hour in milliseconds
			manager.setRepeating(alarmType, SystemClock.elapsedRealtime() + millisInterval, millisInterval, reminderIntent);
			Toast toast = Toast.makeText(context, context.getString(R.string.reminders_are_on), Toast.LENGTH_SHORT);
			toast.show();
		}
		else{
			Toast.makeText(context, context.getString(R.string.reminders_are_off), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Only the boot-completed action is handled; any other action leaves the alarms untouched.
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			// Set the alarm here.
			//For monitoring the battery status
			PendingIntent batteryAlertIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, BatteryStatusReceiver.class), 0);
			//For reminder alerts
			PendingIntent reminderIntent = PendingIntent.getBroadcast(context, 0, new Intent(context,  ReminderReceiver.class), 0);
			
			//Current charging state
			boolean isChargerConnected = BatteryStatusReceiver.isCharging(BatteryStatusReceiver.getBatteryIntent(context));
			// The same preferences file is read and written by NotificationActionReceiver and
			// ReminderReceiver, so the keys below must stay in step with them.
			SharedPreferences sharedPrefs = context.getSharedPreferences("Battery4080Prefs", Context.MODE_PRIVATE);
			
			boolean isAlertOnAlready = false;
			boolean chargerConnectionReminder = false;
			boolean disconnectReminder = false;
			boolean displayTemperatureReminder = false;
			
			int pollTime = 0;
			
			//set proper alert switch and poll time
			if(isChargerConnected){
				// While a charger is connected, the discharge keys apply (default poll 5 minutes);
				// otherwise the charge keys apply (default 10). NotificationActionReceiver uses
				// the same mapping.
				isAlertOnAlready = sharedPrefs.getBoolean("dischargeAlertSwitch", false);
				pollTime = sharedPrefs.getInt("dischargePollIntervalSeekBar", 5);
				
			}
			else{
				isAlertOnAlready = sharedPrefs.getBoolean("chargeAlertSwitch", false);
				pollTime = sharedPrefs.getInt("chargePollIntervalSeekBar", 10);
			}
			//check if temperature alert is on
			if(!isAlertOnAlready){
				// The temperature switch is consulted only when the state-specific switch is off,
				// and the poll time from the branch above is kept either way.
				isAlertOnAlready = sharedPrefs.getBoolean("temperatureAlertSwitch", false);
			}
			
			//Check if reminders are on
			chargerConnectionReminder = sharedPrefs.getBoolean("chargeReminder", false);
			disconnectReminder = sharedPrefs.getBoolean("unplugReminder", false);
			displayTemperatureReminder = sharedPrefs.getBoolean("temperatureReminder", false);
			// Defaults to 2 hours when never set.
			int reminderInterval = sharedPrefs.getInt("reminderIntervalSeekBar", 2);
			
			//The current alarm type
			int alarmType = AlarmManager.ELAPSED_REALTIME;
			// Defaults to true, so alarms wake the device unless the user turned this off.
			if(sharedPrefs.getBoolean("wakeDevice", true)){
				alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
			}

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			//Check if the Do Not Disturb switch is on
			if(sharedPrefs.getBoolean("doNotDisturbSwitch", false)){
				//Check whether we are in the quiet hours
				if(!AdvancedOptionsFragment.isInQuietHours(context, false)){
					//if not, schedule the alerts
					scheduleAlerts(context, alarmManager, alarmType, isAlertOnAlready, pollTime, batteryAlertIntent, chargerConnectionReminder || disconnectReminder || displayTemperatureReminder, reminderInterval, reminderIntent);
				}
				
				//get the time
				int fromHour, fromMinute, toHour, toMinute;
				// Defaults give quiet hours from 22:00 to 07:00.
				fromHour = sharedPrefs.getInt("fromHour", 22);
				fromMinute = sharedPrefs.getInt("fromMinute", 0);
				toHour = sharedPrefs.getInt("toHour", 7);
				toMinute = sharedPrefs.getInt("toMinute", 0);
				
				Calendar onTime = AdvancedOptionsFragment.buildTime(fromHour, fromMinute);
				Calendar offTime = AdvancedOptionsFragment.nextOccurrence(toHour, toMinute, onTime);
				AdvancedOptionsFragment.alignDayOffsets(onTime, offTime);
				
				// Both share request code 0 but target different classes, so they are separate
				// PendingIntents and neither replaces the other.
				PendingIntent onTimeActionIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, FromTimeReceiver.class), 0);
				PendingIntent offTimeActionIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, ToTimeReceiver.class), 0);
				
				// These boundary alarms are set even when boot falls inside quiet hours, so each
				// start and end keeps firing daily on the wall clock, waking the device if needed.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, onTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, onTimeActionIntent);
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, offTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, offTimeActionIntent);
				
			}
			else{
				// Without do-not-disturb, the alerts are scheduled with no quiet-hours check.
				scheduleAlerts(context, alarmManager, alarmType, isAlertOnAlready, pollTime, batteryAlertIntent, chargerConnectionReminder || disconnectReminder || displayTemperatureReminder, reminderInterval, reminderIntent);
			}
		}
	}

}
