/*
 * Plays the game's music and effects through MIDP media players loaded from three MIDI resources.
 * A player whose creation fails stays null. The hit and miss methods then fall back to a
 * synthesized tone, while music stays silent. stopAll stops, releases and drops each player at
 * shutdown.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
    private Player musicPlayer;
    private Player explosionPlayer;
    private Player waterPlayer;
    private boolean enabled;
    /**
     * MIDI note numbers: 60 is middle C, so waterTone is 64, four semitones higher.
     */
    byte explosionTone = 60;
    byte waterTone = (byte) (explosionTone + 4);

    public SoundPlayer() {
        try {
            // An IOException or MediaException leaves this player null rather than failing
            // construction.
            this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/beatles.mid"), "audio/midi");
        }
        catch (IOException ex) {}
        catch (MediaException ex) {}
        try {
            this.waterPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/agua.mid"), "audio/midi");
        }
        catch (IOException ex) {}
        catch (MediaException ex) {}
        try {
            this.explosionPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/explosion.mid"), "audio/midi");
        }
        catch (IOException ex) {}
        catch (MediaException ex) {}
        System.gc();
    }

    public final void playMiss() {
        try {
            if (this.waterPlayer != null) {
                this.waterPlayer.start();
            }
            else {
                // Fallback tone: note 64 for 170 ms.
                Manager.playTone(this.waterTone, 170, 180);
            }
        }
        catch (MediaException ex) {}
        System.gc();
    }

    public final void playHit() {
        try {
            if (this.explosionPlayer != null) {
                this.explosionPlayer.start();
            }
            else {
                // Fallback tone: note 60 for 300 ms.
                Manager.playTone(this.explosionTone, 300, 230);
            }
        }
        catch (MediaException ex) {}
        System.gc();
    }

    public final void playMusic() {
        try {
            if (this.musicPlayer != null) {
                this.musicPlayer.start();
            }
        }
        catch (MediaException ex) {}
        System.gc();
    }

    public final void stopMusic() {
        try {
            if (this.musicPlayer != null) {
                this.musicPlayer.stop();
            }
        }
        catch (MediaException ex) {}
        // A closed player throws IllegalStateException on stop; it has nothing left to stop.
        catch (IllegalStateException ex) {}
    }

    public final void stopAll() {
        // Each player is stopped, deallocated and closed, then dropped so later calls skip it; a
        // MediaException from one leaves the players after it untouched.
        try {
            if (this.musicPlayer != null) {
                this.musicPlayer.stop();
                this.musicPlayer.deallocate();
                this.musicPlayer.close();
                this.musicPlayer = null;
            }
            if (this.waterPlayer != null) {
                this.waterPlayer.stop();
                this.waterPlayer.deallocate();
                this.waterPlayer.close();
                this.waterPlayer = null;
            }
            if (this.explosionPlayer != null) {
                this.explosionPlayer.stop();
                this.explosionPlayer.deallocate();
                this.explosionPlayer.close();
                this.explosionPlayer = null;
            }
        }
        catch (MediaException ex) {}
        System.gc();
    }

    public static void collectGarbage() {
        System.gc();
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }
}
