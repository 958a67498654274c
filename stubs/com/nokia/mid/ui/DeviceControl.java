/*
 * Stand-in for the phone's own com.nokia.mid.ui.DeviceControl, which no package registry serves.
 * The emulator has no backlight and no vibrator, so both calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int light, int level) {
    }

    public static void startVibra(int frequency, long duration) {
    }
}
