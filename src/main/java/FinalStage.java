/**
 * Scripts the last stage. Three guards are spawned, lowered until they pass a limit, and followed
 * by wave schedules and spawners. Next comes a counted segment with alternating spawner pairs,
 * then a phase in which the first guard is steered and timed by checkFinished and steerTarget.
 * tick calls updateFrame and, unless transition is 1, runPhase; runPhase does nothing while
 * gameOverTime differs from -1 and otherwise drains the queue and dispatches on scriptStep.
 * guardIndices holds object slots returned by trySpawn and is shared by runPhase, checkFinished
 * and steerTarget. Cases after 0 index it without a null check, so case 0 must have created it
 * first.
 */
public final class FinalStage extends GameStage
{

	private int[] guardIndices;

	@Override
	public final void tick(long time)
	{
		updateFrame(time);
		
		if (transition != 1)
		{
			runPhase(time);
		}
	}
	
	@Override
	public final void setup(boolean isNew) throws Exception
	{
		resetStage();
		
		time = 0;
		
		scene.loadTiles(stageId);
		scene.loadMap(stageId);
		
		scene.rowStart = 0;
		scene.rowLimit = scene.mapHeight;
		
		scene.loadSprite(10);
		scene.loadSprite(1);
		scene.loadSprite(0);
		scene.loadSprite(2);
		scene.loadSprite(3);
		scene.loadSprite(9);
		scene.loadSprite(4);
		
		loadProgress = 100;
		scrollSpeedY = -400;
	}
	
	@Override
	public final void teardown(boolean keepState)
	{
		scene.unloadSprite(9);
		scene.unloadSprite(10);
		scene.unloadSprite(1);
		scene.unloadSprite(0);
		scene.unloadSprite(2);
		scene.unloadSprite(3);
		scene.unloadSprite(4);
		scene.dispose();
	}
	
