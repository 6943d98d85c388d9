/**
 * Runs one scrolling level as a numbered stage machine driven by the accumulated `time`. `update`
 * steps the shared subsystems each frame and calls `runPhase`. `runPhase` first lets `checkPhase`
 * advance `stage`, then performs that stage's camera, spawning and enemy work. `runLoadStep`
 * builds the level over many calls, one resource step per call, and `unload` releases it again.
 * Two spawners driven by time tables, a set of screen-shake windows and a single tracked target
 * share state through this class's fields and the inherited `enemies` rows.
 */
public final class LevelOneScene extends GameLevel {

    /**
     * Assigned 26000 and 65000 in load step 0; both are still 0 while the constructor runs.
     */
    private int introTime, finalTime;
    /**
     * Paired tables: when `time` reaches spawnTimes[i], the spawner moves to index i+1 and spawns
     * every spawnDelays[i+1] ms, or goes idle when that delay is -1.
     */
    private int[] spawnTimes;
    private int[] spawnDelays;
    private int spawnIndex;
    /**
     * -1 means idle, so any other value counts down by the frame delta.
     */
    private int spawnCountdown;
    private int[] altSpawnTimes;
    private int[] altSpawnDelays;
    private int altSpawnIndex;
    private int altSpawnCountdown;
    /**
     * Shake windows: window i starts at updateSpeedTimes[i] and lasts updateSpeedDurations[i] ms.
     */
    private int[] updateSpeedTimes;
    private int[] updateSpeedDurations;
    private int speedIndex;
    /**
     * Index into `enemies` of the row created by `trackTarget`; -1 until that row exists.
     */
    private int targetIndex;

    public LevelOneScene() {
        // `finalTime` is still 0 here, but the guard in `spawnSprite` stops at the last index, so
        // only the last delay (600) is ever used, never the last time.
        this.spawnTimes = new int[]{8000, 12000, 15000, 18000, 20000, 23000, this.finalTime};
        this.spawnDelays = new int[]{-1, 400, 700, 500, -1, 200, 600};
        this.spawnIndex = 0;
        this.spawnCountdown = -1;
        this.altSpawnTimes = new int[]{4000, 8000, 13000, 18000, 20000, 23000, this.introTime};
        this.altSpawnDelays = new int[]{-1, 1000, -1, 800, -1, 700, -1};
        this.altSpawnIndex = 0;
        this.altSpawnCountdown = -1;
        // The third start is overwritten with 26000 in load step 0, because `introTime` is still 0
        // at this point.
        this.updateSpeedTimes = new int[]{7500, 18000, this.introTime};
        this.updateSpeedDurations = new int[]{3000, 5000, 3000};
        this.speedIndex = 0;
    }

    public final void update(long delta) {
        this.updatePlayer(delta);
        this.time += delta;
        int lane;
        // During stage 0 an active ship whose lane is 2 or less, or 13 or more, loses its
        // horizontal velocity ship[5].
        if (this.stage == 0 && this.shipActive && ((lane = this.scaleCoord(this.ship[3], this.ship[5])) <= 2 || lane >= 13)) {
            this.ship[5] = 0;
        }
        // With no active ship in the first two stages, the scroll offset is still pulled back
        // toward 40.
        if (!this.shipActive && (this.stage == 0 || this.stage == 1)) {
            this.adjustScroll();
        }
        if (this.phaseActive) {
            this.updatePhase(delta);
        }
        if (this.phase == 1) {
            this.updatePhase(delta);
        }
        this.updateShip(delta);
        this.updateEntities(delta, false);
        this.updateBursts();
        this.updateDebris(delta);
        this.runPhase(delta);
        this.renderer.update(delta);
        this.renderer.tick(delta);
        this.updateWorld(delta, true);
        this.updateTorpedoes(delta);
        this.updateEnemies(delta);
        this.checkCollisions();
        this.playQueuedSound();
        this.updateGameOver(delta);
    }

    public final boolean isLayerDrawn(int layer) {
        // Layer 4 is the only layer this level draws, and it is hidden during stage 3.
        if (layer == 4 && this.stage != 3) {
            return true;
        }
        return false;
    }

