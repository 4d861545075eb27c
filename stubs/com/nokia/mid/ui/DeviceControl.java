package com.nokia.mid.ui;

/**
 * Stand-in for the phone's device control (backlight and vibrator) of the Nokia UI API, which no
 * registry serves. A desktop has neither, so the calls are accepted and do nothing.
 */
public class DeviceControl {

    public static void setLights(int num, int level) {
    }

    /**
     * On Nokia phones this vibrates for duration milliseconds; here nothing runs.
     */
    public static void startVibra(int frequency, long duration) {
    }
}
