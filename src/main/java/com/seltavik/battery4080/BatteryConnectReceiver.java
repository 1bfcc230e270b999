/*
 * Reacts to the charger being plugged in or unplugged. It reads the settings from the
 * "Battery4080Prefs" store, cancels the pending poll alarm aimed at BatteryStatusReceiver and,
 * when the relevant alert is on and quiet hours don't apply, schedules a new repeating one at the
 * interval for the new state. It then either opens MainActivity or pushes an immediate update: a
 * refresh request to BatteryStatusReceiver for toast notifications, or a status broadcast
 * otherwise. Battery values come from BatteryStatusReceiver's static helpers, which read the
 * sticky battery intent.
 */
package com.seltavik.battery4080;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

public class BatteryConnectReceiver extends BroadcastReceiver {

    /**
     * The new-task flag is needed because a receiver's context is not an Activity, and starting an
     * activity from such a context requires it.
     */
    private void startMainActivity(Context context){
        final Intent mainActivityIntent = new Intent(context, MainActivity.class);
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mainActivityIntent);
    }

    /**
     * Calling equals on the constant means an intent with a null action gives false instead of
     * throwing.
     */
    public static boolean isPowerConnected(Intent intent) {
        return Intent.ACTION_POWER_CONNECTED.equals(intent.getAction());
    }

    public static boolean isPowerDisconnected(Intent intent) {
        return Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction());
    }

    public static boolean isBootCompleted(Intent intent) {
        return Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
    }

    /**
     * Reads the current sticky battery intent and sends the same extras that
     * BatteryStatusReceiver.onReceive broadcasts. For "tt_f" the Celsius reading is converted,
     * e.g. 30 → 30 × 9 / 5 + 32 = 86; any other type leaves it in Celsius.
     */
    private void sendStatusBroadcast(Context context, String temperatureType) {
        final Intent intent = BatteryStatusReceiver.getBatteryIntent(context);
        final float batteryLevel = BatteryStatusReceiver.getBatteryLevel(intent);
        final float temperature = BatteryStatusReceiver.getBatteryTemperature(intent);
        final float batteryTemperature =
                temperatureType.equals("tt_f") ?
                        temperature * 9f / 5f + 32f :
                        temperature;
        final boolean isCharging = BatteryStatusReceiver.isCharging(intent);

        final Intent statusIntent = new Intent("com.seltavik.battery4080.BATTERY_STATUS");
        statusIntent.putExtra("BATTERY_UPDATE_TYPE", "updateStatusType");
        statusIntent.putExtra("BATTERY_LEVEL", batteryLevel);
        statusIntent.putExtra("IS_CHARGING", isCharging);
        statusIntent.putExtra("BATTERY_TEMPERATURE", batteryTemperature);
        context.sendBroadcast(statusIntent);
    }

    /**
     * This explicit intent carries REFRESH_NOTIFICATION, which makes BatteryStatusReceiver rebuild
     * its status notification whatever the alert switches and quiet hours are.
     */
    private void sendRefreshBroadcast(Context context) {
        final Intent refreshIntent = new Intent(context, BatteryStatusReceiver.class);
        refreshIntent.putExtra("REFRESH_NOTIFICATION", true);
        context.sendBroadcast(refreshIntent);
    }

    @Override
    public void onReceive(final Context context, final Intent intent){
        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                "Battery4080Prefs", Context.MODE_PRIVATE);
        // Poll intervals are in minutes; they are multiplied by 60000 ms below, e.g. 10 →
        // 600,000 ms. The defaults are MainFragment's.
        final int chargePollInterval = sharedPreferences.getInt(
                "chargePollIntervalSeekBar", 10);
        final int dischargePollInterval = sharedPreferences.getInt(
                "dischargePollIntervalSeekBar", 5);
        final boolean chargeAlert = sharedPreferences.getBoolean(
                "chargeAlertSwitch", false);
        final boolean dischargeAlert = sharedPreferences.getBoolean(
                "dischargeAlertSwitch", false);
        final boolean temperatureAlert = sharedPreferences.getBoolean(
                "temperatureAlertSwitch", false);
        final boolean launchOnPlug = sharedPreferences.getBoolean(
                "launchOnPlug", false);
        final String temperatureType = sharedPreferences.getString(
                "temperatureType", "tt_f");
        final boolean inQuietHours = AdvancedOptionsFragment.isInQuietHours(context, true);
        final String notifyType = sharedPreferences.getString(
                "notifyType", "nt_toast");
        // The wake setting only picks the alarm type; both types count from boot, which matches
        // the SystemClock.elapsedRealtime() start times used below.
        final int alarm_type = sharedPreferences.getBoolean(
                "wakeDevice", true) ?
                AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME;
        final Intent i = new Intent(context, BatteryStatusReceiver.class);
        // Same target, request code and flags on every call, so this matches the alarm set on the
        // previous plug event and cancel removes it, also when the new state sets none.
        final PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (isPowerConnected(intent)){
            // On plugging in, the discharge (unplug charger) alert is polled; as in BootReceiver,
            // the temperature alert alone also keeps the poll.
            alarmManager.cancel(pi);
            // Quiet hours only stop a new alarm from being set; the cancel above has already run,
            // so no polling continues through them.
            if ((dischargeAlert || temperatureAlert) && !inQuietHours) {
                // The first trigger is now, so BatteryStatusReceiver checks at once, then every
                // dischargePollInterval minutes, e.g. 5 → 300,000 ms.
                alarmManager.setRepeating(alarm_type,
                        SystemClock.elapsedRealtime(),
                        60000 * dischargePollInterval,
                        pi);
            }
            // With launch-on-plug set, the app window opens instead of any notification update
            // being sent.
            if (launchOnPlug && !isBootCompleted(intent)) {
                startMainActivity(context);
            } else {
                // "nt_toast" asks BatteryStatusReceiver to redraw the notification; other notify
                // types only receive the status broadcast.
                if ("nt_toast".equals(notifyType)) {
                    sendRefreshBroadcast(context);
                } else {
                    sendStatusBroadcast(context, temperatureType);
                }
            }
        } else if (isPowerDisconnected(intent)){
            // On unplugging, the charge (battery low) alert is polled at the charge interval; the
            // temperature alert alone also keeps the poll.
            alarmManager.cancel(pi);
            if ((chargeAlert || temperatureAlert) && !inQuietHours) {
                alarmManager.setRepeating(alarm_type,
                        SystemClock.elapsedRealtime(),
                        chargePollInterval * 60000,
                        pi);
            }
            if (launchOnPlug && !isBootCompleted(intent)) {
                startMainActivity(context);
            } else {
                if ("nt_toast".equals(notifyType)) {
                    sendRefreshBroadcast(context);
                } else {
                    sendStatusBroadcast(context, temperatureType);
                }
            }
        }
    }
}
