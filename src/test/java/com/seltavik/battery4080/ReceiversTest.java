/*
 * Tests each receiver by sending a real broadcast through the application context and checking
 * what it leaves behind: notifications, alarms, toasts, started activities, status broadcasts and
 * media players. setUp fixes a 15% discharging battery at 357 tenths of a degree Celsius and a
 * noon clock. tearDown restores the time zone that clockAt replaces. The last tests call the
 * level, charging, quiet-hours and time helpers directly.
 */
package com.seltavik.battery4080;

import static com.seltavik.battery4080.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.os.BatteryManager;

import com.seltavik.battery4080.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The receivers, each run by a broadcast through the app's context. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private static final long MINUTE = 60000;
    private static final long DAY = 24 * 60 * MINUTE;
    /**
     * Captured when the test instance is built, before setUp's clockAt replaces the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // 357 is tenths of a degree Celsius: 35.7 °C, which is 35.7 × 9 / 5 + 32 = 96.26 °F, the
        // value checked below.
        battery(15, DISCHARGING, 357);
        clockAt(12, 0);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void batteryPollPostsTheLowBatteryNotificationAndTheStatus() throws Exception {
        List<ShadowMediaPlayer> sounds = sounds();
        prefs().edit().putBoolean("chargeAlertSwitch", true).commit();
        send(new Intent(app(), BatteryStatusReceiver.class));
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals(app().getString(R.string.battery_low) + ".", title(notification));
        // The status extra carries 96.26, while the text rounds it to one decimal, 96.3.
        assertEquals("Battery at 15.0%, 96.3 °F.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Arrays.asList("Alerts on", "Alerts off", "Refresh"), actions(notification));
        assertEquals(Color.YELLOW, notification.ledARGB);
        Intent status = lastBroadcast("com.seltavik.battery4080.BATTERY_STATUS");
        assertEquals(15f, status.getFloatExtra("BATTERY_LEVEL", 0), 0.001);
        assertEquals(96.26f, status.getFloatExtra("BATTERY_TEMPERATURE", 0), 0.01);
        assertFalse(status.getBooleanExtra("IS_CHARGING", true));
        assertTrue(started(sounds));
    }

    @Test
    public void batteryPollUnplugAndTemperatureBranches() {
        prefs().edit().putBoolean("dischargeAlertSwitch", true).putBoolean("temperatureAlertSwitch", true)
                .putBoolean("ledOnAlert", false).commit();
        battery(85, CHARGING, 357);
        send(new Intent(app(), BatteryStatusReceiver.class));
        Notification notification = shadowOf(notifications()).getNotification(1);
        // At 85% while charging, the unplug and temperature alerts both apply, and their titles
        // join with ". ".
        assertEquals(app().getString(R.string.unplug_charger) + ". " + app().getString(R.string.temperature_high) + ".",
                title(notification));
        assertEquals(0, notification.ledARGB);

        notifications().cancelAll();
        battery(50, DISCHARGING, 357);
        send(new Intent(app(), BatteryStatusReceiver.class));
        // At 50% and discharging only the temperature alert applies.
        assertEquals(app().getString(R.string.temperature_high) + ".", title(shadowOf(notifications()).getNotification(1)));

        // 250 means 25.0 °C, so no alert applies. The notification left from the previous poll is
        // still rewritten, while the same poll with no notification showing posts nothing.
        battery(50, DISCHARGING, 250);
        send(new Intent(app(), BatteryStatusReceiver.class));
        assertEquals("with a notification showing, its status is refreshed",
                app().getString(R.string.battery_ok) + ".", title(shadowOf(notifications()).getNotification(1)));
        notifications().cancelAll();
        send(new Intent(app(), BatteryStatusReceiver.class));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void batteryPollInAppWindowModeOpensTheAppOnlyWhenAlerting() throws Exception {
        List<ShadowMediaPlayer> sounds = sounds();
        prefs().edit().putBoolean("chargeAlertSwitch", true).putString("notifyType", "nt_app_window")
                .putString("soundPlayer", "sp_media").commit();
        send(new Intent(app(), BatteryStatusReceiver.class));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started(sounds));
        // Polls up to 140 × 50 ms, 7 s, for the player to reach END.
        for (int wait = 0; wait < 140 && sounds.get(0).getState() != ShadowMediaPlayer.State.END; wait++) {
            Thread.sleep(50);
        }
        assertEquals("released after its 5 s", ShadowMediaPlayer.State.END, sounds.get(0).getState());
        assertEquals(0, shadowOf(notifications()).size());
        // 30.0 °C at 50% triggers nothing, so no activity is started.
        battery(50, DISCHARGING, 300);
        send(new Intent(app(), BatteryStatusReceiver.class));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void batteryPollRefreshAlwaysNotifiesAndQuietHoursSilenceTheRest() {
        List<ShadowMediaPlayer> sounds = sounds();
        prefs().edit().putBoolean("chargeAlertSwitch", true).commit();
        quietHours(true, 11, 13);
        send(new Intent(app(), BatteryStatusReceiver.class));
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(sounds.isEmpty());
        assertNotNull(lastBroadcast("com.seltavik.battery4080.BATTERY_STATUS"));

        prefs().edit().putBoolean("chargeAlertSwitch", false).commit();
        battery(50, CHARGING, 357);
        // REFRESH_NOTIFICATION posts a status notification even with the alert switch off and the
        // clock still inside quiet hours; its title still names the high temperature.
        send(new Intent(app(), BatteryStatusReceiver.class).putExtra("REFRESH_NOTIFICATION", true));
        assertEquals(app().getString(R.string.battery_charging) + ". " + app().getString(R.string.temperature_high) + ".",
                title(shadowOf(notifications()).getNotification(1)));
    }

    @Test
    public void plugAndUnplugSetThePollAndOpenTheAppOrRefresh() {
        prefs().edit().putBoolean("dischargeAlertSwitch", true).commit();
        battery(50, CHARGING, 250);
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        ScheduledAlarm poll = alarmFor(BatteryStatusReceiver.class);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, poll.type);
        assertEquals(5 * MINUTE, poll.interval);
        assertEquals(app().getString(R.string.battery_charging) + ".", title(shadowOf(notifications()).getNotification(1)));

        prefs().edit().putBoolean("launchOnPlug", true).commit();
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // With launchOnPlug on, unplugging opens MainActivity and, with the charge alert off,
        // cancels the poll.
        assertNull("the low battery alert is off, so the unplug alert's poll stops", alarmFor(BatteryStatusReceiver.class));

        prefs().edit().putBoolean("launchOnPlug", false).putString("notifyType", "nt_app_window")
                .putBoolean("temperatureAlertSwitch", true).commit();
        // Clears earlier broadcasts, so lastBroadcast sees only the ones from the next send.
        shadowOf(app()).clearBroadcastIntents();
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(50f, lastBroadcast("com.seltavik.battery4080.BATTERY_STATUS").getFloatExtra("BATTERY_LEVEL", 0), 0);
        // With the temperature alert on, the poll stays, at 10 minutes rather than the 5 set on
        // plugging in.
        assertEquals("the temperature alert keeps the poll", 10 * MINUTE, alarmFor(BatteryStatusReceiver.class).interval);
    }

    @Test
    public void bootRestoresTheAlarmsWithTheirToasts() {
        prefs().edit().putBoolean("chargeAlertSwitch", true).putBoolean("chargeReminder", true).commit();
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(10 * MINUTE, alarmFor(BatteryStatusReceiver.class).interval);
        assertEquals(120 * MINUTE, alarmFor(ReminderReceiver.class).interval);
        assertToasts(R.string.battery_alert_on, R.string.reminders_are_on);
        assertNull(alarmFor(FromTimeReceiver.class));

        quietHours(true, 22, 7);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ScheduledAlarm from = alarmFor(FromTimeReceiver.class);
        assertEquals(AlarmManager.INTERVAL_DAY, from.interval);
        // A 22:00 start and a 07:00 end give a daily start alarm, with the end alarm firing 9
        // hours after it.
        assertEquals(9 * 60 * MINUTE, alarmFor(ToTimeReceiver.class).triggerAtTime - from.triggerAtTime);
    }

    @Test
    public void quietHoursStartCancelsThePollAndEndRestartsIt() {
        prefs().edit().putBoolean("chargeAlertSwitch", true).commit();
        send(new Intent(app(), ToTimeReceiver.class));
        assertEquals(10 * MINUTE, alarmFor(BatteryStatusReceiver.class).interval);
        assertToasts(R.string.out_do_not_disturb_time, R.string.battery_alert_on);
        // Clears the first pair of toasts so the next assertToasts counts only the second pair.
        ShadowToast.reset();
        send(new Intent(app(), FromTimeReceiver.class));
        assertNull(alarmFor(BatteryStatusReceiver.class));
        assertToasts(R.string.in_do_not_disturb_time, R.string.battery_alert_off);
    }

    @Test
    public void reminderListsWhatToDo() throws Exception {
        List<ShadowMediaPlayer> sounds = sounds();
        prefs().edit().putBoolean("chargeReminder", true).putBoolean("temperatureReminder", true).commit();
        send(new Intent(app(), ReminderReceiver.class));
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals(app().getString(R.string.reminder_off), title(notification));
        assertEquals("charge, temperature", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, notification.actions.length);
        assertTrue(started(sounds));
    }

    @Test
    public void reminderMessageAndWhenItStaysQuiet() {
        sounds();
        prefs().edit().putBoolean("unplugReminder", true).putBoolean("temperatureReminder", true)
                .putBoolean("temperatureAlertSwitch", true).commit();
        send(new Intent(app(), ReminderReceiver.class));
        // The temperature reminder is left out because its alert switch is on, so only "unplug" is
        // listed.
        assertEquals("unplug", shadowOf(notifications()).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        notifications().cancelAll();
        prefs().edit().putBoolean("unplugReminder", false).commit();
        send(new Intent(app(), ReminderReceiver.class));
        // With the unplug reminder off and the temperature alert already on, no reminder applies
        // and nothing is posted.
        assertEquals("nothing applies", 0, shadowOf(notifications()).size());
        prefs().edit().putBoolean("chargeReminder", true).commit();
        quietHours(true, 11, 13);
        send(new Intent(app(), ReminderReceiver.class));
        assertEquals("quiet hours", 0, shadowOf(notifications()).size());
    }

    @Test
    public void notificationButtonsTurnAlertsOffAndOnAndRefresh() {
        prefs().edit().putBoolean("chargeReminder", true).commit();
        send(new Intent("com.seltavik.battery4080.ALERTS_OFF"));
        for (String key : new String[]{"masterSwitch", "chargeAlertSwitch", "dischargeAlertSwitch", "temperatureAlertSwitch"}) {
            assertFalse(key, prefs().getBoolean(key, true));
        }
        Intent update = lastBroadcast("com.seltavik.battery4080.BATTERY_STATUS");
        assertEquals("updateAlertsType", update.getStringExtra("BATTERY_UPDATE_TYPE"));
        assertFalse(update.getBooleanExtra("ALERTS_ON", true));
        assertNull(alarmFor(BatteryStatusReceiver.class));
        assertEquals(120 * MINUTE, alarmFor(ReminderReceiver.class).interval);

        send(new Intent("com.seltavik.battery4080.ALERTS_ON"));
        for (String key : new String[]{"masterSwitch", "chargeAlertSwitch", "dischargeAlertSwitch", "temperatureAlertSwitch"}) {
            assertTrue(key, prefs().getBoolean(key, false));
        }
        assertTrue(lastBroadcast("com.seltavik.battery4080.BATTERY_STATUS").getBooleanExtra("ALERTS_ON", false));
        assertEquals(10 * MINUTE, alarmFor(BatteryStatusReceiver.class).interval);
        assertNull(alarmFor(ReminderReceiver.class));

        send(new Intent("com.seltavik.battery4080.REFRESH_STATUS"));
        // REFRESH_STATUS reposts the status for setUp's battery: 15% and 35.7 °C, so low battery
        // and high temperature.
        assertEquals(app().getString(R.string.battery_low) + ". " + app().getString(R.string.temperature_high) + ".",
                title(shadowOf(notifications()).getNotification(1)));
    }

    @Test
    public void alertsOnInsideQuietHoursSetsNoPoll() {
        quietHours(true, 11, 13);
        send(new Intent("com.seltavik.battery4080.ALERTS_ON"));
        assertTrue(prefs().getBoolean("chargeAlertSwitch", false));
        assertNull(alarmFor(BatteryStatusReceiver.class));
        assertToasts(R.string.in_do_not_disturb_time, R.string.battery_alert_inactive);
    }

    @Test
    public void batteryLevelAndCharging() {
        assertEquals(45f, BatteryStatusReceiver.getBatteryLevel(reading(45, 100, DISCHARGING)), 0.001);
        assertEquals(100f, BatteryStatusReceiver.getBatteryLevel(reading(90, 100, FULL)), 0);
        assertEquals(100f, BatteryStatusReceiver.getBatteryLevel(reading(9995, 10000, CHARGING)), 0);
        assertEquals(99.9f, BatteryStatusReceiver.getBatteryLevel(reading(999, 1000, CHARGING)), 0.001);
        // FULL counts as charging, as well as CHARGING.
        assertTrue(BatteryStatusReceiver.isCharging(reading(50, 100, CHARGING)));
        assertTrue(BatteryStatusReceiver.isCharging(reading(100, 100, FULL)));
        assertFalse(BatteryStatusReceiver.isCharging(reading(50, 100, DISCHARGING)));
    }

    @Test
    public void quietHoursWindow() {
        quietHours(true, 22, 7);
        // Each row is hour, minute and expected result. A 22:00 to 07:00 window crosses midnight
        // and includes 07:00 itself, but not 07:01.
        int[][] acrossMidnight = {{23, 0, 1}, {6, 59, 1}, {7, 0, 1}, {7, 1, 0}};
        for (int[] at : acrossMidnight) {
            clockAt(at[0], at[1]);
            assertEquals(at[0] + ":" + at[1], at[2] == 1, AdvancedOptionsFragment.isInQuietHours(app(), true));
        }
        // A window that starts and ends at 08:00 covers only that minute.
        quietHours(true, 8, 8);
        clockAt(8, 0);
        assertTrue(AdvancedOptionsFragment.isInQuietHours(app(), true));
        clockAt(8, 1);
        assertFalse(AdvancedOptionsFragment.isInQuietHours(app(), true));

        // The second argument decides whether the switch is consulted; with false the window
        // applies even while the switch is off.
        quietHours(false, 7, 9);
        assertFalse("switch off", AdvancedOptionsFragment.isInQuietHours(app(), true));
        assertTrue("switch ignored", AdvancedOptionsFragment.isInQuietHours(app(), false));
    }

    @Test
    public void nextOccurrenceAndAlignDayOffsets() {
        clockAt(10, 0);
        Calendar reference = AdvancedOptionsFragment.buildTime(22, 0);
        assertEquals(DAY - 15 * 60 * MINUTE, AdvancedOptionsFragment.nextOccurrence(7, 0, reference).getTimeInMillis()
                - reference.getTimeInMillis());
        assertEquals(DAY, AdvancedOptionsFragment.nextOccurrence(22, 0, reference).getTimeInMillis()
                - reference.getTimeInMillis());
        assertEquals(60 * MINUTE, AdvancedOptionsFragment.nextOccurrence(23, 0, reference).getTimeInMillis()
                - reference.getTimeInMillis());

        Calendar start = AdvancedOptionsFragment.buildTime(8, 0);
        Calendar end = AdvancedOptionsFragment.buildTime(9, 0);
        // 08:00 and 09:00 are both already past at 10:00, so both move to tomorrow.
        AdvancedOptionsFragment.alignDayOffsets(start, end);
        assertEquals("both past: tomorrow", DAY, start.getTimeInMillis() - AdvancedOptionsFragment.buildTime(8, 0).getTimeInMillis());
        assertEquals(DAY, end.getTimeInMillis() - AdvancedOptionsFragment.buildTime(9, 0).getTimeInMillis());

        start = AdvancedOptionsFragment.buildTime(11, 0);
        end = AdvancedOptionsFragment.buildTime(12, 0);
        start.add(Calendar.DAY_OF_MONTH, 1);
        end.add(Calendar.DAY_OF_MONTH, 1);
        // 11:00 and 12:00 tomorrow are more than a day ahead, so both move back to today.
        AdvancedOptionsFragment.alignDayOffsets(start, end);
        assertEquals("end far ahead: a day back", AdvancedOptionsFragment.buildTime(11, 0), start);
        assertEquals(AdvancedOptionsFragment.buildTime(12, 0), end);
    }

    private static Intent reading(int level, int scale, int status) {
        // Builds a battery-changed intent holding only the level, the scale and the status.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    /** The toasts shown, the last one last. */
    private static void assertToasts(int... ids) {
        // Checks the exact number of toasts, that each id's text was shown, and that the last id's
        // text was shown last.
        assertEquals(ids.length, ShadowToast.shownToastCount());
        for (int id : ids) {
            assertTrue(app().getString(id), ShadowToast.showedToast(app().getString(id)));
        }
        assertEquals(app().getString(ids[ids.length - 1]), ShadowToast.getTextOfLatestToast());
    }

    private static Intent lastBroadcast(String action) {
        Intent last = null;
        // Keeps overwriting, so the latest matching broadcast wins; null means none was sent.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }
}
