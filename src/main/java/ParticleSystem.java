/*
 * Keeps up to 256 particles in a fixed pool of int arrays, with live ones first in slots
 * 0..count-1. spawn fills the next slot, update moves and ages each live particle and sets
 * finished when none remain, and compact swaps dead ones to the end so their arrays are reused.
 * draw plots every slot below count, so compact must run to keep dead particles from being drawn.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The splash's particles. Positions and speeds are in eighths of a pixel, centred on the middle of
 * the screen.
 */
public final class ParticleSystem {
	public static final int MAX_PARTICLES = 256;

	/** True once every particle has died. */
	public boolean finished = true;
	private int count = 0;
	// per particle: x, y, vx, vy, life, gravity, kind, color
	private final int[][] particles = new int[MAX_PARTICLES][8];

	/** Adds a particle. gravity is added to vy each update, kind 1 draws it larger, color -1 is white. */
	public void spawn(int x, int y, int vx, int vy, int life, int gravity, int kind, int color) {
		// A spawn beyond 256 particles is dropped silently.
		if (count < MAX_PARTICLES) {
			int[] p = particles[count++];
			p[0] = x;
			p[1] = y;
			p[2] = vx;
			p[3] = vy;
			p[4] = life;
			p[5] = gravity;
			p[6] = kind;
			p[7] = color;
			finished = false;
		}
	}

	/** Spawns count particles along start to end, scattered by up to spread pixels. */
	public void emitTrail(Position start, Position end, int count, int spread, int kind) {
		for (int i = 0; i < count; i++) {
			int r = Main.random.nextInt();
			// One random int is split: bits 0-7 and 8-15 give offsets of -128..127 times spread
			// over 16, bits 16-19 and 20-23 give speeds of -8..7, and bits 24-27 give a life of
			// 10..25 updates.
			spawn(start.x + (end.x - start.x) * i / count + (((r & 0xFF) - 128) * spread >> 4),
					start.y + (end.y - start.y) * i / count + ((((r >> 8) & 0xFF) - 128) * spread >> 4),
					((r >> 16) & 0xF) - 8, ((r >> 20) & 0xF) - 8, 10 + ((r >> 24) & 0xF), 0, kind, -1);
		}
	}

	public void update() {
		boolean alive = false;
		for (int i = 0; i < count; i++) {
			int[] p = particles[i];
			if (p[4] > 0) {
				p[0] += p[2];
				p[1] += p[3];
				p[3] += p[5];
				// Life is decremented before the test, so a particle with life 1 moves once and
				// then counts as dead.
				alive |= --p[4] > 0;
			}
		}
		finished = !alive;
	}

	/** Drops the dead particles, moving the last live ones into their places. */
	public void compact() {
		for (int i = 0; i < count; i++) {
			if (particles[i][4] <= 0) {
				int[] dead = particles[i];
				// i steps back so the particle moved into slot i is checked too; the dead array
				// goes to the freed end slot for reuse.
				particles[i--] = particles[--count];
				particles[count] = dead;
			}
		}
	}

	public void draw(Graphics g) {
		for (int i = 0; i < count; i++) {
			int[] p = particles[i];
			g.setColor(p[7] == -1 ? 0xFFFFFF : p[7]);
			g.fillRect((GameManager.screenWidth >> 1) + (p[0] >> 3),
					(GameManager.screenHeight >> 1) + (p[1] >> 3), p[6] + 1, p[6] + 1);
		}
	}

	public void dispose() {
		count = 0;
		finished = true;
	}
}
