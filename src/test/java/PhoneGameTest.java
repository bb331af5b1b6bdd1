/*
 * Plays single-player games on one shared phone. Each test enters a game through newGame, places
 * Phone.FLEET, fires with fireAt, and then checks the canvas's boards, ships and counters
 * directly. The tests share one MIDlet, so each starts from whatever screen the previous test
 * left; newGame presses SOFT1 out of a running game first. Shots aim at the game's own
 * opponentShips, so no layout is assumed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Games against the phone, on a phone where Bluetooth works (so the mode menu is offered) and
 * sound is off. Each test starts a new game from the main menu.
 */
public class PhoneGameTest {
    /**
     * Started once in startPhone and used by all tests, so game state carries over between them.
     */
    static Phone phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        // A port with a hosted emulator server gives the phone Bluetooth, so the mode menu appears
        // and mode 0 picks play against the phone.
        phone = Phone.start(Phone.freePort(), true);
        phone.toMainMenu(false);
    }

    /**
     * Name key 2, the placed fleet and SELECT on the ready screen; it returns once gameStarted is
     * set so that shots can follow.
     */
    static BattleshipCanvas startBattle() throws Exception {
        phone.newGame(0, "2");
        phone.placeFleet();
        phone.press("SELECT");
        phone.await("the battle", () -> phone.game().gameStarted);
        return phone.game();
    }

    /**
     * Fires at each cell of a ship. Orientation 0 steps down rows and 1 steps along columns; for
     * example, a length-3 ship at (4, 2) with orientation 1 gets (4, 2), (4, 3) and (4, 4).
     */
    static void sink(Ship ship) throws Exception {
        for (int k = 0; k < ship.length; k++) {
            phone.fireAt(ship.row + (1 - ship.orientation) * k, ship.col + ship.orientation * k);
        }
    }

    @Test
    public void playsAGameAgainstThePhoneToItsResultAndBackToTheMenu() throws Exception {
        BattleshipCanvas game = startBattle();
        assertEquals("COMPUTER", new String(phone.midlet.opponentName));
        // Sinking every opponent ship must end the game with gameResult 0 for this phone.
        for (Ship ship : game.opponentShips) {
            sink(ship);
        }
        phone.await("the result", () -> phone.midlet.gameOver);
        assertEquals(0, game.gameResult);
        phone.await("the main menu", () -> phone.current() instanceof SeawarCanvas && phone.midlet.screen == 2);
        // After a game is over, entry 4 has nothing to continue.
        phone.press("LEFT");
        phone.press("SELECT");
        // Success here is that nothing happens, so a fixed pause stands in for a condition to wait
        // on.
        Thread.sleep(500);
        assertTrue(phone.current() instanceof SeawarCanvas);
    }

    @Test
    public void aSoftKeyLeavesTheGameAndMenuEntryFourContinuesIt() throws Exception {
        BattleshipCanvas game = startBattle();
        Ship carrier = game.opponentShips[0];
        // One hit on the carrier, so that its shot state can be checked after leaving and
        // resuming.
        phone.fireAt(carrier.row, carrier.col);
        phone.awaitTurn();
        phone.press("SOFT1");
        phone.await("the main menu", () -> phone.current() instanceof SeawarCanvas);
        assertTrue(game.paused);
        phone.press("LEFT");
        phone.await("entry 4", () -> phone.menu().menuIndex == 4);
        phone.press("SELECT");
        phone.await("the game again", () -> phone.current() == game && !game.paused);
        assertEquals(1, game.opponentBoard[carrier.row][carrier.col].shotState);
        // The carrier's next cell: one row down if vertical (orientation 0), one column right if
        // along a row.
        phone.fireAt(carrier.row + 1 - carrier.orientation, carrier.col + carrier.orientation);
        assertEquals(1, game.opponentBoard[carrier.row + 1 - carrier.orientation][carrier.col + carrier.orientation].shotState);
    }

    @Test
    public void placementRefusesTouchingShipsAndTurnsOnlyWithinTheBoard() throws Exception {
        phone.newGame(0, "2");
        BattleshipCanvas game = phone.game();
        // SELECT with the cursor untouched places the first ship.
        phone.press("SELECT");
        phone.await("the carrier at rows 0-4 of column 0", () -> game.shipsPlaced == 1);
        // The battleship at row 5, column 1 touches the carrier's end diagonally.
        phone.press("DOWN", 5);
        phone.press("RIGHT");
        phone.press("SELECT");
        // The refused ship leaves shipsPlaced at 1. Moving back to row 0 and right to column 2
        // gives a legal placement.
        phone.press("UP", 5);
        phone.await("the cursor back at row 0", () -> game.cursorRow == 0);
        assertEquals(1, game.shipsPlaced);
        phone.press("RIGHT");
        phone.press("SELECT");
        phone.await("the battleship at column 2", () -> game.shipsPlaced == 2);

        // A cruiser at column 8 cannot turn along the row, at column 7 it can.
        phone.press("RIGHT", 8);
        // A three-cell cruiser along the row from column 8 would reach column 10, off the board,
        // so key 0 must leave orientation at 0.
        phone.press("0");
        phone.press("LEFT");
        phone.await("column 7", () -> game.cursorCol == 7);
        assertEquals(0, game.orientation);
        phone.press("0");
        phone.await("the cruiser along the row", () -> game.orientation == 1);
        // Along the row it cannot turn down from row 8, from row 7 it can.
        phone.press("DOWN", 8);
        // Down the column from row 8 it would need rows 8 to 10, so the turn is refused there.
        phone.press("0");
        phone.press("UP");
        phone.await("row 7", () -> game.cursorRow == 7);
        assertEquals(1, game.orientation);
        phone.press("0");
        phone.await("the cruiser down the column", () -> game.orientation == 0);

        // Key 1 takes the battleship back, with the cursor on it.
        phone.press("1");
        phone.await("the battleship taken back", () -> game.shipsPlaced == 1);
        // The cursor lands on the removed ship's first cell with its orientation and length 4, and
        // the board cell is cleared.
        assertArrayEquals(new int[] {0, 2, 0, 4}, new int[] {game.cursorRow, game.cursorCol, game.orientation, game.shipLength});
        assertEquals(0, game.playerBoard[0][2].shipLength);
    }

    @Test
    public void sinkingAShipMarksTheWaterAroundItAndCountsItsType() throws Exception {
        BattleshipCanvas game = startBattle();
        Ship destroyer = game.opponentShips[4];
        sink(destroyer);
        assertEquals(3, game.opponentDestroyerCount);
        // The ship covers a block of rows by cols: 1x2 along a row, 2x1 down a column. The loops
        // visit that block plus a one-cell margin, clipped to the 10x10 board. Ship cells must be
        // hits (1) and margin cells water (2). For example, a horizontal destroyer at (0, 3) gives
        // rows -1 to 1 and columns 2 to 5, and only rows 0 and 1 are checked.
        int rows = destroyer.orientation == 1 ? 1 : 2;
        int cols = 3 - rows;
        for (int row = destroyer.row - 1; row <= destroyer.row + rows; row++) {
            for (int col = destroyer.col - 1; col <= destroyer.col + cols; col++) {
                if (row >= 0 && row < 10 && col >= 0 && col < 10) {
                    boolean ship = row - destroyer.row < rows && col - destroyer.col < cols && row >= destroyer.row && col >= destroyer.col;
                    assertEquals("cell " + row + "," + col, ship ? 1 : 2, game.opponentBoard[row][col].shotState);
                }
            }
        }
    }

    @Test
    public void thePhoneShootsNextToAHitOnAShipAfloat() throws Exception {
        BattleshipCanvas game = startBattle();
        // The phone has hit the carrier (rows 0-4 of column 0) at row 2.
        game.playerBoard[2][0].shotState = 1;
        game.playerShips[0].hitsLeft--;
        int[] water = phone.waterCell();
        // A water shot passes the turn, and the count shows the phone fires exactly once.
        phone.fireAt(water[0], water[1]);
        phone.await("the phone's shot", () -> shots(game) > 1);
        assertEquals(2, shots(game));
        // Column 0 has no left neighbour, so the shot must be above, below or to the right of (2,
        // 0).
        assertTrue(game.playerBoard[1][0].shotState + game.playerBoard[3][0].shotState + game.playerBoard[2][1].shotState > 0);
        phone.awaitTurn();
    }

    /**
     * Counts the player's cells that have been shot, hits and water alike.
     */
    static int shots(BattleshipCanvas game) {
        int shots = 0;
        for (Cell[] row : game.playerBoard) {
            for (Cell cell : row) {
                shots += cell.shotState != 0 ? 1 : 0;
            }
        }
        return shots;
    }

    @Test
    public void withSoundOffNeitherMusicNorShotsPlay() throws Exception {
        BattleshipCanvas game = startBattle();
        phone.fireAt(game.opponentShips[0].row, game.opponentShips[0].col);
        // Sound was turned off in startPhone, so a hit must not start the explosion player and the
        // music stays stopped.
        assertFalse(phone.midlet.soundPlayer.isEnabled());
        assertNotEquals(Player.STARTED, phone.playerState("explosionPlayer"));
        assertNotEquals(Player.STARTED, phone.playerState("musicPlayer"));
    }

    @Test
    public void fireOnTheConnectionScreenGivesUpTheSearchAndPlaysThePhone() throws Exception {
        phone.newGame(1, "2");
        phone.await("the connection screen", () -> phone.current() instanceof PlayerCanvas);
        BluetoothLink link = phone.midlet.bluetoothLink;
        Thread screen = phone.midlet.playerCanvas.thread;
        // A Bluetooth failure while hosting ends the link's thread; the screen stays until FIRE.
        phone.await("the service to be offered", () -> link.notifier != null);
        Thread hosting = link.thread;
        // Closing the notifier makes the Bluetooth failure that ends the hosting thread.
        link.notifier.close();
        hosting.join(5000);
        assertFalse("the link's thread ended", hosting.isAlive());
        // FIRE then gives up the search and falls back to gameMode 0 against COMPUTER, at fleet
        // placement, and ends the screen's thread too.
        phone.press("SELECT");
        phone.await("a game against the phone", () -> phone.current() instanceof BattleshipCanvas);
        assertEquals(0, phone.midlet.gameMode);
        assertFalse(link.active);
        assertEquals("COMPUTER", new String(phone.midlet.opponentName));
        assertTrue(phone.game().placingShips);
        screen.join(5000);
        assertFalse("the connection screen's thread ended", screen.isAlive());
    }
}
