import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the phone's runtime would, with the
 * host's file record store under user.home. The game thread is then stopped after its start-up so
 * that a test runs GameLoop.update frame by frame itself; key events go into StarTrek's queue.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final StarTrek midlet;
    final GameLoop game;

    private Phone(StarTrek midlet)
    {
        this.midlet = midlet;
        this.game = midlet.game;
    }

    /** Starts the MIDlet; fresh removes the record store a run before left. */
    static Phone start(boolean fresh) throws Exception
    {
        if(fresh)
        {
            new File(System.getProperty("user.home"), ".microemulator/suite-null/StarTrek.rs").delete();
        }
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--resizableDevice", "128", "128", "StarTrek"});
        StarTrek midlet = (StarTrek) MIDletBridge.getCurrentMIDlet();
        for(int i = 0; i < 100 && !midlet.game.running; i++)
        {
            Thread.sleep(50);
        }
        midlet.game.threadState = 3;
        midlet.game.join(5000);
        midlet.game.running = true;
        return new Phone(midlet);
    }

    void frames(int count) throws Exception
    {
        for(int i = 0; i < count; i++)
        {
            game.update(30L);
        }
    }

    void press(int key) throws Exception
    {
        midlet.pushKey(key, true);
        midlet.pushKey(key, false);
        frames(2);
    }

    /** Skips the three intro segments with a key each and sets up the title menu. */
    Phone toTitle() throws Exception
    {
        for(int i = 0; i < 10 && game.phase == 0; i++)
        {
            press(SELECT);
        }
        frames(2);
        return this;
    }

    /** Chooses New Game and a difficulty (0 or 1) on the title menu. */
    Phone newGame(int difficulty) throws Exception
    {
        press(SELECT);
        if(difficulty == 1)
        {
            press(DOWN);
        }
        press(SELECT);
        return this;
    }

    /**
     * Runs frames until the game reaches phase, pressing select now and then (with keys) so the
     * dialogue moves on; the Ticker animates the loading dialogue in real time meanwhile.
     */
    void runUntil(int phase, boolean keys) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        for(int frame = 0; game.phase != phase; frame++)
        {
            if(System.currentTimeMillis() > end)
            {
                throw new AssertionError("phase " + game.phase + " did not reach " + phase);
            }
            if(keys && frame % 3 == 0)
            {
                midlet.pushKey(SELECT, true);
                midlet.pushKey(SELECT, false);
            }
            frames(1);
            Thread.sleep(game.phase == 4 ? 40 : 1);
        }
    }

    /** Paints one frame into an off-screen 128x128 image, as the canvas would. */
    Image paint() throws Exception
    {
        Image image = Image.createImage(128, 128);
        Graphics g = image.getGraphics();
        game.render(g);
        return image;
    }

    /** Reads a private field of GameLoop, such as the menu's row and item. */
    int get(String name) throws Exception
    {
        Field field = GameLoop.class.getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(game)).intValue();
    }
}
