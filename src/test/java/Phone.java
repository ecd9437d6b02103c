/*
 * Drives the game from the tests. start launches the MIDlet in MicroEmulator's headless host and
 * blocks until the first menu is fully open. press hands each key code straight to the game's
 * canvas as a press and then a release, with pauses between them, and type turns a string of
 * digits into numeric key presses. Every wait is built on waitFor, which checks its condition
 * every 20 ms and throws after 20 seconds.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Test helper: starts the game in MicroEmulator's headless host and presses the phone's keys. */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts the MIDlet as the host does and waits for the first menu. */
	public static void start() {
		Headless.main(new String[] { "--appclassloader", "system", "Main" });
		waitForMenu(11);
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	/** Waits until the menu shows state, fully open, in either GameManager state 3 or 4. */
	public static void waitForMenu(int state) {
		// transitionLevel must be 256 as well, so the tests act only once the menu has finished
		// opening and not while it is still moving in.
		waitFor("menu state " + state, () -> (GameManager.state == 3 || GameManager.state == 4)
				&& MenuManager.getState() == state && MenuManager.transitionLevel == 256);
	}

	public static void press(int... keyCodes) {
		for (int keyCode : keyCodes) {
			// Each key gets 60 ms held down and 60 ms released, which gives the game's own thread
			// time to see both.
			GameManager.instance.keyPressed(keyCode);
			sleep(60);
			GameManager.instance.keyReleased(keyCode);
			sleep(60);
		}
	}

	public static void type(String digits) {
		// Each character must be a digit from 0 to 9: for example, '3' gives KEY_NUM0 + 3.
		for (int i = 0; i < digits.length(); i++)
			press(Canvas.KEY_NUM0 + digits.charAt(i) - '0');
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}
}
