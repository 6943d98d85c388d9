/*
 * Draws everything for a 176x220 screen: a wrapping tile map shown through a 176x197 ring back
 * buffer, a starfield, particle layers chosen by phase, bursts and sparks, bitmap text, a
 * segment-style number, the HUD, and sprites cut from shared sheets. The map path runs in this
 * order: loadFrames sets the tile size and cuts the tile images, loadTileMap reads the map and
 * needs that tile size, tick or setViewPosition moves the view, and render copies it to the
 * screen. Each frame, render redraws only the strip that scrolling uncovered. The phase field is
 * shared state: it picks the particle behaviour, and drawTiles and drawTileBlock use it to remap
 * map rows. Particles, bursts and sparks are fixed-size pools that their init and alloc methods
 * create and that are then reused slot by slot.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All drawing assumes a fixed 176x220 screen, with the map in the top 197 rows and the HUD below
 * it.
 */
public final class GameRenderer {

	/**
	 * Horizontal offset added to the player's x when drawSprites draws flameSprite.
	 */
	public int 				flameOffsetX = 20;
	
	public GameLoop midlet;			// Midlet reference
	/**
	 * Copied once from the midlet in the constructor, so every random effect here shares the
	 * midlet's generator.
	 */
	public Random 			random;
	/**
	 * Holds one glyph sheet, and drawText reads 6x6 cells from index 0, so loadTextImages must run
	 * before any text is drawn.
	 */
	public Image[] 			textImages;
	
	
	// Status bar labels
	byte[] bossBytes 	= new byte[] { 'B', 'O', 'S', 'S' };
	/**
	 * Kept as byte arrays so drawStatusBar can pass them straight to drawText in byte mode.
	 */
	byte[] stationBytes = new byte[] { 'S', 'T', 'A', 'T', 'I', 'O', 'N' };
	
	
	// Map scroll speed
	public int 				scrollX;
	/**
	 * Per-tick deltas in pixels. tick adds them to worldX and worldY, and render moves the
	 * ring-buffer seam by the same amounts, so each must stay smaller in magnitude than 176 for x
	 * and 197 for y for moveOffset's single wrap to hold.
	 */
	public int 				scrollY;
	
	// Tile map resources
	public int 		frameCols, frameRows;	// Tile frame sheet dimensions
	/**
	 * Set only by loadFrames, to 16 for every listed level. loadTileMap and every tile-drawing
	 * method divide by these, so loadFrames must run first.
	 */
	public int 		tileWidth, tileHeight;	// Tile frame dimensions
	/**
	 * Map size in pixels. World coordinates are wrapped modulo these values, so the map repeats in
	 * both directions.
	 */
	public int 		mapPixelWidth, mapPixelHeight;
	/**
	 * World pixel position of the view's top-left corner. It may go negative, and the drawing code
	 * folds it back into range.
	 */
	public int 		worldX, worldY;	// Tile map position (world)
	/**
	 * Map tile under the view's top-left corner, computed by setViewPosition.
	 */
	public int 		startTileX, startTileY;
	/**
	 * Non-positive pixel offset of the first visible tile column and row, ranging from 0 down to
	 * -(tile size - 1).
	 */
	public int 		subTileX, subTileY;
	public int 		mapCols, mapRows;	// Tile map dimensions
	/**
	 * Row-major tile indices with mapCols entries per row. Each byte is used directly as an index
	 * into frames.
	 */
	public byte[] 		tileMap;
	/**
	 * Tile images cut from the level sheet, at index row * frameCols + col. drawParticles also
	 * uses the entries from 12 upward as particle images.
	 */
	public Image[]			frames;
	
	/**
	 * Must be set before initParticles. In phase 1 the last 8 particles are handled separately, so
	 * the count must be at least 8 there.
	 */
	public int 				particleCount;
	/**
	 * Five shorts per particle: x, y, x step, y step, and a variant that selects a colour or an
	 * image frame. An x or y of 1000 marks a phase-0 particle as inactive.
	 */
	public short[] 			particles;
	
	// Others sprites resources
	public Image[] 		sprites = new Image[ 12 ];

	/**
	 * Each ClippedSprite is a view over one of the sprites images. loadSprite creates it and sets
	 * its region, and unloadSprite nulls it. Several views share one sheet.
	 */
	public ClippedSprite							bossIcon;
	public ClippedSprite							shipSprite, shieldSprite, orbSprite;
	public ClippedSprite							thrusterSprite, flameSprite;
	public ClippedSprite							playerSprite, enemySprite, 
														enemyAltSprite;
	public ClippedSprite							coinSprite, gemSprite, starSprite;
	public ClippedSprite							bulletSprite, mineSprite, pipSprite,
														pickupSprite;
	
	// Hud
	public Image 								hudBackground;
	public ClippedSprite							hudLifeSprite, hudScoreSprite,
														hudTimeSprite, hudLevelSprite;
	
	public ClippedSprite							counterSprite;
	
	/**
	 * Ring buffer for the map area. The picture is stored shifted so that screen point (0,0) sits
	 * at buffer point (offsetX, offsetY), and render draws it back in up to four pieces.
	 */
	public Image 				backBuffer;
	/**
	 * Horizontal seam in the back buffer, kept within 0..175 by moveOffset.
	 */
	public int 					offsetX 	= 0;
	/**
	 * Vertical seam in the back buffer, kept within 0..196 by moveOffset.
	 */
	public int 					offsetY 	= 0;
	private Graphics 			bufferGraphics;
	/**
	 * False makes the next render redraw the whole buffer through drawTiles, which also resets the
	 * seam to 0.
	 */
	public boolean 				backBufferReady = false;
	/**
	 * Shared mode switch. Values 0..2 select the particle behaviour, and 1 and 3 remap tile rows
	 * while drawing. setViewPosition advances it from 1 to 2 and from 2 to 3.
	 */
	public int 					phase;
	/**
	 * While this is true in phase 1, setViewPosition moves to phase 2 at the next qualifying row
	 * boundary. Entering phase 3 clears it.
	 */
	public boolean 				resetPending = false;
	private static int 			starCount = 90;
	/**
	 * Static, so one starfield is shared by every instance and persists across levels. Each row
	 * holds the ten STAR_ fields below.
	 */
	private static int[][] 		stars = new int[ starCount ][ 10 ];
	/**
	 * drawStars picks one of these by star speed, while updateStars stores one by star index.
	 */
	private static int[] 		starColors = { 0x007dffff, 0x000080ff, 0x00004080 };
	/**
	 * Slots of four ints, laid out as in allocBursts. The field stays null until allocBursts runs,
	 * and only drawBursts checks for null.
	 */
	public int[][] 				bursts = null; // Effects
	/**
	 * Slots of three packed ints, laid out as described in spawnSpark.
	 */
	public int[][] 				sparks = null; // Effects


	/**
	 * Column indices into each stars row. START is the head of the streak and END is its tail.
	 */
	private static final int 	STAR_X_START = 0;
	private static final int 	STAR_Y_START = 1;
	private static final int 	STAR_X_END = 2;
	private static final int 	STAR_Y_END = 3;
	private static final int 	STAR_LEN = 4;				// speed (pixels per step)
	private static final int	STAR_DX	= 5;				// X speed (scaled)
	private static final int 	STAR_DY	= 6;				// Y speed (scaled)
	private static final int 	STAR_COL = 7;				// colour
	private static final int 	STAR_BIG = 8;				// size (1 or 2)
	private static final int 	STAR_LIFETIME = 9;			// lifetime
	/**
	 * DX and DY are unit direction components multiplied by this value. For example, a star
	 * straight right of the centre gets DX 10000 and DY 0.
	 */
	private static final int 	SCALE = 10000;		// fixed-point scale

	/**
	 * midlet.random must already be set, because the reference is copied only here.
	 */
	public GameRenderer( GameLoop midlet ) {
		this.midlet = midlet;
		this.random = midlet.random;	
	}


	/**
	 * Frees level resources. unloadFrames and clearParticles index their arrays, so frames and
	 * particles must both be allocated when this is called.
	 */
	public final void release() {
		unloadFrames();
		clearTileMap();
		clearParticles();
	}

	/**
	 * A load failure is only printed, which leaves textImages holding a null entry.
	 */
	public final void loadTextImages() {
		try {
			textImages = new Image[ 1 ];
			textImages[ 0 ] = ResourceArchive.loadImage( "Text.png" );
		} catch ( Exception e ) { e.printStackTrace(); }
	}

	/**
	 * loadTextImages must have run first.
	 */
	public final void unloadTextImages() {
		textImages[ 0 ] = null;
		textImages = null;
	}

