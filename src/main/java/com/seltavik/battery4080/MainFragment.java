/*
 * Shows the battery level, temperature and charge state, and lets the user set charge, discharge,
 * temperature and reminder alerts through five dialog objects that this fragment creates and
 * keeps. Settings live in a private SharedPreferences file. loadSettings() copies them into the
 * switches and dialogs, and applySettings() validates them, saves them with saveSettings() and
 * then reschedules the AlarmManager broadcasts for battery polling and reminders. Quiet hours get
 * their own pair of daily wall-clock alarms. While the fragment is resumed, a receiver for the
 * BATTERY_STATUS action updates the status views or the alert switches from intent extras, and
 * refreshStatus() reads the battery directly.
 */
package com.seltavik.battery4080;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavik.battery4080.pro.R;

public class MainFragment extends Fragment {

    private Switch chargeAlertSwitch;
    private Switch dischargeAlertSwitch;
    private Switch masterSwitch;
    private TextView batteryStateText;
    private TextView batteryLevelText;
    private TextView batteryTemperatureText;
    private RelativeLayout temperatureLayout;
    private LinearLayout batteryStateLayout;
    private LinearLayout mainLayout;
    private Button remindersButton;
    private Button chargeSettingsButton;
    private Button dischargeSettingsButton;
    private Button temperatureSettingsButton;
    /**
     * The dialogs are built once in initViews() and hold the setting values between showings.
     * validateInputs(), saveSettings() and the scheduling methods read values from these objects,
     * not from the screen.
     */
    private ChargeAlertFragment chargeDialog;
    private DischargeAlertFragment dischargeDialog;
    private TemperatureAlertDialog temperatureDialog;
    private AdvancedOptionsFragment advancedOptionsDialog;
    private ReminderDialog reminderDialog;
    private Intent batteryStatusIntent;
    private Intent fromTimeIntent;
    private Intent toTimeIntent;
    private Intent reminderIntent;
    /**
     * Each PendingIntent targets a different receiver class, so the four stay distinct even though
     * all use request code 0. Passing the same object to cancel() removes the alarm that was set
     * with it.
     */
    private PendingIntent batteryStatusPendingIntent;
    private PendingIntent fromTimePendingIntent;
    private PendingIntent toTimePendingIntent;
    private PendingIntent reminderPendingIntent;
    private AlarmManager alarmManager;
    private SharedPreferences preferences;
    private BroadcastReceiver statusReceiver;

    //Maps a stored preference value to the id of its radio button
    public static int idForPreference(String preferenceString) {
        // Unknown values, and null, fall through to -1. equals is called on the literal, so a null
        // argument does not throw.
        if("nt_app_window".equals(preferenceString)) {
            return R.id.notifyTypeAppWindow;
        } else if("nt_toast".equals(preferenceString)) {
            return R.id.notifyTypeToast;
        } else if("tt_c".equals(preferenceString)) {
            return R.id.temperatureTypeC;
        } else if("tt_f".equals(preferenceString)) {
            return R.id.temperatureTypeF;
        } else if("sp_ringtone".equals(preferenceString)) {
            return R.id.soundPlayerRingtone;
        } else if("sp_media".equals(preferenceString)) {
            return R.id.soundPlayerMedia;
        } else {
            //default
            return -1;
        }
    }

    //Maps a radio button id to the preference value stored for it
    public static String preferenceForId(int id) {
        // Any id outside the six mapped radio buttons returns null.
        if(R.id.notifyTypeAppWindow == id) {
            return "nt_app_window";
        } else if(R.id.notifyTypeToast == id) {
            return "nt_toast";
        } else if(R.id.temperatureTypeC == id) {
            return "tt_c";
        } else if(R.id.temperatureTypeF == id) {
            return "tt_f";
        } else if(R.id.soundPlayerRingtone == id) {
            return "sp_ringtone";
        } else if(R.id.soundPlayerMedia == id) {
            return "sp_media";
        } else {
            return null;
        }
    }

