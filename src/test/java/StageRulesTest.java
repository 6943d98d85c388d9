/*
 * Tests GameStage rules on stage 0 without the frame loop. One MIDlet with resources and sprite 6
 * loaded serves the whole class, and each test builds a fresh stage through startStage and
 * setup(false), then calls the stage's methods directly. Objects are rows of ints indexed by
 * column: as the asserts use them, [2] is the state, [3] and [4] are x and y, [9] is health, [10]
 * is the shield and [36] is a mode, where 1 blinks. GameLoop fields such as score carry over from
 * one test to the next.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of GameStage that play rests on: damage, collision, spawn queue, continue snapshot, dialogue. */
public class StageRulesTest
{
    private static Phone phone;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        phone = Phone.start(true);
        phone.game.loadResources();
        phone.game.scene.loadSprite(6);
    }

    /** A fresh stage 0 as GameLoop.startStage builds it, set up and ready to play. */
    private static GameStage stage() throws Exception
    {
        phone.game.startStage((byte) 0);
        GameStage stage = phone.game.stage;
        stage.setup(false);
        return stage;
    }

    private static int[] enemy(GameStage stage, int type)
    {
        // The object is placed at 64, 40 with kind 0 and state 2, and then gets mode 5 in column
        // 35.
        int slot = stage.allocObject(0, type, 2, 64, 40);
        stage.objects[slot][35] = 5;
        return stage.objects[slot];
    }

    @Test
    public void shieldTakesShotsFirstContactGoesToHealthAndModesGuardAgainstDeath() throws Exception
    {
        GameStage stage = stage();
        int[] ship = stage.player;
        // The shield of 125 takes the first 125 of the 130 points, so health drops by the other 5,
        // from 125 to 120.
        stage.applyDamage(ship, 130, false);
        assertEquals("the shield absorbs 125", 0, ship[10]);
        assertEquals(120, ship[9]);
        assertEquals(10, stage.hitFlash);
        ship[10] = 50;
        // Contact damage goes straight to health, 120 - 30 = 90, and starts the blink, [36] = 1.
        // Nothing lands while the ship blinks.
        stage.applyDamage(ship, 30, true);
        assertEquals("contact skips the shield", 50, ship[10]);
        assertEquals(90, ship[9]);
        assertEquals("and blinks", 1, ship[36]);
        stage.applyDamage(ship, 30, false);
        assertEquals("blinking takes nothing", 90, ship[9]);

        int[] guard = enemy(stage, 8);
        // In mode 2 health stops at 1, however large the damage.
        guard[36] = 2;
        guard[35] = 0;
        stage.applyDamage(guard, 10000, false);
        assertEquals("mode 2 cannot die", 1, guard[9]);

        int[] scout = enemy(stage, 1);
        // With [18] at 0 the kill counts as the player's and scores 400 for the scout. Nine of the
        // 36 free particles are used for its burst.
        scout[18] = 0;
        phone.game.soundEnabled = true;
        stage.applyDamage(scout, 1000, false);
        assertEquals("dying", 2, scout[2]);
        assertEquals("a kill by the player scores", 400, phone.game.score);
        assertEquals("and bursts into particles", 36 - 9, stage.freeParticles);
        assertEquals(-1, stage.gameOverTime);

        ship[36] = 0;
        // The player's death records the current time as gameOverTime. Once completeTime is set,
        // damage is ignored.
        stage.applyDamage(ship, 1000, true);
        assertEquals(stage.time, stage.gameOverTime);
        stage.completeTime = 5;
        int health = scout[9];
        stage.applyDamage(scout, 10, false);
        assertEquals("no damage once the stage has ended", health, scout[9]);
    }

    @Test
    public void pickupsHealOrAddBombsAndShipsThatTouchHurtEachOther() throws Exception
    {
        GameStage stage = stage();
        int[] ship = stage.player;
        ship[9] = 20;
        // A pickup with [21] = 0 heals half of the maximum, 125 / 2 = 62 in integer maths, so 20
        // becomes 82, and the pickup's state returns to 0.
        int heal = stage.spawnPickup(ship[3], ship[4]);
        stage.objects[heal][21] = 0;
        stage.updateCollisions();
        assertEquals("half the maximum back", 20 + 62, ship[9]);
        assertEquals(0, stage.objects[heal][2]);

        stage.bombCount = 4;
        int bombs = stage.spawnPickup(ship[3], ship[4]);
        // A pickup with [21] = 1 adds bombs, but 4 plus the pickup is capped at 5.
        stage.objects[bombs][21] = 1;
        stage.updateCollisions();
        assertEquals("bombs stop at 5", 5, stage.bombCount);

        // Three pixels apart they overlap. Each takes the other's contact damage: the scout loses
        // stats[0][4], which is 0, and the ship loses 15, so 82 becomes 67.
        int[] scout = enemy(stage, 1);
        scout[3] = ship[3] + 3;
        scout[4] = ship[4];
        int health = scout[9];
        stage.updateCollisions();
        assertEquals(health - Assets.stats[0][4], scout[9]);
        assertEquals(20 + 62 - Assets.stats[1][4], ship[9]);
        assertTrue("pushed apart", scout[3] != ship[3] + 3);
    }

    @Test
    public void playerBeamLocksOnItsTargetAndAShotAtATargetOnTheShooterPointsUp() throws Exception
    {
        GameStage stage = stage();
        int[] ship = stage.player;
        // The beam is fired at a target 60 pixels above. The target then moves to 60 pixels right
        // of the ship, so the beam has to turn to direction (100, 0), scaled like Assets.cosTable
        // and sinTable.
        int target = stage.allocObject(0, 1, 2, ship[3], ship[4] - 60);
        int slot = stage.spawnObject(0, target, 2, 10, ship[3], ship[4], 30, 0);
        int[] beam = stage.objects[slot];
        stage.objects[target][3] += 60;
        stage.objects[target][4] += 60;
        stage.updateBeam(slot);
        assertEquals("the player's beam turns onto its target at once", 100, beam[5]);
        assertEquals(0, beam[6]);
        assertEquals("and reaches just to it", 60, beam[14]);

        int enemy = stage.allocObject(0, 1, 2, ship[3], ship[4]);
        // This shot aims at slot 0, which sits exactly where the enemy fires from. With a zero
        // vector the direction falls back to straight up, (0, -100).
        int shot = stage.spawnObject(enemy, 0, 3, 10, ship[3], ship[4], 30, 4);
        assertEquals(0, stage.objects[shot][5]);
        assertEquals(-100, stage.objects[shot][6]);
    }

    @Test
    public void spawnQueueHoldsSixSpawnersSpawnsOnTimeAndEnds() throws Exception
    {
        GameStage stage = stage();
        for(int i = 0; i < 7; i++)
        {
            // Seven spawners are queued, each firing every 300 time units and each ending later
            // than the one before.
            stage.queueSpawn(4, 1000 + i, 300, 0, 64, -20, 0, 0, 0, 1, 0, 0);
        }
        assertFalse(stage.checkLevelClear(false, true));
        // The sixth call's spawner stays in the last slot, so only six fit and the seventh is
        // dropped.
        assertEquals("the seventh is dropped", 1000 + 5, stage.spawns[5][13] - stage.time);
        // processQueue returns true while spawners are active. Each spawner spawns at once, then
        // again after 300 units: nothing at +200, six more at +400.
        assertTrue(stage.processQueue());
        assertEquals("each spawner spawns at once", 6, stage.countObjects(1, 4, 2));
        stage.time += 200;
        stage.processQueue();
        assertEquals("then waits its interval", 6, stage.countObjects(1, 4, 2));
        stage.time += 200;
        stage.processQueue();
        assertEquals(12, stage.countObjects(1, 4, 2));
        // At +1400 every spawner's end has passed, so processQueue returns false.
        stage.time += 1000;
        assertFalse("ended spawners report it", stage.processQueue());
        int idle = stage.scriptStep;
        // The first call reports the stage clear and moves scriptStep on by one. The second,
        // passing true, fails while enemies remain and does not move it again.
        assertTrue(stage.checkLevelClear(false, true));
        assertFalse("enemies on the field", stage.checkLevelClear(true, false));
        assertEquals(idle + 1, stage.scriptStep);
    }

    @Test
    public void freshStageSnapshotsScoreAndBombsAndAContinueRestoresThem() throws Exception
    {
        GameLoop game = phone.game;
        // Clearing all three flags makes stage() a fresh start, which zeroes the score, fills the
        // bombs to 5, records savedScore and marks the game saved.
        game.continuing = game.stageSelected = game.stageRequested = false;
        game.score = 900;
        GameStage stage = stage();
        assertEquals(0, game.score);
        assertEquals(5, stage.bombCount);
        assertEquals(0, game.savedScore);
        assertTrue("the game is saved", game.saveAvailable);

        // A continue restores the saved score and bombs in place of a fresh start's values, then
        // clears continuing.
        game.savedScore = 4200;
        game.savedBombs = 2;
        game.continuing = true;
        stage.bombCount = 0;
        stage.resetStage();
        assertEquals(4200, game.score);
        assertEquals(2, stage.bombCount);
        assertFalse(game.continuing);
    }

    @Test
    public void dialogueRecordsTypeWaitHoldOnFourAndEndOnMinusOne() throws Exception
    {
        GameStage stage = stage();
        // Two ticks of 100 ms type 4 characters of the briefing. A held key raises speed to 12,
        // and the count reaches 20 over the next two ticks.
        stage.loadStage((byte) 0, false);
        stage.updateState(100L);
        stage.updateState(100L);
        assertEquals(4, stage.rows[0][5]);
        phone.midlet.pushKey('5', true);
        stage.updateState(100L);
        assertEquals("a key speeds the text", 12, stage.speed);
        stage.updateState(100L);
        assertEquals(20, stage.rows[0][5]);
        int records = 0;
        // Each change of rows[0][0] counts as a new record, and the loop runs until the briefing
        // ends in phase 6 and frees data.
        for(int tick = 0; tick < 2000 && stage.phase != 6; tick++)
        {
            int before = stage.rows[0][0];
            stage.updateState(100L);
            if(stage.rows[0][0] != before)
            {
                records++;
            }
        }
        assertEquals("the briefing ends", 6, stage.phase);
        assertTrue(records > 1);
        assertNull(stage.data);

        // The in-game messages start at record 0. Control byte 4 holds them in phase 4 until
        // restartPhase resumes at the held dataPos in phase 1.
        stage.loadStage((byte) 0, true);
        stage.restartPhase();
        assertEquals("in-game messages start at their first record", 0, stage.rows[0][0]);
        for(int tick = 0; tick < 2000 && stage.phase != 4; tick++)
        {
            stage.updateState(100L);
        }
        assertEquals("control byte 4 holds", 4, stage.phase);
        int held = stage.dataPos;
        stage.restartPhase();
        assertEquals("the next segment follows", held, stage.rows[0][0]);
        assertEquals(1, stage.phase);
    }
}
