/*
 * Acts as the MIDlet that owns the shared game state (level, sound and vibration flags, top score,
 * canContinue) and switches the display between the splash, menu, form and game screens. The
 * constructor loads the stored settings before it creates the canvas and the sound player, so
 * soundOn is already set when startApp reads it. Each show method builds a fresh screen that holds
 * this MIDlet and calls back into it. pauseGame sets canContinue so MainMenu offers "Continue
 * game", while resumeGame and startNewGame clear it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    /**
     * Sizes LevelMenu's list, so selectable levels run from 1 to 15.
     */
    public final int maxLevel = 15;
    public int level = 1;

    public boolean soundOn, vibrationOn;
    public int topScore;

    //Current game state
    public boolean canContinue = false;

    //Settings store
    public SettingsStore settingsStore = null;

    //The game canvas
    public CountingGameCanvas gameCanvas = null;

    //Sound
    public SoundPlayer soundPlayer = null;

    public GameMIDlet() {
        settingsStore = new SettingsStore(this);
        settingsStore.loadSettings();
        gameCanvas = new CountingGameCanvas(this);
        soundPlayer = new SoundPlayer();
    }

    public void saveSettings() {
        settingsStore.saveSettings();
    }

    /**
     * Only a strictly higher score is kept and persisted; an equal or lower score writes nothing.
     */
    public void updateTopScore(int score) {
        if (score > topScore) {
            topScore = score;
            settingsStore.saveSettings();
        }
    }


    public void startApp() {
        Display d = Display.getDisplay(this);
        Displayable current = d.getCurrent();
        // No current screen means a first start, so the phase 0 splash is shown. Otherwise the
        // previous screen is put back, and the game thread restarts only when that screen is the
        // game canvas.
        if (current == null) {
            canContinue = false;
            if (soundOn) {
                // unmute() must come first, because SoundPlayer drops every tune while it is
                // muted.
                soundPlayer.unmute();
                soundPlayer.playTitleTune();
            }

            d.setCurrent(new SplashCanvas(this, 0));
        } else {
            d.setCurrent(current);
            if (gameCanvas != null && current == gameCanvas)
                gameCanvas.startThread();
        }
    }

    public void pauseApp() {
        pauseGame();
    }

    /**
     * Stops the canvas thread and frees its images before showing PauseScreen; canContinue makes
     * the next MainMenu list "Continue game".
     */
    public void pauseGame() {
        canContinue = true;
        gameCanvas.stopThread();
        gameCanvas.unloadImages();
        Display.getDisplay(this).setCurrent(new PauseScreen(this));
    }

    public void destroyApp(boolean unconditional) {
        if (gameCanvas != null)
            gameCanvas.stopThread();
    }

    public void showMenu() {
        System.gc();
        Display d = Display.getDisplay(this);
        d.setCurrent(new MainMenu(this));
    }

    public void quitGame() {
        soundPlayer.stopAll();
        System.gc();
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Unlike startNewGame, this calls resetToTitle on the existing canvas instead of
     * startGame(level), then shows it.
     */
    public void resumeGame() {
        if (soundOn) {
            soundPlayer.stopAll();
        }

        System.gc();
        canContinue = false;
        gameCanvas.resetToTitle();
        Display d = Display.getDisplay(this);
        d.setCurrent(gameCanvas);
    }

    public void startNewGame() {
        if (soundOn) {
            soundPlayer.stopAll();
        }

        System.gc();
        canContinue = false;
        gameCanvas.startGame(level);
        Display d = Display.getDisplay(this);
        d.setCurrent(gameCanvas);

    }

    /**
     * Unmutes before the title tune because SoundPlayer drops requests while muted; phase 1 skips
     * the first splash image and shows the title image directly.
     */
    public void showTitle() {
        if (soundOn) {
            soundPlayer.unmute();
            soundPlayer.playTitleTune();
        }

        gameCanvas.unloadGameImages();
        System.gc();
        Display d = Display.getDisplay(this);
        d.setCurrent(new SplashCanvas(this, 1));
    }

    public void showInstructions() {
        System.gc();
        Display d = Display.getDisplay(this);
        d.setCurrent(new HelpForm(this, HelpForm.INSTRUCTIONS, "Instructions"));
    }

    public void showAbout() {
        System.gc();
        Display d = Display.getDisplay(this);
        d.setCurrent(new HelpForm(this, HelpForm.ABOUT, "About"));
    }

    public void showHighScore() {
        System.gc();
        Display d = Display.getDisplay(this);
        d.setCurrent(new HelpForm(this, HelpForm.HIGHSCORE, "High score"));
    }

    /**
     * SettingsForm uses mode 1 to resume the game after OK, and any other value to return to the
     * menu.
     */
    public void showSettings(int mode) {
        System.gc();
        Display d = Display.getDisplay(this);
        d.setCurrent(new SettingsForm(this, mode));
    }

    public void showLevelMenu() {
        System.gc();
        Display d = Display.getDisplay(this);
        d.setCurrent(new LevelMenu(this));
    }
}
