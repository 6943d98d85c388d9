/*
 * Plays stage 1 end to end through Phone. Each test starts the MIDlet with a fresh record store,
 * skips to the title, chooses New Game and runs frames until a given GameLoop phase is reached. As
 * the asserts use them, phase 2 is the title, 4 the loading briefing, 6 play, 7 the continue
 * prompt after game over and 8 name entry. Some asserts reach into the stage's object rows by
 * column, the same columns StageRulesTest uses.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs of play in stage 1: New Game, play, pause, death and continue, name entry. */
public class PlayTest
{
    /**
     * Returns once phase 6 is reached and stage 1 is in play, with select pressed along the way to
     * move the briefing on.
     */
    private static Phone playing(int difficulty) throws Exception
    {
        Phone phone = Phone.start(true).toTitle().newGame(difficulty);
        phone.runUntil(6, true);
        return phone;
    }

    /**
     * The key stays down across all the frames so the move applies each frame. The extra frame
     * after the release lets the game see the key go up.
     */
    private static void hold(Phone phone, int key, int frames) throws Exception
    {
        phone.midlet.pushKey(key, true);
        phone.frames(frames);
        phone.midlet.pushKey(key, false);
        phone.frames(1);
    }

    @Test
    public void newGameLoadsStageOneWhileTheBriefingPlaysThenPlayStarts() throws Exception
    {
        Phone phone = Phone.start(true).toTitle().newGame(1);
        // No keys are pressed here, so the game stops in the briefing instead of skipping it.
        phone.runUntil(4, false);
        GameStage stage = phone.game.stage;
        assertTrue(stage instanceof TimedStage);
        assertEquals(1, phone.game.difficulty);
        // One frame lets setup finish, after which loadProgress reads 100.
        phone.frames(1);
        assertEquals("setup has run", 100, stage.loadProgress);
        // The sleep is in real time because the Ticker types the briefing on its own clock, not
        // per frame.
        Thread.sleep(300);
        assertTrue("the Ticker types the briefing", stage.rows[0][5] > 0);
        phone.runUntil(6, true);
        // Slot 1 of the cache is C1a.dat, the second entry in Assets.packEntries.
        assertEquals("the in-game messages are loaded", stage.data, ResourcePack.cache[1]);
        // On difficulty 1 the ship starts with 110 health, against 125 on difficulty 0 as asserted
        // after a continue below.
        assertEquals(110, stage.player[9]);
    }

    @Test
    public void shipMovesFiresBeamAndBombsEnemiesComeAndDieForPoints() throws Exception
    {
        Phone phone = playing(0);
        GameStage stage = phone.game.stage;
        int[] ship = stage.player;
        int x = ship[3];
        hold(phone, Phone.LEFT, 8);
        assertTrue("left moves", ship[3] < x);
        int y = ship[4];
        x = ship[3];
        hold(phone, '1', 8);
        assertTrue("1 moves up-left", ship[4] < y && ship[3] < x);

        // ship[31] holds the slot of the beam the player fired, and that object has kind 2 in
        // column 0.
        phone.midlet.pushKey(Phone.SELECT, true);
        phone.frames(1);
        assertNotEquals("select fires the beam", -1, ship[31]);
        assertEquals(2, stage.objects[ship[31]][0]);
        assertEquals("the beam plays its sound", 0, GameLoop.sound.getState());
        phone.midlet.pushKey(Phone.SELECT, false);
        // Five bombs at the start less one launched gives four.
        phone.midlet.pushKey('0', true);
        phone.frames(1);
        assertEquals("0 launches a homing bomb", 4, stage.bombCount);
        assertEquals(1, stage.countObjects(3, -1, 0));
        phone.midlet.pushKey('0', false);

        // Up to 400 frames pass while slots 1 to 29 are searched for a live object, [2] equal to
        // 1, with kind 0 and [13] equal to 2.
        int enemy = -1;
        for(int frame = 0; frame < 400 && enemy == -1; frame++)
        {
            phone.frames(1);
            for(int slot = 1; slot < 30; slot++)
            {
                if(stage.objects[slot][2] == 1 && stage.objects[slot][0] == 0 && stage.objects[slot][13] == 2)
                {
                    enemy = slot;
                }
            }
        }
        assertNotEquals("the script sends an enemy ship", -1, enemy);
        int[] target = stage.objects[enemy];
        // The enemy is kept 40 pixels straight above the ship every frame so the beam can reach
        // it.
        target[35] = 5;
        target[3] = ship[3];
        target[4] = ship[4] - 40;
        for(int frame = 0; frame < 60 && target[2] == 1; frame++)
        {
            target[3] = ship[3];
            target[4] = ship[4] - 40;
            // Select goes down on even frames and up on odd ones, so each shot starts from a fresh
            // press.
            phone.midlet.pushKey(Phone.SELECT, frame % 2 == 0);
            phone.frames(1);
        }
        // State 2 in column 2 marks a dying object.
        assertEquals("the beam kills it", 2, target[2]);
        phone.frames(10);
        assertTrue("a kill scores", phone.game.score > 0);
        phone.paint();
    }

