/** A point in eighths of a pixel, as the splash's particle trails use it. */
public final class Position {
	public int x, y;

	/**
	 * Zeroes the point so it can be reused.
	 */
	public void dispose() {
		x = y = 0;
	}
}
