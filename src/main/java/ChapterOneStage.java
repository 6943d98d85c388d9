/**
 * Scripted stage driven by a phase sequence: three slots are launched,
 * a timed wave loop runs, then a scheduled wave table, then the boss
 * phase that ends the stage.
 *
 * Most of the level's simulation is inherited from {@link GameLevel}; this
 * subclass supplies the update loop, the setup steps and the scripted wave
 * schedule consumed from {@link #spawnSchedule}.
 */
public final class ChapterOneStage extends GameLevel
{

    /**
     * Enemy indices returned by fireMissile for the three scripted slots. Slot 0 later serves as
     * the boss whose fields 9, 26, 3, 4 and 7 are read. It is null until the first runPhase call,
     * and unload nulls it so the next run creates the slots again.
     */
    private int[] slotIds;


    /**
     * Wave schedule rows: {delay in ms after the phase start, enemy type,
     * path index, value stored in the enemy's field 27}. Consumed in
     * order by spawnNextEntry(); at most one row spawns per tick.
     */
    public static final int[][] spawnSchedule = new int[][]
    {
    {2000, 1, 21, 0},
    {4000, 1, 22, 2},
    {6000, 2, 23, 0},
    {8000, 1, 24, 2},
    {9000, 2, 21, 0},
    {10000, 1, 22, 2},
    {11000, 2, 23, 0},

    {12000, 2, 21, 0},
    {14000, 1, 23, 2},
    {16000, 2, 22, 0},
    {18000, 1, 24, 2},

    {20000, 1, 23, 2},
    {21000, 2, 22, 0},
    };


    /**
     * Next row of spawnSchedule to spawn. advancePhase resets it to 0, so the table always starts
     * from its first row when step 4 begins.
     */
    int spawnIndex = 0;


    /**
     * Value of time when the current sequence step began, set by advancePhase. Schedule delays and
     * the boss phase's 2000 ms and 12000 ms marks are measured from it.
     */
    int stepStart;

    /**
     * Earliest time for the next timed bullet. It is shared by the wave loop and the boss phase,
     * and both use a strict time > nextSpawnTime test.
     */
    int nextSpawnTime = -1;

    /**
     * Number of scheduleWaves calls since the wave loop began. The wave script is keyed on this
     * count, not on elapsed milliseconds.
     */
    int ticks = 0;

    /**
     * Next arc pattern (1..7) for the paired spawns after tick 900. The first nine ticks reset it
     * to 1, so the series always starts from pattern 1.
     */
    int waveCounter = 1;




    /**
     * Each call is one simulation tick. Movement, AI and the script all run before collisions,
     * sound and rendering, so the frame drawn shows this tick's final positions.
     */
    public final void update( long ms )
    {
        // While holdMode is 1 only the renderer and updatePhase run, and time is not advanced.
        // Schedule delays and boss timers are therefore frozen during a hold.
        if( holdMode == 1 )
        {
            renderer.setOrigin( 0, 0 );
            renderer.tick( ms );
            updatePhase( ms );
            return;
        }

        // Game clock in milliseconds. Every delay in this class compares against it.
        time += ms;

        updateBoard( ms );
        trackEnemies( ms );
        updateActors( ms, true );
        advanceTimers();
        updateDebris( ms );
        updateScene( ms, false );
        // Runs the scripted sequence. It comes after actors and scene have moved and before enemy
        // AI, so spawns made here are visible to the loop below in the same tick.
        updateTimeline( ms );

        if( pending )
            updatePhase( ms );

        updateEnemies( ms );
        releaseMissileLinks();


        // Only slots with field 2 equal to 1 are advanced. Free or finished slots are skipped.
        int length = enemies.length;

        for( int i = 0; i < length; i++ )
            if( enemies[i][2] == 1 )
            {
                enemyAi.advance( enemies[i], i );

                // Type 4 entities are also shifted against the scene drift. On y they move an
                // extra 2 each tick; the step-3 cleanup works on the same type 4 entries.
                if( enemies[i][1] == 4 )
                {
                    enemies[i][3] -= driftX;
                    enemies[i][4] -= driftY + 2;
                }
            }


        updateTorpedoes( ms );
        // Collisions are tested only after every entity, torpedo and bullet has moved this tick.
        checkCollisions();
        playQueuedSound();
        renderer.advance( ms );
        renderer.render( ms );
        updateGameOver( ms );
    }





