import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    public static int musicCount = 0;
    public static int effectCount = 0;
    public static int currentMusic = -1;
    public static boolean musicActive = false;
    protected static boolean soundPaused = false;
    // when set, playback is left to restartMusic() instead of starting at once
    protected static boolean deferStart = true;
    protected static Player[] effectPlayers;
    protected static Player[] musicPlayers;
    protected VolumeControl volumeControl;

    public final void allocatePlayers(final int n, final boolean b) {
        if (b) {
            SoundManager.musicPlayers = new Player[n];
            SoundManager.musicCount = n;
        }
        else {
            SoundManager.effectPlayers = new Player[n];
            SoundManager.effectCount = n;
        }
    }

    public final void loadPlayer(final int n, final byte[] array, final String s, final boolean b) throws Exception {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
        if (b) {
            SoundManager.musicPlayers[n] = Manager.createPlayer(byteArrayInputStream, s);
            SoundManager.musicPlayers[n].realize();
        }
        else {
            SoundManager.effectPlayers[n] = Manager.createPlayer(byteArrayInputStream, s);
            SoundManager.effectPlayers[n].realize();
        }
    }

    public final void prefetchPlayer(final int n, final boolean b) throws Exception {
        if (b) {
            SoundManager.musicPlayers[n].prefetch();
        }
        else {
            SoundManager.effectPlayers[n].prefetch();
        }
    }

    public final void setVolumeLevel(final int n, final int level, final boolean b) throws Exception {
        if (b) {
            this.volumeControl = (VolumeControl) SoundManager.musicPlayers[n].getControl("VolumeControl");
        }
        else {
            this.volumeControl = (VolumeControl) SoundManager.effectPlayers[n].getControl("VolumeControl");
        }
        this.volumeControl.setLevel(level);
    }

    public final void playPlayer(final int n, final boolean b) {
        final Player[] array = b ? SoundManager.musicPlayers : SoundManager.effectPlayers;
        if (array == null) {
            return;
        }
        if (array[n] == null) {
            return;
        }
        if (array[n].getState() == 400) {
            return;
        }
        this.stopPlayers(true);
        this.stopPlayers(false);
        if (!SoundManager.deferStart) {
            try {
                array[n].setMediaTime(0L);
            }
            catch (Exception ex) {}
            try {
                array[n].start();
            }
            catch (Exception ex2) {
                System.out.println("Err in player.start() " + ex2);
            }
        }
        else {
            SoundManager.currentMusic = n;
            SoundManager.musicActive = b;
            GameLoop.housekeeper.tickerOffset = true;
        }
    }

    public final void stopPlayers(final boolean b) {
        int n = 0;
        Player[] players;
        if (b) {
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
            if (players[i] == null || players[i].getState() != 400) {
                continue;
            }
            try {
                players[i].stop();
            }
            catch (Exception ex) {}
            if (!players[i].getContentType().equals("audio/midi")) {
                try {
                    players[i].setMediaTime(0L);
                }
                catch (Exception ex2) {}
            }
            break;
        }
    }

    public final void releasePlayer(final int n, final boolean b) throws Exception {
        final Player[] array = b ? SoundManager.musicPlayers : SoundManager.effectPlayers;
        if (array[n] == null) {
            return;
        }
        array[n].stop();
        array[n].deallocate();
        array[n] = null;
    }

    public final boolean isPlayerActive(final int n, final boolean b) {
        final Player[] array = b ? SoundManager.musicPlayers : SoundManager.effectPlayers;
        if (array == null) {
            return false;
        }
        if (array[n] == null) {
            return false;
        }
        if (array[n].getState() == 400) {
            return true;
        }
        return false;
    }

    public static final void restartMusic() {
        final Player[] array = SoundManager.musicActive ? SoundManager.musicPlayers : SoundManager.effectPlayers;
        try {
            array[SoundManager.currentMusic].setMediaTime(0L);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            array[SoundManager.currentMusic].start();
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
        GameLoop.housekeeper.tickerOffset = false;
    }
}
