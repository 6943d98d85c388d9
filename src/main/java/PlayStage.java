/**
 * Scripts a scrolling stage in which positions are grouped into 16-wide bands of slot 3 plus
 * offset, and the player is pushed around by band. tick calls updateFrame and stops if transition
 * is 1. In phase 0 it first zeroes player slot 5 when the band of slot 3 plus slot 5 is at most 2
 * or at least 13. runPhase drains the queue, calls wobbleTarget while the player is active in
 * phases below 3, and dispatches on scriptStep. In phase 1 it also recycles objects and drives
 * those with slot 13 equal to 2 through updateEnemies. setup sets offset to 64 together with the
 * scene scroll, and bandAt and bandX depend on it.
 */
public final class PlayStage extends GameStage
{

	public int offset = 0;
	
	@Override
	public final void tick(long time)
	{
		updateFrame(time);
		
		if (transition == 1) { return; }
		
		int band;
		
		if (scriptStep == 0)
		{
			if (playerActive == true)
			{
				if (((band = bandAt(player[3], player[5])) <= 2)
				|| (band >= 13))
				{
					player[5] = 0;
				}
			}
		}
		
		runPhase(time);
	}
	
	@Override
	public final void setup(boolean isNew) throws Exception
	{
		resetStage();
		
		scene.loadTiles(stageId);
		scene.loadMap(stageId);
		
		scene.loadSprite(10);
		scene.loadSprite(0);
		scene.loadSprite(7);
		scene.loadSprite(2);
		scene.loadSprite(3);
		scene.loadSprite(4);
		scene.loadSprite(9);
		
		scene.setScroll(64, 0);
		offset = 64;
		time = 0;
		scrollSpeedY = -400;
		
		scene.rowStart = 16;
		scene.rowLimit = scene.mapHeight;
		
		loadProgress = 100;
	}

	@Override
	public final void teardown(boolean keepState)
	{
		scene.unloadSprite(9);
		scene.unloadSprite(10);
		scene.unloadSprite(7);
		scene.unloadSprite(4);
		scene.unloadSprite(2);
		scene.unloadSprite(3);
		scene.unloadSprite(0);
		scene.dispose();
		
		waveTimes = null;
		waveIds = null;
	}
	
	/* Randomly nudges the player state, pushing it back when near the edges. */
	
	public final void wobbleTarget()
	{
		int band;
		// Band 7 or lower gives -1 and band 8 or higher gives +1; with offset 64, slot 3 at 0 is
		// (0 + 64) >> 4 = 4, so direction is -1.
		int direction = ((band = bandAt(player[3], 0)) <= 7) ? -1 : 1;
		
		// nextInt may be negative, hence abs. This nudges player[5] on about one call in three.
		if (Math.abs(random.nextInt() % 3) == 0)
		{
			player[5] += direction;
		}
		
		// The ranges nest. Bands 5 and 10 get only the random ±3 on slot 4, and bands 4 and 11
		// also take 3 damage. Bands 3 or lower and 12 or higher additionally have slot 5 set
		// outright to 10 or -10. Bands 6 to 9 get only the one-in-three nudge.
		if ((band >= 10) || (band <= 5))
		{
			player[4] += (Math.abs(random.nextInt() % 2) == 0) ? -3 : 3;
		}
		
		if ((band >= 12) || (band <= 3))
		{
			player[5] = (band <= 3) ? 10 : -10;
		}
		
		if ((band >= 11) || (band <= 4))
		{
			applyDamage(player, 3, false);
		}
	}

