/*
 * Checks the game rules on one MIDlet that every test shares, whose canvas is stopped and rigged
 * by hand. The table helper deals a level through the story and character menu. It then stops the
 * game thread, forces the play phase and clears the round, so a test can set piles, flags and the
 * random seed before startThread runs the ticks. The @After method stops the thread again, so that
 * the next table call starts from a still canvas. The last three tests need no canvas: they check
 * the settings store, SoundPlayer priorities and the deck directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on one started MIDlet whose game canvas is driven off screen. */
public class GameRulesTest extends GameTestSupport {

    private static GameMIDlet game;

    @BeforeClass
    public static void startMidlet() {
        game = start();
    }

    @After
    public void stopGameThread() throws Exception {
        // Stopping the thread after each test keeps a running tick from changing fields while the
        // next test rigs them, and the 250 ms sleep gives the loop time to stop.
        game.gameCanvas.stopThread();
        Thread.sleep(250);
    }

    /** A level dealt through the story and the character menu, paused in play. */
    private CountingGameCanvas table(int level) throws Exception {
        CountingGameCanvas canvas = game.gameCanvas;
        canvas.startGame(level);
        waitForPhase(canvas, "phaseStory");
        canvas.keyPressed(KEY_1);
        waitForPhase(canvas, "phaseCharacterMenu");
        canvas.keyPressed(KEY_5);
        waitForPhase(canvas, "phaseLevelIntro");
        // The thread is stopped before the state is forced, so no tick can overwrite it; tests
        // restart it with startThread once their setup is done.
        stopGameThread();
        set(canvas, "state", get(canvas, "phasePlay"));
        newRound(canvas);
        return canvas;
    }

    private static void newRound(CountingGameCanvas canvas) {
        // -1 means that no one has lost yet; the tests wait for roundLoser to reach 0 or more.
        canvas.roundLoser = -1;
        canvas.lastBusted = -1;
        canvas.messageTicks = 0;
        canvas.drawnCards.removeAllElements();
        for (int i = 0; i < 4; i++)
            canvas.busted[i] = false;
    }

    /** The next tick deals the top card of the seat after the given one, at count 1. */
    private static void nextDealBy(CountingGameCanvas canvas, int seat) {
        canvas.needHit = false;
        canvas.tickCounter = 0;
        canvas.stackIndex = 0;
        // currentPlayer is set one below the seat, so that the next deal falls to that seat: seat
        // 1 gives 0 and seat 0 gives -1, as the out-of-cards test relies on.
        canvas.currentPlayer = seat - 1;
    }

    private static void leaveOneKing(Vector pile) {
        // Cutting the pile to one king makes the seat's next deal its last card.
        pile.setSize(1);
        ((Card) pile.elementAt(0)).rank = 12;
    }

    @Test
    public void theRoundIsLostByAWrongHitTheLastSeatLeftOrTheLastToHit() throws Exception {
        final CountingGameCanvas canvas = table(2);
        // needHit is false, so KEY_5 is a wrong hit, and seat 0 loses the round at once.
        canvas.needHit = false;
        canvas.keyPressed(KEY_5);
        assertEquals(0, canvas.roundLoser);
        assertEquals("Oh No!!!", canvas.message);

        newRound(canvas);
        canvas.needHit = true;
        // Seats 1 and 2 have already hit, so seat 0's hit leaves seat 3 as the only one that has
        // not hit, and seat 3 loses.
        canvas.busted[1] = canvas.busted[2] = true;
        canvas.keyPressed(KEY_5);
        assertEquals(3, canvas.roundLoser);
        assertEquals("Yeah!!!", canvas.message);

        newRound(canvas);
        canvas.needHit = true;
        canvas.busted[0] = canvas.busted[1] = true;
        // With no wait for either remaining bot, the thread decides the round by itself, and the
        // assertion requires the loser to be seat 3.
        canvas.hitWait[2] = canvas.hitWait[3] = 0;
        canvas.startThread();
        waitUntil("a loser", () -> canvas.roundLoser >= 0);
        assertEquals(3, canvas.roundLoser);
    }

    @Test
    public void settlingCostsFiftyPointsACollectedCardFlooredAtZero() throws Exception {
        final CountingGameCanvas canvas = table(2);
        // Eight collected cards at 50 each cost 400: 15000 goes to 14600, and 300 minus 400 is
        // floored at 0.
        int[] scores = { 15000, 300 };
        int[] settled = { 14600, 0 };
        for (int k = 0; k < scores.length; k++) {
            newRound(canvas);
            canvas.needHit = false;
            canvas.levelScore = scores[k];
            for (int i = 0; i < 8; i++)
                canvas.drawnCards.addElement(new Card(0, i, true));
            // A wrong hit makes seat 0 the loser, who must take all eight drawn cards, so its pile
            // grows by exactly 8.
            int pile = canvas.playerPiles[0].size();
            canvas.keyPressed(KEY_5);
            canvas.startThread();
            waitUntil("the round to settle", () -> canvas.drawnCards.size() == 0);
            assertEquals(settled[k], canvas.levelScore);
            assertEquals(pile + 8, canvas.playerPiles[0].size());
            stopGameThread();
        }
    }

