/**
 * Runs one level as a per-frame state machine. loadStep is called repeatedly, doing one loading
 * step per call until loadState reaches 100. After that, update advances the level each frame and
 * unload releases what loading acquired. The level is a sequence of stages selected by stageIndex.
 * For each stage, setupStage writes a schedule into stageStarts (absolute times) and stageKinds
 * (spawn pattern per segment), which updateStage, the spawn methods and advanceStage read through
 * the shared segmentIndex, segmentTime and time counters. Setting phase to 1 in the final stage
 * switches update to its short end-of-game branch.
 */
public final class GameScene extends GameLevel {

	/**
	 * Sizes stageStarts and stageKinds, and bounds segmentIndex in nextSegment; chainPositions and
	 * setPositions always write indices 0 to 9, so this must stay at least 10.
	 */
	private int segmentCount = 10;    // number of segments per stage
	/**
	 * Counts updateStage calls, not delta, and is reset to 0 by nextSegment and setupStage;
	 * scripted patterns key on exact values such as 0, 4, 8.
	 */
	private int segmentTime = 0;    // frames since the current segment started
	/**
	 * Frames since the last left-edge side spawn; the spawners require it to pass 4, 6, 8 or 20
	 * before spawning on that side again and set it back to 0 when they do.
	 */
	private int leftSpawnTimer = 0;
	private int rightSpawnTimer = 0;
	/**
	 * -1 marks the ending sprite as not yet created, so stage 7 runs its one-time ending setup
	 * only once.
	 */
	private int spriteId = -1;
	/**
	 * Starts at -1, so stage 5 drops obstacles on its first frame whenever time is non-negative.
	 */
	private int nextSpawnTime = -1;

	/*
	 * Advances the level by one frame.
	 */
	public final void update(long delta) {
		// Once phase is 1, time stops advancing and only the background scroll and boss updates
		// run.
		if (phase == 1) { // End-of-game sequence
			renderer.setScroll(0, 0);
			renderer.scrollBackground(delta);
			updateBoss(delta);
			return;
		} else {
			// Stage schedules in stageStarts are absolute values of this accumulator, so delta
			// must use the same unit as the offsets in setupStage.
			time = (int)(time + delta);

			updateTimers(delta);
			// tracking is cleared in stage 5, which hands the ship over to updateAutopilot.
			if (tracking) {
				updateCharacter(delta);
			} else {
				updateAutopilot(delta);
			}
			// Collisions are tested after player shots move but before enemies and their shots
			// move this frame.
			updateShots(delta, true);
			checkCollisions();
			updateEnemies(delta);
			updateEnemyShots(delta, false);
			updateStage(delta);
			updateItems(delta);
			// Only enemy slots whose element 2 equals 1 get an AI step; applyScroll uses the same
			// test.
			int idx = 0;
			while (idx < enemies.length) {
				if (enemies[idx][2] == 1) {
					enemyAi.updateEnemy(enemies[idx], idx);
				}
				idx++;
			}
			if (bossReady) {
				updateBoss(delta);
			}
			applyScroll();
			updateExplosions(delta);
			renderer.updateParticles(delta);
			renderer.updateFlashes(delta);
			removeDeadObjects();
			updateHud();
			updateSound(delta);
			return;
		}
	}

	/**
	 * Never consumes an event.
	 */
	public final boolean handleEvent(int event) {
		return false;
	}

