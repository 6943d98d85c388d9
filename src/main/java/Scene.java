import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the tile map, sprites, HUD and bitmap text for a fixed 128 by 128 pixel screen. Every clip
 * reset restores that full area.
 */
public final class Scene
{

    // Indices used to select which tile map to load based on the current stage
    public static final byte[] MAP_INDICES = { 0, 1, 1, 2 };

    public GameLoop game;

    public byte[] mapData;

    public Image[] tileImages;

    // Loaded images: sprites, HUD frame, icons and font strip
    public Image[] images = new Image[12];

    // Loaded sprites cached
    public Sprite[] sprites = new Sprite[9];

    // Scroll deltas for camera movement
    public int velocityX;

    public int velocityY;

    // Tile image columns and rows in the tileset bitmap
    public int cols;

    public int rows;

    // Dimensions of a single tile in pixels
    public int tileWidth;

    public int tileHeight;

    // Total width of the tile map in pixels
    public int mapPixelWidth;

    // Camera scroll position
    public int offsetX;

    public int offsetY;

    // Tile under the top-left corner of the view
    public int tileCol;

    public int tileRow;

    // Sub-tile draw offsets for smooth scrolling
    public int subX;

    /**
     * subX is zero or negative and never below -(tileWidth - 1); subY behaves the same while
     * offsetY is not negative. They shift the first tile column and row left or up.
     */
    public int subY;

    // Map grid dimensions
    public int mapWidth;

    public int mapHeight;

    public Random random;

    // Row band the map wraps within vertically
    public int rowStart;

    /**
     * Rows rowStart up to rowLimit - 1 form the band; drawMap jumps from rowLimit back to
     * rowStart.
     */
    public int rowLimit;

    public Scene(GameLoop game)
    {
        // Unused.
        byte[] arrayA = { 0, 2, 8, 2, 0, -3, -8, -3 };
        byte[] arrayB = { -8, -2, 1, 3, 8, 3, 1, -2 };
        this.game = game;
        this.random = this.game.random;
    }

    // Frees scene assets
    public final void dispose()
    {
        this.unloadTiles();
    }

    /**
     * Loads a tile map for level index and converts signed bytes to unsigned values.
     */
    public final void loadMap(int stageIndex) throws Exception
    {
        // Stages 1 and 2 share the map in cache slot 10, stage 0 reads slot 9 and stage 3 reads
        // slot 11. Only stages 0 to 3 have an entry.
        byte[] rawMap = ResourcePack.cache[9 + MAP_INDICES[stageIndex]];

        // First bytes of the map array encode width and height.
        this.mapWidth = rawMap[0];
        // Java bytes are signed, so sizes from 128 to 255 arrive negative; a stored -56 becomes
        // 200.
        if (this.mapWidth < 0)
        {
            this.mapWidth += 256;
        }
        this.mapHeight = rawMap[1];
        if (this.mapHeight < 0)
        {
            this.mapHeight += 256;
        }

        // tileWidth is set by loadTiles, which must run first. Otherwise this is 0 and the modulo
        // in setScroll throws ArithmeticException.
        this.mapPixelWidth = this.mapWidth * this.tileWidth;

        this.subX          = 0;
        this.subY          = 0;
        this.tileCol       = 0;
        this.tileRow       = 0;
        int len            = this.mapWidth * this.mapHeight;
        this.mapData       = new byte[len];

        // Tile indices follow the two size bytes row by row; a 40 by 20 map takes rawMap[2] to
        // rawMap[801]. Each entry indexes tileImages, so it must be below cols * rows.
        System.arraycopy(rawMap, 2, this.mapData, 0, len);
    }

