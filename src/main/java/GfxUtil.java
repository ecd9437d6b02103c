/*
 * Turns canvas key codes into bit masks and keeps three key sets: keys held, keys latched since
 * the last frame, and this frame's presses, which beginFrame swaps in once per frame. Digit
 * presses also go into a short history that checkSequence matches against typed codes. The rest
 * draws text, either in the phone's font with an optional outline and wrapping or in a sprite font
 * chosen from fonts. It also provides colour blending, a fade curve, a sine helper and the menu's
 * pulsing background. The methods that change the key sets are synchronized.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Keys, text, colours and the menu's background.
 * Key masks: 1 left, 2 right, 4 up, 8 down, 0x10 fire, 0x20 and 0x40 the left and right soft
 * keys, 0x80 << n the digit n, 0x20000 * and 0x40000 #.
 * Text flags: 1 outlines in borderColor, 2 is bold, 0x80 is the small code text in textColor;
 * other text is white.
 */
public final class GfxUtil {
	public static final int LEFT_SOFT_KEY = -6;
	public static final int RIGHT_SOFT_KEY = -7;

	private static int keysDown = 0, keysLatched = 0, keysPressed = 0;
	/** The digits typed lately, the newest last. */
	private static final int[] typedDigits = new int[8];
	private static int typedCount = 0;

	/**
	 * Digits, star, pound and the soft keys are matched by code first, so a digit always yields
	 * its own bit and never a direction bit; KEY_NUM5 gives 0x80 << 5 = 0x1000.
	 */
	private static int keyMask(int keyCode) {
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
			return 0x80 << (keyCode - Canvas.KEY_NUM0);
		switch (keyCode) {
		case Canvas.KEY_STAR:
			return 0x20000;
		case Canvas.KEY_POUND:
			return 0x40000;
		case LEFT_SOFT_KEY:
			return 0x20;
		case RIGHT_SOFT_KEY:
			return 0x40;
		}
		try {
			switch (GameManager.instance.getGameAction(keyCode)) {
			case Canvas.LEFT:
				return 1;
			case Canvas.RIGHT:
				return 2;
			case Canvas.UP:
				return 4;
			case Canvas.DOWN:
				return 8;
			case Canvas.FIRE:
				return 0x10;
			}
		} catch (Exception ex) {
			// a key code with no game action
		}
		// An unknown code gives 0, which changes none of the key sets.
		return 0;
	}