    @Test
    public void pauseMenuResumesTogglesSoundAndQuitsToTheTitleThenANewGamePlays() throws Exception
    {
        Phone phone = playing(0);
        GameStage stage = phone.game.stage;
        // A pause must freeze stage.time across all five frames.
        phone.press(Phone.LEFT_SOFT);
        assertTrue("left soft key pauses", stage.paused);
        int time = stage.time;
        phone.frames(5);
        assertEquals("time stands still", time, stage.time);
        phone.paint();
        phone.press(Phone.SELECT);
        assertFalse("Resume", stage.paused);

        // stopGame followed by resumeGame acts like losing focus and getting it back, and the
        // stage comes back paused.
        phone.midlet.game.stopGame();
        phone.game.resumeGame();
        assertTrue("losing focus pauses", stage.paused);
        // The items run Resume, Sound, then quit. One DOWN reaches Sound, and a second DOWN from
        // Sound reaches quit.
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertFalse("Sound toggles", phone.game.soundEnabled);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.runUntil(2, false);

        phone.newGame(0).runUntil(6, true);
        assertNotSame(stage, phone.game.stage);
    }

    @Test
    public void quitWhileLoadingLeavesTheLoadingDialogueRunningForTheNextGame() throws Exception
    {
        // UP from Resume, the first item, lands on quit, so the pause menu wraps around.
        Phone phone = Phone.start(true).toTitle().newGame(0);
        phone.runUntil(4, false);
        phone.frames(1);
        phone.game.stopGame();
        phone.game.resumeGame();
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.runUntil(2, false);
        phone.newGame(0).runUntil(4, false);
        phone.frames(1);
        GameStage stage = phone.game.stage;
        // After quitting in the middle of a briefing, the next game's briefing still advances
        // during the real-time sleep.
        Thread.sleep(600);
        assertTrue("the Ticker still animates the briefing", stage.rows[0][5] > 0);
        phone.runUntil(6, true);
    }

    @Test
    public void deathPlaysGameOverThenContinueCostsPointsAndRestartsTheStage() throws Exception
    {
        Phone phone = playing(0);
        GameLoop game = phone.game;
        GameStage stage = game.stage;
        // On death the score is not kept. A continue restarts from savedScore less 10000, so 20000
        // becomes 10000.
        game.score = 25000;
        game.savedScore = 20000;
        stage.applyDamage(stage.player, 1000, true);
        assertNotEquals(-1, stage.gameOverTime);
        phone.runUntil(7, true);
        assertTrue("GO.dat played", stage.finished);
        phone.frames(2);
        assertEquals("the prompt waits", 7, game.phase);
        // Select on the prompt's first choice uses a continue, and the count then reads 2.
        phone.press(Phone.SELECT);
        assertEquals(2, game.continues);
        phone.runUntil(6, true);
        assertNotSame(stage, game.stage);
        assertEquals("the saved score less 10000", 10000, game.score);
        assertEquals(125, game.stage.player[9]);

        game.stage.applyDamage(game.stage.player, 1000, true);
        phone.runUntil(7, true);
        // RIGHT moves to No, which ends the game and clears saveAvailable.
        phone.press(Phone.RIGHT);
        phone.press(Phone.SELECT);
        assertTrue("No ends the game", game.gameOver);
        phone.runUntil(2, false);
        assertFalse(game.saveAvailable);
    }

    @Test
    public void gameOverWithAHighScoreTakesThreeLettersAndKeepsThem() throws Exception
    {
        Phone phone = playing(0);
        GameLoop game = phone.game;
        // With no continues left and 70000 points, which rank third below 100000, select on the
        // prompt leads to name entry.
        game.continues = 0;
        game.savedScore = 70000;
        game.stage.applyDamage(game.stage.player, 1000, true);
        game.score = 70000;
        phone.runUntil(7, true);
        phone.press(Phone.SELECT);
        assertEquals("name entry", 8, game.phase);
        phone.paint();
        // DOWN steps forward through nameLetters and UP steps back. BZZ follows if each letter
        // starts from the one before it: B, then back to A and to Z, then Z kept with a bare
        // select.
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        assertEquals("BZZ", game.highScoreNames[2]);
        assertEquals(70000, game.highScores[2]);
        phone.runUntil(2, false);

        // A second start without fresh reads the name back from the record store.
        Phone next = Phone.start(false);
        assertEquals("BZZ", next.game.highScoreNames[2]);
    }
}
