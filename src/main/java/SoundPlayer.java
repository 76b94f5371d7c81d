/*
 * Plays Nokia tone sequences through one reused Sound object and drives the vibrator and lights
 * through DeviceControl. Every tune goes through playSound, which drops a request while muted or
 * when its priority is below that of the tune still playing. The title tune uses priority 1, and
 * the level and end tunes use 3. The SoundListener callback resets state and priority when the
 * current sound stops, letting lower-priority tunes play again.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

class SoundPlayer implements SoundListener {
    /**
     * While muted, play requests are dropped: unmute() clears it so tunes can start, and
     * stopAll() sets it so later requests are dropped.
     */
    private volatile boolean muted = true;
    /**
     * Mirrors the Sound object: set to playing after play, and back to stopped by the listener or
     * by a failure.
     */
    private volatile int state = Sound.SOUND_STOPPED;
    private Sound sound = null;
    /**
     * Priority of the tune now playing, 0 when idle; while a level tune (3) plays, a title request
     * (1) is ignored until the listener resets this to 0.
     */
    private volatile int priority = 0;

    private static final byte[] titleTune = new byte[] {
            2,74,58,64,4,1,-1,26,-126,49,34,-60,-111,97,22,32,-37,72,64,-46,
            72,80,-77,72,64,-119,8,-64,-124,8,-64,-124,12,36,-123,12,36,-86,8,
            -112,-125,8,81,36,-40,77,-124,80,-125,104,52,-124,-107,105,56,17,65,
            22,-96,-36,13,32,-45,76,64,-79,72,-80,-117,18,69,-124,88,-125,109,33,
            3,73,33,66,-51,33,2,36,34,-62,44,48,-110,20,48,-110,-88,34,66,
            12,33,68,-109,97,54,17,66,13,-96,-46,18,85,-92,-32,69,4,90,
            -125,112,52,-125,77,49,2,-59,42,-46,-48,48,-45,80,48,-126,-88,73,
            20,32,-63,74,-76,-60,11,32,-77,74,-64,-102,8,-76,-100,10,-108,-85,
            75,64,-62,13,52,-60,10,-95,36,80,-125,0,73,22,-96,-28,13,32,
            -30,13,52,-28,18,68,-88,35,18,44,73,22,17,98,13,-76,-124,13,
            36,-123,11,52,-124,8,-112,-116,8,64,-116,8,64,-62,72,80,-62,74,
            -96,-119,8,48,-123,18,77,-124,-40,69,8,54,-125,72,73,86,-109,-127,
            20,17,106,13,-64,-46,13,52,-60,11,20,-117,8,-79,36,88,69,-120,
            54,-46,16,52,-110,20,44,-46,16,34,66,48,33,2,48,33,3,9,
            33,67,9,42,-126,36,32,-62,20,73,54,19,97,20,32,-38,13,33,
            37,90,78,4,80,69,-88,55,3,72,52,-45,16,44,82,44,34,-60,
            -111,97,22,32,-37,72,64,-46,72,80,-77,72,64,-119,8,-80,-117,12,
            36,-123,12,36,-86,8,-112,-125,8,81,36,-40,77,-124,80,-125,104,52,
            -124,-107,105,56,17,65,22,-96,-36,13,32,-45,76,64,-79,74,-76,-76,
            12,52,-44,12,32,-86,18,0};

    private static final byte[][] levelTunes = new byte[][] {
            {2,74,58,64,4,0,7,20,-126,72,0},
            {2,74,58,64,4,0,7,20,-126,-120,0},
            {2,74,58,64,4,0,7,20,-126,-24,0},
            {2,74,58,64,4,0,7,20,-125,104,0} };

    private static final byte[] endTune = new byte[] {
            2,74,58,64,4,0,7,20,-125,40,0};

    public SoundPlayer() {
    }

    /**
     * Events from any other Sound object are ignored, and only the stop event changes anything.
     */
    public void soundStateChanged(Sound s, int state) {
        if( s == sound) {
            if( state == Sound.SOUND_STOPPED) {
                setState( Sound.SOUND_STOPPED);
                priority = 0;
            }
        }
    }

    synchronized private void setState(int st) {
        state = st;
    }

    synchronized private void setMuted(boolean b) {
        muted = b;
    }

    void stopAll() {
        setMuted(true);
        if(sound != null) {
            sound.stop();
        }
        DeviceControl.stopVibra();
    }

    void unmute() {
        setMuted(false);
    }

    /**
     * The Sound is created on the first request and then re-initialised with each new tune,
     * stopping any playing one first. iterations is passed straight to Sound.play: 0 for the title
     * tune, 1 for the others.
     */
    private void playSound( int nPriority, byte[] data, int iterations) {
        // An equal priority passes, so a new level tune can replace one that is still playing.
        if( muted || nPriority < priority) {
            return;
        }

        try {
            if( sound == null) {
                sound = new Sound(data, Sound.FORMAT_TONE);
                sound.setSoundListener(this);
            }

            if( state == Sound.SOUND_PLAYING) {
                sound.stop();
            }

            sound.init(data, Sound.FORMAT_TONE);
            sound.setGain(130);
            sound.play(iterations);

            setState( Sound.SOUND_PLAYING);
            priority = nPriority;
        }
        catch (Exception e) {
            // A failure while creating or playing leaves the player idle, so a stale priority does
            // not block later requests.
            setState( Sound.SOUND_STOPPED);
            priority = 0;
        }
    }


    void playTitleTune() {
        playSound( 1, titleTune, 0);
    }

    /**
     * index must be 0 to 3, the four entries of levelTunes.
     */
    void playLevelTune(int index) {
        playSound( 3, levelTunes[index], 1);
    }

    void playEndTune() {
        playSound( 3, endTune, 1);
    }

    void vibrateLong() {
        // Same level 100 as vibrateShort but a duration of 300 against 20; any exception from
        // DeviceControl is swallowed.
        try { DeviceControl.startVibra(100, 300);
        }
        catch (Exception e) {}
    }

    void vibrateShort() {
        try { DeviceControl.startVibra( 100, 20);
        }
        catch (Exception e) {}
    }

    void flashLights() {
        DeviceControl.setLights(0, 100);
    }
}