	/**
	 * Reads the level's bytes from the resource cache. Byte 0 is the column count and byte 1 the
	 * row count, and the tile indices follow. loadFrames must already have set tileWidth and
	 * tileHeight, because the pixel size is derived from them here.
	 */
	public final void loadTileMap( int levelIndex ) throws Exception {
		byte[] res = ResourceArchive.dataCache[ levelIndex ];

		// Java bytes are signed, so adding 256 reads the counts as unsigned; for example, -56
		// becomes 200.
		mapCols = res[ 0 ]; if ( mapCols < 0 ) mapCols += 256;	
		mapRows = res[ 1 ]; if ( mapRows < 0 ) mapRows += 256;	

		mapPixelWidth = mapCols * tileWidth;
		mapPixelHeight = mapRows * tileHeight;
		// Resets the view to the map origin.
		subTileX = subTileY = 0;
		startTileX = startTileY = 0;

		// Store data
		int bufSize = mapCols * mapRows;
		// Example: an 11 by 40 map needs exactly 440 tile bytes, which makes 442 bytes with the
		// header.
		if( bufSize != res.length - 2 ) throw new Exception( "Incorrect TileMap size." );
		tileMap = new byte[ bufSize ];
		System.arraycopy( res, 2, tileMap, 0, bufSize );
	}

	public final void clearTileMap() {
		tileMap = null;
	}

	/**
	 * Stores the world position, then derives the first visible tile and the sub-tile offset that
	 * drawTiles uses. Java's % keeps the sign of worldX, so negative positions are folded back by
	 * adding the map size.
	 */
	public final void setViewPosition( int x, int y ) {
		this.worldX = x; this.worldY = y;
		int posX = worldX % mapPixelWidth;
		int posY = worldY % mapPixelHeight;
	
		
		switch (phase) {
        case 1:
            // Only a negative worldY can yield -1 here. The switch to phase 2 therefore happens on
            // an odd negative multiple of 256, such as -256 or -768 (-768 / 256 = -3, and -3 % 2 =
            // -1).
            if (resetPending && (worldY % 256 == 0) && ((worldY / 256) % 2 == -1)) {
                
            	phase = 2;
            }
            break;
        case 2:
            // Phase 3 starts on the next exact multiple of 256 that worldY reaches after that.
            if (worldY % 256 == 0) {
                phase = 3;
                resetPending = false;
            }
            break;
    }
		
		// Handles reverse scrolling
		if ( posX < 0 ) {
			// Example: worldX -5 on a 176-pixel-wide map gives -5 % 176 = -5, which becomes 171.
			posX += mapPixelWidth;
		}
		if ( posY < 0 ) {
			posY += mapPixelHeight;
		}

		startTileX = posX / tileWidth;
		startTileY = posY / tileHeight;
		// Example: posX 37 with 16-pixel tiles gives startTileX 2 and subTileX 32 - 37 = -5, so
		// drawing starts 5 pixels left of the screen edge.
		subTileX = ( startTileX * tileWidth ) - posX;
		subTileY = ( startTileY * tileHeight ) - posY;
		
    }

	public final void setScrollSpeed( int x, int y ) {
		this.scrollX = x;
		this.scrollY = y;
	}

	/**
	 * Advances the view by one scroll step. render's strip positions assume worldX and worldY
	 * already include this step, so call this before render within a frame.
	 */
	public final void tick(long now ) {
		setViewPosition( worldX + scrollX, worldY + scrollY );
	}

	/**
	 * Sets the sheet grid and tile size for levels 0..4; any other index keeps the previous
	 * values. It then cuts the level image into tile-sized mutable images. Example: level 2 has 4
	 * x 14 = 56 tiles, and tile (1,2) is index 9, taken from sheet pixels (16,32).
	 */
	public final void loadFrames( int levelIndex ) throws Exception {
		switch(levelIndex){
		case 0:
			frameCols = 4;
			frameRows = 7;
			tileWidth = tileHeight = 16;
        	break;
        case 1:
        	frameCols = 4;
			frameRows = 5;
			tileWidth = tileHeight = 16;
        	break;
        case 2:
        	frameCols = 4;
			frameRows = 14;
			tileWidth = tileHeight = 16;
        	break;
        case 3:
        	frameCols = 4;
			frameRows = 8;
			tileWidth = tileHeight = 16;
        	break;
        case 4:
        	frameCols = 4;
			frameRows = 7;
			tileWidth = tileHeight = 16;
        	break;
		}

		Image rawTiles = ResourceArchive.loadImage( GameData.imageNames[ levelIndex ] );
		frames = new Image[ frameCols * frameRows ];

		Image tile;
		Graphics tileGraphics;
		for ( int y = 0; y < frameRows; y++ ) {
			for ( int x = 0; x < frameCols; x++ ) {
				tile = Image.createImage( tileWidth, tileHeight );
				tileGraphics = tile.getGraphics();
				// Drawing the whole sheet shifted by the tile's position leaves only the wanted
				// tile inside the new image's bounds.
				tileGraphics.drawImage( rawTiles, -x * tileWidth, -y * tileHeight, 0 );
				frames[ y * frameCols + x ] = tile;
			}
		}
	}

	/**
	 * frames must be allocated with the current grid size.
	 */
	public final void unloadFrames() {
		final int max = frameCols * frameRows;
		for ( int i = 0; i < max; i++ ) {
			frames[ i ] = null;
		}
		frames = null;
	}

	/**
	 * Allocates the pool for particleCount particles and seeds it for the current phase. In phase
	 * 2 every entry stays zero.
	 */
	public final void initParticles() {
		particles = new short[ 5 * particleCount ];
		int z = 0;
		int range = 5 * particleCount;
		for( z = 0; z < range; z += 5 ) {
			switch ( phase ) {
				case 0:
					particles[ z + 0 ] = 1000; // X
					particles[ z + 1 ] = 1000; // Y
					// Variant -1 with a y step of -1 or 0. The 1000 coordinates keep the slot
					// inactive until updateParticles spawns it.
					particles[ z + 4 ] = -1;
					particles[ z + 2 ] = 0;
					particles[ z + 3 ] = (short)( Math.abs( random.nextInt() ) % 2 + particles[ z + 4 ] );
				break;
				case 1:
					// The last 8 particles are short horizontal streaks. Each starts at x 88 on a
					// random row from 0 to 219, with a step of -1 or 1 and a colour variant from 0
					// to 3.
					if (z >= 5 * (particleCount - 8)) {
					    particles[ z + 1 ] = (short) (Math.abs(random.nextInt()) % 220); // Y
					    particles[ z + 2 ] = (short) ((Math.abs(random.nextInt() % 2) == 0 ? -1 : 1));
					    particles[ z + 3 ] = 0;
					    particles[ z + 0 ] = 88; // X
					    particles[ z + 4 ] = (short)( Math.abs( random.nextInt() ) % 4 );
					} else {
					    // The remaining particles form two columns of sprites in groups of three.
					    // Even groups sit at x 9 with frames 0, 3 and 6; odd groups sit at x 151
					    // with frames 9, 12 and 15.
					    if( ( ( z / 5 ) / 3 ) % 2 == 0 ) {
					        particles[ z + 0 ] = 9;
					        particles[ z + 4 ] = (short) ( ( ( z / 5 ) % 3 ) == 0 ? 0 : ( ( ( z / 5 ) % 3 ) == 1 ? 3 : 6 ) );
					    } else {
					        particles[ z + 0 ] = 151;
					        particles[ z + 4 ] = (short) ( ( ( z / 5 ) % 3 ) == 0 ? 9 : ( ( ( z / 5 ) % 3 ) == 1 ? 12 : 15 ) );
					    }

					    // Base row for the group, in 15-pixel steps. Indices 0..2 get y 0, 15, 30
					    // on the left, 3..5 get y 0, 15, 30 on the right, 6..8 get y 45, 60, 75 on
					    // the left, and 9..11 get y 45, 60, 75 on the right.
					    int column = ( ( z / 5 ) / 3 ) >> 1;
					    if( ( ( z / 5 ) / 3 ) % 2 != 0 )
					        column++;

					    particles[ z + 1 ] = (short)( ( ( z / 5 ) - ( 3 * column ) ) * 15 ); // Y

					    particles[ z + 2 ] = 0;
					    particles[ z + 3 ] = 0;
					}
				break;
				case 2:
				break;
			}
		}
	}

	/**
	 * Overwrites every slot, then drops the array. particles must be non-null on entry.
	 */
	public final void clearParticles() {
		int z = 0;
		int range = 5 * particleCount;
		final short TMP_PARTICLE_OUT_OF_RANGE = ( short ) 10;
		for ( z = 0; z < range; z += 5 ) {
			particles[ z + 0 ] = TMP_PARTICLE_OUT_OF_RANGE;
			particles[ z + 1 ] = TMP_PARTICLE_OUT_OF_RANGE;
			particles[ z + 2 ] = 1;
			particles[ z + 3 ] = 1;
			particles[ z + 4 ] = 0;
		}
		particles = null;
	}