    /**
     * Only layers 1 and 4 are drawn in this stage.
     */
    public final boolean isLayerDrawn( int layer )
    {
        return ( layer == 1 || layer == 4 );
    }



    /**
     * Each call runs one case and assigns the next step, so a caller must call repeatedly. Case 95
     * sets step to 100, which no case handles, so further calls do nothing.
     */
    public final void advanceSetup( boolean realtime )
        throws Exception
    {
        switch( step )
        {
            case 0:
                phaseCounter = 0;
                startLevel();

                counter = 0;
                // Starting scroll offset. The wave loop scrolls it to -400, step 3 brings it back
                // to -200, and the boss phase moves it to -500.
                baseY = -200;

                step = 10;
                break;

            case 10:
                renderer.prepareLevel( levelIndex );
                step = 11;
                break;

            case 11:
                renderer.startLevel( levelIndex );
                step = 20;
                break;

            case 20:
                renderer.clearScreen();

                step = 30;
                break;

            case 30:
                // Realtime setup skips frames 0, 2, 3, 5, 7 and 10 and jumps to step 40. Frame 6
                // is shown in both paths.
                if( ! realtime )
                {
                    renderer.showFrame( 0 );
                    step = 31;
                }
                else
                    step = 40;

                break;

            case 31:
                renderer.showFrame( 2 );
                step = 32;
                break;

            case 32:
                renderer.showFrame( 3 );
                step = 33;
                break;

            case 33:
                renderer.showFrame( 5 );
                step = 34;
                break;

            case 34:
                renderer.showFrame( 7 );
                step = 35;
                break;

            case 35:
                renderer.showFrame( 10 );
                step = 40;
                break;

            case 40:
                renderer.showFrame( 6 );
                step = 50;
                break;

            case 50:
                // Step 50 only moves on, costing one extra call before the pools are built.
                step = 60;
                break;

            case 60:
                // The 24 enemy slots are what spawnEntity and spawnEnemyAt draw from. When all are
                // busy, spawnEntity reports failure and the schedule row is retried.
                initEnemies( 24 );
                initTorpedoes( 12 );
                resetShip();

                // enemyAi must know this stage before update calls enemyAi.advance on any enemy.
                enemyAi.setGame( this );
                step = 70;
                break;

            case 70:
                allocPools( 10, 10, 20 );

                renderer.fadeIn( 10 );
                renderer.setMode( 34 );

                step = 85;
                break;

            case 85:
                counters = new int[2][2];
                timers = new int[2][9];


                step = 90;
                break;

            case 90:
                if( finished )
                {
                    step = 92;
                    break;
                }

                // Repeated on every call until the inherited finished flag becomes true. The step
                // only then moves to 92.
                runLoadStep();
                break;

            case 92:
                playTrack( 3 );
                // Two rows of three hit point values, paired position by position with the two
                // rows of spawn ids below.
                hitPoints = new int[][] { { 200, 200, 200 }, { 200, 200, 200 } };
                spawnIds = new int[][] { { 22, 23, 24 }, { 25, 26, 27 } };

                createTrail( 24, 200, true, true );

                step = 95;
                break;

            case 95:
// Finish setup once a second has passed since the game's start time.
                if( game.startTime + 1000L < System.currentTimeMillis() )
                    step = 100;

                break;
        }
    }






