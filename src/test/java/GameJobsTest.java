/*
 * Drives a freshly started MIDlet through each job a player can do: the splash and main menu, a
 * whole rigged level, the pause list, a platform pause, settings, level choice, high score, the
 * help forms and exit. Each test calls start or startAtMenu from GameTestSupport, which runs the
 * headless emulator and keeps the MIDlet in the inherited midlet field. The screen helper waits
 * until the expected Displayable has stayed current for a moment, and waitForPhase polls the
 * canvas's private state by reflection. Because the game thread changes phase on its own, each key
 * is sent only after such a wait shows the phase it is meant for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** One test a job of the game, each on a freshly started MIDlet. */
public class GameJobsTest extends GameTestSupport {

    @Test
    public void startShowsTheSplashThenTheMainMenu() throws Exception {
        // The time is taken before start, so the check covers the whole splash sequence; 5500 ms
        // leaves 500 ms of slack below two images of 3000 ms.
        long started = System.currentTimeMillis();
        midlet = start();
        // Waiting for the SplashCanvas first proves the splash really appears before the menu
        // replaces it.
        screen(midlet, SplashCanvas.class);
        MainMenu menu = screen(midlet, MainMenu.class);
        assertTrue("two splash images of three seconds", System.currentTimeMillis() - started >= 5500);
        String[] entries = { "New game", "Settings", "Set level", "High score", "Instructions",
                "About", "Exit game" };
        // Seven entries with no "Continue game", because nothing has been paused yet in a fresh
        // MIDlet.
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++)
            assertEquals(entries[i], menu.getString(i));
    }

    @Test
    public void newGamePlaysTheStoryTheCharacterMenuAndALevel() throws Exception {
        CountingGameCanvas canvas = characterMenu(startAtMenu());
        canvas.keyPressed(KEY_6);
        canvas.keyPressed(KEY_6);
        canvas.keyPressed(KEY_4);
        // Two KEY_6 presses and one KEY_4 must end at index 1, which ties the two keys to opposite
        // moves through the character list: 0, 1, 2, then back to 1.
        assertEquals(1, get(canvas, "menuIndex"));
        canvas.keyPressed(KEY_5);
        waitForPhase(canvas, "phaseLevelIntro");
        // The chosen character lands in seatOrder[0], the player's own seat.
        assertEquals(1, canvas.level);
        assertEquals(1, canvas.seatOrder[0]);

        // Every card a king, and seat 0, who deals first, holds an ace and a king; quick turns.
        for (int seat = 0; seat < 4; seat++)
            for (int i = 0; i < 13; i++)
                ((Card) canvas.playerPiles[seat].elementAt(i)).rank = 12;
        // With the other cards all kings, seat 0 is left with an ace at index 0 and a king at
        // index 1, so its pile empties after two deals.
        canvas.playerPiles[0].setSize(2);
        ((Card) canvas.playerPiles[0].elementAt(0)).rank = 0;
        // This is set before KEY_1 leaves the intro, so every turn of the level uses the short
        // delay.
        canvas.turnDelay = 1;
        // The piles are rigged while the level intro is still showing, so the first deal of play
        // already comes from them.
        canvas.keyPressed(KEY_1);

        // The hit prompt must show before KEY_5; a press while needHit is false counts as a wrong
        // hit and makes seat 0 lose the round.
        waitForPhase(canvas, "phaseHitPrompt");
        assertTrue(canvas.needHit);
        canvas.keyPressed(KEY_5);
        // busted marks a seat that has already hit in this round, not one that is out of cards.
        assertTrue(canvas.busted[0]);
        // A value above 0 is required because roundLoser is -1 until the round is decided and seat
        // 0 has already hit.
        waitUntil("a bot to lose the race", () -> canvas.roundLoser > 0);
        // The loser is copied into a local so the lambda below can read it; a pile of 13 plus the
        // one ace gives 14.
        int loser = canvas.roundLoser;
        waitUntil("the loser to take the ace", () -> canvas.playerPiles[loser].size() == 14);
        assertEquals(0, canvas.drawnCards.size());

        // Seat 0 then plays its last card and passes the level.
        waitForPhase(canvas, "phaseScore");
        // levelScore stays 15000 because seat 0 never lost a round, and only the loser pays for
        // collected cards.
        assertTrue(canvas.playerOut[0]);
        assertTrue((Boolean) get(canvas, "levelPassed"));
        assertEquals(15000, canvas.levelScore);
    }

    @Test
    public void pauseScreenGoesBackToTheGameDirectlyAndThroughSettings() throws Exception {
        CountingGameCanvas canvas = characterMenu(startAtMenu());
        // The soft key (-6) pauses the game and sets canContinue, so the MIDlet can later tell
        // that a game is waiting.
        canvas.keyPressed(SOFT_KEY);
        assertTrue(midlet.canContinue);
        choose(screen(midlet, PauseScreen.class), "Continue");
        // The same canvas object comes back, so resuming keeps the game where it was instead of
        // dealing again.
        assertEquals(canvas, screen(midlet, CountingGameCanvas.class));
        waitForPhase(canvas, "phaseCharacterMenu");

        canvas.keyPressed(SOFT_KEY);
        // PauseScreen opens settings with showSettings(1), and after OK the form goes back to the
        // canvas rather than to the main menu.
        choose(screen(midlet, PauseScreen.class), "Settings");
        SettingsForm settings = screen(midlet, SettingsForm.class);
        settings.commandAction(new Command("OK", Command.CANCEL, 1), settings);
        screen(midlet, CountingGameCanvas.class);
        waitForPhase(canvas, "phaseCharacterMenu");
        // Going back through settings leaves canContinue false.
        assertFalse(midlet.canContinue);
    }

    @Test
    public void mainMenuContinuesAPausedGame() throws Exception {
        CountingGameCanvas canvas = characterMenu(startAtMenu());
        // The platform pauses the MIDlet during the game and later resumes it.
        MIDletAccess platform = MIDletBridge.getMIDletAccess(midlet);
        // The pause comes from the platform rather than from a key, and it must still bring up the
        // PauseScreen.
        platform.pauseApp();
        PauseScreen pause = screen(midlet, PauseScreen.class);
        // startApp resumes the MIDlet but leaves the pause list on screen, so the player still
        // chooses where to go.
        platform.startApp();
        // The FIRE key goes through the display, which exercises the list's SELECT_COMMAND path
        // instead of its Select command.
        pressSelectKey(midlet, pause, "Main menu");
        MainMenu menu = screen(midlet, MainMenu.class);
        // After a pause, "Continue game" is inserted at index 1, which moves Settings and every
        // later entry down by one.
        assertEquals("Continue game", menu.getString(1));
        pressSelectKey(midlet, menu, "Continue game");
        screen(midlet, CountingGameCanvas.class);
        waitForPhase(canvas, "phaseCharacterMenu");
    }

    @Test
    public void settingsTurnTheSoundOffAndOnAgain() throws Exception {
        MainMenu menu = startAtMenu();
        // Priority 1 is what SoundPlayer holds while the title tune plays; 0 means that nothing is
        // playing.
        assertEquals("title tune from the start", 1, get(midlet.soundPlayer, "priority"));
        // Without "Continue game" the entries shift: a match by index would resume a game here.
        assertEquals("Settings", menu.getString(1));
        choose(menu, "Settings");
        SettingsForm settings = screen(midlet, SettingsForm.class);
        ((ChoiceGroup) settings.get(0)).setSelectedIndex(0, false);
        settings.commandAction(new Command("OK", Command.CANCEL, 1), settings);
        menu = screen(midlet, MainMenu.class);
        assertEquals("tunes stopped", 0, get(midlet.soundPlayer, "priority"));
        // The field is set to the opposite value and then reloaded, so a false afterwards can only
        // have come from the stored settings.
        midlet.soundOn = true;
        midlet.settingsStore.loadSettings();
        assertFalse("sound off is saved", midlet.soundOn);

        choose(menu, "Settings");
        settings = screen(midlet, SettingsForm.class);
        ((ChoiceGroup) settings.get(0)).setSelectedIndex(0, true);
        settings.commandAction(new Command("OK", Command.CANCEL, 1), settings);
        screen(midlet, MainMenu.class);
        assertTrue(midlet.soundOn);
        assertEquals("title tune again", 1, get(midlet.soundPlayer, "priority"));
    }

    @Test
    public void setLevelIsSavedAndNewGameStartsAtIt() throws Exception {
        choose(startAtMenu(), "Set level");
        pressSelectKey(midlet, screen(midlet, LevelMenu.class), "3");
        MainMenu menu = screen(midlet, MainMenu.class);
        // The same overwrite-and-reload step proves that the level was written to the store and is
        // not just held in the field.
        midlet.level = 1;
        midlet.settingsStore.loadSettings();
        assertEquals(3, midlet.level);
        // startLevel goes from New game to the level intro, and the canvas must begin at the saved
        // level 3.
        assertEquals(3, startLevel(menu).level);
    }

    @Test
    public void highScoreShowsTheTopScoreThatAFinishedLevelRaises() throws Exception {
        CountingGameCanvas canvas = startLevel(startAtMenu());
        canvas.levelScore = 14000;
        set(canvas, "state", get(canvas, "phaseScore"));
        waitUntil("the level's total to be added", () -> midlet.topScore == 14000);
        midlet.topScore = 0;
        midlet.settingsStore.loadSettings();
        assertEquals("stored", 14000, midlet.topScore);

        // The high score is reached through the pause list and the main menu, which also shows
        // that the stored value survives leaving the game.
        canvas.keyPressed(SOFT_KEY);
        choose(screen(midlet, PauseScreen.class), "Main menu");
        choose(screen(midlet, MainMenu.class), "High score");
        HelpForm form = screen(midlet, HelpForm.class);
        assertEquals("Top Score: 14000", ((StringItem) form.get(0)).getText());
    }

    /**
     * Shared by the two help entries: the form's title must equal the menu label, its first item
     * must start with the given text, and Back must return to the main menu.
     */
    private void helpFormShowsTextAndGoesBack(String entry, String text) throws Exception {
        choose(startAtMenu(), entry);
        HelpForm form = screen(midlet, HelpForm.class);
        assertEquals(entry, form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().startsWith(text));
        form.commandAction(new Command("Back", Command.BACK, 1), form);
        screen(midlet, MainMenu.class);
    }

    @Test
    public void instructionsShowTheRules() throws Exception {
        helpFormShowsTextAndGoesBack("Instructions", "Key 5 - To hit the cards on table.");
    }

    @Test
    public void aboutShowsTheCredits() throws Exception {
        helpFormShowsTextAndGoesBack("About", "Examplesoft");
    }

    @Test
    public void exitGameAndTheExitSoftKeyEndTheMidlet() throws Exception {
        // Both ways of quitting are checked; the second startAtMenu starts a new MIDlet, so the
        // second wait compares against that new midlet field.
        choose(startAtMenu(), "Exit game");
        waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);

        fire(startAtMenu(), "exitCommand");
        waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