    /**
     * Sets the scroll position and calculates the tile index.
     */
    public final void setScroll(int scrollX, int scrollY)
    {
        this.offsetX = scrollX;
        this.offsetY = scrollY;
        int minScroll = this.rowStart * this.tileHeight;
        int maxScroll = this.rowLimit * this.tileHeight;

        if (this.offsetY < minScroll)
        {
            // A position above the band reappears the same distance before its lower end. With
            // rowStart 2, rowLimit 10 and 16 px tiles, 28 becomes 160 - 4 = 156.
            this.offsetY = maxScroll - (minScroll - this.offsetY);// Wrap back into the looping row band
        }

        // Java's % keeps the sign of the dividend, so negative results need the correction below.
        // With a 640 px map, -20 becomes 620.
        this.offsetX %= this.mapPixelWidth;
        if (this.offsetX < 0)
        {
            this.offsetX += this.mapPixelWidth;
        }

        this.tileCol = this.offsetX / this.tileWidth;
        this.tileRow = this.offsetY / this.tileHeight;
        // Continuing that example, tileCol is 38 and subX is 608 - 620 = -12.
        this.subX    = (this.tileCol * this.tileWidth) - this.offsetX;
        this.subY    = (this.tileRow * this.tileHeight) - this.offsetY;
    }

    /**
     * Sets velocity.
     */
    public final void setVelocity(int velX, int velY)
    {
        this.velocityX = velX;
        this.velocityY = velY;
    }

    /**
     * Scrolls scene; delta is ignored.
     */
    public final void scroll(long deltaTime)
    {
        // Moves one velocity step per call, whatever time has passed.
        this.setScroll(this.offsetX + this.velocityX, this.offsetY + this.velocityY);
    }