    /**
     * Releases the stage's arrays, sprites, pools, frames and sounds.
     */
    public final void unload( boolean keepShared )
    {
        hitPoints = null;
        spawnIds = null;
        // Nulling slotIds makes runPhase fire the three slots again if the stage is run anew.
        slotIds = null;

        renderer.reset();
        renderer.clearSprites();
        clearPools();
        clearEntities();

        // Unloads the same seven frames that setup may have shown.
        renderer.unloadFrame( 10 );
        renderer.unloadFrame( 0 );
        renderer.unloadFrame( 2 );
        renderer.unloadFrame( 3 );
        renderer.unloadFrame( 5 );
        renderer.unloadFrame( 7 );
        renderer.unloadFrame( 6 );

        try
        {
            // A failure while unloading sounds is printed and swallowed, so unload still returns
            // normally.
            unloadSounds();
        }
        catch( Exception e )
        {
            System.out.println( "Err in unloadSounds()" + e );
        }
    }



    public final void updateTimeline( long delta )
    {
        runPhase( delta );
    }



    /* =======================================================================
       Scripted sequence. The three slots are created on first use, then
       each sequence step waits for its condition and calls advancePhase().
       ======================================================================= */
    final void runPhase( long delta )
    {
        // Lazy creation keeps the slots out of setup. They are fired on the first script tick, at
        // x 88, 22 and 154.
        if( slotIds == null )
        {
            initSlots( 3 );
            slotIds = new int[3];

            slotIds[0] = fireMissile( 15, 88, 30, 2, false, 5, 0 );
            slotIds[1] = fireMissile( 12, 22, 0, 0, true, 3, 0 );
            slotIds[2] = fireMissile( 12, 154, 0, 1, true, 3, 0 );
        }



        switch( sequence )
        {
            case 0:
// After one second, move each slot to its target x (88, 22, 154)
// and advance.
                if( time > 1000 )
                {
                    // State 2 with target x equal to each slot's own start x. Step 1 waits until
                    // none of the three is still in state 2.
                    linkSlot( slotIds[0], 2, 88, -30, -1 );
                    linkSlot( slotIds[1], 2, 22, -30, -1 );
                    linkSlot( slotIds[2], 2, 154, -30, -1 );

                    advancePhase();
                }

                break;





            /*
             * Wait until no slot is in state 2 any more; then
             * switch all slots to state 4, arm the ship and start the
             * timed wave loop.
             */
            case 1:
            {
                // This local shadows the inherited finished field that setup reads. Only the local
                // is written here.
                boolean finished = true;

                for( int i = 0; i < 3; i++ )
                    if( isSlotState( slotIds[i], 2 ) )
                        finished = false;

                if( finished )
                {
                    for( int i = 0; i < 3; i++ )
                        linkSlot( slotIds[i], 4, -1, -1, -1 );

                    // Seeds the bullet timer with the current time, so the first timed bullet
                    // comes on the first later tick where time has grown.
                    nextSpawnTime = time;

                    setShipState( ship, true );
                    advancePhase();
                    // Reset after advancePhase. scheduleWaves increments before testing, so its
                    // first call sees tick 1.
                    ticks = 0;
                }

                break;
            }



            /*
             * Timed wave loop driven by scheduleWaves() while the
             * background scrolls up to -400.
             */
            case 2:
                // Scrolls 5 per tick and clamps at -400. Starting from -200, that takes 40 ticks.
                baseY -= 5;

                if( baseY < -400 )
                    baseY = -400;

                // scheduleWaves returns false only from tick 1200 on, which ends the wave loop.
                if( ! scheduleWaves() )
                {
                    // The hold is entered only when not dying and no target is locked. The
                    // relinking of slots 1 and 2 and the step advance happen either way.
                    if( ! dying && lockedTarget == -1 )
                    {
                        stopTimers();

                        holdMode = 1;
                    }

                    linkSlot( slotIds[1], 1, -1, -1, -1 );
                    linkSlot( slotIds[2], 1, -1, -1, -1 );

                    advancePhase();
                }

                break;






            /* Clear bullets that reached y >= 197 and wait until
                both markers are set. */
            case 3:
            {
                setControls( false, true, true, false );

                int length = enemies.length;

                // Type 4 entries whose y has reached 197 are freed by setting field 2 to 0.
                for( int i = 0; i < length; i++ )
                    if( enemies[i][1] == 4 && enemies[i][2] == 1 )
                        if( enemies[i][4] >= 197 )
                            enemies[i][2] = 0;

                baseY += 5;

                if( baseY > -200 )
                    baseY = -200;

                // Step 3 repeats, scrolling back toward -200, until neither marker is -1.
                if( markers[0] == -1 || markers[1] == -1 )
                    break;

                phaseStart = time;
                phaseIndex = 0;

                advancePhase();
                break;
            }


            case 4:
                // spawnNextEntry turns false once every schedule row has spawned and no active
                // enemy with field 26 equal to -1 remains. Slot 0 is then linked to state 1.
                if( ! spawnNextEntry() )
                {
                    linkSlot( slotIds[0], 1, -1, -1, -1 );

                    advancePhase();
                }

                break;

            case 5:
                setControls( true, true, true, true );

                // Waits for field 9 of slot 0 to become 1 before the boss phase starts.
                if( enemies[slotIds[0]][9] == 1 )
                {
                    if( ! dying && lockedTarget == -1 )
                    {
                        resetLevel();
                        holdMode = 1;
                    }

                    // Resets the bullet timer, so boss bullets may begin once updateBossPhase
                    // passes its two-second wait.
                    nextSpawnTime = time;

                    linkSlot( slotIds[0], 3, -1, -1, -1 );
                    advancePhase();
                }

                break;

            case 6:
                baseY -= 5;

                if( baseY < -500 )
                    baseY = -500;

                // updateBossPhase returns false when flag 13 of the boss entity is 0, which closes
                // the boss phase.
                if( ! updateBossPhase() )
                {
                    if( ! dying && lockedTarget == -1 )
                    {
                        holdMode = 1;

                        // On the first pass (phaseCounter 0), this holds and drives updatePhase in
                        // a tight loop until updatePhase clears holdMode. It then holds again and
                        // resets a second time.
                        if( phaseCounter == 0 )
                        {
                            resetLevel();

                            while( holdMode == 1 )
                                updatePhase( delta );

                            holdMode = 1;
                        }

                        resetLevel();
                    }

                    // Sets flag 11 on the boss's entity row, indexed by the boss's field 26,
                    // before moving to step 7.
                    entityFlags[enemies[slotIds[0]][26]][11] = 1;
                    advancePhase();
                }
                else if( phaseCounter == 1 )
                {
                    // phaseCounter 1 happens once: a hold starts, the counter moves to 2, and
                    // every player beam with field 1 equal to 1 is cleared.
                    resetLevel();

                    holdMode = 1;
                    phaseCounter++;

                    for( int i = 0; i < playerBeams.length; i++ )
                        if( playerBeams[i][1] == 1 )
                            playerBeams[i][1] = 0;
                }
                else if( phaseCounter == 3 )
                {
                    // phaseCounter 3 sets flag 11, damages the boss by 100 and moves the counter
                    // to 4, so this branch runs once.
                    entityFlags[enemies[slotIds[0]][26]][11] = 1;

                    damageEntity( enemies[slotIds[0]], 100 );
                    phaseCounter++;

                    return;
                }

                break;

            case 7:
                // endedAt starts at -1 and is set here, so the final damage and sound run only on
                // the first pass. Later calls do nothing.
                if( endedAt == -1 )
                {
                    damageEntity( enemies[slotIds[0]], 100 );

                    endedAt = time;
                    queueSound( 2, false );
                }

                break;
        }
    }