	/**
	 * Advances every particle once according to the current phase. The do-while body runs before
	 * the range check, so particles must be allocated with particleCount of at least 1.
	 */
	public final void updateParticles(long now ) {
		int z = 0;
		final short PARTICLE_OUT_OF_RANGE = ( short ) 1000;
		int range = 5 * particleCount;

		do {
			switch ( phase) {
				case 0:
					if (particles[z + 0] == PARTICLE_OUT_OF_RANGE
							|| particles[z + 1] == PARTICLE_OUT_OF_RANGE) {
						// Spawn new particle
						if (random.nextInt()%100 == 0) {
							particles[z + 0] = (short) (Math.abs(random.nextInt()) % 176);
							particles[z + 1] = -20;
							particles[z + 4] = (short) (Math.abs(random.nextInt())%4);
							particles[z + 2] = 0;
							// The y step equals the variant, 0..3, so higher variants fall faster.
							particles[z + 3] = particles[z + 4];
						}
					} else {
						// This layer moves at twice the map scroll, in the opposite direction.
						particles[z + 0] += particles[z + 2] - (scrollX * 2);
						particles[z + 1] += particles[z + 3] - (scrollY * 2);
					}
					// Leaving past the right or bottom edge marks the slot inactive again.
					if (particles[z + 0] > 176) particles[z + 0] = PARTICLE_OUT_OF_RANGE;
					if (particles[z + 1] > 217) particles[z + 1] = PARTICLE_OUT_OF_RANGE;				
				break;
				case 1:
					// Slots that fall below the screen wrap to just above it.
					if (particles[z + 1] > 207) {
						particles[z + 1] = -15;
					}

					// Last 8 particles
					if( z >= 5 * ( particleCount - 8 ) ) {
						// The horizontal step grows by one in magnitude with even odds each tick,
						// up to a limit of 5 either way.
						if( ( particles[ z + 2 ] <= -1 ) && ( particles[ z + 2 ] >= -4 ) )
							particles[ z + 2 ] -= ( Math.abs( random.nextInt() % 2 ) == 0 ? 1 : 0 );
						if( ( particles[ z + 2 ] >= 1 ) && ( particles[ z + 2 ] <= 4 ) )
							particles[ z + 2 ] += ( Math.abs( random.nextInt() % 2 ) == 0 ? 1 : 0 );

						// Combined with the subtraction below, y moves +3 per tick whatever
						// scrollY is, and x moves by the step minus twice scrollX.
						particles[ z + 0 ] += particles[ z + 2 ] - scrollX;
						particles[ z + 1 ] += scrollY;

						// A streak that leaves x 13..157 restarts at x 88 on a new random row with
						// a fresh step.
						if( ( ( particles[ z + 0 ] > 157 ) || ( particles[ z + 0 ] < 13 ) ) ) {
							particles[ z + 1 ] = (short)( Math.abs( random.nextInt() ) % 220 ); // Y
							particles[ z + 2 ] = (short)( ( Math.abs( random.nextInt()%2 ) == 0 ? -1 : 1 ) );
							particles[ z + 0 ] = 88; // X
							particles[ z + 0 ] -= scrollX;
							particles[ z + 1 ] -= scrollY - 3;
						} else {
							particles[ z + 0 ] -= scrollX;
							particles[ z + 1 ] -= scrollY - 3;
						}					
					} else {
						// Side sprites count down through a frame cycle. The left group runs 7..0,
						// because 0 reloads 8 and the decrement then gives 7. The right group runs
						// 14..9, because 9 reloads 15.
						if( particles[ z + 4 ] == 0 ) particles[ z + 4 ] = 8;
						else if( particles[ z + 4 ] == 9 ) particles[ z + 4 ] = 15;

						particles[ z + 4 ]--;

						particles[ z + 0 ] -= scrollX;
						// Subtracting scrollY - 3 makes these drift 3 pixels down per tick against
						// the scroll.
						particles[ z + 1 ] -= scrollY - 3;
					}
				break;
				case 2:
					particles[ z + 0 ] -= scrollX;
					particles[ z + 1 ] -= scrollY - 3;
				break;
			}
			z += 5;
		} while (z < range);
	}


	/**
	 * Moves each streak outward from the centre along its unit direction, by LEN pixels per step.
	 * The head moves while it is on screen; after it leaves, the tail follows, so the line first
	 * stretches and then drains away. When the tail leaves, the star restarts near the centre with
	 * a new direction but keeps its speed.
	 */
	public final void updateStars() {
	    
	    // --- update all stars ---
	    for (int s = 0; s < starCount; s++) {
	        stars[s][STAR_LIFETIME]++;

	        if (stars[s][STAR_X_START] > 0 && stars[s][STAR_X_START] < 176 &&
	            stars[s][STAR_Y_START] > 0 && stars[s][STAR_Y_START] < 220) {
	            // Example: LEN 7 with DX 10000 moves the head 7 pixels, while DX 7071 would move
	            // it 7 * 7071 / 10000 = 4 pixels.
	            stars[s][STAR_X_START] += (stars[s][STAR_LEN] * stars[s][STAR_DX]) / SCALE;
	            stars[s][STAR_Y_START] += (stars[s][STAR_LEN] * stars[s][STAR_DY]) / SCALE;
	        } else {
	            stars[s][STAR_X_END] += (stars[s][STAR_LEN] * stars[s][STAR_DX]) / SCALE;
	            stars[s][STAR_Y_END] += (stars[s][STAR_LEN] * stars[s][STAR_DY]) / SCALE;
	            stars[s][STAR_COL] = starColors[s % 3];
	        }

	        // reset if off screen
	        if (stars[s][STAR_X_END] < 0 || stars[s][STAR_X_END] > 176 ||
	            stars[s][STAR_Y_END] < 0 || stars[s][STAR_Y_END] > 220) {
	            // The new head lies in x 60..119 and y 70..139, and the tail starts on top of it.
	            stars[s][STAR_X_START] = Math.abs(random.nextInt() % 60) + 60;
	            stars[s][STAR_Y_START] = Math.abs(random.nextInt() % 70) + 70;
	            stars[s][STAR_X_END] = stars[s][STAR_X_START];
	            stars[s][STAR_Y_END] = stars[s][STAR_Y_START];

	            // direction away from (89,100)
	            int dx = stars[s][STAR_X_START] - 89;
	            int dy = stars[s][STAR_Y_START] - 100;
	            // Integer length of the offset from (89,100), forced to 1 so that a head exactly
	            // on the centre avoids division by zero. Such a star gets a zero direction.
	            int len = GameData.isqrt(dx * dx + dy * dy); if (len == 0) len = 1;
	            stars[s][STAR_DX] = (dx * SCALE) / len;
	            stars[s][STAR_DY] = (dy * SCALE) / len;
	            stars[s][STAR_COL] = starColors[s % 3];
	            stars[s][STAR_BIG] = Math.abs(random.nextInt() % 2) + 1;
	            stars[s][STAR_LIFETIME] = 0;
	        }
	    }
	}

	
	/**
	 * Draws a thruster below each enemy entry and a flame below the player, reading index 3 as x
	 * and index 4 as y. Enemy entries with [1] equal to 3, or with [2] equal to 0, 3 or 4, are
	 * skipped.
	 */
	public final void drawSprites(Graphics g, int[][] enemies, int[] player) {
	    for (int i = 0; i < enemies.length; i++) {
	        if (enemies[i][1] == 3 || enemies[i][2] == 0 || enemies[i][2] == 4 || enemies[i][2] == 3)
	            continue;

	        int baseY = enemies[i][4]-50;

	        // The drawn y is pushed by a sixth of the distance from row 50. For example, y 110
	        // gives baseY 60, dy 10 and a drawn y of 120; above row 50 the sprite is pulled up
	        // instead.
	        int dy = baseY / 6;

	        int drawY = enemies[i][4] + dy;

	        thrusterSprite.draw(g, 0, enemies[i][3]+20, drawY, true, true);
	    }

	    // The flame is drawn only on level 3 or while a level change is pending.
	    if (player[2] != 0 && player[2] != 4 && player[2] != 3 && (midlet.scene.levelIndex == 3 || midlet.scene.pendingLevel >= 0)) {
	    	int baseY = player[4]-50;

	        int dy = baseY / 6;

	        int drawY = player[4] + dy;

	        flameSprite.draw(g, 0, player[3]+flameOffsetX, drawY, true, true);
	    }
	}
	
	public final void drawParticles( Graphics g ) {
		int z = 0;

		switch( phase ) {
		case 0: {
			int[] iconFrames = new int[] { 0, 1 };
			// Two passes draw variant 0 and then variant 1, each with the matching bossIcon frame.
			// Inactive slots (a coordinate of 1000) and other variants are skipped.
			for( byte variant = ( byte ) 0; variant < 2; variant++ ) {
				for( z = 0; z < 5 * particleCount; z += 5 ) {
					if( ( particles[ z + 0 ] == 1000 ) || ( particles[ z + 1 ] == 1000 ) || ( particles[ z + 4 ] != variant ) )
						continue;
					bossIcon.draw( g, iconFrames[ variant ], particles[ z + 0 ], particles[ z + 1 ], true, true );
				}
			}
		break;
		}
		// Phase 1 has no break, so after drawing the 8 streaks it falls into the phase 2 loop and
		// also draws the side sprites.
		case 1:
			for( z = 5 * ( particleCount - 8 ); z < 5 * particleCount; z += 5 ) {
				switch( particles[ z + 4 ] ) {
					case 0: g.setColor( 0x00445fae ); break;
					case 1: g.setColor( 0x00446ec5 ); break;
					case 2: g.setColor( 0x00567fda ); break;
					case 3: g.setColor( 0x00448bfc ); break;
					default: g.setColor( 0x00999999 ); break;
				}
				// The end point is one step behind the position, so each streak is a line about |x
				// step| pixels long. The y step is 0 in phase 1.
				g.drawLine( particles[ z + 0 ], particles[ z + 1 ], particles[ z + 0 ] - particles[ z + 2 ], particles[ z + 1 ] - particles[ z + 3 ] );
			}
		case 2:
			for( z = 0; z < 5 * ( particleCount - 8 ); z += 5 ) {
				// Uses tile images at index 12 + variant / 3, so variants 0..8 map to tiles 12..14
				// and variants 9..15 map to tiles 15..17.
				if( particles[ z + 4 ] == -1 ) continue;
				g.drawImage( frames[ 12 + particles[ z + 4 ] / 3 ], particles[ z + 0 ], particles[ z + 1 ], 0 );
			}
		break;
		}
	}