	/**
	 * Each call performs exactly one step and moves loadState on, so the caller must keep calling
	 * until loadState becomes 100. With keepShared true, state 30 jumps to 40 and skips image sets
	 * 0, 2, 3, 7 and 10, matching what unload keeps. State 91 stays put, calling loadSounds again
	 * on each call until finished is true. State 95 waits until more than 1000 ms have passed
	 * since game.startTime.
	 */
	public final void loadStep(boolean keepShared) throws  Exception {
		switch (loadState) {
		case 0: {
			// Allocates the schedule arrays that setupStage, spawnObjects and advanceStage index
			// into, so this step must run before any update.
			resetLevel();
			stageStarts = new int[segmentCount];
			stageKinds = new int[segmentCount];
			segmentTime = 0;
			loadState = 10;
			leftSpawnTimer = 0;
			rightSpawnTimer = 0;
			tracking = true;
			targetBuf = new int[2][2];
			bulletBuf = new int[2][9];
			resetObjects(true, true, true, false);
			renderer.initParticles(10);
			break;
		}
		case 10: {
			renderer.loadTiles(levelIndex);
			loadState = 11;
			break;
		}
		case 11: {
			renderer.loadMap(levelIndex);
			loadState = 20;
			break;
		}
		case 20: {
			renderer.loadCommon();
			loadState = 30;
			break;
		}
		case 30: {
			if (!keepShared) {
				renderer.loadImageSet(0);
				loadState = 31;
				break;
			} else {
				loadState = 40;
				break;
			}
		}
		case 31: {
			renderer.loadImageSet(2);
			loadState = 32;
			break;
		}
		case 32: {
			renderer.loadImageSet(3);
			loadState = 33;
			break;
		}
		case 33: {
			renderer.loadImageSet(7);
			loadState = 34;
			break;
		}
		case 34: {
			renderer.loadImageSet(10);
			loadState = 40;
			break;
		}
		case 40: {
			renderer.loadImageSet(5);
			loadState = 41;
			break;
		}
		case 41: {
			renderer.loadImageSet(6);
			loadState = 50;
			break;
		}
		case 50: {
			loadState = 60;
			break;
		}
		case 60: {
			createEnemies(10);
			createShots(24);
			createPlayer();
			loadState = 70;
			break;
		}
		case 70: {
			createPools(10, 10, 20);
			renderer.createParticles(10);
			loadState = 80;
			break;
		}
		case 80: {
			enemyAi.attach(this);
			loadState = 91;
			break;
		}
		case 91: {
			if (finished) {
				loadState = 95;
				break;
			} else {
				loadSounds();
				break;
			}
		}
		case 95: {
			if (game.startTime + 1000 < System.currentTimeMillis()) {
				loadState = 100;
				break;
			}
		}
		}
	}

	/**
	 * Mirrors loadStep: image sets 0, 2, 3, 7 and 10 are released only when keepShared is false,
	 * while 5 and 6 are always released.
	 */
	public final void unload(boolean keepShared) {
		if (!keepShared) {
			renderer.unloadImageSet(0);
			renderer.unloadImageSet(2);
			renderer.unloadImageSet(3);
			renderer.unloadImageSet(10);
			renderer.unloadImageSet(7);
		}
		renderer.unloadImageSet(5);
		renderer.unloadImageSet(6);
		clearShots();
		clearEnemies();
		stageStarts = null;
		stageKinds = null;
		targetBuf = null;
		bulletBuf = null;
		renderer.releaseParticles();
		renderer.unloadMap();
		renderer.unloadCommon();
		// A sound-unload failure is printed instead of thrown, so the rest of the level's
		// resources are still released.
		try {
			unloadSounds();
		} catch (Exception ex) {
			System.out.println("Err in unloadSounds()" + ex);
		}
	}