    /**
     * Stamps the step's start time and rewinds the schedule index, so delays in the next step
     * count from now.
     */
    public final void advancePhase()
    {
        stepStart = time;
        spawnIndex = 0;

        sequence++;
    }


    /**
     * The script is split by ranges of ticks: 1..9 resets waveCounter, 10..499 drips single
     * enemies, 500..899 plays a fixed table, 900..1199 plays arc pairs, and 1200 or more ends the
     * loop.
     */
    public final boolean scheduleWaves()
    {
        ticks++;


        if( ticks < 10 )
            waveCounter = 1;
        else if( ticks < 500 )
        {
            // Fires at ticks 45, 85 and so on up to 485, twelve spawns in all. nextInt() % 20 lies
            // in -19..19, so x lies in 12..164.
            if( ticks % 40 == 5 )
                spawnEnemyAt( 88 + ( random.nextInt() % 20 ) * 4, -5, 0, 0 );
        }
        else if( ticks < 900 )
            switch( ticks - 500 )
            {
                // Cases are offsets from tick 500. For example, tick 590 hits case 90 and spawns
                // patterns 21 and 30 together.
                case   10: spawnPattern( 0, 21 );                           break;
                case   20: spawnPattern( 0, 22 );                           break;
                case   30: spawnPattern( 0, 23 );                           break;
                case   50: spawnPattern( 0, 24 );                           break;
                case   90: spawnPattern( 0, 21 ); spawnPattern( 0, 30 );    break;
                case  100: spawnPattern( 0, 30 );                           break;
                case  110: spawnPattern( 0, 30 );                           break;
                case  120: spawnPattern( 0, 30 );                           break;
                case  135: spawnPattern( 0, 31 );                           break;
                case  155: spawnPattern( 0, 41 );                           break;

                case  250: spawnPattern( 0, 21 ); spawnPattern( 0, 41 );    break;
                case  265: spawnPattern( 0, 41 );                           break;
                case  280: spawnPattern( 0, 41 );                           break;
                case  295: spawnPattern( 0, 41 );                           break;
                case  305: spawnPattern( 0, 42 );                           break;

                case  325: spawnPattern( 0, 31 );                           break;
            }
        else if( ticks < 1200 )
        {
            // The first spawn is at tick 904, then one every 8 ticks. Patterns 1..7 appear at
            // ticks 904..952, and after patterns 3, 4 and 5 extra patterns 25, 24 and 25 follow.
            if( ticks > 860 && waveCounter < 8 && ticks % 8 == 0 )
            {
                spawnPattern( 0, waveCounter );
                waveCounter++;

                switch( waveCounter )
                {
                    case 4: spawnPattern( 0, 25 );  break;
                    case 5: spawnPattern( 0, 24 );  break;
                    case 6: spawnPattern( 0, 25 );  break;
                }
            }


            switch( ticks )
            {
                case  1020: spawnPattern( 0, 24 );  break;
                case  1080: spawnPattern( 0, 22 );  break;
                case  1140: spawnPattern( 0, 24 );  break;
            }
        }
        else
        {
            // From tick 1200 on, every call disarms the ship and returns false.
            setShipState( ship, false );

            return false;
        }



        // jitter lies in -19..19. After tick 500 a positive jitter spawns at x 120..156 and the
        // rest at 20..58, and the next delay is 350 + 3*jitter (293..407 ms). Ticks 11..500 use
        // 350 + 4*jitter (274..426 ms).
        if( ticks < 890 && time > nextSpawnTime )
        {
            int jitter = random.nextInt() % 20;

            if( ticks > 500 )
            {
                if( jitter > 0 )
                    spawnBullet( 1, 4, true, 118 + jitter * 2, -5, false, 0, 0 );
                else
                    spawnBullet( 1, 4, true, 58 + jitter * 2, -5, false, 0, 0 );

                jitter *= 3;
            }
            else if( ticks > 10 )
            {
                spawnBullet( 2, 4, false, 0, 0, false, 0, 0 );

                jitter *= 4;
            }

            nextSpawnTime = time + 350 + jitter;
        }


        // Re-arms the ship once its field 28 is 0 and idleUntil has passed.
        if( ship[28] == 0 && time >= idleUntil )
            setShipState( ship, true );


        return true;
    }


