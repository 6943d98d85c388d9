public final class TimedStage extends GameStage
{
	
	/**
	 * Phase 4 spawns only while this is -1, and nothing in this class sets it back.
	 */
	private int guardIndex = -1;
	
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
		SoundMixer.loadKind(9);
		SoundMixer.loadKind(5);
		
		SoundMixer.goal = 0;
		SoundMixer.mode = SoundMixer.defaultMode;
		
		phase = 0;
		startDelay = 100;
		speed = -200;
	}
	
	@Override
	public final void teardown(boolean keepState)
	{
		SoundMixer.unloadKind(10);
		SoundMixer.unloadKind(2);
		SoundMixer.unloadKind(9);
		SoundMixer.unloadKind(5);
		SoundMixer.unloadKind(0);
		SoundMixer.unloadKind(7);
		SoundMixer.release();
	}
	
	private final void runPhase(long time)
	{
		updateTimers();
		
		if (paused == 0)
		{
			switch (phase)
			{
			
			case 0:
				
				if (trigger(true, true) == true)
				{
					spawnTimes = new int[] { 1000, 3000, 5000, 6500, 8000, 9500, 11000, 12000 };
					spawnKinds = new byte[] {    0,    5,    3,    7,    0,    5,     3,     7 };
					spawnIndex = 0;
					nextEvent = elapsed;
					
					return;
				}

				break;

			case 1:
				
				// The unbraced ifs act as one AND. trigger is not even called until findOrSpawn
				// reports -3, so its side effects wait too.
				if (findOrSpawn(true, 1, 2, 0, 0, 0, 0) == -3)
				if (trigger(true, false) == true)
				{
					finish();
					
					done = 1;
					
					spawn(4, 10000, 1000, 0, 64, -20, 54, 0, 0, 0, 0, 0);
				}

				break;

				
			case 2:

				if (trigger(true, true) == true)
				{
					spawnTimes = new int[] { 1000, 3500, 5000, 6500, 8000,  9000, 10000, 11000 };
					spawnKinds = new byte[] {    0,    5,    7,    3,    0,     5,     7,     3 };
					spawnIndex = 0;
					nextEvent = elapsed;
					
					return;
				}
				
				break;
				
			case 3:
				
				if (findOrSpawn(true, 1, 2, 0, 0, 0, 0) == -3)
				if (trigger(true, true) == true)
				{
					spawn(4, 12000, 750, 0, 64, -20, 54, 0, 0, 0, 0, 0);
					
					spawnTimes = new int[] { 1000, 3000, 5000, 7000, 9000, 10500, 12000, 13000, 13500 };
					spawnKinds = new byte[] {    0,    5,    7,    3,    0,     5,     7,     3,     0 };
					spawnIndex = 0;
					// Adding 8000 starts this schedule later than the other phases, which start
					// from elapsed alone.
					nextEvent = elapsed + 8000;
					
					return;
				}

				break;
				
				
			case 4:
				
				if (findOrSpawn(true, 1, 2, 0, 0, 0, 0) == -3)
				if (trigger(true, true) == true)
				if (guardIndex == -1)
				{
					guardIndex = findOrSpawn(false, 8, 2, 0, 0, 1, 0);
					
					return;
				}
				
				break;
				
			case 5:
				
				if (trigger(true, true) == true)
				{
					endStage();
					done = 1;
					
					return;
				}
				
				break;
				
			case 6:
				if (nextCheck <= 0)
				if (timer <= 0)
				{
					nextCheck = elapsed;
				}
				
				break;
			}
		}
	}

	@Override
	public final void tick(long time)
	{
		advance(time);
		
		// Once done is 1 the phase logic stops, but advance still runs every tick.
		if (done != 1)
		{
			runPhase(time);
		}
	}
	
}