	/**
	 * Draws characters from bStr, or from cStr when charMode is set, from startIndex up to but not
	 * including endIndex. Each is a 6x6 glyph from textImages[0], and each character advances 6
	 * pixels. Newline (10) moves 8 pixels down and back to x. A glyph is shown by clipping to its
	 * cell and drawing the whole sheet shifted so the right cell lands inside it.
	 */
	public final void drawText( Graphics g, int x, int y, byte[] bStr, int startIndex, int endIndex, char[] cStr, boolean charMode ) {

		      // Render vars
			int destX = x, destY = y;
			int i = startIndex, row = 0, col = 0;
			int charIndex = 0;
			boolean clip = false;
		 
			for( ; i < endIndex; ) {
		    
				if ( !charMode ) charIndex = bStr[ i ];
				else charIndex = ( byte ) cStr[ i ];
			    if ( charIndex == 10 ) {
			    	destY += 8;
			    	destX = x;
			    	i += 1;
			    	continue;
			    }

				// Lower case is folded to upper case, so only upper-case glyphs are read from the
				// sheet.
				if ( ( charIndex >= 'a' ) && ( charIndex <= 'z' ) ) charIndex += 'A' - 'a';

				// The sheet holds 16 glyphs per row starting at code 32: the row is the high
				// nibble minus 2 and the column is the low nibble. Example: 'B' (0x42) is row 2,
				// column 2, so the sheet is drawn at destX - 12, destY - 12.
				row = ( ( charIndex & 0xf0 ) >> 4 ) - 2;
				col = charIndex & 0x0f;

				if ( ( row >= 0 ) && ( row <= 3 ) ) {
					clip = true;
					g.setClip( destX, destY, 6, 6 );
					g.drawImage( textImages[ 0 ], destX - ( col * 6 ), destY - ( row * 6 ), 0 );
				}

				destX += 6;
				i++;
		    }

			// The full-screen clip is restored only if a glyph changed it.
			if ( clip )
				g.setClip( 0, 0, 176, 220 );
		    
	}

	/**
	 * Clears the screen and draws every star as a line from head to tail, coloured by speed. LEN
	 * below 8 uses the first colour and below 14 the second; since initStars gives 5..14, only LEN
	 * 14 uses the third.
	 */
	public final void drawStars(Graphics g, int loading) {
	    // clear background
	    g.setColor(0x00000020); // very dark blue
	    g.fillRect(0, 0, 176, 220);

	    for (int s = 0; s < starCount; s++) {
	        int col;
	        if (stars[s][STAR_LEN] < 8)       col = starColors[0];
	        else if (stars[s][STAR_LEN] < 14) col = starColors[1];
	        else                              col = starColors[2];

	        g.setColor(col);

	        // base line
	        g.drawLine(stars[s][STAR_X_START], stars[s][STAR_Y_START],
	                   stars[s][STAR_X_END],   stars[s][STAR_Y_END]);
	    }
	    
	    // The bar appears only while the scene phase is 5 or 6 and loading is 0..99. Its fill
	    // comes from scene.loadProgress, not from loading: progress 50 fills 76 * 50 / 100 = 38 of
	    // 76 pixels.
	    if (loading >= 0 && loading < 100 && (midlet.scene.phase == 6 || midlet.scene.phase == 5)) {
	    	 g.setColor(0x00ffffff);
	         g.setFont(GameData.font);
	         g.drawString("Loading", 88, 176, Graphics.HCENTER | Graphics.BASELINE);
	         g.setColor(0x00454545); // status bar background
	         g.fillRect( 50, 186, 76, 6);
	         g.setColor(0x00efefef); // status bar foreground
	         g.fillRect( 50, 186, ( 76 * midlet.scene.loadProgress / 100), 6);
	    }
	}

	
	/**
	 * Seeds every star near the centre with a speed of 5..14 and a unit direction away from
	 * (89,100). It then runs 15 update steps so the field is already spread out on the first
	 * frame.
	 */
	public final void initStars() {

	    for (int s = 0; s < starCount; s++) {
	        // start point near the centre
	        stars[s][STAR_X_START] = Math.abs(random.nextInt() % 60) + 60;
	        stars[s][STAR_Y_START] = Math.abs(random.nextInt() % 70) + 70;

	        // end point same as the start
	        stars[s][STAR_X_END] = stars[s][STAR_X_START];
	        stars[s][STAR_Y_END] = stars[s][STAR_Y_START];

	        // random speed
	        stars[s][STAR_LEN] = Math.abs(random.nextInt() % 10) + 5;

	        // compute direction away from (89,100)
	        int dx = stars[s][STAR_X_START] - 89;
	        int dy = stars[s][STAR_Y_START] - 100;
	        int dist = GameData.isqrt(dx * dx + dy * dy); if (dist == 0) dist = 1;
	        stars[s][STAR_DX] = (dx * SCALE) / dist;
	        stars[s][STAR_DY] = (dy * SCALE) / dist;

	        stars[s][STAR_COL] = starColors[s % 3];
	        stars[s][STAR_BIG] = Math.abs(random.nextInt() % 2) + 1;
	        stars[s][STAR_LIFETIME] = 0;
	    }

	    // pre-advance simulation (15 steps)
	    for (int i = 0; i < 15; i++) {
	        updateStars();
	    }
	}
	
	public final void fillBackground( Graphics g, int col ) {
		g.setColor(col);
		g.fillRect( 0, 0, 176, 220);
	}

	/**
	 * Draws the HUD in the bottom rows. A top band starts at y 196 and a bottom band at y 209,
	 * each flashing while its scene timer is positive. The background image, four counters and the
	 * boss number follow; a negative value hides its counter.
	 */
	public final void drawHud(Graphics g, int lives, int score,int time, int level, int boss ) {
	    // Default colours
	    int color1 = 0x00122a7c;
	    int color2 = 0x00732400;

	    // Change colours according to the Scene timers
	    if (midlet.scene.flashTimerA > 0) {
	        // Odd timer values show the bright colour and even values the normal one, so the band
	        // blinks as the timer counts down.
	        color1 = ((midlet.scene.flashTimerA & 1) == 1) ? 0x000000ff : 0x00122a7c;
	    } else {
	        color1 = 0x00122a7c;
	    }

	    if (midlet.scene.flashTimerB > 0) {
	        color2 = ((midlet.scene.flashTimerB & 1) == 1) ? 0x00ff0000 : 0x00732400;
	    } else {
	        color2 = 0x00732400;
	    }

	    // --- Draw the HUD background in the two colours ---
	    g.setColor(color1);
	    g.fillRect(0, 196, 176, 13); // top part

	    g.setColor(color2);
	    g.fillRect(0, 209, 176, 20); // bottom part

	    // --- Draw HUD elements ---
	    g.drawImage(hudBackground, 0, 196, 0);

	    if (lives >= 0) hudLifeSprite.draw(g, lives, 1, 210, true, false);
	    if (score >= 0) hudScoreSprite.draw(g, score, 1, 197, true, false);
	    if (time >= 0) hudTimeSprite.draw(g, time, 53, 197, true, false);
	    if (level >= 0) hudLevelSprite.draw(g, level, 53, 210, true, false);

	    // The boss number is right-aligned, with its last digit at x 160.
	    drawNumber(g, 160, 203, boss);
	}



	
	/**
	 * Draws a framed 44x9 bar near the top centre, filled in proportion to perc, with a BOSS or
	 * STATION label on it. Example: perc 50 fills 42 * 50 / 100 + 1 = 22 pixels; perc 0 or less
	 * draws no fill.
	 */
	public final void drawStatusBar( Graphics g, boolean bossLabel, int perc ) {
		g.setColor( 0 );
		g.drawRect( 66, 1, 44, 9 );
		g.setColor( 0x00006000 );
		g.fillRect( 67, 2, 42, 8 );
		
		
		g.setColor( 0x0000f000 );
		if ( perc > 0 ) g.fillRect( 67, 2, ( 42 * perc ) / 100 + 1, 8);
		
		if( bossLabel ) {
			drawText( g, 76, 3, bossBytes, 0, bossBytes.length, null, false );
		} else {
			drawText( g, 68, 3, stationBytes, 0, stationBytes.length, null, false );
		}
	}

