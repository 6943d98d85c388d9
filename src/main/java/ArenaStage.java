public final class ArenaStage extends GameStage
{
	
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
		SoundMixer.loadKind(3);
		SoundMixer.loadKind(4);
		
		SoundMixer.goal = 0;
		// Sets mode 10 directly, where the other stages use SoundMixer.defaultMode.
		SoundMixer.mode = 10;
		
		phase = 0;
		startDelay = 100;
		speed = -400;
	}
	
	@Override
	public final void teardown(boolean keepState)
	{
		SoundMixer.unloadKind(10);
		SoundMixer.unloadKind(2);
		SoundMixer.unloadKind(9);
		SoundMixer.unloadKind(3);
		SoundMixer.unloadKind(4);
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
					spawn(5, 480, 30, 0, 64, -120, 64, 10, 0, 2, 0, 0);
				}
				
				break;
				
			case 1:
				
				if (trigger(true, true) == true)
				{
					spawnTimes = new int[] {  1000, 1500, 3000, 3500, 5000, 5500, 7000, 7500 };
					spawnKinds = new byte[] {    0,    5,    7,    3,     0,    5,    7,    3 };
					spawnIndex = 0;
					nextEvent = elapsed;
					
					return;
				}
				
				break;
				
			case 2:
				
				// trigger is called only after findOrSpawn reports -3.
				if (findOrSpawn(true, 1, 2, 0, 0, 0, 0) == -3)
				if (trigger(true, false) == true)
				{
					// Mirrored in phase 5, which passes 128 and -4 where this passes 0 and 4.
					spawn(5, 8000, 140, 5, 0, -40, 0, 40, 4, 3, 4, 0);
					return;
				}

				break;
				
			case 3:
				
				if (trigger(true, true) == true)
				{
					spawn(3, 4500, 300, 0, 64, -20, 54, 0, 0, 0, 0, 0);
					return;
				}
				
				break;
				
			case 4:

				if (trigger(true, true) == true)
				{
					spawn(3, 1080, 180, 0, 118, -20, 0, 0, 0, 0, 0, 0);
					spawn(3, 1080, 180, 0, 10, -20, 0, 0, 0, 0, 0, 0);
					
					return;
				}

				break;
				
			case 5:
				
				if (trigger(true, true) == true)
				{
					spawn(5, 8000, 140, 5, 128, -40, 0, 40, -4, 3, 4, 0);

					return;
				}

				break;
				
				
			case 6:

				// Passes false as the first argument, unlike the neighbouring phases.
				if (trigger(false, true) == true)
				{
					spawnTimes = new int[] { 500, 1000, 2500, 3000, 3500, 5000, 5500, 7000, 7500 };
					spawnKinds = new byte[] {  0,    5,    7,    3,    0,    5,    7,    3,    0 };
					spawnIndex = 0;
					nextEvent = elapsed;
					
					return;
				}

				break;
				
			case 7:

				if (findOrSpawn(true, 1, 2, 0, 0, 0, 0) == -3)
				if (trigger(true, true) == true)
				{
					spawn(3, 900, 180, 0, 54, -20, 0, 0, 0, 0, 0, 0);
					spawn(3, 900, 180, 0, 67, -20, 0, 0, 0, 0, 0, 0);
					// 30 × 10 = 300 and 30 × 2 = 60. These two spawns differ only in their fifth
					// and sixth arguments.
					spawn(5, 30 * 10, 30 * 2, 0, 22, -120, 0, 8 * 2, 0, 2, 0, 0);
					spawn(5, 30 * 10, 30 * 2, 0, 95, -220, 0, 8 * 2, 0, 2, 0, 0);
					
					return;
				}

				break;

			case 8:
				
				if (trigger(true, true) == true)
				{
					spawn(3, 900, 180, 0, 20, -20, 0, 0, 0, 0, 0, 0);
					spawn(3, 900, 180, 0, 94, -20, 0, 0, 0, 0, 0, 0);
					spawn(5, 30 * 10, 30 * 2, 0, 54, -70, 0, 8 * 2, 0, 2, 0, 0);
					spawn(5, 30 * 10, 30 * 2, 0, 74, -200, 0, 8 * 2, 0, 2, 0, 0);
					
					return;
				}

				break;
				
			case 9:
				
				// Always returns, whether or not the trigger fires.
				trigger(true, true);
				return;
				
				
			case 10:
				
				// The guard is spawned only while guardIndex is -1, and nothing here resets it.
				if (guardIndex == -1)
				{
					guardIndex = findOrSpawn(false, 8, 2, 0, 0, 1, 0);
				}
				
				if (trigger(true, true) == true)
				{
					finish();
					done = 1;
					
					return;
				}
				
				break;
				
			case 11:
				// Both nextCheck and timer must be 0 or less.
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
		
		if (done != 1)
		{
			runPhase(time);
		}
	}
	
}