    /**
     * Emits a spawn pattern. Patterns 1..15 place a symmetric pair
     * around x = 88, spread by the arc table; 21..42 are fixed
     * layouts. Team 0 spawns enemies, team 1 spawns bullets; team 1
     * also passes 7 instead of -2 as the last spawn argument.
     */
    public final void spawnPattern( int team, int pattern )
    {
        // Pattern pairs pass spawnTeam unchanged (-2 or 7). Arc patterns pass spawnTeam + 2, which
        // is 0 or 9.
        int spawnTeam = ( team == 1 ? 7 : -2 );

        if( pattern == 0 )
            return;



        if( pattern < 16 )
        {
            // Index 72 * pattern / 16 gives 4 for pattern 1, 31 for pattern 7 and 67 for pattern
            // 15. The table value is scaled to three quarters.
            int offset = GameData.arcTable[72 * pattern / 16] * 3 / 4;

            spawnAt( team, 88 - offset, -5, 0, spawnTeam + 2 );
            spawnAt( team, 88 + offset, -5, 0, spawnTeam + 2 );

            return;
        }

        switch( pattern )
        {
            // Patterns 21..24 are pairs mirrored about x = 88, for example 18 and 158. Patterns
            // 30..42 start at the edges, x 3 and 173, with opposite lateral speeds of 10 up to 16.
            // Numbers not listed spawn nothing.
            case 21:    spawnAt( team, 18, -5, 0, spawnTeam );

                        spawnAt( team, 158, -5, 0, spawnTeam );
                        break;

            case 22:    spawnAt( team, 38, -5, 0, spawnTeam );

                        spawnAt( team, 138, -5, 0, spawnTeam );
                        break;

            case 23:    spawnAt( team, 58, -5, 0, spawnTeam );

                        spawnAt( team, 118, -5, 0, spawnTeam );
                        break;

            case 24:    spawnAt( team, 78, -5, 0, spawnTeam );

                        spawnAt( team, 98, -5, 0, spawnTeam );
                        break;

            case 25:    spawnAt( team, 88, -5, 0, spawnTeam );
                        break;


            case 30:    spawnAt( team, 3, -5, 10, spawnTeam );

                        spawnAt( team, 173, -5, -10, spawnTeam );
                        break;

            case 31:    spawnAt( team, 3, -5, 12, spawnTeam );

                        spawnAt( team, 173, -5, -12, spawnTeam );
                        break;

            case 41:    spawnAt( team, 3, -5, 14, spawnTeam );

                        spawnAt( team, 173, -5, -14, spawnTeam );
                        break;

            case 42:    spawnAt( team, 3, -5, 16, spawnTeam );

                        spawnAt( team, 173, -5, -16, spawnTeam );
                        break;

        }
    }