	/**
	 * Draws num as 10-pixel-wide digits built from black rectangles, starting with the last digit
	 * at x and moving left. The do-while draws a single 0 for num 0. A negative num yields
	 * negative digits that match no segment, so nothing is drawn.
	 */
	public final static void drawNumber( Graphics g, int x, int y, int num ) {
	    g.setColor( 0x00000000 ); // Set the colour to black for the "marks"

	    int pos = x;
	    int q = num;

	    do {
	        // Within a digit cell, vertical segments are 2x2 blocks at rows 3 and 7, and
	        // horizontal segments are 4x2 bars at rows 1, 5 and 9.
	        int i = q % 10;
	        // Upper vertical segments
	        if ( i == 0 || i == 4 || i == 5 || i == 6 || i == 8 || i == 9) // Upper left segment
	            g.fillRect(pos + 1, y + 3, 2, 2);
	        if ( i == 0 || i == 1 || i == 2 || i == 3 || i == 4 || i == 7 || i == 8 || i == 9) // Upper right segment
	            g.fillRect(pos + 10 - 3, y + 3, 2, 2);

	        // Lower vertical segments
	        if ( i == 0 || i == 2 || i == 6 || i == 8) // Lower left segment
	            g.fillRect(pos + 1, y + 7, 2, 2);
	        if ( i == 0 || i == 1 || i == 3 || i == 4 || i == 5 || i == 6 || i == 7 || i == 8 || i == 9) // Lower right segment
	            g.fillRect(pos + 10 - 3, y + 7, 2, 2);

	        // Horizontal segments
	        if ( i == 0 || i == 2 || i == 3 || i == 5 || i == 6 || i == 7 || i == 8 || i == 9) // Top segment
	            g.fillRect(pos + 3, y + 1, 4, 2);
	        if ( i == 2 || i == 3 || i == 4 || i == 5 || i == 6 || i == 8 || i == 9) // Middle segment
	            g.fillRect(pos + 3, y + 5, 4, 2);
	        if ( i == 0 || i == 2 || i == 3 || i == 5 || i == 6 || i == 8 || i == 9) // Bottom segment
	            g.fillRect(pos + 3, y + 9, 4, 2);

	        pos -= 10;
	        if ( q > 0 ) q /= 10;
	    } while ( q > 0 );
	}

	
	/**
	 * Creates num inactive slots. spawnBurst and updateBursts need this to have run, because they
	 * do not check for null.
	 */
	public final void allocBursts(int num) {
	    bursts = new int[num][4]; // x, y, active, timer/frame
	    for (int i = 0; i < bursts.length; i++) {
	        bursts[i][2] = 0; // inactive
	    }
	}

	public final void freeBursts() {
	    bursts = null;
	}

	/**
	 * Fills the first inactive slot. When every slot is active, the burst is dropped.
	 */
	public final void spawnBurst(int x, int y) {
	    for (int i = 0; i < bursts.length; i++) {
	        int[] b = bursts[i];
	        if (b[2] == 0) { // inactive
	            b[0] = x;
	            b[1] = y;
	            b[3] = 0; // timer/frame
	            b[2] = 1; // active
	            return;
	        }
	    }
	}
	/**
	 * Each active burst drifts 12 pixels down per tick and is freed on its fifth update.
	 */
	public final void updateBursts(long now) {
	    for (int i = 0; i < bursts.length; i++) {
	        int[] b = bursts[i];
	        if (b[2] == 1) {
	            b[1] += 12; // scroll downward
	            b[3]++;
	            // close after 5 ticks
	            if (b[3] >= 5) {
	                b[2] = 0; // deactivate burst
	            }
	        }
	    }
	}
	public final void drawBursts(Graphics g) {
	    if (bursts == null) return;

	    for (int i = 0; i < bursts.length; i++) {
	        int[] b = bursts[i];
	        if (b[2] == 1) { // active
	            // choose frame from timer
	            int frame = Math.min(2, b[3]); // frame 0..2
	            // Icon 9 is drawn with mineSprite.
	            drawIcon(g, 9, frame, b[0], b[1]);
	        }
	    }
	}

	/**
	 * Zero-filled slots have life 0, so every slot starts free.
	 */
	public final void allocSparks(int num) {
		sparks = new int[ num ][ 3 ];
	}

	public final void freeSparks() {
		sparks = null;
	}


	/**
	 * Takes the first slot whose life byte is 0 or negative; if none is free, the spark is
	 * dropped. x and y are stored as 16-bit fields, so they unpack in the range 0..65535.
	 */
	public final void spawnSpark(int x, int y, int angleDir, int type) {
	    // sparks: int[][3]
	    // [0] = (x<<16) | y
	    // [1] = (life<<24) + (direction<<16) + (type<<8)
	    // [2] = random value (the high byte gives the arm length)

	    int sparkCount = sparks.length;
	    for (int i = 0; i < sparkCount; i++) {
	        int[] p = sparks[i];
	        int life = ( byte )( ( ( p[ 1 ] >> 24 ) & 0xFF ) );
	        if (life <= 0) {
	            // activate spark
	            p[0] = ((x & 0xFFFF) << 16) | (y & 0xFFFF);

	            // Type 4 lives 5 ticks and every other type 8. Because drawSparks uses frame = 8 -
	            // life, type 4 starts at frame 3.
	            int lifeByte = (( type ) == 4) ? 5 : 8;
	            byte directionByte = (byte) angleDir;
	            byte typeByte = (byte) type;
	            byte unused = 0;

	            p[1] = (lifeByte << 24) + (directionByte << 16) + (typeByte << 8) + unused;

	            // Only the top byte is read later, and its two nibbles give the dash's x and y
	            // reach.
	            p[2] = random.nextInt();

	            return;
	        }
	    }
	}


	/**
	 * Decrements the life byte of every live spark once per call and repacks the word. A slot
	 * becomes free again when its life reaches 0.
	 */
	public final void updateSparks(long now) {
	    int sparkCount = sparks.length;
	    for (int i = 0; i < sparkCount; i++) {
	        int[] p = sparks[i];

	        // unpack life
	        byte life      = ( byte )( ( ( p[ 1 ] >> 24 ) & 0xFF ) );
	        byte direction = ( byte )( ( ( p[ 1 ] >> 16 ) & 0xFF ) );
	        byte type      = ( byte )( ( ( p[ 1 ] >> 8 ) & 0xFF ) );
	        byte unused    = ( byte )( ( ( p[ 1 ] >> 0 ) & 0xFF ) );

	        if (life > 0) {
	            // decrement life
	            life--;

	            // update p[1]
	            p[1] =  ( life<<24 ) +
	                    ( direction<<16 ) +
	                    ( type<<8 ) +
	                    ( unused<<0 );
	        }
	    }
	}