	public final void runPhase(long time)
	{
		// Phases run only while gameOverTime is exactly -1. Phase 8 assigns time to gameOverTime, and
		// after that this returns early until gameOverTime is -1 again.
		if (gameOverTime != -1) { return; }
		
		processQueue();
		
		switch (scriptStep)
		{
		
			case 0:
				
				// guardIndices is null only on the first pass, so the three spawns and their setup
				// happen once; the guards get slot 3 values 64, 112 and 16, slot 36 of 1 and slot
				// 4 of 20.
				if (guardIndices == null)
				{
					guardIndices = new int[3];
					
					guardIndices[0] = trySpawn(false, 9, 2, 0, 0, 6, 0);
					objects[guardIndices[0]][3] = 64;
					objects[guardIndices[0]][36] = 1;
					
					guardIndices[1] = trySpawn(false, 7, 2, 0, 0, 6, 0);
					objects[guardIndices[1]][3] = 112;
					objects[guardIndices[1]][36] = 1;

					guardIndices[2] = trySpawn(false, 7, 2, 0, 0, 6, 0);
					objects[guardIndices[2]][3] = 16;
					objects[guardIndices[2]][36] = 1;
					
					for (int i = 0; i < 3; i++)
					{
						objects[guardIndices[i]][4] = 20;
					}
				}
				
				// After time passes 1000, each guard's y drops by 3 per tick. From 20 it goes
				// below -15 after 12 ticks (20 - 36 = -16), then it is marked -2 and given state
				// 4.
				if (this.time > 1000)
				{
					for (int i = 0; i < 3; i++)
					{
						// Any negative entry, including the -2 marker, is skipped so a finished
						// guard is not moved again.
						if (guardIndices[i] < 0) { continue; }
						
						final int[] sprite = objects[guardIndices[i]];
						
						sprite[4] -= 3;

						if (sprite[4] < -15)
						{
							guardIndices[i] = -2;
							sprite[2] = 4;
						}
					}
				}
				
				// finish stays true only if all three entries are -2, so checkLevelClear is not
				// even called while any guard is still moving.
				boolean finish = true;
				
				for (int i = 0; i < 3; i++)
				{
					if (guardIndices[i] != -2)
					{
						finish = false;
					}
				}
				
				if (finish == true)
				if (checkLevelClear(true, true) == true)
				{
					waveIndex = 0;
					waveBase = this.time;
					
					// Fourteen ids pair with fourteen ascending times.
					waveIds = new byte[] {    8,    9,   10,   11,    8,    9,    10,   11,    8,   10,    9,   11,    8,   10 };
					waveTimes = new int[] { 2000, 3500, 5000, 6000, 7500, 9000, 10000, 11500, 13000, 14000, 15500, 17000, 18000, 19000 };
					
					return;
				}
				
				break;
				
			case 1:
				
				// Only a -3 result from trySpawn lets checkLevelClear run.
				if (trySpawn(true, 2, 2, 0, -1, 0, 0) == -3)
				if (checkLevelClear(true, true) == true)
				{
					// 60 / 3 is the integer 20.
					queueSpawn(6, 8000, 220, 0, 64, -40, 64, 60 / 3, 0, 8, 0, 0);
					
					return;
				}
				
				break;
				
			case 2:
				
				if (checkLevelClear(true, true) == true)
				{
					// Phase 3 increments stepTicks and compares it with fixed limits, so it is
					// reset here.
					stepTicks = 0;
					
					return;
				}
				
				break;
				
			case 3:
				
				// The checks run in this order with stepTicks counting from 1. Ticks 1 to 479
				// queue spawner pairs, and ticks 480 to 520 call beginBoss every tick. From 521
				// on, checkLevelClear is polled until the two new guards are spawned.
				stepTicks++;
				
				if (stepTicks > (60 * 8) + 40)
				{
					if (checkLevelClear(false, true) == true)
					{
						// guardIndices[1] and [2] are overwritten with new guards at slot 3 values
						// 32 and 96; phase 4 waits until both have slot 2 equal to 0.
						guardIndices[1] = trySpawn(false, 7, 2, 0, 0, 1, 0);
						objects[guardIndices[1]][3] = 32;
						
						guardIndices[2] = trySpawn(false, 7, 2, 0, 0, 1, 0);
						objects[guardIndices[2]][3] = 96;
						
						return;
					}
					
					break;
				}
				
				if (stepTicks >= 60 * 8)
				{
					beginBoss();
					
					return;
				}
				
				// The first test fires at 150, 300 and 450. The second adds 75 before the modulo,
				// so it fires at 75, 225 and 375, giving alternating pairs 75 ticks apart.
				if ((stepTicks % 150) == 0)
				{
					queueSpawn(3, 540, 180, 0, 118, -20, 0, 0, 0, 0, 0, 0);
					queueSpawn(3, 540, 180, 0, 10, -20, 0, 0, 0, 0, 0, 0);
					
					return;
				}
				
				if (((stepTicks + (150 / 2)) % 150) == 0)
				{
					queueSpawn(3, 540, 180, 0, 54, -20, 0, 0, 0, 0, 0, 0);
					queueSpawn(3, 540, 180, 0, 74, -20, 0, 0, 0, 0, 0, 0);
					
					return;
				}

				break;
				
				
			case 4:
				
				boolean ready = true;
				
				if ((objects[guardIndices[1]][2] != 0)
				|| (objects[guardIndices[2]][2] != 0))
				{
					ready = false;
				}
				
				if (ready == true)
				if (checkLevelClear(true, true) == true)
				{
					waveIndex = 0;
					waveBase = this.time;
					
					waveIds = new byte[] {    8,    9,   10,   11,    8,    9,    10,   11,    8,   10,    9,   11,    8,   10 };
					waveTimes = new int[] { 1000, 2000, 3500, 4500, 5500, 7000,  8000,  9000, 10500, 11500, 12500, 14000, 15000, 16000 };
					
					return;
				}

				break;
				
				
			case 5:
				
				if (trySpawn(true, 2, 2, 0, -1, 0, 0) == -3)
				if (checkLevelClear(true, true) == true)
				{
					// Integer math left to right gives 9000 and 600.
					queueSpawn(3, 540 / 3 * 50, 180 / 3 * 10, 0, 64, -20, 54, 0, 0, 0, 0, 0);
					
					return;
				}
				
				break;
				
			case 6:
				
				if (checkLevelClear(true, true) == true)
				{
					// Only guardIndices[0] is replaced; its slot 36 of 2 is what phase 8 tests
					// before entering its wait loop.
					guardIndices[0] = trySpawn(false, 9, 2, 0, 0, 1, 0);
					objects[guardIndices[0]][36] = 2;
					
					return;
				}
				
				break;
				
				
			case 7:

				// Phase 7 waits for the guard's slot 9 to equal 1. objects[0][31] holds a linked
				// index or -1; the linked object gets slot 2 set to 4, and the link is cleared
				// before the phase restarts.
				if (objects[guardIndices[0]][9] == 1)
				{
					int linked = objects[0][31];
					
					if (linked != -1)
					{
						objects[linked][2] = 4;
						objects[0][31] = -1;
					}
					
					restartPhase();
					
					clearQueue();
					
					transition = 1;
					
					if (checkLevelClear(false, false) == true)
					{
						// Slot 29 of -1 is the idle value that steerTarget needs before it starts
						// its countdown. stepTicks restarts here because checkFinished measures
						// its window from it.
						objects[guardIndices[0]][35] = 5;
						objects[guardIndices[0]][29] = -1;
						
						queueSpawn(6, 8000, 300, 0, 64, -40, 64, 60 / 3, 0, 3, 0, 0);
						scrollSpeedY -= 100;
					
						stepTicks = 0;
					}
				}
				
				break;
				
				
			case 8:
				
				if (true)
				{
					stepTicks++;
					
					// A -1 status ends the phase through the restart path. A -2 status stamps
					// gameOverTime, which also makes runPhase return at its first line from the
					// next tick on. A 0 status continues.
					final int status = checkFinished();
					
					if (status == -1)
					{
						checkLevelClear(false, false);
						transition = 1;
						
						restartPhase();
						
						// Slot 36 is cleared before the wait loop, so the loop is entered once for
						// this guard.
						if (objects[guardIndices[0]][36] == 2)
						{
							objects[guardIndices[0]][36] = 0;
							
							// Loops until updateState changes transition from 1. If updateState never
							// does, this never returns.
							while (transition == 1)
							{
								updateState(time);
							}
							
							restartPhase();
						}
						
						clearQueue();
						
						transition = 1;
						
						return;
					}
					
					if (status == -2)
					{	
						objects[guardIndices[0]][36] = 0;
						
						if (objects[guardIndices[0]][2] == 1)
						{
							applyDamage(objects[guardIndices[0]], 100, false);
						}
						
						gameOverTime = this.time;
						// Scrolling stops together with the gameOverTime stamp.
						scrollSpeedY = 0;
					}
				}
				
				break;
				
				
			case 9:
				
				if (completeTime <= 0)
				if (gameOverTime <= 0)
				{
					// The guard is damaged by 100 at the same time as the one-off completeTime
					// stamp.
					applyDamage(objects[guardIndices[0]], 100, false);
					
					completeTime = this.time;
				}
				
				break;
				
		}
	}
	
