import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

/**
 * Two phones on BlueCove's emulated stack: this JVM hosts the stack's server and the first phone,
 * which finds no game and hosts one; a second JVM runs the other phone, which finds it and joins.
 * Both place Phone.FLEET; a shot (r, c) lands on the other board at (c, r). Then other phones join
 * and leave at once, so that this phone waits for a shot that never comes.
 */
public class BluetoothGameTest {
    @Test
    public void twoPhonesPlayEachOtherToAWinAndALossThenAGameLeftWaitingStopsWaiting() throws Exception {
        int port = Phone.freePort();
        Phone host = Phone.start(port, true);
        host.toMainMenu(false);
        host.newGame(1, "2");
        host.await("Waiting connection", () -> host.midlet.canvasState == 1);
        Process other = otherPhone(port, "win");
        try {
            host.await("the game", () -> host.current() instanceof BattleshipCanvas);
            assertEquals("M       ", new String(host.midlet.opponentName));
            host.placeFleet();
            host.press("SELECT");
            // The other phone fires first, water; then this one hits and misses.
            host.fireAt(0, 0);
            assertEquals(1, host.game().opponentBoard[0][0].shotState);
            host.fireAt(9, 9);
            assertEquals(2, host.game().opponentBoard[9][9].shotState);
            host.await("the result", () -> host.midlet.gameOver);
            assertEquals("YOU LOOSE", 1, host.game().gameResult);
            host.await("the main menu", () -> host.current() instanceof SeawarCanvas && host.midlet.screen == 2);
            assertEquals("the other phone's YOU WIN and menu (see target/other-phone-win.log)", 0, other.waitFor());

            // Left while the other phone is to shoot, the game's thread leaves that wait for a new
            // game against the phone, and for a quit.
            gameWaitingForTheOtherPhone(host, port, "left");
            host.newGame(0, "2");
            host.placeFleet();
            host.press("SELECT");
            int[] water = host.waterCell();
            host.fireAt(water[0], water[1]);
            host.awaitTurn();
            Thread game = gameWaitingForTheOtherPhone(host, port, "quit").gameThread;
            host.press("SOFT1");
            host.await("the main menu", () -> host.current() instanceof SeawarCanvas);
            host.press("SOFT2");
            host.await("the MIDlet to end", host::ended);
            game.join(5000);
            assertFalse("the game's thread ended", game.isAlive());
        } finally {
            other.destroyForcibly().waitFor();
        }
    }

    /** A Bluetooth game whose other phone joins and leaves; this phone starts it and waits for a shot. */
    static BattleshipCanvas gameWaitingForTheOtherPhone(Phone host, int port, String name) throws Exception {
        host.newGame(1, "2");
        host.await("Waiting connection", () -> host.current() instanceof PlayerCanvas && host.midlet.canvasState == 1);
        Process other = otherPhone(port, name);
        try {
            host.await("the game", () -> host.current() instanceof BattleshipCanvas);
            assertEquals("the other phone joined (see target/other-phone-" + name + ".log)", 0, other.waitFor());
        } finally {
            other.destroyForcibly().waitFor();
        }
        host.placeFleet();
        host.press("SELECT");
        host.await("the other phone's turn", () -> host.game().gameStarted && host.game().opponentTurn);
        // The game's thread pauses 1 s, then waits for the other phone's shot.
        Thread.sleep(1500);
        return host.game();
    }

    static Process otherPhone(int port, String name) throws Exception {
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", classpath, "BluetoothGameTest", Integer.toString(port), name)
            .redirectErrorStream(true).redirectOutput(new File("target/other-phone-" + name + ".log")).start();
    }

    /**
     * The other phone: joins the game and, with "win", fires water, then sinks the host's fleet;
     * exits 0 on YOU WIN and the menu. Otherwise it leaves as soon as it has joined.
     */
    public static void main(String[] args) throws Exception {
        Phone phone = Phone.start(Integer.parseInt(args[0]), false);
        phone.toMainMenu(false);
        phone.newGame(1, "6");
        phone.await("the game", () -> phone.current() instanceof BattleshipCanvas);
        if (!args[1].equals("win")) {
            System.exit(0);
        }
        boolean named = new String(phone.midlet.opponentName).equals("A       ");
        phone.placeFleet();
        phone.press("SELECT");
        phone.fireAt(9, 9);
        int[] lengths = {5, 4, 3, 3, 2, 2, 2, 2};
        for (int i = 0; i < lengths.length; i++) {
            for (int k = 0; k < lengths[i]; k++) {
                phone.fireAt(Phone.FLEET[i][1], Phone.FLEET[i][0] + k);
            }
        }
        phone.await("the result", () -> phone.midlet.gameOver);
        int result = phone.game().gameResult;
        phone.await("the main menu", () -> phone.current() instanceof SeawarCanvas && phone.midlet.screen == 2);
        System.out.println("named " + named + ", result " + result);
        System.exit(named && result == 0 ? 0 : 1);
    }
}