	/**
	 * Draws each live spark as four short dashes around its point. The dash position and colours
	 * depend on frame = 8 - life.
	 */
	public final void drawSparks(Graphics g) {
	    if (sparks == null) return;

	    int sparkCount = sparks.length;

	    // arm and tip colours (kept from the previous spark if not set)
	    int armColor = 0x00000000;
	    int tipColor = 0x00000000;

	    for (int i = 0; i < sparkCount; i++) {
	        int[] p = sparks[i];

	        byte life      = ( byte )( ( ( p[ 1 ] >> 24 ) & 0xFF ) );
	        byte direction = ( byte )( ( ( p[ 1 ] >> 16 ) & 0xFF ) );
	        byte type      = ( byte )( ( ( p[ 1 ] >> 8 ) & 0xFF ) );
	        
	        if (life > 0) {
	            int frame = 8 - life;
	            
	            // base parameters
	            int armLength = Math.max(1,frame);

		        // Each dash spans from armLength - 1 to armLength along its arm, so it moves
		        // outward one step per frame while staying one step long.
		        int dashStepBegin = armLength - 0x01;
		        int dashStepEnd = armLength;        
		        
		        switch (type) {
		            case 0:
		            	switch ( frame ) {
							case 0 :
							case 1 :
								armColor = 0x00ffdd00;
				                tipColor = 0x00ffee00;
				                break;
							case 2 :
							case 3 :
								armColor = 0x00ee9900;
				                tipColor = 0x00ffaa00;
				                break;
							case 4 :
							case 5 :
								armColor = 0x00dd4400;
				                tipColor = 0x00ff7700;
				                break;
							default :
								break;
			            }
		            	break;
		            case 1:
		            	switch ( frame ) {
						case 0 :
						case 1 :
							armColor = 0x00dbd0b2;
			                tipColor = 0x00fbf0f2;
			                break;
						case 2 :
						case 3 :
							armColor = 0x007a797a;
			                tipColor = 0x00dad9da;
			                break;
						case 4 :
						case 5 :
							armColor = 0x00515151;
			                tipColor = 0x00b1b1b1;
			                break;
					}
		            
		            break;
		            case 2:
		            	switch ( frame ) {
						case 0 :
						case 1 :
							armColor = 0x00eeee00;
			                tipColor = 0x00ffff20;
			                break;
						case 2 :
						case 3 :
							armColor = 0x00dd7000;
			                tipColor = 0x00ffc010;
			                break;
						case 4 :
						case 5 :
							armColor = 0x00cc4000;
			                tipColor = 0x00ff8000;
			                break;
						default : break;
		            	}
		            	break;
		            case 3:
		            	switch ( frame ) {
						case 0 :
						case 1 :
							armColor = 0x0000ee00;
			                tipColor = 0x0020ffff;
			                break;
						case 2 :
						case 3 :
							armColor = 0x000070dd;
			                tipColor = 0x0010c0ff;
			                break;
						case 4 :
						case 5 :
							armColor = ( 0x000040cc );
			                tipColor = 0x000080ff;
			                break;
						default :
							break;
		            	}
		            	break;
		            case 4:
		            	switch ( frame ) {
						case 0 :
						case 1 :
						case 2 :
						case 3 :
						case 4 :
						case 5 :
							armColor = 0x00c9e6ff;
			                tipColor = 0x00eeeeff;
			                break;
						default :
							armColor = ( 0x00a9c6df );
			                tipColor = 0x0010d0ff;
						}
		            	break;
		            default:
		            	break;
		        }

		        int x = ( p[ 0 ] >> 16 ) & 0xFFFF;
		        int y = ( ( p[ 0 ] ) & 0xFFFF );
		        int reach = ( p[ 2 ] >> 24) & 0xFF;
		        // The random byte's high nibble becomes dx and its low nibble dy, each 0..15. The
		        // dash ends are then placed at dy * d / 8 and dx * d / 8 from the point.
		        int dx = ( ( reach >> 4 ) & 0x0F ) * 1; // simple scale
		        int dy = ( ( reach ) & 0x0F ) * 1;

		        // Line parameters
		        int dmin = dashStepBegin;
		        int dmax = dashStepEnd;
		        int x3,y3,x4,y4;

		        // draw the 4 arms
		        for ( int a = 0; a < 4 ; a++ ) {

		            // Direction 0 spreads the four dashes over the four diagonal quadrants.
		            // Directions 1, 2 and 3 put all four dashes in one quadrant, and any other
		            // value uses the fourth quadrant. Example: dx 5, dy 2 and frame 4 give a
		            // first-quadrant dash from (x+0, y-1) to (x+1, y-2).
		            if (direction == 1 || (direction == 0 && a == 0)) {
		                x3 = x + dy*dmin/8;  y3 = y - dx*dmin/8;
		                x4 = x + dy*dmax/8;  y4 = y - dx*dmax/8;
		            } else if (direction == 2 || (direction == 0 && a == 1)) {
		                x3 = x - dy*dmin/8;  y3 = y - dx*dmin/8;
		                x4 = x - dy*dmax/8;  y4 = y - dx*dmax/8;
		            } else if (direction == 3 || (direction == 0 && a == 2)) {
		                x3 = x - dy*dmin/8;  y3 = y + dx*dmin/8;
		                x4 = x - dy*dmax/8;  y4 = y + dx*dmax/8;
		            } else {
		                x3 = x + dy*dmin/8;  y3 = y + dx*dmin/8;
		                x4 = x + dy*dmax/8;  y4 = y + dx*dmax/8;
		            }
	            	
	            	// Arm (single line in the arm colour)
		            g.setColor(armColor);
		            g.drawLine(x3, y3, x4, y4 );

		            // Tip (single line in the tip colour)
		            g.setColor(tipColor);
		            // A one-pixel line marks the tip in the tip colour.
		            g.drawLine(x4, y4, x4, y4);
		        }
	        }
	    }
	}
	
	/**
	 * Redraws the whole map area from the current view. It starts at the sub-tile offset with tile
	 * startTileX, startTileY and wraps tile indices at the map edges. Because the result is
	 * aligned with screen (0,0), it resets the ring-buffer seam to zero at the end.
	 */
	public final void drawTiles(Graphics g) {
	    byte[] mapCopy = tileMap;
	    if (frames != null && frames[0] != null) {

		    // A negative sub-tile offset widens the covered span; for example, subTileX -5 gives
		    // clipW 181, so columns keep coming until the right edge is covered.
		    int clipW = 176 - subTileX;
		    int clipH = 197 - subTileY;
		    int dx = subTileX, dy = subTileY;
		    int dx2 = 0, dy2 = 0;
		    int tx = startTileX, ty = startTileY;

		    while (dy2 < clipH) {

		        switch (phase) {
		            // In phase 1, rows below 16 are shifted down by 16 map rows; in phase 3, rows
		            // above 11 are folded with % 11. drawTileBlock repeats the same remapping, so
		            // both places must change together.
		            case 1: if (ty < 16) ty += 16; break;
		            case 3: if (ty > 11) ty %= 11; break;
		        }
		        
		        while (dx2 < clipW) {
		            int idx = ty * mapCols + tx;

		            
		            byte b = mapCopy[idx];

		            g.drawImage(frames[b], dx + dx2, dy + dy2, 0);
		            dx2 += tileWidth;
		            tx++;
		            if (tx >= mapCols) tx = 0;
		        }
		        tx = startTileX;
		        dx2 = 0;
		        dy2 += tileHeight;
		        ty++;
		        if (ty >= mapRows) ty = 0;
		    }
	    }

	    offsetX = offsetY = 0;
	}
	
    /**
     * Makes sure the 176x197 back buffer exists and has been fully drawn once. It then moves the
     * seam by the scroll step, redraws the newly uncovered row and column strips, and copies the
     * ring buffer to the screen in up to four clipped pieces. Example with offsetX 40 and offsetY
     * 0: buffer columns 40..175 go to screen columns 0..135, and buffer columns 0..39 go to
     * 136..175.
     */
    public final void render(Graphics g) {

    	if (backBuffer == null) {
    		backBuffer = Image.createImage(176, 197);
    	}


        if (!backBufferReady) {
            bufferGraphics = backBuffer.getGraphics();
            drawTiles(bufferGraphics);
            // The full redraw already shows the current view at seam zero, so the seam is set a
            // step back, to land on zero again when it moves below.
            moveOffset(-scrollX, -scrollY);
            backBufferReady = true;
        }

        // The old seam is kept because, when scrolling forward, the uncovered strip lies at the
        // old seam position rather than the new one.
        int oldOffsetX = offsetX;
        int oldOffsetY = offsetY;

        moveOffset(scrollX, scrollY);

        drawScrollY(bufferGraphics, oldOffsetY);
        drawScrollX(bufferGraphics, oldOffsetX);

        int screenW = 176;
        int screenH = 197;

        // top-left quadrant of the screen
        int rectW1 = screenW - offsetX;
        int rectH1 = screenH - offsetY;
        if (rectW1 > 0 && rectH1 > 0) {
            g.setClip(0, 0, rectW1, rectH1);
            g.drawImage(backBuffer, -offsetX, -offsetY, 0);
        }

        // top-right quadrant of the screen
        int rectW2 = offsetX;
        int rectH2 = screenH - offsetY;
        if (rectW2 > 0 && rectH2 > 0) {
            g.setClip(176 - offsetX, 0, rectW2, rectH2);
            g.drawImage(backBuffer, screenW - offsetX, -offsetY, 0);
        }

        // bottom-left quadrant of the screen
        int rectW3 = screenW - offsetX;
        int rectH3 = offsetY;
        if (rectW3 > 0 && rectH3 > 0) {
            g.setClip(0, 197 - offsetY, rectW3, rectH3);
            g.drawImage(backBuffer, -offsetX, screenH - offsetY, 0);
        }

        // bottom-right quadrant of the screen
        int rectW4 = offsetX;
        int rectH4 = offsetY;
        if (rectW4 > 0 && rectH4 > 0) {
            g.setClip(176 - offsetX, 197 - offsetY, rectW4, rectH4);
            g.drawImage(backBuffer, screenW - offsetX, screenH - offsetY, 0);
        }

        // restore the full-screen clip
        g.setClip(0, 0, 176, 220);
    }


	// SCROLLING X ===========================================================================
	public final void drawScrollX( Graphics g, int oldOffsetX ) {
		// Redraws the |scrollX| buffer columns that the seam just passed over. A strip that runs
		// past the buffer's right edge is split. For example, old seam 170 with scrollX 10 redraws
		// columns 170..175 first, then columns 0..3 with ix 6.
		if ( scrollX == 0 ) return;
		int startX;

		if( scrollX < 0 ) startX = offsetX;
		else startX = oldOffsetX;

		drawTileColumn( g, startX, 0);
		int diff = 176 - startX;

		if( diff < Math.abs( scrollX ) )
			drawTileColumn( g, startX, diff);
	}

	/**
	 * Works like drawScrollX but for rows, wrapping at the buffer height of 197.
	 */
	public final void drawScrollY( Graphics g, int oldOffsetY ) {
		if ( scrollY == 0 ) return;
		int startY;

		if( scrollY < 0 ) startY = offsetY;
		else startY = oldOffsetY;

		drawTileRow( g, startY, 0);
		int diff = 197 - startY;

		if( diff < Math.abs( scrollY ) )
			drawTileRow( g, startY, diff);
	}

