/*
 * Runs one phone with sound on and reads SoundPlayer's players by reflection. Menu music plays and
 * stops at name entry. A hit starts the explosion player and a water shot starts the water player.
 * Leaving the game with SOFT1 starts the music again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    @Test
    public void soundOnPlaysTheMenuMusicAndTheGameShotsThroughTheSoundPlayer() throws Exception {
        Phone phone = Phone.start(0, false);
        phone.toMainMenu(true);
        assertTrue(phone.midlet.soundPlayer.isEnabled());
        assertEquals(Player.STARTED, phone.playerState("musicPlayer"));

        phone.newGame(0, "2");
        assertNotEquals("music stops at name entry", Player.STARTED, phone.playerState("musicPlayer"));
        phone.placeFleet();
        phone.press("SELECT");
        BattleshipCanvas game = phone.game();
        Ship carrier = game.opponentShips[0];
        phone.fireAt(carrier.row, carrier.col);
        // Only the hit has sounded so far, so the water player must not be started yet.
        assertEquals(Player.STARTED, phone.playerState("explosionPlayer"));
        assertNotEquals(Player.STARTED, phone.playerState("waterPlayer"));
        int[] water = phone.waterCell();
        phone.fireAt(water[0], water[1]);
        assertEquals(Player.STARTED, phone.playerState("waterPlayer"));

        phone.press("SOFT1");
        phone.await("the menu after the game", () -> phone.current() instanceof SeawarCanvas);
        assertEquals(Player.STARTED, phone.playerState("musicPlayer"));
    }
}