	/**
	 * Counters here drop by one per call regardless of delta. Element 2 of ship selects the
	 * handling: value 2 defers to updateShipDeath and returns. Value 5 counts element 13 down and
	 * becomes 1 at zero, and value 0 becomes 1 with elements 9 and 10 set to 100.
	 */
	public final void updateCharacter(long delta) {
		if (flashTimer > 0) {
			flashTimer--;
		}
		if (cooldown > 0) {
			cooldown--;
		}
		if (ship[2] == 2) {
			updateShipDeath(ship);
			return;
		}
		if (ship[2] == 5) {
			ship[13]--;
			if (ship[13] <= 0) {
				ship[2] = 1;
			}
		} else if (ship[2] == 0) {
			ship[2] = 1;
			ship[9] = 100;
			ship[10] = 100;
		}
		// Once waitTimer reaches 0, element 10 regains 3 per frame up to 100, e.g. 95, 98, 100.
		if (ship[2] == 1) {
			waitTimer--;
			if (waitTimer <= 0) {
				waitTimer = 0;
				ship[10] = Math.min(ship[10] + 3, 100);
			}
		}
		// Java's % keeps the dividend's sign, so each spark offset can fall on either side of the
		// ship, e.g. -7 to 7 for the first pair.
		if (ship[9] < 50 && ship[2] != 4 && ship[2] != 2) {
			// Draw sparks
			renderer.addSpark(ship[3] + random.nextInt() % 8, ship[4] + random.nextInt() % 8); 
			renderer.addSpark(ship[3] + random.nextInt() % 7, ship[4] + random.nextInt() % 7);
			renderer.addSpark(ship[3] + random.nextInt() % 6, ship[4] + random.nextInt() % 6);
			renderer.addSpark(ship[3] + random.nextInt() % 5, ship[4] + random.nextInt() % 5);
			renderer.addSpark(ship[3] + random.nextInt() % 4, ship[4] + random.nextInt() % 4);
		}
		// Refills by 5 per frame and caps at 40, so an empty value is full after 8 frames.
		energy += 5;
		if (energy > 40) {
			energy = 40;
		}
		// driftX beyond +300 gives 2, beyond -300 gives 0, anything in between gives 1.
		if (driftX > 300) {
			ship[12] = 2;
		} else if (driftX < -300) {
			ship[12] = 0;
		} else {
			ship[12] = 1;
		}
		// All three branches produce 88 + targetDeltaX + ship[5], e.g. 88 + 10 + 3 = 101.
		if (targetDeltaX > 0) {
			ship[3] = 88 + targetDeltaX + ship[5];
		} else if (targetDeltaX < 0) {
			ship[3] = 88 + targetDeltaX + ship[5];
		} else {
			ship[3] = 88 + ship[5];
		}
		if (targetDeltaY > -200) {
			ship[4] = 165 + targetDeltaY + ship[6];
		} else if (targetDeltaY < -200) {
			ship[4] = 165 - targetDeltaY + ship[6];
		} else {
			ship[4] = 165 + ship[6];
		}
		// Offsets in elements 5 and 6 decay by one per frame toward 0, so an offset of 5 is gone
		// after 5 frames.
		if (ship[5] > 0) {
			ship[5]--;
		} else if (ship[5] < 0) {
			ship[5]++;
		}
		if (ship[6] > 0) {
			ship[6]--;
		} else if (ship[6] < 0) {
			ship[6]++;
		}
		// Moves driftX 30 toward zero without overshooting: 70, 40, 10, 0.
		if (driftX > 0) {
			driftX = Math.max(0, driftX - 30);
		} else if (driftX < 0) {
			driftX = Math.min(0, driftX + 30);
		}
		// Pulls driftY 20 per frame toward -200 from either side and clamps there, e.g. -150,
		// -170, -190, -200.
		if (driftY < -200) {
			driftY = Math.min(-200, driftY + 20);
			return;
		}
		if (driftY > -200) {
			driftY = Math.max(-200, driftY - 20);
		}
		return;
	}

