/*
 * Runs a four-seat card game on a full-screen FullCanvas, driven by a game thread that calls
 * updateGame about every 100 ms and then repaints. The integer state field moves through these
 * phases: story, character menu, level intro, ready, play, hit prompt, praise, win flash and
 * score. updateGame, paint and keyPressed each branch on it. In play, the seat to move turns its
 * top card onto a shared pile while a count cycles 0..12. When the card matches one of two target
 * ranks, each seat still in must hit (key 5 for seat 0, timed countdowns for bots), and the last
 * to hit or a false hitter takes the pile. While the canvas is inactive, countdown fields choose
 * which image set loads next, and paint shows a progress bar instead of the game.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run serves as the game loop, and it keeps looping only while its own thread is the one stored in
 * gameThread; all game fields are shared between that loop and key events without locks.
 */
class CountingGameCanvas extends FullCanvas implements Runnable {

    /**
     * speedRatings, iqRatings and badRatings are indexed by character (seatOrder), not by seat.
     * They feed bot timing in updateGame, and the three menu bars show them for the highlighted
     * character.
     */
    private final int[] speedRatings = { 4, 3, 4, 5 };
    /**
     * These ratings range from 3 to 5, which keeps the six-entry chart arrays in range and keeps
     * maxWaitTicks divided by a speed rating non-zero for the level times used.
     */
    private final int[] iqRatings = { 5, 4, 3, 4 };
    private final int[] badRatings = { 3, 5, 5, 3 };
    /**
     * The four level tables are indexed by level - 1, so they cover levels 1 to 15 and maxLevel
     * must not exceed that. The plus and minus values set how far the two targets sit from the
     * count: level 1 uses 0 and 0, so both targets equal the count, and level 4 uses 1 and 1.
     */
    private final int[] plusCountTable =
        { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4 };
    private final int[] minusCountTable =
        { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4 };
    /**
     * Values are in game ticks. levelTimeTable becomes maxWaitTicks, which bounds bot reaction
     * time, and turnDelayTable becomes turnDelay, the ticks between draws, for example 15 ticks
     * (about 1.5 s) on level 1 and 11 on level 3.
     */
    private final int[] levelTimeTable =
        { 15, 13, 11, 15, 13, 12, 15, 14, 13, 15, 14, 13, 15, 14, 13 };
    private final int[] turnDelayTable =
        { 15, 13, 11, 15, 13, 12, 15, 14, 13, 15, 14, 13, 15, 14, 13 };
    /**
     * The score phase returns to the title once level + 1 would exceed this value.
     */
    private final int maxLevel;
    /**
     * Seat 0 is the keypad player in all game logic, while seats 1 to 3 are the ones updateGame
     * times as bots.
     */
    private final int seat0 = 0;
    private final int seat1 = 1;
    private final int seat2 = 2;
    private final int seat3 = 3;
    /**
     * Both sizes are set to 128 by initLayout, and paint draws in coordinates shifted onto the
     * playfield, so these bound that region rather than the device screen.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Layout values come from initLayout. The per-seat arrays put seat 0 at the bottom, seat 1
     * right, seat 2 top and seat 3 left.
     */
    public int cardSize;
    public int[] cardXs = new int[4];
    public int[] cardYs = new int[4];
    public int cardImageSize;
    public int[] deckXs = new int[4];
    public int[] deckYs = new int[4];
    public int panelSize;
    public int stackCardSize;
    public int stackX;
    public int stackY;
    public int handCardWidth;
    public int handCardHeight;
    public int[] handXs = new int[4];
    public int[] handYs = new int[4];
    public int cornerSize;
    public int chipX;
    public int chipY;
    public int barSize;
    public int faceY;
    public int deckLabelX;
    public int deckLabelY;
    public int[] countLabelXs = new int[4];
    public int[] countLabelYs = new int[4];
    public int centerX;
    public int baseY;
    /**
     * Six entries per chart, indexed by a rating 0..5, so a rating value selects the bar width or
     * chart point directly.
     */
    public int[] speedChartXs = new int[6];
    public int[] speedChartYs = new int[6];
    public int[] iqChartXs = new int[6];
    public int[] iqChartYs = new int[6];
    public int[] badChartXs = new int[6];
    public int[] badChartYs = new int[6];
    private final GameMIDlet midlet;
    /**
     * Replacing or clearing this reference makes the running loop in run exit after its current
     * tick, which is how startLevel and stopThread end a loop.
     */
    private volatile Thread gameThread = null;
    /**
     * Set by checkRoundEnd. Once either flag is true the level heads for phaseScore, and
     * hideNotify stops pausing.
     */
    private boolean gameLost;
    private boolean levelPassed;
    /**
     * Values for state. A new phase needs a branch in updateGame, paint and keyPressed, since each
     * of them ignores a state it does not list.
     */
    private final int phaseCharacterMenu = 0;
    private final int phaseSetup = 1;
    private final int phaseLevelIntro = 2;
    private final int phaseReady = 3;
    private final int phasePlay = 4;
    private final int phaseWinFlash = 5;
    private final int phaseScore = 6;
    private final int phaseHitPrompt = 7;
    private final int phasePraise = 8;
    private final int phaseStory = 9;
    private int state;
    /**
     * Character highlighted in the menu, kept in 0..3 by the wrap in keyPressed.
     */
    private int menuIndex;
    private int startLevel;
    int level;
    int plusCount;
    int minusCount;
    /**
     * The two ranks that call for a hit: count - plusCount and count + minusCount, both taken
     * modulo 13.
     */
    int[] targetCounts = new int[2];
    /**
     * Seat that drew last. A value of -1 makes the first advance, (currentPlayer + 1) % 4, land on
     * seat 0.
     */
    int currentPlayer;
    int tickCounter;
    int introTick;
    int menuTick;
    int waitTicks;
    int scoreTicks;
    int blinkTick;
    int finishTicks;
    /**
     * Running count 0..12, or -1 before the first draw. It also picks the frame of cardImage drawn
     * on the current seat's deck.
     */
    int stackIndex;
    int maxWaitTicks;
    int turnDelay;
    /**
     * True from a matching card until a loser is found. While set, draws stop and only bot hit
     * countdowns run.
     */
    boolean needHit;
    int messageTicks;
    String message;
    /**
     * True once a seat has emptied its pile. Such seats are skipped in turn order and in bot hits.
     */
    boolean[] playerOut;
    /**
     * Ticks left before each bot hits during a pending hit; 9999 stands only between rounds.
     */
    int[] hitWait;
    /**
     * Seats that have hit this round, rightly or wrongly. paint shows a raised hand for each.
     */
    boolean[] busted;
    /**
     * Seat that hit most recently. findLoser makes it the loser when every seat still in has hit.
     */
    int lastBusted;
    /**
     * Marks hands already drawn during a pending hit, so each newly hit hand is painted once.
     */
    boolean[] shownHit;
    int[] playerDelay;
    /**
     * Remaining ticks of a bot's feint hand, or -1 when none is showing.
     */
    int[] hitAnim;
    int totalScore;
    /**
     * Starts each level at 15000 and loses 50 per card seat 0 picks up.
     */
    int levelScore;
    int scrollY;
    int scrollLimit;
    /**
     * Each seat's pile. Element 0 is the next card turned over, and taken piles are appended at
     * the end.
     */
    Vector[] playerPiles;
    /**
     * Shared pile for the current round; its last element is the card shown on top.
     */
    Vector drawnCards;
    /**
     * Loser of the current round, or -1 while undecided. keyPressed ignores hits while it is set.
     */
    int roundLoser;
    /**
     * False while a load countdown runs and paint shows the loading screen. Each load method sets
     * it true when done.
     */
    private boolean active;
    /**
     * The three countdowns are consulted only while inactive, in the order preTicks, introTicks,
     * storyTicks, and -1 disables one. When one drops below 0, its load runs: preTicks loads the
     * game images and opens the character menu, introTicks reloads the current state's images, and
     * storyTicks starts the story.
     */
    private int preTicks;
    private int introTicks;
    private int storyTicks;
    /**
     * Counts stepLoading calls; paint treats 12 as a full bar.
     */
    private int loadProgress;
    /**
     * Level 1 shows the hit prompt and praise box while this is true; phasePraise clears it.
     */
    boolean tutorialActive;
    int tutorialTicks;
    Image cornerImage;
    Image chipImage;
    Image readyImage;
    Image faceImage;
    Image cardImage;
    Image stackLayerA;
    Image stackLayerB;
    Image stackLayerC;
    Image[] handImages;
    Image winImage;
    Image digitImage;
    Image backgroundImage;
    Image badImage;
    Image iqImage;
    Image speedImage;
    Image whoAreYouImage;
    Image barImage;
    Image storyImage;
    Image[] fontImages;
    Image loadingImage;
    /**
     * Character placed at each seat. seatOrder[0] is the player's pick and the others are a random
     * order of the remaining three, so it is a permutation of 0..3.
     */
    int[] seatOrder;
    
