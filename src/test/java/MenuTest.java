/*
 * Walks the main menu with sound off. LEFT from the first entry wraps to entry 4, and two RIGHTs
 * wrap on to entry 1. Entry 1 opens the instructions, whose scroll offset is read by reflection.
 * Entry 2 opens the looping credits. SELECT on either screen returns to the entry that opened it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class MenuTest {
    /**
     * Reads the canvas's private startY, the instructions' vertical offset, which has no accessor.
     */
    static int startY(SeawarCanvas canvas) throws ReflectiveOperationException {
        Field field = SeawarCanvas.class.getDeclaredField("startY");
        field.setAccessible(true);
        return field.getInt(canvas);
    }

    @Test
    public void theMenuWrapsAndItsInstructionsAndCreditsReturnToTheirEntry() throws Exception {
        Phone phone = Phone.start(0, false);
        phone.toMainMenu(true);
        SeawarCanvas menu = phone.menu();
        phone.press("LEFT");
        phone.await("entry 4", () -> menu.menuIndex == 4);
        phone.press("RIGHT", 2);
        phone.await("entry 1", () -> menu.menuIndex == 1);

        phone.press("SELECT");
        phone.await("the instructions", () -> phone.midlet.screen == 3);
        // startY has no condition to poll, so each key is followed by a fixed 300 ms pause before
        // it is read.
        phone.press("UP");
        Thread.sleep(300);
        assertEquals("the text starts at the top", 10, startY(menu));
        int bottom;
        // Presses DOWN until the offset stops falling; bottom then holds the lowest offset,
        // negative once the text has scrolled up past the top.
        do {
            bottom = startY(menu);
            phone.press("DOWN");
            Thread.sleep(300);
        } while (startY(menu) < bottom);
        assertTrue("scrolled to the end", bottom < 0);
        phone.press("UP");
        Thread.sleep(300);
        assertTrue("a line back up", startY(menu) > bottom);

        phone.press("SELECT");
        phone.await("the menu on entry 1", () -> phone.midlet.screen == 2 && menu.menuIndex == 1);
        phone.press("RIGHT");
        phone.press("SELECT");
        // Passing 500 and later dropping below 100 shows that the credits restart rather than
        // stop.
        phone.await("the credits", () -> phone.midlet.screen == 1 && menu.scrollY > 500);
        phone.await("the credits starting over", () -> menu.scrollY < 100);
        phone.press("SELECT");
        phone.await("the menu on entry 2", () -> phone.midlet.screen == 2 && menu.menuIndex == 2);

        phone.press("SOFT2");
        phone.await("the MIDlet to end", phone::ended);
    }
}
