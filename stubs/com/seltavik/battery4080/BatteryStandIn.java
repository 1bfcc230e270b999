package com.seltavik.battery4080;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Stand-in for the device's battery, which the host (Robolectric) doesn't have: it posts the
 * sticky ACTION_BATTERY_CHANGED that BatteryStatusReceiver.getBatteryIntent reads, as the device
 * does whenever the battery changes.
 */
public final class BatteryStandIn {

    private BatteryStandIn() {
    }

    /**
     * @param status a BatteryManager.BATTERY_STATUS_* value
     * @param temperature in tenths of a degree Celsius, e.g. 357 for 35.7 °C
     */
    public static void set(Context context, int level, int status, int temperature) {
        // Unlike a device's ACTION_BATTERY_CHANGED, this broadcast carries only level, scale,
        // status and temperature, with scale always 100; plugged, health and voltage extras are
        // absent.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, status);
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
        context.sendStickyBroadcast(battery);
    }

    /** "charging", "full" or anything else for discharging. */
    public static int status(String name) {
        if ("charging".equals(name)) {
            return BatteryManager.BATTERY_STATUS_CHARGING;
        }
        return "full".equals(name) ? BatteryManager.BATTERY_STATUS_FULL : BatteryManager.BATTERY_STATUS_DISCHARGING;
    }
}