    @Test
    public void aSeatIsOutAfterItsLastCardAndTheLevelIsLostOrPassed() throws Exception {
        CountingGameCanvas canvas = table(2);
        // With seats 2 and 3 already out, seat 1 plays its only king and goes out, so no bot is
        // left and the level is lost.
        canvas.playerOut[2] = canvas.playerOut[3] = true;
        leaveOneKing(canvas.playerPiles[1]);
        nextDealBy(canvas, 1);
        canvas.startThread();
        waitForPhase(canvas, "phaseScore");
        assertTrue(canvas.playerOut[1]);
        assertTrue("all bots out", (Boolean) get(canvas, "gameLost"));
        stopGameThread();

        set(canvas, "gameLost", Boolean.FALSE);
        set(canvas, "state", get(canvas, "phasePlay"));
        // The flags are cleared and gameLost is reset, so the second half starts from play; seat 0
        // playing its last card must then pass the level.
        canvas.playerOut[1] = canvas.playerOut[2] = canvas.playerOut[3] = false;
        leaveOneKing(canvas.playerPiles[0]);
        nextDealBy(canvas, 0);
        canvas.startThread();
        waitForPhase(canvas, "phaseWinFlash");
        assertTrue(canvas.playerOut[0]);
        assertTrue((Boolean) get(canvas, "levelPassed"));
    }

    @Test
    public void botsHitANearMissWronglyOnlyFromLevelTwo() throws Exception {
        final CountingGameCanvas canvas = table(1);
        // A seed whose first draw makes a bot of character 2 (700 in 3000) hit wrongly.
        long seed = 0;
        // The search stops at the first seed whose first nextInt, taken modulo 3000 and made
        // positive, is below 700; reseeding the game's shared Random with it fixes the bot's first
        // draw.
        while (Math.abs(new Random(seed).nextInt() % 3000) >= 700)
            seed++;
        for (int level = 1; level <= 2; level++) {
            newRound(canvas);
            canvas.level = level;
            canvas.seatOrder[1] = 2;
            ((Card) canvas.playerPiles[1].elementAt(0)).rank = 2;
            nextDealBy(canvas, 1);
            // The seed is set just before the thread starts, so the bot's decision is the first
            // draw taken from it.
            GraphicsUtil.random.setSeed(seed);
            canvas.startThread();
            waitUntil("bot 1 to deal", () -> canvas.drawnCards.size() > 0);
            stopGameThread();
            // At level 1 the same draw leads to no wrong hit: busted stays false and roundLoser
            // stays -1. At level 2 bot 1 hits wrongly and loses.
            assertEquals(level > 1, canvas.busted[1]);
            assertEquals(level > 1 ? 1 : -1, canvas.roundLoser);
        }
        // The message is left over from the level-2 pass, the only pass with a wrong hit.
        assertEquals("Stupid!!!", canvas.message);
    }

    @Test
    public void settingsStoreSavesAndLoadsItsFourValuesWithDefaultsAtFirst() throws Exception {
        // With the record store deleted, loadSettings must fall back to defaults: sound and
        // vibration on, top score 0, level 1.
        RecordStore.deleteRecordStore("setting");
        // Every field is first set to a value other than its default, so the assertions show that
        // the defaults were really loaded.
        game.soundOn = game.vibrationOn = false;
        game.topScore = game.level = 9;
        game.settingsStore.loadSettings();
        assertTrue(game.soundOn && game.vibrationOn);
        assertEquals(0, game.topScore);
        assertEquals(1, game.level);

        game.soundOn = game.vibrationOn = false;
        game.topScore = 4321;
        game.level = 7;
        // Saving and then reloading over opposite values proves that all four values go through
        // the store.
        game.settingsStore.saveSettings();
        game.soundOn = game.vibrationOn = true;
        game.topScore = game.level = 0;
        game.settingsStore.loadSettings();
        assertFalse(game.soundOn || game.vibrationOn);
        assertEquals(4321, game.topScore);
        assertEquals(7, game.level);
    }

    @Test
    public void soundPlayerKeepsLevelTunesAndDropsRequestsAfterStopAll() throws Exception {
        // A new SoundPlayer is used instead of the MIDlet's; unmute must come first for requests
        // to count, and after stopAll requests are dropped until unmute is called again.
        SoundPlayer player = new SoundPlayer();
        player.unmute();
        player.playTitleTune();
        player.playLevelTune(0);
        assertEquals("a level tune cuts off the title tune", 3, get(player, "priority"));
        player.playTitleTune();
        assertEquals("the title tune cannot cut off a level tune", 3, get(player, "priority"));
        player.stopAll();
        assertEquals(0, get(player, "priority"));
        player.playTitleTune();
        assertEquals("dropped after stopAll", 0, get(player, "priority"));
        player.unmute();
        player.playTitleTune();
        assertEquals(1, get(player, "priority"));
    }

    @Test
    public void deckHoldsFiftyTwoDistinctCards() {
        Card[] deck = Card.createDeck();
        assertEquals(52, deck.length);
        boolean[] seen = new boolean[52];
        for (int i = 0; i < deck.length; i++) {
            // rank * 4 + suit gives each pair with rank below 13 and suit below 4 its own id from
            // 0 to 51, for example rank 12, suit 3 gives 51; 52 cards with no repeated id means
            // that every card appears once.
            int id = deck[i].rank * 4 + deck[i].suit;
            assertTrue(deck[i].rank < 13 && deck[i].suit < 4 && !seen[id]);
            seen[id] = true;
        }
    }
}
