/*
 * Runs the game loop on its own thread as an 11-step phase machine. It covers the intro, title
 * menu, stage loading, play, the continue prompt, name entry, teardown and saving. run initializes
 * resources and the intro images, then calls update about every 70 ms and asks the midlet to
 * refresh, while render draws whatever the current phase shows. Menu navigation keeps the current
 * screen in row and the highlighted entry in item, and pushes both onto small stacks so BACK can
 * return. Stages are created by startStage, driven through setup, loadStage and tick, and released
 * by clearStage. A low-priority Ticker thread reads phase and stage at the same time, repainting
 * and draining keys during loading.
 */
import com.nokia.mid.sound.Sound;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Start this thread only after midlet is assigned, since initialize calls midlet.loadRecords and
 * every phase uses midlet for input.
 */
public final class GameLoop extends Thread {

    public StarTrek midlet;
    public ResourcePack resources;

    /**
     * Seeded with a fixed value in initialize and handed to each stage, so the random sequence
     * repeats on every launch.
     */
    public Random random;

    public Scene scene;

    /**
     * Created and started once in initialize; phases 3, 4 and 5 switch its refreshing and polling
     * flags on and off around stage loading.
     */
    public static Ticker ticker;

    /**
     * Start time of the last frame; zero before the first frame, so the first frame is never held
     * back.
     */
    private long lastFrameTime;

    public boolean started = false;

    public int difficulty = 0;

    /**
     * 1 runs frames, 2 (set by stopGame) leaves the loop spinning without updates, and 3 makes run
     * return.
     */
    public int threadState = 0;
    /**
     * Current step of the state machine, 0 to 10; advancePhase wraps past 10 to 1, so the intro at
     * 0 runs only once per launch.
     */
    public int phase = 0;
    public boolean running = false;
    /**
     * Passed to the stage's setup and teardown; phase 3 clears it right after starting a stage.
     */
    public boolean restart = false;
    /**
     * gameOver, continuing, returnToTitle and stageSelected are set in phases 6 and 7 and read in
     * phase 9 to decide where play goes after teardown.
     */
    public boolean gameOver = false;
    public boolean continuing = false;
    public boolean continuePrompt = false;
    public boolean returnToTitle = false;
    public boolean stageSelected = false;
    public boolean stageRequested = false;

    public GameStage stage = null;

    public boolean soundEnabled;
    public boolean saveAvailable;

    /**
     * Kept in descending order, so the last entry is the lowest score and the bar a new score must
     * beat; highScoreNames runs parallel to it.
     */
    public int[] highScores = new int[5];
    public String[] highScoreNames = new String[5];

    /**
     * Reduced by 10000 on each continue taken, floored at zero.
     */
    public int savedScore;
    public byte stageChoice;
    public int savedHealth;
    public byte savedBombs;
    public byte savedDifficulty;
    /**
     * Set to 3 when a difficulty is picked from row 3 and decremented for each continue taken.
     */
    public byte continues;
    public int score;
    public byte stageId;

    public static Sound sound = null;
    /**
     * Holds row values saved on entering a submenu. A push past three entries is dropped, and a
     * pop of an empty stack yields -1.
     */
    private byte[] rowStack = new byte[3];
    private byte rowStackTop;
    private byte[] itemStack = new byte[3];
    private byte itemStackTop;
    /**
     * Page index into Assets.textPages for rows 5 to 7; while scrolling is true the up and down
     * keys move this instead of item.
     */
    private byte scrollIndex = 0;
    private boolean scrolling = false;
    private byte row;
    public byte item = 1;
    /**
     * Letters confirmed so far during name entry, 0 to 3; letterIndex picks the candidate from
     * Assets.nameLetters.
     */
    private byte nameLength = 0;
    private byte letterIndex = 0;
    private char[] nameChars = new char[3];
    /**
     * A byte counter that wraps past 127 to negative values, which is why renderGameOver reads it
     * through Math.abs.
     */
    private byte blinkTick = 0;
    /**
     * 0 highlights Y and 1 highlights N on the continue screen.
     */
    private int continueChoice = 0;
    private int introTick;
    private Image titleImage = null;
    private Image splashImage = null;
    /**
     * True while the next intro segment still has to load its images; each segment loads once and
     * then clears it.
     */
    private boolean needsImageLoad = false;
    /**
     * Intro frames per segment. The first two segments get one length each, and the last gets
     * three, spanning ticks 181 to 450.
     */
    private int segmentLength = 90;
    /**
     * Makes loadResources do its work only on its first call.
     */
    private boolean resourcesPending = true;
    /**
     * Lets the menu phase retrigger tune 2 at most once per second.
     */
    private long lastTuneTime = 0L;
    private boolean skipRequested = false;

    /**
     * Builds the scene, pack reader and sound, starts the Ticker, preloads sprite 11 and finally
     * loads the midlet's records; run calls it once before anything else.
     */
    public final void initialize() {
        random = new Random(1234L);
        scene = new Scene(this);
        resources = new ResourcePack();
        sound = new Sound(100, 100L);
        System.gc();
        try {
            sleep(500L);
        } catch (Exception exception) {
        }
        ticker = new Ticker();
        // Minimum priority so the Ticker's periodic redraws yield to this thread's frames.
        ticker.setPriority(Thread.MIN_PRIORITY);
        ticker.start();
        try {
            // A failed sprite load is swallowed and startup continues.
            scene.loadSprite(11);
        } catch (Exception exception) {
        }
        midlet.loadRecords();
    }