	/**
	 * Does nothing, timers included, while paused is nonzero. Stage 1 has no case, so only the
	 * timers and advanceStage run for it.
	 */
	private final void updateStage(long delta) {
		if (paused == 0) {
			switch (stageIndex) {
			case 2:
				spawnObjects((int)delta);
				break;
			case 3:
				spawnBackground((int)delta);
				break;
			case 4:
				spawnObjects((int)delta);
				break;
			case 5:
				// Stage 5 pins the drift values, so side spawns keyed on driftX stay quiet.
				tracking = false;
				driftX = 0;
				driftY = -200;
				if (time > nextSpawnTime) {
					// offset can be negative; an odd offset adds a mirrored obstacle at 88 -
					// offset. The next drop comes 1500 + (r % 50) * 10 later, i.e. between 1010
					// and 1990, e.g. 1620 for a remainder of 12.
					int offset = random.nextInt() % 78;
					spawnObstacle(88 + offset, -5, 0, 3);
					if ((offset & 1) == 1) {
						spawnObstacle(88 - offset, -5, 0, 3);
					}
					nextSpawnTime = time + 1500 + random.nextInt() % 50 * 10;
				}
				setPlayerMode(true, false);
				startTransition(1000, true, 0, 0);
				break;
			case 6:
				runBoss();
				startTransition(2000, true, 0, 0);
				break;
			case 7:
				updateEnding();
				// Setting phase to 1 sends later update calls down the phase 1 branch while phase
				// stays 1, so this block and the check below run in the same frame.
				if (spriteId == -1) {
					setEndMode(1);
					spriteId = createSprite(14, 88, -20, -1, true, 4, 4);
					setSpriteMotion(spriteId, 1, -1, -1, -1);
					phase = 1;
					clearLevel();
					game.onGameComplete();
				}
				// bossStart == -1 marks the time as unrecorded, so the message is shown only once.
				if (countActive() == 0 && bossStart == -1) {
					bossStart = time;
					showMessage(2, false);
				}
				break;
			}
			leftSpawnTimer++;
			rightSpawnTimer++;
			segmentTime++;
			if (stageIndex != 7) {
				advanceStage();
			}
			return;
		}
	}

