/**
 * Runs a staged level: falling enemies spawn on a random timer while scrolled rows play out, then,
 * once every object row is inactive, a target is added and the result is shown. update drives each
 * frame, and runPhase does the current stage's work before checkPhase decides whether to advance,
 * so a new stage's logic first runs on the next frame. advanceSetup does one loading step per call
 * and must be called repeatedly until setupStep reaches 100; unload releases what it loaded. The
 * settings.ready flag, cleared at setup, lets the music transition start only once.
 */
public final class Level2 extends GameState
{
	/**
	 * Elapsed time in ms after which spawnFalling may place the next falling enemy.
	 */
	private int nextSpawnTime = 0;
	
	/**
	 * Row of objects last filled by spawnFalling; it refers to that row inside objects, so writes
	 * through it change the object itself.
	 */
	private int spawnRow[];
	
	/**
	 * Row of the target object, -1 until manageTarget adds it; stage 2 of checkPhase waits on
	 * this.
	 */
	private int targetRow = -1;
	
	
	public final void update(long dt)
	{
		// During a transition only the transition and input advance, and the method returns before
		// elapsed grows, so level timers stand still.
		if (mode == 1)
		{
			renderer.setTranslation(0, 0);
			renderer.updateTransition(dt);
			processInput(dt);
			return;
		}
		
		// Update timer.
		elapsed += dt;
		
		updatePlayerState(dt);
		
		updateLabels(dt);
		updateTimers(dt, false);
		// Get input.
		if (this.inputPending) processInput(dt);
		prepareWorld();
		simulate(dt);
				
		// The vertical scroll is forced back to -200 every frame, before the view is centred.
		scrollY = -200;
		
		centerView(dt, true);
		runPhase(dt);
		// Run renderer's managed objects.
		renderer.updateAnimations(dt);
		renderer.updateParticles(dt);
		
		for(int i = 0; i < objects.length; i++)
		{
			if (objects[i][2] == 1)
			{
				engine.updateObject(objects[i], i);
			}			
		}

		
		// Render.
		render(dt);
		
		updateScore();
		checkCollisions();
		updateHud(dt);
	}
	
	@Override
	public final boolean isSkipKey(int key)
	{
		// Only key codes 2, 3 and 4 may skip the level.
		if (key != 2 && key != 3 && key != 4)
		{
			return false;
		}
		return true;
	}
	
	public final void advanceSetup(boolean hardRestart) throws Exception
	{
		switch(setupStep)
		{
		case 0:			
			resetState();
			
			setupStep = 20;
			// Cleared so checkPhase can start the music transition once in this run.
			settings.ready = false;
			configure(true, true, false, false);
			renderer.setLayerDepth(50);

			break;	
			
		case 20:
			renderer.allocateSprites(spriteCount);			
			setupStep = 21;
			break;

		case 21:
			renderer.loadSprites(spriteCount);
			setupStep = 40;
			break;
			
		case 40:
			renderer.initBuffers();		
			setupStep = 60;
			break;
			
		case 60: 
			renderer.loadSprite(0);
			setupStep = 61;
			break;
			
		case 61:
			renderer.loadSprite(2);
			setupStep = 62;
			break;
		case 62:
			renderer.loadSprite(3);
			setupStep = 63;
			break;
		case 63:
			renderer.loadSprite(10);
			setupStep = 64;
			break;
		case 64:
			renderer.loadSprite(7);
			setupStep = 70;
			break;
		case 70:
			engine.attach(this);
			
			this.levelTimes =  new int[]{
				1,1,10,10,355,35500,45500,55500,65500,65500,75500,85500,85500,95500,95500,105500,115500,115500
			}; 
			levelRows = new int[]{
				36, 37, 33,
				34, 6, 15,
				17, 18, 4, 13,
				8, 6, 15, 17,
				18, 8, 3, 12
			};
			// Scale all times down by a factor of three.
			for (int i = 0; i < levelTimes.length; i++)
			{
				// Integer division truncates: 35500 becomes 11833, 355 becomes 118 and 1 becomes
				// 0.
				levelTimes[i] /= 3;
			}
		
			setupStep = 80;
			break;
		case 80:
			renderer.loadSprite(1);
			setupStep = 81;
			break;
		case 81:
			renderer.loadSprite(8);
			setupStep = 85;
			break;
			
			
		case 85:
			setupStep = 90;
			break;
			
			
		case 90:
			this.offsetStep = 0;
			
			// Fill the grid.
			fillGrid(10);
			
			// Spawn grid-based row objects.
			spawnGrid(10, 10, 20);
			
			renderer.prepareGround(10);
			grid = new int[2][2];
			cells = new int[2][9];

			setupStep = 91;
			break;
			
		case 91:
			if (this.setupDone)
			{
				// If leaving this level, move on to the next step in reversal.
				setupStep = 95;
			}
			else
			{
				continueSetup();
			}
			break;
			
		case 95:
			
			setupStep = 99;
			break;
		case 99:
			// Each call stays at step 99 until more than a second has passed since clock.stamp.
			if (clock.stamp + 1000L < System.currentTimeMillis())
			{
				setupStep = 100;
			}
			break;
		}
	}

