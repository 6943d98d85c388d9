/**
 * Level script: a frame-driven stage machine (stages 0 to 7) with two timed enemy spawners and
 * timed world-shake episodes.
 */
public final class Level1 extends GameState
{
	/**
	 * Set in setup step 0. Step 70 puts startTime into levelTimes, so step 70 must run after step
	 * 0.
	 */
	private int	startTime;
	
	private int	endTime;
	
	/** Time in ms to first spawn */
	// 8 seconds in
	private int spawnTimes[] = {8000,12000, 15000, 18000, 20000, 23000, endTime};
	
	/** Time in ms between spawns */
	private int spawnDelays[] = {-1,400, 700, 500, -1, 200, 600};
	
	/** Index of current enemy spawn episode within spawnTimes array */
	private int spawnIndex = 0;
	
	/**
	 * A value of -1 means spawner A is idle. It is not counted down and nothing spawns. Spawn
	 * episode i uses spawnDelays[i] from spawnTimes[i-1] onward, e.g. one spawn every 400 ms from
	 * 8000 to 12000, and none from 18000 to 20000. The index stops at the last slot, so the last
	 * spawnTimes entry is never read as a time.
	 */
	private int spawnCountdown = -1; 
	
	// 2nd set of spawn vars
	/** Time in ms to first spawn */
	private int altSpawnTimes[] = {4000,8000, 13000, 18000, 20000, 23000, startTime};
	
	/** Time in ms between spawns */
	private int altSpawnDelays[] = {-1,1000, -1, 800, -1, 700, -1};
	
	/** Index of current enemy spawn episode within altSpawnTimes array */
	private int altSpawnIndex = 0;
	
	/**
	 * Same rules as spawnCountdown, applied to the alt* arrays. For example, from 4000 to 8000
	 * there is one spawn every 1000 ms.
	 */
	private int altSpawnCountdown = -1; 
	
	/**
	 * Unlike the spawn arrays, every entry here is read as a start time. Episode i shakes from
	 * updateSpeedTimes[i] for updateSpeedDurations[i] ms, e.g. 7500 to 10500.
	 */
	private int updateSpeedTimes[] = {7500,18000, this.startTime};
	
	/** Length in ms of time to keep speed at the updateSpeed value */
	private int updateSpeedDurations[] = {3000,5000, 3000};
	
	/** The index of the current speed-change episode. */
	private int speedIndex = 0;
	
	/** Row number of target object */
	private int targetRow;
	


	@Override
	public final void update(long dt)
	{
		// Runs first because it sets alive, which the edge check and stage logic below read.
		updatePlayerState(dt);
		
		// Update timer.
		elapsed += dt;
		// Stop sideways movement near the edges.
		int column;
		if (stage == 0 && alive && ((column = columnAt(vars[3],vars[5])) <= 2 || column >= 13))
		{
			vars[5] = 0;
		}
		
		// Return the world offset to its resting position.
		if (!alive && (stage == 0 || stage == 1))
		{
			adjustSpeed();
		}
		
		// Get input
		if (this.inputPending) processInput(dt);
		
		// When inputPending is set in mode 1, input is processed twice in this frame.
		if (mode == 1)
		{
			processInput(dt);
		}		
		updateLabels(dt);
		updateTimers(dt, false);
		prepareWorld();	
		simulate(dt);
		runPhase(dt);
		// Run renderer's managed objects.
		renderer.updateAnimations(dt);
		renderer.updateParticles(dt);
		centerView(dt, true);
		updateEffects(dt);
		render(dt);
		updateScore();
		checkCollisions();
		updateHud(dt);
	}

