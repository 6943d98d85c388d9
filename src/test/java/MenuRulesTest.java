/*
 * Checks three GameLoop rules without running any frames: the bounded stack of menu positions, the
 * ordered five-entry high-score table, and the round trip of settings, save and scores through the
 * MIDlet's saveRecords and loadRecords. The first two tests use a bare GameLoop. The third starts
 * the MIDlet fresh, so a record store left by an earlier run cannot supply the values it reads
 * back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the title menu, the high-score table and the records rest on. */
public class MenuRulesTest
{
    @Test
    public void sideStackIsLastInFirstOutDropsPushesWhenFullAndPopsMinusOneWhenEmpty()
    {
        GameLoop game = new GameLoop();
        // Four pushes of items 1 to 4, but the pops give 3, 2, 1 and then -1, so the stack holds
        // three and a push onto a full stack is dropped rather than replacing the oldest entry.
        for(byte side = 1; side <= 4; side++)
        {
            game.item = side;
            game.pushItem();
        }
        assertEquals(3, game.popItem());
        assertEquals(2, game.popItem());
        assertEquals(1, game.popItem());
        assertEquals(-1, game.popItem());
        // An empty stack also gives -1 for the row.
        assertEquals(-1, game.popRow());
    }

    @Test
    public void highScoreGoesInOrderBelowAnEqualScoreAndTheLastDropsOff()
    {
        GameLoop game = new GameLoop();
        game.resetScores();
        // The table after resetScores, as the later asserts show, is 200000, 100000, 60000, 30000,
        // 15000 for AAA to EEE. A score equal to last place does not qualify, and adding it anyway
        // leaves EEE in fifth place.
        assertFalse("a tie with the last place does not qualify", game.qualifiesForHighScore(15000));
        game.addHighScore(15000, "TIE");
        assertEquals("EEE", game.highScoreNames[4]);

        // 60000 ties CCC in third place and goes in below it, which moves DDD to fifth and drops
        // EEE.
        game.addHighScore(60000, "NEW");
        assertArrayEquals(new int[] {200000, 100000, 60000, 60000, 30000}, game.highScores);
        assertArrayEquals(new String[] {"AAA", "BBB", "CCC", "NEW", "DDD"}, game.highScoreNames);

        // A new best score shifts every entry down one place, so NEW moves to fifth and DDD drops
        // off.
        game.addHighScore(300000, "TOP");
        assertEquals("TOP", game.highScoreNames[0]);
        assertArrayEquals(new String[] {"TOP", "AAA", "BBB", "CCC", "NEW"}, game.highScoreNames);
    }

    @Test
    public void recordsRoundTripAndSavedGameFieldsAreZeroWithoutASave() throws Exception
    {
        Phone phone = Phone.start(true);
        GameLoop game = phone.game;
        // Each field gets a non-default value so that the reload can be told apart from the
        // defaults.
        game.soundEnabled = false;
        game.saveAvailable = true;
        game.savedScore = 12345;
        game.stageChoice = 2;
        game.savedHealth = 77;
        game.savedBombs = 4;
        game.savedDifficulty = 1;
        game.continues = 2;
        game.addHighScore(150000, "KEY");
        phone.midlet.saveRecords();

        // Everything is cleared before loadRecords, so each assert below proves that its value
        // came from the store.
        game.soundEnabled = true;
        game.saveAvailable = false;
        game.savedScore = game.savedHealth = 0;
        game.stageChoice = game.savedBombs = game.savedDifficulty = game.continues = 0;
        game.resetScores();
        phone.midlet.loadRecords();
        assertFalse(game.soundEnabled);
        assertTrue(game.saveAvailable);
        assertEquals(12345, game.savedScore);
        assertEquals(2, game.stageChoice);
        assertEquals(77, game.savedHealth);
        assertEquals(4, game.savedBombs);
        assertEquals(1, game.savedDifficulty);
        assertEquals(2, game.continues);
        assertEquals("KEY", game.highScoreNames[1]);
        assertEquals(150000, game.highScores[1]);

        // With saveAvailable false, a save and reload brings back zero for the saved-game fields,
        // even though memory still held 12345, 2 and 2.
        game.saveAvailable = false;
        phone.midlet.saveRecords();
        phone.midlet.loadRecords();
        assertEquals(0, game.savedScore);
        assertEquals(0, game.stageChoice);
        assertEquals(0, game.continues);
    }
}