	/**
	 * Unloads this level.
	 * @param hardRestart - when true, the shared sprites stay loaded.
	 */
	@Override
	public final void unload(boolean hardRestart)
	{
		try {
		
			// On a hard restart the shared sprites stay loaded, while sprites 8 and 1 are always
			// released.
			if (!hardRestart)
			{
				renderer.unloadSprite(10);
				renderer.unloadSprite(0);
				renderer.unloadSprite(3);
				renderer.unloadSprite(7);
			}
			renderer.unloadSprite(8);
			renderer.unloadSprite(1);
			clearObjects();
			clearRows();
			
			
			levelTimes = null;
			levelRows = null;
			grid = null;
			cells = null;
			
			renderer.freeSprites();
			renderer.clearParticles();
			renderer.clearLayers();
			try{
				releaseResources();
			}
			catch(Exception e){
				// Ignored.
			}
		}
		catch(Exception e){
			// Ignored.
		}
	}

	
	public final void checkPhase(long dt)
	{
		switch(stage)
		{
		case 0:
			// After 26 s the level moves to stage 1 whether or not the transition has run.
			if (elapsed > 26000){
				stage++;
				break;
			}
			else if(settings.musicOn && !paused && hitIndex == -1 && !settings.ready && (elapsed > 5000 || vars[10] < 100 || level < 6))
			{
				// Requires music on, no pause, no pending hit and no earlier transition, plus
				// elapsed over 5 s, vars[10] under 100 or level under 6.
				mode = 1;
				settings.ready = true;
                startTransition();
                clock.reset();
			}
			break;
		case 1:
			
			if (this.countInactive() == objects.length)
			{
				stage++;
				break;
			}
			break;
		case 2:
			// Waits until the target has been added, since targetRow is no longer -1, and no
			// objects are active.
			if (targetRow != -1 && countActive() == 0){
				mode = 1;
                // If the transition has not run yet, it is played through here by calling
                // processInput until mode leaves 1, and mode is then set back to 1.
                if (!settings.ready)
                {
                    startTransition();
                    while(mode == 1)
                    {
                        processInput(dt);
                    }
                    mode = 1;
                    settings.ready = true;
                }
                stopObjects();
				showResult(2, false);
                clock.reset();
				stage++;
			}
			break;
			
		}
	}

	/**
	 * Does level-stage logic, then checks for a stage change.
	 * @param dt
	 */
	@Override
    public final void runPhase(long dt)
	{
		// Stage 0 has no break, so each frame it also runs stage 1's row spawning and row advance.
		switch(stage)
		{
		case 0:
			
		{
			spawnFalling();
			updateScroll(true,false);
		}
		case 1:
		
		{	
			
			spawnRows(5500,true,0,0);
			advanceRows();			
			break;
		}
		case 2:
			manageTarget();
			break;
			
			

		case 3:
			// finishTime stays at -1 until set, so only the first stage 3 frame records it.
			if (finishTime == -1)
			{
				finishTime = elapsed;
			}
			
			break;
			
		}
		checkPhase(dt);
		
	}
	public final void spawnFalling()
	{		
            if (nextSpawnTime < elapsed)
            {
                    // Before startOffset + levelTimes[0], the gap is 600 or 800 ms, from (0..1 +
                    // 3) * 200; afterwards it is 600, 750 or 900 ms, from (0..2 + 4) * 150.
                    if (elapsed < startOffset + levelTimes[0])
                    {
                            nextSpawnTime = elapsed + 
                                    (Math.abs(random.nextInt() % 2) + 3) * 200;
                    }
                    else
                    {
                            nextSpawnTime = elapsed + 
                                    (Math.abs(random.nextInt() % 3) + 4) * 150;
                    }
                    int rand = Math.abs(random
                                    .nextInt() % 3);
                    int slot;
                    // nextSpawnTime has already moved on, so when no slot is free this spawn is
                    // dropped, not retried on the next frame.
                    if ((slot = findFreeSlot()) == -1)
                    {
                        return;
                    }
                    spawnRow = objects[slot];
                    spawnRow[2]  = 1;
                    // abs(nextInt() % 16) is 0 to 15, giving x from 10 to 160 in steps of 10.
                    spawnRow[3] = Math.abs(random.nextInt() % 16)
                            * 10 + 10;
                    spawnRow[4] =  -5;
                    spawnRow[1]  =  3;
                    spawnRow[24]  =  -1;
                    
                    spawnRow[5]  =  0;
                    spawnRow[6]  =  -8;
                    spawnRow[7]  =  4;
                    // Columns 9 and 8 are copied from GameData.enemyStats columns 0 and 4 for the
                    // type set in column 1.
                    spawnRow[9]  =  GameData.enemyStats[spawnRow[1]][0];
                    spawnRow[12]  =  0;
                    spawnRow[10]  = 0;
                    spawnRow[17] =  -1;
                    spawnRow[8] = GameData.enemyStats[spawnRow[1]][4];
                    spawnRow[26]  = -1;
                    spawnRow[22] = 2;
                    spawnRow[28] = 0;
                    
            }
	}
	
	final void manageTarget(){
		// The first call adds the target and stores its row; every later call hands over to
		// finishTarget.
		if (targetRow == -1){
			prepareTarget(1);
			targetRow = addTarget(14, 88, -20, -1, true, 4, 4);
			setTargetState(targetRow, 1, -1, -1, -1);
		}
		else {
			finishTarget();
		}
		
	}
}