	/** A key event from the canvas. */
	public static synchronized void handleKeyPressed(int keyCode) {
		int mask = keyMask(keyCode);
		keysDown |= mask;
		// The press is latched as well as held, so a key pressed and released between two frames
		// still counts as pressed in the next one.
		keysLatched |= mask;
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			// When the history is full, the oldest digit is shifted out: the 7 newest move down
			// one slot before the new digit is appended.
			if (typedCount == typedDigits.length)
				System.arraycopy(typedDigits, 1, typedDigits, 0, --typedCount);
			typedDigits[typedCount++] = keyCode - Canvas.KEY_NUM0;
		}
	}

	public static synchronized void keyReleased(int keyCode) {
		keysDown &= ~keyMask(keyCode);
	}

	/** Starts a frame: the keys pressed since the last frame are this frame's. */
	public static synchronized void beginFrame() {
		// Must run once per frame before any keyPressed query; without it, presses never reach
		// keysPressed.
		keysPressed = keysLatched;
		keysLatched = 0;
	}

	/** True when a key of the mask was pressed this frame. */
	public static boolean keyPressed(int mask) {
		return (keysPressed & mask) != 0;
	}

	public static boolean keyHeld(int mask) {
		// A key pressed and already released within the last frame still counts as held for that
		// frame.
		return ((keysDown | keysPressed) & mask) != 0;
	}

	/** Forgets the keys pressed and the digits typed. */
	public static synchronized void clearKeys() {
		keysPressed = keysLatched = 0;
		typedCount = 0;
	}

	/** True when the digits typed last are the sequence; they are then forgotten. */
	public static synchronized boolean checkSequence(int[] sequence) {
		// Only the newest digits are compared: history 1,0,7,7,8 against 7,7,8 starts at index 2.
		// A match clears the whole history, so the same code cannot match again on the next frame.
		int start = typedCount - sequence.length;
		if (start < 0)
			return false;
		for (int i = 0; i < sequence.length; i++)
			if (typedDigits[start + i] != sequence[i])
				return false;
		typedCount = 0;
		return true;
	}

	// ---the menu's text, in the phone's font---

	public static int textColor = 0xFFFFFF, borderColor = 0;
	public static boolean textEnabled = false;
	private static int textSize = Font.SIZE_MEDIUM;
	private static int textFlags = 0;
	private static Font textFont = null;
	private static final int[] OUTLINE = { -1, 1, 0, 0 };

	/** Sizes the text for the screen's height. */
	public static void init(int screenHeight) {
		// Screens under 200 pixels high get the small size; the font is rebuilt so the current
		// flags take the new size.
		textSize = screenHeight < 200 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
		setTextFlags(textFlags);
	}

	public static void release() {
		textEnabled = false;
		textFont = null;
		linesGlyphs = linesOffsets = null;
		glyphLines = null;
	}

	public static void setTextFlags(int flags) {
		textFlags = flags;
		// Flag 0x80 picks a small monospace face whatever the screen size, and flag 2 makes the
		// face bold.
		textFont = Font.getFont((flags & 0x80) != 0 ? Font.FACE_MONOSPACE : Font.FACE_SYSTEM,
				(flags & 2) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
				(flags & 0x80) != 0 ? Font.SIZE_SMALL : textSize);
	}

	public static int lineHeight() {
		return textFont.getHeight();
	}

	/** Draws the first reveal characters of s with its top-left at x, y. */
	public static void drawString(Graphics g, int x, int y, String s, int reveal) {
		if (!textEnabled || s == null)
			return;
		// A reveal of 3 on "Hello" draws "Hel"; a reveal at or above the length draws the whole
		// string.
		if (reveal < s.length())
			s = s.substring(0, reveal);
		g.setFont(textFont);
		if ((textFlags & 1) != 0) {
			g.setColor(borderColor);
			// Pairing OUTLINE[i] with OUTLINE[3 - i] gives the offsets (-1,0), (1,0), (0,1) and
			// (0,-1): the left, right, lower and upper neighbours.
			for (int i = 0; i < OUTLINE.length; i++)
				g.drawString(s, x + OUTLINE[i], y + OUTLINE[3 - i], Graphics.TOP | Graphics.LEFT);
		}
		g.setColor((textFlags & 0x80) != 0 ? textColor : 0xFFFFFF);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Breaks text into lines no wider than width, at newlines, else at the last space or character that fits. */
	public static String[] wrapText(StringBuffer text, int width) {
		String s = text.toString();
		int[] offsets = getLineOffsets(s, width);
		String[] lines = new String[offsets.length / 3];
		for (int i = 0; i < lines.length; i++)
			lines[i] = s.substring(offsets[i * 3], offsets[i * 3 + 1]);
		return lines;
	}

	/** The lines of wrapText as {start, end, width} each. */
	public static int[] getLineOffsets(String s, int width) {
		// Every line but the last consumes at least one character, so there are at most length + 1
		// lines of three ints each; the array is trimmed to the used part at the end.
		int[] offsets = new int[3 * (s.length() + 1)];
		int n = 0, start = 0, length = s.length();
		while (true) {
			int end = start, space = -1;
			// The line grows one character at a time while the run from start through that
			// character fits in width, and it stops at a newline.
			while (end < length && s.charAt(end) != '\n'
					&& textFont.substringWidth(s, start, end + 1 - start) <= width) {
				if (s.charAt(end) == ' ')
					space = end;
				end++;
			}
			// Stopped by width, the line breaks before the last space seen; if not even one
			// character fits, that character is taken anyway so the loop always advances.
			if (end < length && s.charAt(end) != '\n') {
				if (space > start)
					end = space;
				else if (end == start)
					end++;
			}
			offsets[n++] = start;
			offsets[n++] = end;
			offsets[n++] = textFont.substringWidth(s, start, end - start);
			if (end >= length)
				break;
			// A newline or break space is skipped: "ab cd", where "ab cd" is too wide but "ab c"
			// fits, gives "ab" and then "cd".
			start = s.charAt(end) == '\n' || s.charAt(end) == ' ' ? end + 1 : end;
		}
		int[] lines = new int[n];
		System.arraycopy(offsets, 0, lines, 0, n);
		return lines;
	}

	public static int linesHeight(String[] lines, int spacing) {
		return lines.length * (lineHeight() + spacing);
	}

	/**
	 * Draws lines from y + yOffset, spacing pixels apart, centred in width when centred; only the
	 * first reveal characters show, and lines from height on are left out.
	 */
	public static void drawText(Graphics g, String[] lines, int x, int y, int width, int height, int yOffset,
			int spacing, boolean centred, int reveal) {
		int bottom = y + height;
		y += yOffset;
		for (int i = 0; i < lines.length && reveal > 0 && y < bottom; i++) {
			drawString(g, centred ? x + ((width - textFont.stringWidth(lines[i])) >> 1) : x, y, lines[i], reveal);
			reveal -= lines[i].length();
			y += lineHeight() + spacing;
		}
	}

	/** A string's characters, for drawGlyphs. */
	public static int[] getGlyphs(String s) {
		int[] glyphs = new int[s.length()];
		for (int i = 0; i < glyphs.length; i++)
			glyphs[i] = s.charAt(i);
		return glyphs;
	}

	public static int glyphsWidth(int[] offsets) {
		int width = 0;
		// Every third value from index 2 is a line width, so this returns the widest line.
		for (int i = 2; i < offsets.length; i += 3)
			if (offsets[i] > width)
				width = offsets[i];
		return width;
	}

	public static int glyphsHeight(int[] offsets, int spacing) {
		return offsets.length / 3 * (lineHeight() + spacing);
	}

	// the lines of the glyphs drawn last, kept while the same glyphs are drawn each frame
	private static int[] linesGlyphs = null, linesOffsets = null;
	private static String[] glyphLines = null;

	/** drawText of glyphs broken by getLineOffsets. */
	public static void drawGlyphs(Graphics g, int[] glyphs, int[] offsets, int x, int y, int width, int height,
			int yOffset, int spacing, boolean centred, int reveal) {
		// Lines are rebuilt only when a different array is passed, so callers must pass new arrays
		// rather than edit old ones in place, or the old lines are drawn.
		if (glyphs != linesGlyphs || offsets != linesOffsets) {
			glyphLines = new String[offsets.length / 3];
			for (int i = 0; i < glyphLines.length; i++) {
				char[] chars = new char[offsets[i * 3 + 1] - offsets[i * 3]];
				for (int j = 0; j < chars.length; j++)
					chars[j] = (char) glyphs[offsets[i * 3] + j];
				glyphLines[i] = new String(chars);
			}
			linesGlyphs = glyphs;
			linesOffsets = offsets;
		}
		drawText(g, glyphLines, x, y, width, height, yOffset, spacing, centred, reveal);
	}

	// ---the sprite fonts: ' ' to '~' from frame 1; other characters in the phone's font---

	public static Animation[] fonts = null;
	private static Animation font = null;

	public static void setFont(int index) {
		font = fonts[index];
	}

	public static int fontHeight() {
		return font.getFrameHeight(1);
	}

	public static int textWidth(String s) {
		return spriteText(null, 0, 0, s);
	}

	public static void drawText(Graphics g, int x, int y, String s) {
		spriteText(g, x, y, s);
	}

	/** Draws s in the sprite font when g is not null; returns its width. */
	private static int spriteText(Graphics g, int x, int y, String s) {
		Font phoneFont = Font.getDefaultFont();
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Frame 1 is ' ' (32), so '~' (126) is frame 95; characters outside the font's frames
			// are drawn and measured in the phone's default font, in white.
			int frame = c - 31;
			boolean inFont = frame >= 1 && frame <= font.frameCount;
			if (g != null && inFont)
				font.draw(g, x + width, y, frame, false);
			else if (g != null) {
				g.setFont(phoneFont);
				g.setColor(0xFFFFFF);
				g.drawChar(c, x + width, y, Graphics.TOP | Graphics.LEFT);
			}
			width += inFont ? font.getFrameWidth(frame) : phoneFont.charWidth(c);
		}
		return width;
	}

	// ---colours and curves---

	/** from at level 0, to at 256. */
	public static int blendColor(int from, int to, int level) {
		int color = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			int a = (from >> shift) & 0xFF;
			int b = (to >> shift) & 0xFF;
			// Blue, green and red are blended in turn and the top byte is dropped: 0x000000 to
			// 0xFF0000 at 128 gives 0x7F0000.
			color |= (a + ((b - a) * level >> 8)) << shift;
		}
		return color;
	}

	/** Eases 0..256 to 0..256, slow at both ends. */
	public static int getFadeScale(int level) {
		// This is 3t² - 2t³ scaled to 256: level 128 gives 128 * 128 * 512 >> 16 = 128, and level
		// 64 gives 64 * 64 * 640 >> 16 = 40.
		return level * level * (768 - 2 * level) >> 16;
	}

	/** The 16.16 sine of a 16.16 angle in radians. */
	public static int sin(int angle) {
		// The angle is turned into radians for Math.sin and the result scaled back; the cast
		// truncates toward zero.
		return (int) (Math.sin(angle / 65536.0) * 65536.0);
	}

	private static int backgroundPhase = 0;

	/** Bands from black down to textColor, their brightness pulsing as update moves on. */
	public static void drawBackground(Graphics g, int y, int height) {
		// Only the phase's low 8 bits index the table, so the pulse repeats every 256 updates.
		int pulse = 0x30000 + GameManager.sineTable[backgroundPhase & 0xFF];
		for (int i = 0; i < height; i += 4) {
			// (i << 8) / height is the band's depth in 256ths; with pulse 0x30000, a band at depth
			// 256 would get 256 * 0x30000 >> 18 = 192, three quarters of the way to textColor.
			g.setColor(blendColor(0, textColor, ((i << 8) / height) * pulse >> 18));
			g.fillRect(0, y + i, GameManager.screenWidth, 4);
		}
	}

	public static void update() {
		backgroundPhase++;
	}
}