    //{{{ Constructor
    CountingGameCanvas(GameMIDlet midlet)
    {
        super();
        finishTicks = 20;
        playerOut = new boolean[4];
        hitWait = new int[4];
        busted = new boolean[4];
        shownHit = new boolean[4];
        playerDelay = new int[4];
        hitAnim = new int[4];
        playerPiles = new Vector[4];
        // No loser is known before the first round.
        roundLoser = -1;
        tutorialActive = true;
        tutorialTicks = -1;
        seatOrder = new int[4];
        this.midlet = midlet;
        maxLevel = midlet.maxLevel;
        // compile-time switch: framed playfield drawn over a background
        if (1 == 1)
            backgroundImage = GraphicsUtil.loadImage("/BG.png");
        // Layout must exist before any paint, since every drawing branch reads these coordinates.
        initLayout();
        for (int i = 0; i < 4; i++)
            playerPiles[i] = new Vector();
        drawnCards = new Vector();
        // Loaded here because paint draws it on the loading screen before any other image set is
        // in place.
        loadingImage = GraphicsUtil.loadImage("/loading.png");
    }//}}}

    //{{{ Image loading
    public void loadStoryImages()
    {
        // The twelve stepLoading calls in this method raise loadProgress from 0 to 12, a full bar.
        // They run on the game thread, so serviceRepaints pushes each frame out while loading
        // continues.
        stepLoading();
        stepLoading();
        stepLoading();
        storyImage = GraphicsUtil.loadImage("/story.png");
        stepLoading();
        stepLoading();
        stepLoading();
        barImage = GraphicsUtil.loadImage("/bar.png");
        stepLoading();
        stepLoading();
        fontImages = GraphicsUtil.loadFrames("/a-z_d.png", 7, 9, 29);
        stepLoading();
        stepLoading();
        stepLoading();
        stepLoading();
        // Setting active last keeps paint on the loading screen until every image of the set is
        // assigned.
        active = true;
    }

    public void loadGameImages()
    {
        // Also twelve stepLoading calls, so the bar ends full here too.
        stepLoading();
        readyImage = GraphicsUtil.loadImage("/ready.png");
        stepLoading();
        chipImage = GraphicsUtil.loadImage("/cc.png");
        stepLoading();
        cornerImage = GraphicsUtil.loadImage("/44.png");
        stepLoading();
        faceImage = GraphicsUtil.loadImage("/Head.png");
        stepLoading();
        cardImage = GraphicsUtil.loadImage("/A-K.png");
        stepLoading();
        stackLayerA = GraphicsUtil.loadImage("/BB-a.png");
        stepLoading();
        stackLayerB = GraphicsUtil.loadImage("/BB-b.png");
        stepLoading();
        stackLayerC = GraphicsUtil.loadImage("/BB-c.png");
        stepLoading();
        // One strip per seat, holding a frame per character; paint picks the frame with seatOrder.
        handImages = new Image[4];
        for (int i = 0; i < 4; i++)
            handImages[i] = GraphicsUtil.loadImage("/Hand" + i + ".png");
        stepLoading();
        winImage = GraphicsUtil.loadImage("/YOU-WIN.png");
        stepLoading();
        digitImage = GraphicsUtil.loadImage("/0-9.png");
        stepLoading();
        active = true;
    }

    /**
     * Used only by the character menu. It adds no progress steps and is called from
     * showCharacterMenu after the game images.
     */
    public void loadRatingImages()
    {
        badImage = GraphicsUtil.loadImage("/bad.png");
        iqImage = GraphicsUtil.loadImage("/IQ.png");
        speedImage = GraphicsUtil.loadImage("/speed.png");
        whoAreYouImage = GraphicsUtil.loadImage("/whoareyou.png");
    }

    /**
     * Forces a synchronous repaint so the loading bar advances while the caller blocks on image
     * loads.
     */
    private void stepLoading()
    {
        loadProgress++;
        repaint();
        serviceRepaints();
    }

    /**
     * Clearing the references and calling System.gc lets the images be reclaimed before another
     * set loads. A paint that reaches these fields before a reload ends early in paint's catch.
     */
    public void unloadStoryImages()
    {
        storyImage = null;
        fontImages = null;
        System.gc();
    }

    public void unloadGameImages()
    {
        readyImage = null;
        chipImage = null;
        cornerImage = null;
        faceImage = null;
        cardImage = null;
        stackLayerA = null;
        stackLayerB = null;
        stackLayerC = null;
        handImages = null;
        winImage = null;
        digitImage = null;
        System.gc();
    }

    public void unloadRatingImages()
    {
        badImage = null;
        iqImage = null;
        speedImage = null;
        whoAreYouImage = null;
        System.gc();
    }//}}}

    //{{{ Game start / flow
    public void startGame(int startLevel)
    {
        // Arms only the story countdown: with preTicks and introTicks at -1, updateGame counts
        // storyTicks from 5 to below 0 over six ticks, then loads the story images and enters
        // phaseStory. Resetting tutorialActive brings the level-1 hit prompt back.
        active = false;
        tutorialActive = true;
        preTicks = -1;
        introTicks = -1;
        storyTicks = 5;
        loadProgress = 0;
        this.startLevel = startLevel;
        startThread();
    }

    public void resetToTitle()
    {
        // Arms only introTicks, so after six ticks reloadImages restores the images of whatever
        // state is current and sets active again.
        active = false;
        preTicks = -1;
        introTicks = 5;
        loadProgress = 0;
        startThread();
    }

    private void showCharacterMenu()
    {
        // The game images are already loaded by the caller in updateGame; this adds the rating
        // images the menu draws.
        loadRatingImages();
        menuIndex = 0;
        state = phaseCharacterMenu;
    }

    private void startLevel(int level)
    {
        // Runs from the game thread in the score phase. stopThread clears gameThread, so the
        // current loop ends after this tick, and startThread begins a new loop for the new level.
        levelScore = 15000;
        stopThread();
        setupLevel(level);
        startThread();
    }

