/*
 * Restarts periodic battery polling when its broadcast arrives, if the relevant alert is enabled.
 * While the device is charging it uses the discharge alert's switch and interval, and otherwise
 * the charge alert's. It then sets a repeating alarm aimed at BatteryStatusReceiver and shows two
 * toasts.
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

public class ToTimeReceiver extends BroadcastReceiver {
	public ToTimeReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		PendingIntent batteryStatusPendingIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(context, BatteryStatusReceiver.class), 0);

		boolean isCharging = BatteryStatusReceiver.isCharging(BatteryStatusReceiver
				.getBatteryIntent(context));

		// for preferences
		int pollInterval = 5;
		boolean enabled = false;
		SharedPreferences prefs = context.getSharedPreferences("Battery4080Prefs", Context.MODE_PRIVATE);
		if (isCharging)
		{
			enabled = prefs.getBoolean("dischargeAlertSwitch", false);
			pollInterval = prefs.getInt("dischargePollIntervalSeekBar", 5);
		}
		else {
			enabled = prefs.getBoolean("chargeAlertSwitch", false);
			pollInterval = prefs.getInt("chargePollIntervalSeekBar", 10);
		}

		// for scheduling
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		int alarmType = 0;
		// Wakeup alarms fire even while the device sleeps; wakeDevice defaults to true.
		if (prefs.getBoolean("wakeDevice", true)) {
			alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
		}
		else {
			alarmType = AlarmManager.ELAPSED_REALTIME;
		}

		// When the chosen alert is off, nothing is scheduled and no toast is shown.
		if (enabled) {
			// The first poll fires now, and the interval is in minutes, so 10 gives 1000 * 60 * 10
			// = 600,000 ms.
			am.setRepeating(alarmType,
				SystemClock.elapsedRealtime(),
				1000 * 60 * pollInterval,
				batteryStatusPendingIntent);
			Toast.makeText(context, context.getString(R.string.out_do_not_disturb_time), Toast.LENGTH_SHORT).show();
			Toast.makeText(context, context.getString(R.string.battery_alert_on), Toast.LENGTH_SHORT).show();
		}
	}

}
