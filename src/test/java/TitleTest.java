/*
 * Drives the game through the Phone harness, from the intro through the title menu and options
 * screens to the record store, checking phase, menu item, screen row and scroll index after each
 * simulated key press. Later tests reach the menu with toTitle, and the last test checks that
 * settings written before Exit are read back by a second start.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs before play: the intro, the title menu, the options and the records. */
public class TitleTest
{
    @Test
    public void aKeySkipsEachIntroSegmentUpToTheTitleMenu() throws Exception
    {
        Phone phone = Phone.start(true);
        phone.frames(10);
        // Ten frames with no key leave the game in phase 0.
        assertEquals("without a key the intro goes on", 0, phone.game.phase);
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        assertEquals(0, phone.game.phase);
        phone.press(Phone.SELECT);
        // The extra frames after the third key let the game reach phase 2.
        phone.frames(2);
        assertEquals("three keys skip the three segments", 2, phone.game.phase);
        phone.paint();
    }

    @Test
    public void titleMenuMovesSkipsContinueWithoutSaveEntersAndGoesBack() throws Exception
    {
        Phone phone = Phone.start(true).toTitle();
        assertEquals(0, phone.get("row"));
        assertEquals(0, phone.game.item);
        phone.press(Phone.DOWN);
        // From item 0, DOWN lands on 2 because item 1 (Continue) is skipped while no save exists.
        assertEquals("Continue is skipped with no save", 2, phone.game.item);
        phone.press(Phone.UP);
        assertEquals(0, phone.game.item);
        phone.press(Phone.UP);
        assertEquals("up wraps to Exit", 4, phone.game.item);
        phone.game.saveAvailable = true;
        // With a save, the two DOWN presses go from 4 to 0 by wrapping, then to 1, since Continue
        // is no longer skipped.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals("with a save, Continue is offered", 1, phone.game.item);
        phone.press(Phone.DOWN);
        // Item 2 is Options, so SELECT moves from row 0 to row 1.
        phone.press(Phone.SELECT);
        assertEquals("Options opens row 1", 1, phone.get("row"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.get("row"));
        assertEquals("back restores the item", 2, phone.game.item);
    }

    @Test
    public void optionsSetSoundResetScoresAndPageTheTexts() throws Exception
    {
        Phone phone = Phone.start(true).toTitle();
        // DOWN from item 0 skips Continue to reach Options. The second SELECT opens the first
        // options entry, the sound screen.
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        assertEquals("sound screen", 2, phone.get("row"));
        assertEquals("highlight on On while sound is on", 0, phone.game.item);
        // DOWN moves the highlight from On to Off. SELECT applies it and returns to row 1.
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertFalse(phone.game.soundEnabled);
        assertEquals(1, phone.get("row"));

        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals("high-score table", 5, phone.get("row"));
        phone.paint();
        phone.press(Phone.RIGHT_SOFT);

        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals(6, phone.get("row"));
        phone.press(Phone.RIGHT_SOFT);

        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals(4, phone.get("row"));
        phone.press(Phone.SELECT);
        assertEquals("Yes resets the table", "AAA", phone.game.highScoreNames[0]);
        assertEquals(1, phone.get("row"));

        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals("help text", 7, phone.get("row"));
        int pages = Assets.textPages[2].length;
        assertTrue(pages > 1);
        // One press more than the page count checks that the index stops at pages - 1.
        for(int i = 0; i < pages + 1; i++)
        {
            phone.press(Phone.DOWN);
        }
        assertEquals("paging stops at the last page", pages - 1, phone.get("scrollIndex"));
        phone.paint();
        phone.press(Phone.UP);
        assertEquals(pages - 2, phone.get("scrollIndex"));
    }

    @Test
    public void firstRunWritesDefaultsAndExitKeepsSettingsForTheNextStart() throws Exception
    {
        Phone phone = Phone.start(true).toTitle();
        // Opening with create false needs the store to exist already, proving the first run wrote
        // it.
        RecordStore store = RecordStore.openRecordStore("StarTrek", false);
        assertEquals("13 default records", 13, store.getNumRecords());
        store.closeRecordStore();
        assertTrue(phone.game.soundEnabled);
        assertEquals("ACE", phone.game.highScoreNames[0]);

        phone.game.soundEnabled = false;
        // Changing settings before Exit makes the saved values differ from the defaults.
        phone.game.resetScores();
        // UP from item 0 wraps to Exit.
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        assertFalse("Exit ends the MIDlet", phone.game.running);

        Phone next = Phone.start(false);
        assertFalse(next.game.soundEnabled);
        assertEquals("AAA", next.game.highScoreNames[0]);
        assertEquals(15000, next.game.highScores[4]);
    }
}
