/*
 * Runs the game's application lifecycle, key input and persistent settings and scores around a
 * separate game loop object. startApp wires the full-screen canvas, the loop and this object to
 * one another, then starts or resumes the loop, and the pause, hide and show callbacks stop or
 * resume it. Canvas key callbacks push press and release events into a fixed ring buffer, and
 * updateFlags folds them into a bitmask that justPressed and isPressed test. loadRecords fills the
 * loop's sound, saved-game and high-score fields from a record store, seeding thirteen defaults on
 * first run, and quit writes them back through saveRecords before the application is destroyed.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class StarTrek extends MIDlet
{
    //Input flags
    public int flags;
    /**
     * Flags as they were before the latest updateFlags call, so justPressed can detect the first
     * cycle a key is held.
     */
    public int previousFlags;

    //Keys
    public int queueSize = 16;
    /**
     * queueHead indexes the oldest pending event and queueTail the next free slot; queueCount
     * tells a full buffer from an empty one when the two indexes meet.
     */
    public int queueCount;
    public int queueHead;
    public int queueTail;
    public int[] keyQueue = new int[queueSize];
    /**
     * Parallel to keyQueue: true for a press, false for a release.
     */
    public boolean[] keyStates = new boolean[queueSize];
    /**
     * Set on presses only, not on releases.
     */
    public long lastKeyTime = 0;

    //Records
    private int recordType;
    private int recordValue;
    private byte[] recordData;
    private ByteArrayInputStream inputStream;
    private DataInputStream dataInput;
    private ByteArrayOutputStream outputBuffer;
    private DataOutputStream dataOutput;
    private RecordEnumeration recordEnum;
    private RecordStore recordStore;
    private byte[] recordBytes;
    private String name;

    //Display
    public Display display;

    
    /**
     * Full-screen canvas that forwards painting and visibility changes to the game loop and key
     * events to the owning application object; both references must be set before it is shown.
     */
    private class GameCanvas extends FullCanvas
    {
        public GameLoop gameLoop; //main game loop
        public StarTrek starTrek; //main game

        public GameCanvas()
        {
            super();
        }

        //Paint the window
        public final void paint(Graphics g)
        {
            try
            {
                // Draws through the loop only while the loop's started flag is false; exceptions
                // are printed so a failed frame does not escape the system paint call.
                if(!gameLoop.started)
                {
                    gameLoop.render(g);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        //Window minimized
        protected final void hideNotify()
        {
            gameLoop.stopGame();
        }

        //Record a key press
        protected final void keyPressed(int key)
        {
            // Timestamps the press before queueing it; if the queue is full the event is dropped
            // but the time is still updated.
            lastKeyTime = System.currentTimeMillis();
            starTrek.pushKey(key, true);
        }

        //Record a key release
        protected final void keyReleased(int key) 
        {
            starTrek.pushKey(key, false);
        }

        //Window maximized
        protected final void showNotify() 
        {
            gameLoop.resumeGame();
        }
    }

    private GameCanvas canvas = new GameCanvas();

    public GameLoop game = new GameLoop();

    //Constructor
    public StarTrek() throws Exception
    {
        super();
    }

    //Destroy the application
    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        game.running = false;
        quit();
    }

    //Quit
    public final void quit()
    {
        try
        {
            saveRecords();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        notifyDestroyed();
    }

    //Pause the application
    protected final void pauseApp()
    {
        game.stopGame();
    }

    //Start the application
    protected final void startApp() throws MIDletStateChangeException
    {
        // The links between canvas, loop and application are set before setCurrent, because
        // showing the canvas can call showNotify, which needs gameLoop.
        System.gc();
        this.display = Display.getDisplay(this);
        this.canvas.gameLoop = game;
        this.canvas.starTrek = this;
        this.game.midlet = this;
        this.display.setCurrent(this.canvas);

        // startApp also runs when the application returns from a pause, so a loop that is still
        // running is resumed rather than started a second time.
        if(game.running)
        {
            game.resumeGame();
        }
        else
        {
            game.start();
        }
    }

    //Ask the system to repaint
    public final void refresh(boolean flush)
    {
        // repaint only requests a paint; with flush set, serviceRepaints blocks until any pending
        // paint has finished.
        this.canvas.repaint();
        if(flush)
        {
            this.canvas.serviceRepaints();
        }
    }

    //Load records
    public final void loadRecords()
    {
        try
        {
            openStore();
            // An empty store means first run: defaults are written, then the store is reopened
            // because the enumeration was made before they existed and does not track changes.
            if(recordEnum.numRecords() == 0)
            {
                recordStore.closeRecordStore();
                createDefaultRecords();
                // createDefaultRecords has already closed the store and cleared the field, so this
                // closeStore only clears the fields, thanks to its null check.
                closeStore();
                openStore();
            }

            while(recordEnum.hasNextElement())
            {
                recordData = recordEnum.nextRecord();
                inputStream = new ByteArrayInputStream(recordData);
                dataInput = new DataInputStream(inputStream);
                recordType = dataInput.readInt();
                recordValue = dataInput.readInt();

                switch (recordType)
                {
                    case 0:
                    {
                        // Only 0 and 1 are recognised; any other stored value leaves the current
                        // setting as it was.
                        if(recordValue == 0)
                        {
                            game.soundEnabled = false;
                        }
                        if(recordValue == 1)
                        {
                            game.soundEnabled = true;
                        }
                    }
                    break;

                    case 1:
                    {
                        if(recordValue == 0)
                        {
                            game.saveAvailable = false;
                        }
                        if(recordValue == 1)
                        {
                            game.saveAvailable = true;
                        }
                    }
                    break;

                    case 2:
                    {
                        game.savedScore = recordValue;
                    }
                    break;

                    case 3:
                    {
                        // The byte casts keep only the low eight bits, so a stored 300 would load
                        // as 44.
                        game.stageChoice = (byte) recordValue;
                    }
                    break;

                    case 4:
                    {
                        game.savedHealth = recordValue;
                    }
                    break;

                    case 5:
                    {
                        game.savedBombs = (byte) recordValue;
                    }
                    break;

                    case 6:
                    {
                        game.savedDifficulty = (byte) recordValue;
                    }
                    break;

                    case 7:
                    {
                        game.continues = (byte) recordValue;
                    }
                    break;

                    // Types 8 to 12 fill high-score slots 0 to 4 in order, each with its
                    // three-letter name.
                    case 8:
                    {
                        name = dataInput.readUTF();
                        game.highScores[0] = recordValue;
                        game.highScoreNames[0] = name;
                    }
                    break;

                    case 9:
                    {
                        name = dataInput.readUTF();
                        game.highScores[1] = recordValue;
                        game.highScoreNames[1] = name;
                    }
                    break;

                    case 10:
                    {
                        name = dataInput.readUTF();
                        game.highScores[2] = recordValue;
                        game.highScoreNames[2] = name;
                    }
                    break;

                    case 11:
                    {
                        name = dataInput.readUTF();
                        game.highScores[3] = recordValue;
                        game.highScoreNames[3] = name;
                    }
                    break;

                    case 12:
                    {
                        name = dataInput.readUTF();
                        game.highScores[4] = recordValue;
                        game.highScoreNames[4] = name;
                    }
                    break;
                }
            }
            closeStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    //Create default records
    public final void createDefaultRecords()
    {
        // Adds the records in type order 0 to 12, so in a freshly created store they get record
        // IDs 1 to 13, which saveRecords relies on.
        try
        {
            openStore();
            for(int i = 0 ; i < 13 ; i++)
            {
                outputBuffer = new ByteArrayOutputStream();
                dataOutput = new DataOutputStream(outputBuffer);

                dataOutput.writeInt(i);

                switch (i)
                {
                    case 0:
                    {
                        // Defaults: sound on, no saved game, zeros for the saved-game fields, and
                        // five high scores falling from 200000 to 15000.
                        dataOutput.writeInt(1);
                    }
                    break;

                    case 1:
                    {
                        dataOutput.writeInt(0);
                    }
                    break;

                    case 2:
                    {
                        dataOutput.writeInt(0);
                    }
                    break;

                    case 3:
                    {
                        dataOutput.writeInt(0);
                    }
                    break;

                    case 4:
                    {
                        dataOutput.writeInt(0);
                    }
                    break;

                    case 5:
                    {
                        dataOutput.writeInt(0);
                    }
                    break;

                    case 6:
                    {
                        dataOutput.writeInt(0);
                    }
                    break;

                    case 7:
                    {
                        dataOutput.writeInt(0);
                    }
                    break;

                    case 8:
                    {
                        dataOutput.writeInt(200000);
                        name = "ACE";
                        dataOutput.writeUTF(name);
                    }
                    break;

                    case 9:
                    {
                        dataOutput.writeInt(100000);
                        name = "ZAP";
                        dataOutput.writeUTF(name);
                    }
                    break;

                    case 10:
                    {
                        dataOutput.writeInt(60000);
                        name = "SKY";
                        dataOutput.writeUTF(name);
                    }
                    break;

                    case 11:
                    {
                        dataOutput.writeInt(30000);
                        name = "ORB";
                        dataOutput.writeUTF(name);
                    }
                    break;

                    case 12:
                    {
                        dataOutput.writeInt(15000);
                        name = "JET";
                        dataOutput.writeUTF(name);
                    }
                    break;
                }
                // The record bytes are taken before the streams are closed, so closing them cannot
                // affect what is stored.
                recordBytes = outputBuffer.toByteArray();
                recordStore.addRecord(recordBytes, 0, recordBytes.length);
                dataOutput.close();
                outputBuffer.close();
            }
            dataOutput = null;
            outputBuffer = null;
            closeStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    //Save records
    public final void saveRecords()
    {
        try
        {
            openStore();
            // Overwrites records in place, writing type i to record ID i + 1. If an ID is missing,
            // setRecord throws, the loop stops at that record, and the exception is printed.
            for(int i = 0 ; i < 13 ; i++)
            {
                outputBuffer = new ByteArrayOutputStream();
                dataOutput = new DataOutputStream(outputBuffer);
                dataOutput.writeInt(i);

                switch (i)
                {
                    case 0:
                    {
                        dataOutput.writeInt(game.soundEnabled ? 1 : 0);
                    }
                    break;

                    case 1:
                    {
                        dataOutput.writeInt(game.saveAvailable ? 1 : 0);
                    }
                    break;

                    case 2:
                    {
                        // Without an available save, the saved-game fields are written as 0,
                        // matching the defaults.
                        dataOutput.writeInt(game.saveAvailable ? game.savedScore : 0);
                    }
                    break;

                    case 3:
                    {
                        dataOutput.writeInt(game.saveAvailable ? game.stageChoice : 0);
                    }
                    break;

                    case 4:
                    {
                        dataOutput.writeInt(game.saveAvailable ? game.savedHealth : 0);
                    }
                    break;

                    case 5:
                    {
                        dataOutput.writeInt(game.saveAvailable ? game.savedBombs : 0);
                    }
                    break;

                    case 6:
                    {
                        dataOutput.writeInt(game.saveAvailable ? game.savedDifficulty : 0);
                    }
                    break;

                    case 7:
                    {
                        dataOutput.writeInt(game.saveAvailable ? game.continues : 0);
                    }
                    break;

                    case 8:
                    {
                        dataOutput.writeInt(game.highScores[0]);
                        dataOutput.writeUTF(game.highScoreNames[0]);
                    }
                    break;

                    case 9:
                    {
                        dataOutput.writeInt(game.highScores[1]);
                        dataOutput.writeUTF(game.highScoreNames[1]);
                    }
                    break;

                    case 10:
                    {
                        dataOutput.writeInt(game.highScores[2]);
                        dataOutput.writeUTF(game.highScoreNames[2]);
                    }
                    break;

                    case 11:
                    {
                        dataOutput.writeInt(game.highScores[3]);
                        dataOutput.writeUTF(game.highScoreNames[3]);
                    }
                    break;

                    case 12:
                    {
                        dataOutput.writeInt(game.highScores[4]);
                        dataOutput.writeUTF(game.highScoreNames[4]);
                    }
                    break;
                }
                recordBytes = outputBuffer.toByteArray();
                recordStore.setRecord( i + 1, recordBytes, 0, recordBytes.length);
                dataOutput.close();
                outputBuffer.close();
            }
            dataOutput = null;
            outputBuffer = null;
            closeStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    //Open the record store
    public final void openStore() throws Exception
    {
        // The true argument creates the store if it does not exist. The enumeration lists every
        // record in no set order and is not updated when records are added later.
        recordStore = RecordStore.openRecordStore("StarTrek", true);
        recordEnum = recordStore.enumerateRecords(null, null, false);
        // The record scratch fields are reset each time the store is opened.
        recordType = 0;
        recordValue = 0;
    }

    //Close the record store
    public final void closeStore() throws Exception
    {
        if(recordStore != null)
        {
            recordStore.closeRecordStore();
        }
        recordEnum = null;
        recordStore = null;
    }

    /**
     * Masking reduces the test to flags & key & ~previousFlags == key: every bit of key must be
     * set now and none of them last cycle. For key 4 with previousFlags 4 and flags 4 the result
     * is 0, so it is false.
     */
    public final boolean justPressed(int key) //key was pressed this cycle
    {
        return (this.flags & key & ~(this.previousFlags & key)) == key;
    }

    /**
     * With a multi-bit key, all of its bits must be held, not just one.
     */
    public final boolean isPressed(int key) //key is held this cycle
    {
        return (this.flags & key) == key;
    }

    public final boolean hasQueuedKeys() //whether any key events are in the queue
    {
        return queueCount > 0;
    }

    /**
     * Discards the oldest event, wrapping the head from 15 back to 0; it does nothing on an empty
     * queue.
     */
    public final void removeKey()
    {
        if(queueCount > 0)
        {
            queueCount--;
            queueHead++;
            if(queueHead >= queueSize)
            {
                queueHead -= queueSize;
            }
        }
    }

    /**
     * Reads the head slot without checking the count, so callers should check hasQueuedKeys first;
     * otherwise a stale slot is returned.
     */
    public final boolean isCurrentPressed()
    {
        return keyStates[queueHead];
    }

    public final int currentKey()
    {
        return keyQueue[queueHead];
    }

    /**
     * When the buffer already holds queueSize events, new events are dropped silently.
     */
    public final void pushKey(int key, boolean state) //push a key event
    {
        if(queueCount < queueSize)
        {
            keyQueue[queueTail] = key;
            keyStates[queueTail] = state;
            queueTail++;
            queueCount++;
            if(queueTail >= queueSize)
            {
                queueTail -= queueSize;
            }
        }
    }

    /**
     * Walks the pending events from head to tail in arrival order but does not remove them;
     * removeKey does that.
     */
    public final void updateFlags() //fold the queued keys into the flags
    {
        previousFlags = this.flags;
        int idx = queueHead;
        for(int i = 0; i < queueCount; i++)
        {
            // Flags are combined in arrival order, so a press followed by a release in the same
            // cycle leaves the flag clear.
            int flag = Assets.keyToFlag(keyQueue[idx]);
            //Pressing a low-bit key first clears the other low-bit flags
            if((flag <= 128) && keyStates[idx])
            {
                this.flags &= ~0xff;
            }

            if(keyStates[idx])
            {
                this.flags |= flag;
            }
            else
            {
                this.flags &= ~flag;
            }
            // The index wraps the same way as the queue's head and tail, so events that cross the
            // end of the arrays are still read in order.
            idx++;
            if(idx >= queueSize)
            {
                idx -= queueSize;
            }
        }
    }

    public final void reset()
    {
        // Empties the queue and all held flags; previousFlags keeps its value until the next
        // updateFlags call copies the cleared flags into it.
        queueCount = queueHead = queueTail = flags = 0;
    }
}
