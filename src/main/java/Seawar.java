/*
 * MIDlet that owns the shared game state and switches the display between SeawarCanvas screens,
 * the connection screen and the battle canvas. Its public volatile flags are where BluetoothLink's
 * worker and PlayerCanvas's thread meet; each thread polls or sets them. The constructor checks
 * that the Bluetooth API class loads before creating BluetoothSetup. startApp shows a full-screen
 * SeawarCanvas with screen 8. The show methods collect garbage and retry themselves when setup
 * throws.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Seawar extends MIDlet implements CommandListener {
    public BattleshipCanvas battleshipCanvas;
    public PlayerCanvas playerCanvas;
    public SoundPlayer soundPlayer;
    public volatile boolean gameRunning;

    public BluetoothLink bluetoothLink;
    public BluetoothSetup bluetoothSetup;
    /**
     * 0 keeps PlayerCanvas on the connection screen; BluetoothLink sets 1 after the handshake.
     */
    public volatile int connectionState;
    public volatile boolean gameOver;
    /**
     * shotFired, messageReady, replyPending and replyReceived link the link's turn loop to the
     * game: the loop clears or raises one flag, then polls every 100 ms for the other side to flip
     * it.
     */
    public volatile boolean shotFired;
    public volatile boolean messageReady;
    public volatile boolean replyPending;
    public volatile boolean replyReceived;
    public boolean messageAvailable;
    public volatile boolean remoteConnected;
    public volatile boolean hosting;
    public boolean waitingForPeer;
    public int playerStatus;
    public int canvasState;
    public int gameMode;
    /**
     * Count read from the host during the client handshake; 0 while lastPingTime is set means the
     * client is still waiting.
     */
    public volatile int peerCount;
    public volatile boolean playerTurn;
    public volatile boolean opponentTurn;
    public String message;
    /**
     * Both name arrays start at 8 characters; the link replaces opponentName with the received
     * name, whatever its length.
     */
    public char[] opponentName = new char[8];
    public char[] playerName = new char[8];
    public int[] playerNameCodes = new int[8];
    private Command cancelCommand;
    public int stage;
    public volatile long lastPingTime;
    public boolean bluetoothAvailable;

    public volatile int resultCode;
    public volatile int screen;
    public int menuIndex;
    public boolean exitRequested;
    public int exitState;
    public Object pendingData;

    public static void collectGarbage() {
        Runtime.getRuntime().gc();
    }

    public Seawar() {
        gameRunning = false;
        messageReady = false;
        replyPending = false;
        replyReceived = false;
        messageAvailable = true;
        remoteConnected = false;
        hosting = false;
        waitingForPeer = false;
        playerStatus = 0;
        canvasState = 0;
        gameMode = 0;
        peerCount = 0;
        playerTurn = false;
        opponentTurn = false;
        stage = 0;
        lastPingTime = 0L;
        bluetoothAvailable = false;
        resultCode = 0;

        // Detect Bluetooth API availability
        try {
            // Loading the class by name detects the Bluetooth API without linking to it; catching
            // Throwable covers both exceptions and errors from the lookup.
            Class.forName("javax.bluetooth.LocalDevice");
            bluetoothAvailable = true;
        } catch (Throwable t) {
        }

        if (bluetoothAvailable) {
            bluetoothSetup = new BluetoothSetup();
        } else {
            gameMode = 0;
        }

        // Initialize sound player
        try {
            soundPlayer = new SoundPlayer();
            // Sound starts disabled.
            soundPlayer.setEnabled(false);
        } catch (IllegalArgumentException iae) {
        }

        screen = 0;
        new Command("Accept", Command.SCREEN, 1);
        new Command("Menu", Command.SCREEN, 1);
        cancelCommand = new Command("Cancel", Command.SCREEN, 1);
    }

    protected void startApp() throws MIDletStateChangeException {
        SeawarCanvas canvas = new SeawarCanvas(this);
        screen = 8;
        canvas.layoutLines();
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * Resets the connection flags, drops any old link and connection screen, then builds a fresh
     * PlayerCanvas and BluetoothLink. Creating the link starts the inquiry at once. On any
     * exception it collects garbage and calls itself again.
     */
    public final void showPlayerCanvas() {
        gameOver = false;
        peerCount = 0;
        lastPingTime = 0L;
        connectionState = 0;
        try {
            clearCanvases();
            if (playerCanvas == null) {
                playerCanvas = new PlayerCanvas(this);
                playerCanvas.addCommand(cancelCommand);
                playerCanvas.setCommandListener(this);
            }
            if (bluetoothLink == null) {
                bluetoothLink = new BluetoothLink(this);
            }
            Display.getDisplay(this).setCurrent(playerCanvas);
        } catch (Exception e) {
            // Memory fallback
            collectGarbage();
            showPlayerCanvas();
        }
    }

    /**
     * Reuses one BattleshipCanvas across games and resets it each time it is shown.
     */
    public final void showBattleshipCanvas() {
        gameRunning = true;
        resultCode = 0;
        Runtime.getRuntime().gc();
        try {
            SoundPlayer.collectGarbage();
            if (battleshipCanvas == null) {
                battleshipCanvas = BattleshipCanvas.getInstance(this, soundPlayer);
                battleshipCanvas.setFullScreenMode(true);
            }
            battleshipCanvas.reset();
            Display.getDisplay(this).setCurrent(battleshipCanvas);
        } catch (Exception e) {
            collectGarbage();
            showBattleshipCanvas();
        }
    }

    /**
     * Only drops the references; nothing is closed here.
     */
    public final void clearCanvases() {
        playerCanvas = null;
        bluetoothLink = null;
    }

    /**
     * Builds a new SeawarCanvas on screen 2 each time rather than reusing one.
     */
    public final void showMenuCanvas() {
        resultCode = 0;
        gameRunning = false;
        SeawarCanvas canvas = new SeawarCanvas(this);
        screen = 2;
        canvas.layoutLines();
        canvas.updateMusic();
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Does nothing when there is no battle canvas or the game is over.
     */
    public final void resumeBattleshipCanvas() {
        gameRunning = true;
        resultCode = 0;
        Runtime.getRuntime().gc();
        try {
            if (battleshipCanvas != null && !gameOver) {
                SoundPlayer.collectGarbage();
                battleshipCanvas.resume();
                Display.getDisplay(this).setCurrent(battleshipCanvas);
            }
        } catch (Exception e) {
            collectGarbage();
            resumeBattleshipCanvas();
        }
    }

    /**
     * Releases the audio players before notifying the platform. The canvas is told it is quitting
     * before its reference is dropped.
     */
    public final void quit() {
        soundPlayer.stopAll();
        SoundPlayer.collectGarbage();
        gameRunning = true;
        if (battleshipCanvas != null) {
            battleshipCanvas.quitting = true;
        }
        soundPlayer = null;
        battleshipCanvas = null;
        collectGarbage();
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException e) {
        }
    }

    /**
     * Copies screen into resultCode only for 1 to 7. Any other id, such as 8 set in startApp,
     * leaves resultCode as it was.
     */
    public final void updateResultCode() {
        Runtime.getRuntime().gc();
        if (screen == 1) resultCode = 1;
        if (screen == 2) resultCode = 2;
        if (screen == 3) resultCode = 3;
        if (screen == 4) resultCode = 4;
        if (screen == 5) resultCode = 5;
        if (screen == 6) resultCode = 6;
        if (screen == 7) resultCode = 7;
    }

    public void commandAction(Command c, Displayable d) {
    }

    /**
     * Dropping battleshipCanvas means the next showBattleshipCanvas builds a new one.
     */
    public final void resetToMenu() {
        stage = 0;
        waitingForPeer = false;
        battleshipCanvas = null;
        clearCanvases();
        Runtime.getRuntime().gc();
    }
}