    /**
     * Dispatches a single spawn request: team 0 spawns an enemy via
     * spawnEnemyAt, team 1 spawns a bullet.
     */
    public final void spawnAt( int team, int startX, int startY,
                               int lateralVel, int linkA )
    {
        // Any team other than 0 or 1 spawns nothing.
        if( team == 0 )
            spawnEnemyAt( startX, startY, lateralVel, linkA );
        else if( team == 1 )
            spawnBullet( 1, 4, true, startX, startY, true, lateralVel, linkA );
    }






    /**
     * Pull the next scheduled enemy off the wave queue when its time
     * stamp has elapsed and a free pool slot is available; enemies in
     * state 3 or 4 are freed on the way. Returns false once the queue
     * is exhausted and no active, unlinked enemy remains. A missing
     * pool slot retries on the next tick.
     */
    public final boolean spawnNextEntry()
    {
        boolean schedOver = false;
        boolean allClear  = true;

        if( spawnIndex >= ChapterOneStage.spawnSchedule.length )
            schedOver = true;


        // Slots in state 3 or 4 are freed on each call. Any active slot whose field 26 is -1 keeps
        // the step from ending.
        for( int i = 0; i < enemies.length; i++ )
            if( enemies[i][2] == 1 && enemies[i][26] == -1 )
                allClear = false;
            else if( enemies[i][2] == 4 )
                enemies[i][2] = 0;
            else if( enemies[i][2] == 3 )
                enemies[i][2] = 0;


        if( ! schedOver )
        {
            int[] item = ChapterOneStage.spawnSchedule[spawnIndex];

            // One row at most per call, and rows strictly in order. A row blocked by a full pool
            // also holds back every later row, even those already due.
            if( stepStart + item[0] <= time  )
                if( spawnEntity( item[1], item[2], item[3] ) )
                    spawnIndex++;
        }

        if( ( schedOver && allClear ) )
            return false;

        return true;
    }