    /**
     * Reads data.pak and loads every entry named in Assets.packEntries; phase 3 calls it before
     * each stage start, but only the first call does anything.
     */
    public final void loadResources() {
        if (!resourcesPending) {
            return;
        }
        try {
            ResourcePack.open("data.pak");
            for (int index = 0; index < Assets.packEntries.length; index++) {
                ResourcePack.loadEntry(Assets.packEntries[index]);
            }
            ResourcePack.close();
        } catch (Exception exception) {
        }
        // Cleared even when loading threw, so a failed load is not retried for later stages.
        resourcesPending = false;
    }

    /**
     * Entry point of the thread. It initializes, loads the first intro images, then loops until
     * threadState becomes 3 or an exception escapes.
     */
    public final void run() {
        initialize();
        System.gc();
        try {
            sleep(100L);
        } catch (Exception exception) {
        }
        loadImages();
        try {
            threadState = 1;
            running = true;
            while (running) {
                if (threadState == 3) {
                    running = false;
                    return;
                }
                // State 2 skips this block entirely, so the loop spins without updating until
                // resumeGame sets 1 again.
                if (threadState == 1) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // Busy-waits until more than 70 ms have passed since the last frame, yet
                    // update always receives a fixed 30. Example: a frame at t=1000 is followed by
                    // the first pass that sees t above 1070.
                    if (lastFrameTime != 0L && currentTimeMillis <= lastFrameTime + 70L) {
                        continue;
                    }
                    update(30L);
                    midlet.refresh(true);
                    lastFrameTime = currentTimeMillis;
                }
            }
        } catch (Exception exception) {
            // Any exception from update or refresh ends the loop and with it the thread.
            exception.printStackTrace();
        }
    }

    /**
     * Stops the sound and freezes updates. Pausing the stage means that after resumeGame, phases 4
     * and 6 show the stage menu and route keys to its handleInput.
     */
    public final void stopGame() {
        sound.stop();
        threadState = 2;
        if (stage != null) {
            stage.paused = true;
        }
    }

    public final void resumeGame() {
        threadState = 1;
    }

    /**
     * Draws the screen for the current phase; phases 1 and 3 draw nothing, and nothing is drawn
     * before run sets running.
     */
    public final void render(Graphics g) throws Exception {
        if (running) {
            switch (phase) {
                case 0:
                    renderIntro(g);
                    break;
                case 1:
                default:
                    break;
                case 2:
                    renderMenu(g);
                    break;
                case 3:
                    break;
                case 4:
                    // While the stage is paused its menu replaces the loading screen.
                    if (!stage.paused) {
                        scene.drawLoading(g);
                        stage.drawRows(g);
                    } else {
                        stage.drawMenu(g);
                    }
                    break;
                case 5:
                    scene.drawLoading(g);
                    break;
                case 6:
                    stage.drawFrame(g);
                    break;
                case 7:
                    renderScore(g);
                    break;
                case 8:
                    renderGameOver(g);
                    break;
                case 9:
                    scene.fillBackground(g, 0);
                    g.setColor(0xffffff);
                    g.setFont(Assets.titleFont);
                    g.drawString("Loading...", 64, 103, Graphics.HCENTER | Graphics.BASELINE);
                    break;
            }
        }
        // Leaves white and the menu font set after every draw, even when nothing else was drawn.
        g.setColor(0xffffff);
        g.setFont(Assets.menuFont);
    }

    /**
     * Handles exactly one phase per call. Phases move on either through advancePhase or by
     * assigning phase directly, and deltaTime reaches only the menu and the stage's tick.
     */
    public final void update(long deltaTime) throws Exception {
        switch (phase) {
            case 0:
                runIntro();
                return;
            case 1:
                initTitle();
                advancePhase();
                return;
            case 2:
                handleMenu(deltaTime);
                // While sound is off, a sound in state 0 is stopped. In any nonzero state, tune 2
                // is replayed once lastTuneTime is more than a second old.
                if (!soundEnabled && sound.getState() == 0) {
                    sound.stop();
                }
                if (sound.getState() != 0) {
                    long currentTimeMillis = System.currentTimeMillis();
                    if (currentTimeMillis > lastTuneTime + 1000L) {
                        playSound(2);
                        lastTuneTime = currentTimeMillis;
                        return;
                    }
                }
                break;
            case 3:
                // Drops the title image before loading the pack, sprite 6 and the stage chosen by
                // stageId.
                titleImage = null;
                System.gc();
                try {
                    sleep(200L);
                } catch (Exception exception1) {
                }
                loadResources();
                scene.loadSprite(6);
                startStage(stageId);
                restart = false;
                // From here through phases 4 and 5 the Ticker also redraws, and in phase 4 it
                // updates the stage state.
                ticker.refreshing = true;
                sound.stop();
                advancePhase();
                return;
            case 4:
                // In phases 4 and 5 tune 3 is replayed on every frame where the sound state is
                // nonzero.
                if (sound.getState() != 0) {
                    playSound(3);
                }
                // Setup runs in steps, one per frame, while loadProgress is below 100. Once
                // isFinished holds, queued keys are discarded, the Ticker starts draining keys
                // too, and phase 5 follows.
                if (!stage.paused) {
                    if (stage.loadProgress < 100) {
                        stage.setup(restart);
                    }
                    if (stage.isFinished()) {
                        while (midlet.hasQueuedKeys()) {
                            midlet.removeKey();
                        }
                        ticker.polling = true;
                        advancePhase();
                        return;
                    }
                } else {
                    // While paused, only the stage's own menu receives input, and loading does not
                    // progress.
                    midlet.updateFlags();
                    if (midlet.hasQueuedKeys() && midlet.isCurrentPressed()) {
                        stage.handleInput();
                    }
                    midlet.reset();
                    return;
                }
                break;
            case 5:
                if (sound.getState() != 0) {
                    playSound(3);
                }
                // After loading reaches 100, waits until a full second has passed since the last
                // key press. Example: with the last key at t=5000, the stage is loaded for play on
                // the first frame where the time exceeds 6000.
                if (stage.loadProgress == 100) {
                    if (midlet.lastKeyTime + 1000L >= System.currentTimeMillis()) {
                        return;
                    }
                    // Second loadStage call, with true, after the one made with false in
                    // startStage. Ticker refreshing and polling end here as play begins.
                    stage.loadStage(stage.stageId, true);
                    ticker.refreshing = false;
                    ticker.polling = false;
                    sound.stop();
                    advancePhase();
                } else {
                    stage.setup(restart);
                }
                // Keys are drained on every frame of this phase, whether or not loading finished.
                for (; midlet.hasQueuedKeys(); midlet.removeKey()) {
                }
                midlet.reset();
                return;
            case 6:
                // When paused, tick is skipped and keys go to the stage menu; exitCode is still
                // checked on every frame.
                if (stage.paused) {
                    midlet.updateFlags();
                    if (midlet.hasQueuedKeys() && midlet.isCurrentPressed()) {
                        stage.handleInput();
                    }
                    midlet.reset();
                } else {
                    stage.tick(deltaTime);
                }
                // Exit code 2 returns to the title, going through teardown in phase 9 first.
                if (stage.exitCode == 2) {
                    returnToTitle = true;
                    phase = 9;
                    return;
                }
                // Exit code 3 ends the stage: a stageChoice of 4 or more ends the game, any lower
                // value is started by phase 9. A game over that beats the lowest table score skips
                // the continue screen and goes straight to name entry.
                if (stage.exitCode == 3) {
                    if (stageChoice >= 4) {
                        gameOver = true;
                    } else {
                        stageSelected = true;
                    }
                    if (gameOver && qualifiesForHighScore(score)) {
                        phase = 8;
                        return;
                    }
                    phase = 9;
                    return;
                }
                // Exit code 4 opens the continue prompt in phase 7 with Y preselected.
                if (stage.exitCode == 4) {
                    continuePrompt = true;
                    continueChoice = 0;
                    advancePhase();
                    return;
                }
                break;
            case 7:
                // The continue prompt is handled only when not returning to the title; otherwise
                // the frame moves straight to phase 8.
                if (!returnToTitle && continuePrompt) {
                    handleContinuePrompt();
                    return;
                } else {
                    phase = 8;
                    return;
                }
            case 8:
                // Name entry runs only when the game is not being continued and the score beats
                // the lowest table entry; otherwise phase 9 follows at once.
                if (!continuing && qualifiesForHighScore(score)) {
                    handleNameEntry();
                    return;
                } else {
                    advancePhase();
                    return;
                }
            case 9:
                // teardown must run before clearStage, which nulls stage. The flags are checked in
                // priority order: next stage, game over, title, continue.
                stage.teardown(restart);
                clearStage();
                if (stageSelected) {
                    startStage(stageChoice);
                    ticker.refreshing = true;
                    phase = 4;
                    return;
                }
                if (gameOver) {
                    advancePhase();
                    return;
                }
                if (returnToTitle) {
                    phase = 1;
                    return;
                }
                if (continuing) {
                    selectStage();
                    phase = 3;
                    return;
                }
                break;
            case 10:
                // saveAvailable is cleared before saveRecords is called. Either way, advancePhase
                // then wraps 11 to 1, back to the title.
                if (gameOver) {
                    saveAvailable = false;
                    try {
                        midlet.saveRecords();
                    } catch (Exception exception2) {
                        exception2.printStackTrace();
                    }
                    advancePhase();
                    return;
                }
                advancePhase();
                break;
        }
    }

    /**
     * Copies stageChoice into stageId, the index phase 3 passes to startStage; it serves both the
     * menu's continue entry and a continue after game over.
     */
    public final void selectStage() {
        stageId = stageChoice;
        stageRequested = true;
    }

    /**
     * Example: phase 10 becomes 11, which wraps to 1. Every phase change through here also resets
     * the midlet's key state.
     */
    public final void advancePhase() {
        phase++;
        if (phase > 10) {
            phase = 1;
        }
        midlet.reset();
    }

    /**
     * Saves the current row for BACK; does nothing once all three slots are used.
     */
    public final void pushRow() {
        if (rowStackTop < rowStack.length) {
            rowStack[rowStackTop] = row;
            rowStackTop++;
        }
    }

    /**
     * Returns the most recently pushed row, or -1 when the stack is empty.
     */
    public final byte popRow() {
        byte next = -1;
        if (rowStackTop > 0) {
            rowStackTop--;
            next = rowStack[rowStackTop];
        }
        return next;
    }

    /**
     * Saves the highlighted item alongside pushRow; does nothing once all three slots are used.
     */
    public final void pushItem() {
        if (itemStackTop < itemStack.length) {
            itemStack[itemStackTop] = item;
            itemStackTop++;
        }
    }

    /**
     * Returns the most recently pushed item, or -1 when the stack is empty.
     */
    public final byte popItem() {
        byte next = -1;
        if (itemStackTop > 0) {
            itemStackTop--;
            next = itemStack[itemStackTop];
        }
        return next;
    }

    /**
     * Loads both images for the first intro segment and arms needsImageLoad so the second segment
     * loads its own. If either load fails, the app is destroyed.
     */
    public final void loadImages() {
        try {
            splashImage = Image.createImage("/JumbuckLogo.png");
            titleImage = Image.createImage("/Website.png");
            needsImageLoad = true;
        } catch (Exception exception) {
            exception.printStackTrace();
            try {
                midlet.destroyApp(true);
            } catch (Exception exception1) {
            }
        }

        introTick = 0;
    }

    public final void endIntro() {
        splashImage = null;
        titleImage = null;
        System.gc();
        try {
            sleep(300L);
        } catch (Exception exception) {
        }
        if (midlet.lastKeyTime + 1000L < System.currentTimeMillis()) {
            advancePhase();
        }
    }

    /**
     * Advances the intro by one tick. Ticks 1 to 89 form segment one, 91 to 180 segment two, and
     * 181 to 450 segment three; after that endIntro runs.
     */
    public final void runIntro() {
        introTick++;
        // A key press only sets skipRequested; the jump to the segment end waits until 300 ms
        // after the last key event.
        if (introTick < segmentLength) {
            if (midlet.hasQueuedKeys() && midlet.isCurrentPressed()) {
                skipRequested = true;
            }
            midlet.reset();
            if (skipRequested && midlet.lastKeyTime + 300L < System.currentTimeMillis()) {
                introTick = segmentLength;
                skipRequested = false;
            }
        }
        // Segment two frees the previous images and loads its single image once. A skip lands
        // exactly on tick 180, so the end-of-segment step below still runs in the same call.
        if (introTick > segmentLength && introTick <= segmentLength * 2) {
            if (midlet.hasQueuedKeys() && midlet.isCurrentPressed()) {
                skipRequested = true;
            }
            midlet.reset();
            if (skipRequested && midlet.lastKeyTime + 300L < System.currentTimeMillis()) {
                introTick = segmentLength * 2;
                skipRequested = false;
            }
            try {
                if (needsImageLoad) {
                    splashImage = null;
                    titleImage = null;
                    System.gc();
                    try {
                        sleep(500L);
                    } catch (Exception exception1) {
                    }
                    splashImage = Image.createImage("/Paramount.png");
                    needsImageLoad = !needsImageLoad;
                }
            } catch (Exception exception2) {
                exception2.printStackTrace();
            }
            // At the last tick of segment two, re-arms image loading for segment three and plays
            // tune 2 if the sound state is nonzero.
            if (introTick == segmentLength * 2) {
                midlet.reset();
                needsImageLoad = true;
                skipRequested = false;
                if (sound.getState() != 0) {
                    playSound(2);
                }
            }
        }
        // Segment three drains every queued key each frame. Any press jumps to tick 450, so the
        // next call ends the intro.
        if (introTick > segmentLength * 2 && introTick <= segmentLength * 5) {
            try {
                if (needsImageLoad) {
                    splashImage = null;
                    titleImage = null;
                    System.gc();
                    try {
                        sleep(500L);
                    } catch (Exception exception3) {
                    }
                    splashImage = Image.createImage("/N40Splash.png");
                    titleImage = Image.createImage("/Title.png");
                    needsImageLoad = !needsImageLoad;
                }
            } catch (Exception exception4) {
                exception4.printStackTrace();
            }
            while (midlet.hasQueuedKeys()) {
                if (midlet.isCurrentPressed()) {
                    skipRequested = true;
                }
                midlet.reset();
                midlet.removeKey();
            }
            if (skipRequested) {
                introTick = segmentLength * 5;
                skipRequested = false;
            }
        }
        // endIntro moves to phase 1 only once a second has passed since the last key; otherwise it
        // is retried next frame, with the images already freed.
        if (introTick > segmentLength * 5) {
            endIntro();
            midlet.reset();
            skipRequested = false;
        }
    }

    /**
     * Only the first segment needs both images. Later segments draw nothing when splashImage is
     * null, for example after endIntro has freed it.
     */
    public final void renderIntro(Graphics g) {
        if (introTick < segmentLength && splashImage != null && titleImage != null) {
            g.setColor(0xcc0000);
            g.fillRect(0, 0, 128, 128);
            g.setColor(0);
            g.drawImage(splashImage, 64 - splashImage.getWidth() / 2, 57 - splashImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
            g.drawImage(titleImage, 64 - titleImage.getWidth() / 2, 114, Graphics.LEFT | Graphics.TOP);
        }
        if (introTick > segmentLength && introTick <= segmentLength * 2 && splashImage != null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 128, 128);
            g.drawImage(splashImage, 64 - splashImage.getWidth() / 2, 57 - splashImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
        }
        if (introTick > segmentLength * 2 && splashImage != null) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.drawImage(splashImage, 0, 19, Graphics.LEFT | Graphics.TOP);
            g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            // (introTick % 64) >> 5 equals 1 for ticks 32 to 63 of every 64, so the prompt shows
            // for 32 frames and hides for 32.
            if ((introTick % 64 >> 5) == 1) {
                g.setColor(0xffffff);
                g.setFont(Assets.textFont);
                g.drawString("Press Any Key", 64, 100, Graphics.HCENTER | Graphics.BASELINE);
            }
        }
    }

    /**
     * Shows the Y/N choice only while continues remain; with none left it shows GAME OVER instead.
     */
    public final void renderScore(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setFont(Assets.titleFont);
        g.setColor(0xffffff);
        g.drawString((new StringBuffer()).append("Score: ").append(score).toString(), 64, 98, Graphics.HCENTER | Graphics.BASELINE);
        if (continues > 0) {
            g.drawString((new StringBuffer()).append("CONTINUES : ").append(continues).toString(), 64, 113, Graphics.HCENTER | Graphics.BASELINE);
            g.drawString("Continue?", 64, 42, Graphics.HCENTER | Graphics.BASELINE);
            if (continueChoice == 0) {
                g.drawString("[Y] /  N", 64, 64, Graphics.HCENTER | Graphics.BASELINE);
            } else {
                g.drawString(" Y  / [N]", 64, 64, Graphics.HCENTER | Graphics.BASELINE);
            }
        } else {
            g.drawString((new StringBuffer()).append("CONTINUES : ").append(continues).toString(), 64, 113, Graphics.HCENTER | Graphics.BASELINE);
            g.drawString("GAME OVER", 64, 42, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    /**
     * Up to two queued keys are removed per call, one inside the branch and one after it.
     */
    public final void handleContinuePrompt() {
        if (midlet.hasQueuedKeys() && midlet.isCurrentPressed()) {
            switch (midlet.currentKey()) {
                default:
                    break;
                case -6:
                case -5:
                case 53: // '5'
                    // Confirming Y with continues left sets continuing. Confirming N, or Y with
                    // none left, ends the game.
                    if (continueChoice == 0) {
                        if (continues > 0) {
                            continuing = true;
                            // Each continue costs 10000 points of the saved score that the
                            // restarted stage takes, clamped at zero. Example: 6500 becomes 0.
                            savedScore -= 10000;
                            continues--;
                            if (savedScore < 0) {
                                savedScore = 0;
                            }
                        } else {
                            gameOver = true;
                        }
                    } else {
                        gameOver = true;
                    }
                    // A finished game whose score qualifies advances to name entry in phase 8.
                    // Everything else goes to phase 9, which starts stageChoice again when
                    // continuing.
                    if (!continuing && qualifiesForHighScore(score)) {
                        advancePhase();
                    } else {
                        phase = 9;
                    }
                    break;
                case 54: // '6'
                case -4:
                    continueChoice = 1;
                    break;
                case 52: // '4'
                case -3:
                    continueChoice = 0;
                    break;
            }
            midlet.removeKey();
        }
        midlet.removeKey();
    }

    /**
     * Highlights entry 1 when a save exists, otherwise entry 0. It also unloads sprite 6, reloads
     * the title image freed by phase 3 or the intro, and empties both back stacks.
     */
    public final void initTitle() {
        if (saveAvailable) {
            item = 1;
        } else {
            item = 0;
        }
        scene.unloadSprite(6);
        try {
            System.gc();
            sleep(100L);
            titleImage = Image.createImage("/Title.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        row = 0;
        rowStackTop = 0;
        itemStackTop = 0;
    }

    /**
     * row is the menu screen and item is the one highlighted on it. Going into a submenu pushes
     * both, and going back pops them. The longest path, main → options → sound, uses two of the
     * three stack slots.
     */
    public final void handleMenu(long deltaTime) {
        if (midlet.hasQueuedKeys() && midlet.isCurrentPressed()) {
            switch (midlet.currentKey()) {
                default:
                    break;
                case -6:
                case -5:
                case 53: // '5'
                    // Main screen entries: 0 opens row 3, 1 starts stageChoice through phase 3, 2
                    // opens row 1, 3 opens scrolling text row 7, and 4 destroys the app.
                    switch (row) {
                        default:
                            break;
                        case 0:
                            switch (item) {
                                default:
                                    break;
                                case 1:
                                    selectStage();
                                    advancePhase();
                                    break;
                                case 2:
                                    pushRow();
                                    pushItem();
                                    row = 1;
                                    item = 0;
                                    break;
                                case 3:
                                    pushRow();
                                    pushItem();
                                    row = 7;
                                    item = 0;
                                    scrolling = true;
                                    break;
                                case 0:
                                    pushRow();
                                    pushItem();
                                    row = 3;
                                    item = 0;
                                    break;
                                case 4:
                                    try {
                                        midlet.destroyApp(true);
                                    } catch (Exception exception1) {
                                    }
                                    break;
                            }
                            break;
                        case 3:
                            switch (item) {
                                default:
                                    break;
                                // Both entries set stageId to 0 and continues to 3 and move on to
                                // phase 3; they differ only in difficulty and savedDifficulty.
                                case 0:
                                    difficulty = 0;
                                    stageId = 0;
                                    advancePhase();
                                    savedDifficulty = 0;
                                    continues = 3;
                                    break;
                                case 1:
                                    difficulty = 1;
                                    stageId = 0;
                                    advancePhase();
                                    savedDifficulty = 1;
                                    continues = 3;
                                    break;
                            }
                            break;
                        case 1:
                            switch (item) {
                                default:
                                    break;
                                case 0:
                                    pushRow();
                                    pushItem();
                                    row = 2;
                                    // The sound screen opens with the current setting highlighted:
                                    // 0 when on, 1 when off.
                                    if (soundEnabled) {
                                        item = 0;
                                    } else {
                                        item = 1;
                                    }
                                    break;
                                case 1:
                                    pushRow();
                                    pushItem();
                                    row = 5;
                                    item = 0;
                                    scrolling = true;
                                    break;
                                case 2:
                                    pushRow();
                                    pushItem();
                                    row = 6;
                                    item = 0;
                                    scrolling = true;
                                    break;
                                case 3:
                                    pushRow();
                                    pushItem();
                                    row = 4;
                                    item = 0;
                                    break;
                            }
                            break;
                        // Rows 2 and 4 share confirm handling. Entry 0 turns sound on in row 2 or
                        // resets the table in row 4. Entry 1 turns sound off in row 2 and only
                        // goes back in row 4. Both then pop to the previous screen.
                        case 2:
                        case 4:
                            switch (item) {
                                default:
                                    break;
                                case 0:
                                    if (row == 2) {
                                        soundEnabled = true;
                                    } else {
                                        resetScores();
                                    }
                                    row = popRow();
                                    item = popItem();
                                    break;
                                case 1:
                                    if (row == 2) {
                                        soundEnabled = false;
                                    }
                                    row = popRow();
                                    item = popItem();
                                    break;
                            }
                            break;
                    }
                    break;
                case -1:
                case 50: // '2'
                    if (!scrolling) {
                        item--;
                        // Entry 1 of the main screen is skipped when no save exists. Example: with
                        // item at 2, pressing up goes to 1 and then to 0.
                        if (item == 1 && !saveAvailable && row == 0) {
                            item--;
                        }
                    } else {
                        scrollIndex--;
                        if (scrollIndex < 0) {
                            scrollIndex = 0;
                        }
                    }
                    // Wrapping above the first entry lands on the row's last entry; in scrolling
                    // rows item never goes negative, so this is not reached there.
                    if (item < 0) {
                        item = (byte) (Assets.menuItems[row].length - 1);
                    }
                    break;
                case -2:
                case 56: // '8'
                    if (!scrolling) {
                        item++;
                        // Same skip going down: with item at 0 and no save, pressing down goes to
                        // 1 and then to 2.
                        if (item == 1 && !saveAvailable && row == 0) {
                            item++;
                        }
                    } else {
                        scrollIndex++;
                        // Paging stops at the last page of the row's text instead of wrapping.
                        if (scrollIndex >= Assets.textPages[row - 5].length) {
                            scrollIndex = (byte) (Assets.textPages[row - 5].length - 1);
                        }
                    }
                    // Text rows past the end of Assets.menuItems and any item past the row's last
                    // entry reset to 0; for example, down from the last entry wraps to the first.
                    if (row >= Assets.menuItems.length || item >= Assets.menuItems[row].length) {
                        item = 0;
                    }
                    break;
                case -7:
                    // BACK works only below the main screen, and it always leaves text paging at
                    // page one.
                    if (row != 0) {
                        row = popRow();
                        item = popItem();
                        scrollIndex = 0;
                        scrolling = false;
                        break;
                    }
                    break;
            }
            midlet.removeKey();
        }
        midlet.removeKey();
    }

    /**
     * Each frame cycles the candidate letter with up and down and confirms it with select. The
     * third confirmed letter stores the entry and moves to phase 9.
     */
    public final void handleNameEntry() {
        blinkTick++;
        if (midlet.hasQueuedKeys() && midlet.isCurrentPressed()) {
            switch (midlet.currentKey()) {
                default:
                    break;
                case -6:
                case -5:
                case 53: // '5'
                    // nameLength is always 0 to 2 here, because the check below resets it right
                    // after the third letter.
                    nameChars[nameLength] = Assets.nameLetters[letterIndex];
                    nameLength++;
                    break;
                case -1:
                case 50: // '2'
                    letterIndex--;
                    if (letterIndex < 0) {
                        letterIndex = (byte) (Assets.nameLetters.length - 1);
                    }
                    break;
                case -2:
                case 56: // '8'
                    letterIndex++;
                    if (letterIndex > (byte) (Assets.nameLetters.length - 1)) {
                        letterIndex = 0;
                    }
                    break;
            }
            midlet.removeKey();
        }
        midlet.removeKey();
        // Clears the entry state so the next game starts with an empty name, the first letter and
        // a fresh blink count.
        if (nameLength > 2) {
            addHighScore(score, String.valueOf(nameChars));
            nameLength = 0;
            letterIndex = 0;
            blinkTick = 0;
            advancePhase();
        }
    }

    /**
     * Confirmed letters sit at x 46, 61 and 76 above three underlines, and the candidate letter is
     * drawn in the next free slot.
     */
    public final void renderGameOver(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0xffffff);
        g.drawString("GAME OVER", 64, 25, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString((new StringBuffer()).append("Score: ").append(score).toString(), 64, 45, Graphics.HCENTER | Graphics.BASELINE);
        for (int index = 0; index < nameLength; index++) {
            g.drawChar(nameChars[index], 46 + index * 15, 90, Graphics.HCENTER | Graphics.BASELINE);
        }

        for (int index = 0; index < 3; index++) {
            g.drawLine(40 + index * 15, 93, 40 + index * 15 + 10, 93);
        }

        // Colour alternates every two frames: yellow when the remainder is 2 or 3, red otherwise.
        // Math.abs handles the wrapped byte; for example -125 % 4 is -1, giving 1, which is red.
        if (Math.abs(blinkTick % 4) > 1) {
            g.setColor(0xffff00);
        } else {
            g.setColor(0xff0000);
        }
        g.drawChar(Assets.nameLetters[letterIndex], 46 + nameLength * 15, 90, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Rows 5 to 7 show text pages and rows 0 to 4 show one menu entry at a time; soft-key labels
     * are added below both.
     */
    public final void renderMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setFont(Assets.menuFont);
        switch (row) {
            case 5:
            case 6:
            case 7:
                // Rows 5, 6 and 7 map to pages 0, 1 and 2. Row 5 takes only its heading from page
                // 0 and then lists the five high scores 15 pixels apart.
                String[][] textLines = Assets.textPages[row - 5];
                g.setColor(0xffff00);
                g.setFont(Assets.textFont);
                if (row == 5) {
                    g.drawString(Assets.textPages[0][0][0], 15, 8, Graphics.LEFT | Graphics.TOP);
                    for (int index = 0; index < highScores.length; index++) {
                        g.drawString(highScoreNames[index], 5, 15 * index + 30, Graphics.LEFT | Graphics.TOP);
                        g.drawString((new StringBuffer()).append(highScores[index]).append("").toString(), 75, 15 * index + 30, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    for (int line = 0; line < textLines[scrollIndex].length; line++) {
                        g.drawString(textLines[scrollIndex][line], 5, 15 * line + 15, Graphics.LEFT | Graphics.TOP);
                    }
                    if (Assets.textPages[row - 5].length > 1) {
                        // The page counter, such as 2/3, appears only when the row has more than
                        // one page.
                        g.drawString((new StringBuffer()).append(scrollIndex + 1).append("/").append(Assets.textPages[row - 5].length).toString(), 5, 113, Graphics.LEFT | Graphics.TOP);
                    }
                }
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // Only the highlighted entry is shown, centred on x 64 inside a rounded box:
                // orange in submenus, blue on the main screen. A black copy one pixel lower right
                // gives it a shadow.
                g.drawImage(titleImage, 64 - titleImage.getWidth() / 2, 30, Graphics.LEFT | Graphics.TOP);
                int width = g.getFont().stringWidth(Assets.menuItems[row][item]);
                if (row != 0) {
                    g.setColor(0xe09000);
                } else {
                    g.setColor(0x73a2ff);
                }
                g.fillRoundRect(19, 84, 90, 15, 10, 10);
                g.setColor(0);
                int height = g.getFont().getHeight() >> 1;
                g.drawString(Assets.menuItems[row][item], 64 - width / 2 + 2, 92 - height, Graphics.LEFT | Graphics.TOP);
                g.setColor(0xffffff);
                g.drawString(Assets.menuItems[row][item], 64 - width / 2 + 1, 91 - height, Graphics.LEFT | Graphics.TOP);
                // Six lines that shrink by one pixel per step form an up arrow above the box, with
                // its tip at y 76, and a down arrow below it, with its tip at y 106.
                for (int step = 0; step < 6; step++) {
                    g.drawLine(59 + step, 81 - step, 69 - step, 81 - step);
                    g.drawLine(59 + step, 101 + step, 69 - step, 101 + step);
                }
                break;
            default:
                break;
        }
        // SELECT is shown only outside text pages, and BACK only off the main screen, matching
        // where those keys act.
        if (!scrolling) {
            g.setFont(Assets.textFont);
            g.setColor(0x666666);
            int width = g.getFont().stringWidth("SELECT") + 6;
            int height = g.getFont().getHeight() + 4;
            g.fillRect(3, 128 - height - 3, width, height);
            g.setColor(0);
            g.drawString("SELECT", 7, 127 - height, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xffffff);
            g.drawString("SELECT", 6, 128 - height, Graphics.LEFT | Graphics.TOP);
        }
        if (row != 0) {
            g.setFont(Assets.textFont);
            int width = g.getFont().stringWidth("BACK") + 6;
            int height = g.getFont().getHeight() + 4;
            g.setColor(0x666666);
            g.fillRect(128 - width - 3, 125 - height, width, height);
            g.setColor(0);
            g.drawString("BACK", 128 - width + 1, 127 - height, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xffffff);
            g.drawString("BACK", 128 - width, 128 - height, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Inserts the score at its sorted position and drops the lowest entry, replacing both arrays
     * together. Scores that do not qualify are ignored.
     */
    public final void addHighScore(int score, String name) {
        if (qualifiesForHighScore(score)) {
            int insertAt = -1;
            int[] newScores = new int[highScores.length];
            String[] newNames = new String[highScores.length];
            // A qualifying score beats at least the last entry, so insertAt is always found.
            // Example: table 200000, 100000, 60000, 30000, 15000 and score 70000 give insertAt 2,
            // producing 200000, 100000, 70000, 60000, 30000.
            for (int index = 0; index < highScores.length; index++) {
                if (highScores[index] < score) {
                    insertAt = index;
                    break;
                }
            }
            System.arraycopy(highScores, 0, newScores, 0, insertAt);
            newScores[insertAt] = score;
            System.arraycopy(highScores, insertAt, newScores, insertAt + 1, highScores.length - insertAt - 1);
            System.arraycopy(highScoreNames, 0, newNames, 0, insertAt);
            newNames[insertAt] = name;
            System.arraycopy(highScoreNames, insertAt, newNames, insertAt + 1, newNames.length - insertAt - 1);
            highScores = newScores;
            highScoreNames = newNames;
        }
    }

    /**
     * Needs a strictly higher score than the lowest entry, so a score of 15000 against the default
     * table does not qualify.
     */
    public final boolean qualifiesForHighScore(int score) {
        if (score > highScores[highScores.length - 1]) {
            return true;
        }
        return false;
    }

    /**
     * Restores the default table, five entries in descending order; row 4 of the menu calls it.
     */
    public final void resetScores() {
        highScores = new int[]{
            200000, 100000, 60000, 30000, 15000
        };
        highScoreNames = new String[]{
            "AAA", "BBB", "CCC", "DDD", "EEE"
        };
    }

    /**
     * Creates the stage class for indexes 0 to 3, links it to this game, then calls loadStage with
     * false followed by init. Phase 5 later repeats loadStage with true.
     */
    public final void startStage(byte stageIndex) throws Exception {
        switch (stageIndex) {
            default:
                break;
            case 0:
                stage = new TimedStage();
                break;
            case 1:
                stage = new ArenaStage();
                break;
            case 2:
                stage = new PlayStage();
                break;
            case 3:
                stage = new FinalStage();
                break;
        }
        // These references must be set before loadStage and init run, since the stage reaches the
        // game, scene and midlet through them.
        stage.starTrek = midlet;
        stage.game = this;
        stage.scene = scene;
        stage.random = random;
        stage.stageId = stageIndex;
        stage.loadStage(stageIndex, false);
        stage.init();
    }

    /**
     * Call only after teardown, since afterwards stage is null. Breaks the stage's links to the
     * game, scene, random and midlet so the whole stage can be collected.
     */
    public final void clearStage() {
        stage.starTrek = null;
        stage.game = null;
        stage.scene = null;
        stage.random = null;
        stage = null;
        System.gc();
    }

    /**
     * Does nothing while sound is off. Otherwise it reinitializes the shared sound with entry
     * soundIndex of Assets.sounds and plays it at gain 120.
     */
    public final void playSound(int soundIndex) {
        if (!soundEnabled) {
            return;
        }
        if (sound == null) {
            sound = new Sound(100, 100L);
        }
        // The previous data is released before init loads the new tune into the same object.
        sound.release();
        sound.init(Assets.sounds[soundIndex], 1);
        sound.setGain(120);
        sound.play(1);
    }

    /** Background thread that keeps redrawing while a stage loads and drains pending key events. */
    final class Ticker extends Thread {
        public boolean running;
        public boolean refreshing;
        public boolean polling;

        /**
         * Starts with refreshing and polling off, so the thread only sleeps until phase 3 enables
         * them.
         */
        Ticker() {
            running = false;
            refreshing = false;
            polling = false;
            running = true;
            Runtime.getRuntime();
        }

        /**
         * Every 100 ms it repaints while refreshing and the stage is not paused, stepping the
         * stage state only in phase 4, and drains queued keys while polling. Any exception ends
         * the thread.
         */
        public final void run() {
            try {
                while (running) {
                    if (refreshing && !stage.paused) {
                        if (phase == 4) {
                            stage.updateState(30L);
                        }
                        midlet.refresh(true);
                    }
                    if (polling) {
                        while (midlet.hasQueuedKeys()) {
                            midlet.removeKey();
                        }
                        midlet.reset();
                    }
                    sleep(100L);
                }
            } catch (Exception exception) {
            }
        }
    }
}
