/**
 * Runs a shorter level made of four stages. Timed single enemies and wave spawns come first; once
 * the field is empty a target is created, and stage 3 records the clear time. `update` either runs
 * only the phase animation while `phase` is 1, with time frozen, or steps the world, calls
 * `runPhase` and advances every active enemy's AI. In `runPhase`, `checkPhase` runs after the
 * stage work. `player.autoPlay` ensures the phase sequence is entered from stage 0 only once per
 * load. `runLoadStep` and `unload` load and free this level's resources one step at a time.
 */
public final class LevelTwoScene extends GameLevel {

    /**
     * Earliest `time` at which `spawnEnemy` may create its next enemy.
     */
    private int nextSpawnTime;
    private int[] currentRow;
    /**
     * Row index returned by `fireMissile` in `spawnTarget`; -1 until the target exists.
     */
    private int targetIndex;

    public LevelTwoScene() {
        this.nextSpawnTime = 0;
        this.targetIndex = -1;
    }

    public final void update(final long delta) {
        // While `phase` is 1, scrolling is stopped and `time` is not advanced, so every stage
        // timer pauses.
        if (this.phase == 1) {
            this.renderer.setScrollSpeed(0, 0);
            this.renderer.animate(delta);
            this.updatePhase(delta);
            return;
        }
        this.time += delta;
        this.updatePlayer(delta);
        this.updateShip(delta);
        this.updateEntities(delta, false);
        if (this.phaseActive) {
            this.updatePhase(delta);
        }
        this.updateBursts();
        this.updateDebris(delta);
        // The camera height is forced to -200 before each world update.
        this.cameraY = -200;
        this.updateWorld(delta, true);
        this.runPhase(delta);
        this.renderer.update(delta);
        this.renderer.tick(delta);
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i][2] == 1) {
                this.enemyAi.advance(this.enemies[i], i);
            }
        }
        this.updateEnemies(delta);
        this.checkCollisions();
        this.playQueuedSound();
        this.updateGameOver(delta);
    }

    public final boolean isLayerDrawn(final int layer) {
        // Only layers 2, 3 and 4 are drawn, in every stage.
        if (layer != 2 && layer != 3 && layer != 4) {
            return false;
        }
        return true;
    }

    public final void runLoadStep(final boolean keepShared) throws Exception {
        switch (this.state) {
            case 0: {
                this.startLevel();
                this.state = 20;
                // Clearing `autoPlay` here re-enables the one-time phase trigger in `checkPhase`
                // stage 0.
                this.player.autoPlay = false;
                this.setControls(true, true, false, false);
                this.renderer.allocBursts(50);
                return;
            }
            case 20: {
                this.renderer.loadFrames(this.levelIndex);
                this.state = 21;
                return;
            }
            case 21: {
                this.renderer.loadTileMap(this.levelIndex);
                this.state = 40;
                return;
            }
            case 40: {
                this.renderer.initParticles();
                this.state = 60;
                return;
            }
            case 60: {
                this.renderer.loadSprite(0);
                this.state = 61;
                return;
            }
            case 61: {
                this.renderer.loadSprite(2);
                this.state = 62;
                return;
            }
            case 62: {
                this.renderer.loadSprite(3);
                this.state = 63;
                return;
            }
            case 63: {
                this.renderer.loadSprite(10);
                this.state = 64;
                return;
            }
            case 64: {
                this.renderer.loadSprite(7);
                this.state = 70;
                return;
            }
            case 70: {
                this.enemyAi.setGame(this);
                // Both tables have 18 entries, matched by index.
                this.timeline = new int[]{1, 1, 10, 10, 355, 35500, 45500, 55500, 65500, 65500, 75500, 85500, 85500, 95500, 95500, 105500, 115500, 115500};
                this.spawnLanes = new int[]{36, 37, 33, 34, 6, 15, 17, 18, 4, 13, 8, 6, 15, 17, 18, 8, 3, 12};
                for (int i = 0; i < this.timeline.length; ++i) {
                    // Integer division by 3. For example, 35500 becomes 11833, 355 becomes 118,
                    // and the leading 1s become 0.
                    this.timeline[i] /= 3;
                }
                this.state = 80;
                return;
            }
            case 80: {
                this.renderer.loadSprite(1);
                this.state = 81;
                return;
            }
            case 81: {
                this.renderer.loadSprite(8);
                this.state = 85;
                return;
            }
            case 85: {
                this.state = 90;
                return;
            }
            case 90: {
                this.cameraVel = 0;
                this.allocShots(10);
                this.allocPools(10, 10, 20);
                this.renderer.allocSparks(10);
                this.laneSlots = new int[2][2];
                this.laneData = new int[2][9];
                this.state = 91;
                return;
            }
            case 91: {
                // Loads one sound per call until `finished` is set.
                if (this.finished) {
                    this.state = 95;
                }
                else {
                    this.loadNextSound();
                }
                return;
            }
            case 95: {
                this.state = 99;
                return;
            }
            case 99: {
                // Waits until at least one second after `game.startTime`; state 100 has no case.
                if (this.game.startTime + 1000L < System.currentTimeMillis()) {
                    this.state = 100;
                }
                break;
            }
        }
    }

    public final void unload(final boolean keepShared) {
        // Any exception during unloading is swallowed by the outer catch, so the later releases in
        // the block are skipped after a failure.
        try {
            if (!keepShared) {
                this.renderer.unloadSprite(10);
                this.renderer.unloadSprite(0);
                this.renderer.unloadSprite(3);
                this.renderer.unloadSprite(7);
            }
            this.renderer.unloadSprite(8);
            this.renderer.unloadSprite(1);
            this.clearPools();
            this.clearEntities();
            this.timeline = null;
            this.spawnLanes = null;
            this.laneSlots = null;
            this.laneData = null;
            this.renderer.release();
            this.renderer.freeBursts();
            this.renderer.freeSparks();
            try {
                this.unloadSounds();
            }
            catch (Exception ex) {
                System.out.println("Error in unloadSounds()" + ex);
            }
        }
        catch (Exception ex2) {}
    }

    public final void checkPhase(final long delta) {
        switch (this.stage) {
            case 0: {
                // Stage 0 ends after 26000 ms of unpaused level time.
                if (this.time > 26000) {
                    ++this.stage;
                    break;
                }
                // Enters the phase sequence once, after 5000 ms or once ship[10] drops below 100
                // or lives fall below 6. Setting `autoPlay` stops it from firing again.
                if (this.player.effectsEnabled && !this.paused && this.pendingEvent == -1 && !this.player.autoPlay && (this.time > 5000 || this.ship[10] < 100 || this.lives < 6)) {
                    this.phase = 1;
                    this.player.autoPlay = true;
                    this.restartLevelMusic();
                    this.game.reset();
                    break;
                }
                break;
            }
            case 1: {
                if (this.countFreeEnemies() == this.enemies.length) {
                    ++this.stage;
                    break;
                }
                break;
            }
            case 2: {
                // Waits until the target exists and no slot is active any more.
                if (this.targetIndex != -1 && this.countActiveSlots() == 0) {
                    this.phase = 1;
                    if (!this.player.autoPlay) {
                        this.restartLevelMusic();
                        // When the phase was not entered earlier, it is driven to completion here
                        // by calling `updatePhase` until `phase` leaves 1. Then `phase` is set to
                        // 1 again.
                        while (this.phase == 1) {
                            this.updatePhase(delta);
                        }
                        this.phase = 1;
                        this.player.autoPlay = true;
                    }
                    this.resetLevel();
                    this.queueSound(2, false);
                    this.game.reset();
                    ++this.stage;
                    break;
                }
                break;
            }
        }
    }

    public final void runPhase(final long delta) {
        // Stage 0 falls through into stage 1, so the timed spawns run in both stages.
        switch (this.stage) {
            case 0: {
                this.spawnEnemy();
                this.spawnWave(true, false);
            }
            // falls through
            case 1: {
                this.runTimedSpawn(5500, true, 0, 0);
                this.updateSpawns();
                break;
            }
            case 2: {
                this.spawnTarget();
                break;
            }
            case 3: {
                if (this.clearTime == -1) {
                    this.clearTime = this.time;
                    break;
                }
                break;
            }
        }
        // Runs after the stage work, so a stage change takes effect on the next frame.
        this.checkPhase(delta);
    }

    /**
     * Creates at most one enemy per interval in the first free row. The interval is 600 or 800 ms
     * while `time` is below `startOffset` plus timeline[0] (0 after the division), and 600, 750 or
     * 900 ms afterwards.
     */
    public final void spawnEnemy() {
        // `nextSpawnTime` is advanced before the free-row check, so a full table skips that spawn
        // and waits for the next interval.
        if (this.nextSpawnTime < this.time) {
            if (this.time < this.startOffset + this.timeline[0]) {
                this.nextSpawnTime = (Math.abs(this.random.nextInt() % 2) + 3) * 200 + this.time;
            }
            else {
                this.nextSpawnTime = (Math.abs(this.random.nextInt() % 3) + 4) * 150 + this.time;
            }
            Math.abs(this.random.nextInt() % 3);
            final int slotIndex;
            if ((slotIndex = this.findFreeEnemy()) == -1) {
                return;
            }
            (this.currentRow = this.enemies[slotIndex])[2] = 1;
            // Field 3 is a multiple of 10 from 10 to 160.
            this.currentRow[3] = Math.abs(this.random.nextInt() % 16) * 10 + 10;
            this.currentRow[4] = -5;
            this.currentRow[1] = 3;
            this.currentRow[24] = -1;
            this.currentRow[5] = 0;
            this.currentRow[6] = -8;
            this.currentRow[7] = 4;
            // Fields 9 and 8 are copied from columns 0 and 4 of the `GameData.unitStats` row for
            // type 3.
            this.currentRow[9] = GameData.unitStats[this.currentRow[1]][0];
            this.currentRow[12] = 0;
            this.currentRow[10] = 0;
            this.currentRow[17] = -1;
            this.currentRow[8] = GameData.unitStats[this.currentRow[1]][4];
            this.currentRow[26] = -1;
            this.currentRow[22] = 2;
            this.currentRow[28] = 0;
        }
    }

    /**
     * The first call creates the target row and links it to one slot; each later call releases the
     * missile links.
     */
    final void spawnTarget() {
        if (this.targetIndex == -1) {
            this.initSlots(1);
            this.targetIndex = this.fireMissile(14, 88, -20, -1, true, 4, 4);
            this.linkSlot(this.targetIndex, 1, -1, -1, -1);
        }
        else {
            this.releaseMissileLinks();
        }
    }
}
