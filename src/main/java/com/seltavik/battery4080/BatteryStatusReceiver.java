/*
 * Reads battery state from the sticky ACTION_BATTERY_CHANGED intent whenever it receives a
 * broadcast, such as the repeating poll alarm or a refresh request from BatteryConnectReceiver.
 * Each onReceive first broadcasts BATTERY_STATUS with the level, the charging flag and the
 * temperature in the chosen unit. A REFRESH_NOTIFICATION extra rebuilds the status notification
 * unconditionally. Otherwise, outside quiet hours, the enabled thresholds are checked, and
 * depending on the notify type the code either plays sounds and opens MainActivity, or plays
 * sounds and posts the notification. Sounds play on a background thread, up to two clips in turn,
 * five seconds each.
 */
package com.seltavik.battery4080;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.seltavik.battery4080.pro.R;

public class BatteryStatusReceiver extends BroadcastReceiver {

    /**
     * The level is a percentage of the scale, e.g. level 45 of scale 50 → 90.0. Any result above
     * 99.9, or a FULL status, reports exactly 100, so 99.95 → 100.
     */
    public static float getBatteryLevel(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float retVal = (level / (float)scale)*100;

        return retVal > 99.9f || isFullyCharged(intent) ? 100 : retVal;
    }

    public static float getBatteryTemperature(Intent intent) {
        // A missing extra yields 0, which becomes 0.0 degrees.
        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0); //0 default
        // The extra is in tenths of a degree Celsius, e.g. 357 → 35.7.
        return temperature / 10f;
    }

    public static boolean isCharging(Intent intent) {
        final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // FULL also counts as charging, so a full battery on the charger still meets the discharge
        // (unplug charger) test at 100%.
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public static  boolean isFullyCharged(Intent intent) {
        final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public static Intent getBatteryIntent(Context context) {
        // Registering with a null receiver registers nothing; it returns the last sticky
        // ACTION_BATTERY_CHANGED intent. The application context is used because the receiver's
        // context may not allow registration.
        return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * The players are created on the calling thread and played in order on a new thread: the first
     * starts, plays 5 s, stops and is released, then the second. A null URI leaves its slot empty
     * and it is skipped, so one clip takes about 5 s. MediaPlayer.create also returns null when
     * creation fails, and that slot is skipped too.
     */
    private void playMediaPlayers(final Context context, Uri uri1, Uri uri2) {
        final MediaPlayer first = uri1 == null ? null : MediaPlayer.create(context, uri1);
        final MediaPlayer second = uri2 == null ? null : MediaPlayer.create(context, uri2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (first != null) {
                        first.start();
                        Thread.sleep(5000);
                        first.stop();
                        first.release();
                    }
                    if (second != null) {
                        second.start();
                        Thread.sleep(5000);
                        second.stop();
                        second.release();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Same timing as playMediaPlayers, but with Ringtone objects: each plays for 5 s and is
     * stopped in turn. A null URI skips its slot.
     */
    private void playRingtones(Context context, Uri uri1, Uri uri2) {
        final Ringtone first = uri1 == null ? null : RingtoneManager.getRingtone(context, uri1);
        final Ringtone second = uri2 == null ? null : RingtoneManager.getRingtone(context, uri2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (first != null) {
                        first.play();
                        Thread.sleep(5000);
                        first.stop();
                    }
                    if (second != null) {
                        second.play();
                        Thread.sleep(5000);
                        second.stop();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * A null URI or the value "silent" means no sound in that slot; with both silent, the thread
     * ends at once. Only "sp_media" selects MediaPlayer; any other value, including the default
     * "sp_ringtone", uses Ringtone.
     */
    private void playAlertSound(String chargeUri, String temperatureUri,
                                String soundPlayerType, Context context) {
        final Uri chargeSoundUri = (chargeUri == null || "silent".equals(chargeUri)) ? null : Uri.parse(chargeUri);
        final Uri temperatureSoundUri = (temperatureUri == null || "silent".equals(temperatureUri)) ? null : Uri.parse(temperatureUri);

        if ("sp_media".equals(soundPlayerType)) {
            playMediaPlayers(context, chargeSoundUri, temperatureSoundUri);
        } else {
            playRingtones(context, chargeSoundUri, temperatureSoundUri);
        }
    }

    private void startMainActivity(Context context){
        final Intent mainActivityIntent = new Intent(context, MainActivity.class);
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mainActivityIntent);
    }

    /**
     * NotificationManager.getActiveNotifications exists only from API 23 and returns this app's
     * own notifications; the caller checks SDK_INT before calling it.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private StatusBarNotification[] getActiveNotifications(Context context) {
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.getActiveNotifications();
    }

    private void showNotification(String title, String text, boolean ledOn, Context context) {
        final Intent alertsOnIntent = new Intent("com.seltavik.battery4080.ALERTS_ON");
        final Intent alertsOffIntent = new Intent("com.seltavik.battery4080.ALERTS_OFF");
        final Intent refreshStatusIntent = new Intent("com.seltavik.battery4080.REFRESH_STATUS");
        // All three pending intents use request code 0, but their different actions keep them from
        // matching one another.
        final PendingIntent alertsOnPendingIntent = PendingIntent.getBroadcast(context, 0, alertsOnIntent, 0);
        final PendingIntent alertsOffPendingIntent = PendingIntent.getBroadcast(context, 0, alertsOffIntent, 0);
        final PendingIntent refreshStatusPendingIntent = PendingIntent.getBroadcast(context, 0, refreshStatusIntent, 0);
        NotificationCompat.Action actionAlertsOn = new NotificationCompat.Action.Builder(R.drawable.ic_alarm_on_black_24dp,
                context.getString(R.string.alerts_on),
                alertsOnPendingIntent).build();
        NotificationCompat.Action actionAlertsOff = new NotificationCompat.Action.Builder(R.drawable.ic_alarm_off_black_24dp,
                context.getString(R.string.alerts_off),
                alertsOffPendingIntent).build();
        NotificationCompat.Action actionRefreshStatus = new NotificationCompat.Action.Builder(R.drawable.ic_refresh_black_24dp,
                context.getString(R.string.refresh_button),
                refreshStatusPendingIntent).build();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .addAction(actionAlertsOn)
                .addAction(actionAlertsOff)
                .addAction(actionRefreshStatus)
                .setWhen(0L)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        if (ledOn) {
            // Yellow LED, 1500 ms on and 1500 ms off.
            builder.setLights(Color.YELLOW, 1500, 1500);
        }


        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(context, MainActivity.class);

        // Create the PendingIntent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The parent stack makes Back from the opened MainActivity follow its declared parent
        // activities rather than leave the app.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notifyIntent);

        // Sets the PendingIntent into the notification builder
        builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id means each call replaces the one status notification instead of stacking new
        // ones.
        int id = 1;
        notificationManager.notify(id, builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Battery4080Prefs", Context.MODE_PRIVATE);

        final Intent batteryIntent = getBatteryIntent(context);
        final float batteryLevel = getBatteryLevel(batteryIntent);
        final float batteryTemperature = getBatteryTemperature(batteryIntent);

        boolean temperatureAlertSwitch = sharedPreferences.getBoolean("temperatureAlertSwitch", false);
        String temperatureType = sharedPreferences.getString("temperatureType", "tt_f");
        // The two defaults are the same temperature in each unit: 30 × 9 / 5 + 32 = 86.
        int temperatureAlertNumberDefault = temperatureType.equals("tt_c") ? 30 : 86;
        float temperatureAlertNumber = sharedPreferences.getInt("temperatureAlertNumber",
                temperatureAlertNumberDefault);
        String temperatureAlertUri = sharedPreferences.getString("temperatureAlertUri",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        // The stored threshold is compared in the user's unit, so the reading is converted to
        // match, e.g. 35.7 °C → 96.26 °F.
        float temperatureInCurrentType = temperatureType.equals("tt_f") ?
                (9f * batteryTemperature) / 5f + 32f :
                batteryTemperature;
        final boolean isCharging = isCharging(batteryIntent);

        final Intent statusIntent = new Intent("com.seltavik.battery4080.BATTERY_STATUS");
        statusIntent.putExtra("BATTERY_UPDATE_TYPE", "updateStatusType");
        statusIntent.putExtra("BATTERY_LEVEL", batteryLevel);
        statusIntent.putExtra("IS_CHARGING", isCharging);
        statusIntent.putExtra("BATTERY_TEMPERATURE", temperatureInCurrentType);
        context.sendBroadcast(statusIntent);

        float chargeAlertNumber = sharedPreferences.getInt("chargeAlertNumber", 40);
        float dischargeAlertNumber = sharedPreferences.getInt("dischargeAlertNumber", 80);
        boolean chargeAlertSwitch = sharedPreferences.getBoolean("chargeAlertSwitch", false);
        boolean dischargeAlertSwitch = sharedPreferences.getBoolean("dischargeAlertSwitch", false);
        boolean ledOnAlert = sharedPreferences.getBoolean("ledOnAlert", true);
        String notifyType = sharedPreferences.getString("notifyType", "nt_toast");
        String soundPlayer = sharedPreferences.getString("soundPlayer", "sp_ringtone");
        // While charging, the relevant alert is "unplug charger", so its sound is picked;
        // otherwise the battery-low sound is used. Either way, the default is the system
        // notification sound.
        String chargeAlertUriValue = sharedPreferences.getString(isCharging ? "dischargeAlertUri" : "chargeAlertUri",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());

        // The refresh path ignores the alert switches and quiet hours and plays no sound. The
        // title still reflects the thresholds so that the notification reads correctly.
        if (intent.getBooleanExtra("REFRESH_NOTIFICATION", false)) {
            StringBuilder notificationTitle = new StringBuilder();
            StringBuilder notificationText = new StringBuilder();
            boolean ledFlag = false;

            // Example: level 35 with threshold 40 while not charging → "battery low"; level 85
            // with threshold 80 while charging → "unplug charger".
            if (batteryLevel <= chargeAlertNumber && !isCharging) { //charge alert
                notificationTitle.append(context.getString(R.string.battery_low) + ".");
                ledFlag = ledOnAlert;
            } else if (batteryLevel >= dischargeAlertNumber && isCharging) { //discharge alert
                notificationTitle.append(context.getString(R.string.unplug_charger) + ".");
                ledFlag = ledOnAlert;
            } else {
                if (isCharging) {
                    notificationTitle.append(context.getString(R.string.battery_charging) + ".");
                } else {
                    notificationTitle.append(context.getString(R.string.battery_ok) + ".");
                }
            }
            notificationText.append(context.getString(R.string.battery_at) +
                    " " + String.format("%.1f", batteryLevel) + "%, " +
                    String.format("%.1f", temperatureInCurrentType) + " " +
                    (temperatureType.equals("tt_c") ? context.getString(R.string.temperature_type_c)
                            : context.getString(R.string.temperature_type_f)) + ".");
            // Unlike the polled path, this check doesn't consult temperatureAlertSwitch, so a
            // refreshed notification always shows a high temperature.
            if (temperatureInCurrentType >= temperatureAlertNumber) {
                notificationTitle.append(" " + context.getString(R.string.temperature_high) + "."); //temperature high
                ledFlag = ledOnAlert;
            }

            showNotification(notificationTitle.toString(), notificationText.toString(), ledFlag, context);

        } else if (!AdvancedOptionsFragment.isInQuietHours(context, true)) {

            // The app-window type plays the sounds and opens MainActivity; no notification is
            // posted.
            if ("nt_app_window".equals(notifyType)) {

                String uri1 = null;
                String uri2 = null;
                boolean isAlerting = false;

                // One URI covers both level alerts because chargeAlertUriValue was already chosen
                // by charging state.
                if (((batteryLevel <= chargeAlertNumber && !isCharging && chargeAlertSwitch) ||
                        (batteryLevel >= dischargeAlertNumber && isCharging && dischargeAlertSwitch))) {
                    uri1 = chargeAlertUriValue;
                    isAlerting = true;
                }
                if (temperatureAlertSwitch && temperatureInCurrentType >= temperatureAlertNumber) {
                    uri2 = temperatureAlertUri;
                    isAlerting = true;
                }

                if (isAlerting) {
                    playAlertSound(uri1, uri2, soundPlayer, context);
                    startMainActivity(context);
                }

            } else if ("nt_toast".equals(notifyType)) {

                StringBuilder notificationTitle = new StringBuilder();
                StringBuilder notificationText = new StringBuilder();
                boolean isAlerting = false;
                boolean ledFlag = false;
                String uri1 = null;
                String uri2 = null;

                if (batteryLevel <= chargeAlertNumber && !isCharging && chargeAlertSwitch) {
                    notificationTitle.append(context.getString(R.string.battery_low) + ".");
                    isAlerting = true;
                    uri1 = chargeAlertUriValue;
                    ledFlag = ledOnAlert;
                } else if (batteryLevel >= dischargeAlertNumber && isCharging && dischargeAlertSwitch) {
                    notificationTitle.append(context.getString(R.string.unplug_charger) + ".");
                    isAlerting = true;
                    uri1 = chargeAlertUriValue;
                    ledFlag = ledOnAlert;
                } else {
                    // With no level alert, an existing notification is only kept current on API 23
                    // and above, and only if the app already shows one. Below API 23, nothing is
                    // posted here unless the temperature alert fires.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        StatusBarNotification[] statusBarNotifications = getActiveNotifications(context);
                        if (statusBarNotifications != null && statusBarNotifications.length > 0) {
                            if (isCharging) {
                                notificationTitle.append(context.getString(R.string.battery_charging) + ".");
                            } else {
                                notificationTitle.append(context.getString(R.string.battery_ok) + ".");
                            }
                            isAlerting = true;
                        }
                    }
                }
                notificationText.append((context.getString(R.string.battery_at)) +
                        " " + String.format("%.1f", batteryLevel) + "%, " +
                        String.format("%.1f", temperatureInCurrentType) + " " +
                        (temperatureType.equals("tt_c") ? context.getString(R.string.temperature_type_c)
                                : context.getString(R.string.temperature_type_f)) + ".");
                if (temperatureAlertSwitch && temperatureInCurrentType >= temperatureAlertNumber) {
                    // isAlerting is true only after text was added to the title, so the space
                    // separates the two parts and never leads an empty title.
                    notificationTitle.append((isAlerting ? " " : "") + context.getString(R.string.temperature_high) + ".");
                    ledFlag = ledOnAlert;
                    uri2 = temperatureAlertUri;
                    isAlerting = true;
                }
                // When nothing is alerting and no notification was already showing, polling posts
                // nothing and plays nothing, so a healthy battery produces no new notification.
                if (isAlerting) {
                    playAlertSound(uri1, uri2, soundPlayer, context);
                    showNotification(notificationTitle.toString(), notificationText.toString(), ledFlag, context);
                }
            }
        }
    }
}