	/**
	 * Draws the tiles that belong in buffer columns clipX..ix2 over the full map height. posX is
	 * the world column shown there: the left edge when scrolling left, or the right edge minus the
	 * step when scrolling right, and ix shifts it for the second half of a split strip. Rows are
	 * drawn from the seam offsetY downward. The part of the view stored above the seam is then
	 * drawn separately with the map rows that belong there.
	 */
	public final void drawTileColumn( Graphics g, int lastix, int ix ) {
	    int posY = worldY % mapPixelHeight;
	    int posX;

	    // Determine posX from the movement
	    if (scrollX < 0) {
	        posX = worldX % mapPixelWidth;
	    } else {
	        posX = (worldX + 176 - scrollX) % mapPixelWidth;
	    }

	    posX += ix;

	    // Handle the edge cases (negative scrolling and offset multiple)
	    if (posX < 0) posX += mapPixelWidth;
	    if (posY < 0) posY += mapPixelHeight;

	    // Update tileX and tileY accordingly
	    int tileX = posX / tileWidth;
	    int tileY = posY / tileHeight;

	    // Compute diff from posY and tileHeight
	    int diff = ( posY / tileHeight ) * tileHeight - posY + offsetY;

	    // Clipping limits
	    int clipX = ( lastix + ix ) % 176;

	    // Adjust to tileWidth
	    int startX = ( clipX + ( posX / tileWidth ) * tileWidth ) - posX;
	    int ix2 = clipX + Math.abs( scrollX ) - ix;

	    g.setClip( clipX, offsetY, ix2 - clipX, 197 - offsetY );

	    // Draw the tile column
	    drawTileBlock(g, startX, diff, ix2, 197, tileX, tileY);

	    // ========================== ALREADY DRAWN PORTION ======================
	    if (offsetY > 0) {

	        // Unary minus binds before %, so this is the negated sub-tile remainder of the first
	        // view row stored above the seam.
	        int yDest = -( posY + 197 - offsetY ) % tileHeight;
	        int heightToDraw = offsetY;
	        int restoredPosY = ( ( posY + ( 197 - offsetY ) ) % mapPixelHeight );
	        int restoredTileY = restoredPosY / tileHeight;

	        g.setClip( clipX, 0, ix2 - clipX, heightToDraw );
	        drawTileBlock( g, startX, yDest, ix2, heightToDraw, tileX, restoredTileY );
	    }
	}

	// SCROLLING Y ===========================================================================
	public final void drawTileRow(Graphics g, int lasti, int i ) {
	    int posX = worldX % mapPixelWidth;
	    int posY;

	    // Determine posY from the movement
	    if (scrollY < 0) {
	        posY = worldY % mapPixelHeight;
	    } else {
	        posY = (worldY + 197 - scrollY) % mapPixelHeight;
	    }

	    posY += i;

	    // Handle the edge cases (negative scrolling and offset multiple)
	    if (posX < 0) posX += mapPixelWidth;
	    if (posY < 0) posY += mapPixelHeight;

	    // Update tileX and tileY accordingly
	    int tileX = posX / tileWidth;
	    int tileY = posY / tileHeight;

	    // Compute diff from posX and tileWidth
	    int diff = (posX / tileWidth) * tileWidth - posX + offsetX;

	    // Clipping limits
	    int clipY = ( lasti + i ) % 197;

	    // Adjust to tileHeight
	    int startY = ( clipY + ( posY / tileHeight ) * tileHeight ) - posY;
	    int i2 = clipY + Math.abs( scrollY ) - i;

	    g.setClip( offsetX, clipY, 176 - offsetX, i2 - clipY );

	    // Draw the tile row
	    drawTileBlock(g, diff, startY, 176, i2, tileX, tileY);

	    // ========================== ALREADY DRAWN PORTION ======================
	    if (offsetX > 0) {		
	        int xDest = -( posX + 176 - offsetX ) % tileWidth;
	        int widthToDraw = offsetX;
	        int restoredPosX = (posX + 176 - offsetX) % mapPixelWidth;
	        int restoredTileX = restoredPosX / tileWidth;

			g.setClip( 0, clipY, widthToDraw, i2 - clipY );
			drawTileBlock( g, xDest, startY , widthToDraw, i2, restoredTileX, tileY );	    
	    }
	}

	// CORE FUNCTION ============================================================================
	public final void drawTileBlock( Graphics g, int startX, int startY, int endX, int endY, int tileX, int tileY ) {
	    int drawX = startX;
	    int drawY = startY;
	    int mapX = tileX;
	    int mapY = tileY;
	    byte[] mapCopy = tileMap;

	    // Loop over the rows
	    for (drawY = startY; drawY < endY; drawY += tileHeight) {

	        // Reset the X coordinate for each new row
	        mapX = tileX;
	        drawX = startX;

	        switch ( phase ) {
	            case 1: if ( mapY < 16 ) mapY += 16; break;
	            case 3: if ( mapY > 11 ) mapY %= 11; break;
	        }

	        // Loop over the columns
	        for (drawX = startX; drawX < endX; drawX += tileWidth) {

	            // Take the tile from the map
	            int i = mapY * mapCols + mapX;
	            byte b = mapCopy[ i ];

	            // Draw the tile at the correct position
	            g.drawImage(frames[b], drawX , drawY, 0);

	            // Advance right (x + tileSize)
	            mapX++;

	            // Recycle the tiles from left to right (longitude).
	            if (mapX >= mapCols) {
	                mapX = 0;
	            }
	        }

	        // At the end of each row, advance to the next row
	        mapY++;
	        mapX = tileX;
	        // Wrapping lets a strip cross the bottom of the map and continue at row 0.
	        if (mapY >= mapRows) {
	            mapY = 0;
	        }
	    }
	}
	/**
	 * Moves the seam and wraps it with a single add or subtract, so each step must be smaller than
	 * the buffer size. Example: offsetY 190 plus 10 gives 200, which wraps to 3.
	 */
	public final void moveOffset( int offsetXAmount, int offsetYAmount ) {
		if ( offsetYAmount != 0 ) {
			offsetY += offsetYAmount;

			if ( offsetY >= 197 )
				offsetY -= 197;
			else if ( offsetY < 0 )
				offsetY += 197;
		}

		if ( offsetXAmount != 0 ) {
			offsetX += offsetXAmount;

			if ( offsetX >= 176 )
				offsetX -= 176;
			else if ( offsetX < 0 )
				offsetX += 176;
		}
	}

	/**
	 * Draws frame frameIndex of sprites[0] centred on (x, y), using the frame rectangle tables in
	 * GameData.
	 */
	public final void drawSpriteAt( Graphics g, int frameIndex, int x, int y ) {
	    drawImageCentered( g, x, y, sprites[ 0 ], GameData.frameXs[ frameIndex ], GameData.frameYs[ frameIndex ], GameData.frameWidths[ frameIndex ], GameData.frameHeights[ frameIndex ], true );
	}

	/**
	 * Draws the w by h region at (offsetX, offsetY) of img so that it lands at (x, y), or centred
	 * on it. It clips to the destination rectangle and draws the whole image shifted. The offsetX
	 * and offsetY parameters hide the fields of the same name, so the seam is not touched.
	 * Example: a 20x10 region at (40,0) centred on (100,50) clips to 20x10 at (90,45) and draws
	 * img at (50,45).
	 */
	public final void drawImageCentered( Graphics g, int x, int y, Image img, int offsetX, int offsetY, int w, int h, boolean centered ) {
	    int anchorX = 0;
	    int anchorY = 0;
	    int destX = x - offsetX;
	    int destY = y - offsetY;

	    if (centered) {
	        anchorX = w >> 1; // w / 2
	        anchorY = h >> 1;
	        destX -= anchorX;
	        destY -= anchorY;
	    }

	    // Off-screen detection (clipping)
	    int clipLeft = x - anchorX;
	    int clipTop = y - anchorY;
	    int clipRight = clipLeft + w;
	    int clipBottom = clipTop + h;

	    // Skip drawing if completely off screen
	    if (clipLeft > 176 || clipTop > 220 || clipRight < 0 || clipBottom < 0) {
	        return;
	    }

	    // Partial clipping to optimise rendering
	    int drawW = w;
	    int drawH = h;

	    // A partly visible region has its clip trimmed to the screen edges.
	    if (clipLeft < 0) {
	        drawW += clipLeft; clipLeft = 0;
	    }
	    if (clipTop < 0) {
	        drawH += clipTop; clipTop = 0;
	    }
	    if (clipRight > 176) {
	        drawW += (176 - clipRight);
	    }
	    if (clipBottom > 220) {
	        drawH += (220 - clipBottom);
	    }

	    g.setClip(clipLeft, clipTop, drawW, drawH);

	    // Draw the image
	    g.drawImage(img, destX, destY, Graphics.TOP | Graphics.LEFT);

	    // Restore the global clip
	    g.setClip(0, 0, 176, 220);
	}


	/**
	 * Draws a column of four icons above (x, y), 6 pixels apart from y-12 up to y-30, with random
	 * frames on each call, and often adds a burst above them. The player and mine sprites must be
	 * loaded and bursts must be allocated.
	 */
	public final void drawFloatingEffects(Graphics g, int x, int y) {
	    for (byte i = 2; i < 6; i++) {
	        if (i == 2) {
	            // The lowest slot also gets an extra icon-10 image with frame 1 or 2, drawn under
	            // the normal one.
	            drawIcon(g, 10, 1 + Math.abs(random.nextInt()) % 2, x, y - 6 * i); 
	        }

	        if (i < 4) {
	            drawIcon(g, 10, Math.abs(random.nextInt()) % 3, x, y - 6 * i);
	        } else {
	            // nextInt() % 4 ranges over -3..3, so the mine images jitter up to 6 pixels left
	            // or right in even steps.
	            drawIcon(g, 9, 0, x + ((random.nextInt() % 4) * 2), y - 6 * i);
	        }
	    }
	    // r is -2..2; any non-zero value, roughly two calls in three, spawns a burst up to 4
	    // pixels off x.
	    int r = random.nextInt() % 3;	    
	    if( r != 0) spawnBurst( x + r * 2, y - 36 );
	}
	