    private void setupLevel(int level)
    {
        // state stays phaseSetup until the end, so a paint or key arriving mid-setup matches no
        // branch and does nothing.
        state = phaseSetup;
        this.level = level;
        // level must be 1..15 for the tables.
        int idx = this.level - 1;
        plusCount = plusCountTable[idx];
        minusCount = minusCountTable[idx];
        maxWaitTicks = levelTimeTable[idx];
        turnDelay = turnDelayTable[idx];
        stackIndex = -1;
        int mod = 13;
        // With stackIndex at -1, targetCounts[1] comes out as -1 when minusCount is 0, but
        // updateGame recomputes both before any card is compared.
        targetCounts[0] = ((stackIndex - plusCount) + mod) % mod;
        targetCounts[1] = (stackIndex + minusCount) % mod;
        currentPlayer = -1;
        // The first draw comes after six ticks. waitTicks drives the ready animation, and
        // scoreTicks and finishTicks time the end phases.
        tickCounter = 5;
        introTick = 30;
        menuTick = 30;
        waitTicks = 15;
        scoreTicks = 20;
        finishTicks = 20;
        needHit = false;
        lastBusted = -1;
        gameLost = false;
        levelPassed = false;
        // Deals card 4j + s to seat s for j = 0..12, so each seat gets 13 cards and createDeck
        // must return at least 52.
        Card deck[] = Card.createDeck();
        for (int i = 0; i < 4; i++) {
            playerPiles[i].removeAllElements();
            playerOut[i] = false;
            busted[i] = false;
            shownHit[i] = false;
            playerDelay[i] = 5;
            // hitWait only counts down while needHit is set, and it is reassigned whenever a hit
            // starts.
            hitWait[i] = 9999;
            hitAnim[i] = -1;
        }
        drawnCards.removeAllElements();
        for (int j = 0; j < 13; j++) {
            playerPiles[0].addElement(deck[j * 4]);
            playerPiles[1].addElement(deck[(j * 4) + 1]);
            playerPiles[2].addElement(deck[(j * 4) + 2]);
            playerPiles[3].addElement(deck[(j * 4) + 3]);
        }
        // The level intro draws barImage, and the key that leaves the intro clears it again.
        if (barImage == null)
            barImage = GraphicsUtil.loadImage("/bar.png");
        state = phaseLevelIntro;
        System.gc();
    }//}}}

    //{{{ Game logic
    private void checkRoundEnd()
    {
        // Seat 0 emptying its pile wins, and this is checked before the bots, so if both happen on
        // one step the level is passed.
        if (playerOut[0]) {
            levelPassed = true;
            return;
        }
        int outCount = 0;
        for (int i = 1; i < 4; i++)
            if (playerOut[i])
                outCount++;
        // All three bots have emptied their piles before seat 0, so the level is lost.
        if (outCount == 3) {
            gameLost = true;
            return;
        }
    }

    private int findLoser()
    {
        int loser = -1;
        int activeCount = 0;
        for (int i = 0; i < 4; i++)
            if (!playerOut[i])
                activeCount++;
        int targetCount = 0;
        // Counts the seats still in that have not hit. With one left, that seat was slowest and
        // loses. With none left, everyone has hit and the last to hit loses. With two or more, the
        // result is -1 and play goes on. Example: seats 1 and 3 hit, seat 2 out and seat 0 waiting
        // leaves one candidate, so seat 0 loses.
        for (int i = 0; i < 4; i++) {
            if (busted[i] || playerOut[i])
                continue;
            targetCount++;
            loser = i;
        }
        if (targetCount == 1)
            return loser;
        if (targetCount == 0)
            return lastBusted;
        return -1;
    }

    private void settleRound()
    {
        // Example: losing a round with 8 cards in the pile costs seat 0 400 points, never dropping
        // below zero.
        if (drawnCards.size() > 0 && roundLoser == 0) {
            levelScore -= drawnCards.size() * 50;
            if (levelScore < 0)
                levelScore = 0;
        }
        // Takes random indices until the pile is empty, so the cards join the loser's pile in
        // shuffled order. Math.abs is needed because nextInt() % size can be negative.
        while (drawnCards.size() > 0) {
            int idx = Math.abs(GraphicsUtil.random.nextInt() % drawnCards.size());
            Card c = (Card) drawnCards.elementAt(idx);
            drawnCards.removeElementAt(idx);
            playerPiles[roundLoser].addElement(c);
        }
        // The seat that drew last may have turned its final card. It is marked out only after the
        // pile moves, so a seat that just took the pile stays in.
        if (currentPlayer >= 0) {
            if (playerPiles[currentPlayer].size() == 0)
                playerOut[currentPlayer] = true;
            checkRoundEnd();
        }
        // gameLost goes straight to the score screen (phaseScore). A passed level first shows the
        // win flash (phaseWinFlash), which then also ends in phaseScore.
        if (gameLost || levelPassed) {
            if (gameLost)
                state = phaseScore;
            else if (levelPassed)
                state = phaseWinFlash;
        } else {
            stackIndex = -1;
            // One seat before the loser, so the next draw advance lands on the loser, or on the
            // next seat in if it is out. A loser of 0 gives -1, and the next draw is seat 0's.
            currentPlayer = roundLoser - 1;
            roundLoser = -1;
            int mod = 13;
            targetCounts[0] = ((stackIndex - plusCount) + mod) % mod;
            targetCounts[1] = (stackIndex + minusCount) % mod;
            tickCounter = 5;
            needHit = false;
            lastBusted = -1;
            for (int i = 0; i < 4; i++) {
                busted[i] = false;
                shownHit[i] = false;
                playerDelay[i] = 5;
                hitWait[i] = 9999;
                hitAnim[i] = -1;
            }
        }
    }

