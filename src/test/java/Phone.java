import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone of the tests: MicroEmulator, headless in this JVM, running the MIDlet Seawar on the
 * 240x320 device. Keys are pressed as the phone's buttons, so they reach Canvas.keyPressed as on
 * the phone. MicroEmulator holds one MIDlet per JVM, so each test class starts one phone.
 */
final class Phone {
    final Seawar midlet;

    private Phone(Seawar midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet; with a registry port, on BlueCove's emulated stack (hosting its server if asked). */
    static Phone start(int bluetoothPort, boolean hostEmulator) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (bluetoothPort > 0) {
            System.setProperty("java.rmi.server.hostname", "127.0.0.1");
            System.setProperty("bluecove.stack", "emulator");
            System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
            System.setProperty("bluecove.emu.rmiRegistryPort", Integer.toString(bluetoothPort));
            System.setProperty("bluecove.emu.rmiRegistry", Boolean.toString(hostEmulator));
        }
        Headless.main(new String[] {"--rms", "memory", "--device", "org/microemu/device/large/device.xml",
            "--appclassloader", "system", "Seawar"});
        long end = System.currentTimeMillis() + 20000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof Seawar)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the phone did not start Seawar");
            }
            Thread.sleep(20);
        }
        return new Phone((Seawar) MIDletBridge.getCurrentMIDlet());
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Presses and releases a button of the device: UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, 0-9... */
    void press(String name) {
        DeviceImpl device = (DeviceImpl) DeviceFactory.getDevice();
        for (Object button : device.getButtons()) {
            if (((J2SEButton) button).getName().equals(name)) {
                J2SEInputMethod input = (J2SEInputMethod) device.getInputMethod();
                input.buttonPressed((J2SEButton) button, '\0');
                input.buttonReleased((J2SEButton) button, '\0');
                return;
            }
        }
        throw new IllegalArgumentException("no button " + name);
    }

    void press(String name, int times) {
        for (int i = 0; i < times; i++) {
            press(name);
        }
    }

    void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    Displayable current() {
        return Display.getDisplay(this.midlet).getCurrent();
    }

    SeawarCanvas menu() {
        return (SeawarCanvas) current();
    }

    BattleshipCanvas game() {
        return this.midlet.battleshipCanvas;
    }

    boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != this.midlet;
    }

    /** The colour of a pixel of the phone's screen, as 0xRRGGBB. */
    int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return screen == null ? -1 : ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
    }

    /** The state of one of SoundPlayer's players: musicPlayer, explosionPlayer or waterPlayer. */
    int playerState(String player) throws Exception {
        Field field = SoundPlayer.class.getDeclaredField(player);
        field.setAccessible(true);
        return ((Player) field.get(this.midlet.soundPlayer)).getState();
    }

    /** From the splash through the sound menu (entry 0 on, 1 off) to the main menu. */
    void toMainMenu(boolean sound) throws InterruptedException {
        await("the sound menu", () -> this.midlet.screen == 6);
        if (!sound) {
            press("RIGHT");
        }
        press("SELECT");
        await("the main menu", () -> this.midlet.screen == 2);
    }

    /** Main menu entry 0, the mode menu where Bluetooth works, a one-letter name, then the game or the link. */
    void newGame(int mode, String nameKey) throws InterruptedException {
        if (current() instanceof BattleshipCanvas) {
            press("SOFT1");
        }
        await("the main menu", () -> current() instanceof SeawarCanvas && this.midlet.screen == 2);
        press("LEFT", menu().menuIndex);
        await("entry 0", () -> menu().menuIndex == 0);
        press("SELECT");
        await("the mode menu or name entry", () -> this.midlet.screen == 4 || this.midlet.screen == 5);
        if (this.midlet.screen == 4) {
            press("RIGHT", mode);
            press("SELECT");
            await("name entry", () -> this.midlet.screen == 5);
        }
        press(nameKey);
        press("SELECT");
        if (mode == 0) {
            await("the zone map", () -> this.midlet.screen == 7);
            press("SELECT");
            await("the game", () -> current() instanceof BattleshipCanvas && game().placingShips);
        }
    }

    /** Fleet of the tests, {row, column} of each ship's first cell, all vertical: lengths 5, 4, 3, 3, 2, 2, 2, 2. */
    static final int[][] FLEET = {{0, 0}, {0, 2}, {0, 4}, {0, 6}, {0, 8}, {6, 0}, {5, 2}, {4, 4}};

    /** Places the fleet with the arrow keys and FIRE, which brings the ready screen. */
    void placeFleet() throws InterruptedException {
        for (int i = 0; i < FLEET.length; i++) {
            final int placed = i + 1;
            press("DOWN", FLEET[i][0]);
            press("RIGHT", FLEET[i][1]);
            press("SELECT");
            await("ship " + placed + " placed", () -> game().shipsPlaced == placed);
        }
        await("the ready screen", () -> game().screenState == 1);
    }

    /** Waits until it is the player's turn and the game is idle: no animation and nothing left to draw. */
    void awaitTurn() throws InterruptedException {
        BattleshipCanvas game = game();
        BooleanSupplier idle = () -> game.playerTurn && game.animationState == 0 && !game.redrawNeeded
            && (this.midlet.hosting || this.midlet.gameMode == 0) || this.midlet.gameOver;
        do {
            await("the player's turn", idle);
            Thread.sleep(250);
        } while (!idle.getAsBoolean());
    }

    /** A cell of the opponent's board that holds no ship and is untried (known in games against the phone). */
    int[] waterCell() {
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                if (game().opponentBoard[row][col].shipLength == 0 && game().opponentBoard[row][col].shotState == 0) {
                    return new int[] {row, col};
                }
            }
        }
        throw new AssertionError("no water left");
    }

    /** Moves the target to a cell of the opponent's board (LEFT/RIGHT move the row, UP/DOWN the column) and fires. */
    void fireAt(int row, int col) throws InterruptedException {
        awaitTurn();
        BattleshipCanvas game = game();
        press(row < game.targetRow ? "LEFT" : "RIGHT", Math.abs(row - game.targetRow));
        press(col < game.targetCol ? "UP" : "DOWN", Math.abs(col - game.targetCol));
        await("the target", () -> game.targetRow == row && game.targetCol == col);
        // As a person does, FIRE comes once the game has drawn the moved target.
        awaitTurn();
        press("SELECT");
        await("the shot", () -> game.opponentBoard[row][col].shotState != 0 || this.midlet.gameOver);
    }
}