	/**
	 * Loads sheet index only once, returning at once if it is already loaded, and builds the
	 * ClippedSprite views over it. The index must be 0..11 to fit sprites. Several views share one
	 * image, each with its own region, and sheet 10 also loads the HUD background.
	 */
	public final void loadSprite( int index ) throws Exception {
		if ( sprites[ index ] != null ) return;
	
		sprites[ index ] = ResourceArchive.loadImage( GameData.spriteNames[ index ] );
	
		switch( index ) {		
			case 0: break;
			case 1:
				bossIcon = new ClippedSprite( this, sprites[ index ] );
				bossIcon.setRegion( 2, 0, 0, 50, 50 );
				break;
			case 2:
				shipSprite = new ClippedSprite( this, sprites[ index ] );
				shieldSprite = new ClippedSprite( this, sprites[ index ] );
				orbSprite = new ClippedSprite( this, sprites[ index ] );
				thrusterSprite = new ClippedSprite( this, sprites[ index ] );
				flameSprite = new ClippedSprite( this, sprites[ index ] );
	
				shipSprite.setRegion( 6, 0, 109, 24, 53 );
				shieldSprite.setRegion( 8, 0, 0, 64, 64 );
				orbSprite.setRegion( 9, 0, 64, 45, 45 );
				thrusterSprite.setRegion( 1, 157, 109, 17, 17 );
				flameSprite.setRegion( 1, 144, 109, 13, 29 );
	
				break;
			case 3:
				playerSprite = new ClippedSprite( this, sprites[ index ] );
				playerSprite.setRegion( 4, 0, 0, 24, 24 );
				break;
			case 4:
				enemySprite = new ClippedSprite( this, sprites[ index ] );
				enemyAltSprite = new ClippedSprite( this, sprites[ index ] );
				enemySprite.setRegion( 3, 0, 20, 30, 30 );
				enemyAltSprite.setRegion( 3, 0, 0, 20, 20 );
				break;
			case 5:
				coinSprite = new ClippedSprite( this, sprites[ index ] );
				gemSprite = new ClippedSprite( this, sprites[ index ] );
				starSprite = new ClippedSprite( this, sprites[ index ] );
	
				coinSprite.setRegion( 3, 0, 0, 36, 36 );
				gemSprite.setRegion( 3, 0, 36, 28, 28 );
				starSprite.setRegion( 3, 0, 64, 19, 19 );
	
				break;
			case 6:
				bulletSprite = new ClippedSprite( this, sprites[ index ] );
				bulletSprite.setRegion( 2, 0, 0, 15, 15 );
				break;
			case 7:
				mineSprite = new ClippedSprite( this, sprites[ index ] );
				mineSprite.setRegion( 3, 0, 0, 14, 14 );
				break;
			case 8:
				pipSprite = new ClippedSprite( this, sprites[ index ] );
				pipSprite.setRegion( 1, 0, 0, 16, 12 );
				break;
			case 9:
				pickupSprite = new ClippedSprite( this, sprites[ index ] );
				pickupSprite.setRegion( 3, 0, 0, 16, 16 );
				break;
			case 10:
				hudBackground = ResourceArchive.loadImage( "Hud.png" );
	
				hudLifeSprite = new ClippedSprite( this, sprites[ index ] );
				hudScoreSprite = new ClippedSprite( this, sprites[ index ] );
				hudTimeSprite = new ClippedSprite( this, sprites[ index ] );
				hudLevelSprite = new ClippedSprite( this, sprites[ index ] );
	
				hudLifeSprite.setRegion( 6, 0, 9, 48, 9 );
				hudScoreSprite.setRegion( 6, 0, 0, 48, 9 );
				hudTimeSprite.setRegion( 6, 0, 18, 48, 9 );
				hudLevelSprite.setRegion( 6, 0, 27, 48, 9 );
	
				break;
			case 11:
				counterSprite = new ClippedSprite( this, sprites[ index ] );
				counterSprite.setRegion( 9, 0, 0, 27, 26 );
				break;
		}
	}
	
	/**
	 * Drops the sheet and the views built from it, so a later loadSprite reloads both. An index
	 * that is not loaded is ignored.
	 */
	public final void unloadSprite( int index ) {
		if ( sprites[ index ] == null ) return;

		sprites[ index ] = null;

		switch( index ) {
			case 0: break;
			case 1:
				bossIcon = null;
				break;
			case 2:
				shipSprite = null;
				shieldSprite = null;
				orbSprite = null;
				thrusterSprite = null;
				flameSprite = null;
				break;
			case 3:
				playerSprite = null;
				break;
			case 4:
				enemySprite = null;
				enemyAltSprite = null;
				break;
			case 5:
				coinSprite = null;
				gemSprite = null;
				starSprite = null;
				break;
			case 6:
				bulletSprite = null;
				break;
			case 7:
				mineSprite = null;
				break;
			case 8:
				pipSprite = null;
				break;
			case 9:
				pickupSprite = null;
				break;
			case 10:
				hudLifeSprite = null;
				hudScoreSprite = null;
				hudTimeSprite = null;
				hudLevelSprite = null;
				break;
			case 11:
				counterSprite = null;
				break;
		}
	}

	/**
	 * Maps an icon id to a sprite and frame; unlisted ids draw nothing, and the needed sheet must
	 * be loaded or the view is null. Id 17 draws ship frames starting at 3, and id 16 always draws
	 * orb frame 8. Id 14 draws the thruster for frame 0 and the flame otherwise. Id 12 uses the
	 * alternate enemy for frames 0..2 and the main enemy from frame 3 on, renumbered from 0.
	 */
	public final void drawIcon(Graphics g, int iconIndex, int frameIndex, int x, int y ) {
	    switch( iconIndex ) {
		    case 0:
		    	// The ship image is drawn 12 pixels below y.
		    	shipSprite.draw(g, frameIndex, x, y + 12, true, true );
		    	break;
		    case 17:
		    	shipSprite.draw(g, frameIndex + 3, x, y + 12, true, true);
		    	break;
		    case 1:
		    	shieldSprite.draw(g, frameIndex, x, y, true, true );
		    	break;
		    case 16:
		    	orbSprite.draw(g, 8, x, y, true, true );
		    	break;
		    case 2:
		    	orbSprite.draw(g, frameIndex, x, y, true, true );
		    	break;
		    case 14:
		    	if ( frameIndex == 0 ) thrusterSprite.draw(g, 0, x, y, true, true);
		    	else flameSprite.draw( g, 0, x, y, true, true );
		    	break;
		    case 4:
		    	bulletSprite.draw(g, frameIndex, x, y, true, true );
		    	break;
		    case 7:
		    	gemSprite.draw(g, frameIndex, x, y, true, true );
		    	break;
		    case 8:
		    	starSprite.draw(g, frameIndex, x, y, true, true);
		    	break;
		    case 6:
		    	coinSprite.draw(g, frameIndex, x, y, true, true );
		    	break;
		    case 5:
		    	pickupSprite.draw(g, frameIndex, x, y, true, true);
		    	break;
		    case 3:
		    	pipSprite.draw(g, frameIndex, x, y, true, true );
		    	break;
		    case 9:
		    	mineSprite.draw(g, frameIndex, x, y, true, true );
		    	break;
		    case 12:
		    	if ( frameIndex < 3 ) enemyAltSprite.draw(g, frameIndex, x, y, true, true );
		    	else enemySprite.draw(g, frameIndex - 3, x, y,true, true);
		    	break;
		    case 10:
		    	playerSprite.draw(g, frameIndex, x, y, true, true );
		    	break;
	    }
	}	



	/**
	 * Types 0, 1, 2, 3, 12 and 16 use playerSprite, with type 0 shifted 10 pixels down. Type 8
	 * uses mineSprite, and any other type draws nothing.
	 */
	public final void drawPickup( Graphics g, int pickupType, int pickupFrame, int x, int y ) {
	    switch( pickupType ) {
	    	case 1:
	    	case 2:
	    	case 3:
	    	case 16:	    		
	    	case 12:
	    		playerSprite.draw(g, pickupFrame, x, y, true, true);
	    	break;
	    	case 0: playerSprite.draw(g, pickupFrame, x, y + 10, true, true); break;
	    	case 8: mineSprite.draw(g, pickupFrame, x, y, true, true); break;
	    }
	}	

	public final void drawAnimated( Graphics g, int x, int y ) {
	    // Math.abs of nextInt() % frameCount gives a frame in 0..frameCount-1, so the image
	    // changes at random on every call.
	    playerSprite.draw(g, Math.abs( random.nextInt() % playerSprite.frameCount ), x, y, true, true );
	}
	
	
	public final void drawCounter( Graphics g, int frameIndex, int x, int y ) {	    
	    // Uses the same draw flags as the HUD counters, not the ones drawIcon passes.
	    counterSprite.draw( g, frameIndex, x, y, true, false );
	}
}