    private void updateGame()
    {
        // While active, this advances the current phase by one tick; otherwise it steps one of the
        // load countdowns.
        if (active) {
            // A pending message freezes play. Each tick only counts it down, and at zero the
            // round's outcome picks the next step.
            if (messageTicks > 0) {
                messageTicks--;
                if (messageTicks <= 0)
                    if (gameLost)
                        state = phaseScore;
                    else if (levelPassed)
                        state = phaseWinFlash;
                    else if (tutorialActive && level == 1 && roundLoser != 0) {
                        state = phasePraise;
                        tutorialTicks = 10;
                    } else
                        settleRound();
                return;
            }
            if (state == phasePlay) {
                // Checked every tick in play, so a loser is found as soon as the last required hit
                // lands, whether from a bot countdown or a key.
                roundLoser = findLoser();
                if (roundLoser >= 0) {
                    repaint();
                    serviceRepaints();
                    if (roundLoser == 0)
                        showMessage("Oh No!!!");
                    else
                        showMessage("Yeah!!!");
                    return;
                }
                if (needHit) {
                    // Each bot still in that has not hit counts its hitWait down and hits when it
                    // reaches 0. A bot with hitWait 7 hits on the eighth tick.
                    for (int i = 1; i < 4; i++) {
                        if (busted[i] || playerOut[i])
                            continue;
                        if (hitWait[i] > 0)
                            hitWait[i]--;
                        else {
                            busted[i] = true;
                            playBustSound();
                            lastBusted = i;
                            vibrateLong();
                        }
                    }
                } else {
                    // Feint hands fade while draws continue; paint shows one only while its value
                    // is above 0.
                    for (int i = 0; i < 4; i++)
                        if (hitAnim[i] >= 0)
                            hitAnim[i]--;
                    if (tickCounter > 0) {
                        tickCounter--;
                    } else {
                        if (!needHit) {
                            int mod = 13;
                            // Example with plusCount 2 and minusCount 2: a count of 1 gives
                            // targets 12 and 3, and a count of 11 gives 9 and 0.
                            stackIndex = (stackIndex + 1) % mod;
                            targetCounts[0] = ((stackIndex - plusCount) + mod) % mod;
                            targetCounts[1] = (stackIndex + minusCount) % mod;
                            tickCounter = turnDelay;
                            // The skip loop finds a seat because seat 0 is in throughout play; its
                            // emptying ends the level through checkRoundEnd before another draw.
                            currentPlayer = (currentPlayer + 1) % 4;
                            for (; playerOut[currentPlayer]; currentPlayer = (currentPlayer + 1) % 4);
                            // The tune follows the character at the seat about to draw.
                            if (midlet.soundOn)
                                midlet.soundPlayer.playLevelTune(seatOrder[currentPlayer]);
                        }
                        // elementAt(0) needs a card. Seats whose piles run dry are marked out
                        // after their draw below or in settleRound, and out seats are skipped
                        // above.
                        Card topCard = (Card) playerPiles[currentPlayer].elementAt(0);
                        playerPiles[currentPlayer].removeElementAt(0);
                        drawnCards.addElement(topCard);
                        if (topCard.rank == targetCounts[0] || topCard.rank == targetCounts[1]) {
                            System.out.println("Need hit");
                            repaint();
                            serviceRepaints();
                            needHit = true;
                            for (int i = 1; i < 4; i++)
                                if (!playerOut[i]) {
                                    int idx = seatOrder[i];
                                    // A bot hits after a random number of ticks. Worked example
                                    // with maxWaitTicks 15 and speed rating 4: 7 + abs(r%3)
                                    // gives 7..9 ticks (0.7 to 0.9 s). With 11 and 5 it gives 5..6
                                    // ticks. The divisor maxWaitTicks/rating must stay at least
                                    // 1, so the level times must not drop below 5.
                                    hitWait[i] = (maxWaitTicks / 2) +
                                        Math.abs(GraphicsUtil.random.nextInt() % (maxWaitTicks / speedRatings[idx]));
                                }
                            // In the level-1 tutorial the game waits on a blinking prompt until
                            // '5' is pressed. Bot countdowns run only in phasePlay, so they resume
                            // after that key.
                            if (tutorialActive && level == 1) {
                                repaint();
                                serviceRepaints();
                                state = phaseHitPrompt;
                                blinkTick = 0;
                            }
                        } else if (currentPlayer > 0 && level > 1 &&
                            (Math.abs(topCard.rank - targetCounts[0]) == 1 ||
                             Math.abs(topCard.rank - targetCounts[1]) == 1)) {
                            int idx = seatOrder[currentPlayer];
                            int val = iqRatings[idx];
                            // A bot may wrongly hit on a near miss. With an IQ rating of 3
                            // the chance is 700/3000, about 23%. A value of 4 gives 600/3000 =
                            // 20%. A value of 5 never triggers it.
                            if (val < 5 && Math.abs(GraphicsUtil.random.nextInt() % 3000) < (1000 - (100 * val))) {
                                System.out.println("CurrentPlayer = " + currentPlayer);
                                busted[currentPlayer] = true;
                                playBustSound();
                                lastBusted = currentPlayer;
                                repaint();
                                serviceRepaints();
                                roundLoser = currentPlayer;
                                vibrateLong();
                                showMessage("Stupid!!!");
                                return;
                            }
                            val = badRatings[idx];
                            // Raises the bot's hand for 5 ticks as a feint. The chance is 400/2000
                            // for a bad rating of 4 and 500/2000 for 5. A value of 3 never
                            // feints.
                            if (val > 3 && Math.abs(GraphicsUtil.random.nextInt() % 2000) < (100 * val)) {
                                hitAnim[currentPlayer] = 5;
                                vibrateShort();
                            }
                        }
                        // Runs only when no hit is pending. A seat that just turned its last card
                        // is marked out, and a finished level goes straight to its end phase
                        // without a message.
                        if (!needHit) {
                            if (playerPiles[currentPlayer].size() == 0)
                                playerOut[currentPlayer] = true;
                            checkRoundEnd();
                            if (gameLost || levelPassed) {
                                repaint();
                                serviceRepaints();
                                if (gameLost)
                                    state = phaseScore;
                                else if (levelPassed)
                                    state = phaseWinFlash;
                                return;
                            }
                        }
                    }
                }
            } else if (state == phaseStory) {
                // Scrolls the story up one pixel per tick until scrollLimit, which drawStory sets
                // while scrollY is 95. At the end the canvas goes inactive and preTicks loads the
                // game images six ticks later, the same as a key press during the story.
                if (scrollY != scrollLimit)
                    scrollY = Math.max(scrollY - 1, scrollLimit);
                else {
                    active = false;
                    unloadStoryImages();
                    preTicks = 5;
                    introTicks = -1;
                    storyTicks = -1;
                    loadProgress = 0;
                }
            } else if (state == phaseLevelIntro)
                introTick = (introTick + 1) % 30;
            else if (state == phaseCharacterMenu)
                menuTick = (menuTick + 1) % 30;
            else if (state == phaseReady) {
                // Counting down from 15, play starts on the sixteenth tick, after the ready image
                // has slid through.
                if (waitTicks > 0)
                    waitTicks--;
                else
                    state = phasePlay;
            } else if (state == phaseWinFlash) {
                // finishTicks alternates the win image frame each tick for the twenty-one ticks
                // before the score screen.
                if (finishTicks > 0) {
                    finishTicks--;
                } else {
                    state = phaseScore;
                }
            } else if (state == phaseScore) {
                if (scoreTicks > 0) {
                    scoreTicks--;
                } else {
                    // The level score is added only here, so paint adds it on its own for the
                    // total while the score screen shows.
                    totalScore += levelScore;
                    midlet.updateTopScore(totalScore);
                    stopThread();
                    // A lost game returns to the title even before the last level. Otherwise the
                    // next level starts on a new thread.
                    if (gameLost)
                        midlet.showTitle();
                    else if (level + 1 > maxLevel)
                        midlet.showTitle();
                    else
                        startLevel(level + 1);
                }
            } else if (state == phaseHitPrompt)
                blinkTick = (blinkTick + 1) % 10;
            else if (state == phasePraise) {
                // Starting at 10, the praise box stays for eleven ticks before the tutorial ends
                // and the round settles.
                if (tutorialTicks >= 0) {
                    tutorialTicks--;
                } else {
                    tutorialActive = false;
                    // state goes back to phasePlay first, since settleRound changes it only when
                    // the level ends.
                    state = phasePlay;
                    settleRound();
                }
            }
        } else if (preTicks >= 0) {
            preTicks--;
            if (preTicks < 0) {
                loadGameImages();
                // A fresh game from the story resets both scores before the character menu.
                totalScore = 0;
                levelScore = 15000;
                showCharacterMenu();
                if (midlet.soundOn)
                    midlet.soundPlayer.playTitleTune();
            }
        } else if (introTicks >= 0) {
            introTicks--;
            if (introTicks < 0)
                reloadImages();
        } else if (storyTicks >= 0) {
            storyTicks--;
            if (storyTicks < 0) {
                loadStoryImages();
                state = phaseStory;
                scrollY = 95;
                if (midlet.soundOn)
                    midlet.soundPlayer.playTitleTune();
            }
        }
    }//}}}

