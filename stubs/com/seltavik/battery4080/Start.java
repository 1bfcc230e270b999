package com.seltavik.battery4080;

import android.widget.Switch;
import android.widget.TextView;

import com.seltavik.battery4080.pro.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part. Sets the battery stand-in from the command line (level,
 * status charging / discharging / full, temperature in tenths of °C), starts MainActivity under
 * Robolectric as Android would, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("battery.level", args[0]);
        System.setProperty("battery.status", args[1]);
        System.setProperty("battery.temperature", args[2]);
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void showMainScreen() {
        BatteryStandIn.set(RuntimeEnvironment.getApplication(),
                Integer.parseInt(System.getProperty("battery.level")),
                BatteryStandIn.status(System.getProperty("battery.status")),
                Integer.parseInt(System.getProperty("battery.temperature")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Title: " + activity.getActionBar().getTitle());
        System.out.println("Level: " + text(activity, R.id.batteryLevelText));
        System.out.println("Temperature: " + text(activity, R.id.batteryTemperatureText));
        System.out.println("State: " + text(activity, R.id.batteryStateText));
        for (int id : new int[]{R.id.masterSwitch, R.id.chargeAlertSwitch, R.id.dischargeAlertSwitch}) {
            Switch s = (Switch) activity.findViewById(id);
            System.out.println(s.getText() + ": " + (s.isChecked() ? "on" : "off"));
        }
        System.out.println("Low battery alert at: " + text(activity, R.id.chargeSettingsButton));
        System.out.println("Unplug alert at: " + text(activity, R.id.dischargeSettingsButton));
        System.out.println("Temperature alert at: " + text(activity, R.id.temperatureSettingsButton));
    }

    private static CharSequence text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
