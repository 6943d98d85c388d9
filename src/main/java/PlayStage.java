public final class PlayStage extends GameStage
{

	public int offset = 0;
	
	@Override
	public final void tick(long time)
	{
		advance(time);
		
		if (done == 1) { return; }
		
		int scale;
		
		if (phase == 0)
		{
			if (active == true)
			{
				// Zeroes the step when the position after it would land in band 2 or below, or 13
				// or above, so the player stops short of the edges.
				if (((scale = combinedScale(state[3], state[5])) <= 2)
				|| (scale >= 13))
				{
					state[5] = 0;
				}
			}
		}
		
		runPhase(time);
	}
	
	@Override
	public final void setup(boolean isNew) throws Exception
	{
		reset();
		
		SoundMixer.loadStage(stageId);
		SoundMixer.prepareStage(stageId);
		
		SoundMixer.loadKind(10);
		SoundMixer.loadKind(0);
		SoundMixer.loadKind(7);
		SoundMixer.loadKind(2);
		SoundMixer.loadKind(3);
		SoundMixer.loadKind(4);
		SoundMixer.loadKind(9);
		
		SoundMixer.setOrigin(64, 0);
		offset = 64;
		stageTime = 0;
		speed = -400;
		
		SoundMixer.goal = 16;
		SoundMixer.mode = SoundMixer.defaultMode;
		
		startDelay = 100;
	}

	@Override
	public final void teardown(boolean keepState)
	{
		SoundMixer.unloadKind(9);
		SoundMixer.unloadKind(10);
		SoundMixer.unloadKind(7);
		SoundMixer.unloadKind(4);
		SoundMixer.unloadKind(2);
		SoundMixer.unloadKind(3);
		SoundMixer.unloadKind(0);
		SoundMixer.release();
		
		spawnTimes = null;
		spawnKinds = null;
	}
	
	/* Randomly nudges the player state, pushing it back when near the edges. */
	
	public final void wobbleTarget()
	{
		int scale;
		// The band is (x + offset) / 16. With offset 64, x = 0 gives band 4. Bands 7 and below get
		// -1.
		int direction = ((scale = combinedScale(state[3], 0)) <= 7) ? -1 : 1;
		
		// nextInt may be negative, hence abs. This nudges state[5] on about one call in three.
		if (Math.abs(RandomSource.nextInt() % 3) == 0)
		{
			state[5] += direction;
		}
		
		if ((scale >= 10) || (scale <= 5))
		{
			state[4] += (Math.abs(RandomSource.nextInt() % 2) == 0) ? -3 : 3;
		}
		
		// In the outer bands the step is replaced outright with ±10 toward the centre, overriding
		// the nudge above.
		if ((scale >= 12) || (scale <= 3))
		{
			state[5] = (scale <= 3) ? 10 : -10;
		}
		
		if ((scale >= 11) || (scale <= 4))
		{
			adjustSprite(state, 3, false);
		}
	}

	public final void runPhase(long time)
	{
		updateTimers();
		
		if ((active == true) && (phase < 3))
		{
			wobbleTarget();
		}

		switch (phase)
		{

			case 0:
				
				// Cleared on every phase-0 tick, so phase 7's counter starts from zero.
				counter = 0;

				if (trigger(true, true) == true)
				{
					// Times and kinds are read in pairs by index, so both arrays must keep the
					// same length.
					spawnTimes = new int[] { 2000, 4000, 6000, 8000, 10000, 12000, 14000, 16000, 18000, 20000 };
					spawnKinds = new byte[] {    3,    5,    3,    5,     3,     5,     3,     5,     3,     5 };
					spawnIndex = 0;
					nextEvent = elapsed;
					
					spawn(5, 24000, 420, 0, 64, -20, 64, 0, 0, 3, 0, 0);
				}

				break;

			case 1:

				if (findOrSpawn(true, 1, 2, 0, -1, 4, 2000) == -3)
				{
					trigger(true, true);
				}
				
				// Slot 0 is skipped. Kind-2 sprites that have gone past -15 are put back at -15 in
				// a random column, with their timer restarted.
				for (int index = 1; index < sprites.length; index++)
				{
					if ((sprites[index][2] == 1)
					&& (sprites[index][13] == 2)
					&& (sprites[index][3] < -15))
					{
						// nextInt() % 3 + 7 is 5..9, giving x from 5 × 16 - 64 = 16 to 9 × 16 - 64
						// = 80.
						sprites[index][3] = scaleOffset(RandomSource.nextInt() % 3 + 7);
						sprites[index][4] = -15;
						sprites[index][30] = 600;
						sprites[index][21] = 0;
					}
				}
				
				updateEnemies(time);
				
				break;

				
			case 2:

				if (SoundMixer.progress == 16)
				{
					finish();

					done = 1;
					SoundMixer.goal = 0;
					
					trigger(false, false);
				}
				
				break;

			case 3:

				if (SoundMixer.progress == 0)
				{
					SoundMixer.mode = 11;

					if (trigger(true, true) == true)
					{
						spawn(5, 450, 30, 0, 64, -20, 64, 10, 0, 2, 0, 0);
					}
				}

				break;

			case 4:

				if (trigger(true, true) == true)
				{
					spawnTimes = new int[] { 3000, 6000, 9000, 12000, 15000, 18000, 21000, 24000, 27000, 30000 };
					spawnKinds = new byte[] {    2,    4,    6,     5,     3,     6,     4,     3,     2,     5 };
					spawnIndex = 0;
					nextEvent = elapsed;
					
					spawn(3, 30000, 900, 0, 64, -20, 54, 30, 0, 0, 0, 0);
				}

				break;

				
			case 5:

				if (findOrSpawn(true, 1, 2, 0, 0, 0, 0) == -3)
				{
					if (trigger(true, true) == true)
					{
						spawn(6, 8000, 500, 0, 0, -20, 30, 30, 3, 3, 0, 0);
						spawn(6, 8000, 500, 0, 128, -20, 30, 30, -3, 3, 0, 0);
					}
				}

				break;
				
				
			case 6:

				if (trigger(true, true) == true)
				{
					findOrSpawn(false, 8, 2, 0, 0, 1, 0);
				}

				break;

			case 7:
				
				counter++;
				
				// Spawns a pair every 200 ticks, the first at tick 50.
				if ((counter % 200) == 50)
				{
					spawn(3, 180, 180, 0, 118, -20, 0, 0, 0, 0, 0, 0);
					spawn(3, 180, 180, 0, 10, -20, 0, 0, 0, 0, 0, 0);
				}
				
				trigger(true, true);
				break;
				
				
			case 8:
				
				if ((nextCheck <= 0) && (timer <= 0))
				{
					nextCheck = elapsed;
				}
				
				break;
		}
	}
	
	/* Moves the live enemies of type 2 randomly and lets them fire. */
	
	public final void updateEnemies(long time)
	{
		final int length = sprites.length;
		
		int index;
		int step;
		
		int turn;
		int scale;
		
		int[] sprite;
		
		for (index = 0; index < length; index++)
		{
			if (((sprite = sprites[index])[2] == 1)
			&& (sprite[0] == 0)
			&& (sprite[13] == 2))
			{
				// [30] counts down in time units. When it runs out it restarts at 600, and fresh
				// random directions are picked in [27] and [28].
				if (sprite[30] <= 0)
				{
					sprite[30] = 600;
					
					sprite[27] = Math.abs(RandomSource.nextInt() % 2);
					sprite[28] = Math.abs(RandomSource.nextInt() % 2);
				}
				else
				{
					sprite[30] -= time;
					
					step = Math.abs(RandomSource.nextInt() % 2) + 1;
					
					sprite[5] = (sprite[27] == 0) ? -step : step;
					// While [4] is below 15 the sprite always moves by +step. After that, [28]
					// picks -step or twice the step.
					sprite[6] = (sprite[4] < 15) ? step : (sprite[28] == 0) ? -step : step * 2;
				}
				
				// Bands 6..9 never turn. Elsewhere turn is -1, 0 or 1, since nextInt() % 2 may be
				// negative.
				if (((scale = combinedScale(sprite[3], sprite[5])) > 5) && (scale < 10))
				{
					turn = 0;
				}
				else
				{
					turn = RandomSource.nextInt() % 2;
				}
				
				// The fire cooldown counts down every tick, but firing only happens on ticks
				// without a turn and while [31] is -1.
				sprite[29]--;
				
				if (turn != 0)
				{
					sprite[5] += turn;
					
					if ((Math.abs(RandomSource.nextInt() % 10)) < 3)
					{
						adjustSprite(sprite, 1, false);
					}
					
					if ((scale >= 12) || (scale <= 3))
					{
						sprite[5] = (scale <= 3) ? 12 : -12;
						sprite[27] = (scale <= 3) ? 1 : 0;
					}
				}
				else if (sprite[31] == -1)
				{
					if (sprite[29] <= 0)
					{
						spawnChild(2, sprite, index, 50, 7);
						
						sprite[29] = 50;
					}
				}
				
				sprite[3] += sprite[5];
				sprite[4] += sprite[6];
				
				// State 4 is the same value FinalStage gives guards that leave the top.
				if (sprite[4] >= 124)
				{
					sprite[2] = 4;
				}
			}
		}
	}
	
	/**
	 * Inverse of combinedScale for a band: scaleOffset(8) = 128 - 64 = 64, and combinedScale(64,
	 * 0) = 8. Negative inputs are made positive first.
	 */
	public final int scaleOffset(int value)
	{
		return (Math.abs(value) << 4) - offset;
	}
	
	/**
	 * The shift is arithmetic, so totals from -16 to -1 give band -1.
	 */
	public final int combinedScale(int first, int second)
	{
		return (first + offset + second) >> 4;
	}
	
}