    //{{{ paint
    public void paint(Graphics g)
    {
        try {
            // compile-time switch: framed playfield drawn over a background
            if (1 == 1) {
                // Draws the background at the real origin, then moves the origin by 24, 40 so all
                // later coordinates address the 128 by 128 playfield. Anchor 20 is TOP|LEFT.
                g.drawImage(backgroundImage, 0, 0, 20);
                g.translate(24, 40);
            }
            // The else branch draws the loading screen whenever the canvas is inactive.
            if (active) {
                if (state == phasePlay) {
                    // Outside a pending hit, the whole table is redrawn each frame.
                    if (!needHit) {
                        drawTable(g);
                        if (stackIndex >= 0) {
                            // Clipping to one cell and shifting the strip left by stackIndex cells
                            // shows frame stackIndex; a count of 3 shifts it 93 px.
                            g.setClip(deckXs[currentPlayer], deckYs[currentPlayer], cardImageSize, cardImageSize);
                            g.drawImage(cardImage,
                                deckXs[currentPlayer] - (stackIndex * cardImageSize),
                                deckYs[currentPlayer], 20);
                        }
                        drawDrawnCards(g);
                        // Side seats 1 and 3 swap clip width and height and pick their frame by
                        // shifting vertically, since their strips run top to bottom.
                        if (hitAnim[1] > 0 || busted[1]) {
                            g.setClip(handXs[1], handYs[1], handCardHeight, handCardWidth);
                            g.drawImage(handImages[1], handXs[1], handYs[1] - (seatOrder[1] * handCardWidth), 20);
                        }
                        if (hitAnim[2] > 0 || busted[2]) {
                            g.setClip(handXs[2], handYs[2], handCardWidth, handCardHeight);
                            g.drawImage(handImages[2], handXs[2] - (seatOrder[2] * handCardWidth), handYs[2], 20);
                        }
                        if (hitAnim[3] > 0 || busted[3]) {
                            g.setClip(handXs[3], handYs[3], handCardHeight, handCardWidth);
                            g.drawImage(handImages[3], handXs[3], handYs[3] - (seatOrder[3] * handCardWidth), 20);
                        }
                        if (busted[0]) {
                            g.setClip(handXs[0], handYs[0], handCardWidth, handCardHeight);
                            g.drawImage(handImages[0], handXs[0] - (seatOrder[0] * handCardWidth), handYs[0], 20);
                        }
                    } else {
                        if (busted[1] && !shownHit[1]) {
                            g.setClip(handXs[1], handYs[1], handCardHeight, handCardWidth);
                            g.drawImage(handImages[1], handXs[1], handYs[1] - (seatOrder[1] * handCardWidth), 20);
                            shownHit[1] = true;
                        } else if (busted[2] && !shownHit[2]) {
                            g.setClip(handXs[2], handYs[2], handCardWidth, handCardHeight);
                            g.drawImage(handImages[2], handXs[2] - (seatOrder[2] * handCardWidth), handYs[2], 20);
                            shownHit[2] = true;
                        } else if (busted[3] && !shownHit[3]) {
                            g.setClip(handXs[3], handYs[3], handCardHeight, handCardWidth);
                            g.drawImage(handImages[3], handXs[3], handYs[3] - (seatOrder[3] * handCardWidth), 20);
                            shownHit[3] = true;
                        } else if (busted[0] && !shownHit[0]) {
                            g.setClip(handXs[0], handYs[0], handCardWidth, handCardHeight);
                            g.drawImage(handImages[0], handXs[0] - (seatOrder[0] * handCardWidth), handYs[0], 20);
                            shownHit[0] = true;
                        }
                    }
                    // Four black copies offset one pixel diagonally outline the yellow text.
                    // Anchor 33 is BOTTOM|HCENTER.
                    if (messageTicks > 0) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0);
                        g.drawString(message, (screenWidth / 2) + 1, (screenHeight / 2) + 1, 33);
                        g.drawString(message, (screenWidth / 2) + 1, (screenHeight / 2) - 1, 33);
                        g.drawString(message, (screenWidth / 2) - 1, (screenHeight / 2) + 1, 33);
                        g.drawString(message, (screenWidth / 2) - 1, (screenHeight / 2) - 1, 33);
                        g.setColor(0xffff00);
                        g.drawString(message, screenWidth / 2, screenHeight / 2, 33);
                    }
                } else if (state == phaseLevelIntro) {
                    g.setColor(0xe83e20);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setFont(GraphicsUtil.smallFont);
                    drawShadowText(g, 0xffff00, "Level " + level, screenWidth / 2, 14, 33);
                    // With introTick cycling 0..29, the rule text shows for 5 ticks and hides for
                    // 5, while the sample card, stacks and hands appear from ticks 7, 13 and 19 of
                    // each cycle.
                    if ((introTick / 5) % 2 == 0) {
                        drawShadowText(g, 0xffff00, "Hit card which is", screenWidth / 2, (screenHeight / 2) - 30, 33);
                        drawShadowText(g, 0xffff00, "+" + plusCount + " or -" + minusCount + " of current count", screenWidth / 2, (screenHeight / 2) - 18, 33);
                    }
                    if (introTick > 6) {
                        g.setClip(0, screenHeight / 2, cardImageSize, cardImageSize);
                        // Shows frame 5 as a sample count. The sample stacks beside it show ranks
                        // 5 - plusCount and 5 + minusCount, the two targets for that count, for
                        // example 4 and 6 on level 4.
                        g.drawImage(cardImage, 0 - (5 * cardImageSize), screenHeight / 2, 20);
                    }
                    g.setClip(cardImageSize + 5, (screenHeight / 2) - ((panelSize - cardImageSize) / 2),
                        panelSize - (panelSize / 3), panelSize);
                    g.drawImage(chipImage, cardImageSize + 5, (screenHeight / 2) - ((panelSize - cardImageSize) / 2), 20);
                    g.setClip(cardImageSize + 5 + panelSize - (panelSize / 3),
                        (screenHeight / 2) - ((panelSize - cardImageSize) / 2), panelSize, panelSize);
                    g.drawImage(chipImage, (cardImageSize + 5 + panelSize) - ((2 * panelSize) / 4),
                        (screenHeight / 2) - ((panelSize - cardImageSize) / 2), 20);
                    if (introTick > 12) {
                        g.setClip(cardImageSize + 10, screenHeight / 2, stackCardSize, stackCardSize);
                        g.drawImage(stackLayerA, (cardImageSize + 10) - stackCardSize, screenHeight / 2, 20);
                        g.drawImage(stackLayerB, (cardImageSize + 10) - stackCardSize, screenHeight / 2, 20);
                        g.drawImage(stackLayerC, (cardImageSize + 10) - ((5 - plusCount) * stackCardSize), screenHeight / 2, 20);
                        g.setClip(cardImageSize + 10 + stackCardSize + 5, screenHeight / 2, stackCardSize, stackCardSize);
                        g.drawImage(stackLayerA, (cardImageSize + 10 + stackCardSize + 5) - stackCardSize, screenHeight / 2, 20);
                        g.drawImage(stackLayerB, (cardImageSize + 10 + stackCardSize + 5) - stackCardSize, screenHeight / 2, 20);
                        g.drawImage(stackLayerC, (cardImageSize + 10 + stackCardSize + 5) -
                            ((5 + minusCount) * stackCardSize), screenHeight / 2, 20);
                    }
                    if (introTick > 18) {
                        // Both sample hands use seat 0's character frame, shown over the two
                        // sample stacks.
                        g.setClip(cardImageSize + 10 + (stackCardSize / 2) - (handCardWidth / 2),
                            ((screenHeight / 2) - ((panelSize - cardImageSize) / 2)) + (panelSize - handCardHeight),
                            handCardWidth, handCardHeight);
                        g.drawImage(handImages[0],
                            cardImageSize + 10 + (stackCardSize / 2) - (handCardWidth / 2) - (seatOrder[0] * handCardWidth),
                            ((screenHeight / 2) - ((panelSize - cardImageSize) / 2)) + (panelSize - handCardHeight), 20);
                        g.setClip(cardImageSize + 10 + (stackCardSize / 2) - (handCardWidth / 2) + stackCardSize + 5,
                            ((screenHeight / 2) - ((panelSize - cardImageSize) / 2)) + (panelSize - handCardHeight),
                            handCardWidth, handCardHeight);
                        g.drawImage(handImages[0],
                            cardImageSize + 10 + (stackCardSize / 2) - (handCardWidth / 2) + stackCardSize + 5 - (seatOrder[0] * handCardWidth),
                            ((screenHeight / 2) - ((panelSize - cardImageSize) / 2)) + (panelSize - handCardHeight), 20);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Pins the bar to the playfield's lower right corner.
                    g.drawImage(barImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    drawShadowText(g, 0xffff00, "Press any key to start", screenWidth / 2, screenHeight - 1, 33);
                } else if (state == phaseReady) {
                    drawTable(g);
                    int y;
                    // waitTicks 15..11 slide the image down from y 0 to 48 in 12 px steps, 10..6
                    // hold it at 64, and 5..0 move it on to 124. Anchor 3 centres it on that
                    // point.
                    if (waitTicks > 10)
                        y = (screenHeight / 2 / 5) * (15 - waitTicks);
                    else if (waitTicks > 5)
                        y = screenHeight / 2;
                    else
                        y = (screenHeight / 2) + (screenHeight / 2 / 5) * (5 - waitTicks);
                    g.drawImage(readyImage, screenWidth / 2, y, 3);
                } else if (state == phaseWinFlash) {
                    drawTable(g);
                    drawDrawnCards(g);
                    g.setClip(stackX, stackY, stackCardSize, stackCardSize);
                    // finishTicks % 2 flips between the first two frames of the win strip each
                    // tick.
                    g.drawImage(winImage, stackX - ((finishTicks % 2) * stackCardSize), stackY, 20);
                } else if (state == phaseScore) {
                    g.setColor(0xe83e20);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffcc);
                    g.setFont(GraphicsUtil.smallFont);
                    drawShadowText(g, 0xffff00, "Level Score = " + String.valueOf(levelScore), screenWidth / 2, (screenHeight / 2) - 40, 33);
                    // totalScore does not yet include this level, which updateGame adds only when
                    // the score phase ends.
                    drawShadowText(g, 0xffff00, "Total Score = " + String.valueOf(levelScore + totalScore), screenWidth / 2, (screenHeight / 2) - 10, 33);
                    String line;
                    if (levelPassed) {
                        // A lost level always shows Game Over, even on the last level.
                        if (level + 1 > maxLevel)
                            line = "All Levels Passed";
                        else
                            line = "Proceed to next level";
                    } else
                        line = "Game Over";
                    drawShadowText(g, 0xffff00, line, screenWidth / 2, (screenHeight / 2) + 20, 33);
                } else if (state == phaseCharacterMenu) {
                    g.setColor(0xe83e20);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setFont(GraphicsUtil.smallFont);
                    g.drawImage(whoAreYouImage, screenWidth / 2, 2, 17);
                    // Character k is drawn with frame 2k of the face strip, the frames drawTable
                    // uses on most repaints.
                    g.setClip((screenWidth / 2) - (cardSize * 2), faceY, cardSize, cardSize);
                    g.drawImage(faceImage, (screenWidth / 2) - (cardSize * 2), faceY, 20);
                    g.setClip((screenWidth / 2) - cardSize, faceY, cardSize, cardSize);
                    g.drawImage(faceImage, (screenWidth / 2) - cardSize - (2 * cardSize), faceY, 20);
                    g.setClip(screenWidth / 2, faceY, cardSize, cardSize);
                    g.drawImage(faceImage, (screenWidth / 2) - (4 * cardSize), faceY, 20);
                    g.setClip((screenWidth / 2) + cardSize, faceY, cardSize, cardSize);
                    g.drawImage(faceImage, ((screenWidth / 2) + cardSize) - (6 * cardSize), faceY, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffd800);
                    // The box starts at the first face only while half the face strip's width
                    // equals four cards, as with eight frames of cardSize. From there it steps one
                    // card per menuIndex.
                    g.drawRect(((screenWidth - (faceImage.getWidth() / 2)) / 2) + (menuIndex * cardSize), faceY, cardSize, cardSize);
                    // compile-time switch: triangle chart instead of bar chart
                    if (1 == 0) {
                        g.drawImage(speedImage, speedChartXs[5], speedChartYs[5] - 3, 33);
                        g.drawImage(iqImage, iqChartXs[5] - 3, iqChartYs[5], 24);
                        g.drawImage(badImage, badChartXs[5] + 3, badChartYs[5], 20);
                        DirectUtils.getDirectGraphics(g).fillTriangle(
                            speedChartXs[speedRatings[menuIndex]], speedChartYs[speedRatings[menuIndex]],
                            iqChartXs[iqRatings[menuIndex]], iqChartYs[iqRatings[menuIndex]],
                            badChartXs[badRatings[menuIndex]], badChartYs[badRatings[menuIndex]],
                            0xff00d7ec);
                        g.setColor(0xffd800);
                        g.drawLine(speedChartXs[0], speedChartYs[0], speedChartXs[5], speedChartYs[5]);
                        g.drawLine(iqChartXs[0], iqChartYs[0], iqChartXs[5], iqChartYs[5]);
                        g.drawLine(badChartXs[0], badChartYs[0], badChartXs[5], badChartYs[5]);
                    } else {
                        g.setColor(0xffffff);
                        g.drawImage(speedImage, 5, 55, 20);
                        g.drawImage(iqImage, 5, 75, 20);
                        g.drawImage(badImage, 5, 95, 20);
                        g.setColor(0xffd800);
                        g.drawRect(40, 55, 76, 10);
                        g.drawRect(40, 75, 76, 10);
                        g.drawRect(40, 95, 76, 10);
                        g.setColor(0);
                        g.drawLine(40, 55, 116, 55);
                        g.drawLine(40, 75, 116, 75);
                        g.drawLine(40, 95, 116, 95);
                        g.fillRect(116, 55, 1, 10);
                        g.fillRect(116, 75, 1, 10);
                        g.fillRect(116, 95, 1, 10);
                        g.setColor(0x00d7ec);
                        // The widths are the rating times 15. For example, 5 gives 75 px,
                        // which fills the 76 px box from x=41.
                        g.fillRect(41, 56, speedChartXs[speedRatings[menuIndex]], 9);
                        g.fillRect(41, 76, iqChartXs[iqRatings[menuIndex]], 9);
                        g.fillRect(41, 96, badChartXs[badRatings[menuIndex]], 9);
                    }
                    g.drawImage(barImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    // The prompt shows on ticks 6 to 9 of each 10-tick cycle.
                    if (menuTick % 10 > 5)
                        drawShadowText(g, 0xffffff, "Press '5' to choose", screenWidth / 2, screenHeight - 1, 33);
                } else if (state == phaseHitPrompt) {
                    drawTable(g);
                    if (stackIndex >= 0) {
                        g.setClip(deckXs[currentPlayer], deckYs[currentPlayer], cardImageSize, cardImageSize);
                        g.drawImage(cardImage, deckXs[currentPlayer] - (stackIndex * cardImageSize),
                            deckYs[currentPlayer], 20);
                    }
                    drawDrawnCards(g);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // blinkTick cycles 0..9, so the prompt is on for 5 ticks and off for 5.
                    if (blinkTick < 5) {
                        g.setColor(0);
                        g.fillRoundRect(10, 6, screenWidth - 20, 41, 10, 10);
                        g.setColor(0xffff00);
                        g.drawRoundRect(9, 5, screenWidth - 18, 40, 10, 10);
                        g.setColor(0xffff00);
                        g.setFont(GraphicsUtil.smallFont);
                        g.drawString("It's time to hit!", screenWidth / 2, 10, 17);
                        g.drawString("Press '5' to hit now", screenWidth / 2, 25, 17);
                    }
                } else if (state == phasePraise) {
                    drawTable(g);
                    if (stackIndex >= 0) {
                        g.setClip(deckXs[currentPlayer], deckYs[currentPlayer], cardImageSize, cardImageSize);
                        g.drawImage(cardImage, deckXs[currentPlayer] - (stackIndex * cardImageSize),
                            deckYs[currentPlayer], 20);
                    }
                    drawDrawnCards(g);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffff00);
                    g.drawRoundRect(9, 5, screenWidth - 18, 40, 10, 10);
                    g.setColor(0);
                    g.fillRoundRect(10, 6, screenWidth - 20, 38, 10, 10);
                    g.setColor(0xffff00);
                    g.setFont(GraphicsUtil.smallFont);
                    g.drawString("Great! You made it!", screenWidth / 2, 10, 17);
                    g.drawString("Keep it up!", screenWidth / 2, 25, 17);
                } else if (state == phaseStory) {
                    // The story image covers the playfield, and drawStory clips its text to the
                    // panel.
                    g.drawImage(storyImage, 0, 0, 20);
                    drawStory(g);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            } else {
                g.setColor(0xe83e20);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(loadingImage, screenWidth / 2, (screenHeight / 2) - 10, 33);
                g.setColor(0);
                // The fill is loadProgress / 12 of half the playfield width, capped there; 6 steps
                // fill 32 of 64 px.
                g.fillRoundRect((screenWidth / 4) - 1, (screenHeight / 2) + 10, (screenWidth / 2) + 2, 10, 5, 5);
                g.setColor(0x89ffe2);
                g.fillRoundRect(screenWidth / 4, ((screenHeight / 2) + 10) + 1,
                    Math.min(((screenWidth / 2) * loadProgress) / 12, screenWidth / 2), 8, 5, 5);
                g.setColor(0x00d7ec);
                g.fillRoundRect(screenWidth / 4, ((screenHeight / 2) + 10) + 2,
                    Math.min(((screenWidth / 2) * loadProgress) / 12, screenWidth / 2), 7, 5, 5);
            }
        } catch (Exception e) {
        }
    }//}}}

