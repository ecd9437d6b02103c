/*
 * Loads a level as a char grid from a jar text file, then, while playing, moves the player one
 * cell per key press and checks for walls and the exit. startLevel is a flat index over all
 * groups, which enter turns into a group and index through GameManager.levelCounts. Finishing a
 * level saves the next one as the continue point and loads it at once; finishing the last clears
 * the save and returns to the menu with showEnding set. All state is static, so only one level is
 * loaded at a time.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The game (GameManager state 4): a level is a grid of walls with a start and an exit, walked a
 * cell at a time. A level file "level<group>-<index>" holds the level's title and message text
 * ids on its first line (-1 for no message), then the grid's rows: '#' a wall, 'S' the start,
 * 'E' the exit, any other character floor.
 */
public final class Scene {
	public static int startLevel = 0;
	public static int titleTextId = -1;
	public static int messageTextId = -1;
	/** Set when the last level is finished; the menu then shows the ending page. */
	public static boolean showEnding = false;

	private static int level = 0;
	private static char[][] grid = null;
	private static int columns, startX, startY, playerX, playerY;
	private static boolean playing = false;

	/** Loads level startLevel and opens its title and message page. */
	public static void enter() throws IOException {
		level = startLevel;
		int group = 0, index = level;
		// With levelCounts {3, 5}, level 4 skips group 0's 3 levels and becomes group 1, index 1,
		// the file "level1-1".
		while (index >= GameManager.levelCounts[group])
			index -= GameManager.levelCounts[group++];
		DataInputStream in = Archive.openStream("level" + group + "-" + index);
		StringBuffer text = new StringBuffer();
		// Each byte is taken as one character and carriage returns are dropped, so files with
		// either line ending split the same way.
		for (int c; (c = in.read()) != -1;)
			if (c != '\r')
				text.append((char) c);
		Archive.closeStream(in);
		// trim removes a trailing newline, which would otherwise become an empty grid row.
		String[] lines = split(text.toString().trim(), '\n');
		String[] ids = split(lines[0], ' ');
		titleTextId = Integer.parseInt(ids[0]);
		messageTextId = Integer.parseInt(ids[1]);
		// Rows may differ in length, and columns keeps the longest for the cell size in draw; if
		// there are several 'S' cells, the last one read is the start.
		grid = new char[lines.length - 1][];
		columns = 0;
		for (int y = 0; y < grid.length; y++) {
			grid[y] = lines[y + 1].toCharArray();
			columns = Math.max(columns, grid[y].length);
			for (int x = 0; x < grid[y].length; x++)
				if (grid[y][x] == 'S') {
					playerX = startX = x;
					playerY = startY = y;
				}
		}
		playing = false;
		GfxUtil.init(GameManager.screenHeight);
		GfxUtil.textEnabled = true;
		// With a message, menu state 7 opens and playing stays false; otherwise play begins here.
		if (messageTextId != -1)
			MenuManager.setState(7, false);
		else
			start(false);
	}

	private static String[] split(String s, char separator) {
		int count = 1;
		for (int i = s.indexOf(separator); i != -1; i = s.indexOf(separator, i + 1))
			count++;
		String[] parts = new String[count];
		for (int i = 0, from = 0; i < count; i++) {
			// The last part runs to the end of the string, so "a b " splits into "a", "b" and an
			// empty string.
			int to = i < count - 1 ? s.indexOf(separator, from) : s.length();
			parts[i] = s.substring(from, to);
			from = to + 1;
		}
		return parts;
	}

	/** Plays on; restart puts the player back at the start. */
	public static void start(boolean restart) {
		if (restart) {
			playerX = startX;
			playerY = startY;
		}
		playing = true;
	}

	/** Stops play, opening the pause menu when showMenu is set. */
	public static void pause(boolean showMenu) {
		if (!playing)
			return;
		playing = false;
		if (showMenu)
			MenuManager.setState(messageTextId != -1 ? 1 : 2, false);
	}

	/** Moves the player a cell by the direction keys (or 2, 4, 6, 8); back pauses. */
	public static void update() throws IOException {
		if (!playing)
			return;
		if (GfxUtil.keyPressed(0x40)) {
			pause(true);
			return;
		}
		int x = playerX, y = playerY;
		// Each mask joins a direction with a digit: 0x204 is up or 2, 0x8008 down or 8, 0x801 left
		// or 4, and 0x2002 right or 6. Only one move is taken per frame, checked in this order.
		if (GfxUtil.keyPressed(0x204))
			y--;
		else if (GfxUtil.keyPressed(0x8008))
			y++;
		else if (GfxUtil.keyPressed(0x801))
			x--;
		else if (GfxUtil.keyPressed(0x2002))
			x++;
		// The target is tested before moving; with no key pressed it is the player's own cell, so
		// the exit check below still runs.
		if (grid[y][x] != '#') {
			playerX = x;
			playerY = y;
		}
		if (grid[playerY][playerX] == 'E')
			finishLevel();
	}

	/** Saves the next level as the one to continue at and opens it; after the last, the ending. */
	private static void finishLevel() throws IOException {
		if (level + 1 < GameManager.levelCount) {
			Archive.savedGame[0] = 1;
			// startLevel advances with the saved level, so enter loads the next level.
			Archive.savedGame[1] = startLevel = level + 1;
			Archive.saveData();
			enter();
		} else {
			playing = false;
			Archive.resetSavedGame();
			Archive.saveData();
			showEnding = true;
			GameManager.setState(3, true);
		}
	}

	public static void draw(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameManager.screenWidth, GameManager.screenHeight);
		if (grid == null)
			return;
		// Cells are square and sized by the tighter of width and height, and the grid is centred:
		// a 176x208 screen with 11 columns and 13 rows gives cell 16 and no margins.
		int cell = Math.min(GameManager.screenWidth / columns, GameManager.screenHeight / grid.length);
		int left = (GameManager.screenWidth - cell * columns) >> 1;
		int top = (GameManager.screenHeight - cell * grid.length) >> 1;
		for (int y = 0; y < grid.length; y++) {
			for (int x = 0; x < grid[y].length; x++) {
				if (grid[y][x] == '#' || grid[y][x] == 'E') {
					g.setColor(grid[y][x] == '#' ? 0x762020 : 0x20C040);
					g.fillRect(left + x * cell, top + y * cell, cell, cell);
				}
			}
		}
		g.setColor(0xFFFFFF);
		g.fillArc(left + playerX * cell + 1, top + playerY * cell + 1, cell - 2, cell - 2, 0, 360);
	}

	/** Frees the level. */
	public static void exit() {
		grid = null;
		playing = false;
	}
}
