/*
 * Plays every stage to its end and checks the handover from stage to stage, the save made on
 * clearing, the end of the game and Continue from the title. playStage acts as the player: each
 * frame it refills health, damages visible enemies directly, presses select during message
 * transitions and steers under the final boss. continueAt writes a save with one MIDlet start and
 * then takes Continue on a second start, so a test can begin at any stage. Every stage cleared
 * this way returns exit code 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** All four stages in order, the end of the game, and Continue from the title. */
public class StagesTest
{
    /**
     * Plays the running stage to its end: the test's gunner takes out each enemy that can be hit,
     * the shields are kept up, select moves the messages on, and in the final stage the ship is
     * steered under the held flagship with the arrow keys. Returns the stage's result.
     */
    static int playStage(Phone phone) throws Exception
    {
        GameStage stage = phone.game.stage;
        // After 20000 frames the test fails and names the stage and script step it is stuck on.
        for(int frame = 0; frame < 20000; frame++)
        {
            int[] ship = stage.player;
            // Health is reset to the maximum each frame, so the stage cannot be lost.
            ship[9] = stage.maxHealth;
            int[] boss = null;
            for(int slot = 1; slot < 30; slot++)
            {
                int[] obj = stage.objects[slot];
                // Targets are live objects of kind 0 or 1 with nonzero [13], not blinking, and
                // with y from 0 to 113.
                if(obj[2] == 1 && (obj[0] == 0 || obj[0] == 1) && obj[13] != 0 && obj[36] != 1 && obj[4] >= 0 && obj[4] < 114)
                {
                    // Type 9 in FinalStage takes 20 damage every fourth frame until its mode
                    // becomes 5. Every other target takes 1000 every eighth frame, a kill.
                    if(obj[1] == 9 && stage instanceof FinalStage)
                    {
                        boss = obj;
                        if(obj[35] != 5 && frame % 4 == 0)
                        {
                            obj[18] = 0;
                            stage.applyDamage(obj, 20, false);
                        }
                    }
                    else if(frame % 8 == 0)
                    {
                        obj[18] = 0;
                        stage.applyDamage(obj, 1000, false);
                    }
                }
            }
            int key = 0;
            if(boss != null && boss[35] == 5)
            {
                // The ship is steered until it is within 4 pixels of the boss's x.
                key = boss[3] < ship[3] - 4 ? Phone.LEFT : boss[3] > ship[3] + 4 ? Phone.RIGHT : 0;
            }
            else if(stage.transition == 1 && frame % 5 == 0)
            {
                key = Phone.SELECT;
            }
            if(key != 0)
            {
                phone.midlet.pushKey(key, true);
            }
            phone.frames(1);
            if(key != 0)
            {
                phone.midlet.pushKey(key, false);
            }
            // Leaving phase 6 ends the stage. By then every in-game message must have played,
            // which leaves data null.
            if(phone.game.phase != 6)
            {
                assertNull("every in-game message was played", stage.data);
                return stage.exitCode;
            }
        }
        fail("stage " + stage.stageId + " stuck at step " + stage.scriptStep);
        return -1;
    }

    /** Leaves a saved game at the start of stageIndex, then restarts the MIDlet and takes Continue. */
    static Phone continueAt(int stageIndex, int score, int bombs) throws Exception
    {
        // The first start writes the record and the second reads it back. Continue is highlighted
        // first only when a save exists.
        Phone first = Phone.start(true);
        first.game.saveAvailable = true;
        first.game.stageChoice = (byte) stageIndex;
        first.game.savedScore = score;
        first.game.savedBombs = (byte) bombs;
        first.midlet.saveRecords();
        Phone phone = Phone.start(false).toTitle();
        assertEquals("Continue is offered first", 1, phone.game.item);
        phone.press(Phone.SELECT);
        phone.runUntil(6, true);
        return phone;
    }

    @Test
    public void clearingStageOneSavesTheGameAndLoadsArenaStage() throws Exception
    {
        Phone phone = Phone.start(true).toTitle().newGame(0);
        phone.runUntil(6, true);
        // After exit code 3 the game loads the next stage, and a restarted MIDlet finds a save for
        // stage index 1 with the score as it stood.
        assertEquals(3, playStage(phone));
        phone.runUntil(4, false);
        assertTrue(phone.game.stage instanceof ArenaStage);
        phone.frames(1);
        Phone restarted = Phone.start(false);
        assertTrue("the game is saved", restarted.game.saveAvailable);
        assertEquals(1, restarted.game.stageChoice);
        assertEquals(phone.game.score, restarted.game.savedScore);
    }

    @Test
    public void arenaStageRunsItsScriptToTheEndAndLoadsPlayStage() throws Exception
    {
        Phone phone = continueAt(1, 0, 5);
        assertEquals(3, playStage(phone));
        phone.runUntil(4, false);
        assertTrue(phone.game.stage instanceof PlayStage);
    }

    @Test
    public void playStageRunsItsScriptToTheEndAndLoadsFinalStage() throws Exception
    {
        Phone phone = continueAt(2, 0, 5);
        assertEquals(3, playStage(phone));
        phone.runUntil(4, false);
        assertTrue(phone.game.stage instanceof FinalStage);
    }

    @Test
    public void clearingFinalStageEndsTheGameWithNameEntryThenTheTitle() throws Exception
    {
        Phone phone = continueAt(3, 0, 5);
        // Clearing the last stage ends the game. The score beats the lowest table entry, 15000, so
        // the game goes straight to name entry in phase 8, and no save is left afterwards.
        assertEquals(3, playStage(phone));
        assertTrue(phone.game.gameOver);
        assertEquals("the score qualifies", 8, phone.game.phase);
        phone.runUntil(2, true);
        assertFalse("no Continue after the end", phone.game.saveAvailable);
        assertTrue(phone.game.highScores[0] > 15000);
    }

    @Test
    public void continueFromTheTitleLoadsTheSavedStageWithTheSavedScoreAndBombs() throws Exception
    {
        // Continue restores the saved stage index 2, the 34000 score and 3 bombs.
        Phone phone = continueAt(2, 34000, 3);
        assertTrue(phone.game.stage instanceof PlayStage);
        assertEquals(34000, phone.game.score);
        assertEquals(3, phone.game.stage.bombCount);
    }
}