	/**
	 * A segment lasts until time passes its stageStarts entry, because isStageTriggered moves on
	 * only then. For stage 2 with now = 10000, segments end at 10100, 10600, 11100, 12100, 12200,
	 * 15200, 15700, 17200 and 19200, and the trailing -1 ends the stage. Entries after the first
	 * -1 are never read, since nextSegment stops there.
	 */
	private final void setupStage() {
		segmentIndex = 0;
		segmentTime = 0;
		int now = time;
		switch (stageIndex) {
		case 1:
			chainPositions(stageStarts, now, -1, 500, 500, 500, 2000, -1, -1, -1, -1, -1);
			setPositions(stageKinds, -1, 1, 2, 2, -1, -1, -1, -1, -1, -1);
			break;
		case 2:
			chainPositions(stageStarts, now, 100, 500, 500, 1000, 100, 3000, 500, 1500, 2000, -1);
			setPositions(stageKinds, 0, 1, 30, 0, 0, 20, 0, 20, 0, 0);
			break;
		case 3:
			chainPositions(stageStarts, now, 800, 1000, 800, 800, -1, 500, 2000, -1, -1, -1);
			setPositions(stageKinds, 1, 10, 0, 1, 0, 10, 0, 0, 0, 0);
			break;
		case 4:
			chainPositions(stageStarts, now, 200, 1000, 6000, 200, 3500, 800, 600, 400, -1, -1);
			setPositions(stageKinds, 0, 9, 10, 0, 10, 30, 30, 30, 0, 0);
			break;
		case 5:
			chainPositions(stageStarts, now, 2000, 6000, 12000, -1, -1, -1, -1, -1, -1, -1);
			setPositions(stageKinds, 6, 7, 9, 0, 0, 0, 0, 0, 0, 0);
			break;
		case 6:
			chainPositions(stageStarts, now, 3000, -1, -1, -1, -1, -1, -1, -1, -1, -1);
			setPositions(stageKinds, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			break;
		case 7:
			chainPositions(stageStarts, now, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1);
			setPositions(stageKinds, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			break;
		}
	}

	/**
	 * Builds cumulative times: the first value is offset from origin and each later one from the
	 * previous entry; -1 is stored unchanged.
	 */
	private final void chainPositions(int[] positions, int origin, int v0, int v1, int v2, int v3, int v4, int v5, int v6, int v7, int v8, int v9) {
		positions[0] = (v0 == -1 ? v0 : origin + v0);
		positions[1] = (v1 == -1 ? v1 : positions[0] + v1);
		positions[2] = (v2 == -1 ? v2 : positions[1] + v2);
		positions[3] = (v3 == -1 ? v3 : positions[2] + v3);
		positions[4] = (v4 == -1 ? v4 : positions[3] + v4);
		positions[5] = (v5 == -1 ? v5 : positions[4] + v5);
		positions[6] = (v6 == -1 ? v6 : positions[5] + v6);
		positions[7] = (v7 == -1 ? v7 : positions[6] + v7);
		positions[8] = (v8 == -1 ? v8 : positions[7] + v8);
		positions[9] = (v9 == -1 ? v9 : positions[8] + v9);
	}

	private final void setPositions(int[] positions, int v0, int v1, int v2, int v3, int v4, int v5, int v6, int v7, int v8, int v9) {
		positions[0] = v0;
		positions[1] = v1;
		positions[2] = v2;
		positions[3] = v3;
		positions[4] = v4;
		positions[5] = v5;
		positions[6] = v6;
		positions[7] = v7;
		positions[8] = v8;
		positions[9] = v9;
	}

	/**
	 * The pattern comes from stageKinds[segmentIndex]. Cases may set sideSpawnCount and
	 * sideSpawnThreshold for the shared edge-spawn block at the end.
	 */
	private final void spawnObjects(int delta) {
		int sideSpawnCount = 0, sideSpawnThreshold = 0, spread;
		switch (stageKinds[segmentIndex]) {
		case 0:
			int divisor;
			// A roll of 1 out of 0 to 7 spawns one enemy, about one frame in eight.
			if ((divisor = Math.abs(random.nextInt()) % 8) != 1) {
			} else {
				spawnEnemies(1, 3, false, 0, 0, false, 0, 0);
			}
			// Side spawns need both edge timers past 6 frames, and then spawn 0 to 2 enemies.
			if (leftSpawnTimer > 6 && rightSpawnTimer > 6) {
				sideSpawnCount = Math.abs(random.nextInt()) % 3;
				sideSpawnThreshold = 0;
			}
			break;
		case 1:
			int roll;
			if((roll = Math.abs(random.nextInt()) % 8) == 0) {
				spawnEnemies(2, 3, false, 0, 0, false, 0, 0);
			}
			if(leftSpawnTimer > 4 && rightSpawnTimer > 4) {
				sideSpawnCount = Math.abs(random.nextInt()) % 3;
				sideSpawnThreshold = 0;
			}
			break;
		case 9:
			if ((divisor = Math.abs(random.nextInt()) % 8) != 1) {
			} else {
				spawnEnemies(1, 3, false, 0, 0, true, 0, 4);
			}
			if (leftSpawnTimer > 8 && rightSpawnTimer > 8) {
				sideSpawnCount = Math.abs(random.nextInt()) % 3;
				sideSpawnThreshold = 0;
			}
			break;
		case 10:
			// Fires every 5 frames on difficulty 0 and every 4 otherwise. With divisor 4 at
			// segmentTime 12, wave is 3, the table index is 24 and the pair sits 90 either side of
			// centerX. At 40, wave is 10, the index wraps to 8 and the spacing floors at 50.
			divisor = player.difficulty == 0 ? 5 : 4;
			if (segmentTime % divisor == 0) {
				int wave;
				int angleIndex = (wave = segmentTime / divisor) * 8 % 72;
				int centerX = 88 + (GameData.table[angleIndex] >> 1);
				int max = Math.max((12 - wave) * 10, 50);
				spawnEnemies(1, 20, true, centerX - max, -10, true, 0, player.difficulty == 0 ? 6 : 7);
				spawnEnemies(1, 20, true, centerX + max, -10, true, 0, player.difficulty == 0 ? 6 : 7);
			}
			break;
		case 20:
			switch (segmentTime) {
				case 0:
					spawnEnemies(2, 20, true, 88, -10, true, 0, 3);
					break;
				case 4:
					spawnEnemies(3, 20, true, 88, -10, true, 0, 3);
					break;
				case 8:
					spawnEnemies(2, 20, true, 88, -10, true, 0, 3);
					break;
				case 12:
					spawnEnemies(1, 20, true, 88, -10, true, 0, 3);
					break;
				case 16:
					spawnEnemies(2, 20, true, 138, -10, true, 0, 4);
					break;
				case 20:
					spawnEnemies(2, 20, true, 138, -10, true, 0, 4);
					break;
				case 24:
					spawnEnemies(3, 20, true, 138, -10, true, 0, 4);
					break;
				case 28:
					spawnEnemies(2, 20, true, 138, -10, true, 0, 4);
					break;
				case 40:
					spawnEnemies(2, 20, true, 28, -10, true, 0, 4);
					break;
				case 44:
					spawnEnemies(2, 20, true, 28, -10, true, 0, 4);
					break;
				case 48:
					spawnEnemies(2, 20, true, 28, -10, true, 0, 6);
					break;
				case 60:
					spawnEnemies(2, 20, true, 88, -10, true, 0, 4);
					break;
				case 64:
					spawnEnemies(3, 20, true, 88, -10, true, 0, 4);
					break;
				case 68:
					spawnEnemies(3, 20, true, 88, -10, true, 0, 4);
					break;
				case 72:
					spawnEnemies(2, 20, true, 88, -10, true, 0, 4);
					break;
			}
			// Only the side matching driftX's sign is tried. The timer resets even when the roll
			// of 0 or 4 spawns nothing, so each side spawns on 3 rolls in 5.
			if(driftX > 0) {
				if(rightSpawnTimer > 4) {
					rightSpawnTimer = 0;
					switch (Math.abs(random.nextInt()) % 5) { 
					case 1:
						spawnEnemies(2, 21, true, 186, 80, true, 0, 2);
						break;
					case 2:
						spawnEnemies(3, 21, true, 186, 100, true, 0, 2);
						break;
					case 3:
						spawnEnemies(2, 21, true, 186, 40, true, 0, 2);
						break;
					}
				}
			} else if (driftX < 0 && leftSpawnTimer > 4) {
				leftSpawnTimer = 0;
				switch (Math.abs(random.nextInt()) % 5) { 
				case 1:
					spawnEnemies(2, 21, true, -10, 80, true, 0, 2);
					break;
				case 2:
					spawnEnemies(3, 21, true, -10, 100, true, 0, 2);
					break;
				case 3:
					spawnEnemies(2, 21, true, -10, 40, true, 0, 2);
					break;
				}
			}
			break;
		case 30:
			// Frames 0 to 7 build a V: spread = (7 - segmentTime) * 22, so frame 0 places enemies
			// at -66 and 242. At frame 7 the spread is 0, so only one enemy is spawned at 88.
			if (segmentTime <= 7) {
				int offset = 7 - segmentTime;
				spread = offset * 22;
				int leftX = 88 - spread;
				int rightX = 88 + spread;
				spawnEnemies(1, 1, true, leftX, -10, true, 0, 4);
				if (segmentTime != 7) {
					spawnEnemies(1, 1, true, rightX, -10, true, 0, 4);
				}
				sideSpawnCount = 0;
				sideSpawnThreshold = 0;
			} else {
				// After the V, there is a 1-in-10 chance of a single side spawn, gated on
				// abs(driftX) exceeding 300.
				sideSpawnCount = Math.abs(random.nextInt()) % 10 == 1 ? 1 : 0;
				sideSpawnThreshold = 300;
			}
			break;
		}
		// With threshold 0, any nonzero drift spawns the count on the drift side plus one enemy on
		// the opposite edge. driftX of 0 spawns nothing.
		if (sideSpawnCount > 0) {
			if (driftX > sideSpawnThreshold) {
				rightSpawnTimer = 0;
				spawnEnemies(sideSpawnCount, 1, true, 196, 98, false, 0, 0);
				if (sideSpawnThreshold == 0) {
					spawnEnemies(1, 1, true, -20, 98, false, 0, 0);
					return;
				}
			} else if (driftX < -sideSpawnThreshold) {
				leftSpawnTimer = 0;
				spawnEnemies(sideSpawnCount, 1, true, -20, 98, false, 0, 0);
				if (sideSpawnThreshold == 0) {
					spawnEnemies(1, 1, true, 196, 98, false, 0, 0);
				}
			}
		}
	}

	private final void spawnBackground(int delta) {
		switch (stageKinds[segmentIndex]) {
		case 0:
			if (segmentTime % 10 == 0) {
				// The offset is 0 to 54 in steps of 6, and the obstacles are mirrored about 88; an
				// offset of 0 puts both at x 88.
				int offset = Math.abs(random.nextInt() % 10) * 6;
				spawnObstacle(88 + offset, 0, 0, -3);
				spawnObstacle(88 - offset, 0, 0, -3);
			}
			break;
		case 1:
			switch (segmentTime) {
				case 0:
					spawnObstacle(82, 0, 0, -4);
					spawnObstacle(94, 0, 0, -4);
					break;
				case 20:
					spawnObstacle(68, 0, 0, -3);
					spawnObstacle(108, 0, 0, -3);
					break;
				case 30:
					spawnObstacle(48, 0, 0, -3);
					spawnObstacle(128, 0, 0, -3);
					break;
			}
			break;
		case 10:
			switch (segmentTime) {
				case 0:
					spawnObstacle(28, 0, 0, -3);
					spawnObstacle(148, 0, 0, -3);
					break;
				case 20:
					spawnObstacle(58, 0, 0, -4);
					spawnObstacle(118, 0, 0, -4);
					break;
				case 40:
					spawnObstacle(83, 0, 0, -3);
					spawnObstacle(93, 0, 0, -3);
					break;
			}
			break;
		}
		// Edge obstacles appear at most every 21 frames on the drift side, at y = 98 + (r % 6) *
		// 15, which is 23 to 173.
		if (driftX > 0) {
			if (rightSpawnTimer > 20) {
				rightSpawnTimer = 0;
				spawnObstacle(186, 98 + random.nextInt() % 6 * 15, 0, -3);
			}
		} else {
			if (driftX < 0) {
				if (leftSpawnTimer > 20) {
					leftSpawnTimer = 0;
					spawnObstacle(-10, 98 + random.nextInt() % 6 * 15, 0, -3);
				}
			}
		}
	}

	/**
	 * Order matters: nextSegment first, and only when it runs out of segments does advanceState
	 * bump the stage and setupStage rebuild the schedule.
	 */
	private final void advanceStage() {
		if (isStageTriggered()) {
			if(nextSegment()) 
				return;
			else { 
				if(advanceState()) 
					setupStage();
			}
		}
	}

	private final boolean isStageTriggered() {
		// Strictly greater, so a segment ending at 10100 is still current at time 10100.
		if (time > stageStarts[segmentIndex]) {
			return true;
		}
		return false;
	}

	/**
	 * The bound check runs before the array read, so leaving index 9 never reads past stageStarts.
	 * A -1 entry ends the stage just like the bound does.
	 */
	private final boolean nextSegment() {
		segmentIndex++;
		segmentTime = 0;
		if (segmentIndex < segmentCount && stageStarts[segmentIndex] != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false once stageIndex reaches 7, so setupStage is not called for it here.
	 */
	private final boolean advanceState() {
		segmentIndex = 0;
		stageIndex++;
		if (stageIndex > 6) {
			return false;
		}
		return true;
	}

	/**
	 * Each slot whose element 2 is 1 and element 1 is 4 is shifted against the target deltas, e.g.
	 * x drops by 3 when targetDeltaX is 3.
	 */
	public final void applyScroll() {
		int idx = 0;
		while (idx < enemies.length) {
			int[] entry;
			if (enemies[idx][2] == 1) {
				if ((entry = enemies[idx])[1] != 4) {
				} else {
					entry[3] -= targetDeltaX;
					entry[4] -= targetDeltaY;
				}
			}
			idx++;
		}
	}
}
