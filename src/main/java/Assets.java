import javax.microedition.lcdui.Font;

/**
 * Static data: fonts, key map, menu and help text, sounds, pack names, enemy stats, math tables
 * and image names.
 */
public final class Assets
{

    public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public static final Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Row 0 title, 1 options, 2 sound, 3 difficulty, 4 reset scores (see GameLoop.handleMenu).
    public static final String[][] menuItems = {
        { "New Game", "Continue", "Options", "Help", "Exit" },
        { "Sound", "High Scores", "About", "Reset Scores" },
        { "On", "Off" },
        { "Easy", "Hard" },
        { "Yes", "No" }
    };

    // [0] high-score title, [1] About (menu row 6), [2] Help (menu row 7); pages of up to 6 lines.
    public static final String[][][] textPages = {
        { { "HIGH SCORES" } },
        {
            { "ABOUT", "", "Lead the Enterprise", "through four stages", "of Romulan attacks." }
        },
        {
            { "HOW TO PLAY", "Move: 2 4 6 8", "or the arrow keys.", "Diagonals: 1 3 7 9.", "Phaser: 5 or select.", "Homing bomb: 0 or #." },
            { "Left bar: shields.", "Right bar: hull.", "Green dots: bombs.", "Pause: left soft key." },
            { "Pickups: green", "repairs the ship,", "yellow gives two", "more bombs." }
        }
    };

    public static final char[] nameLetters = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
        'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
    };

    // 0 beam, 1 kill, 2 title tune, 3 loading tune: placeholder tone data.
    public static final byte[][] sounds = {
        { 2, 74, 58, 64, 4, 0 },
        { 2, 74, 58, 32, 4, 0 },
        { 2, 74, 58, 80, 8, 16, 0 },
        { 2, 74, 58, 48, 8, 16, 0 }
    };

    // Slots 0..8 dialogue, 9 map of stage 0, 10 map of stages 1 and 2, 11 map of stage 3.
    public static final String[] packEntries = {
        "C1.dat", "C1a.dat", "C2.dat", "C2a.dat", "C3.dat", "C3a.dat", "C4.dat", "C4a.dat", "GO.dat",
        "map1.dat", "map2.dat", "map3.dat"
    };

    // Every pack entry is cached, in the same slots.
    public static final String[] cachedNames = packEntries;

    /*
     * Per type: health, shield, shot damage, bomb damage, contact damage, speed, -, -, animation
     * frames, drop %, sprite.
     */
    public static final int[][] stats = {
        { 125, 125, 5, 40,  0, 2, 0, 0, 3,   0, 0 }, // 0 player
        {  20,   0, 1, 10, 15, 3, 0, 0, 8,  10, 7 }, // 1 scout, stages 0-2
        {  30,   0, 1, 10, 15, 3, 0, 0, 8,  10, 1 }, // 2 fighter, stage 3
        {  15,   0, 4,  0, 10, 0, 0, 0, 3,  15, 3 }, // 3 gun drifter
        {  15,   0, 4,  0, 10, 0, 0, 0, 1,  10, 5 }, // 4 weapon pod, stage 0
        {  30,   0, 0,  0, 15, 0, 0, 0, 2,   5, 4 }, // 5 rock
        {  40,   0, 0,  0, 20, 0, 0, 0, 2,   5, 4 }, // 6 burning rock
        {  60,  40, 1, 15, 20, 2, 0, 0, 8,  50, 1 }, // 7 guard, stage 3
        { 100,  60, 1, 15, 25, 2, 0, 0, 8, 100, 7 }, // 8 cruiser, stages 0-2
        { 200, 100, 2, 20, 30, 2, 0, 0, 8,   0, 1 }  // 9 flagship, stage 3
    };

    // 10-degree steps, scaled by 100.
    public static final int[] sinTable = {
        0, 17, 34, 50, 64, 77, 87, 94, 98, 100, 98, 94, 87, 77, 64, 50, 34, 17,
        0, -17, -34, -50, -64, -77, -87, -94, -98, -100, -98, -94, -87, -77, -64, -50, -34, -17
    };

    public static final int[] cosTable = {
        100, 98, 94, 87, 77, 64, 50, 34, 17, 0, -17, -34, -50, -64, -77, -87, -94, -98,
        -100, -98, -94, -87, -77, -64, -50, -34, -17, 0, 17, 34, 50, 64, 77, 87, 94, 98
    };

    public static final String[] tilesetNames = { "/Tiles0.png", "/Tiles1.png", "/Tiles2.png", "/Tiles3.png" };

    // Sprite slots 0..8, then 9 HUD frame, 10 icons, 11 font strip.
    public static final String[] spriteImageNames = {
        "/Player.png", "/Fighter.png", "/Blast.png", "/Gunship.png", "/Rock.png", "/Pod.png",
        "/Faces.png", "/CruiserA.png", "/CruiserB.png", "/Hud.png", "/Icons.png", "/Font.png"
    };

    // Speaker 0..3 (Kirk, McCoy, Romulan, Spock) -> frame of sprite 6.
    public static final int[] iconFrames = { 0, 1, 2, 3 };

    /*
     * Icons in /Icons.png, one per 10 px cell: 0..2 beam ends (player, enemy, wanderer), 3 bullet,
     * 4..5 player bomb, 6..7 enemy homing shot, 8 repair pickup, 9 bomb pickup.
     */
    public static final int[] iconOffsetX = { 0, 10, 20, 30, 40, 50, 60, 70, 80, 90 };

    public static final int[] iconOffsetY = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final int[] iconWidth = { 6, 6, 6, 4, 7, 7, 7, 7, 10, 10 };

    public static final int[] iconHeight = { 6, 6, 6, 4, 7, 7, 7, 7, 10, 10 };

    /**
     * Maps a key code to a flag: 1 up, 2 down, 4 left, 8 right, 16..128 diagonals, 1024 beam,
     * 2048 homing bomb. Other keys, the soft keys included, give 0.
     */
    public static int keyToFlag(int keyCode)
    {
        switch (keyCode)
        {
        case -1:
        case '2':
            return 1;
        case -2:
        case '8':
            return 2;
        case -3:
        case '4':
            return 4;
        case -4:
        case '6':
            return 8;
        case '1':
            return 16;
        case '3':
            return 32;
        case '7':
            return 64;
        case '9':
            return 128;
        case -5:
        case '5':
            return 1024;
        case '0':
        case '#':
            return 2048;
        default:
            return 0;
        }
    }

    /**
     * Floor of the square root, bit by bit; 0 for 0 or less.
     */
    public static int sqrt(int n)
    {
        if (n <= 0)
        {
            return 0;
        }
        int root = 0;
        int bit = 1 << 30;
        while (bit > n)
        {
            bit >>= 2;
        }
        while (bit != 0)
        {
            if (n >= root + bit)
            {
                n -= root + bit;
                root = (root >> 1) + bit;
            }
            else
            {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }
}
