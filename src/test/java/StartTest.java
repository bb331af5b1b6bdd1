/*
 * Times the start-up screens by screen number and the pixel at (5, 5). The splash must give way to
 * the sound menu after 2 s, give or take 0.5 s, and SELECT then opens the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenSoundMenuThenFireGivesTheMainMenu() throws Exception {
        Phone phone = Phone.start(0, false);
        // The placeholders are flat colours: kitmaker.png, menusonido.png, seawar.png.
        phone.await("the splash", () -> phone.midlet.screen == 8 && phone.pixel(5, 5) == 0xe5d42d);
        long shown = System.currentTimeMillis();
        phone.await("the sound menu", () -> phone.midlet.screen == 6 && phone.pixel(5, 5) == 0x663214);
        assertEquals(2000, System.currentTimeMillis() - shown, 500);
        phone.press("SELECT");
        phone.await("the main menu", () -> phone.midlet.screen == 2 && phone.pixel(5, 5) == 0xe54f2d);
    }
}
