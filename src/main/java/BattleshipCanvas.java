/*
 * Runs a two-board ship battle on a MIDP canvas. The player places an eight-ship fleet on a 10×10
 * grid, then trades shots with either a built-in computer (gameMode 0) or a remote peer reached
 * through fields on the Seawar midlet (gameMode 1). keyPressed handles placement and the player's
 * shots. A background thread in run() plays the shot animations, makes the computer's or the
 * peer's shot on the opponent's turn and paces repaints. Both threads share the boards, ship
 * arrays, turn flags and animation fields below. reset() must run before play, and
 * loadSecondaryImages() before the started game is drawn.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static instance field holds the canvas last built by getInstance; run() clears it when a
 * game against the computer ends.
 */
public final class BattleshipCanvas extends Canvas implements Runnable {
   private Seawar midlet;
   private static BattleshipCanvas instance = null;
   private SoundPlayer soundPlayer;
   private Image backgroundImage;
   private Image carrierSprite;
   private Image battleshipSprite;
   private Image cruiserSprite;
   private Image destroyerSprite;
   private Image selectedCarrierSprite;
   private Image selectedBattleshipSprite;
   private Image selectedCruiserSprite;
   private Image selectedDestroyerSprite;
   private Image sunkCarrierSprite;
   private Image sunkBattleshipSprite;
   private Image sunkCruiserSprite;
   private Image sunkDestroyerSprite;
   private Image startScreen;
   private Image sinkFrame1;
   private Image sinkFrame2;
   private Image sinkFrame3;
   private Image sinkFrame4;
   private Image cursorImage;
   private Image fireCursorImage;
   private Image waterCursorImage;
   private Image fireMarkerImage;
   private Image waterMarkerImage;
   private Image fontSheet;
   /**
    * Start time and duration of the current pass of run(), used to pad each pass to frameDelayMs.
    */
   long frameStartTime;
   long frameElapsedTime;
   /**
    * Base nudges for horizontally placed ship sprites. paint derives spriteOffsetX/Y from them as
    * base + 5 - length, plus a per-length tweak; a destroyer gets 20 + 3 - 8 = 15 in x.
    */
   private int spriteBaseX = 20;
   private int spriteBaseY = 0;
   private int spriteOffsetX = 20;
   private int spriteOffsetY = 0;
   /**
    * Fixed texts drawn by drawMessage; each array is drawn at its full length.
    */
   private char[] noSelectableText = new char[]{'N', 'O', ' ', 'S', 'E', 'L', 'E', 'C', 'T', 'A', 'B', 'L', 'E'};
   private char[] loseText = new char[]{'Y', 'O', 'U', ' ', 'L', 'O', 'O', 'S', 'E'};
   private char[] winText = new char[]{'Y', 'O', 'U', ' ', 'W', 'I', 'N'};
   private char[] fireText = new char[]{'F', 'I', 'R', 'E'};
   private char[] waterText = new char[]{'W', 'A', 'T', 'E', 'R'};
   private char[] sunkenText = new char[]{'S', 'U', 'N', 'K', 'E', 'N'};
   /**
    * Turn labels hold four letters and a space, then eight slots that reset() fills with a name.
    * The drawn length is 5 plus the name's non-space characters.
    */
   private char[] playerLabel = new char[]{'P', 'L', 'A', 'Y', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
   private char[] opponentLabel = new char[]{'P', 'L', 'A', 'Y', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
   /**
    * Eight leading characters, then the opponent name in slots 8 to 15. drawMessage draws
    * opponentLabelLength + 3 characters of it; for a four-letter name that is 5 + 4 + 3 = 12, the
    * eight leading characters plus the name.
    */
   private char[] waitingLabel = new char[]{'W', 'A', 'I', 'T', 'I', 'N', 'G', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
   /**
    * 0 is the board screen, 1 the start screen with the player's name, and 2 to 5 the four
    * full-screen sinking frames that run() steps through.
    */
   int screenState;
   /**
    * Scratch values for the computer's aim: minShipLength is the shortest player ship still
    * afloat, and maxWeight is the highest score in weightMap.
    */
   int minShipLength;
   int maxWeight;
   /**
    * Number of player ships fixed so far; while placing, it is also the index of the ship under
    * the cursor.
    */
   int shipsPlaced;
   /**
    * Position, direction and length of the ship being placed. Orientation 1 runs along columns to
    * the right, and 0 runs along rows downwards. placeOpponentShips reuses these fields as
    * scratch.
    */
   int cursorRow;
   int cursorCol;
   int orientation;
   int shipLength;
   /**
    * Graphics colour, font and clip are saved into these before text or sprite clipping and
    * restored afterwards; spriteHeight and spriteWidth are per-draw scratch.
    */
   int savedColor;
   int spriteHeight;
   int spriteWidth;
   Font savedFont;
   Font currentFont;
   /**
    * 0 means no animation. 1 and 2 are a hit or a miss on the opponent board, and 3 and 4 a hit or
    * a miss on the player board. setResultState picks the state, and run() plays and clears it.
    */
   int animationState;
   /**
    * Cell whose shot is being animated, -1 when none. paint skips that cell's settled marker while
    * its animation runs, so the animated frame is not drawn over it.
    */
   int lastTargetRow;
   int lastTargetCol;
   /**
    * Frame index into the marker sheets, advanced by run() during an animation.
    */
   int animationFrame;
   /**
    * Non-zero while run() plays an animation, and 3 when the shot sank a ship; paint hides the
    * turn banners while it is set.
    */
   int animationKind;
   int playerLabelLength;
   int opponentLabelLength;
   /**
    * Ships still afloat per type on each side. reset() sets them to 1, 1, 2 and 4 to match the
    * eight-ship fleet, and a side loses when all four reach zero.
    */
   int opponentCarrierCount;
   int opponentBattleshipCount;
   int opponentCruiserCount;
   int opponentDestroyerCount;
   int playerCarrierCount;
   int playerBattleshipCount;
   int playerCruiserCount;
   int playerDestroyerCount;
   /**
    * Phase flags: placingShips during placement, then placementComplete after the eighth ship
    * until FIRE sets gameStarted or key 1 takes a ship back.
    */
   boolean gameStarted;
   boolean placingShips;
   boolean placementComplete;
   /**
    * Set when a placement is refused; paint shows the refusal once and clears it.
    */
   boolean placementBlocked;
   boolean redrawShips;
   /**
    * Result flag shared by both overlap checks and markIfAlreadyShot; every caller clears it
    * before the check.
    */
   boolean overlapFound;
   boolean paused;
   /**
    * Set when the last shot sank a ship. run() then picks the sinking variant, and after the
    * player's hits it also plays the full-screen frames.
    */
   boolean shipSunk;
   /**
    * Loop flag for computerShoot's search for its chosen cell.
    */
   boolean targetFound;
   /**
    * Tells run() there is something to draw or act on; run() clears it once a pass leaves no
    * further work.
    */
   public boolean redrawNeeded;
   /**
    * Ends run()'s loop. It is volatile because it is written from the key handler and the menu
    * path and read on the game thread.
    */
   public volatile boolean quitting;
   /**
    * Whose turn it is. Both are false before the game starts and after it ends, and in networked
    * play they are copied to and from the midlet.
    */
   public boolean playerTurn;
   public volatile boolean opponentTurn;
   Random random = new Random();
   /**
    * Minimum length of one pass of run(), in milliseconds.
    */
   public int frameDelayMs = 100;
   /**
    * Grid size. placeOpponentShips takes its start range for both directions from boardRows.
    */
   public int boardRows = 10;
   public int boardCols = 10;
   /**
    * Fleet size. prepareNextShip and placeOpponentShips hand out lengths only to indices 0 to 7.
    */
   public int shipCount = 8;
   /**
    * Screen origins of the two boards. The player board is drawn isometrically from its origin,
    * and the opponent board as a plain grid.
    */
   private int playerBoardX = -10;
   private int playerBoardY = 145;
   private int opponentBoardX = 142;
   private int opponentBoardY = 28;
   private int widthScale = 1;
   private int heightScale = 1;
   public Thread gameThread = null;
   /**
    * Ship lengths by type. paint also uses carrierLength - length to shift shorter ships relative
    * to the carrier.
    */
   public int carrierLength = 5;
   public int battleshipLength = 4;
   public int cruiserLength = 3;
   public int destroyerLength = 2;
   /**
    * Clip of the Graphics passed to paint, saved before the per-sprite clipping and restored
    * before the text is drawn.
    */
   int savedClipX;
   int savedClipY;
   int savedClipWidth;
   int savedClipHeight;
   /**
    * The player's aim on the opponent board.
    */
   int targetRow;
   int targetCol;
   /**
    * Cell the opponent last shot at on the player board, set by computerShoot or taken from the
    * peer's message.
    */
   int computerTargetRow;
   int computerTargetCol;
   /**
    * -1 while playing, 0 when the player won and 1 when the player lost.
    */
   int gameResult;
   /**
    * Ship records are indexed 0 to 7, and cell grids [row][col]. A cell belongs to a ship when its
    * shipLength is non-zero, and its shipIndex then points into the matching ship array.
    */
   Ship[] playerShips;
   Ship[] opponentShips;
   Cell[][] playerBoard;
   Cell[][] opponentBoard;
   /**
    * Computer scores per player-board cell; -1 marks a cell already shot at.
    */
   int[][] weightMap;

   /**
    * Clears the static instance and requests a collection before building, so every call returns a
    * newly built canvas.
    */
   public static BattleshipCanvas getInstance(Seawar midlet, SoundPlayer soundPlayer) {
      instance = null;
      Runtime.getRuntime().gc();
      if(instance == null) {
         instance = new BattleshipCanvas(midlet, soundPlayer);
      }

      return instance;
   }

   /**
    * Allocates the boards and fleets, loads the images needed for placement and starts the game
    * thread. The thread is started after the last load in the try block, so a failed load leaves
    * it unstarted and the later image fields null.
    */
   private BattleshipCanvas(Seawar midlet, SoundPlayer soundPlayer) {
      this.playerShips = new Ship[this.shipCount];
      this.opponentShips = new Ship[this.shipCount];
      this.playerBoard = new Cell[this.boardRows][this.boardCols];
      this.opponentBoard = new Cell[this.boardRows][this.boardCols];
      this.weightMap = new int[this.boardRows][this.boardCols];
      this.midlet = midlet;
      this.soundPlayer = soundPlayer;

      try {
         this.backgroundImage = Image.createImage("/fondo.png");
         this.carrierSprite = Image.createImage("/por.png");
         this.battleshipSprite = Image.createImage("/aco.png");
         this.cruiserSprite = Image.createImage("/fra.png");
         this.destroyerSprite = Image.createImage("/cor.png");
         this.selectedCarrierSprite = Image.createImage("/sel_por.png");
         this.selectedBattleshipSprite = Image.createImage("/sel_aco.png");
         this.selectedCruiserSprite = Image.createImage("/sel_fra.png");
         this.selectedDestroyerSprite = Image.createImage("/sel_cor.png");
         this.fontSheet = Image.createImage("/fuente.png");
         if(this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
         }
      } catch (IOException e) {
         ;
      }

   }

   /**
    * Loads the start screen, sinking frames, sunk sprites and marker and cursor sheets. keyPressed
    * calls it when the eighth ship is placed, before FIRE can set gameStarted, so the images paint
    * needs once the game has started are present by then.
    */
   private void loadSecondaryImages() {
      try {
         this.startScreen = Image.createImage("/inicio.png");
         this.sinkFrame1 = Image.createImage("/hunde1.png");
         this.sinkFrame2 = Image.createImage("/hunde2.png");
         this.sinkFrame3 = Image.createImage("/hunde3.png");
         this.sinkFrame4 = Image.createImage("/hunde4.png");
         this.sunkCarrierSprite = Image.createImage("/sun_por.png");
         this.sunkBattleshipSprite = Image.createImage("/sun_aco.png");
         this.sunkCruiserSprite = Image.createImage("/sun_fra.png");
         this.sunkDestroyerSprite = Image.createImage("/sun_cor.png");
         this.cursorImage = Image.createImage("/cursor.png");
         this.fireCursorImage = Image.createImage("/c_fire.png");
         this.waterCursorImage = Image.createImage("/c_wather.png");
         this.fireMarkerImage = Image.createImage("/u_fire.png");
         this.waterMarkerImage = Image.createImage("/u_wather.png");
      } catch (IOException e) {
         ;
      }

   }

   /**
    * Drops the start screen once shooting begins. It is loaded again with the other images if
    * placement completes again.
    */
   private void releaseStartImage() {
      this.startScreen = null;
      Runtime.getRuntime().gc();
   }

   /**
    * Makes run() draw again on its next pass; paint redraws the ships in any case.
    */
   public final void resume() {
      this.redrawShips = true;
      this.redrawNeeded = true;
      this.paused = false;
   }

   /**
    * run() then skips its work and sleeps 2 s per pass until resume() is called.
    */
   public final void pause() {
      this.paused = true;
   }

   /**
    * Returns the canvas to a fresh placement: flags and counters, new boards and fleets, turn
    * labels from the midlet's names, the opponent fleet and the first player ship.
    * placeOpponentShips must run before prepareNextShip, because it uses cursorRow, cursorCol,
    * orientation and shipLength as scratch and prepareNextShip then resets them for the player.
    */
   public final void reset() {
      this.midlet.replyPending = false;
      this.midlet.gameOver = false;
      this.screenState = 0;
      this.playerTurn = false;
      this.opponentTurn = false;
      this.placingShips = false;
      this.placementBlocked = false;
      this.placementComplete = false;
      this.gameStarted = false;
      this.paused = false;
      this.redrawNeeded = true;
      this.quitting = false;
      this.shipSunk = false;
      this.opponentCarrierCount = 1;
      this.opponentBattleshipCount = 1;
      this.opponentCruiserCount = 2;
      this.opponentDestroyerCount = 4;
      this.playerCarrierCount = 1;
      this.playerBattleshipCount = 1;
      this.playerCruiserCount = 2;
      this.playerDestroyerCount = 4;
      this.animationState = 0;
      this.animationKind = 0;
      this.lastTargetRow = -1;
      this.lastTargetCol = -1;
      this.animationFrame = 0;
      this.gameResult = -1;
      this.initBoards();
      this.playerLabelLength = 5;
      this.opponentLabelLength = 5;
      // Against the computer, fixed character codes fill the first eight slots of the opponent
      // name.
      if(this.midlet.gameMode == 0) {
         this.midlet.opponentName[0] = 67;
         this.midlet.opponentName[1] = 79;
         this.midlet.opponentName[2] = 77;
         this.midlet.opponentName[3] = 80;
         this.midlet.opponentName[4] = 85;
         this.midlet.opponentName[5] = 84;
         this.midlet.opponentName[6] = 69;
         this.midlet.opponentName[7] = 82;
      }

      // Copies the eight name slots into the labels and counts those that are not spaces (code
      // 32). The drawn label covers the whole name only when the name's spaces come after its
      // letters.
      for(int index = 0; index < 8; ++index) {
         if(this.midlet.playerName[index] != 32) {
            ++this.playerLabelLength;
         }

         if(this.midlet.opponentName[index] != 32) {
            ++this.opponentLabelLength;
         }

         this.playerLabel[5 + index] = this.midlet.playerName[index];
         this.opponentLabel[5 + index] = this.midlet.opponentName[index];
         this.waitingLabel[8 + index] = this.midlet.opponentName[index];
      }

      this.placeOpponentShips();
      this.prepareNextShip();
   }

   /**
    * Fills both grids with new empty cells and both fleets with blank ship records, and puts the
    * canvas into placement with no ship placed.
    */
   private void initBoards() {
      this.placingShips = true;
      this.shipsPlaced = 0;

      int row;
      int col;
      for(row = 0; row < this.boardRows; ++row) {
         for(col = 0; col < this.boardCols; ++col) {
            this.playerBoard[row][col] = new Cell(0, 0);
            this.opponentBoard[row][col] = new Cell(0, 0);
         }
      }

      for(row = 0; row < this.shipCount; ++row) {
         this.playerShips[row] = new Ship(0, row, 0, 0, 0);
         this.opponentShips[row] = new Ship(0, row, 0, 0, 0);
      }

   }

   /**
    * Gives the ship at index shipsPlaced its length and full hitsLeft, and puts the cursor at the
    * top-left corner, vertical. Index 0 is the carrier, 1 the battleship, 2 and 3 the cruisers and
    * 4 to 7 the destroyers.
    */
   private void prepareNextShip() {
      this.cursorRow = 0;
      this.cursorCol = 0;
      this.orientation = 0;
      switch(this.shipsPlaced) {
      case 0:
         this.shipLength = this.carrierLength;
         this.playerShips[this.shipsPlaced].length = this.shipLength;
         this.playerShips[this.shipsPlaced].hitsLeft = this.shipLength;
         break;
      case 1:
         this.shipLength = this.battleshipLength;
         this.playerShips[this.shipsPlaced].length = this.shipLength;
         this.playerShips[this.shipsPlaced].hitsLeft = this.shipLength;
         break;
      case 2:
      case 3:
         this.shipLength = this.cruiserLength;
         this.playerShips[this.shipsPlaced].length = this.shipLength;
         this.playerShips[this.shipsPlaced].hitsLeft = this.shipLength;
         break;
      case 4:
      case 5:
      case 6:
      case 7:
         this.shipLength = this.destroyerLength;
         this.playerShips[this.shipsPlaced].length = this.shipLength;
         this.playerShips[this.shipsPlaced].hitsLeft = this.shipLength;
      }

      this.redrawNeeded = true;
   }

   /**
    * Takes back the ship placed last. The cursor, direction and length return to where that ship
    * lay, its cells are emptied and shipsPlaced drops by one, so that record becomes the ship
    * under the cursor again. Both callers check shipsPlaced > 0 first.
    */
   private void removeLastShip() {
      this.cursorRow = this.playerShips[this.shipsPlaced - 1].row;
      this.cursorCol = this.playerShips[this.shipsPlaced - 1].col;
      this.orientation = this.playerShips[this.shipsPlaced - 1].orientation;
      this.shipLength = this.playerShips[this.shipsPlaced - 1].length;
      int offset;
      if(this.orientation == 1) {
         for(offset = 0; offset < this.shipLength; ++offset) {
            // Clearing both fields keeps the rule that an empty cell has shipLength 0; shipIndex 0
            // alone could not mark a cell empty, because it is also ship 0's index.
            if(this.cursorCol + offset < this.boardCols) {
               this.playerBoard[this.cursorRow][this.cursorCol + offset].shipLength = 0;
               this.playerBoard[this.cursorRow][this.cursorCol + offset].shipIndex = 0;
            }
         }
      } else {
         for(offset = 0; offset < this.shipLength; ++offset) {
            if(this.cursorRow + offset < this.boardRows) {
               this.playerBoard[this.cursorRow + offset][this.cursorCol].shipLength = 0;
               this.playerBoard[this.cursorRow + offset][this.cursorCol].shipIndex = 0;
            }
         }
      }

      --this.shipsPlaced;
      this.redrawNeeded = true;
   }

   /**
    * Sets the lengths of all eight opponent records, but chooses positions only against the
    * computer. In a networked game the peer's layout stays unknown here, and the opponent board
    * holds only shot results.
    */
   private void placeOpponentShips() {
      for(int shipIndex = 0; shipIndex < this.shipCount; ++shipIndex) {
         switch(shipIndex) {
         case 0:
            this.shipLength = this.carrierLength;
            this.opponentShips[shipIndex].length = this.shipLength;
            this.opponentShips[shipIndex].hitsLeft = this.shipLength;
            break;
         case 1:
            this.shipLength = this.battleshipLength;
            this.opponentShips[shipIndex].length = this.shipLength;
            this.opponentShips[shipIndex].hitsLeft = this.shipLength;
            break;
         case 2:
         case 3:
            this.shipLength = this.cruiserLength;
            this.opponentShips[shipIndex].length = this.shipLength;
            this.opponentShips[shipIndex].hitsLeft = this.shipLength;
            break;
         case 4:
         case 5:
         case 6:
         case 7:
            this.shipLength = this.destroyerLength;
            this.opponentShips[shipIndex].length = this.shipLength;
            this.opponentShips[shipIndex].hitsLeft = this.shipLength;
         }

         if(this.midlet.gameMode == 0) {
            // number of start positions along the ship's direction
            int span = this.boardRows - this.shipLength + 1;

            // Draws a random direction and start until the ship and its one-cell margin touch no
            // other ship. Math.abs of the remainder gives 0 to n-1. For the carrier span is 10 - 5
            // + 1 = 6, so its start along its length is 0 to 5 and it ends inside the grid.
            do {
               this.orientation = Math.abs(this.random.nextInt() % 2);
               if(this.orientation == 1) {
                  this.cursorRow = Math.abs(this.random.nextInt() % this.boardRows);
                  this.cursorCol = Math.abs(this.random.nextInt() % span);
               } else {
                  this.cursorRow = Math.abs(this.random.nextInt() % span);
                  this.cursorCol = Math.abs(this.random.nextInt() % this.boardCols);
               }

               this.overlapFound = false;
               this.checkOpponentPlacementOverlap();
            } while(this.overlapFound == true);

            // Records the position and stamps length and index into every covered cell, the same
            // way the player's FIRE does.
            this.opponentShips[shipIndex].orientation = this.orientation;
            this.opponentShips[shipIndex].row = this.cursorRow;
            this.opponentShips[shipIndex].col = this.cursorCol;
            int offset;
            if(this.orientation == 1) {
               for(offset = 0; offset < this.shipLength; ++offset) {
                  if(this.cursorCol + offset < this.boardCols) {
                     this.opponentBoard[this.cursorRow][this.cursorCol + offset].shipLength = this.shipLength;
                     this.opponentBoard[this.cursorRow][this.cursorCol + offset].shipIndex = shipIndex;
                  }
               }
            } else {
               for(offset = 0; offset < this.shipLength; ++offset) {
                  if(this.cursorRow + offset < this.boardRows) {
                     this.opponentBoard[this.cursorRow + offset][this.cursorCol].shipLength = this.shipLength;
                     this.opponentBoard[this.cursorRow + offset][this.cursorCol].shipIndex = shipIndex;
                  }
               }
            }
         }
      }

   }

   /**
    * Sprite sheets are drawn by clipping to one frame and shifting the whole image left by frame
    * number times frame width. Anchor 20 is TOP | LEFT, 24 is TOP | RIGHT and 33 is BOTTOM |
    * HCENTER.
    */
   protected final void paint(Graphics graphics) {
      // Board screen, drawn in layers: background, opponent name, player-board water markers,
      // ships, opponent-board markers and cursor, player-board fire markers, counters and banners.
      // Each later layer covers the earlier ones.
      if(this.screenState == 0) {
         this.redrawShips = true;
         // The background's area is cleared first. The caller's clip is then saved so it can be
         // restored after the per-sprite clipping below.
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight());
         this.savedClipX = graphics.getClipX();
         this.savedClipY = graphics.getClipY();
         this.savedClipWidth = graphics.getClipWidth();
         this.savedClipHeight = graphics.getClipHeight();
         graphics.setClip(0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight());
         graphics.drawImage(this.backgroundImage, 0, 0, 20);

         int col;
         int offsetX;
         int offsetY;
         int index;
         // opponent name drawn from the font sheet, letters A-M in the top row and N-Z in the bottom row
         for(index = 0; index < 8; ++index) {
            // Codes below 65 are skipped. A code more than 12 past 65 is lowered by 13 and drawn
            // from the sheet's second row; 81 gives 16, so glyph 3 of row two. Glyphs are one
            // thirteenth of the sheet wide and sit 9 px apart, starting at 55% of the background
            // width.
            if(this.midlet.opponentName[index] - 65 >= 0) {
               boolean secondRow;
               int letter;
               if(this.midlet.opponentName[index] - 65 > 12) {
                  secondRow = true;
                  letter = this.midlet.opponentName[index] - 13;
               } else {
                  secondRow = false;
                  letter = this.midlet.opponentName[index];
               }

               int glyph = letter - 65;
               graphics.setClip(this.backgroundImage.getWidth() * 55 / 100 + index * 9, 0, this.fontSheet.getWidth() / 13, this.fontSheet.getHeight() / 2);
               graphics.drawImage(this.fontSheet, this.backgroundImage.getWidth() * 55 / 100 + index * 9 - glyph * (this.fontSheet.getWidth() / 13), secondRow?-this.fontSheet.getHeight() / 2:0, 20);
            }
         }

         // Water markers on the player board come before the ships so the ships cover them. The
         // skipped cell is the one whose water animation, state 4, is running.
         if(this.gameStarted) {
            for(index = 0; index < this.boardRows; ++index) {
               for(col = 0; col < this.boardCols; ++col) {
                  if((index != this.lastTargetRow || col != this.lastTargetCol || this.animationState != 4) && this.playerBoard[index][col].shotState > 0) {
                     if(this.playerBoard[index][col].shotState == 2) {
                        this.spriteWidth = this.waterMarkerImage.getWidth() / 6;
                        this.spriteHeight = this.waterMarkerImage.getHeight();
                        // Isometric placement: each column step adds 8 in x, each row step
                        // subtracts 8 in x, both add 4 in y, and the sum is scaled by 3/2. At row
                        // 5, col 1 offsetX is 0. At row 5, col 2 it is 8 * 3/2 = 12, and offsetY
                        // grows by 4 * 3/2 = 6.
                        offsetX = (col - 1) * 8 - (index - 1 - 4) * 8;
                        offsetX = offsetX * 3 / 2;
                        offsetY = (index - 1 - 4) * 4 + (col - 1) * 4;
                        offsetY += this.carrierSprite.getHeight() - this.spriteHeight;
                        offsetY = offsetY * 3 / 2 + 2;
                        graphics.setClip(this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX, this.playerBoardY + this.carrierSprite.getHeight() + offsetY, this.spriteWidth, this.spriteHeight);
                        // A settled marker uses a fixed shift into the sheet, where the animated
                        // copy below shifts by animationFrame frame widths.
                        graphics.drawImage(this.waterMarkerImage, -110 + this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX, this.playerBoardY + this.carrierSprite.getHeight() + offsetY, 20);
                     }
                  }
               }
            }

            // Animated water marker for the opponent's latest miss; run() advances animationFrame
            // from 0 to 6.
            if(this.animationState == 4) {
               this.spriteWidth = this.waterMarkerImage.getWidth() / 6;
               this.spriteHeight = this.waterMarkerImage.getHeight();
               offsetX = (this.lastTargetCol - 1) * 8 - (this.lastTargetRow - 1 - 4) * 8;
               offsetX = offsetX * 3 / 2;
               offsetY = (this.lastTargetRow - 1 - 4) * 4 + (this.lastTargetCol - 1) * 4;
               offsetY += this.carrierSprite.getHeight() - this.spriteHeight;
               offsetY = offsetY * 3 / 2 + 2;
               graphics.setClip(this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX, this.playerBoardY + this.carrierSprite.getHeight() + offsetY, this.spriteWidth, this.spriteHeight);
               graphics.drawImage(this.waterMarkerImage, -this.animationFrame * this.waterMarkerImage.getWidth() / 6 + this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX, this.playerBoardY + this.carrierSprite.getHeight() + offsetY, 20);
            }
         }

         // paint sets redrawShips at the top of this screen, so the placed ships are redrawn on
         // every frame.
         if(this.redrawShips) {
            // Each ship comes from a two-frame sheet. Orientation 0 shows the left half.
            // Orientation 1 shifts the image left by one frame width to show the right half and
            // also subtracts spriteOffsetX/Y. A hitsLeft of 0 swaps in the sunk sprite.
            for(index = 0; index < this.shipsPlaced; ++index) {
               // Nudge for horizontal ships. A cruiser gets 20 + 5 - 3 = 22 in x, and then 22 - 3
               // = 19 in its case below.
               this.spriteOffsetX = this.spriteBaseX + 5 - this.playerShips[index].length;
               this.spriteOffsetY = this.spriteBaseY + 5 - this.playerShips[index].length;
               switch(this.playerShips[index].length) {
               case 2:
                  this.spriteOffsetX -= 8;
                  this.spriteOffsetY -= 3;
                  this.spriteWidth = this.destroyerSprite.getWidth() / 2 * this.widthScale;
                  this.spriteHeight = this.destroyerSprite.getHeight() * this.heightScale;
                  // Uses the same isometric steps as the markers, with the row lowered by
                  // carrierLength - length (3 for a destroyer). Horizontal ships also add two
                  // thirds of the frame width, less 2 px for each cell they fall short of the
                  // carrier.
                  offsetX = (this.playerShips[index].col - 0) * 8 - (this.playerShips[index].row - (this.carrierLength - this.playerShips[index].length) - 0) * 8 + this.playerShips[index].orientation * (this.spriteWidth * 2 / 3 - (this.carrierLength - this.playerShips[index].length) * 2);
                  offsetX = offsetX * 3 / 2;
                  offsetY = (this.playerShips[index].row - 2 - (this.carrierLength - this.playerShips[index].length) - 0) * 4 + this.playerShips[index].col * 4;
                  offsetY += this.carrierSprite.getHeight() - this.spriteHeight;
                  offsetY = offsetY * 3 / 2;
                  offsetY += 2;
                  if(this.playerShips[index].hitsLeft > 0) {
                     graphics.setClip(this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX - this.playerShips[index].orientation * this.spriteOffsetX, this.playerBoardY + this.selectedCarrierSprite.getHeight() + offsetY - this.playerShips[index].orientation * this.spriteOffsetY, this.spriteWidth, this.spriteHeight);
                     graphics.drawImage(this.destroyerSprite, this.playerShips[index].orientation * -this.spriteWidth + this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX - this.playerShips[index].orientation * this.spriteOffsetX, this.playerBoardY + this.carrierSprite.getHeight() + offsetY - this.playerShips[index].orientation * this.spriteOffsetY, 20);
                  } else {
                     graphics.setClip(this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX - this.playerShips[index].orientation * this.spriteOffsetX, this.playerBoardY + this.selectedCarrierSprite.getHeight() + offsetY - this.playerShips[index].orientation * this.spriteOffsetY, this.spriteWidth, this.spriteHeight);
                     graphics.drawImage(this.sunkDestroyerSprite, this.playerShips[index].orientation * -this.spriteWidth + this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX - this.playerShips[index].orientation * this.spriteOffsetX, this.playerBoardY + this.carrierSprite.getHeight() + offsetY - this.playerShips[index].orientation * this.spriteOffsetY, 20);
                  }
                  break;
               case 3:
                  this.spriteOffsetX -= 3;
                  --this.spriteOffsetY;
                  this.spriteWidth = this.cruiserSprite.getWidth() / 2 * this.widthScale;
                  this.spriteHeight = this.cruiserSprite.getHeight() * this.heightScale;
                  offsetX = (this.playerShips[index].col - 0) * 8 - (this.playerShips[index].row - (this.carrierLength - this.playerShips[index].length) - 0) * 8 + this.playerShips[index].orientation * (this.spriteWidth * 2 / 3 - (this.carrierLength - this.playerShips[index].length) * 2);
                  offsetX = offsetX * 3 / 2;
                  offsetY = (this.playerShips[index].row - 1 - (this.carrierLength - this.playerShips[index].length) - 0) * 4 + this.playerShips[index].col * 4;
                  offsetY += this.carrierSprite.getHeight() - this.spriteHeight;
                  offsetY = offsetY * 3 / 2;
                  if(this.playerShips[index].hitsLeft > 0) {
                     graphics.setClip(this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX - this.playerShips[index].orientation * this.spriteOffsetX, this.playerBoardY + this.selectedCarrierSprite.getHeight() + offsetY - this.playerShips[index].orientation * this.spriteOffsetY, this.spriteWidth, this.spriteHeight);
                     graphics.drawImage(this.cruiserSprite, this.playerShips[index].orientation * -this.spriteWidth + this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX - this.playerShips[index].orientation * this.spriteOffsetX, this.playerBoardY + this.carrierSprite.getHeight() + offsetY - this.playerShips[index].orientation * this.spriteOffsetY, 20);
                  } else {
                     graphics.setClip(this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX - this.playerShips[index].orientation * this.spriteOffsetX, this.playerBoardY + this.selectedCarrierSprite.getHeight() + offsetY - this.playerShips[index].orientation * this.spriteOffsetY, this.spriteWidth, this.spriteHeight);
                     graphics.drawImage(this.sunkCruiserSprite, this.playerShips[index].orientation * -this.spriteWidth + this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX - this.playerShips[index].orientation * this.spriteOffsetX, this.playerBoardY + this.carrierSprite.getHeight() + offsetY - this.playerShips[index].orientation * this.spriteOffsetY, 20);
                  }
                  break;
               case 4:
                  this.spriteOffsetX += 0;
                  --this.spriteOffsetY;
                  this.spriteWidth = this.battleshipSprite.getWidth() / 2 * this.widthScale;
                  this.spriteHeight = this.battleshipSprite.getHeight() * this.heightScale;
                  offsetX = this.playerShips[index].col * 8 - (this.playerShips[index].row - (this.carrierLength - this.playerShips[index].length) - 0) * 8 + this.playerShips[index].orientation * (this.spriteWidth * 2 / 3 - (this.carrierLength - this.playerShips[index].length) * 2);
                  offsetX = offsetX * 3 / 2;
                  offsetY = (this.playerShips[index].row - 0 - (this.carrierLength - this.playerShips[index].length) - 0) * 4 + this.playerShips[index].col * 4;
                  offsetY += this.carrierSprite.getHeight() - this.spriteHeight;
                  offsetY = offsetY * 3 / 2;
                  offsetY += -2;
                  if(this.playerShips[index].hitsLeft > 0) {
                     graphics.setClip(this.playerBoardX + this.selectedCarrierSprite.getWidth() / 2 + offsetX - this.playerShips[index].orientation * this.spriteOffsetX, this.playerBoardY + this.carrierSprite.getHeight() + offsetY - this.playerShips[index].orientation * this.spriteOffsetY, this.spriteWidth, this.spriteHeight);
                     graphics.drawImage(this.battleshipSprite, this.playerShips[index].orientation * -this.spriteWidth + this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX - this.playerShips[index].orientation * this.spriteOffsetX, this.playerBoardY + this.carrierSprite.getHeight() + offsetY - this.playerShips[index].orientation * this.spriteOffsetY, 20);
                  } else {
                     graphics.setClip(this.playerBoardX + this.selectedCarrierSprite.getWidth() / 2 + offsetX - this.playerShips[index].orientation * this.spriteOffsetX, this.playerBoardY + this.carrierSprite.getHeight() + offsetY - this.playerShips[index].orientation * this.spriteOffsetY, this.spriteWidth, this.spriteHeight);
                     graphics.drawImage(this.sunkBattleshipSprite, this.playerShips[index].orientation * -this.spriteWidth + this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX - this.playerShips[index].orientation * this.spriteOffsetX, this.playerBoardY + this.carrierSprite.getHeight() + offsetY - this.playerShips[index].orientation * this.spriteOffsetY, 20);
                  }
                  break;
               case 5:
                  this.spriteOffsetX += 2;
                  this.spriteOffsetY -= 2;
                  this.spriteWidth = this.carrierSprite.getWidth() / 2 * this.widthScale;
                  this.spriteHeight = this.carrierSprite.getHeight() * this.heightScale;
                  // The carrier needs no length correction, and its clip origin uses its own frame
                  // size instead of half the carrier sheet width.
                  offsetX = this.playerShips[index].col * 8 - (this.playerShips[index].row - 0) * 8 + this.playerShips[index].orientation * (this.spriteWidth * 2 / 3 + 0);
                  offsetX = offsetX * 3 / 2;
                  offsetY = this.playerShips[index].row - 0;
                  offsetY = offsetY * 4 + this.playerShips[index].col * 4;
                  offsetY = offsetY * 3 / 2;
                  if(this.playerShips[index].hitsLeft > 0) {
                     graphics.setClip(this.playerBoardX + this.spriteWidth + offsetX - this.playerShips[index].orientation * this.spriteOffsetX, this.playerBoardY + this.spriteHeight + offsetY - this.playerShips[index].orientation * this.spriteOffsetY, this.spriteWidth, this.spriteHeight);
                     graphics.drawImage(this.carrierSprite, this.playerShips[index].orientation * -this.spriteWidth + this.playerBoardX + this.spriteWidth + offsetX - this.playerShips[index].orientation * this.spriteOffsetX, this.playerBoardY + this.spriteHeight + offsetY - this.playerShips[index].orientation * this.spriteOffsetY, 20);
                  } else {
                     graphics.setClip(this.playerBoardX + this.spriteWidth + offsetX - this.playerShips[index].orientation * this.spriteOffsetX, this.playerBoardY + this.spriteHeight + offsetY - this.playerShips[index].orientation * this.spriteOffsetY, this.spriteWidth, this.spriteHeight);
                     graphics.drawImage(this.sunkCarrierSprite, this.playerShips[index].orientation * -this.spriteWidth + this.playerBoardX + this.spriteWidth + offsetX - this.playerShips[index].orientation * this.spriteOffsetX, this.playerBoardY + this.spriteHeight + offsetY - this.playerShips[index].orientation * this.spriteOffsetY, 20);
                  }
               }
            }

            // the ship currently being placed
            if(this.shipsPlaced < this.shipCount) {
               // Same layout as the placed ships, but it draws the highlighted sheets at the
               // cursor position instead of from a ship record.
               this.spriteOffsetX = this.spriteBaseX + 5 - this.shipLength;
               this.spriteOffsetY = this.spriteBaseY + 5 - this.shipLength;
               switch(this.shipLength) {
               case 2:
                  this.spriteOffsetX -= 8;
                  this.spriteOffsetY -= 3;
                  this.spriteWidth = this.selectedDestroyerSprite.getWidth() / 2 * this.widthScale;
                  this.spriteHeight = this.selectedDestroyerSprite.getHeight() * this.heightScale;
                  offsetX = this.cursorCol * 8 - 0 - (this.cursorRow - (this.carrierLength - this.shipLength) - 0) * 8 + this.orientation * (this.spriteWidth * 2 / 3 - (this.carrierLength - this.shipLength) * 2);
                  offsetX = offsetX * 3 / 2;
                  offsetY = (this.cursorRow - 2 - (this.carrierLength - this.shipLength) - 0) * 4 + this.cursorCol * 4;
                  offsetY += this.selectedCarrierSprite.getHeight() - this.spriteHeight;
                  offsetY = offsetY * 3 / 2;
                  offsetY += 2;
                  graphics.setClip(this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX - this.orientation * this.spriteOffsetX, this.playerBoardY + this.selectedCarrierSprite.getHeight() + offsetY - this.orientation * this.spriteOffsetY, this.spriteWidth, this.spriteHeight);
                  graphics.drawImage(this.selectedDestroyerSprite, this.orientation * -this.spriteWidth + this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX - this.orientation * this.spriteOffsetX, this.playerBoardY + this.selectedCarrierSprite.getHeight() + offsetY - this.orientation * this.spriteOffsetY, 20);
                  break;
               case 3:
                  this.spriteOffsetX -= 3;
                  --this.spriteOffsetY;
                  this.spriteWidth = this.selectedCruiserSprite.getWidth() / 2 * this.widthScale;
                  this.spriteHeight = this.selectedCruiserSprite.getHeight() * this.heightScale;
                  offsetX = (this.cursorCol - 0) * 8 - (this.cursorRow - (this.carrierLength - this.shipLength) - 0) * 8 + this.orientation * (this.spriteWidth * 2 / 3 - (this.carrierLength - this.shipLength) * 2);
                  offsetX = offsetX * 3 / 2;
                  offsetY = (this.cursorRow - 1 - (this.carrierLength - this.shipLength) - 0) * 4 + this.cursorCol * 4;
                  offsetY += this.selectedCarrierSprite.getHeight() - this.spriteHeight;
                  offsetY = offsetY * 3 / 2;
                  graphics.setClip(this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX - this.orientation * this.spriteOffsetX, this.playerBoardY + this.selectedCarrierSprite.getHeight() + offsetY - this.orientation * this.spriteOffsetY, this.spriteWidth, this.spriteHeight);
                  graphics.drawImage(this.selectedCruiserSprite, this.orientation * -this.spriteWidth + this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX - this.orientation * this.spriteOffsetX, this.playerBoardY + this.selectedCarrierSprite.getHeight() + offsetY - this.orientation * this.spriteOffsetY, 20);
                  break;
               case 4:
                  this.spriteOffsetX += 0;
                  --this.spriteOffsetY;
                  this.spriteWidth = this.selectedBattleshipSprite.getWidth() / 2 * this.widthScale;
                  this.spriteHeight = this.selectedBattleshipSprite.getHeight() * this.heightScale;
                  offsetX = this.cursorCol * 8 - (this.cursorRow - (this.carrierLength - this.shipLength) - 0) * 8 + this.orientation * (this.spriteWidth * 2 / 3 - (this.carrierLength - this.shipLength) * 2);
                  offsetX = offsetX * 3 / 2;
                  offsetY = (this.cursorRow - 0 - (this.carrierLength - this.shipLength) - 0) * 4 + this.cursorCol * 4;
                  offsetY += this.selectedCarrierSprite.getHeight() - this.spriteHeight;
                  offsetY = offsetY * 3 / 2;
                  offsetY += -2;
                  graphics.setClip(this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX - this.orientation * this.spriteOffsetX, this.playerBoardY + this.selectedCarrierSprite.getHeight() + offsetY - this.orientation * this.spriteOffsetY, this.spriteWidth, this.spriteHeight);
                  graphics.drawImage(this.selectedBattleshipSprite, this.orientation * -this.spriteWidth + this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX - this.orientation * this.spriteOffsetX, this.playerBoardY + this.selectedCarrierSprite.getHeight() + offsetY - this.orientation * this.spriteOffsetY, 20);
                  break;
               case 5:
                  this.spriteOffsetX += 2;
                  this.spriteOffsetY -= 2;
                  this.spriteWidth = this.selectedCarrierSprite.getWidth() / 2 * this.widthScale;
                  this.spriteHeight = this.selectedCarrierSprite.getHeight() * this.heightScale;
                  offsetX = this.cursorCol * 8 - (this.cursorRow - 0) * 8 + this.orientation * (this.spriteWidth * 2 / 3 + 0);
                  offsetX = offsetX * 3 / 2;
                  offsetY = this.cursorRow - 0;
                  offsetY = offsetY * 4 + this.cursorCol * 4;
                  offsetY = offsetY * 3 / 2;
                  graphics.setClip(this.playerBoardX + this.spriteWidth + offsetX - this.orientation * this.spriteOffsetX, this.playerBoardY + this.spriteHeight + offsetY - this.orientation * this.spriteOffsetY, this.spriteWidth, this.spriteHeight);
                  graphics.drawImage(this.selectedCarrierSprite, this.orientation * -this.spriteWidth + this.playerBoardX + this.spriteWidth + offsetX - this.orientation * this.spriteOffsetX, this.playerBoardY + this.spriteHeight + offsetY - this.orientation * this.spriteOffsetY, 20);
               }
            }
         }

         // The opponent board is a plain grid in which row sets x and col sets y. Each cell is one
         // pixel narrower and shorter than the cursor image, so neighbours share an edge; with a
         // 15 px cursor, row 3 sits 42 px right of opponentBoardX. Settled markers are the fire or
         // water sheet shifted by four cursor widths.
         if(this.gameStarted) {
            for(index = 0; index < this.boardRows; ++index) {
               for(col = 0; col < this.boardCols; ++col) {
                  if((index != this.lastTargetRow || col != this.lastTargetCol || this.animationState != 1 && this.animationState != 2) && this.opponentBoard[index][col].shotState > 0) {
                     graphics.setClip(this.opponentBoardX + index * (this.cursorImage.getWidth() - 1), this.opponentBoardY + col * (this.cursorImage.getHeight() - 1), this.cursorImage.getWidth(), this.cursorImage.getHeight());
                     if(this.opponentBoard[index][col].shotState == 1) {
                        graphics.drawImage(this.fireCursorImage, -4 * this.cursorImage.getWidth() + this.opponentBoardX + index * (this.cursorImage.getWidth() - 1), this.opponentBoardY + col * (this.cursorImage.getHeight() - 1), 20);
                     } else {
                        graphics.drawImage(this.waterCursorImage, -4 * this.cursorImage.getWidth() + this.opponentBoardX + index * (this.cursorImage.getWidth() - 1), this.opponentBoardY + col * (this.cursorImage.getHeight() - 1), 20);
                     }
                  }
               }
            }

            // Animated marker for the player's latest shot, stepped by run() through frames 0 to
            // 5.
            if(this.animationState == 1) {
               graphics.setClip(this.opponentBoardX + this.lastTargetRow * (this.cursorImage.getWidth() - 1), this.opponentBoardY + this.lastTargetCol * (this.cursorImage.getHeight() - 1), this.cursorImage.getWidth(), this.cursorImage.getHeight());
               graphics.drawImage(this.fireCursorImage, -this.animationFrame * this.cursorImage.getWidth() + this.opponentBoardX + this.lastTargetRow * (this.cursorImage.getWidth() - 1), this.opponentBoardY + this.lastTargetCol * (this.cursorImage.getHeight() - 1), 20);
            }

            if(this.animationState == 2) {
               graphics.setClip(this.opponentBoardX + this.lastTargetRow * (this.cursorImage.getWidth() - 1), this.opponentBoardY + this.lastTargetCol * (this.cursorImage.getHeight() - 1), this.cursorImage.getWidth(), this.cursorImage.getHeight());
               graphics.drawImage(this.waterCursorImage, -this.animationFrame * this.cursorImage.getWidth() + this.opponentBoardX + this.lastTargetRow * (this.cursorImage.getWidth() - 1), this.opponentBoardY + this.lastTargetCol * (this.cursorImage.getHeight() - 1), 20);
            }

            // The aiming cursor is hidden while the player's shot animates.
            if(this.animationState != 1 && this.animationState != 2) {
               graphics.setClip(this.opponentBoardX + this.targetRow * (this.cursorImage.getWidth() - 1), this.opponentBoardY + this.targetCol * (this.cursorImage.getHeight() - 1), this.cursorImage.getWidth(), this.cursorImage.getHeight());
               graphics.drawImage(this.cursorImage, this.opponentBoardX + this.targetRow * (this.cursorImage.getWidth() - 1), this.opponentBoardY + this.targetCol * (this.cursorImage.getHeight() - 1), 20);
            }

            // Fire markers on the player board come last so they cover the ship sprites. Their
            // sheet has seven frames, and they use the same projection with their own pixel
            // nudges.
            for(index = 0; index < this.boardRows; ++index) {
               for(col = 0; col < this.boardCols; ++col) {
                  if((index != this.lastTargetRow || col != this.lastTargetCol || this.animationState != 3) && this.playerBoard[index][col].shotState > 0) {
                     if(this.playerBoard[index][col].shotState == 1) {
                        this.spriteWidth = this.fireMarkerImage.getWidth() / 7;
                        this.spriteHeight = this.fireMarkerImage.getHeight();
                        offsetX = (col - 0) * 8 - (index - 0 - 4) * 8;
                        offsetX = offsetX * 3 / 2;
                        offsetX += 4;
                        offsetY = (index - 0 - 5) * 4 + (col - 0) * 4;
                        offsetY += this.carrierSprite.getHeight() - this.spriteHeight;
                        offsetY = offsetY * 3 / 2;
                        offsetY += -9;
                        graphics.setClip(this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX, this.playerBoardY + this.carrierSprite.getHeight() + offsetY, this.spriteWidth, this.spriteHeight);
                        graphics.drawImage(this.fireMarkerImage, -54 + this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX, this.playerBoardY + this.carrierSprite.getHeight() + offsetY, 20);
                     }
                  }
               }
            }

            if(this.animationState == 3) {
               this.spriteWidth = this.fireMarkerImage.getWidth() / 7;
               this.spriteHeight = this.fireMarkerImage.getHeight();
               offsetX = (this.lastTargetCol - 0) * 8 - (this.lastTargetRow - 0 - 4) * 8;
               offsetX = offsetX * 3 / 2;
               offsetX += 4;
               offsetY = (this.lastTargetRow - 0 - 5) * 4 + (this.lastTargetCol - 0) * 4;
               offsetY += this.carrierSprite.getHeight() - this.spriteHeight;
               offsetY = offsetY * 3 / 2;
               offsetY += -9;
               graphics.setClip(this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX, this.playerBoardY + this.carrierSprite.getHeight() + offsetY, this.spriteWidth, this.spriteHeight);
               graphics.drawImage(this.fireMarkerImage, -this.animationFrame * this.fireMarkerImage.getWidth() / 7 + this.playerBoardX + this.carrierSprite.getWidth() / 2 + offsetX, this.playerBoardY + this.carrierSprite.getHeight() + offsetY, 20);
            }
         }

         // The caller's clip is restored before the text, which is drawn without sprite clipping.
         graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
         if(this.gameStarted) {
            // Opponent ships still afloat per type, right-aligned (anchor 24) 5 px left of the
            // centre line at 23 px steps: carrier, battleship, cruiser, destroyer.
            this.savedColor = graphics.getColor();
            this.savedFont = graphics.getFont();
            // drawMessage uses the same font in the large size.
            this.currentFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            graphics.setFont(this.currentFont);
            graphics.setColor(255, 255, 255);
            graphics.drawString("" + this.opponentCarrierCount, this.backgroundImage.getWidth() / 2 - 5, 25, 24);
            graphics.drawString("" + this.opponentBattleshipCount, this.backgroundImage.getWidth() / 2 - 5, 48, 24);
            graphics.drawString("" + this.opponentCruiserCount, this.backgroundImage.getWidth() / 2 - 5, 71, 24);
            graphics.drawString("" + this.opponentDestroyerCount, this.backgroundImage.getWidth() / 2 - 5, 94, 24);
            graphics.setColor(this.savedColor);
            graphics.setFont(this.savedFont);
         }

         // Turn banners show only between animations, because run() sets animationKind while an
         // animation plays.
         if(this.playerTurn && this.animationKind == 0) {
            this.drawMessage(graphics, 0);
         }

         if(this.opponentTurn && this.animationKind == 0) {
            this.drawMessage(graphics, 1);
         }

         // The waiting banner needs a started, unfinished networked game in which the opponent is
         // not on turn and the midlet's hosting flag is clear.
         if(this.gameStarted && !this.midlet.gameOver && !this.opponentTurn && !this.midlet.hosting && this.midlet.gameMode == 1) {
            this.drawMessage(graphics, 2);
         }

         // Shown for one paint only; run() repaints after 500 ms to remove it.
         if(this.placementBlocked) {
            this.drawMessage(graphics, 3);
            this.placementBlocked = false;
         }

         // gameResult 0 means every opponent ship sank, so the win text is shown; any other value
         // shows the loss text.
         if(this.midlet.gameOver) {
            if(this.gameResult == 0) {
               this.drawMessage(graphics, 4);
            } else {
               this.drawMessage(graphics, 5);
            }
         }
      } else if(this.screenState == 1) {
         // Start screen, shown once placement completes: the image with the player's name centred
         // near its bottom, drawn from the font sheet.
         graphics.drawImage(this.startScreen, 0, 0, 20);
         this.savedClipX = graphics.getClipX();
         this.savedClipY = graphics.getClipY();
         this.savedClipWidth = graphics.getClipWidth();
         this.savedClipHeight = graphics.getClipHeight();
         int letterCount = 0;

         int index;
         // Negative codes mark unused slots. They are not counted, so they take no room in the
         // centring.
         for(index = 0; index < 8; ++index) {
            if(this.midlet.playerNameCodes[index] >= 0) {
               ++letterCount;
            }
         }

         // centred text drawn from the font sheet, values above 12 come from the bottom row
         for(index = 0; index < 8; ++index) {
            if(this.midlet.playerNameCodes[index] >= 0) {
               boolean secondRow;
               int glyph;
               if(this.midlet.playerNameCodes[index] > 12) {
                  secondRow = true;
                  glyph = this.midlet.playerNameCodes[index] - 13;
               } else {
                  secondRow = false;
                  glyph = this.midlet.playerNameCodes[index];
               }

               // Centres the letters in 12 px slots. With 4 letters, -(4 + 1) / 2 is -2, so
               // indices 0 to 3 take slots -2 to 1, from 24 px left of centre to 12 px right of
               // it. Codes here index the sheet directly instead of being offset from 65.
               int slot = -(letterCount + 1) / 2 + index;
               graphics.setClip(this.startScreen.getWidth() * 1 / 2 + slot * 12, this.startScreen.getHeight() * 9 / 10 - 15, this.fontSheet.getWidth() / 13, this.fontSheet.getHeight() / 2);
               graphics.drawImage(this.fontSheet, this.startScreen.getWidth() * 1 / 2 + slot * 12 - glyph * (this.fontSheet.getWidth() / 13), (secondRow?-this.fontSheet.getHeight() / 2:0) + this.startScreen.getHeight() * 9 / 10 - 15, 20);
            }
         }

         graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
      } else {
         // States 2 to 5 are the sinking frames that run() steps through at 300 ms each after the
         // player sinks a ship.
         switch(this.screenState) {
         case 2:
            graphics.drawImage(this.sinkFrame1, 0, 0, 20);
            break;
         case 3:
            graphics.drawImage(this.sinkFrame2, 0, 0, 20);
            break;
         case 4:
            graphics.drawImage(this.sinkFrame3, 0, 0, 20);
            break;
         case 5:
            graphics.drawImage(this.sinkFrame4, 0, 0, 20);
         }
      }

      Runtime.getRuntime().gc();
   }

   /**
    * Draws a fixed text centred on a black band across the middle of the screen, one large font
    * height tall, in blue, then restores colour and font. Anchor 33 puts the text's bottom on the
    * band's lower edge, at half height plus half the font height. Ids 0 and 1 are the turn labels,
    * 2 is waiting, 3 a refused placement, 4 win, 5 loss, and 6 to 8 shot results.
    */
   private void drawMessage(Graphics graphics, int messageId) {
      this.savedColor = graphics.getColor();
      this.savedFont = graphics.getFont();
      this.currentFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
      graphics.setFont(this.currentFont);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, this.backgroundImage.getHeight() / 2 - this.currentFont.getHeight() / 2, this.backgroundImage.getWidth(), this.currentFont.getHeight());
      graphics.setColor(0, 0, 255);
      switch(messageId) {
      case 0:
         graphics.drawChars(this.playerLabel, 0, this.playerLabelLength, this.backgroundImage.getWidth() / 2, this.backgroundImage.getHeight() / 2 + this.currentFont.getHeight() / 2, 33);
         break;
      case 1:
         graphics.drawChars(this.opponentLabel, 0, this.opponentLabelLength, this.backgroundImage.getWidth() / 2, this.backgroundImage.getHeight() / 2 + this.currentFont.getHeight() / 2, 33);
         break;
      case 2:
         graphics.drawChars(this.waitingLabel, 0, this.opponentLabelLength + 3, this.backgroundImage.getWidth() / 2, this.backgroundImage.getHeight() / 2 + this.currentFont.getHeight() / 2, 33);
         break;
      case 3:
         graphics.drawChars(this.noSelectableText, 0, this.noSelectableText.length, this.backgroundImage.getWidth() / 2, this.backgroundImage.getHeight() / 2 + this.currentFont.getHeight() / 2, 33);
         break;
      case 4:
         graphics.drawChars(this.winText, 0, this.winText.length, this.backgroundImage.getWidth() / 2, this.backgroundImage.getHeight() / 2 + this.currentFont.getHeight() / 2, 33);
         break;
      case 5:
         graphics.drawChars(this.loseText, 0, this.loseText.length, this.backgroundImage.getWidth() / 2, this.backgroundImage.getHeight() / 2 + this.currentFont.getHeight() / 2, 33);
         break;
      case 6:
         graphics.drawChars(this.fireText, 0, this.fireText.length, this.backgroundImage.getWidth() / 2, this.backgroundImage.getHeight() / 2 + this.currentFont.getHeight() / 2, 33);
         break;
      case 7:
         graphics.drawChars(this.waterText, 0, this.waterText.length, this.backgroundImage.getWidth() / 2, this.backgroundImage.getHeight() / 2 + this.currentFont.getHeight() / 2, 33);
         break;
      case 8:
         graphics.drawChars(this.sunkenText, 0, this.sunkenText.length, this.backgroundImage.getWidth() / 2, this.backgroundImage.getHeight() / 2 + this.currentFont.getHeight() / 2, 33);
      }

      graphics.setColor(this.savedColor);
      graphics.setFont(this.savedFont);
   }

   /**
    * Handles keys by phase. After placement, FIRE starts the game and key 1 takes back the last
    * ship. During placement, keys move, turn, fix or take back the current ship. In play, they aim
    * and fire at the opponent board.
    */
   protected final void keyPressed(int keyCode) {
      // -6 and -7 are the soft keys
      if(keyCode != -6 && keyCode != -7) {
         int gameAction = this.getGameAction(keyCode);
         // The FIRE that starts the game clears shotAllowed, so the same press is not also taken
         // as a shot by the block further down.
         int shotAllowed = 1;
         if(this.placementComplete) {
            // Taking a ship back returns to placement and leaves the start screen.
            if(keyCode == KEY_NUM1 && this.shipsPlaced > 0) {
               this.removeLastShip();
               this.placingShips = true;
               this.placementComplete = false;
               this.screenState = 0;
            }

            // Starting the game puts both aims at the corner and takes the turns from the midlet
            // in a networked game; against the computer the player opens.
            if(gameAction == FIRE) {
               this.gameStarted = true;
               shotAllowed = 0;
               this.placementComplete = false;
               this.screenState = 0;
               this.targetRow = 0;
               this.targetCol = 0;
               this.computerTargetRow = 0;
               this.computerTargetCol = 0;
               this.midlet.remoteConnected = true;
               if(this.midlet.gameMode == 1) {
                  this.playerTurn = this.midlet.playerTurn;
                  this.opponentTurn = this.midlet.opponentTurn;
               } else {
                  this.playerTurn = true;
                  this.opponentTurn = false;
               }
            }
         } else if(this.placingShips) {
            // Key 0 turns the ship when it still fits, and key 1 takes back the previously placed
            // ship.
            if(keyCode == KEY_NUM0) {
               this.rotateShip();
            }

            if(keyCode == KEY_NUM1 && this.shipsPlaced > 0) {
               this.removeLastShip();
            }

            switch(gameAction) {
            case UP:
               this.moveShipUp();
               break;
            case LEFT:
               this.moveShipLeft();
               break;
            case RIGHT:
               this.moveShipRight();
               break;
            case DOWN:
               this.moveShipDown();
               break;
            // FIRE fixes the ship only if the ship and its one-cell margin touch no placed ship;
            // otherwise the refusal banner is flagged.
            case FIRE:
               this.overlapFound = false;
               this.checkPlayerPlacementOverlap();
               if(this.overlapFound == false) {
                  this.playerShips[this.shipsPlaced].orientation = this.orientation;
                  this.playerShips[this.shipsPlaced].row = this.cursorRow;
                  this.playerShips[this.shipsPlaced].col = this.cursorCol;
                  int offset;
                  if(this.orientation == 1) {
                     for(offset = 0; offset < this.shipLength; ++offset) {
                        if(this.cursorCol + offset < this.boardCols) {
                           this.playerBoard[this.cursorRow][this.cursorCol + offset].shipLength = this.shipLength;
                           this.playerBoard[this.cursorRow][this.cursorCol + offset].shipIndex = this.shipsPlaced;
                        }
                     }
                  } else {
                     for(offset = 0; offset < this.shipLength; ++offset) {
                        if(this.cursorRow + offset < this.boardRows) {
                           this.playerBoard[this.cursorRow + offset][this.cursorCol].shipLength = this.shipLength;
                           this.playerBoard[this.cursorRow + offset][this.cursorCol].shipIndex = this.shipsPlaced;
                        }
                     }
                  }

                  // After the eighth ship, placement ends, the remaining images load and the start
                  // screen is shown.
                  ++this.shipsPlaced;
                  if(this.shipsPlaced < this.shipCount) {
                     this.prepareNextShip();
                  } else {
                     this.placingShips = false;
                     this.placementComplete = true;
                     this.loadSecondaryImages();
                     this.screenState = 1;
                  }
               } else {
                  this.placementBlocked = true;
               }
            }

            this.redrawNeeded = true;
         }

         // Shots need a started, unfinished game with the opponent not on turn, and either
         // computer mode or the midlet's hosting flag.
         if(this.gameStarted && shotAllowed != 0 && !this.midlet.gameOver && !this.opponentTurn && (this.midlet.hosting || this.midlet.gameMode == 0)) {
            // The opponent grid has row as x and col as y, so UP and DOWN change targetCol and
            // LEFT and RIGHT change targetRow.
            switch(gameAction) {
            case UP:
               this.moveTargetLeft();
               break;
            case LEFT:
               this.moveTargetUp();
               break;
            case RIGHT:
               this.moveTargetDown();
               break;
            case DOWN:
               this.moveTargetRight();
               break;
            case FIRE:
               // run() still plays the last shot's animation from these fields, so the next shot
               // waits until it is over.
               if(this.animationState != 0) {
                  break;
               }

               this.releaseStartImage();
               this.overlapFound = false;
               // A cell already hit or marked as water is refused without a message.
               this.markIfAlreadyShot();
               if(this.overlapFound == false) {
                  // Against the computer the shot is resolved locally on the opponent board that
                  // placeOpponentShips filled.
                  if(this.midlet.gameMode == 0) {
                     if(this.opponentBoard[this.targetRow][this.targetCol].shipLength != 0) {
                        this.opponentBoard[this.targetRow][this.targetCol].shotState = 1;
                        // A sunk ship lowers its type's counter. checkGameOver then marks the
                        // ship's margin as water before testing for the end.
                        --this.opponentShips[this.opponentBoard[this.targetRow][this.targetCol].shipIndex].hitsLeft;
                        if(this.opponentShips[this.opponentBoard[this.targetRow][this.targetCol].shipIndex].hitsLeft == 0) {
                           switch(this.opponentShips[this.opponentBoard[this.targetRow][this.targetCol].shipIndex].length) {
                           case 2:
                              --this.opponentDestroyerCount;
                              break;
                           case 3:
                              --this.opponentCruiserCount;
                              break;
                           case 4:
                              --this.opponentBattleshipCount;
                              break;
                           case 5:
                              --this.opponentCarrierCount;
                           }

                           this.checkGameOver(0);
                           this.shipSunk = true;
                        }

                        if(this.soundPlayer != null && this.soundPlayer.isEnabled()) {
                           this.soundPlayer.playHit();
                        }
                     } else {
                        this.opponentBoard[this.targetRow][this.targetCol].shotState = 2;
                        if(this.soundPlayer != null && this.soundPlayer.isEnabled()) {
                           this.soundPlayer.playMiss();
                        }
                     }

                     // Turn rule: a hit keeps the turn, and a miss passes it unless the game has
                     // ended. setResultState starts the hit or miss animation that run() plays
                     // next.
                     this.playerTurn = false;
                     this.animationState = 0;
                     this.animationFrame = 0;
                     this.lastTargetRow = this.targetRow;
                     this.lastTargetCol = this.targetCol;
                     this.setResultState(0);
                     if(this.opponentBoard[this.targetRow][this.targetCol].shipLength != 0) {
                        this.playerTurn = true;
                     } else if(!this.midlet.gameOver) {
                        this.opponentTurn = true;
                     }
                  } else {
                     // the shot is sent as row * 10 + col and the reply is awaited
                     this.midlet.message = Integer.toString(this.targetRow * 10 + this.targetCol, 10);
                     this.midlet.shotFired = true;
                     this.midlet.messageReady = false;

                     // The key event waits here, polling every 100 ms, until the midlet sets
                     // messageReady or the game ends.
                     do {
                        try {
                           Thread.sleep(100L);
                        } catch (InterruptedException e) {
                           ;
                        }
                     } while(!this.midlet.messageReady && !this.midlet.gameOver);

                     // If the game ended during the wait, the player is recorded as the winner.
                     if(!this.midlet.gameOver) {
                        this.applyShotResult();
                     } else {
                        this.gameResult = 0;
                        this.redrawNeeded = true;
                     }
                  }
               }
            }
         }

         // Outside an animation, any non-soft key asks run() for a redraw.
         if(this.animationState == 0) {
            this.redrawNeeded = true;
         }

      } else {
         // Soft key: during a game it pauses the game, which menu entry 4 continues. After game
         // over it stops the thread and clears the midlet's exit state. Both paths show the menu.
         if(!this.midlet.gameOver) {
            this.pause();
            this.midlet.exitRequested = true;
         } else {
            this.quitting = true;
            this.midlet.exitState = 0;
            this.midlet.exitRequested = false;
            this.midlet.pendingData = null;
            Runtime.getRuntime().gc();
         }

         this.midlet.showMenuCanvas();
      }
   }

   /**
    * Chooses the animation from the shot state at lastTargetRow/Col, which callers must set first.
    * Board 0 gives 1 for a hit or 2 for water on the opponent board; any other value gives 3 or 4
    * on the player board.
    */
   private void setResultState(int board) {
      if(board == 0) {
         if(this.opponentBoard[this.lastTargetRow][this.lastTargetCol].shotState == 1) {
            this.animationState = 1;
         } else {
            this.animationState = 2;
         }
      } else if(this.playerBoard[this.lastTargetRow][this.lastTargetCol].shotState == 1) {
         this.animationState = 3;
      } else {
         this.animationState = 4;
      }

      this.redrawNeeded = true;
   }

   /**
    * Used when the sunk ship's record is known locally. It marks the ship's margin as water, then
    * ends the game if every counter of that side is zero. Side 0 reads targetRow/Col and side 1
    * reads computerTargetRow/Col.
    */
   private void checkGameOver(int side) {
      if(side == 0) {
         this.markAroundSunkShip(0);
         if(this.opponentCarrierCount == 0 && this.opponentBattleshipCount == 0 && this.opponentCruiserCount == 0 && this.opponentDestroyerCount == 0) {
            this.gameResult = 0;
            this.midlet.gameOver = true;
         }
      } else {
         this.markAroundSunkShip(1);
         if(this.playerCarrierCount == 0 && this.playerBattleshipCount == 0 && this.playerCruiserCount == 0 && this.playerDestroyerCount == 0) {
            this.gameResult = 1;
            this.midlet.gameOver = true;
         }
      }

   }

   /**
    * Used in networked play. Side 0 has no opponent ship records, so the margin is found by
    * following hit cells from the player's target; side 1 uses the player's own records.
    */
   private void checkGameOverAfterSink(int side) {
      if(side == 0) {
         this.markSunkShipNeighbors(0, this.targetRow, this.targetCol);
         if(this.opponentCarrierCount == 0 && this.opponentBattleshipCount == 0 && this.opponentCruiserCount == 0 && this.opponentDestroyerCount == 0) {
            this.gameResult = 0;
            this.midlet.gameOver = true;
         }
      } else {
         this.markSunkShipNeighbors(1, 0, 0);
         if(this.playerCarrierCount == 0 && this.playerBattleshipCount == 0 && this.playerCruiserCount == 0 && this.playerDestroyerCount == 0) {
            this.gameResult = 1;
            this.midlet.gameOver = true;
         }
      }

   }

   /**
    * Every untried neighbour, diagonals included, becomes water. visited marks cells already
    * handled, which keeps the recursion from revisiting them; its depth is bounded by the number
    * of connected hit cells. The row and col arguments are not read on side 1.
    */
   private void markSunkShipNeighbors(int side, int row, int col) {
      if(side == 0) {
         // the opponent's ship layout is unknown here, so the hit cells are followed recursively
         this.opponentBoard[row][col].visited = true;
         // The eight neighbours are marked first, and the recursion then follows only orthogonal
         // hits. For a sunk two-cell ship at (4,4)-(4,5) hit last at (4,5), the code marks around
         // (4,5), then recurses into (4,4) and marks around that cell too.
         if(row - 1 >= 0 && col + 1 < this.boardCols && this.opponentBoard[row - 1][col + 1].shotState == 0) {
            this.opponentBoard[row - 1][col + 1].shotState = 2;
         }

         if(row - 1 >= 0 && col - 1 >= 0 && this.opponentBoard[row - 1][col - 1].shotState == 0) {
            this.opponentBoard[row - 1][col - 1].shotState = 2;
         }

         if(row + 1 < this.boardRows && col + 1 < this.boardCols && this.opponentBoard[row + 1][col + 1].shotState == 0) {
            this.opponentBoard[row + 1][col + 1].shotState = 2;
         }

         if(row + 1 < this.boardRows && col - 1 >= 0 && this.opponentBoard[row + 1][col - 1].shotState == 0) {
            this.opponentBoard[row + 1][col - 1].shotState = 2;
         }

         if(row - 1 >= 0 && this.opponentBoard[row - 1][col].shotState == 0) {
            this.opponentBoard[row - 1][col].shotState = 2;
         }

         if(col - 1 >= 0 && this.opponentBoard[row][col - 1].shotState == 0) {
            this.opponentBoard[row][col - 1].shotState = 2;
         }

         if(row + 1 < this.boardRows && this.opponentBoard[row + 1][col].shotState == 0) {
            this.opponentBoard[row + 1][col].shotState = 2;
         }

         if(col + 1 < this.boardCols && this.opponentBoard[row][col + 1].shotState == 0) {
            this.opponentBoard[row][col + 1].shotState = 2;
         }

         if(row - 1 >= 0 && this.opponentBoard[row - 1][col].shotState == 1 && !this.opponentBoard[row - 1][col].visited) {
            this.markSunkShipNeighbors(side, row - 1, col);
         }

         if(col - 1 >= 0 && this.opponentBoard[row][col - 1].shotState == 1 && !this.opponentBoard[row][col - 1].visited) {
            this.markSunkShipNeighbors(side, row, col - 1);
         }

         if(row + 1 < this.boardRows && this.opponentBoard[row + 1][col].shotState == 1 && !this.opponentBoard[row + 1][col].visited) {
            this.markSunkShipNeighbors(side, row + 1, col);
         }

         if(col + 1 < this.boardCols && this.opponentBoard[row][col + 1].shotState == 1 && !this.opponentBoard[row][col + 1].visited) {
            this.markSunkShipNeighbors(side, row, col + 1);
         }
      } else {
         // The player's side works like markAroundSunkShip, from the record of the ship at
         // computerTargetRow/Col.
         int shipIndex = this.playerBoard[this.computerTargetRow][this.computerTargetCol].shipIndex;
         int shipOrientation = this.playerShips[shipIndex].orientation;
         int length = this.playerShips[shipIndex].length;
         int shipRow = this.playerShips[shipIndex].row;
         int shipCol = this.playerShips[shipIndex].col;
         if(shipOrientation == 1) {
            for(int offset = -1; offset <= length; ++offset) {
               if(shipCol + offset >= 0 && shipCol + offset < this.boardCols && this.playerBoard[shipRow][shipCol + offset].shipLength == 0) {
                  this.playerBoard[shipRow][shipCol + offset].shotState = 2;
               }

               if(shipCol + offset >= 0 && shipCol + offset < this.boardCols && shipRow - 1 >= 0 && this.playerBoard[shipRow - 1][shipCol + offset].shipLength == 0) {
                  this.playerBoard[shipRow - 1][shipCol + offset].shotState = 2;
               }

               if(shipCol + offset >= 0 && shipCol + offset < this.boardCols && shipRow + 1 < this.boardRows && this.playerBoard[shipRow + 1][shipCol + offset].shipLength == 0) {
                  this.playerBoard[shipRow + 1][shipCol + offset].shotState = 2;
               }
            }
         } else {
            for(int offset = -1; offset <= length; ++offset) {
               if(shipRow + offset >= 0 && shipRow + offset < this.boardRows && this.playerBoard[shipRow + offset][shipCol].shipLength == 0) {
                  this.playerBoard[shipRow + offset][shipCol].shotState = 2;
               }

               if(shipRow + offset >= 0 && shipRow + offset < this.boardRows && shipCol - 1 >= 0 && this.playerBoard[shipRow + offset][shipCol - 1].shipLength == 0) {
                  this.playerBoard[shipRow + offset][shipCol - 1].shotState = 2;
               }

               if(shipRow + offset >= 0 && shipRow + offset < this.boardRows && shipCol + 1 < this.boardCols && this.playerBoard[shipRow + offset][shipCol + 1].shipLength == 0) {
                  this.playerBoard[shipRow + offset][shipCol + 1].shotState = 2;
               }
            }
         }
      }

   }

   /**
    * Marks as water every ship-free cell in the box one cell larger than the ship on each side;
    * the ship's own cells keep their state. For a horizontal two-cell ship at row 0, col 3,
    * offsets -1 to 2 cover cols 2 to 5 on rows 0 and 1 (row -1 is skipped). That marks (0,2),
    * (0,5) and (1,2) to (1,5).
    */
   private void markAroundSunkShip(int side) {
      int shipRow;
      int shipCol;
      int shipIndex;
      int shipOrientation;
      int length;
      if(side == 0) {
         shipIndex = this.opponentBoard[this.targetRow][this.targetCol].shipIndex;
         shipOrientation = this.opponentShips[shipIndex].orientation;
         length = this.opponentShips[shipIndex].length;
         shipRow = this.opponentShips[shipIndex].row;
         shipCol = this.opponentShips[shipIndex].col;
         if(shipOrientation == 1) {
            for(int offset = -1; offset <= length; ++offset) {
               if(shipCol + offset >= 0 && shipCol + offset < this.boardCols && this.opponentBoard[shipRow][shipCol + offset].shipLength == 0) {
                  this.opponentBoard[shipRow][shipCol + offset].shotState = 2;
               }

               if(shipCol + offset >= 0 && shipCol + offset < this.boardCols && shipRow - 1 >= 0 && this.opponentBoard[shipRow - 1][shipCol + offset].shipLength == 0) {
                  this.opponentBoard[shipRow - 1][shipCol + offset].shotState = 2;
               }

               if(shipCol + offset >= 0 && shipCol + offset < this.boardCols && shipRow + 1 < this.boardRows && this.opponentBoard[shipRow + 1][shipCol + offset].shipLength == 0) {
                  this.opponentBoard[shipRow + 1][shipCol + offset].shotState = 2;
               }
            }
         } else {
            for(int offset = -1; offset <= length; ++offset) {
               if(shipRow + offset >= 0 && shipRow + offset < this.boardRows && this.opponentBoard[shipRow + offset][shipCol].shipLength == 0) {
                  this.opponentBoard[shipRow + offset][shipCol].shotState = 2;
               }

               if(shipRow + offset >= 0 && shipRow + offset < this.boardRows && shipCol - 1 >= 0 && this.opponentBoard[shipRow + offset][shipCol - 1].shipLength == 0) {
                  this.opponentBoard[shipRow + offset][shipCol - 1].shotState = 2;
               }

               if(shipRow + offset >= 0 && shipRow + offset < this.boardRows && shipCol + 1 < this.boardCols && this.opponentBoard[shipRow + offset][shipCol + 1].shipLength == 0) {
                  this.opponentBoard[shipRow + offset][shipCol + 1].shotState = 2;
               }
            }
         }
      } else {
         shipIndex = this.playerBoard[this.computerTargetRow][this.computerTargetCol].shipIndex;
         shipOrientation = this.playerShips[shipIndex].orientation;
         length = this.playerShips[shipIndex].length;
         shipRow = this.playerShips[shipIndex].row;
         shipCol = this.playerShips[shipIndex].col;
         if(shipOrientation == 1) {
            for(int offset = -1; offset <= length; ++offset) {
               if(shipCol + offset >= 0 && shipCol + offset < this.boardCols && this.playerBoard[shipRow][shipCol + offset].shipLength == 0) {
                  this.playerBoard[shipRow][shipCol + offset].shotState = 2;
               }

               if(shipCol + offset >= 0 && shipCol + offset < this.boardCols && shipRow - 1 >= 0 && this.playerBoard[shipRow - 1][shipCol + offset].shipLength == 0) {
                  this.playerBoard[shipRow - 1][shipCol + offset].shotState = 2;
               }

               if(shipCol + offset >= 0 && shipCol + offset < this.boardCols && shipRow + 1 < this.boardRows && this.playerBoard[shipRow + 1][shipCol + offset].shipLength == 0) {
                  this.playerBoard[shipRow + 1][shipCol + offset].shotState = 2;
               }
            }
         } else {
            for(int offset = -1; offset <= length; ++offset) {
               if(shipRow + offset >= 0 && shipRow + offset < this.boardRows && this.playerBoard[shipRow + offset][shipCol].shipLength == 0) {
                  this.playerBoard[shipRow + offset][shipCol].shotState = 2;
               }

               if(shipRow + offset >= 0 && shipRow + offset < this.boardRows && shipCol - 1 >= 0 && this.playerBoard[shipRow + offset][shipCol - 1].shipLength == 0) {
                  this.playerBoard[shipRow + offset][shipCol - 1].shotState = 2;
               }

               if(shipRow + offset >= 0 && shipRow + offset < this.boardRows && shipCol + 1 < this.boardCols && this.playerBoard[shipRow + offset][shipCol + 1].shipLength == 0) {
                  this.playerBoard[shipRow + offset][shipCol + 1].shotState = 2;
               }
            }
         }
      }

   }

   /**
    * Each computer turn starts with every cell at -1. The scoring passes overwrite only untried
    * cells, so cells already shot stay below every candidate.
    */
   private void clearWeights() {
      for(int row = 0; row < this.boardRows; ++row) {
         for(int col = 0; col < this.boardCols; ++col) {
            this.weightMap[row][col] = -1;
         }
      }

   }

   // untried cells next to hits on a ship still afloat score by the length of the hit run
   private void scoreAroundHits() {
      for(int row = 0; row < this.boardRows; ++row) {
         for(int col = 0; col < this.boardCols; ++col) {
            if(this.playerBoard[row][col].shotState == 0) {
               int weight = 0;
               // run counts the cell itself plus the hits in a line. It starts at 2 for one
               // adjacent hit and grows while further cells hold hits; hits at rows 4 and 5 below
               // an untried cell at row 3 give 3. The cell keeps the largest of its four
               // directions, so cells that extend longer hit lines score higher.
               if(row + 1 < this.boardRows && this.playerBoard[row + 1][col].shotState == 1 && this.playerShips[this.playerBoard[row + 1][col].shipIndex].hitsLeft > 0) {
                  int run = 1;

                  do {
                     ++run;
                  } while(row + run < this.boardRows && this.playerBoard[row + run][col].shotState == 1);

                  if(run > 0) {
                     weight = run;
                  }
               }

               if(row - 1 >= 0 && this.playerBoard[row - 1][col].shotState == 1 && this.playerShips[this.playerBoard[row - 1][col].shipIndex].hitsLeft > 0) {
                  int run = 1;

                  do {
                     ++run;
                  } while(row - run >= 0 && this.playerBoard[row - run][col].shotState == 1);

                  if(run > weight) {
                     weight = run;
                  }
               }

               if(col + 1 < this.boardCols && this.playerBoard[row][col + 1].shotState == 1 && this.playerShips[this.playerBoard[row][col + 1].shipIndex].hitsLeft > 0) {
                  int run = 1;

                  do {
                     ++run;
                  } while(col + run < this.boardCols && this.playerBoard[row][col + run].shotState == 1);

                  if(run > weight) {
                     weight = run;
                  }
               }

               if(col - 1 >= 0 && this.playerBoard[row][col - 1].shotState == 1 && this.playerShips[this.playerBoard[row][col - 1].shipIndex].hitsLeft > 0) {
                  int run = 1;

                  do {
                     ++run;
                  } while(col - run >= 0 && this.playerBoard[row][col - run].shotState == 1);

                  if(run > weight) {
                     weight = run;
                  }
               }

               this.weightMap[row][col] = weight;
            }
         }
      }

   }

   // untried cells with enough open water around them for the smallest ship still afloat score 1
   private void scoreOpenLines() {
      // minShipLength must be current before the runs are compared.
      this.findSmallestRemainingShip();

      for(int row = 0; row < this.boardRows; ++row) {
         for(int col = 0; col < this.boardCols; ++col) {
            if(this.playerBoard[row][col].shotState == 0) {
               int weight = 0;
               // run is the length of the open line that starts at the cell, the cell included.
               // With minShipLength 3, untried cells at rows 4 and 5 below row 3 and a shot cell
               // at row 6, run reaches 3 and the cell scores 1.
               if(row + 1 < this.boardRows && this.playerBoard[row + 1][col].shotState == 0) {
                  int run = 1;

                  do {
                     ++run;
                  } while(row + run < this.boardRows && this.playerBoard[row + run][col].shotState == 0);

                  if(run >= this.minShipLength) {
                     weight = 1;
                  }
               }

               if(row - 1 >= 0 && this.playerBoard[row - 1][col].shotState == 0) {
                  int run = 1;

                  do {
                     ++run;
                  } while(row - run >= 0 && this.playerBoard[row - run][col].shotState == 0);

                  if(run >= this.minShipLength) {
                     weight = 1;
                  }
               }

               if(col + 1 < this.boardCols && this.playerBoard[row][col + 1].shotState == 0) {
                  int run = 1;

                  do {
                     ++run;
                  } while(col + run < this.boardCols && this.playerBoard[row][col + run].shotState == 0);

                  if(run >= this.minShipLength) {
                     weight = 1;
                  }
               }

               if(col - 1 >= 0 && this.playerBoard[row][col - 1].shotState == 0) {
                  int run = 1;

                  do {
                     ++run;
                  } while(col - run >= 0 && this.playerBoard[row][col - run].shotState == 0);

                  if(run >= this.minShipLength) {
                     weight = 1;
                  }
               }

               this.weightMap[row][col] = weight;
            }
         }
      }

   }

   /**
    * Applies the peer's shot from midlet.message to the player board and overwrites message with
    * the reply. A message that is not a number, or is out of range, is dropped with no reply and
    * no turn change. The ones digit becomes the row and the tens digit the column, so 37 gives row
    * 7, col 3.
    */
   private void applyOpponentShot() {
      int shot;
      try {
         shot = Integer.parseInt(this.midlet.message);
      } catch (NumberFormatException e) {
         return;
      }

      // Negative values are rejected, and so is 100 or more, because shot / 10 then reaches 10.
      if(shot < 0 || shot % 10 >= this.boardRows || shot / 10 >= this.boardCols) {
         return;
      }

      this.computerTargetRow = shot % 10;
      this.computerTargetCol = shot / 10;
      if(this.playerBoard[this.computerTargetRow][this.computerTargetCol].shipLength != 0) {
         if(this.soundPlayer != null && this.soundPlayer.isEnabled()) {
            this.soundPlayer.playHit();
         }

         // reply: "1" hit, "2" miss, length + 1 when the ship is sunk
         this.midlet.message = "1";
         this.playerBoard[this.computerTargetRow][this.computerTargetCol].shotState = 1;
         --this.playerShips[this.playerBoard[this.computerTargetRow][this.computerTargetCol].shipIndex].hitsLeft;
         if(this.playerShips[this.playerBoard[this.computerTargetRow][this.computerTargetCol].shipIndex].hitsLeft == 0) {
            // A sunk ship replies with its length + 1, giving 3 to 6, which stays clear of the 1
            // and 2 used for hit and miss.
            this.midlet.message = Integer.toString(this.playerShips[this.playerBoard[this.computerTargetRow][this.computerTargetCol].shipIndex].length + 1);
            switch(this.playerShips[this.playerBoard[this.computerTargetRow][this.computerTargetCol].shipIndex].length) {
            case 2:
               --this.playerDestroyerCount;
               break;
            case 3:
               --this.playerCruiserCount;
               break;
            case 4:
               --this.playerBattleshipCount;
               break;
            case 5:
               --this.playerCarrierCount;
            }

            this.checkGameOverAfterSink(1);
            this.shipSunk = true;
         }
      } else {
         this.midlet.message = "2";
         this.playerBoard[this.computerTargetRow][this.computerTargetCol].shotState = 2;
         if(this.soundPlayer != null && this.soundPlayer.isEnabled()) {
            this.soundPlayer.playMiss();
         }
      }

      // A hit keeps the opponent on turn, and a miss hands the turn to the player unless the game
      // is over. The turn flags are then copied to the midlet.
      this.opponentTurn = false;
      this.animationState = 0;
      this.animationFrame = 0;
      this.lastTargetRow = this.targetRow;
      this.lastTargetCol = this.targetCol;
      this.setResultState(0);
      if(this.playerBoard[this.computerTargetRow][this.computerTargetCol].shotState != 2) {
         this.opponentTurn = true;
      } else if(!this.midlet.gameOver) {
         this.playerTurn = true;
      }

      this.midlet.playerTurn = this.playerTurn;
      this.midlet.opponentTurn = this.opponentTurn;
      this.midlet.messageAvailable = false;
      this.redrawNeeded = true;
   }

   /**
    * Reads the peer's reply to the player's shot at targetRow/Col: 1 is a hit, 2 water, and above
    * 2 a sunk ship of length reply - 1, so 4 sinks a cruiser. An unreadable reply counts as 0 and
    * changes no cell. The target then stays untried instead of water, so the player keeps the
    * turn.
    */
   private void applyShotResult() {
      int result;
      try {
         result = Integer.parseInt(this.midlet.message);
      } catch (NumberFormatException e) {
         result = 0;
      }

      switch(result) {
      case 1:
         if(this.soundPlayer != null && this.soundPlayer.isEnabled()) {
            this.soundPlayer.playHit();
         }

         this.opponentBoard[this.targetRow][this.targetCol].shotState = 1;
         break;
      case 2:
         if(this.soundPlayer != null && this.soundPlayer.isEnabled()) {
            this.soundPlayer.playMiss();
         }

         this.opponentBoard[this.targetRow][this.targetCol].shotState = 2;
         break;
      default:
         if(result > 2) {
            if(this.soundPlayer != null && this.soundPlayer.isEnabled()) {
               this.soundPlayer.playHit();
            }

            this.opponentBoard[this.targetRow][this.targetCol].shotState = 1;
            // result - 1 recovers the length that applyOpponentShot encodes as length + 1.
            switch(result - 1) {
            case 2:
               --this.opponentDestroyerCount;
               break;
            case 3:
               --this.opponentCruiserCount;
               break;
            case 4:
               --this.opponentBattleshipCount;
               break;
            case 5:
               --this.opponentCarrierCount;
            }

            this.checkGameOverAfterSink(0);
            this.shipSunk = true;
         }
      }

      // Same turn rule as the local game, after which the midlet's replyReceived flag is set.
      this.playerTurn = false;
      this.animationState = 0;
      this.animationFrame = 0;
      this.lastTargetRow = this.targetRow;
      this.lastTargetCol = this.targetCol;
      this.setResultState(0);
      if(this.opponentBoard[this.targetRow][this.targetCol].shotState != 2) {
         this.playerTurn = true;
      } else if(!this.midlet.gameOver) {
         this.opponentTurn = true;
      }

      this.midlet.playerTurn = this.playerTurn;
      this.midlet.opponentTurn = this.opponentTurn;
      this.midlet.replyReceived = true;
      this.redrawNeeded = true;
   }

   /**
    * Scores the player board, aims at a best-scoring cell and resolves the shot. Cells next to
    * hits on a ship still afloat are scored first. Only when none exists does the open-line pass
    * run, whose scores are 0 or 1.
    */
   private void computerShoot() {
      int matchCount = 0;
      this.clearWeights();
      this.scoreAroundHits();
      this.findMaxWeight();
      if(this.maxWeight == 0) {
         this.scoreOpenLines();
         this.findMaxWeight();
      }

      this.targetFound = false;
      // pick the n-th cell of highest weight, wrapping over the board until found
      int choice = Math.abs(this.random.nextInt() % 100);

      // matchCount keeps counting across passes, so the chosen cell is number choice modulo the
      // count of best cells, in row-major order. With 3 best cells and choice 7, the passes count
      // 0-2, 3-5, then 6 and 7, so the second cell is taken. Setting row and col to their limits
      // ends both loops.
      do {
         for(int row = 0; row < this.boardRows; ++row) {
            for(int col = 0; col < this.boardCols; ++col) {
               if(this.maxWeight == this.weightMap[row][col]) {
                  if(matchCount == choice) {
                     this.computerTargetRow = row;
                     this.computerTargetCol = col;
                     this.targetFound = true;
                  }

                  ++matchCount;
               }

               if(this.targetFound) {
                  row = this.boardRows;
                  col = this.boardCols;
               }
            }
         }
      } while(!this.targetFound);

      // The hit or miss updates board, ship and counters as the player's local shot does;
      // checkGameOver(1) marks the margin of a sunk ship.
      if(this.playerBoard[this.computerTargetRow][this.computerTargetCol].shipLength != 0) {
         this.playerBoard[this.computerTargetRow][this.computerTargetCol].shotState = 1;
         --this.playerShips[this.playerBoard[this.computerTargetRow][this.computerTargetCol].shipIndex].hitsLeft;
         if(this.soundPlayer != null && this.soundPlayer.isEnabled()) {
            this.soundPlayer.playHit();
         }

         if(this.playerShips[this.playerBoard[this.computerTargetRow][this.computerTargetCol].shipIndex].hitsLeft == 0) {
            switch(this.playerShips[this.playerBoard[this.computerTargetRow][this.computerTargetCol].shipIndex].length) {
            case 2:
               --this.playerDestroyerCount;
               break;
            case 3:
               --this.playerCruiserCount;
               break;
            case 4:
               --this.playerBattleshipCount;
               break;
            case 5:
               --this.playerCarrierCount;
            }

            this.checkGameOver(1);
            this.shipSunk = true;
         }
      } else {
         this.playerBoard[this.computerTargetRow][this.computerTargetCol].shotState = 2;
         if(this.soundPlayer != null && this.soundPlayer.isEnabled()) {
            this.soundPlayer.playMiss();
         }
      }

   }

   /**
    * The search starts at -1, so a board whose cells all hold -1 yields -1.
    */
   private void findMaxWeight() {
      this.maxWeight = -1;

      for(int row = 0; row < this.boardRows; ++row) {
         for(int col = 0; col < this.boardCols; ++col) {
            if(this.maxWeight < this.weightMap[row][col]) {
               this.maxWeight = this.weightMap[row][col];
            }
         }
      }

   }

   /**
    * Shortest length among player ships with hitsLeft above 0, or 5 when none is left.
    */
   private void findSmallestRemainingShip() {
      this.minShipLength = 5;

      for(int index = 0; index < this.shipCount; ++index) {
         if(this.minShipLength > this.playerShips[index].length && this.playerShips[index].hitsLeft > 0) {
            this.minShipLength = this.playerShips[index].length;
         }
      }

   }

   /**
    * The four aim moves change one coordinate by one and clamp it to 0 .. boardCols-1 or 0 ..
    * boardRows-1.
    */
   private void moveTargetLeft() {
      if(this.targetCol > 0) {
         --this.targetCol;
      }

   }

   private void moveTargetRight() {
      if(this.targetCol < this.boardCols - 1) {
         ++this.targetCol;
      }

   }

   private void moveTargetUp() {
      if(this.targetRow > 0) {
         --this.targetRow;
      }

   }

   private void moveTargetDown() {
      if(this.targetRow < this.boardRows - 1) {
         ++this.targetRow;
      }

   }

   /**
    * Left and up stop only at 0; right and down stop earlier along the ship's own direction, so
    * the whole ship stays on the grid.
    */
   private void moveShipLeft() {
      if(this.cursorCol > 0) {
         --this.cursorCol;
      }

   }

   /**
    * A horizontal ship stops where its end reaches the last column; a carrier's cursorCol goes up
    * to 10 - 5 = 5, covering cols 5 to 9.
    */
   private void moveShipRight() {
      if(this.orientation == 1) {
         if(this.cursorCol < this.boardCols - this.shipLength) {
            ++this.cursorCol;
         }
      } else if(this.cursorCol < this.boardCols - 1) {
         ++this.cursorCol;
      }

   }

   private void moveShipUp() {
      if(this.cursorRow > 0) {
         --this.cursorRow;
      }

   }

   /**
    * A vertical ship (orientation 0) stops where its end reaches the last row.
    */
   private void moveShipDown() {
      if(this.orientation == 0) {
         if(this.cursorRow < this.boardRows - this.shipLength) {
            ++this.cursorRow;
         }
      } else if(this.cursorRow < this.boardRows - 1) {
         ++this.cursorRow;
      }

   }

   /**
    * Turns the ship only if it still fits after turning; near an edge the key does nothing. A
    * horizontal carrier at cursorRow 7 stays horizontal, since 10 - 5 = 5 is less than 7.
    */
   private void rotateShip() {
      if(this.orientation == 1) {
         if(this.boardRows - this.shipLength >= this.cursorRow) {
            this.orientation = 0;
         }
      } else if(this.boardCols - this.shipLength >= this.cursorCol) {
         this.orientation = 1;
      }

   }

   /**
    * Flags a target already hit or marked as water, so the same cell is not shot twice.
    */
   private void markIfAlreadyShot() {
      if(this.opponentBoard[this.targetRow][this.targetCol].shotState != 0) {
         this.overlapFound = true;
      }

   }

   // a ship may not touch another one, not even diagonally
   private void checkPlayerPlacementOverlap() {
      // Checks the ship's cells and the box one cell around them. The first ship cell found sets
      // overlapFound and moves offset to shipLength to end the loop.
      int offset;
      if(this.orientation == 1) {
         for(offset = -1; offset <= this.shipLength; ++offset) {
            if(this.cursorCol + offset >= 0 && this.cursorCol + offset < this.boardCols && this.playerBoard[this.cursorRow][this.cursorCol + offset].shipLength != 0) {
               this.overlapFound = true;
               offset = this.shipLength;
            }

            if(this.cursorCol + offset >= 0 && this.cursorCol + offset < this.boardCols && this.cursorRow - 1 >= 0 && this.playerBoard[this.cursorRow - 1][this.cursorCol + offset].shipLength != 0) {
               this.overlapFound = true;
               offset = this.shipLength;
            }

            if(this.cursorCol + offset >= 0 && this.cursorCol + offset < this.boardCols && this.cursorRow + 1 < this.boardRows && this.playerBoard[this.cursorRow + 1][this.cursorCol + offset].shipLength != 0) {
               this.overlapFound = true;
               offset = this.shipLength;
            }
         }
      } else {
         for(offset = -1; offset <= this.shipLength; ++offset) {
            if(this.cursorRow + offset >= 0 && this.cursorRow + offset < this.boardRows && this.playerBoard[this.cursorRow + offset][this.cursorCol].shipLength != 0) {
               this.overlapFound = true;
               offset = this.shipLength;
            }

            if(this.cursorRow + offset >= 0 && this.cursorRow + offset < this.boardRows && this.cursorCol - 1 >= 0 && this.playerBoard[this.cursorRow + offset][this.cursorCol - 1].shipLength != 0) {
               this.overlapFound = true;
               offset = this.shipLength;
            }

            if(this.cursorRow + offset >= 0 && this.cursorRow + offset < this.boardRows && this.cursorCol + 1 < this.boardCols && this.playerBoard[this.cursorRow + offset][this.cursorCol + 1].shipLength != 0) {
               this.overlapFound = true;
               offset = this.shipLength;
            }
         }
      }

   }

   /**
    * Same test on the opponent board, used while placeOpponentShips draws random positions.
    */
   private void checkOpponentPlacementOverlap() {
      int offset;
      if(this.orientation == 1) {
         for(offset = -1; offset <= this.shipLength; ++offset) {
            if(this.cursorCol + offset >= 0 && this.cursorCol + offset < this.boardCols && this.opponentBoard[this.cursorRow][this.cursorCol + offset].shipLength != 0) {
               this.overlapFound = true;
               offset = this.shipLength;
            }

            if(this.cursorCol + offset >= 0 && this.cursorCol + offset < this.boardCols && this.cursorRow - 1 >= 0 && this.opponentBoard[this.cursorRow - 1][this.cursorCol + offset].shipLength != 0) {
               this.overlapFound = true;
               offset = this.shipLength;
            }

            if(this.cursorCol + offset >= 0 && this.cursorCol + offset < this.boardCols && this.cursorRow + 1 < this.boardRows && this.opponentBoard[this.cursorRow + 1][this.cursorCol + offset].shipLength != 0) {
               this.overlapFound = true;
               offset = this.shipLength;
            }
         }
      } else {
         for(offset = -1; offset <= this.shipLength; ++offset) {
            if(this.cursorRow + offset >= 0 && this.cursorRow + offset < this.boardRows && this.opponentBoard[this.cursorRow + offset][this.cursorCol].shipLength != 0) {
               this.overlapFound = true;
               offset = this.shipLength;
            }

            if(this.cursorRow + offset >= 0 && this.cursorRow + offset < this.boardRows && this.cursorCol - 1 >= 0 && this.opponentBoard[this.cursorRow + offset][this.cursorCol - 1].shipLength != 0) {
               this.overlapFound = true;
               offset = this.shipLength;
            }

            if(this.cursorRow + offset >= 0 && this.cursorRow + offset < this.boardRows && this.cursorCol + 1 < this.boardCols && this.opponentBoard[this.cursorRow + offset][this.cursorCol + 1].shipLength != 0) {
               this.overlapFound = true;
               offset = this.shipLength;
            }
         }
      }

   }

   /**
    * Game loop on its own thread. Each pass either plays a pending shot animation, or repaints
    * and, on the opponent's turn, makes the computer shoot or waits for the peer's shot. It then
    * sleeps out the rest of frameDelayMs. The loop ends when quitting is set or the game is over.
    */
   public final void run() {
      while(!this.quitting) {
         if(!this.paused) {
            this.frameStartTime = System.currentTimeMillis();
            // A finished game gets a last repaint. Against the computer the result stays up for 3
            // s, then the canvas is dropped and the midlet returns to its menu; in a networked
            // game the loop only stops.
            if(this.midlet.gameOver) {
               this.repaint();
               this.quitting = true;
               if(this.midlet.gameMode == 0) {
                  try {
                     Thread.sleep(3000L);
                  } catch (InterruptedException e) {
                     ;
                  }

                  instance = null;
                  this.midlet.resetToMenu();
                  this.midlet.showMenuCanvas();
               }
               break;
            }

            int repeats;
            if(this.redrawNeeded) {
               // Each animation repaints frame by frame at its own pace, then clears the animation
               // fields so paint draws the settled markers again.
               if(this.animationState > 0) {
                  switch(this.animationState) {
                  case 1:
                     // Player's hit: frames 0 to 5 at 150 ms. If it sank a ship, the four
                     // full-screen frames follow at 300 ms each through screenState 2 to 5, and
                     // then the board screen returns.
                     this.animationKind = this.shipSunk?3:1;

                     do {
                        this.repaint();

                        try {
                           Thread.sleep(150L);
                        } catch (InterruptedException e) {
                           ;
                        }

                        ++this.animationFrame;
                     } while(this.animationFrame <= 5);

                     this.animationKind = 0;
                     this.animationState = 0;
                     this.animationFrame = 0;
                     this.lastTargetRow = -1;
                     this.lastTargetCol = -1;
                     if(!this.shipSunk) {
                        this.screenState = 0;
                     } else {
                        this.screenState = 2;

                        do {
                           this.repaint();

                           try {
                              Thread.sleep(300L);
                           } catch (InterruptedException e) {
                              ;
                           }

                           ++this.screenState;
                        } while(this.screenState <= 5);

                        this.screenState = 0;
                     }

                     this.shipSunk = false;
                     break;
                  case 2:
                     // Player's miss: frames 0 to 5 at 200 ms.
                     this.animationKind = this.shipSunk?3:2;

                     do {
                        this.repaint();

                        try {
                           Thread.sleep(200L);
                        } catch (InterruptedException e) {
                           ;
                        }

                        ++this.animationFrame;
                     } while(this.animationFrame <= 5);

                     this.shipSunk = false;
                     this.animationKind = 0;
                     this.animationState = 0;
                     this.animationFrame = 0;
                     this.lastTargetRow = -1;
                     this.lastTargetCol = -1;
                     break;
                  case 3:
                     // Opponent's hit: frames 0 to 5, then 3 to 5 twice more, then 6 and 7, for 14
                     // repaints at 150 ms. The turn is left unchanged, so the opponent shoots
                     // again on the next pass.
                     this.animationKind = this.shipSunk?3:1;
                     repeats = 0;

                     do {
                        this.repaint();

                        try {
                           Thread.sleep(150L);
                        } catch (InterruptedException e) {
                           ;
                        }

                        ++this.animationFrame;
                        if(this.animationFrame == 6 && repeats < 2) {
                           this.animationFrame = 3;
                           ++repeats;
                        }
                     } while(this.animationFrame <= 7);

                     this.shipSunk = false;
                     this.animationKind = 0;
                     this.animationState = 0;
                     this.animationFrame = 0;
                     this.lastTargetRow = -1;
                     this.lastTargetCol = -1;
                     this.repaint();
                     break;
                  case 4:
                     // Opponent's miss: frames 0 to 6 at 250 ms, after which the player gets the
                     // turn against the computer. Clearing redrawNeeded idles the loop until a key
                     // or network event sets it.
                     this.animationKind = this.shipSunk?3:2;

                     do {
                        this.repaint();

                        try {
                           Thread.sleep(250L);
                        } catch (InterruptedException e) {
                           ;
                        }

                        ++this.animationFrame;
                     } while(this.animationFrame <= 6);

                     this.shipSunk = false;
                     this.animationKind = 0;
                     this.animationState = 0;
                     this.animationFrame = 0;
                     this.lastTargetRow = -1;
                     this.lastTargetCol = -1;
                     if(this.midlet.gameMode == 0) {
                        this.playerTurn = true;
                        this.opponentTurn = false;
                     }

                     this.repaint();
                     this.redrawNeeded = false;
                  }
               } else {
                  // With no animation pending, the board is drawn; if the opponent is on turn, a 1
                  // s pause comes before its shot.
                  this.repaint();
                  if(this.opponentTurn) {
                     try {
                        Thread.sleep(1000L);
                     } catch (InterruptedException e) {
                        ;
                     }

                     if(this.midlet.gameMode == 0) {
                        this.computerShoot();
                     } else {
                        // Networked play waits in 100 ms steps for the midlet to set replyPending.
                        // applyOpponentShot then reads the shot from message.
                        do {
                           try {
                              Thread.sleep(100L);
                           } catch (InterruptedException e) {
                              ;
                           }
                        } while(!this.midlet.replyPending && this.opponentTurn && !this.quitting && !this.midlet.gameOver);

                        // A new game (reset), a quit or an ended game stops the wait without a shot
                        // to apply.
                        if(!this.midlet.replyPending) {
                           continue;
                        }

                        this.applyOpponentShot();
                        this.midlet.replyPending = false;
                     }

                     // The opponent's shot is animated on the player board. setResultState(1)
                     // picks state 3 or 4 and sets redrawNeeded, so the next pass plays the
                     // animation.
                     this.animationState = 0;
                     this.animationFrame = 0;
                     this.lastTargetRow = this.computerTargetRow;
                     this.lastTargetCol = this.computerTargetCol;
                     this.setResultState(1);
                  } else {
                     // Nothing more to do until a key press or a turn change sets redrawNeeded.
                     this.redrawNeeded = false;
                  }
               }

               // Gives the refusal banner half a second on screen before a repaint, by which time
               // paint has cleared the flag.
               if(this.placementBlocked) {
                  try {
                     Thread.sleep(500L);
                  } catch (InterruptedException e) {
                     ;
                  }

                  this.repaint();
               }
            }

            // Pads each pass to frameDelayMs; a pass that took 30 ms sleeps 70 ms more.
            if(!this.quitting) {
               this.frameElapsedTime = System.currentTimeMillis() - this.frameStartTime;
               if(this.frameElapsedTime < this.frameDelayMs) {
                  try {
                     Thread.sleep(this.frameDelayMs - this.frameElapsedTime);
                  } catch (InterruptedException e) {
                     ;
                  }
               }
            }
         } else if(!this.quitting) {
            try {
               Thread.sleep(2000L);
            } catch (InterruptedException e) {
               ;
            }
         }
      }

   }
}