    //For formatting time (hours and minutes) in a nice way
    public static String formatTime(int hour, int minute) {
        // Expects hour 0-23. hour % 12 gives the 12-hour digit, with 0 and 12 shown as 12, and
        // hour / 12 picks AM for 0-11 and PM for 12-23. For example, (0, 5) gives "12:05 AM" and
        // (13, 30) gives "1:30 PM".
        String timeString = hour % 12 == 0 ? "12" : String.valueOf(hour % 12);
        timeString += ":";
        // Pads single-digit minutes, so 7 becomes "07".
        timeString += (minute < 10 ? "0" : "") + minute;
        timeString += " " + (hour / 12 == 1 ? "PM" : "AM");
        return timeString;
    }

    /**
     * Paints the level, temperature and state panels from the given readings. The thresholds are
     * read from preferences on every call, so values saved by saveSettings() show on the next
     * update. The temperature must already be in the unit stored under "temperatureType", because
     * it is compared directly with the stored alert number.
     */
    private void updateStatusViews(float level, float temperature, boolean isCharging) {
        float chargeAlertNumber = preferences.getInt("chargeAlertNumber", 40);
        float dischargeAlertNumber = preferences.getInt("dischargeAlertNumber", 80);
        String temperatureTypeString = preferences.getString("temperatureType", "tt_f");
        // The default threshold depends on the unit: 30 for Celsius and 86 for Fahrenheit, the
        // same defaults that loadSettings() uses.
        float temperatureAlertNumber = preferences.getInt("temperatureAlertNumber", temperatureTypeString.equals("tt_c") ? 30 : 86);
        batteryLevelText.setText(String.format("%.1f", level) + "%");
        // Reaching the threshold exactly already counts as an alert; for example, 86.0 against 86
        // turns the panel orange.
        if(temperature >= temperatureAlertNumber) {
            //Orange Safety Color
            temperatureLayout.setBackgroundColor(Color.parseColor("#FD604D"));
        } else {
            //Transparent
            temperatureLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        batteryTemperatureText.setText(String.format("%.1f", temperature) + " " + 
        (temperatureTypeString.equals("tt_c") ? getString(R.string.temperature_type_c) : getString(R.string.temperature_type_f)));
        // The branches are checked in order. The low state applies only off the charger, and the
        // unplug state only on it. For example, level 35 with threshold 40 off the charger gives
        // red, and level 85 with threshold 80 while charging gives yellow. Level 50 while charging
        // gives blue.
        if(level <= chargeAlertNumber && !isCharging) {
            //Red Low Alert
            batteryStateLayout.setBackgroundColor(Color.parseColor("#FD604D"));
            batteryStateText.setText(getString(R.string.battery_low));
        } else if(level >= dischargeAlertNumber && isCharging) {
            //Yellow High Alert
            batteryStateLayout.setBackgroundColor(Color.parseColor("#F9ED00"));
            batteryStateText.setText(getString(R.string.unplug_charger));
        } else if(isCharging) {
            //Blue No Alert/Important Message
            batteryStateLayout.setBackgroundColor(Color.parseColor("#0096FF"));
            batteryStateText.setText(getString(R.string.battery_charging));
        } else {
            //Green OK
            batteryStateLayout.setBackgroundColor(Color.parseColor("#17C313"));
            batteryStateText.setText(getString(R.string.battery_ok));
        }
    }

    private void initViews(View rootView) {
        chargeDialog = new ChargeAlertFragment();
        dischargeDialog = new DischargeAlertFragment();
        advancedOptionsDialog = new AdvancedOptionsFragment();
        temperatureDialog = new TemperatureAlertDialog();
        reminderDialog = new ReminderDialog();
        // The intents name receiver classes explicitly, and the PendingIntents are created with
        // flags 0.
        batteryStatusIntent = new Intent(getActivity(), BatteryStatusReceiver.class);
        batteryStatusPendingIntent = PendingIntent.getBroadcast(getActivity(), 0, 
                                                                batteryStatusIntent, 0);
        fromTimeIntent = new Intent(getActivity(), FromTimeReceiver.class);
        fromTimePendingIntent = PendingIntent.getBroadcast(getActivity(), 0, 
                                                           fromTimeIntent, 0);
        toTimeIntent = new Intent(getActivity(), ToTimeReceiver.class);
        toTimePendingIntent = PendingIntent.getBroadcast(getActivity(), 0, 
                                                         toTimeIntent, 0);
        reminderIntent = new Intent(getActivity(), ReminderReceiver.class);
        reminderPendingIntent = PendingIntent.getBroadcast(getActivity(), 0, 
                                                         reminderIntent, 0);
        alarmManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        mainLayout = (LinearLayout) rootView.findViewById(R.id.mainFragmentLinearLayout);
        batteryLevelText = (TextView) rootView.findViewById(R.id.batteryLevelText);
        batteryStateText = (TextView) rootView.findViewById(R.id.batteryStateText);
        batteryTemperatureText = (TextView) rootView.findViewById(R.id.batteryTemperatureText);
        chargeAlertSwitch = (Switch) rootView.findViewById(R.id.chargeAlertSwitch);
        dischargeAlertSwitch = (Switch) rootView.findViewById(R.id.dischargeAlertSwitch);
        masterSwitch = (Switch) rootView.findViewById(R.id.masterSwitch);
        batteryStateLayout = (LinearLayout) rootView.findViewById(R.id.batteryStateLayout);
        temperatureLayout = (RelativeLayout) rootView.findViewById(R.id.temperatureLayout);
        chargeSettingsButton = (Button) rootView.findViewById(R.id.chargeSettingsButton);
        dischargeSettingsButton = (Button) rootView.findViewById(R.id.dischargeSettingsButton);
        temperatureSettingsButton = (Button) rootView.findViewById(R.id.temperatureSettingsButton);
        remindersButton = (Button) rootView.findViewById(R.id.remindersButton);
        // Runs after mainLayout is found, because it changes that view's layout params.
        adjustLayoutWidth();
        chargeAlertSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySettings();
            }
        });
        dischargeAlertSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySettings();
            }
        });
        masterSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setChecked() on the child switches fires no click listeners, so applySettings()
                // runs only once here, after all three alert flags have changed.
                boolean isChecked = masterSwitch.isChecked();
                //Pressing the Master Switch makes all notifications in the app active or inactive
                chargeAlertSwitch.setChecked(isChecked);
                dischargeAlertSwitch.setChecked(isChecked);
                // The temperature alert's on flag lives in temperatureDialog rather than in a
                // switch field.
                temperatureDialog.setAlertOn(isChecked);
                applySettings();
            }
        });
        rootView.findViewById(R.id.chargeSettingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChargeDialog();
            }
        });
        rootView.findViewById(R.id.dischargeSettingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDischargeDialog();
            }
        });
        rootView.findViewById(R.id.advancedOptionsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdvancedDialog();
            }
        });
        rootView.findViewById(R.id.temperatureSettingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTemperatureDialog();
            }
        });
        rootView.findViewById(R.id.remindersButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReminderDialog();
            }
        });
        // Refresh only repaints the status views; it neither saves settings nor touches alarms.
        rootView.findViewById(R.id.refreshButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshStatus();
            }
        });
    }

    /**
     * Each show method reuses the dialog object built in initViews(), so values set on it by
     * loadSettings() appear when it opens. The tag passed to show() is the localized title string.
     */
    private void showChargeDialog() {
        getFragmentManager().beginTransaction().addToBackStack("charge_settings_dialog_fragment");
        chargeDialog.show(getFragmentManager(), getString(R.string.charge_alert_dialog_title));
    }

    private void showDischargeDialog() {
        getFragmentManager().beginTransaction().addToBackStack("discharge_settings_dialog_fragment");
        dischargeDialog.show(getFragmentManager(), getString(R.string.discharge_alert_dialog_title));
    }

    private void showAdvancedDialog() {
        getFragmentManager().beginTransaction().addToBackStack("advanced_options_dialog_fragment");
        advancedOptionsDialog.show(getFragmentManager(), getString(R.string.advanced_options_button));
    }

    private void showTemperatureDialog() {
        getFragmentManager().beginTransaction().addToBackStack("temperature_settings_dialog_fragment");
        temperatureDialog.show(getFragmentManager(), getString(R.string.temperature_alert_dialog_title));
    }

    private void showReminderDialog() {
        getFragmentManager().beginTransaction().addToBackStack("reminder_settings_dialog_fragment");
        reminderDialog.show(getFragmentManager(), getString(R.string.reminder_dialog_title));
    }
    
    /*Limits the width of the main layout to the display size, at most 1440 pixels:
    * the width in portrait orientation, otherwise the height. */
    private void adjustLayoutWidth() {
        //Get the dimensions of the display
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Configuration c = getActivity().getResources().getConfiguration();
        // Starts at the 1440 cap and shrinks to a smaller display side. In portrait at 1080x1920
        // the width is 1080. In landscape at 2560x1440 the height is not under 1440, so the width
        // stays 1440. In landscape at 1920x1080 the width becomes 1080.
        int layoutWidth = 1440;
        if(c.orientation == Configuration.ORIENTATION_PORTRAIT &&
           displayMetrics.widthPixels < 1440) {
            layoutWidth = displayMetrics.widthPixels;
        } else if(displayMetrics.heightPixels < 1440) {
            layoutWidth = displayMetrics.heightPixels;
        }
        ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
        params.width = layoutWidth;
    }

    /**
     * Returns true only if every check passes. The first failing check shows one toast and skips
     * the rest. The charge and discharge dialogs' alert numbers are the percentages saved as
     * "chargeAlertNumber" and "dischargeAlertNumber".
     */
    private boolean validateInputs() {
        boolean flag = false;
        int chargeAlertNumber = chargeDialog.getAlertNumber();
        int dischargeAlertNumber = dischargeDialog.getAlertNumber();
        // Both percentages must be within 1-100 inclusive.
        if(chargeAlertNumber < 1 || chargeAlertNumber > 100 ||
           dischargeAlertNumber < 1 || dischargeAlertNumber > 100) {
            Toast.makeText(getActivity(),
                    getString(R.string.error_number_out_of_range), Toast.LENGTH_LONG).show();
        } else if(dischargeAlertNumber <= chargeAlertNumber) {
            Toast.makeText(getActivity(),
                    getString(R.string.error_discharge_greater), Toast.LENGTH_LONG).show();
        } else if(chargeDialog.getSeekProgress() < 1) {
            Toast.makeText(getActivity(),
                    getString(R.string.error_charge_poll_interval_too_low), Toast.LENGTH_LONG).show();
        } else if(dischargeDialog.getSeekProgress() < 1) {
            Toast.makeText(getActivity(),
                    getString(R.string.error_discharge_poll_interval_too_low), Toast.LENGTH_LONG).show();
        }else if(reminderDialog.getPollInterval() < 1) {
            Toast.makeText(getActivity(),
                    getString(R.string.error_reminder_poll_interval_too_low), Toast.LENGTH_LONG).show();
        }
        else if(temperatureDialog.getAlertNumber() > 110) {
            Toast.makeText(getActivity(),
                    getString(R.string.error_temperature_out_of_range), Toast.LENGTH_LONG).show();
        } else {
            flag = true;
        }
        return flag;
    }
	
	//Schedules the battery status alarm used by the charge, discharge and temperature alerts.
    /*If all alerts relevant to the current charge state are deactivated, the alarm is cancelled.
     * During quiet hours the alarm is left unchanged. */
    private void scheduleBatteryAlarm() {
        // Takes a fresh battery snapshot and repaints the status views before deciding on the
        // alarm, so applying settings also refreshes the display.
        Intent batteryStatusIntent = BatteryStatusReceiver.getBatteryIntent(getActivity());
        float level = BatteryStatusReceiver.getBatteryLevel(batteryStatusIntent);
        //Default temperature type is Fahrenheit
        float temperature = BatteryStatusReceiver.getBatteryTemperature(batteryStatusIntent);
        String temperatureTypeString = preferences.getString("temperatureType", "tt_f");
        //Convert from Celsius to Fahrenheit
        if(temperatureTypeString.equals("tt_f")) {
            // Converts the reading so it matches the unit of the stored threshold; for example, 30
            // C becomes 86 F.
            temperature = (temperature * 9.f / 5.f) + 32.f;
        }
        boolean isCharging = BatteryStatusReceiver.isCharging(batteryStatusIntent);
        updateStatusViews(level, temperature, isCharging);
		//For wakeup alerts, need to register ELAPSED_REALTIME_WAKEUP alarm
        boolean inDoNotDisturb = AdvancedOptionsFragment.isInQuietHours(getActivity(), true);
        // Both the battery and reminder alarms take their wake behaviour from the same
        // advanced-options flag.
        int alarmType = advancedOptionsDialog.isWakeupAlert() ?
                AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME;
        // While charging, the interval comes from the discharge dialog; otherwise it comes from
        // the charge dialog. The temperature alert alone keeps the alarm running in either state.
        if(isCharging) {
            if(!dischargeAlertSwitch.isChecked() && !temperatureDialog.isAlertOn()) {
                //Notifications for all discharge-related triggers are switched off,
                // no notifications should be shown
                alarmManager.cancel(batteryStatusPendingIntent);
            } else if(!inDoNotDisturb) {
                // The explicit cancel drops any earlier schedule before the new one is set.
                alarmManager.cancel(batteryStatusPendingIntent);
                // The seek progress is in minutes: 5 gives 5 * 60 * 1000 = 300000 ms, used both as
                // the first delay and as the repeat interval.
                alarmManager.setRepeating(alarmType,
                        SystemClock.elapsedRealtime() + (dischargeDialog.getSeekProgress() * 60 * 1000),
                        (dischargeDialog.getSeekProgress() * 60 * 1000), // Time in milliseconds
                        batteryStatusPendingIntent);
            } else {
				//Battery alerts will be inactive if Do Not Disturb is activated
                Toast.makeText(getActivity(), getString(R.string.in_do_not_disturb_time),
                        Toast.LENGTH_SHORT).show();
                Toast.makeText(getActivity(), getString(R.string.battery_alert_inactive),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            if(!chargeAlertSwitch.isChecked() && !temperatureDialog.isAlertOn()) {
                //Notifications for all charge-related triggers are switched off,
                // no notifications should be shown
                alarmManager.cancel(batteryStatusPendingIntent);
            } else if(!inDoNotDisturb) {
                alarmManager.cancel(batteryStatusPendingIntent);
                // Same scheme as the charging branch, with the charge dialog's minutes; the
                // default 10 gives 600000 ms.
                alarmManager.setRepeating(alarmType,
                        SystemClock.elapsedRealtime() + (chargeDialog.getSeekProgress() * 60 * 1000),
                        (chargeDialog.getSeekProgress() * 60 * 1000), // Time in milliseconds
                        batteryStatusPendingIntent);
            } else {
				//Battery alerts will be inactive if Do Not Disturb is activated
                Toast.makeText(getActivity(), getString(R.string.in_do_not_disturb_time), Toast.LENGTH_SHORT).show();
                Toast.makeText(getActivity(), getString(R.string.battery_alert_inactive), Toast.LENGTH_SHORT).show();
            }
        }
    }

    //Schedules the reminder alerts
    private void scheduleReminderAlarm() {
		//For wakeup alerts, need to register ELAPSED_REALTIME_WAKEUP alarm
        int alarmType = advancedOptionsDialog.isWakeupAlert() ?
                AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME;
        //Reminders are scheduled when a reminder is checked whose matching alert
        // is switched off
        if((reminderDialog.isChargeChecked() && !chargeAlertSwitch.isChecked())
           || (reminderDialog.isUnplugChecked() && !dischargeAlertSwitch.isChecked()) ||
            (reminderDialog.isTemperatureChecked() && !temperatureDialog.isAlertOn())) {
            // Reminders fire only for a checked reminder whose matching alert is off. The interval
            // is in hours: the default 2 gives 2 * 60 * 60 * 1000 = 7200000 ms.
            alarmManager.cancel(reminderPendingIntent);
            alarmManager.setRepeating(alarmType,
                    SystemClock.elapsedRealtime() + (reminderDialog.getPollInterval() * 60 * 60 * 1000),
                    (reminderDialog.getPollInterval() * 60 * 60 * 1000),
                    reminderPendingIntent);
        } else {
            // Cancelled when no reminder qualifies, for example when every checked reminder
            // already has its alert on.
            alarmManager.cancel(reminderPendingIntent);
        }
    }
	
	//Scheduling of Do Not Disturb alarms from 'quiet hours interval' set by user (if set)
    private void scheduleDailyQuietHours() {
        //Everytime we reschedule the from time and to time, cancel the previous one
        alarmManager.cancel(fromTimePendingIntent);
        alarmManager.cancel(toTimePendingIntent);
        // recomputeTimes() runs before the start and end times are read, and it runs even when
        // quiet hours are off.
        advancedOptionsDialog.recomputeTimes();
        if(advancedOptionsDialog.isDoNotDisturb()) {
            //Translate to Daily Interval Alarm
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, advancedOptionsDialog.getStartTime().getTimeInMillis(),
                                      AlarmManager.INTERVAL_DAY, fromTimePendingIntent);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, advancedOptionsDialog.getEndTime().getTimeInMillis(),
                                      AlarmManager.INTERVAL_DAY, toTimePendingIntent);
        } else {
            // With quiet hours off, the battery alarm is set again through scheduleBatteryAlarm(),
            // whose quiet-hours branch would otherwise leave it unchanged.
            scheduleBatteryAlarm();
        }
    }

    /**
     * Copies every stored value into the switches and dialog objects, using defaults for missing
     * keys. The keys match saveSettings(). The dialogs are filled even while hidden, so their
     * getters return stored values.
     */
    private void loadSettings() {
        chargeAlertSwitch.setChecked(preferences.getBoolean("chargeAlertSwitch", false));
        dischargeAlertSwitch.setChecked(preferences.getBoolean("dischargeAlertSwitch", false));
        // Read early because the default temperature threshold below depends on the unit.
        String temperatureTypeString = preferences.getString("temperatureType", "tt_f");
        chargeDialog.setAlertNumber(preferences.getInt("chargeAlertNumber", 40));
        chargeDialog.setSeekProgress(preferences.getInt("chargePollIntervalSeekBar", 10));
        String uriString = preferences.getString("chargeAlertUri",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        // The string "silent" stands for a null Uri, meaning no sound. saveSettings() writes a
        // null sound back the same way.
        if("silent".equals(uriString)) {
            chargeDialog.setAlertSound((Uri)null);
        } else {
            chargeDialog.setAlertSound(Uri.parse(uriString));
        }
        dischargeDialog.setAlertNumber(preferences.getInt("dischargeAlertNumber", 80));
        dischargeDialog.setSeekProgress(preferences.getInt("dischargePollIntervalSeekBar", 5));
        uriString = preferences.getString("dischargeAlertUri",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        if("silent".equals(uriString)) {
            dischargeDialog.setAlertSound((Uri)null);
        } else {
            dischargeDialog.setAlertSound(Uri.parse(uriString));
        }
        advancedOptionsDialog.setWakeupAlert(preferences.getBoolean("wakeDevice", true));
        advancedOptionsDialog.setLaunchOnPlug(preferences.getBoolean("launchOnPlug", false));
        advancedOptionsDialog.setLedOnAlert(preferences.getBoolean("ledOnAlert", true));
        advancedOptionsDialog.setNotifyType(preferences.getString("notifyType", "nt_toast"));
        advancedOptionsDialog.setSoundPlayer(preferences.getString("soundPlayer", "sp_ringtone"));
        advancedOptionsDialog.setDoNotDisturb(preferences.getBoolean("doNotDisturbSwitch", false));
        // Default quiet hours run from 22:00 to 7:00.
        advancedOptionsDialog.getFromTimePicker().setHour(preferences.getInt("fromHour", 22));
        advancedOptionsDialog.getFromTimePicker().setMinute(preferences.getInt("fromMinute", 0));
        advancedOptionsDialog.getToTimePicker().setHour(preferences.getInt("toHour", 7));
        advancedOptionsDialog.getToTimePicker().setMinute(preferences.getInt("toMinute", 0));
        temperatureDialog.setAlertOn(preferences.getBoolean("temperatureAlertSwitch", false));
        temperatureDialog.setAlertNumber(preferences.getInt("temperatureAlertNumber", temperatureTypeString.equals("tt_c") ? 30 : 86));
        temperatureDialog.setTemperatureType(temperatureTypeString);
        uriString = preferences.getString("temperatureAlertUri",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        if("silent".equals(uriString)) {
            temperatureDialog.setAlertSound((Uri)null);
        } else {
            temperatureDialog.setAlertSound(Uri.parse(uriString));
        }
        reminderDialog.setChargeChecked(preferences.getBoolean("chargeReminder", false));
        reminderDialog.setUnplugChecked(preferences.getBoolean("unplugReminder", false));
        reminderDialog.setTemperatureChecked(preferences.getBoolean("temperatureReminder", false));
        reminderDialog.setPollInterval(preferences.getInt("reminderIntervalSeekBar", 2));
        uriString = preferences.getString("reminderUri",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        if("silent".equals(uriString)) {
            reminderDialog.setRingtoneUri((Uri)null);
        } else {
            reminderDialog.setRingtoneUri(Uri.parse(uriString));
        }
        // Set last. Loading never calls applySettings(), so nothing is saved or rescheduled here.
        masterSwitch.setChecked(preferences.getBoolean("masterSwitch", true));
    }

    private void saveSettings() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("chargeAlertSwitch", chargeAlertSwitch.isChecked());
        editor.putBoolean("dischargeAlertSwitch", dischargeAlertSwitch.isChecked());
        editor.putInt("chargeAlertNumber", chargeDialog.getAlertNumber());
        editor.putInt("chargePollIntervalSeekBar", chargeDialog.getSeekProgress());
        editor.putString("chargeAlertUri", (chargeDialog.getAlertSound() == null) ?
                "silent" : chargeDialog.getAlertSound().toString());
        editor.putInt("dischargeAlertNumber", dischargeDialog.getAlertNumber());
        editor.putInt("dischargePollIntervalSeekBar", dischargeDialog.getSeekProgress());
        editor.putString("dischargeAlertUri", (dischargeDialog.getAlertSound() == null) ?
                "silent" : dischargeDialog.getAlertSound().toString());
        editor.putBoolean("wakeDevice", advancedOptionsDialog.isWakeupAlert());
        editor.putBoolean("launchOnPlug", advancedOptionsDialog.isLaunchOnPlug());
        editor.putBoolean("ledOnAlert", advancedOptionsDialog.isLedOnAlert());
        editor.putBoolean("doNotDisturbSwitch", advancedOptionsDialog.isDoNotDisturb());
        editor.putString("notifyType", advancedOptionsDialog.getNotifyType());
        editor.putString("soundPlayer", advancedOptionsDialog.getSoundPlayer());
        editor.putInt("fromHour", advancedOptionsDialog.getFromTimePicker().getHour());
        editor.putInt("fromMinute", advancedOptionsDialog.getFromTimePicker().getMinute());
        editor.putInt("toHour", advancedOptionsDialog.getToTimePicker().getHour());
        editor.putInt("toMinute", advancedOptionsDialog.getToTimePicker().getMinute());
        editor.putBoolean("temperatureAlertSwitch", temperatureDialog.isAlertOn());
        editor.putInt("temperatureAlertNumber", temperatureDialog.getAlertNumber());
        editor.putString("temperatureType", temperatureDialog.getTemperatureType());
        editor.putString("temperatureAlertUri", (temperatureDialog.getAlertSound() == null) ?
                "silent" : temperatureDialog.getAlertSound().toString());
        editor.putBoolean("chargeReminder", reminderDialog.isChargeChecked());
        editor.putBoolean("unplugReminder", reminderDialog.isUnplugChecked());
        editor.putBoolean("temperatureReminder", reminderDialog.isTemperatureChecked());
        editor.putInt("reminderIntervalSeekBar", reminderDialog.getPollInterval());
        editor.putString("reminderUri", (reminderDialog.getRingtoneUri() == null) ?
                "silent" : reminderDialog.getRingtoneUri().toString());
        editor.putBoolean("masterSwitch", masterSwitch.isChecked());
        // commit() writes synchronously, so the values are in the file before the scheduling
        // methods read the unit and thresholds back.
        editor.commit();
    }

    //Validates and saves the settings, then reschedules the battery and reminder alarms
    public void applySettings() {
        if(validateInputs()) {
            // Turning any alert on also turns the master switch on. Turning all of them off leaves
            // the master switch as it is.
            if(chargeAlertSwitch.isChecked() || dischargeAlertSwitch.isChecked() || temperatureDialog.isAlertOn()) {
                //Any active alert turns the master switch on
                masterSwitch.setChecked(true);
            }
            // The button labels show the thresholds, as a percentage for charge and discharge and
            // as a plain number for temperature.
            chargeSettingsButton.setText(chargeDialog.getAlertNumber() + "%");
            dischargeSettingsButton.setText(dischargeDialog.getAlertNumber() + "%");
            temperatureSettingsButton.setText(temperatureDialog.getAlertNumber() + "");
            // Saving comes before scheduling because scheduleBatteryAlarm() and
            // updateStatusViews() read the unit and thresholds from preferences, not from the
            // dialogs.
            saveSettings();
            scheduleBatteryAlarm();
            scheduleReminderAlarm();
        }
    }

    //Saves the settings and reschedules the quiet hours alarms
    public void saveAndRescheduleQuietHours() {
		// Runs without validateInputs(), so quiet-hour changes are saved even when other settings
		// would fail validation.
		saveSettings();
        scheduleDailyQuietHours();
    }

    //Used to action the following: clicking Apply button on Reminder dialog
    /*Note: rescheduling the reminder intent does not depend on 'quiet hours' */
    public void saveAndRescheduleReminders() {
        // Validation covers all settings, so an invalid charge or discharge value also blocks
        // saving reminder changes.
        if(validateInputs()) {
            saveSettings();
            scheduleReminderAlarm();
        }
    }

    //Manually update displays, for example by pressing refresh button
    public void refreshStatus() {
        // Uses the same reading and Fahrenheit conversion as scheduleBatteryAlarm(), but leaves
        // alarms untouched.
        Intent batteryStatusIntent = BatteryStatusReceiver.getBatteryIntent(getActivity());
        float level = BatteryStatusReceiver.getBatteryLevel(batteryStatusIntent);
        float temperature = BatteryStatusReceiver.getBatteryTemperature(batteryStatusIntent);
        String temperatureTypeString = preferences.getString("temperatureType", "tt_f");
        if(temperatureTypeString.equals("tt_f")) {
            temperature = (temperature * 9.f / 5.f) + 32.f;
        }
        boolean isCharging = BatteryStatusReceiver.isCharging(batteryStatusIntent);
        updateStatusViews(level, temperature, isCharging);
		//Return the focus back to the root view of the fragment mainfragment
        getView().findViewById(R.id.mainFragmentLinearLayout).requestFocus();
    }

    //Used by dialog class to access preferences
    public SharedPreferences getPreferences() { return preferences; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One private file, "Battery4080Prefs", holds every setting. ReminderDialog also writes to
        // it through getPreferences().
        preferences = getActivity().getSharedPreferences("Battery4080Prefs", Context.MODE_PRIVATE);
		//A broadcast receiver associated with this Fragment, aids in manual synchronization of battery displays
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The BATTERY_UPDATE_TYPE extra selects one of two update kinds; any other value
                // is ignored.
                String extra = intent.getStringExtra("BATTERY_UPDATE_TYPE");
                if("updateStatusType".equals(extra)) {
                    // Missing extras default to -1 for level and temperature and to false for
                    // charging.
                    float level = intent.getFloatExtra("BATTERY_LEVEL", -1.f);
                    float temperature = intent.getFloatExtra("BATTERY_TEMPERATURE", -1.f);
                    boolean isCharging = intent.getBooleanExtra("IS_CHARGING", false);
                    updateStatusViews(level, temperature, isCharging);
                } else if("updateAlertsType".equals(extra)) {
                    // Sets all four alert flags to one value without saving or rescheduling.
                    boolean areAlertsOn = intent.getBooleanExtra("ALERTS_ON", false);
                    masterSwitch.setChecked(areAlertsOn);
                    chargeAlertSwitch.setChecked(areAlertsOn);
                    dischargeAlertSwitch.setChecked(areAlertsOn);
                    temperatureDialog.setAlertOn(areAlertsOn);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.main_fragment, container, false);
        // initViews() must run first so that loadSettings() has switches and dialogs to fill.
        initViews(rootView);
        loadSettings();
        chargeSettingsButton.setText(chargeDialog.getAlertNumber() + "%");
        dischargeSettingsButton.setText(dischargeDialog.getAlertNumber() + "%");
        temperatureSettingsButton.setText(temperatureDialog.getAlertNumber() + "");
        // Keeps this fragment instance, and with it the dialog objects and fields, across activity
        // recreation.
        setRetainInstance(true);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume(), so the receiver only runs while the fragment
        // is resumed.
        getActivity().unregisterReceiver(statusReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads settings on every resume, so values written elsewhere, such as the reminder
        // ringtone, reach the dialog objects.
        loadSettings();
        getActivity().registerReceiver(statusReceiver,
                new IntentFilter("com.seltavik.battery4080.BATTERY_STATUS"));
        // Repaints the status at once instead of waiting for the next broadcast.
        refreshStatus();
    }

}