	/* Stops the queued spawners so the two guards arrive alone. Cheap enough to run every tick. */
	
	public final void beginBoss()
	{
		clearQueue();
	}
	
	/**
	 * Returns -2 when the guard's slot 2 is not 1, or once stepTicks passes 400 (60 * 6 + 40). It
	 * returns -1 only between ticks 65 and 400 and only when the slot 29 countdown has reached 0;
	 * otherwise it returns 0. steerTarget runs on every call where slot 2 is 1, so the countdown
	 * also advances during the first 64 ticks.
	 */
	public final int checkFinished()
	{
		final int index = guardIndices[0];
		
		if (objects[index][2] != 1)
		{
			return -2;
		}

		steerTarget();
		
		if (stepTicks < 65)
		{
			return 0;
		}
		
		if (stepTicks > (60 * 6) + 40)
		{
			return -2;
		}
		
		if (objects[index][29] == 0)
		{
			return -1;
		}
		
		return 0;
	}
	
	/* Moves the first guard toward random points at height 30 and counts down while it stays above the player. */
	
	public final void steerTarget()
	{
		int[] sprite;
		
		sprite = objects[guardIndices[0]];
		
		// Slot 34 is forced to 30 on every call, so the target height never changes; slot 21 is
		// zeroed each call too.
		sprite[34] = 30;
		sprite[21] = 0;
		
		// While slot 4 is above 30 the guard only lowers slot 4 by 5, clamped at 30, and slot 33
		// follows slot 3 so no sideways target is pending; for example 42 goes to 37, 32, then 30.
		if (sprite[4] > 30)
		{
			sprite[33] = sprite[3];
			sprite[4] -= 5;
			
			if (sprite[4] < 30)
			{
				sprite[4] = 30;
			}
			
			return;
		}
		
		// When both target slots are reached, a new slot 33 is drawn; abs(nextInt % 108) lies in 0
		// to 107, so the target is 10 to 117.
		if ((sprite[33] == sprite[3]) && (sprite[34] == sprite[4]))
		{
			sprite[33] = Math.abs(random.nextInt() % 108) + 10;
			sprite[34] = 30;
		}
		
		// Each axis moves at most 2 per call without overshooting; for example 50 heading to 53
		// goes to 52, then 53.
		if (sprite[3] > sprite[33])
		{
			sprite[3] -= Math.min(2, sprite[3] - sprite[33]);
		}
		else if (sprite[3] < sprite[33])
		{
			sprite[3] += Math.min(2, sprite[33] - sprite[3]);
		}
		
		if (sprite[4] > sprite[34])
		{
			sprite[4] -= Math.min(2, sprite[4] - sprite[34]);
		}
		else if (sprite[4] < sprite[34])
		{
			sprite[4] += Math.min(2, sprite[34] - sprite[4]);
		}
		
		if (Math.abs(sprite[3] - player[3]) < 20)
		{
			// -1 means idle. Coming within 20 of player[3] starts the count at 100, and the guard
			// must stay in range 100 more ticks to reach 0. Leaving the range resets it to -1.
			if (sprite[29] == -1)
			{
				sprite[29] = 100;
			}
			else
			{
				sprite[29] -= 1;
				
				if (sprite[29] < 0)
				{
					sprite[29] = 0;
				}
			}
		}
		else
		{
			sprite[29] = -1;
		}
	}
	
}