	/**
	 * Returns true if the pressed key is ok to be used to skip the level.
	 * @param key the pressed key's key code.
	 */
	@Override
	public final boolean isSkipKey(int key)
	{
		// Key 4 skips the level in every stage except 3.
		if(key == 4 && stage != 3)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The real setup routine method.
	 * @param hardRestart skips loading the background sprites when true.
	 * @throws Exception 
	 */
	public final void advanceSetup(boolean hardRestart) throws Exception
	{
		// One step per call, so loading is spread over several frames. Step 100 ends the sequence.
		switch(setupStep)
		{
		case 0:
			// Load specific data for this stage.
			startTime = 26000;
			endTime = 65000;
			updateSpeedTimes[2] = startTime;
			targetRow = -1;
			resetState();
			configure(true, true, true, false);
			renderer.weapon = 1;
			renderer.scrollActive = false;
			renderer.layoutOffset = 38;
			setupStep = 20;
			break;
			
		case 20:
			renderer.allocateSprites(spriteCount);
			spawned = false;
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
			// With hardRestart set, steps 61 to 64 are skipped together with sprite 0.
			if (!hardRestart)
			{
				renderer.loadSprite(0);
				setupStep = 61;
			}
			else
			{
				setupStep = 70;
			}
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
			renderer.loadSprite(7);
			setupStep = 64;
			break;
		case 64:
			renderer.loadSprite(10);
			setupStep = 70;
			break;
			
		case 70:
			renderer.loadSpriteFrame(40, 0);
			offset = 40;
			engine.attach(this);
			
			this.levelTimes =  new int[]{
				2000,14000, startTime, 30000, 35000, 40000, 45000, 50000, 55000
			}; 
			// random.nextInt() % 2 can be -1, 0 or 1, so these rows are 2..4, 7..9 and 10..12.
			// There are nine rows, one per levelTimes entry.
			levelRows = new int[]{
				2, 2, 17,
				(3 + (random.nextInt() % 2)), 5, 17,
				8 + (random.nextInt() % 2), 11 + (random.nextInt() % 2), 9
			};
			setupStep = 80;
			break;
			
		case 80:
			renderer.loadSprite(5);
			setupStep = 81;
			break;
			
		case 81:
			renderer.loadSprite(9);
			setupStep = 85;
			break;
		case 85:
			
			setupStep = 90;
			break;
			
		case 90:
			// Also fill the grid.
			fillGrid(10);
			
			// Prepare the offset scrolling.
			prepareOffset(40);
			
			// Spawn grid-based row objects.
			spawnGrid(10, 10, 20);
			
			renderer.setLayerDepth(10);
			renderer.prepareGround(10);
			grid = new int[2][2];
			cells = new int[2][9];
			// Must init offset-scroll settings.
			offsetStep = 0;
			// Stage 1 raises this by 100 per frame to -400, and stage 2 lowers it back to -800.
			this.scrollY = -800;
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
			// Holds the level at step 99 until more than 1000 ms have passed since clock.stamp.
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
		// Sprite 9 is unloaded on every path. The others are unloaded only when hardRestart is
		// false.
		if (!hardRestart)
		{
			renderer.unloadSprite(10);
			renderer.unloadSprite(0);
			renderer.unloadSprite(3);
			renderer.unloadSprite(5);
			renderer.unloadSprite(7);
		}
		renderer.unloadSprite(9);

		renderer.clearParticles();
		renderer.clearLayers();
		clearObjects();
		clearRows();

		renderer.freeSprites();
		levelTimes = null;
	    levelRows = null;
		grid = null;
		cells = null;
		try{
			releaseResources();
		}
		catch(Exception e){
			// Ignored.
		}
		
		
	}
	
	@Override
	public final void updatePlayerState(long dt)
	{
		frameConsumed = false;
		if (!SoundPlayer.playing || !levelChecker.check(soundManager, starsInitialized))
		{
			soundRetry = 10;
		}
		if ((alive = vars[2] != 4 && vars[2] != 2) && stage != 2)
		{
			movePlayer(dt);
			animatePlayer(dt);
		}
	}


	/**
	 * Does level-stage checking logic.
	 * @param dt
	 */
	public final void checkPhase(long dt)
	{
		switch(stage)
		{
		case 0:
			if (elapsed >= startTime)
			{
				stage++;
				break;
			}
			break;
			
		case 1:
			// Leaves stage 1 at startTime + 3000 (29000), but only when the game is not paused and
			// hitIndex is -1.
			if (elapsed >= startTime + 3000 && !this.paused && hitIndex == -1)
			{
				startTransition();
				stage++;
				mode = 1;
				spawned = false;
			}
			break;
			
		
		case 2:
			if (!renderer.scrollActive)
			{
				stage++;
			}
			break;
		case 3:
			// Stop scrolling.
			mode = 0;
			
			if (elapsed >= endTime){
				stage++;
			}
			break;
		case 4:
			if (this.countInactive() == objects.length)
			{
				stage++;
			}
			break;
		case 5:			
			// targetRow is still -1 when stage 5 is entered. The runPhase switch calls
			// updateTarget in that same frame, so this check only runs from the next frame, after
			// targetRow has been set.
			if (objects[targetRow][9] == 1)
			{
				spawnBurst(objects[targetRow][3], objects[targetRow][4], 18, 80, 5);
				stage++;
				break;
			}
			break;
		case 6:
			// Moves on once the target is inside x 20..156 and y 20..165. updateTarget nudges it
			// there by 1 px per frame.
			if (
					objects[targetRow][4] >= 20 &&
					objects[targetRow][4] <= 165 &&
					objects[targetRow][3] >= 20 &&
					objects[targetRow][3] <= 156
				)
			{
				stage++;
			}
			break;
		}
	}

	/**
	 * Does level-stage logic, after checking for a stage change.
	 * @param dt
	 */
	@Override
    public final void runPhase(long dt)
	{
		// The stage check runs before the stage's work, so a new stage's work starts in the same
		// frame as the change.
		checkPhase(dt);
		
		switch(stage)
		{
		case 0:
		{
			if (alive)
			{
				if (!shakeWorld())
				{
					adjustSpeed();
				}
				
				this.animateTarget();
			}	
			scheduleSpawnA(dt);
			scheduleSpawnB(dt);
			
			updateScroll(true,false);
			
			// Spawn deque objects if possible.
			if (spawnRows(2000,true,0,0))
			{
				for(int i = 0 ; i < objects.length; i++)
				{
					if(objects[i][2] == 1 && objects[i][3] < 0)
					{
						// Assign a new offset column
						objects[i][3] = this.toScreenX(random.nextInt() % 3 + 7);
						objects[i][4] = -10;
						objects[i][18] = 600;
						objects[i][12] = 0;
					}
				}
			}
			updateEnemies(dt);

			advanceRows();			
			break;
		}
		case 1:	
			if (scrollY < -400)
			{
				this.scrollY += 100;
			}
			else
			{
				scrollY = -400;
			}
			
			if (alive)
			{
				if (!shakeWorld())
				{
					adjustSpeed();
				}
				
				this.animateTarget();
			}
			
			if (!spawned)
			{
				// Spawns one enemy in each of columns 4..13, only once, because spawned is set
				// after the loop.
				for (int e = 4; e <= 13; e++)
				{
					spawnEnemy(
						3, 
						2, 
						true, 
						this.toScreenX(e),
						-20 + random.nextInt() % 5,
						true,
						0,
						-1
					);
				}		
				spawned = true;
			}			
			break;
		case 2:
			if (scrollY > -800)
			{
				this.scrollY -= 100;
			}
			else
			{
				scrollY = -800;
			}
			
			adjustSpeed();
			renderer.scrollActive = true;
			// Update player position.
			if (vars[3] > 89)
			{
				vars[5]--;
			}
			else if (vars[3] < 87)
			{
				vars[5]++;
			}
			
			updateEnemies(dt);				
			break;
		case 3:
		{
			if (scrollY < -400)
			{
				this.scrollY += 100;
			}
			else
			{
				scrollY = -400;
			}
			// There is no break, so stage 3 also runs stage 4's row and object updates.
			scheduleSpawnA(dt);
			updateScroll(false,true);
		}
		case 4:
			// Update environment.
			spawnRows(3000,true,0,0);
			advanceRows();
			
			for(int i = 0; i < objects.length; i++)
			{				
				if (objects[i][2] == 1)
				{
					engine.updateObject(objects[i],i);
				}
				
			}
			
		
			break;
		case 5:	
			updateTarget();						
				
			for(int i = 0; i < objects.length; i++)
			{				
				if (objects[i][2] == 1)
				{
					engine.updateObject(objects[i], i);
				}
				
			}
			
			break;
		case 6:
			updateTarget();
			break;
		case 7:
			updateTarget();
			
			// finishTime is -1 only until the first frame of stage 7, so showResult runs once.
			if (finishTime == -1)
			{
				finishTime = elapsed;				
				showResult(2, false);				
			}
			
			break;		
		}
		
		
	
	}
	
	public final void scheduleSpawnA(long dt)
	{
		if (spawnCountdown != -1)
		{
			spawnCountdown -= dt;
			// A countdown that lands on -1 is moved past it, since -1 marks an idle spawner.
			if (spawnCountdown == -1) { spawnCountdown = -2; }
		}
		// Allow cycling through spawn timings.
		if (spawnIndex < spawnTimes.length - 1 && elapsed >= spawnTimes[spawnIndex])
		{
			spawnIndex++;
			spawnCountdown = spawnDelays[spawnIndex];
		}
		else
		{
			if (spawnCountdown <= 0)
			{
				if (spawnCountdown != -1)
				{
					// Reset countdown
					spawnCountdown = spawnDelays[spawnIndex];	
					
					spawnEnemy(
						1, 
						stage > 1 ? 2 : 3, 
						true, 
						this.toScreenX((random.nextInt() % 5 + 7)), 
						-20,
						stage == 0,
						0,
						8
					);
				}
			}
		}
	}
	
	public final void scheduleSpawnB(long dt)
	{
		if (altSpawnCountdown != -1)
		{
			altSpawnCountdown -= dt;
			if (altSpawnCountdown == -1) { altSpawnCountdown = -2; }
		}
		// Allow cycling through spawn timings.
		if (altSpawnIndex < altSpawnTimes.length - 1 && elapsed >= altSpawnTimes[altSpawnIndex])
		{
			altSpawnIndex++;
			altSpawnCountdown = altSpawnDelays[altSpawnIndex];
		}
		else
		{
			if (altSpawnCountdown <= 0)
			{
				if (altSpawnCountdown != -1)
				{
					spawnEnemy(
						1, 
						10, 
						true, 
						(Math.abs(random.nextInt()%2) == 0 ? this.toScreenX(12) : this.toScreenX(3)), 
						30,
						false,
						0,
						0
					);
					
					// Reset countdown
					altSpawnCountdown = altSpawnDelays[altSpawnIndex];	
				}
			}
		}
	}
	
	public final void updateEnemies(long dt)
	{
		int l = objects.length;
		int column;
		int mX;
		
	
		for(int e = 0; e < l; e++)
		{
			if (objects[e][2] == 1)
			{
				 if (stage == 0 || stage == 1)
				 {
					 objects[e][3] -=  (this.scrollDx);
					 objects[e][4] -= 
						 (
							 scrollDy / 2
							 +
							 Math.abs(random.nextInt() % 2)
						 ) 
					 ;
					 
				 
					 // Field 18 is a 600 ms timer. When it runs out, new direction bits 14 and 15
					 // are picked. Until then, velocity fields 5 and 6 get a speed of 1 or 2 in
					 // the direction those bits give.
					 if (objects[e][18] <= 0)
					 {
						 objects[e][18] = 600;						
						objects[e][14] = Math.abs(random.nextInt() % 2);
						objects[e][15] = Math.abs(random.nextInt() % 2);
					 }
					 else
					 {
						objects[e][18] -= dt;	
						mX = Math.abs(random.nextInt() % 2) + 1;
						objects[e][5] = (objects[e][14] == 0 ? -mX : mX);
						objects[e][6] = (objects[e][15] == 0 ? -mX : mX);
					 }
					 // Columns 6..9 step normally. At 5 or below, or at 10 or above, field 5 is
					 // nudged by mX and the vertical direction is flipped to a speed of 2.
					 mX = 
						(
							 ((column = columnAt(objects[e][3],objects[e][5])) <=  5 ? -1 : (column >= 10? 1 : 0))
						);
					 
					 if (mX != 0)
					 {
						 
						 objects[e][5] += mX;
						 objects[e][6] = (objects[e][6] > 0? -2 : 2);// Reverse vertical direction.
						 
						 if (column >= 11 || column <= 4)
						 {
							 // Throw sparks.
							 renderer.addSpark( objects[e][3] + random.nextInt()%8 ,  objects[e][4] + random.nextInt() % 8);
							 renderer.addSpark( objects[e][3] + random.nextInt()%7 ,  objects[e][4] + random.nextInt() % 7);
							 renderer.addSpark( objects[e][3] + random.nextInt()%6 ,  objects[e][4] + random.nextInt() % 6);
							 renderer.addSpark( objects[e][3] + random.nextInt()%5 ,  objects[e][4] + random.nextInt() % 5);							 
							 markHit(objects[e], 3);
							 
							 // At column 3 or below, or 12 or above, the velocity is set to 8 away
							 // from that edge, and bit 14 is set to match so the next timer reset
							 // keeps that way.
							 if (column >= 12 || column <= 3)
							 {
								 // Back off.
								 objects[e][5] = (column <= 3 ? 8 : -8);
								 objects[e][14] = (column <= 3? 1 : 0);
							 }
						 }
					 }
					 else
					 {
						engine.stepObject(objects[e], e); 
					 }

					// Despawn at the bottom.
					 if 
					(
						 
						 objects[e][4] 
						 >= 
						(
							195
						)
					)
					 {
						 objects[e][2] = 4;
					 }
		         }
				 else if (stage == 2)
				 {
					 // Side movement.
					 if (objects[e][3] > 156)
					 {
						objects[e][3]--;
					 }
					 else if (objects[e][3] < 20)
					 {
						 objects[e][3]++;
					 }
				 }
				 
			}
		}
	}
	
	/**
	 * Column times 16, minus offset. The absolute value means a negative column maps like its
	 * positive one. For example, column 7 at offset 40 gives 112 - 40 = 72.
	 */
	public final int toScreenX(int lcol)
	{
		
		return ((Math.abs(lcol) << 4) - this.offset);
	}
	
	/** 
	 * Shakes the world offset while a speed-change episode is active.
	 * Returns true while one is active.
	 */
	public final boolean shakeWorld()
	{
		if (
				speedIndex < updateSpeedTimes.length && 
				elapsed >= updateSpeedTimes[speedIndex]
			)
		{
			// Alternates between +2 and -2 px each frame, so offset and vars[3] swing but return
			// to where they were every two frames. This also returns true on the frame the episode
			// ends.
			offsetStep = (offsetStep > 0 ? -200 : 200);
			vars[3] += (offsetStep/100);
			offset += (offsetStep/100);
			if (elapsed >= updateSpeedTimes[speedIndex] + updateSpeedDurations[speedIndex])
			{
				speedIndex++;
			}
			return true;
		}
		
		return false;
		
	}
	
	/** Gradually return the world offset to its resting position */
	public final void adjustSpeed()
	{
		if (offset != 40)
		{
			// Go back to normal position.
			offsetStep = (offset > 40 ? -100 : 100);
			offset += (offsetStep/100) ;
			return;
		}
		else
		{
			offsetStep = 0;
			return;
		}
		
	}
	
	/**
	 * Moves the object held in vars sideways and throws sparks near the edges.
	 * Should be invoked every frame.
	 */
	public final void animateTarget()
	{
		int column;
		// Drifts right at column 7 or below and left otherwise. The edge bands below add vertical
		// jitter of ±3, a push-back of 10, and sparks.
		int drift = (column = columnAt(vars[3],0)) 
			<= 7 ? -1 : 1;
				
		vars[5]+= drift;
		
		if (column >= 10 || column <= 5)
		{
			vars[4] += (Math.abs(random.nextInt() % 2) == 0 ? -3 : 3);
		}
		
		if (column >= 12 || column <= 3)
		{
			vars[5] = (column <= 3 ? 10 : -10);
		}
		
		// Throw sparks.
		if (column >= 11 || column <= 4)
		{
			renderer.addSpark( vars[3] + random.nextInt()%8 ,  vars[4] + random.nextInt() % 8);
			renderer.addSpark( vars[3] + random.nextInt()%7 ,  vars[4] + random.nextInt() % 7);
			renderer.addSpark( vars[3] + random.nextInt()%6 ,  vars[4] + random.nextInt() % 6);
			renderer.addSpark( vars[3] + random.nextInt()%5 ,  vars[4] + random.nextInt() % 5);
			renderer.addSpark( vars[3] + random.nextInt()%4 ,  vars[4] + random.nextInt() % 4);
			
			markHit(vars, 3);
		}
	}
	
	/**
	 * Manages most of the currently-required target object's behavior.
	 * Should be invoked every frame.
	 */
	public final void updateTarget()
	{
		if (targetRow == -1)
		{
			// Spawn target object.
			prepareTarget(1);
			// addTarget's return value is kept as the target's row in objects.
			targetRow = addTarget(15,88,-20,-1,false,4,4);
			
			setTargetState(targetRow, 1, -1, -1, -1);
		}
		else
		{
			if (objects[targetRow][9] == 1)
			{
				renderer.addSpark( objects[targetRow][3] + random.nextInt()%8 ,  objects[targetRow][4] + random.nextInt() % 8);
				renderer.addSpark( objects[targetRow][3] + random.nextInt()%8 ,  objects[targetRow][4] + random.nextInt() % 8);
				renderer.addSpark( objects[targetRow][3] + random.nextInt()%7 ,  objects[targetRow][4] + random.nextInt() % 7);
				renderer.addSpark( objects[targetRow][3] + random.nextInt()%7 ,  objects[targetRow][4] + random.nextInt() % 7);
				// Keep the target inside the bounds.
				if (objects[targetRow][4] <= 20 || objects[targetRow][4] >= 165)
				{
					objects[targetRow][4] += (objects[targetRow][4] <= 20 ? 1 : -1);
				}
				if (objects[targetRow][3] <= 20 || objects[targetRow][3] >= 156)
				{
					objects[targetRow][3] += (objects[targetRow][3] <= 20 ? 1 : -1);
				}
			}
			else
			{
				finishTarget();
			}
			
		}
		
		
	}
}
