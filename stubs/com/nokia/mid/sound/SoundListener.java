/*
 * Stand-in for the Nokia Sound API's SoundListener, which only Nokia phones carry.
 */
package com.nokia.mid.sound;

public interface SoundListener {

    void soundStateChanged(Sound sound, int event);
}