    /**
     * Each call performs one step and moves `state` to the next case label. State 100 has no case,
     * so once it is reached further calls do nothing.
     */
    public final void runLoadStep(final boolean keepShared) throws Exception {
        switch (this.state) {
            case 0: {
                this.introTime = 26000;
                this.finalTime = 65000;
                // Patches the shake table now that `introTime` has its value, so the third shake
                // window begins at 26000.
                this.updateSpeedTimes[2] = this.introTime;
                this.targetIndex = -1;
                this.startLevel();
                this.setControls(true, true, true, false);
                this.renderer.phase = 1;
                this.renderer.resetPending = false;
                this.renderer.particleCount = 40;
                this.state = 20;
                return;
            }
            case 20: {
                this.renderer.loadFrames(this.levelIndex);
                this.spawnDone = false;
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
                // With keepShared the steps that load sprites 0, 2, 3, 7 and 10 are skipped, and
                // loading jumps straight to 70.
                if (keepShared) {
                    this.state = 70;
                }
                else {
                    this.renderer.loadSprite(0);
                    this.state = 61;
                }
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
                this.renderer.loadSprite(7);
                this.state = 64;
                return;
            }
            case 64: {
                this.renderer.loadSprite(10);
                this.state = 70;
                return;
            }
            case 70: {
                this.renderer.setViewPosition(40, 0);
                this.scrollOffset = 40;
                this.enemyAi.setGame(this);
                // Only `timeline[2]` depends on `introTime`, which step 0 has already set by the
                // time this runs.
                this.timeline = new int[]{2000, 14000, this.introTime, 30000, 35000, 40000, 45000, 50000, 55000};
                // `nextInt() % 2` is -1, 0 or 1, so the fourth lane is 2 to 4, the seventh is 7 to
                // 9 and the eighth is 10 to 12.
                this.spawnLanes = new int[]{2, 2, 17, 3 + this.random.nextInt() % 2, 5, 17, 8 + this.random.nextInt() % 2, 11 + this.random.nextInt() % 2, 9};
                this.state = 80;
                return;
            }
            case 80: {
                this.renderer.loadSprite(5);
                this.state = 81;
                return;
            }
            case 81: {
                this.renderer.loadSprite(9);
                this.state = 85;
                return;
            }
            case 85: {
                this.state = 90;
                return;
            }
            case 90: {
                this.allocShots(10);
                this.allocEffects(40);
                this.allocPools(10, 10, 20);
                this.renderer.allocBursts(10);
                this.renderer.allocSparks(10);
                this.laneSlots = new int[2][2];
                this.laneData = new int[2][9];
                this.cameraVel = 0;
                // The camera starts at -800. Stages 1 and 3 raise it by 100 per frame to -400, and
                // stage 2 lowers it back.
                this.cameraY = -800;
                this.state = 91;
                return;
            }
            case 91: {
                // Stays in this step and loads one sound per call until `finished` is set.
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
                // Holds loading here until at least one second has passed since `game.startTime`.
                if (this.game.startTime + 1000L < System.currentTimeMillis()) {
                    this.state = 100;
                }
                break;
            }
        }
    }

    public final void unload(final boolean keepShared) {
        // Sprite 9 and the pools are always released. With keepShared, sprites 10, 0, 3, 5 and 7
        // stay loaded for the next level.
        if (!keepShared) {
            this.renderer.unloadSprite(10);
            this.renderer.unloadSprite(0);
            this.renderer.unloadSprite(3);
            this.renderer.unloadSprite(5);
            this.renderer.unloadSprite(7);
        }
        this.renderer.unloadSprite(9);
        this.renderer.freeBursts();
        this.renderer.freeSparks();
        this.clearPools();
        this.clearEntities();
        this.renderer.release();
        this.timeline = null;
        this.spawnLanes = null;
        this.laneSlots = null;
        this.laneData = null;
        try {
            // A failure while unloading sounds is printed and swallowed, so the fields above are
            // already cleared either way.
            this.unloadSounds();
        }
        catch (Exception ex) {
            System.out.println("Err in unloadSounds()" + ex);
        }
    }

    public final void updatePlayer(final long delta) {
        this.game.update();
        this.sfxPending = false;
        // `soundDelay` is reset to 10 whenever sound is off or the current player is not running.
        if (!SoundManager.soundActive || !this.soundPlayer.isPlaying(this.soundIndex, this.soundLoop)) {
            this.soundDelay = 10;
        }
        // `shipActive` is recomputed every frame: it is false when ship[2] is 4 or 2. Input is
        // read only while the ship is active and the stage is not 2.
        if (this.shipActive = (this.ship[2] != 4 && this.ship[2] != 2)) {
            if (this.stage != 2) {
                this.handleInput(delta);
                this.handleFireKeys(delta);
            }
        }
    }