    /**
     * Loads and splits the tileset for the given stage; triggers a GC pause.
     */
    public final void loadTiles(int stage) throws Exception
    {
        this.tileWidth  = 16;
        this.tileHeight = 16;
        // Any other stage value keeps cols and rows from the previous call.
        switch (stage)
        {
        case 0:
            this.cols = 4;
            this.rows = 6;
            break;
        case 1:
        case 2:
            this.cols = 4;
            this.rows = 8;
            break;
        case 3:
            this.cols = 4;
            this.rows = 7;
            break;
        }

        // Load source tileset image from Assets
        Image tileset        = Image.createImage(Assets.tilesetNames[stage]);
        // The tileset bitmap must be at least cols * 16 by rows * 16 pixels.
        this.tileImages      = new Image[this.cols * this.rows];

        // For each tile cell, create a temp image and draw the tileset offset
        for (int tileRow = 0; tileRow < this.rows; ++tileRow)
        {
            for (int tileCol = 0; tileCol < this.cols; ++tileCol)
            {
                Image tileImg = Image.createImage(this.tileWidth, this.tileHeight);
                Graphics g    = tileImg.getGraphics();
                // Drawing at a negative offset into a 16 by 16 image keeps only that one cell,
                // because the image clips at its own bounds.
                g.drawImage(tileset, -tileCol * this.tileWidth, -tileRow * this.tileHeight, 0);
                // Row-major order: with 4 columns, row 2 column 1 is index 9.
                this.tileImages[(tileRow * this.cols) + tileCol] = tileImg;
            }
        }

        System.gc();
        try
        {
            // A failed or interrupted sleep is ignored so the load still finishes.
            GameLoop.sleep(100L);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Releases the tile images used for the current map.
     */
    public final void unloadTiles()
    {
        // Relies on cols and rows still describing the array built by loadTiles.
        int tileCount = this.cols * this.rows;
        for (int index = 0; index < tileCount; ++index)
        {
            this.tileImages[index] = null;
        }
        this.tileImages = null;
    }

    /**
     * Draws bitmap font glyphs onto a target image.
     */
    public final void drawText(Graphics g, int startX, int startY, byte[] textBytes, int startIndex, int endIndex, char[] charBuffer, boolean fromCharBuffer)
    {
        int penX = startX;
        int penY = startY;
        int drawnAny = 0;

        for (int i = startIndex; i < endIndex; ++i)
        {
            // Decode glyph either from bytes or chars depending on flag.
            byte character = fromCharBuffer ? ((byte) charBuffer[i]) : textBytes[i];
            // The pen returns to startX and moves down 8 px. Glyphs are 6 px tall, so this leaves
            // a 2 px gap between lines.
            if (character == '\n')
            {
                penX = startX;
                penY += 8; // line height
                continue;
            }

            // Uppercase ASCII letters to match font set.
            if (character >= 'a' && character <= 'z')
            {
                // The strip holds only uppercase glyphs, so lowercase letters fold onto them.
                character -= 32;
            }

            // Split into glyph row and column; rows offset by 2, columns 16 entries.
            int glyphRow = ((character & 0xF0) >> 4) - 2;
            // For 'A' (0x41) this gives row 2 and column 1, so the strip is drawn shifted left 6
            // and up 12. Rows 0 to 3 cover codes 0x20 to 0x5F; other codes advance the pen but
            // draw nothing.
            int glyphCol = character & 0x0F;
            if (glyphRow >= 0 && glyphRow <= 3)
            {
                drawnAny = 1;
                // Clip tightly around the glyph.
                g.setClip(penX, penY, 6, 6);
                // Font strip is at images[11]
                g.drawImage(this.images[11], penX - (glyphCol * 6), penY - (glyphRow * 6), 0);
            }
            penX += 6;
        }

        // The per-glyph clip is undone only when one was set.
        if (drawnAny != 0)
        {
            g.setClip(0, 0, 128, 128);
        }
    }

    public final void drawLoading(Graphics g)
    {
        g.setColor(32);
        g.fillRect(0, 0, 128, 128);
        if (this.game.stage.phase == 6 || this.game.stage.phase == 5)
        {
            g.setColor(16777215);
            g.setFont(Assets.titleFont);
            // Centres the text on x 64 with its baseline at y 103.
            g.drawString("Loading...", 64, 103, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    public final void fillBackground(Graphics g, int color)
    {
        int bgVelocity = 0;
        int bgAccel    = 0;
        int bgVY       = 0;
        int bgVX       = 0;
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
    }

    public final void drawHud(Graphics g, int rightBarWidth, int leftBarWidth, int bombs, int score)
    {
        int barOffsetX = 0;
        int barOffsetY = 0;
        int colorLeft = 1211434;
        int colorRight = 7545856;

        // Flash left bar while its counter runs
        if (this.game.stage.shieldFlash > 0)
        {
            // Odd counter values show the flash colour and even ones the normal colour, so the bar
            // blinks as the counter changes.
            if ((this.game.stage.shieldFlash & 1) == 1)
            {
                colorLeft = 65280;
            }
        }
        else
        {
            colorLeft = 1211434;
        }

        // Flash right bar while its counter runs
        if (this.game.stage.hitFlash > 0)
        {
            if ((this.game.stage.hitFlash & 1) == 1)
            {
                colorRight = 16711680;
            }
        }
        else
        {
            colorRight = 7545856;
        }

        // Draw background bar
        g.setColor(9474192);
        // The bar spans y 115 to 127 across the full width.
        g.fillRect(0, 115, 128, 13);

        // Draw right gauge, growing from the right edge
        if (rightBarWidth >= 0)
        {
            g.setColor(colorRight);
            // A negative width skips the gauge.
            g.fillRect(128 - rightBarWidth, 115, rightBarWidth, 13);
        }

        // Draw left gauge, growing from the left edge
        if (leftBarWidth >= 0)
        {
            g.setColor(colorLeft);
            g.fillRect(0, 115, leftBarWidth, 13);
        }

        // HUD frame overlay
        g.drawImage(this.images[9], 0, 115, 0);

        // Draw bombs as small pips; dark red for used bombs, dark green for remaining
        g.setColor(32768);
        // Once the pip index reaches bombs, the colour stays switched for the remaining pips.
        // 5 or more bombs show none used, and 0 or less show all used. Pips sit at x 52, 57
        // up to 72.
        for (int pip = 0; pip < 5; ++pip)
        {
            if (pip >= bombs)
            {
                g.setColor(8388608);
            }
            g.fillRect(52 + (pip * 5), 122, 4, 4);
        }
    }

    /**
     * Loads a sprite image from Assets and builds the frame metadata.
     */
    public final void loadSprite(int index) throws Exception
    {
        // Only the requested slot is checked. For index 7, slot 8 is taken as loaded together with
        // it.
        if (this.images[index] != null)
        {
            return;
        }
        this.images[index] = Image.createImage(Assets.spriteImageNames[index]);

        // Index 7 also loads the image for slot 8
        if (index == 7)
        {
            this.images[index + 1] = Image.createImage(Assets.spriteImageNames[index + 1]);
        }

        // Slots 9 to 11 hold plain images and get no Sprite, since sprites has 9 entries.
        if (index < 9)
        {
            this.sprites[index] = new Sprite(this, this.images[index]);
            if (index == 7)
            {
                this.sprites[index + 1] = new Sprite(this, this.images[index + 1]);
            }

            // Frame layout per sprite
            switch (index)
            {
            // The arguments are frame count, origin offsets, then frame width and height.
            case 0:
                this.sprites[0].setFrameInfo(3, 0, 0, 15, 33);
                break;
            case 1:
                this.sprites[1].setFrameInfo(8, 0, 0, 23, 23);
                break;
            case 2:
                this.sprites[2].setFrameInfo(2, 0, 0, 20, 20);
                break;
            case 3:
                this.sprites[3].setFrameInfo(3, 0, 0, 19, 19);
                break;
            case 4:
                this.sprites[4].setFrameInfo(2, 0, 0, 15, 15);
                break;
            case 5:
                this.sprites[5].setFrameInfo(1, 0, 0, 16, 12);
                break;
            case 6:
                this.sprites[6].setFrameInfo(4, 0, 0, 24, 26);
                break;
            case 7:
            {
                this.sprites[7].setFrameInfo(0, 0, 0, 25, 25);
                this.sprites[8].setFrameInfo(0, 0, 0, 28, 28);
                break;
            }
            }
        }
    }

    /**
     * Unloads a sprite and clears any cached metadata.
     */
    public final void unloadSprite(int spriteIndex)
    {
        this.images[spriteIndex] = null;

        // Index 7 also owns slot 8
        if (spriteIndex == 7)
        {
            // Mirrors loadSprite, which fills slot 8 together with slot 7.
            this.images[spriteIndex + 1] = null;
        }

        if (spriteIndex < 9)
        {
            this.sprites[spriteIndex] = null;
            if (spriteIndex == 7)
            {
                this.sprites[spriteIndex + 1] = null;
            }
        }
    }

    /**
     * Draws a sprite frame centered at (spriteX, spriteY).
     */
    public final void drawSprite(Graphics g, int spriteIndex, int frame, int spriteX, int spriteY)
    {
        // Index 7 alternates between slots 7 and 8 by frame parity
        if (spriteIndex == 7)
        {
            // Even frames use slot 7 and odd ones slot 8, each at half the index; frame 5 draws
            // frame 2 of slot 8.
            spriteIndex += frame % 2;
            frame       >>= 1;
        }
        if (spriteIndex >= 9)
        {
            return;
        }

        // Sprite 0 is drawn lower
        if (spriteIndex == 0)
        {
            spriteY += 12;
        }

        this.sprites[spriteIndex].paint(g, frame, spriteX, spriteY, true, true);
    }

    /**
     * Draws a random frame of sprite 2 at the given position.
     */
    public final void drawRandomSprite(Graphics g, int x, int y)
    {
        // nextInt can be negative and % keeps that sign, so abs keeps the result within 0 to
        // frameCount - 1. Sprite 2 must be loaded so that frameCount is not 0.
        this.sprites[2].paint(g, Math.abs(this.random.nextInt() % this.sprites[2].frameCount), x, y, true, true);
    }

    /**
     * Draws a frame of sprite 6 looked up from the frame table in Assets.
     */
    public final void drawSpriteFrame(Graphics g, int frameIndex, int spriteX, int spriteY)
    {
        // Not centred: the frame's top-left corner goes at the given point.
        this.sprites[6].paint(g, Assets.iconFrames[frameIndex], spriteX, spriteY, true, false);
    }

    /**
     * Draws the background tile map using cached tile images.
     */
    public final void drawMap(Graphics g)
    {
        // Nothing is drawn until loadTiles has run.
        if (this.tileImages == null || this.tileImages[0] == null)
        {
            return;
        }

        // Because subX is zero or negative, the span widens to fill the partly shown last column;
        // with subX -5, tiles go at -5, 11 up to 123. Rows are worked out the same way against
        // 114.
        int spanWidth             = 128 - this.subX;
        int spanHeight            = 114 - this.subY;
        int paintX                = this.subX;
        int paintY                = this.subY;
        int tileX                 = 0;
        int tileY                 = 0;
        int col                   = this.tileCol;
        int currentRow            = this.tileRow;
        for (tileY = 0; tileY < spanHeight; tileY += this.tileHeight)
        {
            tileX = 0;
            while (tileX < spanWidth)
            {
                int mapIndex   = (currentRow * this.mapWidth) + col;
                Image drawnImg = this.tileImages[this.mapData[mapIndex]];
                g.drawImage(drawnImg, paintX + tileX, paintY + tileY, 0);
                tileX += this.tileWidth;
                ++col;
                // Columns wrap, so the map repeats horizontally.
                if (col >= this.mapWidth)
                {
                    col = 0;
                }
            }
            col = this.tileCol;
            ++currentRow;
            // Rows wrap within the band set by rowStart and rowLimit.
            if (currentRow >= this.rowLimit)
            {
                currentRow = this.rowStart;
            }
        }
    }

    /**
     * Draws an icon cut from images[10] using the icon table in Assets.
     */
    public final void drawIcon(Graphics g, int iconType, int x, int y)
    {
        this.drawImageCentered(g, x, y, this.images[10], Assets.iconOffsetX[iconType], Assets.iconOffsetY[iconType], Assets.iconWidth[iconType], Assets.iconHeight[iconType], true);
    }

    /**
     * Draws a sub-rectangle of an image centered at (x, y), with optional centering offset.
     */
    public final void drawImageCentered(Graphics g, int x, int y, Image image, int srcX, int srcY, int width, int height, boolean centered)
    {
        int xOffset    = 0;
        int yOffset    = 0;
        // srcX and srcY pick which point of the image is placed at (x, y). With centered set,
        // the area is also centred on that point.
        int drawX      = x - srcX;
        int drawY      = y - srcY;
        if (centered)
        {
            xOffset = width >> 1;
            yOffset = height >> 1;
            drawX   -= xOffset;
            drawY   -= yOffset;
        }
        int clipX      = x - xOffset;
        int clipY      = y - yOffset;
        int clipRight  = clipX + width;
        int clipBottom = clipY + height;
        int drawWidth  = width;
        int drawHeight = height;
        // The clip is cut to the screen, and a rectangle wholly off screen returns before the clip
        // is touched. For example, clipX -4 with width 10 leaves a 6 px clip starting at x 0.
        if (clipX > 128)
        {
            return;
        }
        if (clipX < 0)
        {
            drawWidth += clipX;
            clipX     = 0;
        }
        if (clipY > 128)
        {
            return;
        }
        if (clipY < 0)
        {
            drawHeight += clipY;
            clipY      = 0;
        }
        if (clipRight < 0)
        {
            return;
        }
        if (clipRight > 128)
        {
            drawWidth += 128 - clipRight;
        }
        if (clipBottom < 0)
        {
            return;
        }
        if (clipBottom > 128)
        {
            drawHeight += 128 - clipBottom;
        }

        g.setClip(clipX, clipY, drawWidth, drawHeight);
        g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, 128, 128); // Restore full-screen clip
    }

    /**
     * Draws two stacked frames of sprite 2 with a shared random jitter.
     */
    public final void drawWobble(Graphics g, int centerX, int centerY)
    {
        // small jitter, random offset captured once for consistency
        int jitter = this.random.nextInt() % 3;
        // jitter lies in -2 to 2 because % keeps the sign. Frames 0 and 1 go 12 and 18 px above
        // the centre, both shifted by the same jitter.
        for (int r = 2; r < 4; ++r)
        {
            this.drawSprite(g, 2, r - 2, centerX + jitter, centerY - (6 * r) + jitter);
        }
    }
}