    private void drawStory(Graphics g)
    {
        String lines[] = {
            "Santa Claus is", "busy preparing", "Christmas", "presents for",
            "children. He", "really needs", "help. His best", "friends, Red",
            "Nose Reindeer,", "Snowman and", "Tree Nymph", "promise to",
            "help him if he", "can win in the", "game, Snap.", "Help Santa",
            "Claus to win.", "Otherwise,", "children will", "suffer great",
            "disappointment", "this year!"
        };
        g.setFont(GraphicsUtil.smallFont);
        g.setColor(0);
        // Lines sit 11 px apart, starting at scrollY, so lowering scrollY by one per tick scrolls
        // the text up.
        int y = scrollY;
        g.setClip(18, 30, 100, 66);
        for (int i = 0; i < lines.length; i++) {
            // Only lines with y in 10..105 are drawn; the clip further limits visible text to y
            // 30..95.
            if (y >= 10 && y <= 105)
                GraphicsUtil.drawText(lines[i], 18, y, fontImages, g);
            y += 11;
        }
        // With 22 lines, the limit is -242, so a full scroll from 95 takes 337 ticks, about 34 s
        // at 100 ms per tick.
        if (scrollY == 95)
            scrollLimit = -lines.length * 11;
    }

    private void drawShadowText(Graphics g, int color, String s, int x, int y, int anchor)
    {
        // A black copy one pixel down and right gives the text a shadow.
        g.setColor(0);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    private void drawDrawnCards(Graphics g)
    {
        // The top card is drawn from three stacked layer strips, with frames chosen by its
        // variant, suit and rank, each cell stackCardSize wide.
        if (drawnCards.size() > 0) {
            g.setClip(stackX, stackY, stackCardSize, stackCardSize);
            Card top = (Card) drawnCards.lastElement();
            g.drawImage(stackLayerA, stackX - (top.variant * stackCardSize), stackY, 20);
            g.drawImage(stackLayerB, stackX - (top.suit * stackCardSize), stackY, 20);
            g.drawImage(stackLayerC, stackX - (top.rank * stackCardSize), stackY, 20);
        }
    }

    private void drawTable(Graphics g)
    {
        g.setColor(0x1a5f77);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Each corner clip shows one frame of cornerImage: frame 0 top-left, 1 top-right, 2
        // bottom-left and 3 bottom-right, by shifting the strip 0, 1, 2 or 3 corner widths left of
        // the clip.
        g.setClip(0, 0, cornerSize, cornerSize);
        g.drawImage(cornerImage, 0, 0, 20);
        g.setClip(screenWidth - cornerSize, 0, cornerSize, cornerSize);
        g.drawImage(cornerImage, screenWidth - (2 * cornerSize), 0, 20);
        g.setClip(0, screenHeight - cornerSize, cornerSize, cornerSize);
        g.drawImage(cornerImage, 0 - (2 * cornerSize), screenHeight - cornerSize, 20);
        g.setClip(screenWidth - cornerSize, screenHeight - cornerSize, cornerSize, cornerSize);
        g.drawImage(cornerImage, screenWidth - (4 * cornerSize), screenHeight - cornerSize, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(chipImage, chipX, chipY, 20);
        g.setColor(0xffffff);
        g.setFont(GraphicsUtil.smallFont);
        // The chip shows how many cards sit in the shared pile.
        GraphicsUtil.drawNumber(drawnCards.size(), deckLabelX, deckLabelY, digitImage, g, 2);
        g.setColor(0xffa82b);
        // One coloured bar per seat side: left, top, right and bottom.
        g.fillRect(1, cornerSize, barSize - 2, barSize);
        g.setColor(0xff5151);
        g.fillRect(cornerSize, 1, barSize, barSize - 2);
        g.setColor(0xacd400);
        g.fillRect(screenWidth - barSize + 1, cornerSize, barSize - 2, barSize);
        g.setColor(0x48ebeb);
        g.fillRect(cornerSize, screenHeight - barSize + 1, barSize, barSize - 2);
        for (int i = 0; i < 4; i++) {
            // Bots that have emptied their piles disappear from the table, but seat 0 is always
            // drawn.
            if (playerOut[i] && i != 0)
                continue;
            g.setClip(cardXs[i], cardYs[i], cardSize, cardSize);
            // nextInt() % 100 made positive is 6..99 on 94 of 100 values, giving frame 2k; on 0..5
            // the face uses frame 2k + 1 for that repaint.
            if (Math.abs(GraphicsUtil.random.nextInt() % 100) > 5)
                g.drawImage(faceImage, cardXs[i] - (seatOrder[i] * 2 * cardSize), cardYs[i], 20);
            else
                g.drawImage(faceImage, cardXs[i] - (((seatOrder[i] * 2) + 1) * cardSize), cardYs[i], 20);
            g.setColor(0xffffff);
            g.setFont(GraphicsUtil.smallFont);
            GraphicsUtil.drawNumber(playerPiles[i].size(), countLabelXs[i], countLabelYs[i], digitImage, g, 2);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void showMessage(String s)
    {
        message = s;
        // At 100 ms per tick, the message stays for about 1.5 s while play is frozen.
        messageTicks = 15;
    }

    //{{{ Key handling
    public void keyPressed(int keyCode)
    {
        // Keys do nothing during loading, since active is false until a load finishes.
        if (!active)
            return;
        // Codes -6 and -7 pause the game from any active phase.
        if (keyCode == -6 || keyCode == -7) {
            midlet.pauseGame();
        } else if (state == phasePlay) {
            // The roundLoser guard ignores repeat presses while the result message is showing.
            if (keyCode == KEY_NUM5 && roundLoser < 0) {
                busted[0] = true;
                playBustSound();
                vibrateLong();
                lastBusted = 0;
                repaint();
                serviceRepaints();
                // Without a pending hit, pressing 5 is a false hit and seat 0 loses at once. With
                // one, findLoser decides, and the result is -1 while other seats still have to
                // hit.
                if (!needHit) {
                    roundLoser = 0;
                    showMessage("Oh No!!!");
                } else {
                    System.out.println("Player 0 hit");
                    roundLoser = findLoser();
                    System.out.println("Loser is " + roundLoser);
                    if (roundLoser >= 0) {
                        repaint();
                        serviceRepaints();
                        checkRoundEnd();
                        if (roundLoser == 0)
                            showMessage("Oh No!!!");
                        else
                            showMessage("Yeah!!!");
                        return;
                    }
                }
            }
        } else if (state == phaseStory) {
            // Any key skips the rest of the story, with the same reset the end of the scroll uses.
            active = false;
            unloadStoryImages();
            preTicks = 5;
            introTicks = -1;
            storyTicks = -1;
            loadProgress = 0;
        } else if (state == phaseHitPrompt) {
            // Only key 5 clears the tutorial prompt. It records seat 0's hit and lets bot
            // countdowns resume in phasePlay.
            if (keyCode == KEY_NUM5) {
                busted[0] = true;
                playBustSound();
                vibrateLong();
                lastBusted = 0;
                repaint();
                serviceRepaints();
                state = phasePlay;
            }
        } else if (state == phaseCharacterMenu) {
            int action = getGameAction(keyCode);
            // The selection wraps within 0..3.
            if (action == LEFT || keyCode == KEY_NUM4) {
                if (menuIndex == 0)
                    menuIndex = 3;
                else
                    menuIndex--;
            } else if (action == RIGHT || keyCode == KEY_NUM6) {
                if (menuIndex == 3)
                    menuIndex = 0;
                else
                    menuIndex++;
            } else if (action == FIRE || keyCode == KEY_NUM5) {
                // Rejection sampling draws until an unused character comes up. It terminates
                // because each of the three remaining seats has as many unused characters left as
                // seats to fill.
                boolean used[] = new boolean[4];
                for (int i = 0; i < 4; i++)
                    used[i] = false;
                used[menuIndex] = true;
                seatOrder[0] = menuIndex;
                for (int i = 1; i < 4; i++) {
                    int val;
                    do
                        val = Math.abs(GraphicsUtil.random.nextInt() % 4);
                    while (used[val]);
                    seatOrder[i] = val;
                    used[val] = true;
                }
                // The rating images are dropped before the level loads, since only the menu draws
                // them.
                unloadRatingImages();
                startLevel(startLevel);
            }
        } else if (state == phaseLevelIntro) {
            // Any key other than -6 and -7 leaves the intro, and the bar image it used is dropped.
            state = phaseReady;
            barImage = null;
        }
    }

    public void keyReleased(int keyCode)
    {
    }//}}}

    //{{{ Vibration / audio
    public void playBustSound()
    {
        if (midlet.soundOn)
            midlet.soundPlayer.playEndTune();
    }

    public void vibrateShort()
    {
        if (midlet.vibrationOn)
            midlet.soundPlayer.vibrateShort();
    }

    public void vibrateLong()
    {
        if (midlet.vibrationOn)
            midlet.soundPlayer.vibrateLong();
    }//}}}

    //{{{ Thread / lifecycle
    protected void hideNotify()
    {
        // Pauses only during an active, unfinished level phase; loading screens and end phases are
        // left alone.
        if (!gameLost && !levelPassed)
            if (active)
                midlet.pauseGame();
    }

    synchronized void startThread()
    {
        // A new thread replaces any previous one, and the old loop exits after its current tick
        // since it no longer matches gameThread. Sound is unmuted each time a loop starts.
        gameThread = new Thread(this);
        gameThread.start();
        midlet.soundPlayer.unmute();
    }

    synchronized void stopThread()
    {
        // Clearing the reference ends the loop after its current tick and stops all sound.
        gameThread = null;
        midlet.soundPlayer.stopAll();
    }

    public void run()
    {
        // Each tick updates, repaints synchronously and waits out the rest of 100 ms. A tick that
        // takes 130 ms gets no wait, and the next one starts at once.
        int targetMs = 100;
        Thread self = Thread.currentThread();
        try {
            while (self == gameThread) {
                long start = System.currentTimeMillis();
                updateGame();
                repaint();
                serviceRepaints();
                System.gc();
                midlet.soundPlayer.flashLights();
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed < targetMs)
                    synchronized (this) {
                        // wait needs this object's monitor, hence the synchronized block. It just
                        // times the pause, and an interrupt ends the loop through the catch.
                        wait(targetMs - elapsed);
                    }
            }
        } catch (InterruptedException e) {
        }
    }//}}}

    //{{{ Layout init
    private void initLayout()
    {
        screenWidth = 128;
        screenHeight = 128;
        faceY = 15;
        centerX = screenWidth / 2;
        baseY = 90;
        stackCardSize = 32;
        // Worked values: the shared pile sits at 48, 48, the chip panel at 38, 38, and barSize
        // equals 38.
        stackX = stackY = (screenWidth - stackCardSize) / 2;
        panelSize = 52;
        chipX = chipY = (screenWidth - panelSize) / 2;
        cornerSize = 46;
        barSize = chipX;
        cardSize = 30;
        // cardEdge = 46 + (38 - 30) / 2 = 50, centring a face across its seat bar beside the
        // corner.
        int cardEdge = cornerSize + ((barSize - cardSize) / 2);
        cardYs[3] = cardYs[1] = cardXs[2] = cardXs[0] = cardEdge;
        // 128 - 4 - 30 = 94 puts seat 0's face at the bottom and seat 1's at the right. The next
        // line uses 4 for seat 2 at the top and seat 3 at the left.
        cardYs[0] = cardXs[1] = screenHeight - ((barSize - cardSize) / 2) - cardSize;
        cardYs[2] = cardXs[3] = (barSize - cardSize) / 2;
        cardImageSize = 31;
        // Decks go in the corners at 3 and 94: seat 0 bottom-left, seat 1 bottom-right, seat 2
        // top-right, seat 3 top-left.
        deckYs[3] = deckXs[3] = deckYs[2] = deckXs[0] =
            (barSize - cardImageSize) / 2;
        deckXs[2] = deckYs[1] = deckXs[1] = deckYs[0] =
            screenHeight - deckXs[0] - cardImageSize;
        handCardWidth = 13;
        handCardHeight = 34;
        // handX is 58. Each hand then sits just inside its face: seat 0 at y 60, seat 1 at x 60,
        // seat 2 at y 34, seat 3 at x 34.
        int handX = (screenWidth / 2) - (handCardWidth / 2);
        handYs[3] = handXs[2] = handYs[1] = handXs[0] = handX;
        handYs[0] = cardYs[0] - handCardHeight;
        handXs[1] = cardXs[1] - handCardHeight;
        handYs[2] = cardYs[2] + cardSize;
        handXs[3] = cardXs[3] + cardSize;
        deckLabelX = chipX + 5;
        deckLabelY = chipY + 5;
        // Pile-count labels sit on each seat's bar, offset so two digits fit beside the face.
        countLabelXs[0] = cornerSize - 6;
        countLabelYs[0] = (screenHeight - barSize) + (barSize / 2) - 1;
        countLabelXs[1] = (screenWidth - barSize) + (barSize / 2) - 3;
        countLabelYs[1] = cornerSize + barSize;
        countLabelXs[2] = cornerSize + barSize - 2;
        countLabelYs[2] = barSize / 2 - 3;
        countLabelXs[3] = barSize / 2 - 4;
        countLabelYs[3] = cornerSize - 6;
        // compile-time switch: triangle chart instead of bar chart
        if (1 == 0)
            for (int i = 0; i < 6; i++) {
                speedChartXs[i] = centerX;
                speedChartYs[i] = baseY - (i * 6);
                iqChartXs[i] = centerX - (i * 5);
                iqChartYs[i] = baseY + (i * 3);
                badChartXs[i] = centerX + (i * 5);
                badChartYs[i] = iqChartYs[i];
            }
        else
            for (int i = 0; i < 6; i++) {
                // A bar width is the rating times 15 px, so ratings 3 to 5 give 45 to 75 px.
                speedChartXs[i] = i * 15;
                iqChartXs[i] = i * 15;
                badChartXs[i] = i * 15;
            }
    }//}}}

    /**
     * Pairs with reloadImages, which loads back the same sets for the same state; barImage is
     * dropped in every state.
     */
    public void unloadImages()
    {
        barImage = null;
        // Frees only what the current phase holds. The story phase uses the story set. Otherwise
        // the game set is freed, plus the rating set in the menu.
        if (state == phaseStory) {
            unloadStoryImages();
        } else {
            unloadGameImages();
            if (state == phaseCharacterMenu)
                unloadRatingImages();
        }
    }

    public void reloadImages()
    {
        // Loading sets active true, so the current phase resumes. barImage comes back only in the
        // two phases that draw it.
        if (state == phaseStory) {
            loadStoryImages();
        } else {
            loadGameImages();
            if (state == phaseCharacterMenu) {
                barImage = GraphicsUtil.loadImage("/bar.png");
                loadRatingImages();
            } else if (state == phaseLevelIntro)
                barImage = GraphicsUtil.loadImage("/bar.png");
        }
    }
}