    /**
     * Pushes the player's ship around by lane, once per frame in stages 0 and 1. The edge lanes
     * throw the ship back hard and cost it 3 damage.
     */
    public final void steerHero() {
        final int lane;
        // Velocity ship[5] drifts by -1 in lanes 0 to 7 and by +1 from lane 8 up.
        final int drift = ((lane = this.scaleCoord(this.ship[3], 0)) <= 7) ? -1 : 1;
        this.ship[5] += drift;
        if (lane >= 10 || lane <= 5) {
            // From lane 10 up, or at lane 5 and below, the vertical position jitters by 3 up or
            // down at random.
            this.ship[4] += ((Math.abs(this.random.nextInt() % 2) == 0) ? -3 : 3);
        }
        if (lane >= 12 || lane <= 3) {
            // At lane 3 or below the velocity is set to +10, and from lane 12 up to -10. For
            // example, lane 3 first drifts by -1, is jittered, then gets +10.
            this.ship[5] = ((lane <= 3) ? 10 : -10);
        }
        if (lane >= 11 || lane <= 4) {
            // `nextInt() % n` may be negative, so each burst lands within n-1 pixels on either
            // side of the ship. This burst block also runs at lanes 4 and 11.
            this.renderer.spawnBurst(this.ship[3] + this.random.nextInt() % 8, this.ship[4] + this.random.nextInt() % 8);
            this.renderer.spawnBurst(this.ship[3] + this.random.nextInt() % 7, this.ship[4] + this.random.nextInt() % 7);
            this.renderer.spawnBurst(this.ship[3] + this.random.nextInt() % 6, this.ship[4] + this.random.nextInt() % 6);
            this.renderer.spawnBurst(this.ship[3] + this.random.nextInt() % 5, this.ship[4] + this.random.nextInt() % 5);
            this.renderer.spawnBurst(this.ship[3] + this.random.nextInt() % 4, this.ship[4] + this.random.nextInt() % 4);
            this.damageEntity(this.ship, 3);
        }
    }

