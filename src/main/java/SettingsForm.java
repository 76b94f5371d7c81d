/*
 * Lets the player toggle sound with a checkbox, then writes the choice to the MIDlet and the
 * settings store. After saving, mode 1 resumes the game. Any other mode adjusts playback to the
 * new setting and returns to the menu.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class SettingsForm extends Form implements CommandListener {

    private final GameMIDlet midlet;
    private final int mode;
    private ChoiceGroup soundChoice;


    public SettingsForm(GameMIDlet midlet, int formMode) {
        super("Settings");

        this.midlet = midlet;
        this.mode = formMode;

        // MULTIPLE makes each entry an independent checkbox, read back later with isSelected(0).
        soundChoice = new ChoiceGroup("", Choice.MULTIPLE);
        soundChoice.append("Sound", null);
        soundChoice.setSelectedIndex(0, midlet.soundOn);

        //Vibration option is switched off
        if (1 == 0) {
            soundChoice.append("Vibration", null);
            soundChoice.setSelectedIndex(1, midlet.vibrationOn);
        }

        append(soundChoice);

        // The command's type is CANCEL, but commandAction recognises it by its "OK" label, so the
        // label text must match.
        Command okCmd = new Command("OK", Command.CANCEL, 1);
        addCommand(okCmd);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c.getLabel().equals("OK")) {
            // Keeping the previous value lets only an off-to-on change restart the title tune.
            boolean oldSoundOn = midlet.soundOn;

            midlet.soundOn = soundChoice.isSelected(0);

            if (1 == 0) {

                midlet.vibrationOn = soundChoice.isSelected(1);
                try {
                    if (midlet.vibrationOn) {
                        midlet.vibrationOn = true;
                        midlet.soundPlayer.vibrateShort();
                    } else {
                        midlet.vibrationOn = false;
                    }
                }
                catch (Exception exc) {
                    System.out.println("error2=" + exc);
                }
            }

            midlet.saveSettings();

            try {
                // Mode 1 returns to the game; resumeGame stops any playing tune when sound is on.
                if (mode == 1) {
                    midlet.resumeGame();
                } else {
                    // Turning sound off mutes and stops the player; leaving it on changes nothing
                    // in playback.
                    if( !midlet.soundOn) {
                        midlet.soundPlayer.stopAll();
                    } else if( !oldSoundOn) {
                        // unmute() lets the next playSound call through; without it the title
                        // tune would be ignored.
                        midlet.soundPlayer.unmute();
                        midlet.soundPlayer.playTitleTune();
                    }

                    midlet.showMenu();
                }
            }
            catch (Exception e) {
                System.out.println("error3=" + e);
            }
        }
    }
}
