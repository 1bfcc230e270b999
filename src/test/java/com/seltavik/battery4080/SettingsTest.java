/*
 * Drives MainActivity's settings dialogs and switches through their widgets and checks what
 * reaches the stored preferences, the button labels and the alarms scheduled for
 * BatteryStatusReceiver, ReminderReceiver and the quiet-hours receivers. Each test starts at 50%
 * unplugged with the clock at noon. Settings are opened with open(), changed on the dialog's views
 * and saved with the positive button through apply(). Invalid input must leave the whole
 * preference map untouched. The sound pickers are exercised by feeding a ringtone-picker result
 * back to the activity. reapply() is used to make MainActivity recompute the battery poll from the
 * current battery state and switches.
 */
package com.seltavik.battery4080;

import static com.seltavik.battery4080.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;

import com.seltavik.battery4080.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/** The settings dialogs, the alert switches and the sound pickers. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Milliseconds per minute. Poll and reminder intervals are compared as a count of minutes
     * times this value.
     */
    private static final long MINUTE = 60000;
    /**
     * Captured when the test object is created and put back in tearDown, so a default zone changed
     * during one test cannot shift the times of another.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // 300 tenths of a degree is 30.0 °C, or 86 °F. Noon lies inside the 11 to 13 quiet hours
        // used below, and before both 23:30 and 6:15.
        battery(50, DISCHARGING, 300);
        clockAt(12, 0);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void chargeAlertSettingsAreSavedAndScheduleThePoll() {
        // Low battery alert at 30% with a 15-minute poll, while the battery is unplugged.
        alertSettings("charge", R.id.chargeSettingsButton, R.id.chargeAlertNumber, R.id.chargePollIntervalSeekBar, "30", 15);
    }

    @Test
    public void dischargeAlertSettingsAreSavedAndScheduleThePoll() {
        // The discharge alert polls only while charging, as
        // batteryPollFollowsTheChargingStateAndQuietHours shows, so the battery is set charging at
        // 90% against a 95% mark.
        battery(90, CHARGING, 300);
        alertSettings("discharge", R.id.dischargeSettingsButton, R.id.dischargeAlertNumber,
                R.id.dischargePollIntervalSeekBar, "95", 3);
    }

    @Test
    public void temperatureAlertSettingsAreSavedAndTheUnitShown() {
        MainActivity activity = launch();
        AlertDialog dialog = open(activity, R.id.temperatureSettingsButton);
        // Defaults: Fahrenheit and an 86-degree limit.
        assertTrue(((RadioButton) dialog.findViewById(R.id.temperatureTypeF)).isChecked());
        assertEquals("86", field(dialog, R.id.temperatureAlertNumber));
        ((Switch) dialog.findViewById(R.id.temperatureAlertSwitch)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.temperatureAlertNumber)).setText("40");
        ((RadioButton) dialog.findViewById(R.id.temperatureTypeC)).setChecked(true);
        apply(dialog);
        assertTrue(prefs().getBoolean("temperatureAlertSwitch", false));
        assertEquals(40, prefs().getInt("temperatureAlertNumber", 0));
        assertEquals("tt_c", prefs().getString("temperatureType", null));
        // No sound was ever picked, so saving stores the default notification sound.
        assertEquals(defaultSound(), prefs().getString("temperatureAlertUri", null));
        // Switching to Celsius redisplays the 300 tenths as 30.0 °C.
        assertEquals("30.0 °C", text(activity, R.id.batteryTemperatureText));
        // The temperature button shows the bare number, while the charge and discharge buttons
        // append "%".
        assertEquals("40", text(activity, R.id.temperatureSettingsButton));
        // Turning on the temperature alert alone is enough to schedule the battery poll.
        assertNotNull(alarmFor(BatteryStatusReceiver.class));
    }

    @Test
    public void alertSwitchesAreSavedAndTheMasterSwitchSetsThemAll() {
        MainActivity activity = launch();
        // Turning on the low battery alert while discharging schedules the poll at its default of
        // 10 minutes.
        activity.findViewById(R.id.chargeAlertSwitch).performClick();
        assertTrue(prefs().getBoolean("chargeAlertSwitch", false));
        assertEquals(10 * MINUTE, alarmFor(BatteryStatusReceiver.class).interval);

        // The first master click turns all four switches off and cancels the poll. The second
        // turns all four on and schedules it again.
        activity.findViewById(R.id.masterSwitch).performClick();
        for (String key : new String[]{"masterSwitch", "chargeAlertSwitch", "dischargeAlertSwitch", "temperatureAlertSwitch"}) {
            assertFalse(key, prefs().getBoolean(key, true));
        }
        assertNull(alarmFor(BatteryStatusReceiver.class));

        activity.findViewById(R.id.masterSwitch).performClick();
        for (String key : new String[]{"masterSwitch", "chargeAlertSwitch", "dischargeAlertSwitch", "temperatureAlertSwitch"}) {
            assertTrue(key, prefs().getBoolean(key, false));
        }
        assertNotNull(alarmFor(BatteryStatusReceiver.class));
    }

    @Test
    public void advancedOptionsAndQuietHoursAreSavedAndScheduled() {
        MainActivity activity = launch();
        AlertDialog dialog = open(activity, R.id.advancedOptionsButton);
        ((CheckBox) dialog.findViewById(R.id.alertWakeup)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.launchOnPlug)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.ledOnAlert)).setChecked(false);
        ((RadioButton) dialog.findViewById(R.id.notifyTypeAppWindow)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.soundPlayerMedia)).setChecked(true);
        ((Switch) dialog.findViewById(R.id.doNotDisturbSwitch)).setChecked(true);
        // Times are set through the time pickers and shown in 12-hour form.
        pickTime(dialog, R.id.fromTimeButton, 23, 30);
        pickTime(dialog, R.id.toTimeButton, 6, 15);
        assertEquals("11:30 PM", field(dialog, R.id.fromTimeButton));
        assertEquals("6:15 AM", field(dialog, R.id.toTimeButton));
        apply(dialog);

        assertFalse(prefs().getBoolean("wakeDevice", true));
        assertTrue(prefs().getBoolean("launchOnPlug", false));
        assertFalse(prefs().getBoolean("ledOnAlert", true));
        assertEquals("nt_app_window", prefs().getString("notifyType", null));
        assertEquals("sp_media", prefs().getString("soundPlayer", null));
        assertTrue(prefs().getBoolean("doNotDisturbSwitch", false));
        assertEquals(23, prefs().getInt("fromHour", 0));
        assertEquals(30, prefs().getInt("fromMinute", 0));
        assertEquals(6, prefs().getInt("toHour", 0));
        assertEquals(15, prefs().getInt("toMinute", 0));
        ScheduledAlarm from = alarmFor(FromTimeReceiver.class);
        ScheduledAlarm to = alarmFor(ToTimeReceiver.class);
        // Both alarms use wall-clock time and repeat daily.
        assertEquals(AlarmManager.RTC_WAKEUP, from.type);
        assertEquals(AlarmManager.INTERVAL_DAY, from.interval);
        assertEquals(AlarmManager.INTERVAL_DAY, to.interval);
        // With the clock at noon, from fires at 23:30 today and to at 6:15 tomorrow: 30 minutes
        // plus 6 h 15 min, which is 6 h 45 min apart.
        assertEquals((6 * 60 + 45) * MINUTE, to.triggerAtTime - from.triggerAtTime);
    }

    @Test
    public void reminderSettingsAreSavedAndScheduleTheReminder() {
        MainActivity activity = launch();
        AlertDialog dialog = open(activity, R.id.remindersButton);
        ((CheckBox) dialog.findViewById(R.id.chargeCheckBox)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.temperatureCheckBox)).setChecked(true);
        ((SeekBar) dialog.findViewById(R.id.remindersPollIntervalSeekBar)).setProgress(3);
        apply(dialog);
        assertTrue(prefs().getBoolean("chargeReminder", false));
        assertFalse(prefs().getBoolean("unplugReminder", true));
        assertTrue(prefs().getBoolean("temperatureReminder", false));
        assertEquals(3, prefs().getInt("reminderIntervalSeekBar", 0));
        // The reminder seek bar counts hours, so progress 3 is 3 × 60 minutes.
        assertEquals(3 * 60 * MINUTE, alarmFor(ReminderReceiver.class).interval);

        // Unchecking every reminder and applying cancels the reminder alarm.
        dialog = open(activity, R.id.remindersButton);
        ((CheckBox) dialog.findViewById(R.id.chargeCheckBox)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.temperatureCheckBox)).setChecked(false);
        apply(dialog);
        assertNull(alarmFor(ReminderReceiver.class));
    }

    @Test
    public void soundPickersStoreThePickedSoundUnderTheirKeys() {
        // Each row holds the dialog's button, its sound button and the preference key the pick is
        // stored under.
        Object[][] pickers = {
            {R.id.chargeSettingsButton, R.id.chargeAlertSoundButton, "chargeAlertUri"},
            {R.id.dischargeSettingsButton, R.id.dischargeAlertSoundButton, "dischargeAlertUri"},
            {R.id.temperatureSettingsButton, R.id.temperatureAlertSoundButton, "temperatureAlertUri"},
            {R.id.remindersButton, R.id.reminderSoundButton, "reminderUri"},
        };
        MainActivity activity = launch();
        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        for (Object[] picker : pickers) {
            AlertDialog dialog = open(activity, (Integer) picker[0]);
            pickSound(activity, dialog, (Integer) picker[1], picked);
            assertEquals(picked.toString(), prefs().getString((String) picker[2], null));
            // A null picked URI, the picker's "none" choice, is stored as "silent". Both picks are
            // stored at once, before any apply.
            pickSound(activity, dialog, (Integer) picker[1], null);
            assertEquals("silent", prefs().getString((String) picker[2], null));
            // Cancel only closes the dialog, so the next row opens a fresh one; the picks above
            // are already saved.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        }
    }

    @Test
    public void invalidInputShowsItsErrorAndSavesNothing() {
        // Each row holds the dialog, the field, the entered value and the expected error. 0 and
        // 101 are out of range. 80 for the charge alert is rejected with error_discharge_greater.
        // A seek bar at 0 is too low. 111 is out of range for the temperature.
        Object[][] cases = {
            {R.id.chargeSettingsButton, R.id.chargeAlertNumber, "0", R.string.error_number_out_of_range},
            {R.id.dischargeSettingsButton, R.id.dischargeAlertNumber, "101", R.string.error_number_out_of_range},
            {R.id.chargeSettingsButton, R.id.chargeAlertNumber, "80", R.string.error_discharge_greater},
            {R.id.chargeSettingsButton, R.id.chargePollIntervalSeekBar, 0, R.string.error_charge_poll_interval_too_low},
            {R.id.dischargeSettingsButton, R.id.dischargePollIntervalSeekBar, 0, R.string.error_discharge_poll_interval_too_low},
            {R.id.remindersButton, R.id.remindersPollIntervalSeekBar, 0, R.string.error_reminder_poll_interval_too_low},
            {R.id.temperatureSettingsButton, R.id.temperatureAlertNumber, "111", R.string.error_temperature_out_of_range},
        };
        for (Object[] c : cases) {
            // A fresh launch per case, so each dialog starts from the stored values.
            MainActivity activity = launch();
            // A copied snapshot, compared whole after apply, so no key may be written at all, not
            // even the sound URI.
            Map<String, ?> before = new HashMap<>(prefs().getAll());
            AlertDialog dialog = open(activity, (Integer) c[0]);
            if (c[2] instanceof String) {
                ((EditText) dialog.findViewById((Integer) c[1])).setText((String) c[2]);
            } else {
                ((SeekBar) dialog.findViewById((Integer) c[1])).setProgress((Integer) c[2]);
            }
            apply(dialog);
            assertEquals(activity.getString((Integer) c[3]), ShadowToast.getTextOfLatestToast());
            assertEquals(before, prefs().getAll());
        }
    }

    @Test
    public void cancelKeepsTheOldValuesAndAnEmptyNumberKeepsThePrevious() {
        MainActivity activity = launch();
        AlertDialog dialog = open(activity, R.id.chargeSettingsButton);
        fill(dialog, R.id.chargeAlertNumber, "30", R.id.chargePollIntervalSeekBar, 20);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        dialog = open(activity, R.id.chargeSettingsButton);
        // The defaults 40 and 10 come back, so cancel dropped the 30 and the 20.
        assertEquals("40", field(dialog, R.id.chargeAlertNumber));
        assertEquals("10", field(dialog, R.id.chargePollIntervalText));

        // An empty number keeps the stored 40, while the valid 20-minute interval is still saved.
        fill(dialog, R.id.chargeAlertNumber, "", R.id.chargePollIntervalSeekBar, 20);
        apply(dialog);
        assertEquals(40, prefs().getInt("chargeAlertNumber", 0));
        assertEquals(20, prefs().getInt("chargePollIntervalSeekBar", 0));
    }

    @Test
    public void batteryPollFollowsTheChargingStateAndQuietHours() {
        // Only the unplug alert is on, and the battery is unplugged.
        prefs().edit().putBoolean("dischargeAlertSwitch", true).commit();
        MainActivity activity = launch();
        reapply(activity);
        assertNull("unplugged, only the unplug alert on", alarmFor(BatteryStatusReceiver.class));
        battery(50, CHARGING, 300);
        reapply(activity);
        ScheduledAlarm poll = alarmFor(BatteryStatusReceiver.class);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, poll.type);
        // While charging, the unplug alert polls with a wakeup alarm on elapsed time at its
        // default of 5 minutes.
        assertEquals(5 * MINUTE, poll.interval);

        // Unplug alert off and low alert on: while charging, the low alert needs no poll.
        activity.findViewById(R.id.dischargeAlertSwitch).performClick();
        activity.findViewById(R.id.chargeAlertSwitch).performClick();
        assertNull("charging, only the low battery alert on", alarmFor(BatteryStatusReceiver.class));
        // Written straight to preferences, so a new launch reads it, and apply on that launch
        // reschedules.
        prefs().edit().putBoolean("temperatureAlertSwitch", true).commit();
        reapply(launch());
        assertNotNull("the temperature alert alone keeps the poll", alarmFor(BatteryStatusReceiver.class));

        // Clears every alarm first, so the null below can come only from the quiet-hours apply.
        cancelAll();
        // Quiet hours 11 to 13 contain noon, so apply schedules no poll and shows the inactive
        // toast instead.
        quietHours(true, 11, 13);
        reapply(launch());
        assertNull(alarmFor(BatteryStatusReceiver.class));
        assertEquals(app().getString(R.string.battery_alert_inactive), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reminderIsSetOnlyForACheckedReminderWhoseAlertIsOff() {
        // The unplug reminder is checked while its own unplug alert is on.
        prefs().edit().putBoolean("unplugReminder", true).putBoolean("dischargeAlertSwitch", true).commit();
        MainActivity activity = launch();
        // Turning on the low alert leaves the unplug alert on, so still no reminder.
        activity.findViewById(R.id.chargeAlertSwitch).performClick();
        assertNull(alarmFor(ReminderReceiver.class));
        // Turning the unplug alert off leaves a checked reminder without its alert, so the
        // reminder is set at its default of 2 hours.
        activity.findViewById(R.id.dischargeAlertSwitch).performClick();
        assertEquals(2 * 60 * MINUTE, alarmFor(ReminderReceiver.class).interval);
    }

    @Test
    public void quietHoursOffReschedulesTheBatteryPoll() {
        prefs().edit().putBoolean("chargeAlertSwitch", true).commit();
        MainActivity activity = launch();
        // Applying advanced options unchanged keeps quiet hours off. No quiet-hours alarm is set
        // and the poll is scheduled at the charge default of 10 minutes.
        apply(open(activity, R.id.advancedOptionsButton));
        assertNull(alarmFor(FromTimeReceiver.class));
        assertEquals(10 * MINUTE, alarmFor(BatteryStatusReceiver.class).interval);
    }

    @Test
    public void formatTime() {
        // Hour 0 is 12 AM, 12 is 12 PM and 13 is 1 PM. Minutes are padded to two digits; the hour
        // is not.
        assertEquals("12:05 AM", MainFragment.formatTime(0, 5));
        assertEquals("12:30 PM", MainFragment.formatTime(12, 30));
        assertEquals("1:07 PM", MainFragment.formatTime(13, 7));
    }

    @Test
    public void idForPreferenceAndPreferenceForIdAreInverse() {
        // Every stored radio value maps to a view id and back to itself.
        for (String value : new String[]{"nt_app_window", "nt_toast", "tt_c", "tt_f", "sp_ringtone", "sp_media"}) {
            assertEquals(value, MainFragment.preferenceForId(MainFragment.idForPreference(value)));
        }
        // Unknown and null values give -1, and an id that belongs to none of these radio buttons
        // gives null.
        assertEquals(-1, MainFragment.idForPreference("unknown"));
        assertEquals(-1, MainFragment.idForPreference(null));
        assertNull(MainFragment.preferenceForId(R.id.masterSwitch));
    }

    /** Sets the alert's number and poll interval in its dialog and applies them. */
    private static void alertSettings(String prefix, int buttonId, int numberId, int seekBarId, String number, int progress) {
        // The alert's switch is on before launch, so the apply has a poll to schedule.
        prefs().edit().putBoolean(prefix + "AlertSwitch", true).commit();
        MainActivity activity = launch();
        AlertDialog dialog = open(activity, buttonId);
        fill(dialog, numberId, number, seekBarId, progress);
        apply(dialog);
        assertEquals(Integer.parseInt(number), prefs().getInt(prefix + "AlertNumber", 0));
        assertEquals(progress, prefs().getInt(prefix + "PollIntervalSeekBar", 0));
        assertEquals(defaultSound(), prefs().getString(prefix + "AlertUri", null));
        // The settings button shows the saved number followed by "%".
        assertEquals(number + "%", text(activity, buttonId));
        // The poll seek bar counts minutes: progress 15 is 15 × 60000 ms.
        assertEquals(progress * MINUTE, alarmFor(BatteryStatusReceiver.class).interval);
    }

    private static String defaultSound() {
        // Default notification ringtone URI, the value stored when no sound was picked.
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
    }

    private static String field(AlertDialog dialog, int id) {
        // Cast to TextView, which covers both EditText fields and the time buttons, since both are
        // TextViews.
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void fill(AlertDialog dialog, int numberId, String number, int seekBarId, int progress) {
        ((EditText) dialog.findViewById(numberId)).setText(number);
        ((SeekBar) dialog.findViewById(seekBarId)).setProgress(progress);
    }

    private static void apply(AlertDialog dialog) {
        // The positive button validates and saves; idle() runs the work it posts before the caller
        // checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickTime(AlertDialog dialog, int buttonId, int hour, int minute) {
        dialog.findViewById(buttonId).performClick();
        idle();
        // The click opens a TimePickerDialog as the newest dialog; the time is set on it and
        // confirmed with OK, as a user would.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The sound button opens the ringtone picker; the picker's result comes back to the dialog. */
    private static void pickSound(Activity activity, AlertDialog dialog, int soundButtonId, Uri picked) {
        dialog.findViewById(soundButtonId).performClick();
        // The sound button must start the ringtone picker for a result. receiveResult hands the
        // chosen URI back as that result.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
    }

    /** Apply on the charge dialog, unchanged: validates, saves and schedules again. */
    private static void reapply(MainActivity activity) {
        apply(open(activity, R.id.chargeSettingsButton));
    }

    private static void cancelAll() {
        // Cancels every scheduled alarm through its PendingIntent, so the shadow's alarm list
        // starts empty.
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
    }
}