    /**
     * Spawns the enemy of one schedule row at the start of its path.
     * Returns false when no free slot is available, so the row is
     * retried on the next tick.
     */
    public final boolean spawnEntity( int type, int pathIdx, int wrap )
    {
        int    n;
        int[] e;


        // Fails both when no slot is free and when the returned slot's field 2 is not 0. In either
        // case the caller keeps the row for the next tick.
        if( ( n = findFreeEnemy() ) == -1 )
            return false;

        else if( ( e = enemies[n] )[2] == 0 )
        {
            initEntity( e, type, 1, pathIdx, enemyAi.pathX[pathIdx][0], enemyAi.pathY[pathIdx][0] );

            e[27] = wrap;

            // nextInt() % 5 lies in -4..4, so field 28 is 1 only for remainders 1..4 and 0
            // otherwise.
            if( e[1] != 1 )
                e[28] = ( random.nextInt() % 5 > 0 ? 1 : 0 );

            return true;
        }


        return false;
    }


    /**
     * Boss phase. Emits puffs around the boss, waits two seconds, then
     * fires bullets at random x outside the boss's span until the
     * boss's flag 13 clears (returns false). After twelve seconds the
     * boss is damaged once to destroy it.
     */
    public final boolean updateBossPhase()
    {
        // Puff offsets shrink from 8 to 5 around the boss. Puffs stop once phaseCounter passes 3.
        if( phaseCounter <= 3 )
        {
            renderer.addPuff( enemies[slotIds[0]][3] + random.nextInt() % 8, enemies[slotIds[0]][4] + random.nextInt() % 8 );
            renderer.addPuff( enemies[slotIds[0]][3] + random.nextInt() % 7, enemies[slotIds[0]][4] + random.nextInt() % 7 );
            renderer.addPuff( enemies[slotIds[0]][3] + random.nextInt() % 6, enemies[slotIds[0]][4] + random.nextInt() % 6 );
            renderer.addPuff( enemies[slotIds[0]][3] + random.nextInt() % 5, enemies[slotIds[0]][4] + random.nextInt() % 5 );
        }

        // For the first 2000 ms after stepStart the boss only puffs, and the phase cannot end.
        if( time < stepStart + 2000 )
            return true;

        else if( time > stepStart + 12000 && phaseCounter <= 3 )
        {
            // At the 12000 ms mark the counter is forced to 3, the boss is flagged and damaged,
            // and the counter goes to 4. This branch and the puffs then stop.
            phaseCounter = 3;

            entityFlags[enemies[slotIds[0]][26]][11] = 1;

            if( phaseCounter == 3 )
                damageEntity( enemies[slotIds[0]], 100 );

            phaseCounter++;

            return true;
        }
        else
        {
            if( entityFlags[enemies[slotIds[0]][26]][13] == 0 )
                return false;

            else
            {
                if( time > nextSpawnTime )
                {
                    // Half-span is field 7 times 4. For example, with field 7 at 10 and x at 88,
                    // bullets avoid x 48..128.
                    int w = enemies[slotIds[0]][7] << 2;
                    int left =  enemies[slotIds[0]][3] - w;
                    int right =  enemies[slotIds[0]][3] + w;


                    do
                    {
                        // Draws x in 10..165 until it falls outside the boss's span. The loop
                        // therefore needs some x in that range to lie outside the span.
                        w = Math.abs( random.nextInt() % 156 ) + 10;

                    } while( w >= left && w <= right );

                    spawnBullet( 1, 4, true, w, 20, false, 0, 0 );


                    // nextInt() % 50 lies in -49..49, so the next boss bullet comes 101..199 ms
                    // later.
                    nextSpawnTime = time + 150 +  random.nextInt() % 50;
                }
            }
        }


        return true;
    }
}
