/*
 * Runs the pre-game front end of a battleship MIDlet: a splash screen, a sound menu, scrolling
 * credits, the main menu, word-wrapped instructions, a play-mode menu, multi-tap name entry and a
 * sea-zone picker. The midlet's screen field (1 to 8) decides which draw method paint calls and
 * which navigation method a key reaches; each show method sets that field and repaints.
 * layoutLines must run first, because it wraps the instruction texts to the screen width, resets
 * every selection, loads the images and starts the menu thread. That thread animates the credits,
 * holds the splash for two seconds, repaints the other screens and carries out select requests the
 * midlet posts through resultCode, until the midlet reports that a game is running.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SeawarCanvas extends Canvas implements Runnable {
	public Seawar midlet;
	int savedColor;
	/**
	 * Scroll position of the credits in pixels; run adds 3 each frame and wraps it back to 0 once
	 * it has passed 550.
	 */
	int scrollY = 0;
	/**
	 * Added to every credit row's y, so the roll starts below the top: at scrollY 0 the title row
	 * (base 10) is drawn at y 195.
	 */
	int creditsOffset = 185;
	/**
	 * Shared timestamp: run stores each credits frame's start here, and handleNameKey stores the
	 * time of the last letter typed for the 500 ms multi-tap window.
	 */
	long lastTickTime;
	/**
	 * Shared duration: the time one credits frame took to paint, or in name entry the time since
	 * the last letter.
	 */
	long frameTime;
	Font titleFont;
	Font savedFont;
	/**
	 * Credit labels and entries as char arrays, drawn directly by drawChars in drawCredits at
	 * fixed vertical offsets.
	 */
	private char[] titleText = new char[]{'B', 'a', 't', 't', 'l', 'e', ' ', 'S', 'h', 'i', 'p'};
	private char[] directedText = new char[]{'D', 'i', 'r', 'e', 'c', 't', 'e', 'd'};
	private char[] betaTesterText = new char[]{'B', 'e', 't', 'a', 't', 'e', 's', 't', 'e', 'r'};
	private char[] screenplayText = new char[]{'S', 'c', 'r', 'e', 'e', 'n', 'p', 'l', 'a', 'y'};
	private char[] designerText = new char[]{'D', 'e', 's', 'i', 'g', 'n', 'e', 'r'};
	private char[] soundsText = new char[]{'S', 'o', 'u', 'n', 'd', 's'};
	private char[] programmerText = new char[]{'P', 'r', 'o', 'g', 'r', 'a', 'm', 'm', 'e', 'r'};
	private char[] directorText1 = new char[]{'L', 'u', 'i', 's', ' ', 'M', 'o', 'r', 'e', 'n', 'o'};
	private char[] directorText2 = new char[]{'M', 'a', 'r', 't', 'a'};
	private char[] screenplayNameText = new char[]{'P', 'e', 'd', 'r', 'o', ' ', 'G', 'o', 'm', 'e', 'z'};
	private char[] betaTesterNameText2 = new char[]{'A', 'n', 'a', ' ', 'L', 'o', 'p', 'e', 'z'};
	private char[] soundsNameText = new char[]{'R', 'a', 'u', 'l', ' ', 'S', 'o', 't', 'o'};
	private char[] betaTesterNameText1 = new char[]{'I', 'n', 'e', 's', ' ', 'R', 'a', 'm', 'o', 's'};
	private char[] designerNameText = new char[]{'D', 'a', 'v', 'i', 'd', ' ', 'N', 'a', 'v', 'a', 'r', 'r', 'o'};
	private char[] programmerNameText1 = new char[]{'J', 'a', 'v', 'i', 'e', 'r', ' ', 'O', 'r', 't', 'e', 'g', 'a'};
	private char[] programmerNameText2 = new char[]{'C', 'a', 's', 't', 'i', 'l', 'l', 'o'};
	private char[] productionText = new char[]{'P', 'r', 'o', 'd', 'u', 'c', 't', 'i', 'o', 'n'};
	private char[] producerNameText = new char[]{'A', 'c', 'm', 'e', '©', '2', '0', '0', '5'};
	private Image seawarImage;
	private Image optionsImage;
	private Image modeBackground;
	private Image modeImage;
	private Image personaImage;
	private Image fontImage;
	private Image soundMenuImage;
	private Image soundImage;
	private Image zoneImage;
	private Image superModeImage;
	private Image splashImage;
	/**
	 * Letters on keys 2 to 9, indexed by the digit minus 2; because the groups run in alphabet
	 * order, a letter's position across all groups equals its alphabet index, which handleNameKey
	 * stores in codes.
	 */
	private static final String[] keyLetters = new String[]{"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
	/**
	 * Index of the key pressed last, or -1 when the next digit press must begin a new letter
	 * instead of cycling the previous one.
	 */
	int lastDigit = -1;
	/**
	 * Number of extra quick presses of the same key, used as the letter's position inside its
	 * keyLetters group.
	 */
	int repeat = 0;
	/**
	 * Typed letters, a space in each empty slot; copied to the midlet when the name is confirmed.
	 */
	public char[] name = new char[8];
	/**
	 * Alphabet index (0 to 25) of each typed letter, or -1 for an empty slot; drawNameEntry uses
	 * it to pick the glyph from the font strip.
	 */
	public int[] codes = new int[8];
	/**
	 * Number of filled name slots, kept between 0 and 8.
	 */
	public int nameLength = 0;
	private boolean cursorVisible = false;
	private boolean screenReady = false;
	/**
	 * Highlighted main-menu item, 0 to 4, matching the cases in selectMenuItem.
	 */
	public int menuIndex = 0;
	/**
	 * Selected play mode, 0 or 1; copied to midlet.gameMode on FIRE.
	 */
	public int modeSelection = 0;
	/**
	 * Sound choice, 0 or 1; 0 enables the sound player when confirmed.
	 */
	public int soundSelection = 0;
	/**
	 * Selected sea zone, 0 to 3, read by drawZoneMap.
	 */
	public int map = 0;
	/**
	 * Left x of every instruction row; also subtracted from the screen width to get the wrap
	 * width.
	 */
	private int margin;
	/**
	 * y of the top of the instructions page; scrolling down makes it smaller (it may go negative),
	 * scrolling up never raises it past 10.
	 */
	private int startY = 10;
	/**
	 * Pixels moved per scroll press; layoutLines replaces it with the text font height.
	 */
	private int scrollStep = 5;
	/**
	 * y just below the last instruction row, computed by each drawInstructions call and read by
	 * scrollInstructions to stop scrolling down.
	 */
	private int instructionsY;
	private Font textFont;
	private Font headingFont;
	/**
	 * Per text, the index of the last wrapped row filled: 0 positioning heading, 1 board text, 2
	 * aim, 3 how-to-play heading, 4 firing text, 5 good luck, 6 Bluetooth heading, 7 phone
	 * requirements.
	 */
	private int[] lastRows = new int[8];
	/**
	 * Wrapped-row buffers, one 60-character row per screen line, padded with spaces.
	 */
	private char[][] positionShipsText = new char[2][60];
	private char[][] boardInstructionsText = new char[20][60];
	private char[][] aimText = new char[10][60];
	private char[][] howToPlayText = new char[2][60];
	private char[][] fireInstructionsText = new char[20][60];
	private char[][] goodLuckText = new char[10][60];
	private char[][] bluetoothText = new char[2][60];
	private char[][] cellPhoneText = new char[50][60];
	/**
	 * Source texts that layoutLines wraps into the row buffers above.
	 */
	private char[] positionShipsText1 = new char[]{'P', 'o', 's', 'i', 't', 'i', 'o', 'n', ' ', 'y', 'o', 'u', 'r', ' ', 's', 'h', 'i', 'p', 's'};
	private char[] boardInstructionsText1 = new char[]{'P', 'o', 's', 'i', 't', 'i', 'o', 'n', ' ', 'y', 'o', 'u', 'r', ' ', 's', 'h', 'i', 'p', 's', ' ', 'o', 'n',
		' ', 't', 'h', 'e', ' ', 'l', 'o', 'w', 'e', 'r', ' ', 'b', 'o', 'a', 'r', 'd', ';', ' ', 'm', 'o', 'v', 'e', ' ', 'a', 'b', 'o',
		'u', 't', ' ', 't', 'h', 'e', ' ', 'b', 'o', 'a', 'r', 'd', ' ', 'u', 's', 'i', 'n', 'g', ' ', 't', 'h', 'e', ' ', 'c', 'u', 'r',
		's', 'o', 'r', '.', ' ', 'T', 'o', ' ', 'c', 'h', 'a', 'n', 'g', 'e', ' ', 't', 'h', 'e', ' ', 'p', 'o', 's', 'i', 't', 'i', 'o',
		'n', ' ', 'o', 'f', ' ', 'y', 'o', 'u', 'r', ' ', 's', 'h', 'i', 'p', 's', ' ', 'p', 'r', 'e', 's', 's', ' ', '0', '.', ' ', 'W', 'h',
		'e', 'n', ' ', 'y', 'o', 'u', ' ', 'h', 'a', 'v', 'e', ' ', 'c', 'h', 'a', 'n', 'g', 'e', 'd', ' ', 't', 'h', 'e', ' ', 'p', 'o', 's', 'i', 't', 'i', 'o', 'n', ' ', 'o', 
		'f', ' ', 'y', 'o', 'u', 'r', ' ', 's', 'h', 'i', 'p', ',', ' ', 'p', 'r', 'e', 's', 's', ' ', 'O', 'K', '.'};
	private char[] aimText1 = new char[]{'T', 'h', 'e', ' ', 'a', 'i', 'm', ' ', 'o', 'f', ' ', 't', 'h', 'e', ' ', 'g', 'a', 'm', 'e', ' ', 'i', 's', ' ', 't', 'o',
		' ', 's', 'i', 'n', 'k', ' ', 't', 'h', 'e', ' ', 'e', 'n', 'e', 'm', 'y', ' ', 'f', 'l', 'e', 'e', 't', ' ', 'b', 'e', 'f', 'o',
		'r', 'e', ' ', 'y', 'o', 'u', 'r', ' ', 'e', 'n', 'e', 'm', 'y', ' ', 's', 'i', 'n', 'k', 's', ' ', 'a', 'l', 'l', ' ', 'y', 'o',
		'u', 'r', ' ', 's', 'h', 'i', 'p', 's', '.'};
	private char[] howToPlayText1 = new char[]{'H', 'o', 'w', ' ', 't', 'o', ' ', 'p', 'l', 'a', 'y'};
	private char[] fireInstructionsText1 = new char[]{'O', 'n', 'c', 'e', ' ', 'y', 'o', 'u', ' ', 'h', 'a', 'v', 'e', ' ', 'p', 'o', 's', 'i', 't', 'i', 'o', 'n',
		'e', 'd', ' ', 'y', 'o', 'u', 'r', ' ', 's', 'h', 'i', 'p', 's', ',', ' ', 'c', 'h', 'o', 'o', 's', 'e', ' ', ' ', 't', 'h', 'e',
		' ', 'c', 'o', '-', 'o', 'r', 'd', 'i', 'n', 'a', 't', 'e', 's', ' ', 'o', 'n', ' ', 't', 'h', 'e', ' ', 'u', 'p', 'p', 'e', 'r',
		' ', 'b', 'o', 'a', 'r', 'd', ' ', 'w', 'h', 'i', 'c', 'h', ' ', 'y', 'o', 'u', ' ', 'w', 'i', 's', 'h', ' ', 't', 'o', ' ', 'f',
		'i', 'r', 'e', ' ', 'u', 'p', 'o', 'n', '.', ' ', 'O', 'n', ' ', 't', 'h', 'e', ' ', 'l', 'o', 'w', 'e', 'r', ' ', 'b', 'o', 'a',
		'r', 'd', ' ', 'y', 'o', 'u', ' ', 'w', 'i', 'l', 'l', ' ', 's', 'e', 'e', ' ', 'w', 'h', 'e', 'r', 'e', ' ', 'y', 'o', 'u', 'r',
		' ', 'e', 'n', 'e', 'm', 'y', ' ', 'h', 'a', 's', ' ', 'a', 't', 't', 'a', 'c', 'k', 'e', 'd', ' ', 'y', 'o', 'u', '.'};
	private char[] bluetoothText1 = new char[]{'B', 'l', 'u', 'e', 't', 'o', 'o', 't', 'h'};
	private char[] cellPhoneText1 = new char[]{'T', 'h', 'e', ' ', 'c', 'e', 'l', 'l', ' ', 'p', 'h', 'o', 'n', 'e', ' ', 'm', 'u', 's', 't', ' ', 's', 'u', 'p', 'p', 'o', 'r', 't',
		' ', 'J', 'S', 'R', '8', '2', '.', ' ', 'T', 'h', 'e', ' ', 'c', 'o', 'n', 'n', 'e', 'c', 't', 'i', 'o', 'n', ' ', 'm', 'u', 's', 't', ' ', 'b', 'e', ' ', 'a', 'c', 't', 
		'i', 'v', 'e', ' ', 'i', 'n', ' ', 't', 'h', 'e', ' ', 'c', 'e', 'l', 'l', ' ', 'p', 'h', 'o', 'n', 'e', ' ', 'i', 'n', ' ', 's', 'u', 'c', 'h', ' ', 'a', ' ', 'w', 'a',
		'y', ' ', 'w', 'h', 'e', 'n', ' ', 't', 'h', 'e', ' ', 'g', 'a', 'm', 'e', ' ', 'a', 's', 'k', 's', ' ', 'l', 'i', 'c', 'e', 'n', 's', 'e', ' ', 'f', 'o',
		'r', ' ', 'c', 'o', 'n', 'n', 'e', 'c', 't', 'i', 'o', 'n', 's', ',', ' ', 't', 'h', 'e', ' ', 'c', 'e', 'l', 'l', ' ', 'p', 'h', 'o', 'n', 'e', ' ', 'c', 'a',
		'n', ' ', 'a', 'c', 'c', 'e', 'p', 't', ' ', 't', 'h', 'e', ' ', 'r', 'e', 'q', 'u', 'e', 's', 't', '.', ' ', 'I', 't', ' ', 'i', 's', ' ', 'a', 'd', 'v', 'i', 's', 
		'a', 'b', 'l', 'e', ' ', 't', 'o', ' ', 'p', 'l', 'a', 'y', ' ', 'w', 'i', 't', 'h', 'i', 'n', ' ', 'a', ' ', 't', 'e', 'n', ' ', 'm', 'e', 't', 'e', 'r', 's', ' ', 'r', 
		'a', 'd', 'i', 'u', 's', '.', ' ', 'I', 't', ' ', 'i', 's', ' ', 'p', 'r', 'e', 'f', 'e', 'r', 'a', 'b', 'l', 'e', ' ', 't', 'h', 'a', 't', ' ', 'o', 'n', 'e', ' ', 
		'o', 'f', ' ', 't', 'h', 'e', ' ', 'p', 'l', 'a', 'y', 'e', 'r', 's', ' ', 's', 't', 'a', 'r', 't', 's', ' ', 't', 'h', 'e', ' ', 'c', 'o', 'n', 'n', 'e', 'c', 't', 'i', 
		'o', 'n', ' ', 'f', 'i', 'r', 's', 't', '.', ' ', 'W', 'h', 'e', 'n', ' ', 't', 'h', 'e', ' ', 'm', 'e', 's', 's', 'a', 'g', 'e', ' ', 'W', 'a', 'i', 't', 'i', 'n', 
		'g', ' ', 'C', 'o', 'n', 'n', 'e', 'c', 't', 'i', 'o', 'n', ' ', 'a', 'p', 'p', 'e', 'a', 'r', 's', ' ', 'i', 'n', ' ', 'i', 't', 's', ' ', 'c', 'e', 'l', 'l', ' ', 
		'p', 'h', 'o', 'n', 'e', ' ', 'd', 'i', 's', 'p', 'l', 'a', 'y', ',', ' ', 't', 'h', 'e', ' ', 'r', 'i', 'v', 'a', 'l', ' ', 'p', 'l', 'a', 'y', 'e', 'r', ' ', 'c', 
		'o', 'u', 'l', 'd', ' ', 's', 't', 'a', 'r', 't', ' ', 't', 'h', 'e', ' ', 'c', 'o', 'n', 'n', 'e', 'c', 't', 'i', 'o', 'n', '.'};
	private char[] goodLuckText1 = new char[]{'G', 'o', 'o', 'd', ' ', 'l', 'u', 'c', 'k', ',', ' ', 't', 'h', 'e', ' ', 'g', 'r', 'e', 'a', 't', 'e', 's', 't', ' ', 'n', 
		'a', 'v', 'a', 'l', ' ', 'b', 'a', 't', 't', 'l', 'e', ' ', 'o', 'f', ' ', 'a', 'l', 'l', ' ', 't', 'i', 'm', 'e', ' ', 'i', 's', ' ', 'a', 'b', 'o', 'u', 't', ' ', 't', 'o', ' ', 'b', 
		'e', 'g', 'i', 'n', ' ', 'a', 'n', 'd', ' ', 'y', 'o', 'u', ' ', 'a', 'r', 'e', ' ', 'i', 'n', ' ', 'c', 'o', 'm', 'm', 'a', 'n', 'd', '.'};
	/**
	 * Menu loop thread; startThread creates it at most once.
	 */
	public Thread thread = null;

	/**
	 * Only stores the midlet; fonts, rows, images and the thread are set up later by layoutLines.
	 */
	public SeawarCanvas(Seawar midlet) {
		this.midlet = midlet;
	}

	/**
	 * Prepares every screen: wraps each instruction text into rows, resets menu and name state,
	 * loads the images and finally starts the menu thread.
	 */
	public final void layoutLines() {
		this.margin = 5;
		// Both fonts are built the same way, so widths measured with either one match.
		this.textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.headingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Wrap width: a row breaks once the summed character widths exceed this.
		int maxWidth = this.getWidth() - this.margin;
		int lineWidth = 0;

		int row;
		int col;
		// Row counters restart at 0 so a later call rewraps from the first row.
		for (row = 0; row < 6; ++row) {
			this.lastRows[row] = 0;
		}

		// Buffers are filled with spaces so unwritten cells draw as blanks and the backtracking in
		// the wrap loops can stop on a space.
		for (row = 0; row < 2; ++row) {
			for (col = 0; col < 60; ++col) {
				this.positionShipsText[row][col] = ' ';
			}
		}

		for (row = 0; row < 20; ++row) {
			for (col = 0; col < 60; ++col) {
				this.boardInstructionsText[row][col] = ' ';
			}
		}

		for (row = 0; row < 10; ++row) {
			for (col = 0; col < 60; ++col) {
				this.aimText[row][col] = ' ';
			}
		}

		for (row = 0; row < 2; ++row) {
			for (col = 0; col < 60; ++col) {
				this.howToPlayText[row][col] = ' ';
			}
		}

		for (row = 0; row < 20; ++row) {
			for (col = 0; col < 60; ++col) {
				this.fireInstructionsText[row][col] = ' ';
			}
		}

		for (row = 0; row < 10; ++row) {
			for (col = 0; col < 60; ++col) {
				this.goodLuckText[row][col] = ' ';
			}
		}

		for (row = 0; row < 2; ++row) {
			for (col = 0; col < 60; ++col) {
				this.bluetoothText[row][col] = ' ';
			}
		}

		for (row = 0; row < 40; ++row) {
			for (col = 0; col < 60; ++col) {
				this.cellPhoneText[row][col] = ' ';
			}
		}

		row = 0;
		col = 0;

		// Each text is wrapped into rows that fit the screen width; when a row overflows,
		// the partial word is moved back to start the next row.
		int index;
		for (index = 0; index < 19; ++index) {
			lineWidth += this.textFont.charWidth(this.positionShipsText1[index]);
			this.positionShipsText[this.lastRows[0]][col] = this.positionShipsText1[index];
			// On overflow the loop walks back from the overflowing character, blanking it and each
			// earlier character of the same word and lowering index in step, until it reaches the
			// space before the word; the for's ++index then resumes at the word's first letter,
			// which is retyped at column 0 of the next row. The space stays at the end of the
			// finished row.
			if (lineWidth > maxWidth) {
				while (this.positionShipsText[this.lastRows[0]][col] != ' ') {
					this.positionShipsText[this.lastRows[0]][col] = ' ';
					--col;
					--index;
				}

				col = 0;
				// The row counter moves on, so the next characters go to the following row and
				// drawInstructions later draws rows 0 to this value.
				++this.lastRows[0];
				lineWidth = 0;
			} else {
				++col;
			}
		}

		// Width and column restart for each text; the row counter is per text in lastRows.
		lineWidth = 0;
		col = 0;

		// Same wrapping as above, tracked in lastRows[1]; the loop bound is the number of
		// characters taken from the source.
		for (index = 0; index < 183; ++index) {
			lineWidth += this.textFont.charWidth(this.boardInstructionsText1[index]);
			this.boardInstructionsText[this.lastRows[1]][col] = this.boardInstructionsText1[index];
			if (lineWidth > maxWidth) {
				while (this.boardInstructionsText[this.lastRows[1]][col] != ' ') {
					this.boardInstructionsText[this.lastRows[1]][col] = ' ';
					--col;
					--index;
				}

				col = 0;
				++this.lastRows[1];
				lineWidth = 0;
			} else {
				++col;
			}
		}

		lineWidth = 0;
		col = 0;

		// Wraps the aim text, tracked in lastRows[2].
		for (index = 0; index < 86; ++index) {
			lineWidth += this.textFont.charWidth(this.aimText1[index]);
			this.aimText[this.lastRows[2]][col] = this.aimText1[index];
			if (lineWidth > maxWidth) {
				while (this.aimText[this.lastRows[2]][col] != ' ') {
					this.aimText[this.lastRows[2]][col] = ' ';
					--col;
					--index;
				}

				col = 0;
				++this.lastRows[2];
				lineWidth = 0;
			} else {
				++col;
			}
		}

		lineWidth = 0;
		col = 0;

		// Wraps the how-to-play heading, tracked in lastRows[3].
		for (index = 0; index < 11; ++index) {
			lineWidth += this.textFont.charWidth(this.howToPlayText1[index]);
			this.howToPlayText[this.lastRows[3]][col] = this.howToPlayText1[index];
			if (lineWidth > maxWidth) {
				while (this.howToPlayText[this.lastRows[3]][col] != ' ') {
					this.howToPlayText[this.lastRows[3]][col] = ' ';
					--col;
					--index;
				}

				col = 0;
				++this.lastRows[3];
				lineWidth = 0;
			} else {
				++col;
			}
		}

		lineWidth = 0;
		col = 0;

		// Wraps the firing text, tracked in lastRows[4].
		for (index = 0; index < 176; ++index) {
			lineWidth += this.headingFont.charWidth(this.fireInstructionsText1[index]);
			this.fireInstructionsText[this.lastRows[4]][col] = this.fireInstructionsText1[index];
			if (lineWidth > maxWidth) {
				while (this.fireInstructionsText[this.lastRows[4]][col] != ' ') {
					this.fireInstructionsText[this.lastRows[4]][col] = ' ';
					--col;
					--index;
				}

				col = 0;
				++this.lastRows[4];
				lineWidth = 0;
			} else {
				++col;
			}
		}

		lineWidth = 0;
		col = 0;

		// Wraps the good-luck text, tracked in lastRows[5].
		for (index = 0; index < 90; ++index) {
			lineWidth += this.textFont.charWidth(this.goodLuckText1[index]);
			this.goodLuckText[this.lastRows[5]][col] = this.goodLuckText1[index];
			if (lineWidth > maxWidth) {
				while (this.goodLuckText[this.lastRows[5]][col] != ' ') {
					this.goodLuckText[this.lastRows[5]][col] = ' ';
					--col;
					--index;
				}

				col = 0;
				++this.lastRows[5];
				lineWidth = 0;
			} else {
				++col;
			}
		}

		lineWidth = 0;
		col = 0;

		// Wraps the Bluetooth heading, tracked in lastRows[6].
		for (index = 0; index < 9; ++index) {
			lineWidth += this.textFont.charWidth(this.bluetoothText1[index]);
			this.bluetoothText[this.lastRows[6]][col] = this.bluetoothText1[index];
			if (lineWidth > maxWidth) {
				while (this.bluetoothText[this.lastRows[6]][col] != ' ') {
					this.bluetoothText[this.lastRows[6]][col] = ' ';
					--col;
					--index;
				}

				col = 0;
				++this.lastRows[6];
				lineWidth = 0;
			} else {
				++col;
			}
		}

		lineWidth = 0;
		col = 0;

		// Wraps the phone requirements text, tracked in lastRows[7].
		for (index = 0; index < 417; ++index) {
			lineWidth += this.textFont.charWidth(this.cellPhoneText1[index]);
			this.cellPhoneText[this.lastRows[7]][col] = this.cellPhoneText1[index];
			if (lineWidth > maxWidth) {
				while (this.cellPhoneText[this.lastRows[7]][col] != ' ') {
					this.cellPhoneText[this.lastRows[7]][col] = ' ';
					--col;
					--index;
				}

				col = 0;
				++this.lastRows[7];
				lineWidth = 0;
			} else {
				++col;
			}
		}

		// One scroll press then moves the instructions by exactly one text line.
		this.scrollStep = this.textFont.getHeight();
		this.menuIndex = 0;
		this.modeSelection = 0;
		// Sets the multi-tap reference time half a second ahead.
		this.lastTickTime = System.currentTimeMillis() + 500L;
		this.soundSelection = 0;
		this.map = 0;

		// Empties all eight name slots: a space for the letter and -1 for its code.
		for (row = 0; row < 8; ++row) {
			this.name[row] = ' ';
			this.codes[row] = -1;
		}

		// An IOException from any load ends the loading at that point, leaving that image and the
		// ones after it null.
		try {
			this.seawarImage = Image.createImage("/seawar.png");
			this.optionsImage = Image.createImage("/opciones.png");
			// The mode-menu images are loaded under the same Bluetooth check that selectMenuItem
			// uses before showing the mode menu.
			if (this.midlet.bluetoothAvailable && this.midlet.bluetoothSetup != null && this.midlet.bluetoothSetup.localDevice != null) {
				this.modeBackground = Image.createImage("/menusonido.png");
				this.modeImage = Image.createImage("/modo.png");
				this.superModeImage = Image.createImage("/supermodo.png");
			}

			this.personaImage = Image.createImage("/persona.png");
			this.fontImage = Image.createImage("/fuente.png");
			this.zoneImage = Image.createImage("/zona.png");
			// The sound-menu and splash images are loaded only when the current screen is not the
			// main menu; showMainMenu drops them again.
			if (this.midlet.screen != 2) {
				this.soundMenuImage = Image.createImage("/menusonido.png");
				this.soundImage = Image.createImage("/sonido.png");
				this.splashImage = Image.createImage("/kitmaker.png");
			}
		} catch (IOException e) {
		}

		// Started last, so the loop does not paint before the rows and images exist.
		this.startThread();
	}

	/**
	 * The null check keeps repeated calls from starting a second loop.
	 */
	private void startThread() {
		if (this.thread == null) {
			this.thread = new Thread(this);
			this.thread.start();
		}

	}

	/**
	 * Clears the canvas to black, then hands drawing to the method for the current screen number.
	 */
	protected final void paint(Graphics graphics) {
		if (this.midlet.screen != 1 || this.midlet.screen != 3) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		}

		// Screen numbers: 1 credits, 2 main menu, 3 instructions, 4 mode menu, 5 name entry, 6
		// sound menu, 7 zone map, 8 splash.
		switch (this.midlet.screen) {
			case 1:
				this.drawCredits(graphics);
				return;
			case 2:
				this.drawMenu(graphics);
				return;
			case 3:
				this.drawInstructions(graphics);
				return;
			case 4:
				this.drawModeMenu(graphics);
				return;
			case 5:
				this.drawNameEntry(graphics);
				return;
			case 6:
				this.drawSoundMenu(graphics);
				return;
			case 7:
				this.drawZoneMap(graphics);
				return;
			case 8:
				this.drawSplash(graphics);
			default:
		}
	}

	/**
	 * Treats a select request from the midlet as FIRE on the current screen. Name entry
	 * confirms only when at least one letter exists.
	 */
	private void handleSelect() {
		switch (this.midlet.screen) {
			case 1:
				this.onCreditsKey(FIRE);
				return;
			case 2:
				this.navigateMenu(FIRE);
				return;
			case 3:
				this.scrollInstructions(FIRE);
				return;
			case 4:
				this.navigateModeMenu(FIRE);
				return;
			case 5:
				if (this.nameLength > 0) {
					// All eight slots are copied, so the midlet gets space and -1 padding after
					// the typed letters.
					for (int i = 0; i < 8; i++) {
						this.midlet.playerName[i] = this.name[i];
						this.midlet.playerNameCodes[i] = this.codes[i];
					}

					Runtime.getRuntime().gc();
					// Mode 1 goes to the midlet's player canvas; any other mode goes to the zone
					// map first.
					if (this.midlet.gameMode == 1) this.midlet.showPlayerCanvas();
					else this.showZoneMap();
				}
				return;
			case 6:
				this.navigateSoundMenu(FIRE);
				return;
			case 7:
				this.navigateZoneMap(FIRE);
			default:
		}
	}

	protected final void keyPressed(int keyCode) {
		// Key codes -6 and -7 quit the midlet from any screen; every other key is converted to a
		// game action and routed by screen.
		if (keyCode != -6 && keyCode != -7) {
			this.gameAction = this.getGameAction(keyCode);
			switch (this.midlet.screen) {
				case 1:
					this.onCreditsKey(this.gameAction);
					return;
				case 2:
					this.navigateMenu(this.gameAction);
					return;
				case 3:
					this.scrollInstructions(this.gameAction);
					return;
				case 4:
					this.navigateModeMenu(this.gameAction);
					return;
				case 5:
					// Name entry gets the raw key code because it has to know which digit was
					// pressed, not only the game action.
					this.handleNameKey(keyCode);
					return;
				case 6:
					this.navigateSoundMenu(this.gameAction);
					return;
				case 7:
					this.navigateZoneMap(this.gameAction);
				default:
			}
		} else {
			this.midlet.quit();
		}
	}

	/**
	 * Each credit row's y is its fixed base minus scrollY plus creditsOffset, so the whole roll
	 * moves up together; with scrollY 205 the title (base 10) sits at 10 - 205 + 185 = -10, just
	 * above the top. Anchor 17 is HCENTER|TOP, which centres each row on half the screen width.
	 */
	private void drawCredits(Graphics graphics) {
		this.savedColor = graphics.getColor();
		this.savedFont = graphics.getFont();
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		// Labels and headings use bold or italic medium monospace, and each switch of font is set
		// on the Graphics before the rows that use it.
		this.titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		graphics.setFont(this.titleFont);
		graphics.setColor(0, 0, 255);
		graphics.drawChars(this.titleText, 0, this.titleText.length, this.getWidth() / 2, 10 - this.scrollY + this.creditsOffset, 17);
		this.titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
		graphics.setFont(this.titleFont);
		graphics.setColor(127, 127, 255);
		graphics.drawChars(this.directedText, 0, this.directedText.length, this.getWidth() / 2, 35 - this.scrollY + this.creditsOffset, 17);
		graphics.drawChars(this.betaTesterText, 0, this.betaTesterText.length, this.getWidth() / 2, 80 - this.scrollY + this.creditsOffset, 17);
		graphics.drawChars(this.screenplayText, 0, this.screenplayText.length, this.getWidth() / 2, 130 - this.scrollY + this.creditsOffset, 17);
		graphics.drawChars(this.designerText, 0, this.designerText.length, this.getWidth() / 2, 165 - this.scrollY + this.creditsOffset, 17);
		graphics.drawChars(this.soundsText, 0, this.soundsText.length, this.getWidth() / 2, 200 - this.scrollY + this.creditsOffset, 17);
		graphics.drawChars(this.programmerText, 0, this.programmerText.length, this.getWidth() / 2, 235 - this.scrollY + this.creditsOffset, 17);
		this.titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
		graphics.setFont(this.titleFont);
		graphics.setColor(255, 255, 255);
		graphics.drawChars(this.directorText1, 0, this.directorText1.length, this.getWidth() / 2, 50 - this.scrollY + this.creditsOffset, 17);
		graphics.drawChars(this.directorText2, 0, this.directorText2.length, this.getWidth() / 2, 60 - this.scrollY + this.creditsOffset, 17);
		graphics.drawChars(this.betaTesterNameText1, 0, this.betaTesterNameText1.length, this.getWidth() / 2, 95 - this.scrollY + this.creditsOffset, 17);
		graphics.drawChars(this.betaTesterNameText2, 0, this.betaTesterNameText2.length, this.getWidth() / 2, 110 - this.scrollY + this.creditsOffset, 17);
		graphics.drawChars(this.screenplayNameText, 0, this.screenplayNameText.length, this.getWidth() / 2, 145 - this.scrollY + this.creditsOffset, 17);
		graphics.drawChars(this.designerNameText, 0, this.designerNameText.length, this.getWidth() / 2, 180 - this.scrollY + this.creditsOffset, 17);
		graphics.drawChars(this.soundsNameText, 0, this.soundsNameText.length, this.getWidth() / 2, 215 - this.scrollY + this.creditsOffset, 17);
		graphics.drawChars(this.programmerNameText1, 0, this.programmerNameText1.length, this.getWidth() / 2, 250 - this.scrollY + this.creditsOffset, 17);
		graphics.drawChars(this.programmerNameText2, 0, this.programmerNameText2.length, this.getWidth() / 2, 260 - this.scrollY + this.creditsOffset, 17);
		this.titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		graphics.setFont(this.titleFont);
		graphics.setColor(0, 0, 255);
		graphics.drawChars(this.productionText, 0, this.productionText.length, this.getWidth() / 2, 300 - this.scrollY + this.creditsOffset, 17);
		graphics.drawChars(this.producerNameText, 0, this.producerNameText.length, this.getWidth() / 2, 315 - this.scrollY + this.creditsOffset, 17);
		// The caller's font and colour are put back so drawing after this method is unaffected.
		graphics.setFont(this.savedFont);
		graphics.setColor(this.savedColor);
		Runtime.getRuntime().gc();
	}

	/**
	 * The loop runs until a game runs. The thread also handles pending select requests
	 * from the midlet, so screen changes happen on this thread.
	 */
	public final void run() {
		while(!this.midlet.gameRunning) {
			// A nonzero resultCode is a select request from the midlet; it is cleared before
			// handling so one request acts only once, on this thread.
			if(this.midlet.resultCode != 0) {
				this.midlet.resultCode = 0;
				this.handleSelect();
			}

			// The splash is painted once, held for two seconds, then replaced by the sound menu.
			if(this.midlet.screen == 8) {
				this.repaint();

				try {
					Thread.sleep(2000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				this.showSoundMenu();
			} else if(this.midlet.screen == 1) {
				this.lastTickTime = System.currentTimeMillis();
				// Moves the credits 3 pixels per frame; e.g. 549 becomes 552, and the next frame
				// resets it to 0, restarting the roll.
				this.scrollY = this.scrollY < 550?this.scrollY + 3:0;
				this.repaint();
				// The frame is padded to about 33 ms, roughly 30 frames per second; a slower paint
				// skips the sleep.
				this.frameTime = System.currentTimeMillis() - this.lastTickTime;
				if(this.frameTime < 33L) {
					try {
						Thread.sleep(33L - this.frameTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else if(this.midlet.screen != 7) {
				this.repaint();

				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * FIRE leaves the credits for the main menu; other actions are ignored.
	 */
	private void onCreditsKey(int action) {
		switch (action) {
			case FIRE:
				this.showMainMenu();
				break;
			default:
		}

	}

	private void drawMenu(Graphics graphics) {
		// Anchor 36 is BOTTOM|LEFT, so the background's bottom edge sits on the screen's bottom.
		graphics.drawImage(this.seawarImage, 0, this.getHeight(), 36);
		this.savedClipX = graphics.getClipX();
		this.savedClipY = graphics.getClipY();
		this.savedClipWidth = graphics.getClipWidth();
		this.savedClipHeight = graphics.getClipHeight();
		// optionsImage holds five item frames stacked vertically; the clip is one frame tall (a
		// fifth of the image), placed two fifths of the image height above the bottom.
		graphics.setClip(this.seawarImage.getWidth() / 2 - this.optionsImage.getWidth() * 2 / 5, this.getHeight() - this.optionsImage.getHeight() * 2 / 5, this.optionsImage.getWidth(), this.optionsImage.getHeight() / 5);
		// The strip is shifted up by menuIndex frame heights so the chosen frame lands inside the
		// clip; with menuIndex 2 it is drawn two fifths of its height higher, showing the third
		// frame.
		graphics.drawImage(this.optionsImage, this.seawarImage.getWidth() / 2 - this.optionsImage.getWidth() * 2 / 5, this.menuIndex * (-this.optionsImage.getHeight() / 5) + this.getHeight() - this.optionsImage.getHeight() * 2 / 5, 20);
		// Restores the clip saved above so later drawing is not cut to the frame.
		graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
		graphics.setColor(0, 0, 255);
		graphics.setColor(this.savedColor);
	}

	/**
	 * LEFT wraps from 0 to 4 and RIGHT from 4 to 0; FIRE acts on the highlighted item.
	 */
	private void navigateMenu(int action) {
		switch (action) {
			case LEFT:
			case KEY_NUM4:
				if (this.menuIndex > 0) {
					this.menuIndex--;
				} else if (this.menuIndex == 0) {
					this.menuIndex = 4;
				}

				this.repaint();
				return;
			case RIGHT:
			case KEY_NUM6:
				if (this.menuIndex < 4) {
					this.menuIndex++;
				} else if (this.menuIndex == 4) {
					this.menuIndex = 0;
				}

				this.repaint();
				return;
			case FIRE:
				this.selectMenuItem();
				return;
			default:
		}
	}

	/**
	 * Draws the wrapped texts in this order: positioning heading, board text, aim, how-to-play
	 * heading, firing text, Bluetooth heading, phone text, good luck. offset collects the height
	 * of each block drawn so far (plus half a line after some), and every row's y is startY +
	 * offset + row * line height, so changing startY scrolls the whole page.
	 */
	private void drawInstructions(Graphics graphics) {
		int offset = 0;
		this.savedFont = graphics.getFont();
		int color = graphics.getColor();
		graphics.setColor(0, 0, 0);
		graphics.setFont(this.textFont);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.setFont(this.headingFont);
		graphics.setColor(0, 0, 255);

		int line;
		for (line = 0; line <= this.lastRows[0]; ++line) {
			graphics.drawChars(this.positionShipsText[line], 0, 19, this.margin, this.startY + offset + line * this.textFont.getHeight(), 20);
		}

		offset = offset + (this.lastRows[0] + 1) * this.headingFont.getHeight();
		graphics.setFont(this.textFont);
		graphics.setColor(255, 255, 255);

		for (line = 0; line <= this.lastRows[1]; ++line) {
			graphics.drawChars(this.boardInstructionsText[line], 0, this.boardInstructionsText[line].length, this.margin, this.startY + offset + line * this.textFont.getHeight(), 20);
		}

		offset = offset + (this.lastRows[1] + 1) * this.textFont.getHeight();
		offset = offset + this.textFont.getHeight() / 2;

		for (line = 0; line <= this.lastRows[2]; ++line) {
			graphics.drawChars(this.aimText[line], 0, this.aimText[line].length, this.margin, this.startY + offset + line * this.textFont.getHeight(), 20);
		}

		offset = offset + (this.lastRows[2] + 1) * this.textFont.getHeight();
		offset = offset + this.textFont.getHeight() / 2;
		graphics.setFont(this.headingFont);
		graphics.setColor(0, 0, 255);

		for (line = 0; line <= this.lastRows[3]; ++line) {
			graphics.drawChars(this.howToPlayText[line], 0, 14, this.margin, this.startY + offset + line * this.textFont.getHeight(), 20);
		}

		offset = offset + (this.lastRows[3] + 1) * this.headingFont.getHeight();
		graphics.setFont(this.textFont);
		graphics.setColor(255, 255, 255);

		for (line = 0; line <= this.lastRows[4]; ++line) {
			graphics.drawChars(this.fireInstructionsText[line], 0, this.fireInstructionsText[line].length, this.margin, this.startY + offset + line * this.headingFont.getHeight(), 20);
		}

		offset = offset + (this.lastRows[4] + 1) * this.textFont.getHeight();
		offset = offset + this.textFont.getHeight() / 2;
		graphics.setFont(this.headingFont);
		graphics.setColor(0, 0, 255);

		for (line = 0; line <= this.lastRows[6]; ++line) {
			graphics.drawChars(this.bluetoothText[line], 0, 11, this.margin, this.startY + offset + line * this.textFont.getHeight(), 20);
		}

		offset = offset + (this.lastRows[6] + 1) * this.headingFont.getHeight();
		graphics.setFont(this.textFont);
		graphics.setColor(255, 255, 255);

		for (line = 0; line <= this.lastRows[7]; ++line) {
			graphics.drawChars(this.cellPhoneText[line], 0, this.cellPhoneText[line].length, this.margin, this.startY + offset + line * this.headingFont.getHeight(), 20);
		}

		offset = offset + (this.lastRows[7] + 1) * this.textFont.getHeight();
		offset = offset + this.textFont.getHeight() / 2;
		graphics.setFont(this.textFont);
		graphics.setColor(0, 0, 255);

		for (line = 0; line <= this.lastRows[5]; ++line) {
			graphics.drawChars(this.goodLuckText[line], 0, this.goodLuckText[line].length, this.margin, this.startY + offset + line * this.textFont.getHeight(), 20);
		}

		offset = offset + (this.lastRows[5] + 1) * this.textFont.getHeight();
		graphics.setColor(color);
		graphics.setFont(this.savedFont);
		// Bottom of the page, used by scrollInstructions to decide whether more text lies below
		// the screen.
		this.instructionsY = this.startY + offset;
	}

	/**
	 * UP scrolls back only while the top is above its start of 10; DOWN scrolls only while the
	 * page bottom is lower than one step above the screen bottom; FIRE returns to the main menu.
	 */
	private void scrollInstructions(int action) {
		switch (action) {
			case UP:
				if (this.startY < 10) {
					this.startY += this.scrollStep;
					this.repaint();
				}

				return;
			case DOWN:
				// E.g. with a 208-pixel screen and a 13-pixel step, DOWN works while instructionsY
				// exceeds 195.
				if (this.instructionsY > this.getHeight() - this.scrollStep) {
					this.startY -= this.scrollStep;
					this.repaint();
				}

			default:
				return;
			case FIRE:
				Runtime.getRuntime().gc();
				this.showMainMenu();
		}
	}

	/**
	 * The background is drawn at the top-left, with superModeImage centred at 70% of its height.
	 */
	private void drawModeMenu(Graphics graphics) {
		graphics.drawImage(this.modeBackground, 0, 0, 20);
		this.savedClipX = graphics.getClipX();
		this.savedClipY = graphics.getClipY();
		this.savedClipWidth = graphics.getClipWidth();
		this.savedClipHeight = graphics.getClipHeight();
		graphics.drawImage(this.superModeImage, this.modeBackground.getWidth() / 2 - this.superModeImage.getWidth() / 2, this.modeBackground.getHeight() * 7 / 10, 20);
		// modeImage holds two frames side by side; the clip is one frame wide and sits centred
		// half a superModeImage height below it.
		graphics.setClip(this.modeBackground.getWidth() / 2 - this.modeImage.getWidth() / 4, this.modeBackground.getHeight() * 7 / 10 + this.superModeImage.getHeight() * 3 / 2, this.modeImage.getWidth() / 2, this.modeImage.getHeight());
		// The strip is shifted left by modeSelection frame widths, so selection 1 moves the second
		// frame into the clip.
		graphics.drawImage(this.modeImage, this.modeSelection * (-this.modeImage.getWidth() / 2) + this.modeBackground.getWidth() / 2 - this.modeImage.getWidth() / 4, this.modeBackground.getHeight() * 7 / 10 + this.superModeImage.getHeight() * 3 / 2, 20);
		graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
	}

	/**
	 * LEFT and RIGHT toggle between the two modes; FIRE stores the choice as midlet.gameMode and
	 * opens name entry.
	 */
	private void navigateModeMenu(int action) {
		switch (action) {
			case LEFT:
			case KEY_NUM4:
				if (this.modeSelection > 0) {
					this.modeSelection--;
				} else if (this.modeSelection == 0) {
					this.modeSelection = 1;
				}

				this.repaint();
				return;
			case RIGHT:
			case KEY_NUM6:
				if (this.modeSelection < 1) {
					this.modeSelection++;
				} else if (this.modeSelection == 1) {
					this.modeSelection = 0;
				}

				this.repaint();
			default:
				return;
			case FIRE:
				this.midlet.gameMode = this.modeSelection;
				Runtime.getRuntime().gc();
				this.showNameEntry();
		}
	}

	/**
	 * Draws the typed name centred under the portrait, one 12-pixel slot per letter, each glyph
	 * cut from fontImage by a clip.
	 */
	private void drawNameEntry(Graphics graphics) {
		graphics.drawImage(this.personaImage, 0, 0, 20);
		this.savedClipX = graphics.getClipX();
		this.savedClipY = graphics.getClipY();
		this.savedClipWidth = graphics.getClipWidth();
		this.savedClipHeight = graphics.getClipHeight();

		// Each letter is cut out of the font strip: 13 glyphs per row, two rows.
		for (int pos = 0; pos < this.nameLength; ++pos) {
			if (this.codes[pos] >= 0) {
				int glyphRow;
				int glyphCol;
				// Codes 0 to 12 are in the strip's top row and 13 to 25 in its bottom row; e.g.
				// code 15 gives row 1, column 2.
				if (this.codes[pos] > 12) {
					glyphRow = 1;
					glyphCol = this.codes[pos] - 13;
				} else {
					glyphRow = 0;
					glyphCol = this.codes[pos];
				}

				// Centres the name: with three letters, -(3 + 1) / 2 = -2, so the slots are -2, -1
				// and 0 and the first letter starts 24 pixels left of centre.
				int slot = -(this.nameLength + 1) / 2 + pos;
				graphics.setClip(this.personaImage.getWidth() * 1 / 2 + slot * 12, this.personaImage.getHeight() * 7 / 10 + 49, this.fontImage.getWidth() / 13, this.fontImage.getHeight() / 2);
				// The strip is moved left by the glyph's column width and up by half its height
				// for row 1, so the wanted glyph falls inside the clip.
				graphics.drawImage(this.fontImage, this.personaImage.getWidth() * 1 / 2 + slot * 12 - glyphCol * (this.fontImage.getWidth() / 13), glyphRow * (-this.fontImage.getHeight() / 2) + this.personaImage.getHeight() * 7 / 10 + 49, 20);
			}
		}

		graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
	}

	// Multi-tap entry: keys 2-9 cycle through their letters when pressed again within 500 ms.
	private void handleNameKey(int keyCode) {
		this.gameAction = this.getGameAction(keyCode);
		if (!this.cursorVisible || !this.screenReady) {
			// A FIRE action confirms the name unless it came from key '5', which types J, K or L;
			// once all eight slots are filled, key '5' confirms instead.
			if ((this.gameAction != FIRE || keyCode == KEY_NUM5) && (this.nameLength != 8 || keyCode != KEY_NUM5)) {
				// LEFT deletes, except when it comes from key '4', which must still type G, H or
				// I; '*' deletes as well.
				boolean isLeft = this.gameAction == LEFT && keyCode != KEY_NUM4;
				if (isLeft || keyCode == KEY_STAR) {
					if (this.nameLength > 0) {
						this.name[this.nameLength - 1] = ' ';
						this.codes[this.nameLength - 1] = -1;
						if (this.nameLength > 0) {
							--this.nameLength;
						}
						// Resets the key memory so the next press starts a new letter rather than
						// cycling the deleted one.
						this.lastDigit = -1;
					}
				} else {
					// Keys '2' to '9' become 0 to 7, an index into keyLetters; any other key gives a
					// digit outside that range.
					int digit = keyCode - KEY_NUM2;
					if (digit >= 0 && digit < 8) {
						// A different key begins a new letter at its first character.
						if (digit != this.lastDigit) {
							this.repeat = 0;
							this.lastDigit = digit;
							// With eight letters already, no slot is added and the new letter
							// overwrites the last one.
							if (this.nameLength < 8) {
								++this.nameLength;
							}
						} else {
							// The same key within 500 ms of the last letter cycles that letter;
							// after a longer pause it starts another letter with the same key.
							this.frameTime = System.currentTimeMillis() - this.lastTickTime;
							if (this.frameTime <= 500L) {
								++this.repeat;
							} else {
								this.repeat = 0;
								if (this.nameLength < 8) {
									++this.nameLength;
								}
							}

							// Wraps past the group's end: pressing '7' quickly five times gives P,
							// Q, R, S, then P again.
							if (this.repeat >= keyLetters[digit].length()) {
								this.repeat = 0;
							}
						}
					} else {
						// Any key outside 2 to 9 breaks the cycle, so the next digit starts a new
						// letter.
						this.lastDigit = -1;
					}

					if (digit >= 0 && digit < 8) {
						// The letter always goes into the last filled slot, whether it was just
						// added or is being cycled.
						this.name[this.nameLength - 1] = keyLetters[digit].charAt(this.repeat);
						int code = 0;

						// The code is the number of letters on the lower keys plus the repeat
						// count; for '4' pressed twice, 3 + 3 + 1 = 7, which is H.
						for (int k = 0; k < digit; ++k) {
							code += keyLetters[k].length();
						}

						this.codes[this.nameLength - 1] = code + this.repeat;
						// Starts the 500 ms window for cycling this letter.
						this.lastTickTime = System.currentTimeMillis();
					}
				}

				this.repaint();
			} else if (this.nameLength > 0) {
				for (int i = 0; i < 8; i++) {
					this.midlet.playerName[i] = this.name[i];
					this.midlet.playerNameCodes[i] = this.codes[i];
				}

				Runtime.getRuntime().gc();
				if (this.midlet.gameMode == 1) this.midlet.showPlayerCanvas();
				else this.showZoneMap();
			}
		}
	}

	/**
	 * Background at the top-left; the two-frame sound image is clipped below it.
	 */
	private void drawSoundMenu(Graphics graphics) {
		graphics.drawImage(this.soundMenuImage, 0, 0, 20);
		this.savedClipX = graphics.getClipX();
		this.savedClipY = graphics.getClipY();
		this.savedClipWidth = graphics.getClipWidth();
		this.savedClipHeight = graphics.getClipHeight();
		// The same two-frame layout as the mode menu; soundSelection picks the frame.
		graphics.setClip(this.soundMenuImage.getWidth() / 2 - this.soundImage.getWidth() / 4, this.soundMenuImage.getHeight() * 7 / 10, this.soundImage.getWidth() / 2, this.soundImage.getHeight());
		graphics.drawImage(this.soundImage, this.soundSelection * (-this.soundImage.getWidth() / 2) + this.soundMenuImage.getWidth() / 2 - this.soundImage.getWidth() / 4, this.soundMenuImage.getHeight() * 7 / 10, 20);
		graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
	}

	/**
	 * LEFT and RIGHT toggle between the two choices; FIRE applies the choice and returns to the
	 * main menu.
	 */
	private void navigateSoundMenu(int action) {
		switch (action) {
			case LEFT:
			case KEY_NUM4:
				if (this.soundSelection > 0) {
					this.soundSelection--;
				} else if (this.soundSelection == 0) {
					this.soundSelection = 1;
				}

				this.repaint();
				return;
			case RIGHT:
			case KEY_NUM6:
				if (this.soundSelection < 1) {
					this.soundSelection++;
				} else if (this.soundSelection == 1) {
					this.soundSelection = 0;
				}

				this.repaint();
			default:
				return;
			case FIRE:
				// Frame 0 means sound on and frame 1 means off.
				this.midlet.soundPlayer.setEnabled(this.soundSelection == 0);
				Runtime.getRuntime().gc();
				// The menu switch happens before updateMusic, which then starts or stops music to
				// match the choice.
				this.showMainMenu();
				this.updateMusic();
		}
	}

	/**
	 * For each of the four zones, prints its coordinates in green at the top, its name in red
	 * below the middle, and a 15-pixel square at a fixed position on the zone image, which is
	 * drawn at the top-left so those positions line up.
	 */
	private void drawZoneMap(Graphics graphics) {
		graphics.drawImage(this.zoneImage, 0, 0, 20);
		this.savedColor = graphics.getColor();
		this.savedFont = graphics.getFont();
		this.titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		graphics.setFont(this.titleFont);
		switch (this.map) {
			case 0:
				graphics.setColor(0, 255, 0);
				graphics.drawString("LATITUDE:43º0\'0\'\'NORTH", this.zoneImage.getWidth() / 2, 5, 17);
				graphics.drawString("LONGITUDE:11º0\'0\'\'WEST", this.zoneImage.getWidth() / 2, 20, 17);
				graphics.setColor(255, 0, 0);
				graphics.drawString("FINISTERRE", this.zoneImage.getWidth() / 2, this.zoneImage.getHeight() / 2 + 20, 17);
				graphics.drawRect(23, 224, 15, 15);
				break;
			case 1:
				graphics.setColor(0, 255, 0);
				graphics.drawString("LATITUDE:55º0\'0\'\'NORTH", this.zoneImage.getWidth() / 2, 5, 17);
				graphics.drawString("LONGITUDE:4º0\'0\'\'EAST", this.zoneImage.getWidth() / 2, 20, 17);
				graphics.setColor(255, 0, 0);
				graphics.drawString("NORTH SEA", this.zoneImage.getWidth() / 2, this.zoneImage.getHeight() / 2 + 20, 17);
				graphics.drawRect(56, 154, 15, 15);
				break;
			case 2:
				graphics.setColor(0, 255, 0);
				graphics.drawString("LATITUDE:37º0\'0\'\'NORTH", this.zoneImage.getWidth() / 2, 5, 17);
				graphics.drawString("LONGITUDE:18º0\'0\'\'EAST", this.zoneImage.getWidth() / 2, 20, 17);
				graphics.setColor(255, 0, 0);
				graphics.drawString("MEDITERRANEAN SEA", this.zoneImage.getWidth() / 2, this.zoneImage.getHeight() / 2 + 20, 17);
				graphics.drawRect(138, 273, 15, 15);
				break;
			case 3:
				graphics.setColor(0, 255, 0);
				graphics.drawString("LATITUDE:57º0\'0\'\'NORTH", this.zoneImage.getWidth() / 2, 5, 17);
				graphics.drawString("LONGITUDE:20º0\'0\'\'EAST", this.zoneImage.getWidth() / 2, 20, 17);
				graphics.setColor(255, 0, 0);
				graphics.drawString("BALTIC SEA", this.zoneImage.getWidth() / 2, this.zoneImage.getHeight() / 2 + 20, 17);
				graphics.drawRect(153, 129, 15, 15);
				break;
			default:
				break;
		}
		// Restores the colour and font saved at the start.
		graphics.setColor(this.savedColor);
		graphics.setFont(this.savedFont);
	}

	/**
	 * The zone index wraps between 0 and 3; FIRE starts the game against the phone.
	 */
	private void navigateZoneMap(int action) {
		switch (action) {
			case LEFT:
			case KEY_NUM4:
				if (this.map > 0) {
					this.map--;
				} else if (this.map == 0) {
					this.map = 3;
				}

				this.repaint();
				return;
			case RIGHT:
			case KEY_NUM6:
				if (this.map < 3) {
					this.map++;
				} else if (this.map == 3) {
					this.map = 0;
				}

				this.repaint();
			default:
				return;
			case FIRE:
				// Frees memory before the game canvas takes over.
				Runtime.getRuntime().gc();
				this.midlet.showBattleshipCanvas();
				return;
		}
	}

	private void drawSplash(Graphics graphics) {
		// Anchor 20 is TOP|LEFT, placing the splash at the screen's corner.
		graphics.drawImage(this.splashImage, 0, 0, 20);
	}

	/**
	 * Last game action from getGameAction, shared by keyPressed and handleNameKey.
	 */
	int gameAction;
	/**
	 * Clip saved by each clipping draw method and restored after its frame is drawn.
	 */
	int savedClipX;
	int savedClipY;
	int savedClipWidth;
	int savedClipHeight;

	/**
	 * Music is started or stopped to match the sound player's current setting.
	 */
	public final void updateMusic() {
		if (this.midlet.soundPlayer.isEnabled()) {
			this.midlet.soundPlayer.playMusic();
		} else {
			this.midlet.soundPlayer.stopMusic();
		}
	}

	/**
	 * Drops the splash and sound-menu images, which only layoutLines loads, then shows the main
	 * menu with music stopped.
	 */
	private void showMainMenu() {
		this.soundMenuImage = null;
		this.soundImage = null;
		this.splashImage = null;
		Runtime.getRuntime().gc();

		// On any exception here the method calls itself again and repeats these steps.
		try {
			if (this.midlet.soundPlayer != null && this.midlet.soundPlayer.isEnabled()) {
				this.midlet.soundPlayer.stopMusic();
			}

			this.midlet.screen = 2;
			// After an exit request the highlight goes to item 4 and the request is cleared;
			// otherwise the midlet's remembered item is highlighted again.
			if (this.midlet.exitRequested) {
				this.menuIndex = 4;
				this.midlet.exitRequested = false;
			} else {
				this.menuIndex = this.midlet.menuIndex;
			}
		} catch (Exception e) {
			this.showMainMenu();
		}

		this.repaint();
	}

	/**
	 * Each show method sets the screen number and repaints; an exception leads to a garbage
	 * collection and another attempt.
	 */
	private void showInstructions() {
		try {
			this.midlet.screen = 3;
		} catch (Exception e) {
			Runtime.getRuntime().gc();
			this.showInstructions();
		}

		this.repaint();
	}

	private void showCredits() {
		try {
			this.midlet.screen = 1;
		} catch (Exception e) {
			Runtime.getRuntime().gc();
			this.showCredits();
		}

		this.repaint();
	}

	private void showZoneMap() {
		try {
			this.midlet.screen = 7;
		} catch (Exception e) {
			Runtime.getRuntime().gc();
			this.showZoneMap();
		}

		this.repaint();
	}

	private void showSoundMenu() {
		try {
			this.midlet.screen = 6;
		} catch (Exception e) {
			Runtime.getRuntime().gc();
			this.showSoundMenu();
		}

		this.repaint();
	}

	/**
	 * Stops the music and drops the main-menu images before name entry.
	 */
	private void showNameEntry() {
		this.midlet.soundPlayer.stopMusic();
		this.seawarImage = null;
		this.optionsImage = null;
		Runtime.getRuntime().gc();

		// Clears the midlet's copies of the player name, its codes and the opponent name, so a new
		// game starts with blank names.
		for (int i = 0; i < 8; i++) {
			this.midlet.playerName[i] = ' ';
			this.midlet.playerNameCodes[i] = -1;
			this.midlet.opponentName[i] = ' ';
		}

		try {
			this.midlet.screen = 5;
		} catch (Exception e) {
			Runtime.getRuntime().gc();
			this.showNameEntry();
		}

		this.repaint();
	}

	private void showModeMenu() {
		try {
			this.midlet.screen = 4;
		} catch (Exception e) {
			Runtime.getRuntime().gc();
			this.showModeMenu();
		}

		this.repaint();
	}

	private void selectMenuItem() {
		// Stored in the midlet so showMainMenu can highlight the same item on return.
		this.midlet.menuIndex = this.menuIndex;
		// Items: 0 new game, 1 instructions, 2 credits, 3 quit, 4 resume the midlet's battleship
		// canvas.
		switch (this.midlet.menuIndex) {
			case 0:
				// Without Bluetooth the mode menu is skipped and the name is entered straight
				// away.
				if (!this.midlet.bluetoothAvailable || this.midlet.bluetoothSetup == null || this.midlet.bluetoothSetup.localDevice == null) {
					this.showNameEntry();
				} else {
					this.showModeMenu();
				}
				return;
			case 1:
				this.showInstructions();
				return;
			case 2:
				this.showCredits();
				return;
			case 3:
				this.midlet.quit();
				return;
			case 4:
				this.midlet.resumeBattleshipCanvas();
				return;
			default:
		}
	}
}
