/**
 * Scripted stage split into five scrolling sections. Each section
 * scrolls until its threshold row is reached, then plays its part of
 * the wave table.
 *
 * Most of the level's simulation is inherited from {@link GameLevel}; this
 * subclass supplies the update loop, the setup steps and the scripted wave
 * schedule consumed from {@link #waveTable}.
 */
public final class ChapterTwoStage extends GameLevel
{

    // Index of the next row of the current section's wave table.
    private int entryIndex = 0;

    private int phaseStartTime = 0;

    private int totalEntries = 0;

    private int bonusCount = 0;

    private boolean[] spawned;

    public static final int[] phaseThresholds =
    {
        117,    90,     61,     45,     17,
    };

    public static final boolean[] phaseFlags =
    {
        false,  true,   false,  true,   false,
    };

// Spawn points: {tile column, tile row, entity type}.
    public static final int[][] spawnPoints =
    {
        { 3, 122, 9 },
        { 6, 122, 9 },
        { 5, 66, 10 },
        { 3, 13, 9 },
        { 6, 13, 9 },
    };

// Each waveTable[sequence][entryIndex] entry is a four-tuple
// {delay in ms after the section start, enemy type, path index,
// value stored in the enemy's field 27}.
    public static final int[][][] waveTable =
    {
        {
            {2000,  2,  21, 2},
            {4000,  2,  22, 2},
            {6000,  1,  23, 0},
            {8000,  2,  24, 2},
            {10000, 1,  21, 0},
            {12000, 2,  22, 2},
            {12100, 2,  21, 2},
            {14000, 1,  23, 0},
            {16000, 2,  24, 2},
        },

        {
            {4000,  1,  26, 0},
            {5000,  1,  28, 0},
            {8000,  1,  26, 0},
            {10000, 1,  28, 0},
            {11000, 1,  25, 0},
            {14000, 1,  26, 0},
            {15000, 1,  28, 0},
            {17500, 1,  27, 0},
        },

        {
            {4000,  2,  22, 2},
            {8000,  1,  24, 0},
            {10000, 1,  21, 0},
            {12000, 2,  22, 2},
            {14200, 1,  28, 0},
            {16000, 2,  24, 2},
        },

        {
            {4000,  1,  26, 0},
            {5000,  1,  28, 0},
            {8000,  1,  26, 0},
            {10000, 1,  28, 0},
            {11000, 1,  25, 0},
            {14000, 1,  26, 0},
            {16000, 1,  25, 0},
            {17500, 1,  27, 0},
        },

        {
            {2000,  1,  28, 0},
            {6000,  1,  30, 0},
            {8000,  2,  31, 2},
            {8100,  2,  29, 2},
            {10000, 1,  28, 0},
            {12000, 2,  29, 2},
            {14000, 1,  30, 0},
            {16000, 2,  31, 2},
        },
    };


    public int nextSpawnTime = 0;




    public final void update( long ms )
    {
        if( holdMode == 1 )
        {
            renderer.setOrigin( 0, 0 );
            renderer.tick( ms );
            updatePhase( ms );
            return;
        }

        time += ms;

        updateBoard( ms );
        trackEnemies( ms );
        updateActors( ms, true );
        advanceTimers();
        updateDebris( ms );
        updateScene( ms, false );
        updateTimeline( ms );

        for( int i = 0; i < enemies.length; i++ )
            if( enemies[i][2] == 1 ) 
                enemyAi.advance( enemies[i], i );

        if( pending )
            updatePhase( ms );

        updateEnemies( ms );
        updateTorpedoes( ms );
        releaseMissileLinks();
        updateProgress();
        checkCollisions();
        playQueuedSound();
        renderer.advance( ms );
        renderer.render( ms );
        updateGameOver( ms );
    }





    /**
     * Only layers 1, 4 and 5 are drawn in this stage.
     */
    public final boolean isLayerDrawn( int layer )
    {
        return ( layer == 1 || layer == 4 || layer == 5 );
    }


