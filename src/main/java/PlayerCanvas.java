/*
 * Shows the connection screen while BluetoothLink works: a black background, a status line chosen
 * by canvasState, a progress bar driven by playerStatus and a cancel hint. The constructor starts
 * a thread that bumps progress and repaints every 100 ms until connectionState leaves 0, then
 * switches to the battle screen. The same thread restarts the link as host when a client's
 * handshake goes unanswered for over 3000 ms. Two raw key codes and FIRE abandon the connection
 * and show the battle screen with gameMode 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PlayerCanvas extends Canvas implements Runnable {
    public Seawar seawar;
    /**
     * Set to null on cancel; run checks it after each sleep and returns.
     */
    public volatile Thread thread;
    private char[] loadingText = new char[] { 'L', 'o', 'a', 'd', 'i', 'n', 'g' };
    private char[] waitingText = new char[] { 'W', 'a', 'i', 't', 'i', 'n', 'g', ' ', 'c', 'o', 'n', 'n', 'e', 'c', 't', 'i', 'o', 'n' };
    private char[] connectingText = new char[] { 'C', 'o', 'n', 'n', 'e', 'c', 't', 'i', 'n', 'g' };
    private char[] cancelText = new char[] { 'C', 'a', 'n', 'c', 'e', 'l', ' ', '(', 'O', 'K', ')' };
    /**
     * Grows by one each tick and is capped in paint at three eighths of the width.
     */
    public int progress;
    /**
     * Set to 1 the first time paint sees playerStatus 1, so progress restarts from 0 exactly once.
     */
    public int barInit;

    public PlayerCanvas(Seawar seawar) {
        this.thread = null;
        this.progress = 0;
        this.barInit = 0;
        this.seawar = seawar;
        this.getHeight();
        if (this.thread == null) {
            (this.thread = new Thread(this)).start();
        }
    }

    protected final void paint(Graphics graphics) {
        final int color = graphics.getColor();
        final Font font = graphics.getFont();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        // Text anchor 17 is HCENTER|TOP, so text is centred on x.
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
        // The bar frame starts at x = width/8 and spans 6/8 of the width. Example at width 240:
        // the frame is 30 to 210 and progress is capped at 90. Status 0 fills up to 90 px, status
        // 1 fills 90 plus a restarted progress (up to 180, the full frame), and status 2 fills all
        // 180.
        if (this.seawar.canvasState == 0) {
            graphics.setColor(255, 255, 255);
            graphics.drawChars(this.loadingText, 0, this.loadingText.length, this.getWidth() / 2, this.getHeight() / 2, 17);
            graphics.setColor(255, 0, 0);
            graphics.drawRect(this.getWidth() / 8, this.getHeight() * 3 / 5, this.getWidth() * 6 / 8, this.getHeight() / 15);
            if (this.progress > this.getWidth() * 3 / 8) {
                this.progress = this.getWidth() * 3 / 8;
            }
            if (this.seawar.playerStatus == 0) {
                graphics.fillRect(this.getWidth() / 8, this.getHeight() * 3 / 5 + 1, this.progress, this.getHeight() / 15 - 1);
            }
            if (this.seawar.playerStatus == 1) {
                if (this.barInit == 0) {
                    this.progress = 0;
                    this.barInit = 1;
                }
                graphics.fillRect(this.getWidth() / 8, this.getHeight() * 3 / 5 + 1, this.getWidth() * 3 / 8 + this.progress, this.getHeight() / 15 - 1);
            }
            if (this.seawar.playerStatus == 2) {
                graphics.fillRect(this.getWidth() / 8, this.getHeight() * 3 / 5 + 1, this.getWidth() * 6 / 8, this.getHeight() / 15 - 1);
            }
        }
        if (this.seawar.canvasState == 1) {
            graphics.setColor(0, 0, 255);
            graphics.drawChars(this.waitingText, 0, this.waitingText.length, this.getWidth() / 2, this.getHeight() / 2, 17);
        }
        if (this.seawar.canvasState == 2) {
            graphics.setColor(0, 0, 255);
            graphics.drawChars(this.connectingText, 0, this.connectingText.length, this.getWidth() / 2, this.getHeight() / 2, 17);
        }
        graphics.setColor(127, 127, 127);
        graphics.drawChars(this.cancelText, 0, this.cancelText.length, this.getWidth() / 2, this.getHeight() * 3 / 4, 17);
        graphics.setFont(font);
        graphics.setColor(color);
        System.gc();
    }

    public final void run() {
        // Ends when BluetoothLink sets connectionState to 1 after a handshake.
        while (this.seawar.connectionState == 0) {
            ++this.progress;
            this.repaint();
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException ex) {}
            // A cancel clears thread and has already shown the game against the phone.
            if (this.thread == null) {
                return;
            }
            // lastPingTime is set only by the client, just before it reads the host's answer, so
            // peerCount still 0 after 3000 ms means no answer. The link is then closed and
            // restarted with hasDevices and serviceFound false, so run skips searching and hosts
            // instead.
            if (this.seawar.lastPingTime > 0L && this.seawar.peerCount == 0 && System.currentTimeMillis() - this.seawar.lastPingTime > 3000L) {
                this.seawar.bluetoothLink.disconnect();
                this.seawar.peerCount = 0;
                this.seawar.lastPingTime = 0L;
                this.seawar.bluetoothLink.hasDevices = false;
                this.seawar.bluetoothLink.serviceFound = false;
                this.seawar.bluetoothLink.start();
            }
        }
        // Normal end: drop this screen and show the battle canvas.
        this.thread = null;
        this.seawar.playerCanvas = null;
        System.gc();
        this.seawar.showBattleshipCanvas();
    }

    /**
     * Clearing active makes the link's callbacks ignore results, ends its search wait and makes
     * its run skip the final disconnect.
     */
    private synchronized void stopListening() {
        this.seawar.bluetoothLink.active = false;
    }

    /**
     * Works with or without a link: clears thread so run exits, stops and closes the link if there
     * is one, and falls back to gameMode 0 on the battle screen.
     */
    private void cancelConnection() {
        if (this.seawar.bluetoothLink != null) {
            this.thread = null;
            this.stopListening();
            this.seawar.bluetoothLink.disconnect();
            this.seawar.playerCanvas = null;
            System.gc();
            this.seawar.gameMode = 0;
            this.seawar.showBattleshipCanvas();
        }
        else {
            this.thread = null;
            this.seawar.playerCanvas = null;
            System.gc();
            this.seawar.gameMode = 0;
            this.seawar.showBattleshipCanvas();
        }
    }

    protected final void keyPressed(final int keyCode) {
        // These two raw key codes cancel before any game action mapping is tried.
        if (keyCode == -6 || keyCode == -7) {
            this.cancelConnection();
            return;
        }
        switch (this.getGameAction(keyCode)) {
            // FIRE abandons the connection with mode 0, with or without a link.
            case FIRE: {
                if (this.seawar.bluetoothLink != null) {
                    this.thread = null;
                    this.stopListening();
                    this.seawar.bluetoothLink.disconnect();
                    this.seawar.playerCanvas = null;
                    System.gc();
                    this.seawar.gameMode = 0;
                    this.seawar.showBattleshipCanvas();
                    break;
                }
                this.thread = null;
                this.seawar.playerCanvas = null;
                System.gc();
                this.seawar.gameMode = 0;
                this.seawar.showBattleshipCanvas();
                break;
            }
        }
    }
}
