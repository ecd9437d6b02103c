/*
 * Parses a sprite from a pak entry's stream into an optional image plus per-frame bounds, tile
 * lists and anchor points, and draws a frame by blitting each of its tiles from that image. Every
 * accessor and draw take a 1-based frame number and index the arrays with frame - 1, so frame 0 or
 * a frame above frameCount throws an index exception.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite read from a pak entry: an image (none for blank art) and its frames, numbered from 1.
 * A frame has its bounds {x, y, width, height}, its tiles {x, y, srcX, srcY, width, height}
 * placed from the frame's top-left, and its anchor points {x, y}.
 */
public final class Animation {
	public int frameCount;
	private Image image = null;
	private short[][] bounds;
	private short[][][] tiles;
	private short[][][] offsets;

	/**
	 * Entry layout: image length (unsigned short) and PNG bytes, frame count (byte), then for each
	 * frame its 4 bounds, a tile count (byte) and 6 shorts a tile, a point count (byte) and 2 shorts
	 * a point.
	 */
	public Animation(DataInputStream in) throws IOException {
		// A zero length means no image, so draw returns at once; the frame data after it is still
		// read, so the accessors keep working.
		int length = in.readUnsignedShort();
		if (length > 0) {
			byte[] png = new byte[length];
			in.readFully(png);
			image = Image.createImage(png, 0, length);
		}
		// Frame, tile and point counts are unsigned bytes, so each is 0..255.
		frameCount = in.readUnsignedByte();
		bounds = new short[frameCount][];
		tiles = new short[frameCount][][];
		offsets = new short[frameCount][][];
		for (int i = 0; i < frameCount; i++) {
			bounds[i] = readShorts(in, 4);
			tiles[i] = new short[in.readUnsignedByte()][];
			for (int j = 0; j < tiles[i].length; j++)
				tiles[i][j] = readShorts(in, 6);
			offsets[i] = new short[in.readUnsignedByte()][];
			for (int j = 0; j < offsets[i].length; j++)
				offsets[i][j] = readShorts(in, 2);
		}
	}

	private static short[] readShorts(DataInputStream in, int count) throws IOException {
		short[] values = new short[count];
		for (int i = 0; i < count; i++)
			values[i] = in.readShort();
		return values;
	}

	/** Draws a frame with its top-left at x, y; flip mirrors it left to right. */
	public void draw(Graphics g, int x, int y, int frame, boolean flip) {
		if (image == null)
			return;
		// When flipped, each tile's x is mirrored within the frame width: a tile at x 2 that is 5
		// wide, in a 20-wide frame, lands at x + 13, and drawRegion mirrors its pixels too.
		short[][] frameTiles = tiles[frame - 1];
		int width = bounds[frame - 1][2];
		for (int i = 0; i < frameTiles.length; i++) {
			short[] t = frameTiles[i];
			g.drawRegion(image, t[2], t[3], t[4], t[5], flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
					x + (flip ? width - t[0] - t[4] : t[0]), y + t[1], Graphics.TOP | Graphics.LEFT);
		}
	}

	public short[] getFrameBounds(int frame) {
		return bounds[frame - 1];
	}

	public int getFrameWidth(int frame) {
		return bounds[frame - 1][2];
	}

	public int getFrameHeight(int frame) {
		return bounds[frame - 1][3];
	}

	/**
	 * Returns the frame's tile rows themselves, so changing them changes what draw blits.
	 */
	public short[][] getFrames(int frame) {
		return tiles[frame - 1];
	}

	public short[][] getFrameOffsets(int frame) {
		return offsets[frame - 1];
	}
}