    /**
     * Moves `stage` forward at most one step per call; it is called at the start of `runPhase`,
     * before that frame's stage work.
     */
    public final void checkPhase(final long delta) {
        switch (this.stage) {
            case 0: {
                // Stage 0 ends at `introTime` (26000).
                if (this.time >= this.introTime) {
                    ++this.stage;
                    return;
                }
                break;
            }
            case 1: {
                // Stage 1 lasts at least 3000 ms more (until 29000) and waits while paused or
                // while an event is pending. Leaving it restarts the music, sets `phase` to 1 and
                // re-arms the one-shot formation spawn.
                if (this.time >= this.introTime + 3000 && !this.paused && this.pendingEvent == -1) {
                    this.restartLevelMusic();
                    ++this.stage;
                    this.phase = 1;
                    this.spawnDone = false;
                    return;
                }
                break;
            }
            case 2: {
                // `runPhase` stage 2 sets `resetPending` on each frame it runs, so this advances
                // only on a frame where the flag has been cleared before this check.
                if (!this.renderer.resetPending) {
                    ++this.stage;
                    return;
                }
                break;
            }
            case 3: {
                this.phase = 0;
                // Stage 3 clears `phase` every frame and ends at `finalTime` (65000).
                if (this.time >= this.finalTime) {
                    ++this.stage;
                    return;
                }
                break;
            }
            case 4: {
                // Stage 4 waits until every enemy row is free.
                if (this.countFreeEnemies() == this.enemies.length) {
                    ++this.stage;
                    break;
                }
                break;
            }
            case 5: {
                // Entering stage 5 from stage 4 happens before `runPhase` runs, so `trackTarget`
                // sets `targetIndex` on that same frame, before this case first reads it.
                if (this.enemies[this.targetIndex][9] == 1) {
                    this.spawnShot(this.enemies[this.targetIndex][3], this.enemies[this.targetIndex][4], 18, 80, 5);
                    ++this.stage;
                    return;
                }
                break;
            }
            case 6: {
                // Advances once the target's x is within 20–156 and its y within 20–177, the box
                // that `trackTarget` nudges it toward.
                if (this.enemies[this.targetIndex][4] >= 20 && this.enemies[this.targetIndex][4] <= 177 && this.enemies[this.targetIndex][3] >= 20 && this.enemies[this.targetIndex][3] <= 156) {
                    ++this.stage;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Runs the work for the current stage after `checkPhase` has had a chance to advance it. Stage
     * 3 falls through into stage 4's timed spawns and enemy AI.
     */
    public final void runPhase(final long delta) {
        this.checkPhase(delta);
        switch (this.stage) {
            case 0: {
                if (this.shipActive) {
                    // During a shake window `shakeWorld` moves the scroll itself, so re-centring
                    // is skipped.
                    if (!this.shakeWorld()) {
                        this.adjustScroll();
                    }
                    this.steerHero();
                }
                this.spawnSprite(delta);
                this.spawnHazard(delta);
                this.spawnWave(true, false);
                // Enemies that the timed spawn left active at a negative x are moved on-screen.
                // They get a column from 5 to 9, y -10, a fresh 600 ms wander timer and field 12
                // cleared.
                if (this.runTimedSpawn(2000, true, 0, 0)) {
                    for (int i = 0; i < this.enemies.length; ++i) {
                        if (this.enemies[i][2] == 1 && this.enemies[i][3] < 0) {
                            // Example: nextInt()%3 = 0 gives column 7, so with scrollOffset 40 the
                            // x is 7*16-40 = 72.
                            this.enemies[i][3] = this.toScreenX(this.random.nextInt() % 3 + 7);
                            this.enemies[i][4] = -10;
                            this.enemies[i][18] = 600;
                            this.enemies[i][12] = 0;
                        }
                    }
                }
                this.moveSprites(delta);
                this.updateSpawns();
                return;
            }
            case 1: {
                if (this.cameraY < -400) {
                    this.cameraY += 100;
                }
                else {
                    this.cameraY = -400;
                }
                if (this.shipActive) {
                    if (!this.shakeWorld()) {
                        this.adjustScroll();
                    }
                    this.steerHero();
                }
                if (!this.spawnDone) {
                    // Spawns ten formations, in columns 4 to 13, only once; `spawnDone` is cleared
                    // again by `checkPhase` when stage 2 begins.
                    for (int i = 4; i <= 13; ++i) {
                        this.spawnFormation(3, 2, true, this.toScreenX(i), -20 + this.random.nextInt() % 5, true, 0, -1);
                    }
                    this.spawnDone = true;
                    return;
                }
                break;
            }
            case 2: {
                if (this.cameraY > -800) {
                    this.cameraY -= 100;
                }
                else {
                    this.cameraY = -800;
                }
                this.adjustScroll();
                // Set every frame of stage 2; `checkPhase` moves on to stage 3 only after it is
                // found cleared.
                this.renderer.resetPending = true;
                // Steers the ship toward x 87–89 by changing its velocity one step per frame.
                if (this.ship[3] > 89) {
                    --this.ship[5];
                }
                else if (this.ship[3] < 87) {
                    ++this.ship[5];
                }
                this.moveSprites(delta);
                return;
            }
            case 3: {
                if (this.cameraY < -400) {
                    this.cameraY += 100;
                }
                else {
                    this.cameraY = -400;
                }
                this.spawnSprite(delta);
                this.spawnWave(false, true);
            }
            // falls through
            case 4: {
                // Reached both from stage 3 and directly in stage 4, so both stages share the
                // timed spawns and AI advance.
                this.runTimedSpawn(3000, true, 0, 0);
                this.updateSpawns();
                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i][2] == 1) {
                        this.enemyAi.advance(this.enemies[i], i);
                    }
                }
                break;
            }
            case 5: {
                this.trackTarget();
                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i][2] == 1) {
                        this.enemyAi.advance(this.enemies[i], i);
                    }
                }
                break;
            }
            case 6: {
                this.trackTarget();
                return;
            }
            case 7: {
                this.trackTarget();
                // `clearTime` is recorded and sound 2 queued only on the first frame of stage 7,
                // while it is still -1.
                if (this.clearTime == -1) {
                    this.clearTime = this.time;
                    this.queueSound(2, false);
                }
                break;
            }
        }
    }

    /**
     * Runs the main enemy spawner from the spawnTimes/spawnDelays tables.
     */
    public final void spawnSprite(final long delta) {
        if (this.spawnCountdown != -1) {
            this.spawnCountdown -= delta;
            // A countdown that lands on -1 is moved past it, since -1 marks an idle spawner.
            if (this.spawnCountdown == -1) this.spawnCountdown = -2;
        }
        // Trace: at 8000 the index becomes 1 and the countdown 400, so the first spawn comes 400
        // ms later, then every 400 ms. At 18000 the delay is -1 and the spawner idles; from 23000
        // the index stays 6 with spawns every 600 ms.
        if (this.spawnIndex < this.spawnTimes.length - 1 && this.time >= this.spawnTimes[this.spawnIndex]) {
            this.spawnCountdown = this.spawnDelays[++this.spawnIndex];
            return;
        }
        // -1 is excluded so an idle spawner never fires, while -2 and lower values fire.
        if (this.spawnCountdown <= 0 && this.spawnCountdown != -1) {
            this.spawnCountdown = this.spawnDelays[this.spawnIndex];
            // Column 7 plus nextInt()%5 is 3 to 11. The type argument is 3 through stage 1 and 2
            // afterwards.
            this.spawnFormation(1, (this.stage <= 1) ? 3 : 2, true, this.toScreenX(this.random.nextInt() % 5 + 7), -20, this.stage == 0, 0, 8);
        }
    }

    /**
     * Same countdown scheme as `spawnSprite`, driven by the alt tables. Each spawn queues sound 1
     * before creating a type-10 formation at y 30.
     */
    public final void spawnHazard(final long delta) {
        if (this.altSpawnCountdown != -1) {
            this.altSpawnCountdown -= delta;
            if (this.altSpawnCountdown == -1) this.altSpawnCountdown = -2;
        }
        // Trace: active with 1000 ms gaps from 4000, idle from 8000, 800 ms from 13000, idle from
        // 18000, 700 ms from 20000, and idle for good from 23000.
        if (this.altSpawnIndex < this.altSpawnTimes.length - 1 && this.time >= this.altSpawnTimes[this.altSpawnIndex]) {
            this.altSpawnCountdown = this.altSpawnDelays[++this.altSpawnIndex];
            return;
        }
        if (this.altSpawnCountdown <= 0 && this.altSpawnCountdown != -1) {
            // With scrollOffset 40, column 12 gives x 152 and column 3 gives x 8, chosen with
            // equal odds.
            final int x = (Math.abs(this.random.nextInt() % 2) == 0) ? this.toScreenX(12) : this.toScreenX(3);
            this.queueSound(1, true);
            this.spawnFormation(1, 10, true, x, 30, false, 0, 0);
            this.altSpawnCountdown = this.altSpawnDelays[this.altSpawnIndex];
        }
    }

    /**
     * Moves active enemies only in stages 0–2. Stages 0 and 1 scroll them and let them wander,
     * while stage 2 only pulls their x back into 20–156.
     */
    public final void moveSprites(final long delta) {
        final int length = this.enemies.length;
        for (int i = 0; i < length; ++i) {
            final int[] element = this.enemies[i];
            if (element[2] == 1 && (this.stage == 0 || this.stage == 1)) {
                // Each frame subtracts the scroll step from x and viewHeight/2 plus 0 or 1 from y.
                element[3] -= this.scrollStepTimer;
                element[4] -= this.viewHeight / 2 + Math.abs(this.random.nextInt() % 2);
                // Every 600 ms new direction bits are chosen in [14] and [15]. Between changes the
                // velocities are rerolled to a magnitude of 1 or 2 with the sign given by those
                // bits.
                if (element[18] <= 0) {
                    element[18] = 600;
                    element[14] = Math.abs(this.random.nextInt() % 2);
                    element[15] = Math.abs(this.random.nextInt() % 2);
                }
                else {
                    element[18] -= delta;
                    final int step = Math.abs(this.random.nextInt() % 2) + 1;
                    element[5] = ((element[14] == 0) ? (-step) : step);
                    element[6] = ((element[15] == 0) ? (-step) : step);
                }
                // push back toward the middle when near an edge lane
                final int lane = this.scaleCoord(element[3], element[5]);
                // For example, lane 4 gives push +1, a flipped vertical speed of ±2, bursts and 3
                // damage; lane 3 also sets [5] to 8 and [14] to 1.
                final int push = (lane <= 5) ? 1 : ((lane >= 10) ? -1 : 0);
                if (push != 0) {
                    element[5] += push;
                    element[6] = ((element[6] > 0) ? -2 : 2);
                    if (lane >= 11 || lane <= 4) {
                        this.renderer.spawnBurst(element[3] + this.random.nextInt() % 8, element[4] + this.random.nextInt() % 8);
                        this.renderer.spawnBurst(element[3] + this.random.nextInt() % 7, element[4] + this.random.nextInt() % 7);
                        this.renderer.spawnBurst(element[3] + this.random.nextInt() % 6, element[4] + this.random.nextInt() % 6);
                        this.renderer.spawnBurst(element[3] + this.random.nextInt() % 5, element[4] + this.random.nextInt() % 5);
                        this.damageEntity(element, 3);
                        if (lane >= 12 || lane <= 3) {
                            element[5] = ((lane <= 3) ? 8 : -8);
                            element[14] = ((lane <= 3) ? 1 : 0);
                        }
                    }
                }
                else {
                    // `updateCooldown` runs only in the middle lanes 6 to 9, where no push
                    // applies.
                    this.enemyAi.updateCooldown(element, i);
                }
                // A row that reaches y 207 is given state 4.
                if (element[4] >= 207) {
                    element[2] = 4;
                }
            }
            else if (element[2] == 1 && this.stage == 2) {
                if (element[3] > 156) {
                    --element[3];
                }
                else if (element[3] < 20) {
                    ++element[3];
                }
            }
        }
    }

    /**
     * Converts a column to screen x as |column|*16 minus the scroll offset; column 7 with offset
     * 40 gives 72.
     */
    public final int toScreenX(final int column) {
        return (Math.abs(column) << 4) - this.scrollOffset;
    }

    /**
     * Returns true while `time` is inside the current shake window. It then flips `cameraVel`
     * between +200 and -200 and moves the ship and scroll by ±2 each call, so the view wobbles.
     */
    public final boolean shakeWorld() {
        if (this.speedIndex < this.updateSpeedTimes.length && this.time >= this.updateSpeedTimes[this.speedIndex]) {
            this.cameraVel = ((this.cameraVel > 0) ? -200 : 200);
            this.ship[3] += this.cameraVel / 100;
            this.scrollOffset += this.cameraVel / 100;
            // The window ends once `time` passes start plus duration; that call still shakes once
            // before moving to the next window. After the last window it always returns false.
            if (this.time >= this.updateSpeedTimes[this.speedIndex] + this.updateSpeedDurations[this.speedIndex]) {
                ++this.speedIndex;
            }
            return true;
        }
        return false;
    }

    /**
     * Moves `scrollOffset` one pixel per call toward 40 and zeroes `cameraVel` once it gets there.
     */
    public final void adjustScroll() {
        if (this.scrollOffset != 40) {
            this.cameraVel = ((this.scrollOffset > 40) ? -100 : 100);
            this.scrollOffset += this.cameraVel / 100;
        }
        else {
            this.cameraVel = 0;
        }
    }

    /**
     * On the first call it creates the target through `fireMissile` and links it to one slot. On
     * later calls, while the target row's field 9 is 1, it adds four bursts and nudges the target
     * into the x 20–156, y 20–177 box; otherwise it releases the missile links.
     */
    public final void trackTarget() {
        if (this.targetIndex == -1) {
            this.initSlots(1);
            this.targetIndex = this.fireMissile(15, 88, -20, -1, false, 4, 4);
            this.linkSlot(this.targetIndex, 1, -1, -1, -1);
            return;
        }
        if (this.enemies[this.targetIndex][9] == 1) {
            this.renderer.spawnBurst(this.enemies[this.targetIndex][3] + this.random.nextInt() % 8, this.enemies[this.targetIndex][4] + this.random.nextInt() % 8);
            this.renderer.spawnBurst(this.enemies[this.targetIndex][3] + this.random.nextInt() % 8, this.enemies[this.targetIndex][4] + this.random.nextInt() % 8);
            this.renderer.spawnBurst(this.enemies[this.targetIndex][3] + this.random.nextInt() % 7, this.enemies[this.targetIndex][4] + this.random.nextInt() % 7);
            this.renderer.spawnBurst(this.enemies[this.targetIndex][3] + this.random.nextInt() % 7, this.enemies[this.targetIndex][4] + this.random.nextInt() % 7);
            if (this.enemies[this.targetIndex][4] <= 20 || this.enemies[this.targetIndex][4] >= 177) {
                // Moves one pixel per frame, so a target far outside the box takes several frames
                // before `checkPhase` stage 6 sees it inside.
                this.enemies[this.targetIndex][4] += ((this.enemies[this.targetIndex][4] <= 20) ? 1 : -1);
            }
            if (this.enemies[this.targetIndex][3] <= 20 || this.enemies[this.targetIndex][3] >= 156) {
                this.enemies[this.targetIndex][3] += ((this.enemies[this.targetIndex][3] <= 20) ? 1 : -1);
            }
        }
        else {
            this.releaseMissileLinks();
        }
    }
}
