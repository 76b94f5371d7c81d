/*
 * Stand-in for the Nokia UI API's DeviceControl, which only Nokia phones carry. There is no vibra
 * or backlight here: the calls run, and a vibra start prints a line.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int freq, long duration) {
        System.out.println("Vibra " + freq + "% for " + duration + " ms");
    }

    public static void stopVibra() {
    }

    public static void setLights(int num, int level) {
    }
}
