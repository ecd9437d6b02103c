/*
 * Connects the host's lifecycle calls to GameManager: pause forwards to pauseGame, destroy sets
 * state 6 and saves, and a failed initialize leaves nothing shown and no thread started. midlet,
 * random and versionText are statics that other classes read.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host calls. Its start creates GameManager and runs the game loop on a thread of
 * its own; when the loop ends (state 6) the MIDlet ends.
 */
public final class Main extends MIDlet implements Runnable {
	public static Main midlet = null;
	public static final Random random = new Random();
	public static final String versionText = "v1.0.0";

	private GameManager game = null;

	protected void startApp() {
		// startApp runs again when the host resumes the MIDlet; the loop is already running then.
		if (game != null)
			return;
		midlet = this;
		game = new GameManager();
		if (game.initialize()) {
			Display.getDisplay(this).setCurrent(game);
			new Thread(this).start();
		}
	}

	protected void pauseApp() {
		GameManager.pauseGame();
	}

	/** Ends the loop if it still runs and keeps the settings and the saved game. */
	protected void destroyApp(boolean unconditional) {
		GameManager.setState(6, false);
		Archive.saveData();
	}

	public void run() {
		try {
			game.runGameLoop();
		} catch (Exception ex) {
			logError("loop: " + ex, ex);
		}
		// Runs however the loop ended, even after an exception, so the data is saved before the
		// host is told the MIDlet is done.
		destroyApp(true);
		notifyDestroyed();
	}

	public static void logError(String message, Throwable ex) {
		System.out.println("error: " + message);
		if (ex != null)
			ex.printStackTrace();
	}
}