	public final void runPhase(long time)
	{
		processQueue();
		
		if ((playerActive == true) && (scriptStep < 3))
		{
			wobbleTarget();
		}

		switch (scriptStep)
		{

			case 0:
				
				// stepTicks is zeroed on every tick of phase 0.
				stepTicks = 0;

				if (checkLevelClear(true, true) == true)
				{
					// Ten ids alternate between two values at 2000 intervals, with the same
					// lengths in both arrays.
					waveTimes = new int[] { 2000, 4000, 6000, 8000, 10000, 12000, 14000, 16000, 18000, 20000 };
					waveIds = new byte[] {    3,    5,    3,    5,     3,     5,     3,     5,     3,     5 };
					waveIndex = 0;
					waveBase = this.time;
					
					queueSpawn(5, 24000, 420, 0, 64, -20, 64, 0, 0, 3, 0, 0);
				}

				break;

			case 1:

				// trySpawn runs every tick; a -3 result lets checkLevelClear run, and its result
				// is ignored.
				if (trySpawn(true, 1, 2, 0, -1, 4, 2000) == -3)
				{
					checkLevelClear(true, true);
				}
				
				// The argument to bandX is 5 to 9 because nextInt % 3 can be negative; at offset
				// 64 the new slot 3 is 16 to 80.
				for (int index = 1; index < objects.length; index++)
				{
					if ((objects[index][2] == 1)
					&& (objects[index][13] == 2)
					&& (objects[index][3] < -15))
					{
						objects[index][3] = bandX(random.nextInt() % 3 + 7);
						objects[index][4] = -15;
						objects[index][30] = 600;
						objects[index][21] = 0;
					}
				}
				
				updateEnemies(time);
				
				break;

				
			case 2:

				// The phase waits for scene.tileRow to reach 16, then stops phase logic through
				// transition 1 and lowers rowStart to 0.
				if (scene.tileRow == 16)
				{
					restartPhase();

					transition = 1;
					scene.rowStart = 0;
					
					checkLevelClear(false, false);
				}
				
				break;

			case 3:

				if (scene.tileRow == 0)
				{
					// rowLimit is set to 11 each tick that tileRow is 0, before the clear check.
					scene.rowLimit = 11;

					if (checkLevelClear(true, true) == true)
					{
						queueSpawn(5, 450, 30, 0, 64, -20, 64, 10, 0, 2, 0, 0);
					}
				}

				break;

			case 4:

				if (checkLevelClear(true, true) == true)
				{
					waveTimes = new int[] { 3000, 6000, 9000, 12000, 15000, 18000, 21000, 24000, 27000, 30000 };
					waveIds = new byte[] {    2,    4,    6,     5,     3,     6,     4,     3,     2,     5 };
					waveIndex = 0;
					waveBase = this.time;
					
					queueSpawn(3, 30000, 900, 0, 64, -20, 54, 30, 0, 0, 0, 0);
				}

				break;

				
			case 5:

				if (trySpawn(true, 1, 2, 0, 0, 0, 0) == -3)
				{
					if (checkLevelClear(true, true) == true)
					{
						queueSpawn(6, 8000, 500, 0, 0, -20, 30, 30, 3, 3, 0, 0);
						queueSpawn(6, 8000, 500, 0, 128, -20, 30, 30, -3, 3, 0, 0);
					}
				}

				break;
				
				
			case 6:

				if (checkLevelClear(true, true) == true)
				{
					trySpawn(false, 8, 2, 0, 0, 1, 0);
				}

				break;

			case 7:
				
				stepTicks++;
				
				// Fires at ticks 50, 250, 450 and every 200 after.
				if ((stepTicks % 200) == 50)
				{
					queueSpawn(3, 180, 180, 0, 118, -20, 0, 0, 0, 0, 0, 0);
					queueSpawn(3, 180, 180, 0, 10, -20, 0, 0, 0, 0, 0, 0);
				}
				
				checkLevelClear(true, true);
				break;
				
				
			case 8:
				
				if ((completeTime <= 0) && (gameOverTime <= 0))
				{
					completeTime = this.time;
				}
				
				break;
		}
	}
	
	/* Moves the live enemies of type 2 randomly and lets them fire. */
	
	public final void updateEnemies(long time)
	{
		// The loop starts at index 0, unlike the recycling loop in phase 1, and handles objects
		// whose slot 2 is 1, slot 0 is 0 and slot 13 is 2.
		final int length = objects.length;
		
		int index;
		int step;
		
		int turn;
		int band;
		
		int[] sprite;
		
		for (index = 0; index < length; index++)
		{
			if (((sprite = objects[index])[2] == 1)
			&& (sprite[0] == 0)
			&& (sprite[13] == 2))
			{
				// Slot 30 is a countdown reduced by the time argument. At 0 or below it is reset
				// to 600, and slots 27 and 28 get new random directions of 0 or 1.
				if (sprite[30] <= 0)
				{
					sprite[30] = 600;
					
					sprite[27] = Math.abs(random.nextInt() % 2);
					sprite[28] = Math.abs(random.nextInt() % 2);
				}
				else
				{
					sprite[30] -= time;
					
					step = Math.abs(random.nextInt() % 2) + 1;
					
					sprite[5] = (sprite[27] == 0) ? -step : step;
					// Slot 6 is step while slot 4 is below 15, otherwise -step or 2 * step
					// according to slot 28.
					sprite[6] = (sprite[4] < 15) ? step : (sprite[28] == 0) ? -step : step * 2;
				}
				
				// turn is 0 in bands 6 to 9; elsewhere nextInt % 2 gives -1, 0 or 1.
				if (((band = bandAt(sprite[3], sprite[5])) > 5) && (band < 10))
				{
					turn = 0;
				}
				else
				{
					turn = random.nextInt() % 2;
				}
				
				sprite[29]--;
				
				// A nonzero turn is added to slot 5 and does 1 damage when abs(nextInt % 10) is
				// below 3, about 3 draws in 10. Outside bands 4 to 11 it also forces slot 5 to
				// ±12, with slot 27 set to match. Firing happens only when turn is 0, slot 31 is
				// -1 and the slot 29 countdown has run out, and it restarts that countdown at 50.
				if (turn != 0)
				{
					sprite[5] += turn;
					
					if ((Math.abs(random.nextInt() % 10)) < 3)
					{
						applyDamage(sprite, 1, false);
					}
					
					if ((band >= 12) || (band <= 3))
					{
						sprite[5] = (band <= 3) ? 12 : -12;
						sprite[27] = (band <= 3) ? 1 : 0;
					}
				}
				else if (sprite[31] == -1)
				{
					if (sprite[29] <= 0)
					{
						fireAt(2, sprite, index, 50, 7);
						
						sprite[29] = 50;
					}
				}
				
				sprite[3] += sprite[5];
				sprite[4] += sprite[6];
				
				// Slot 4 at 124 or above sets slot 2 to 4.
				if (sprite[4] >= 124)
				{
					sprite[2] = 4;
				}
			}
		}
	}
	
	/**
	 * Inverse of bandAt for a band: bandX(8) = 128 - 64 = 64, and bandAt(64, 0) = 8. Negative
	 * inputs are made positive first.
	 */
	public final int bandX(int band)
	{
		return (Math.abs(band) << 4) - offset;
	}
	
	/**
	 * The >> 4 floors for negative sums; at offset 64, bandAt(-80, 0) is -16 >> 4 = -1.
	 */
	public final int bandAt(int x, int dx)
	{
		return (x + offset + dx) >> 4;
	}
	
}
