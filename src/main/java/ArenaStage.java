/**
 * Scripts one stage as a per-tick state machine. tick calls updateFrame and, unless transition is
 * 1, calls runPhase. runPhase drains the spawn queue and, when not paused, runs the branch chosen
 * by scriptStep. Most branches wait for checkLevelClear to return true, then either queue spawners
 * with queueSpawn or install a wave schedule. A schedule fills waveTimes and waveIds with matching
 * lengths, resets waveIndex and stamps waveBase. setup loads tiles, map and seven sprite sets, and
 * teardown unloads the same seven before disposing the scene.
 */
public final class ArenaStage extends GameStage
{
	
	private int guardIndex = -1;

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
		scene.loadSprite(9);
		scene.loadSprite(3);
		scene.loadSprite(4);
		
		scene.rowStart = 0;
		// Sets rowLimit 10 directly, where the other stages use scene.mapHeight.
		scene.rowLimit = 10;
		
		scriptStep = 0;
		loadProgress = 100;
		scrollSpeedY = -400;
	}
	
	@Override
	public final void teardown(boolean keepState)
	{
		scene.unloadSprite(10);
		scene.unloadSprite(2);
		scene.unloadSprite(9);
		scene.unloadSprite(3);
		scene.unloadSprite(4);
		scene.unloadSprite(0);
		scene.unloadSprite(7);
		scene.dispose();
	}
	
	private final void runPhase(long time)
	{
		processQueue();
		
		if (!paused)
		{
			switch (scriptStep)
			{

				
			case 0:
				
				if (checkLevelClear(true, true) == true)
				{
					queueSpawn(5, 480, 30, 0, 64, -120, 64, 10, 0, 2, 0, 0);
				}
				
				break;
				
			case 1:
				
				if (checkLevelClear(true, true) == true)
				{
					// The two arrays are kept the same length, eight entries each, with the times
					// in ascending order.
					waveTimes = new int[] {  1000, 1500, 3000, 3500, 5000, 5500, 7000, 7500 };
					waveIds = new byte[] {    0,    5,    7,    3,     0,    5,    7,    3 };
					waveIndex = 0;
					// this.time is written explicitly because the parameter named time hides the
					// field.
					waveBase = this.time;
					
					return;
				}
				
				break;
				
			case 2:
				
				// checkLevelClear is called only after trySpawn reports -3.
				if (trySpawn(true, 1, 2, 0, 0, 0, 0) == -3)
				if (checkLevelClear(true, false) == true)
				{
					queueSpawn(5, 8000, 140, 5, 0, -40, 0, 40, 4, 3, 4, 0);
					return;
				}

				break;
				
			case 3:
				
				if (checkLevelClear(true, true) == true)
				{
					queueSpawn(3, 4500, 300, 0, 64, -20, 54, 0, 0, 0, 0, 0);
					return;
				}
				
				break;
				
			case 4:

				if (checkLevelClear(true, true) == true)
				{
					queueSpawn(3, 1080, 180, 0, 118, -20, 0, 0, 0, 0, 0, 0);
					queueSpawn(3, 1080, 180, 0, 10, -20, 0, 0, 0, 0, 0, 0);
					
					return;
				}

				break;
				
			case 5:
				
				if (checkLevelClear(true, true) == true)
				{
					queueSpawn(5, 8000, 140, 5, 128, -40, 0, 40, -4, 3, 4, 0);

					return;
				}

				break;
				
				
			case 6:

				if (checkLevelClear(false, true) == true)
				{
					waveTimes = new int[] { 500, 1000, 2500, 3000, 3500, 5000, 5500, 7000, 7500 };
					waveIds = new byte[] {  0,    5,    7,    3,    0,    5,    7,    3,    0 };
					waveIndex = 0;
					waveBase = this.time;
					
					return;
				}

				break;
				
			case 7:

				if (trySpawn(true, 1, 2, 0, 0, 0, 0) == -3)
				if (checkLevelClear(true, true) == true)
				{
					queueSpawn(3, 900, 180, 0, 54, -20, 0, 0, 0, 0, 0, 0);
					queueSpawn(3, 900, 180, 0, 67, -20, 0, 0, 0, 0, 0, 0);
					// The products evaluate to 300, 60 and 16, the same constant forms used in
					// phase 8.
					queueSpawn(5, 30 * 10, 30 * 2, 0, 22, -120, 0, 8 * 2, 0, 2, 0, 0);
					queueSpawn(5, 30 * 10, 30 * 2, 0, 95, -220, 0, 8 * 2, 0, 2, 0, 0);
					
					return;
				}

				break;

			case 8:
				
				if (checkLevelClear(true, true) == true)
				{
					queueSpawn(3, 900, 180, 0, 20, -20, 0, 0, 0, 0, 0, 0);
					queueSpawn(3, 900, 180, 0, 94, -20, 0, 0, 0, 0, 0, 0);
					queueSpawn(5, 30 * 10, 30 * 2, 0, 54, -70, 0, 8 * 2, 0, 2, 0, 0);
					queueSpawn(5, 30 * 10, 30 * 2, 0, 74, -200, 0, 8 * 2, 0, 2, 0, 0);
					
					return;
				}

				break;
				
			case 9:
				
				// Phase 9 polls checkLevelClear every tick, ignores its result and returns either
				// way.
				checkLevelClear(true, true);
				return;
				
				
			case 10:
				
				// guardIndex starts at -1, so trySpawn runs on the first tick of phase 10 and its
				// result is kept; only a -1 result would make it retry on the next tick.
				if (guardIndex == -1)
				{
					guardIndex = trySpawn(false, 8, 2, 0, 0, 1, 0);
				}
				
				if (checkLevelClear(true, true) == true)
				{
					// restartPhase runs before transition becomes 1; from then on tick only calls
					// updateFrame.
					restartPhase();
					transition = 1;
					
					return;
				}
				
				break;
				
			case 11:
				// Both completeTime and gameOverTime must be 0 or less.
				if (completeTime <= 0)
				if (gameOverTime <= 0)
				{
					// Once completeTime holds a time above 0 the outer test fails, so later ticks
					// leave the stamp unchanged.
					completeTime = this.time;
				}
				
				break;
				
			}
		}
	}
	
	@Override
	public final void tick(long time)
	{
		updateFrame(time);
		
		if (transition != 1)
		{
			runPhase(time);
		}
	}
	
}
