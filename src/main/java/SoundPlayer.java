/*
 * Manages a static set of media Players: allocate sizes the array, createPlayer builds and
 * realizes each one from bytes, and setVolume, start, stopAll, close and isPlaying act on a slot.
 * Every method that takes a raw flag returns at once when it is true. start stops the player now
 * playing, then either starts the chosen one from the beginning or, while deferStart is set,
 * records it so restart() can play it later. onEvent prefetches groups of players by sound id, and
 * checkCounts logs when the tally of successful prefetches disagrees with the players' states.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// A class to manage multiple Players in a game environment.
public final class SoundPlayer implements PlayerListener
{
    /**
     * Shared by all instances; slots are indexed by player number, and in prefetch by position in
     * GameData.soundIds.
     */
    protected static Player players[];
    protected VolumeControl volumeControl;

    // # players available.
    public static int playerCount = 0;

    /**
     * Slot recorded by a deferred start and played by restart(); -1 until then.
     */
    public static int currentPlayer = -1;
    
    /**
     * Cleared by playerUpdate when a player reaches the end of its media; Level1 reads it every
     * frame.
     */
    protected static boolean playing = false;
    
    /**
     * While true, start only records the player instead of starting it.
     */
    protected static boolean deferStart = true;

    public final void allocate(int playerCount, boolean raw)
    {
        if (raw)
        {
            return;
        }
        
        players = new Player[playerCount];
        // Also stored statically, so stopAll loops over this many slots.
        SoundPlayer.playerCount = playerCount;
    }
    
    public final void createPlayer(int playerNo, byte[] data, String type, boolean raw) throws Exception
    {
        if (raw)
        {
            return;
        }
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        players[playerNo] = Manager.createPlayer(input, type);
        // Only realized here; start plays nothing until the player has been prefetched.
        players[playerNo].realize();
    }
    
    public final void setVolume(int playerNo, int volume, boolean raw) throws Exception
    {
        if (raw)
        {
            return;
        }
    	this.volumeControl = (VolumeControl)players[playerNo].getControl("VolumeControl");
        this.volumeControl.setLevel(volume);
    }
    
    public final void start(int playerNo, boolean raw)
    {
        if (raw)
        {
            return;
        }
        if (players == null)
        {
            return;
        }
        if (players[playerNo] == null)
        {
            return;
        }
        int state = players[playerNo].getState();
        // Only a PREFETCHED player goes on; a player that is already STARTED, or in any other
        // state, is left as it is.
        if (state == Player.STARTED)
        {
            return;
        }
        else if (players[playerNo].getState() != Player.PREFETCHED)
        {
            return;
        }
        else
        {
            // We're good to go. First stop all other players.
        	this.stopAll(true);
            // The call with raw false is the one that actually stops a player.
            this.stopAll(false);
   
        // With deferStart set nothing starts here. The player is recorded, and restart() later plays
        // it from 0 and clears scrollText.
        if (!deferStart)
        {
        	 // A failed rewind is ignored and start is still tried; a failed start returns
        	 // silently.
        	 try{
         		players[playerNo].setMediaTime(0);  
             }
         	catch(Exception e){
         	}
         	try {
               players[playerNo].start();
           }
            catch (Exception exc)
           {
            return;

           }
        }
        else{
        	currentPlayer = playerNo;
        	GameLoop.watchdogThread.scrollText = true;
        }
           
        }
        
    }

    public final void stopAll(boolean raw)
    {
        if (raw)
        {
            return;
        }
        // Uses playerCount, which allocate sets to the array's length.
        int l = playerCount;
        if (players == null || l <= 0)
        {
            // Level with no sounds.
            return;
        }
        for(int i = 0; i < l; i++)
        {
            if (players[i] == null)
            {
                continue;
            }
            if (players[i].getState() == Player.STARTED)
            {
               try {
                    players[i].stop();
                } catch (Exception exc) {}
                // After stopping, non-MIDI players are rewound to 0, while MIDI players keep their
                // position.
                if (!players[i].getContentType().equals("audio/midi"))
                {
                	
                    try
                    {
                        players[i].setMediaTime(0);
                    } catch (Exception exc) {
                    }
                }
                // Only the first STARTED player found is stopped.
                break;
            }
        }
    }

    public final void close(int playerNo, boolean raw) throws Exception
    {
        if (raw)
        {
            return;
        }
        if (players[playerNo] == null)
        {
            return;
        }
        // Errors from stop or deallocate reach the caller; on success the slot is emptied, so
        // later start or isPlaying calls on it return early.
        players[playerNo].stop();
        players[playerNo].deallocate();
        players[playerNo] = null;
    }
    
    /**
     * Returns a boolean representing whether a player is currently playing something.
     */
    public final boolean isPlaying(int playerNo, boolean raw)
    {
        if (raw)
        {
            return false;
        }
        if (players == null)
        {
            return false;
        }
        
        if (players[playerNo] == null)
        {
            return false;
        }
        // Only the STARTED state counts as playing, not PREFETCHED.
        if (players[playerNo].getState() == Player.STARTED)
        {
            return true;
        }
        return false;
    }

    public final void playerUpdate(Player player, String event, Object data)
    {
        if (PlayerListener.END_OF_MEDIA.equals(event))
        {
            playing = false;
        }
    }
    
    public static final void restart()
    {
    	// Restart audio.
        try {
       
            // A currentPlayer of -1 or a missing array throws here and is caught, so scrollText is
            // still cleared at the end.
            players[SoundPlayer.currentPlayer].setMediaTime(0);
          
        }
        catch (Exception e) {
            new StringBuffer().append("Err in smt ").append(e).toString();
        }
        try
        {
        	 players[SoundPlayer.currentPlayer].start();
        }
        catch (Exception e) 
        {
            new StringBuffer().append("Err in player.start() ").append(e).toString();
            
        }
        GameLoop.watchdogThread.scrollText = false;
    }
    
    private final void checkCounts()
    {
    	// Diagnostics
        if (prefetchCount < 0)
        {
        	GameLoop.instance.log("ERR reality underflow: " + prefetchCount);
        }
        else if (prefetchCount > 7)
        {
        	GameLoop.instance.log("ERR >7 playas pf'ed: " + prefetchCount);
        }
        int readyCount = 0;
        // Counts players that are PREFETCHED or STARTED and compares the total with
        // prefetchCount, which counts successful prefetch calls.
        for(int i = 0; i < playerCount; i++){
        	int state = -1;
        	if(players[i] != null){
        		state = players[i].getState();
        	}
        	if(players[i] != null && (state == Player.PREFETCHED || state == Player.STARTED)){
        		readyCount++;
        	}
        }
        // For example, two ready players after three successful prefetch calls logs ERR 2 != 3.
        if (readyCount != prefetchCount){
        	
        	GameLoop.instance.log("ERR " + readyCount + " != " + prefetchCount);
        }
    }

  
    private final int findIndex(final int id)
    {
    	for(int i = 0; i < GameData.soundIds.length; i++){
    		if (GameData.soundIds[i] == id){
    		        return i;
    		}
    	}
    	// A -1 result makes prefetch's array access throw, which ends in its outer catch.
    	return -1;
    }
    
    /**
     * Counts prefetch calls that succeeded; players already PREFETCHED or STARTED are skipped and
     * not counted.
     */
    private int prefetchCount = 0;
    /**
     * Starts at -11, which matches no key that onEvent tests.
     */
    private int previousKey = -11;
    private int lastKey = -11;
    private final void prefetch(final int index){

        try{

            checkCounts();
            
            int state = players[index].getState();
            if (state == Player.PREFETCHED || state == Player.STARTED){
                return;
            }
            else {
                // A state other than REALIZED is logged, but prefetch is still attempted.
                if (state != Player.REALIZED){
					GameLoop.instance.log("ERR chkP i="+index+" s="+state);
                } 
			}
			try {
				players[index].prefetch();
                prefetchCount++;
            } catch (Exception prefetchE) {
            	
			 	String className = prefetchE.getClass().getName();
			    // Logs the simple class name: for java.io.IOException, the text after the last dot
			    // is IOException; a name with no dot gives -1 and is logged whole.
			    int idx = className.lastIndexOf('.');
               GameLoop.instance.log("ERR @ PREFETCH=" + index);
               GameLoop.instance.log("X=" + className.substring(idx+1));
               if (prefetchE.getMessage() != null){
            	   GameLoop.instance.log(prefetchE.getMessage());
               }
            }
            checkCounts();
        } 
        catch (Exception e){
           // Catches errors outside the inner try, such as the out-of-range index -1 from
           // findIndex.
           e.printStackTrace();
    }

    }
    
    public final void onEvent(int key)
    {
    	// previousKey takes the key of the previous event before this one is stored at the end.
    	previousKey = lastKey;
    	if (key != 1 && key != 2)
    	{
    		// Keys other than 1, 2 and 6 only update the key history.
    		if (key == 6)
    		{
    			prefetch(findIndex(2));
    			prefetch(findIndex(3));
    			prefetch(findIndex(6));
    			prefetch(findIndex(9));
    			prefetch(findIndex(12));
    		}
    	}
    	else
    	{
    		// Example: key 1 and then key 2 prefetch only on the 1; the 2 is recorded and skipped,
    		// and a second 2 would prefetch again.
    		if (previousKey == 1){
    			// One ignored press is enough.
    			lastKey = key;
    			return;
    		}
    		prefetch(findIndex(0));
    		prefetch(findIndex(1));
    	}
    	
    	lastKey = key;
    }

}
