/*
 * Stand-in for the Nokia Sound API's Sound, which only Nokia phones carry. There is no audio here:
 * it keeps its playing or stopped state and tells its listener when that changes.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    public static final int FORMAT_TONE = 1;

    private int state = SOUND_STOPPED;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void play(int loop) {
        setState(SOUND_PLAYING);
    }

    public void stop() {
        setState(SOUND_STOPPED);
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            if (listener != null)
                listener.soundStateChanged(this, newState);
        }
    }
}
