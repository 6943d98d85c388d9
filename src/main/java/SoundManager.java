/*
 * Keeps two static tables of MMAPI `Player` objects, one for music and one for effects. Each table
 * is sized by `allocatePlayers` and filled by `loadPlayer` from in-memory bytes. `playPlayer`
 * stops at most one running player of each kind before starting the requested one. When
 * `deferStart` is set, it only records the index and kind and raises
 * `GameLoop.housekeeper.tickerOffset`; `restartMusic` later starts that player and clears the
 * flag. All player state is static and shared by every instance, except `volumeControl`.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    /**
     * Table sizes, used by `stopPlayers` to bound its loop.
     */
    public static int musicCount = 0;
    public static int effectCount = 0;
    /**
     * Index recorded by a deferred `playPlayer` for `restartMusic`; -1 until then.
     */
    public static int currentPlayer = -1;
    /**
     * Selects which table `restartMusic` reads: true for music, false for effects.
     */
    public static boolean musicActive = false;
    protected static boolean soundActive = false;
    // when set, playback is left to restartMusic() instead of starting at once
    protected static boolean deferStart = true;
    protected static Player[] effectPlayers;
    protected static Player[] musicPlayers;
    protected VolumeControl volumeControl;

    /**
     * Replaces the chosen table with n empty slots, dropping any players it held without stopping
     * them.
     */
    public final void allocatePlayers(final int n, final boolean music) {
        if (music) {
            SoundManager.musicPlayers = new Player[n];
            SoundManager.musicCount = n;
        }
        else {
            SoundManager.effectPlayers = new Player[n];
            SoundManager.effectCount = n;
        }
    }

    /**
     * Requires `allocatePlayers` for the same kind first. `realize` brings the new player to the
     * REALIZED state.
     */
    public final void loadPlayer(final int playerNo, final byte[] data, final String type, final boolean music) throws Exception {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        if (music) {
            SoundManager.musicPlayers[playerNo] = Manager.createPlayer(byteArrayInputStream, type);
            SoundManager.musicPlayers[playerNo].realize();
        }
        else {
            SoundManager.effectPlayers[playerNo] = Manager.createPlayer(byteArrayInputStream, type);
            SoundManager.effectPlayers[playerNo].realize();
        }
    }

    public final void prefetchPlayer(final int playerNo, final boolean music) throws Exception {
        if (music) {
            SoundManager.musicPlayers[playerNo].prefetch();
        }
        else {
            SoundManager.effectPlayers[playerNo].prefetch();
        }
    }

    /**
     * The MMAPI volume scale runs from 0 to 100. The control is looked up again on each call and
     * kept in `volumeControl`.
     */
    public final void setVolumeLevel(final int playerNo, final int level, final boolean music) throws Exception {
        if (music) {
            this.volumeControl = (VolumeControl) SoundManager.musicPlayers[playerNo].getControl("VolumeControl");
        }
        else {
            this.volumeControl = (VolumeControl) SoundManager.effectPlayers[playerNo].getControl("VolumeControl");
        }
        this.volumeControl.setLevel(level);
    }

    /**
     * Does nothing when the table or slot is empty or the player is already running.
     */
    public final void playPlayer(final int playerNo, final boolean music) {
        final Player[] players = music ? SoundManager.musicPlayers : SoundManager.effectPlayers;
        if (players == null) {
            return;
        }
        if (players[playerNo] == null) {
            return;
        }
        if (players[playerNo].getState() == Player.STARTED) {
            return;
        }
        this.stopPlayers(true);
        this.stopPlayers(false);
        // Rewinds and starts at once; a failure to rewind is ignored and a failed start is only
        // printed.
        if (!SoundManager.deferStart) {
            try {
                players[playerNo].setMediaTime(0L);
            }
            catch (Exception ex) {}
            try {
                players[playerNo].start();
            }
            catch (Exception ex2) {
                System.out.println("Err in player.start() " + ex2);
            }
        }
        else {
            // Deferred start: `restartMusic` will use these two values.
            SoundManager.currentPlayer = playerNo;
            SoundManager.musicActive = music;
            GameLoop.housekeeper.tickerOffset = true;
        }
    }

    public final void stopPlayers(final boolean music) {
        int n = 0;
        Player[] players;
        if (music) {
            players = SoundManager.musicPlayers;
            n = SoundManager.musicCount;
        }
        else {
            players = SoundManager.effectPlayers;
            n = SoundManager.effectCount;
        }
        if (players == null || n <= 0) {
            return;
        }
        // stops the first started player only
        for (int i = 0; i < n; ++i) {
            if (players[i] == null || players[i].getState() != Player.STARTED) {
                continue;
            }
            try {
                players[i].stop();
            }
            catch (Exception ex) {}
            // MIDI players are only stopped, not rewound.
            if (!players[i].getContentType().equals("audio/midi")) {
                try {
                    players[i].setMediaTime(0L);
                }
                catch (Exception ex2) {}
            }
            break;
        }
    }

    /**
     * Stops and deallocates the player and empties its slot so `loadPlayer` can fill it again.
     */
    public final void releasePlayer(final int playerNo, final boolean music) throws Exception {
        final Player[] players = music ? SoundManager.musicPlayers : SoundManager.effectPlayers;
        if (players[playerNo] == null) {
            return;
        }
        players[playerNo].stop();
        players[playerNo].deallocate();
        players[playerNo] = null;
    }

    /**
     * True only for a loaded player in the STARTED state.
     */
    public final boolean isPlaying(final int playerNo, final boolean music) {
        final Player[] players = music ? SoundManager.musicPlayers : SoundManager.effectPlayers;
        if (players == null) {
            return false;
        }
        if (players[playerNo] == null) {
            return false;
        }
        if (players[playerNo].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * Precondition: a deferred `playPlayer` has set `currentPlayer`. Failures to rewind or start
     * are printed, and the housekeeper flag is cleared in either case.
     */
    public static final void restartMusic() {
        final Player[] players = SoundManager.musicActive ? SoundManager.musicPlayers : SoundManager.effectPlayers;
        try {
            players[SoundManager.currentPlayer].setMediaTime(0L);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            players[SoundManager.currentPlayer].start();
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
        GameLoop.housekeeper.tickerOffset = false;
    }
}
