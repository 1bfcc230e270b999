/*
 * Drives MainActivity under Robolectric and checks what the user sees and what the activity
 * starts: the battery status panel, the drawer and its screens, theme switching, the rate,
 * feedback and exit rows, the welcome, update-notes and rate dialogs, and the storage permission
 * request. State is shared through the static helpers imported from Harness: stored preferences, a
 * battery state set before launch or before a refresh, and activities launched fresh. Dialogs and
 * toasts are read back from Robolectric's ShadowDialog and ShadowToast records. Screen updates are
 * driven either by calling the activity directly or by sending the status broadcast built in
 * status().
 */
package com.seltavik.battery4080;

import static com.seltavik.battery4080.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.Switch;

import com.seltavik.battery4080.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MainActivity and its screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Storage permissions the first launch must ask for, in this order, in one request.
     */
    private static final String READ = "android.permission.READ_EXTERNAL_STORAGE";
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Milliseconds in a day, 24 × 3,600,000 = 86,400,000. The long literal keeps multiples such as
     * 4 * DAY, and their subtraction from currentTimeMillis, in long arithmetic.
     */
    private static final long DAY = 24 * 3600000L;

    @Before
    public void setUp() {
        // Every test starts at 15% and unplugged. The third value reads as tenths of a degree
        // Celsius: 357 is 35.7 °C, which the screen shows as 96.3 °F (35.7 × 9/5 + 32 = 96.26).
        battery(15, DISCHARGING, 357);
    }

    @Test
    public void launchShowsStoredThemeDrawerAndBatteryStatus() {
        // The theme is stored as the ordinal of its drawer row, the same number a click on that
        // row writes: 2 for dark, 1 for light.
        prefs().edit().putInt("theme", MainActivity.DrawerItem.dark_theme_select.ordinal()).commit();
        MainActivity activity = launch();
        assertEquals(R.style.AppThemeDark, activity.getThemeResId());
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Eight rows. The other tests use index 3 for About, 4 for Help, 5 for rate, 6 for
        // feedback and 7 for Exit, and the theme rows by their ordinals.
        assertEquals(8, drawer.getAdapter().getCount());
        assertEquals("Exit", drawer.getAdapter().getItem(7));
        assertEquals("Main", activity.getActionBar().getTitle());
        assertEquals("15.0%", text(activity, R.id.batteryLevelText));
        assertEquals("96.3 °F", text(activity, R.id.batteryTemperatureText));
        // 15% while discharging is below the low mark, which sits at 40% as the threshold test
        // shows, so the state reads as low on red.
        assertEquals(activity.getString(R.string.battery_low), text(activity, R.id.batteryStateText));
        assertEquals(Color.parseColor("#FD604D"), background(activity, R.id.batteryStateLayout));
    }

    @Test
    public void refreshButtonAndStatusBroadcastUpdateTheScreen() {
        MainActivity activity = launch();
        // The battery changes only after launch, so the new values can reach the screen only
        // through the refresh click.
        battery(50, CHARGING, 300);
        activity.findViewById(R.id.refreshButton).performClick();
        assertEquals("50.0%", text(activity, R.id.batteryLevelText));
        assertEquals("86.0 °F", text(activity, R.id.batteryTemperatureText));
        assertEquals(activity.getString(R.string.battery_charging), text(activity, R.id.batteryStateText));

        // A status broadcast carries its own level, temperature and charging flag; 85% while
        // charging is past the 80% mark, so the state asks to unplug.
        send(status(85f, 90f, true));
        assertEquals("85.0%", text(activity, R.id.batteryLevelText));
        assertEquals("90.0 °F", text(activity, R.id.batteryTemperatureText));
        assertEquals(activity.getString(R.string.unplug_charger), text(activity, R.id.batteryStateText));

        // An alerts-type broadcast with ALERTS_ON set turns every alert switch on, including the
        // temperature switch inside its settings dialog.
        send(new Intent("com.seltavik.battery4080.BATTERY_STATUS")
                .putExtra("BATTERY_UPDATE_TYPE", "updateAlertsType").putExtra("ALERTS_ON", true));
        for (int id : new int[]{R.id.masterSwitch, R.id.chargeAlertSwitch, R.id.dischargeAlertSwitch}) {
            assertTrue(((Switch) activity.findViewById(id)).isChecked());
        }
        AlertDialog temperature = open(activity, R.id.temperatureSettingsButton);
        assertTrue(((Switch) temperature.findViewById(R.id.temperatureAlertSwitch)).isChecked());
    }

    @Test
    public void drawerRowsOpenTheirScreensAndBackReturnsThroughThem() {
        MainActivity activity = launch();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Each drawer click puts its fragment in the content area on top of the previous one, so
        // back can walk through them in reverse.
        clickRow(activity, 3);
        assertTrue(content(activity) instanceof AboutFragment);
        assertTrue(text(activity, R.id.about_textview).contains("battery"));
        clickRow(activity, 4);
        assertTrue(content(activity) instanceof HelpFragment);
        assertEquals("Help", activity.getActionBar().getTitle());
        assertTrue(text(activity, R.id.help_textview).contains("quiet hours"));

        // Back pops one screen at a time and restores both the title and the checked drawer row.
        // idle() lets the pop run before it is checked. Once on Main, back finishes the activity.
        activity.onBackPressed();
        idle();
        assertTrue(content(activity) instanceof AboutFragment);
        assertEquals("About", activity.getActionBar().getTitle());
        assertEquals(3, drawer.getCheckedItemPosition());
        activity.onBackPressed();
        idle();
        assertTrue(content(activity) instanceof MainFragment);
        assertEquals("Main", activity.getActionBar().getTitle());
        assertEquals(0, drawer.getCheckedItemPosition());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void themeRowsStoreTheThemeAndRestartTheActivity() {
        MainActivity activity = launch();
        // The dark row stores its ordinal 2, finishes this activity and starts a fresh
        // MainActivity whose only flag is FLAG_ACTIVITY_NEW_TASK.
        clickRow(activity, MainActivity.DrawerItem.dark_theme_select.ordinal());
        assertEquals(2, prefs().getInt("theme", -1));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        // A new launch reads the stored ordinal back and applies the matching style.
        MainActivity dark = launch();
        assertEquals(R.style.AppThemeDark, dark.getThemeResId());

        clickRow(dark, MainActivity.DrawerItem.light_theme_select.ordinal());
        assertEquals(1, prefs().getInt("theme", -1));
        assertEquals(R.style.AppThemeLight, launch().getThemeResId());
    }

    @Test
    public void rateFeedbackAndExitRows() {
        MainActivity activity = launch();
        clickRow(activity, 5);
        // The rate row opens the market link for the pro package.
        assertEquals(Uri.parse("market://details?id=com.seltavik.battery4080.pro"),
                shadowOf(activity).getNextStartedActivity().getData());

        clickRow(activity, 6);
        // Feedback goes through a chooser wrapping a mail intent with one fixed address and the
        // app's subject string.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"feedback@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Picking the same row a second time still starts the chooser; the row is not treated as
        // already selected.
        clickRow(activity, 6);
        assertEquals("picked again, it acts again", Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        clickRow(activity, 7);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateItFallsBackToTheWebAddressWithoutAMarketApp() {
        // Web address the rate row falls back to when no app takes the market link.
        String web = "https://play.google.com/store/apps/details?id=com.seltavik.battery4080.pro";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only this web view intent resolves, to a made-up browser entry.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        MainActivity activity = launch();
        // From here on, Robolectric starts only intents that resolve, so the market link cannot
        // open and the click has to send the web address.
        shadowOf(app()).checkActivities(true);
        clickRow(activity, 5);
        assertEquals(Uri.parse(web), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void newIntentReturnsToMainOrRefreshesTheStatus() {
        // Built through a controller rather than launch(), so newIntent reaches this same activity
        // instance.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        clickRow(activity, 3);
        // A new intent arriving while About is shown brings back the main screen and its title.
        controller.newIntent(new Intent(app(), MainActivity.class));
        idle();
        assertTrue(content(activity) instanceof MainFragment);
        assertEquals("Main", activity.getActionBar().getTitle());

        // Already on Main, a new intent reloads the battery state. The 60% can only come from
        // battery() being called after launch.
        battery(60, DISCHARGING, 300);
        controller.newIntent(new Intent(app(), MainActivity.class));
        assertEquals("60.0%", text(activity, R.id.batteryLevelText));
    }

    @Test
    public void welcomeShowsOnceAndUpdateNotesWhenTheVersionGrows() {
        // The first launch shows the welcome dialog, then the update notes.
        launch();
        assertEquals(Arrays.asList("Welcome", "What's new"), shownTitles());
        ShadowDialog.reset();
        launch();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // Raising the package's versionCode to 2 makes the next launch show only the notes, and
        // stores 2 as the previous version.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
        launch();
        assertEquals(Arrays.asList("What's new"), shownTitles());
        assertEquals(2, prefs().getInt("previous_installed_version", 0));
    }

    @Test
    public void ratePromptNeedsThreeLaunchesAndThreeDays() {
        // Marks welcome and notes as done so that only the rate dialog can show; 1 matches the
        // installed versionCode the welcome test starts from.
        prefs().edit().putBoolean("welcome_shown", true).putInt("previous_installed_version", 1).commit();
        launch();
        launch();
        // Third launch with the first launch two days back: there are enough launches but too few
        // days, so no dialog.
        prefs().edit().putLong("date_firstlaunch", System.currentTimeMillis() - 2 * DAY).commit();
        launch();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // One second past three days, so the check passes whether it compares with > or >=.
        prefs().edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3 * DAY - 1000).commit();
        launch();
        assertEquals(Arrays.asList(app().getString(R.string.rate_dialog_title)), shownTitles());
    }

    @Test
    public void ratePromptButtons() {
        // The positive button opens the market link and sets dontshowagain.
        MainActivity activity = ratePrompt(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=com.seltavik.battery4080.pro"),
                shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(prefs().getBoolean("dontshowagain", false));

        prefs().edit().clear().commit();
        // The neutral button postpones the prompt. It leaves dontshowagain unset and restarts the
        // day count with a first-launch time from the last minute.
        ratePrompt(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs().getBoolean("dontshowagain", false));
        assertTrue(System.currentTimeMillis() - prefs().getLong("date_firstlaunch", 0) < 60000);

        prefs().edit().clear().commit();
        // The negative button sets dontshowagain, and a later launch shows no dialog even though
        // both rules are still met.
        ratePrompt(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("dontshowagain", false));
        ShadowDialog.reset();
        launch();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void storagePermissionIsAskedAndItsResultHandled() {
        MainActivity activity = launch();
        // The first launch asks for read and write storage together, with request code 2.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ, WRITE}, request.requestedPermissions);
        assertEquals(2, request.requestCode);
        int denied = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{denied, denied});
        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionResultsAndRationale() {
        MainActivity activity = launch();
        String[] both = {READ, WRITE};
        // An empty result array counts as a denial: it shows one toast.
        activity.onRequestPermissionsResult(2, both, new int[0]);
        assertEquals(1, ShadowToast.shownToastCount());
        int granted = PackageManager.PERMISSION_GRANTED;
        // With both permissions held, a granted result adds no toast and opens no dialog, and a
        // new launch asks for nothing.
        shadowOf(app()).grantPermissions(both);
        ShadowDialog.reset();
        activity.onRequestPermissionsResult(2, both, new int[]{granted, granted});
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertNull(shadowOf(launch()).getLastRequestedPermission());

        // Denied, with the rationale flag set for READ: the next launch shows the explanation
        // dialog before asking.
        shadowOf(app()).denyPermissions(both);
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        ShadowDialog.reset();
        launch();
        assertTrue(shownTitles().contains(app().getString(R.string.permission_title)));
    }

    @Test
    public void homeButtonTogglesTheDrawerAndTheTitle() {
        MainActivity activity = launch();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The home button toggles the drawer. The title shows the app name while the drawer is
        // open and goes back to the screen title once it closes.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals("Main", activity.getActionBar().getTitle());
    }

    @Test
    public void isNumericTakesWholeNumbersInIntRangeOnly() {
        assertTrue(MainActivity.isNumeric("3"));
        // A decimal, an empty string, null, a non-digit and 2147483648 (Integer.MAX_VALUE + 1) are
        // all rejected.
        for (String notANumber : new String[]{"3.0", "", null, "x", "2147483648"}) {
            assertFalse(notANumber, MainActivity.isNumeric(notANumber));
        }
    }

    @Test
    public void statusColoursAndMessagesAtTheThresholds() {
        MainActivity activity = launch();
        // Each row is level, charging flag, expected message and colour. Discharging, 40 is low
        // (red) and 41 is ok (green). Charging, 80 asks to unplug (yellow), while 79 and 10 show
        // charging (blue). 95 unplugged is ok, so only the low mark matters while discharging.
        Object[][] cases = {
            {40f, false, R.string.battery_low, "#FD604D"},
            {41f, false, R.string.battery_ok, "#17C313"},
            {80f, true, R.string.unplug_charger, "#F9ED00"},
            {79f, true, R.string.battery_charging, "#0096FF"},
            {10f, true, R.string.battery_charging, "#0096FF"},
            {95f, false, R.string.battery_ok, "#17C313"},
        };
        for (Object[] c : cases) {
            send(status((Float) c[0], 86f, (Boolean) c[1]));
            assertEquals(activity.getString((Integer) c[2]), text(activity, R.id.batteryStateText));
            assertEquals(Color.parseColor((String) c[3]), background(activity, R.id.batteryStateLayout));
        }
        // Every case sent 86 °F, which paints the temperature row red; 85.9 clears it to
        // transparent. So 86 is the lowest alarming value, the same 86 the temperature dialog
        // shows by default.
        assertEquals(Color.parseColor("#FD604D"), background(activity, R.id.temperatureLayout));
        send(status(50f, 85.9f, false));
        assertEquals(Color.TRANSPARENT, background(activity, R.id.temperatureLayout));
    }

    /** Runs the drawer's slide as frames do: the host draws no frames that would. */
    private static void settle(DrawerLayout drawer) {
        // Twenty steps of 50 ms give the slide one second of main-looper time, and computeScroll
        // advances the drawer's drag animation on each step.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    private static Intent status(float level, float temperature, boolean charging) {
        // Builds the broadcast the screen listens for. The update type selects a status update.
        // Level and temperature are floats, and the temperature is shown as sent in °F: 90f
        // becomes "90.0 °F".
        return new Intent("com.seltavik.battery4080.BATTERY_STATUS").putExtra("BATTERY_UPDATE_TYPE", "updateStatusType")
                .putExtra("BATTERY_LEVEL", level).putExtra("BATTERY_TEMPERATURE", temperature)
                .putExtra("IS_CHARGING", charging);
    }

    /** Starts the app when the rate prompt is due, and presses one of its buttons. */
    private static MainActivity ratePrompt(int button) {
        // A stored launch_count of 2 and a first launch four days back, so the launch below meets
        // both rules checked in ratePromptNeedsThreeLaunchesAndThreeDays.
        prefs().edit().putBoolean("welcome_shown", true).putInt("previous_installed_version", 1)
                .putLong("launch_count", 2).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).commit();
        MainActivity activity = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Lets the button's handler and the dialog's dismissal run before the caller checks
        // preferences or started activities.
        idle();
        return activity;
    }

    private static List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing title into "null" instead of throwing. Every shown
            // dialog is cast to AlertDialog, so any other dialog type fails the test.
            titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
        }
        return titles;
    }
}