    /**
     * Stepwise stage setup; each call performs one step and moves
     * to the next.
     */
    public final void advanceSetup( boolean realtime )
        throws Exception
    {
        switch( step )
        {
            case 0:
                setControls( true, true, true, false );
                startLevel();

                nextSpawnTime = 0;
                renderer.setMode( 10 );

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
                player.musicStarted = false;
                renderer.clearScreen();

                step = 30;
                break;

            case 30:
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
                renderer.showFrame( 7 );
                step = 34;
                break;

            case 34:
                renderer.showFrame( 10 );
                step = 40; 
                break;

            case 40:
                renderer.showFrame( 4 );
                step = 50; 
                break;

            case 50:
                step = 60;
                break;

            case 60:
                initEnemies( 10 );
                initTorpedoes( 10 );
                resetShip();


                enemyAi.setGame( this );


                timeStamps = new int[] { 0, 2000, 4000, 6000, 8000 };

                waveIds = new int[] { 21, 22, 23, 24 };


                step = 70;
                break;

            case 70:
                allocPools( 10, 10, 20 );

                renderer.fadeIn( 10 );

                counter = 0;
                step = 85;
                break;


            case 85:
                counters = new int[2][2];
                timers = new int[2][9];

                step = 91;
                break;

            case 91:
                if( finished )
                {
                    step = 93;
                    break;
                }

                runLoadStep();
                break;

            case 93:
                playTrack( 2 );
                initSpawnFlags();

                hitPoints = new int[][] { { 100, 600 } };
                spawnIds = new int[][] { { 10, 11 } };

                createTrail( 44, 100, false, true );
                renderer.moveBy( 0, -30 );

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
     * Releases the stage's sprites, pools, frames and sounds. Frames
     * 10, 0, 3 and 7 are kept when the argument is true.
     */
    public final void unload( boolean keepFrames )
    {
        renderer.reset();
        renderer.clearSprites();
        clearPools();
        clearEntities();

        renderer.unloadFrames();

        if( ! keepFrames )
        {
            renderer.unloadFrame( 10 );
            renderer.unloadFrame( 0 );
            renderer.unloadFrame( 3 );
            renderer.unloadFrame( 7 );
        }

        renderer.unloadFrame( 4 );


        try
        {
            unloadSounds();
        }
        catch( Exception e )
        {
            System.out.println( "Err in unloadSounds()" + e );
        }
    }




    /**
     * Runs the scripted sequence until the stage has ended.
     */
    public final void updateTimeline( long delta )
    {
        if( endedAt == -1 )
            runPhase( delta );
    }


    /* =======================================================================
       Each section first scrolls until its threshold row is reached
       (markers[0] is set), spawning random enemies on the way, then runs
       its wave table. After the fifth section the stage ends.
       ======================================================================= */
    final void runPhase( long delta )
    {
        spawnMarkers();

        if( markers[0] == -1 )
        {
            if( sequence == 0 && player.effectsEnabled && ! dying && lockedTarget == -1 )
            {
                if( ! player.musicStarted )
                {
                    holdMode = 1;
                    player.musicStarted = true;

                    stopTimers();

                    game.onLevelComplete();
                }
            }

            baseY = Math.max( -500, baseY - 10 );

            int thresholdY = ( phaseThresholds[sequence] + 1 ) * renderer.tileHeight - renderer.mapPixelHeight;

            thresholdY -= 98;
            thresholdY += 100;


            if( renderer.worldY < thresholdY )
                markers[0] = time;


            if( sequence > 0 && sequence < 5 )
            {
                if( time > nextSpawnTime )
                {
                    nextSpawnTime = time + 500 + Math.abs( random.nextInt() % 5 ) * 200;

                    int path = 26 + Math.abs( random.nextInt() % 3 );
                    int n = -1;

                    int[] e;

                    if( ( n = findFreeEnemy() ) != -1 )
                        if( ( e = enemies[n] )[2] == 0 )
                            initEntity( e, 1, 1, path, enemyAi.pathX[path][0], enemyAi.pathY[path][0] );
                }
            }
        }
        else
        {
            baseY = Math.min( 0, baseY + 10 );

            if( ! scheduleWaves() )
            {
                if( sequence == 0 && ! dying && lockedTarget == -1 )
                {
                    holdMode = 1;

                    if( ! player.musicStarted )
                    {
                        stopTimers();

                        while( holdMode == 1 )
                            updatePhase( delta );

                        holdMode = 1;
                        player.musicStarted = true;
                    }

                    resetLevel();
                    game.onLevelComplete();
                }

                if( sequence == 3 && ! dying && lockedTarget == -1 )
                {
                    resetLevel();

                    game.onLevelComplete();
                    holdMode = 1;
                }

                markers[0] = -1;
                advancePhase();

                if( sequence >= 5 )
                {
                    endedAt = time;
                    queueSound( 2, false );
                }
            }
        }
    }


    /**
     * Moves on to the next section: resets the wave entry index and
     * records the section's start time.
     */
    public final void advancePhase()
    {
        phaseStartTime = time;
        entryIndex = 0;

        sequence++;
    }


    /**
     * Drives the spawns for the current section. Walks
     * waveTable[sequence][entryIndex] and spawns each row once its
     * delay has elapsed. Enemies in state 4 count towards the bonus
     * in flagged sections. Returns false once every entry has been
     * consumed and no active enemy remains.
     */
    public final boolean scheduleWaves()
    {
        if( phaseStartTime == -1 )
            return false;

        boolean waveFinish = false;
        boolean enemyFinish = true;


        if( entryIndex >= ChapterTwoStage.waveTable[sequence].length )
            waveFinish = true;


        for( int i = 0; i < enemies.length; i++ )
        {
            if( enemies[i][2] == 1 )
                enemyFinish = false;

            else if( enemies[i][2] == 4 )
            {
                enemies[i][2] = 0;

                if( phaseFlags[sequence] )
                    bonusCount++;
            }

            else if( enemies[i][2] == 3 )
                enemies[i][2] = 0;
        }


        if( ! waveFinish )
        {
            int[] item = ChapterTwoStage.waveTable[sequence][entryIndex];

            if( phaseStartTime + item[0] <= time  )
            {
                int n = random.nextInt();

                int[] e;

                if( ( n = findFreeEnemy() ) != -1 )
                    if( ( e = enemies[n] )[2] == 0 )
                    {
                        initEntity( e, item[1], 1, item[2], enemyAi.pathX[item[2]][0], enemyAi.pathY[item[2]][0] );

                        e[27] = item[3];

                        if( e[1] != 1 )
                            e[28] = ( random.nextInt() % 5 > 0 ? 1 : 0 );

                        entryIndex++;
                    }
            }
        }

        if( waveFinish && enemyFinish )
            return false;

        return true;
    }




    // Spawns each pending spawn point as a torpedo entity once it has
    // scrolled to within 50 px above the top of the screen. Stops at the
    // first pending point that is not yet in range or when no torpedo
    // slot is free.
    public final void spawnMarkers()
    {
        for( int i = 0, length = spawnPoints.length; i < length; i++ )
            if( ! spawned[i] )
            {
                int x = spawnPoints[i][0] * renderer.tileWidth + ( renderer.tileWidth >> 1 );
                int y = spawnPoints[i][1] * renderer.tileHeight - renderer.mapPixelHeight - renderer.worldY;

                if( y > -50 )
                {
                    int n = 0;
                    int[] t;

                    if( ( n = findFreeTorpedo() ) != -1 )
                    {
                        t = torpedoes[n];

                        initEntity( t, spawnPoints[i][2], 1, -1, x, y );

                        t[12] = 0;
                        t[10] = 0;

                        spawned[i] = true;
                    }
                    else
                        return;
                }
                else
                    return;

            }
    }


// Allocates the spawned flags, sized by the total number of values
// in spawnPoints.
    public final void initSpawnFlags()
    {
        int length  = 0;

        for( int i = 0; i < spawnPoints.length; i++)
            length += spawnPoints[i].length;

        totalEntries = length;
        spawned = new boolean[totalEntries];
    }




    /**
     * Derives the bonus percentage from the bonus count and the
     * misses; destroys the ship when it drops to zero. Skipped while
     * lockedTarget is set.
     */
    public final void updateProgress()
    {
        if( lockedTarget != -1 )
            return;

        bonusPercent = Math.max( 0, 5 - ( bonusCount >> 1 ) - missCount ) * 100 / 5;

        if( bonusPercent <= 0 )
            damageEntity( ship, ship[9] + ship[10] );
    }
}
