/*
 * With sound on, selecting main menu entry 3 must end the MIDlet and leave its soundPlayer null as
 * it goes.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void menuEntryThreeEndsTheMidletAndItsSound() throws Exception {
        Phone phone = Phone.start(0, false);
        phone.toMainMenu(true);
        phone.press("RIGHT", 3);
        phone.await("entry 3", () -> phone.menu().menuIndex == 3);
        phone.press("SELECT");
        phone.await("the MIDlet to end", phone::ended);
        assertNull(phone.midlet.soundPlayer);
    }
}
