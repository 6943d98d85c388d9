import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// A class to manage multiple Players in a game environment.
public final class SoundPlayer implements PlayerListener
{
    /**
     * Static, so every SoundPlayer instance shares the same players and state.
     */
    protected static Player players[];
    protected VolumeControl volume;

    // # players available.
    public static int playerCount = 0;

    public static int currentPlayer = -1;
    
    protected static boolean playing = false;
    
    protected static boolean looping = true;

    public final void allocate(int playerCount, boolean raw)
    {
        // When raw is true, every method here returns without touching any player.
        if (raw)
        {
            return;
        }
        
        players = new Player[playerCount];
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
        players[playerNo].realize();
    }
    
    public final void setVolume(int playerNo, int volume, boolean raw) throws Exception
    {
        if (raw)
        {
            return;
        }
    	this.volume = (VolumeControl)players[playerNo].getControl("VolumeControl");
        this.volume.setLevel(volume);
    }
    
    public final void start2(int playerNo, boolean raw)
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
        // Only a PREFETCHED player is started. A player that is already started, or in any other
        // state, is left alone.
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
            this.stopAll(false);
   
        // In looping mode nothing starts here. The player is recorded, and restart() later plays
        // it from 0 and clears scrollText.
        if (!looping)
        {
        	 try{
         		// A failed rewind is ignored, and the start is still attempted.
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

    public final void stopAll(boolean deallocate)
    {
        if (deallocate)
        {
            return;
        }
        int l = playerCount;
        if (players == null || l <= 0)
        {
            // Level with no sounds.
            return;
        }
        // Stops only the first started player it finds. MIDI players are not rewound.
        for(int e = 0; e < l; e++)
        {
            if (players[e] == null)
            {
                continue;
            }
            if (players[e].getState() == Player.STARTED)
            {
               try {
                    players[e].stop();
                } catch (Exception exc) {}
                if (!players[e].getContentType().equals("audio/midi"))
                {
                	
                    try
                    {
                        players[e].setMediaTime(0);
                    } catch (Exception exc) {
                    }
                }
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
        if (realityCheckVar < 0)
        {
        	GameLoop.instance.log("ERR reality underflow: " + realityCheckVar);
        }
        else if (realityCheckVar > 7)
        {
        	GameLoop.instance.log("ERR >7 playas pf'ed: " + realityCheckVar);
        }
        int realityCheckVar2 = 0;
        // Counts players that are PREFETCHED or STARTED and compares the total with
        // realityCheckVar, which counts successful prefetch calls.
        for(int loopVar = 0; loopVar < playerCount; loopVar++){
        	int state = -1;
        	if(players[loopVar] != null){
        		state = players[loopVar].getState();
        	}
        	if(players[loopVar] != null && (state == Player.PREFETCHED || state == Player.STARTED)){
        		realityCheckVar2++;
        	}
        }
        if (realityCheckVar2 != realityCheckVar){
        	
        	GameLoop.instance.log("ERR " + realityCheckVar2 + " != " + realityCheckVar);
        }
    }

  
    private final int findIndex(final int id)
    {
    	for(int loopVar = 0; loopVar < GameData.soundIds.length; loopVar++){
    		if (GameData.soundIds[loopVar] == id){
    		        return loopVar;
    		}
    	}
    	// A -1 result makes prefetch2's array access throw, which ends in its outer catch.
    	return -1;
    }
    
    private int realityCheckVar = 0;
    private int kVar = -11;
    private int pVar = -11;
    private final void prefetch2(final int index){

        try{

            checkCounts();
            
            int state = players[index].getState();
            if (state == Player.PREFETCHED || state == Player.STARTED){
                return;
            }
            else {
                // Anything other than REALIZED is logged, but the prefetch is still attempted.
                if (state != Player.REALIZED){
					GameLoop.instance.log("ERR chkP i="+index+" s="+state);
                } 
			}
			try {
				players[index].prefetch();
                // The count rises only when prefetch returns without throwing.
                realityCheckVar++;
            } catch (Exception prefetchE) {
            	
			 	String className = prefetchE.getClass().getName();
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
           e.printStackTrace();
    }

    }
    
    public final void onEvent(int key)
    {
    	// kVar holds the previous key.
    	kVar = pVar;
    	if (key != 1 && key != 2)
    	{
    		if (key == 6)
    		{
    			prefetch2(findIndex(2));
    			prefetch2(findIndex(3));
    			prefetch2(findIndex(6));
    			prefetch2(findIndex(9));
    			prefetch2(findIndex(12));
    		}
    	}
    	else
    	{
    		// Key 1 or 2 pressed right after key 1 prefetches nothing. Only the key is recorded.
    		if (kVar == 1){
    			// One ignored press is enough.
    			pVar = key;
    			return;
    		}
    		prefetch2(findIndex(0));
    		prefetch2(findIndex(1));
    	}
    	
    	pVar = key;
    }

}
