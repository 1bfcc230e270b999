/*
 * Static helpers that drive the app under Robolectric from tests. They seed the battery state,
 * settings and clock, then send broadcasts or clicks. Each driving step ends with idle(), so
 * queued main-thread work has run before a test asserts. Other helpers read back alarms,
 * notifications, media players, views and dialogs. clockAt changes the JVM default time zone, so
 * callers must restore it afterwards.
 */
package com.seltavik.battery4080;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.seltavik.battery4080.pro.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Shared steps of the tests: the app's settings, battery, clock, broadcasts, alarms. */
final class Harness {
    /**
     * Short names for the BatteryManager status codes used as the status argument of battery().
     */
    static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;
    static final int FULL = BatteryManager.BATTERY_STATUS_FULL;

    private Harness() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Tests seed and check the app's settings through this preferences file.
        return app().getSharedPreferences("Battery4080Prefs", Context.MODE_PRIVATE);
    }

    static void battery(int level, int status, int temperature) {
        BatteryStandIn.set(app(), level, status, temperature);
    }

    static void idle() {
        // Runs every task queued on the main looper, so broadcast receivers and posted work finish
        // before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity launch() {
        // setupActivity takes the activity through create, start and resume, and the idle call
        // runs whatever those steps posted.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        return activity;
    }

    /** Sends a broadcast through the app's context, as Android delivers it, and lets it run. */
    static void send(Intent intent) {
        app().sendBroadcast(intent);
        idle();
    }

    /** Makes the default time zone's clock read hour:minute (and 30 s). */
    static void clockAt(int hour, int minute) {
        long day = 24 * 3600000L;
        // The target time of day minus the current UTC time of day, reduced mod one day. For
        // example, at 03:00 UTC with a target of 12:00 the offset is 9 h 0 min 30 s, so local time
        // reads 12:00:30. The extra 30 s keeps the same minute showing while a test runs.
        long offset = ((hour * 60 + minute) * 60000L + 30000 - System.currentTimeMillis() % day) % day;
        // Java's % keeps the dividend's sign, so the offset lies between minus and plus one day;
        // this folds it to the nearer equivalent shift within ±12 h.
        if (offset > day / 2) {
            offset -= day;
        } else if (offset < -day / 2) {
            offset += day;
        }
        // Replaces the process-wide default zone; the caller must restore it, as ReceiversTest
        // does in tearDown.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    static void quietHours(boolean on, int fromHour, int toHour) {
        // Quiet hours always start and end on the hour, with both minutes set to 0.
        prefs().edit().putBoolean("doNotDisturbSwitch", on).putInt("fromHour", fromHour).putInt("fromMinute", 0)
                .putInt("toHour", toHour).putInt("toMinute", 0).commit();
    }

    /** The alarm set for the given receiver, or null. */
    static ScheduledAlarm alarmFor(Class<?> receiver) {
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Matches on the class named in the intent saved inside the alarm's PendingIntent, and
            // returns the first match.
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Gives the host the default notification sound it lacks; returns the players made from now on. */
    static List<ShadowMediaPlayer> sounds() {
        // Registers a 1000 ms clip with no preparation delay for the default notification URI, so
        // a player set to that source can prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created after this point adds its shadow to the returned list, which
        // keeps filling after the method returns.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /** Waits up to 2 s for the first sound to start: the app may play it on a thread of its own. */
    static boolean started(List<ShadowMediaPlayer> players) throws InterruptedException {
        // At most 40 waits of 50 ms each, 2 s in all; the loop ends early once the first player
        // has started.
        for (int wait = 0; wait < 40 && (players.isEmpty() || players.get(0).getState() != ShadowMediaPlayer.State.STARTED); wait++) {
            Thread.sleep(50);
        }
        return !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED;
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int background(Activity activity, int id) {
        // Assumes the view's background is a ColorDrawable; any other background makes the cast
        // throw.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /** Clicks a row of the drawer list, as a tap does. */
    static void clickRow(Activity activity, int position) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        idle();
    }

    static Fragment content(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Clicks a button and returns the dialog it opens. */
    static AlertDialog open(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        idle();
        // Returns the most recent dialog shown anywhere, cast to AlertDialog, so the button must
        // open one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
