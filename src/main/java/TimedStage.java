/**
 * Scripts a stage with a slower scroll of -200 through seven scriptStep phases. runPhase runs
 * while tick finds transition other than 1 and acts only when not paused. Wave phases fill
 * waveTimes and waveIds with matching lengths and set waveBase. The other phases gate on trySpawn
 * returning -3 and on checkLevelClear, and phases 1 and 5 end by calling restartPhase and setting
 * transition to 1. setup loads six sprite sets, and teardown unloads the same six before disposing
 * the scene.
 */
public final class TimedStage extends GameStage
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
		scene.loadSprite(5);
		
		scene.rowStart = 0;
		scene.rowLimit = scene.mapHeight;
		
		scriptStep = 0;
		loadProgress = 100;
		scrollSpeedY = -200;
	}
	
	@Override
	public final void teardown(boolean keepState)
	{
		scene.unloadSprite(10);
		scene.unloadSprite(2);
		scene.unloadSprite(9);
		scene.unloadSprite(5);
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
					waveTimes = new int[] { 1000, 3000, 5000, 6500, 8000, 9500, 11000, 12000 };
					waveIds = new byte[] {    0,    5,    3,    7,    0,    5,     3,     7 };
					waveIndex = 0;
					waveBase = this.time;
					
					return;
				}

				break;

			case 1:
				
				// The unbraced ifs act as one AND. checkLevelClear is not even called until trySpawn
				// reports -3, so its side effects wait too.
				if (trySpawn(true, 1, 2, 0, 0, 0, 0) == -3)
				if (checkLevelClear(true, false) == true)
				{
					// queueSpawn here runs after transition is set to 1, so the spawner is queued
					// while phase logic is stopped.
					restartPhase();
					
					transition = 1;
					
					queueSpawn(4, 10000, 1000, 0, 64, -20, 54, 0, 0, 0, 0, 0);
				}

				break;

				
			case 2:

				if (checkLevelClear(true, true) == true)
				{
					waveTimes = new int[] { 1000, 3500, 5000, 6500, 8000,  9000, 10000, 11000 };
					waveIds = new byte[] {    0,    5,    7,    3,    0,     5,     7,     3 };
					waveIndex = 0;
					waveBase = this.time;
					
					return;
				}
				
				break;
				
			case 3:
				
				if (trySpawn(true, 1, 2, 0, 0, 0, 0) == -3)
				if (checkLevelClear(true, true) == true)
				{
					queueSpawn(4, 12000, 750, 0, 64, -20, 54, 0, 0, 0, 0, 0);
					
					// Nine ids pair with nine ascending times ending at 13500.
					waveTimes = new int[] { 1000, 3000, 5000, 7000, 9000, 10500, 12000, 13000, 13500 };
					waveIds = new byte[] {    0,    5,    7,    3,    0,     5,     7,     3,     0 };
					waveIndex = 0;
					// Adding 8000 starts this schedule later than the other phases, which start
					// from time alone.
					waveBase = this.time + 8000;
					
					return;
				}

				break;
				
				
			case 4:
				
				if (trySpawn(true, 1, 2, 0, 0, 0, 0) == -3)
				if (checkLevelClear(true, true) == true)
				if (guardIndex == -1)
				{
					guardIndex = trySpawn(false, 8, 2, 0, 0, 1, 0);
					
					return;
				}
				
				break;
				
			case 5:
				
				if (checkLevelClear(true, true) == true)
				{
					restartPhase();
					transition = 1;
					
					return;
				}
				
				break;
				
			case 6:
				// completeTime is stamped once, and only while both it and gameOverTime are 0 or
				// less.
				if (completeTime <= 0)
				if (gameOverTime <= 0)
				{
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
		
		// Once transition is 1 the phase logic stops, but updateFrame still runs every tick.
		if (transition != 1)
		{
			runPhase(time);
		}
	}
	
}
