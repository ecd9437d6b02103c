/*
 * Plays the game through in one emulator session. startGame runs once for the whole class, and the
 * tests then run in name order from a to e, because each one leaves the game where the next
 * begins. The tests cover the intro and first level, the pause menu and its options, saving on
 * reaching an exit and reading that save back, continuing from the saved level, and reaching the
 * ending from the last level. quitToTheMainMenu is a shared step, and playerX reads Scene's
 * private player position by reflection.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game, in the order a player meets it, on one start of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	// the way from the start to the exit of level0-0
	private static final int[] FIRST_LEVEL = { Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN,
			Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT };

	@BeforeClass
	public static void startGame() {
		Phone.start();
		// DOWN then FIRE chooses the second entry of menu 11, which leads to main menu state 0.
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitForMenu(0);
	}

	@Test
	public void a_playWithNothingSavedShowsTheIntroThenTheFirstLevel() {
		// Nothing is saved yet, so savedGame[0] is 0 and play passes through menu 12 before the
		// level's title page, menu 7.
		assertEquals(0, Archive.savedGame[0]);
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(12);
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(7);
		assertEquals(4, GameManager.state);
		assertEquals(0, Scene.startLevel);
		// Text 0x8005 on the title page is language string 22 here; test c expects 24 once the
		// next level is reached.
		assertEquals(LanguageLoader.getString(22), MenuManager.getText(0x8005));
		Phone.press(Phone.FIRE);
		Phone.waitFor("play", () -> MenuManager.getState() == MenuManager.STATE_NONE);
	}

	@Test
	public void b_backPausesAndContinueAndObjectiveWork() {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMenu(1);
		Phone.press(Phone.RIGHT);
		// playerX starts at 1, and RIGHT pressed while the pause menu is open must leave it there.
		assertEquals("the player stays while a menu is open", 1, playerX());
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitForMenu(7);
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(1);
		Phone.press(Phone.UP, Phone.FIRE);
		Phone.waitFor("play", () -> MenuManager.getState() == MenuManager.STATE_NONE);
		// hideNotify, as when the canvas leaves the screen, must open pause menu 1 on its own.
		GameManager.instance.hideNotify();
		Phone.waitForMenu(1);
		// music on from the game's options, with no music loaded, keeps the loop going
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitForMenu(3);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMenu(1);
		assertTrue(Archive.flags[0]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("play", () -> MenuManager.getState() == MenuManager.STATE_NONE);
		assertEquals(4, GameManager.state);
		assertNotNull(GameManager.instance);
	}

	/** From a level's title page: play, pause, and Exit to the main menu. */
	private static void quitToTheMainMenu() {
		Phone.press(Phone.FIRE);
		Phone.waitFor("play", () -> MenuManager.getState() == MenuManager.STATE_NONE);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMenu(1);
		// Three DOWNs move to the fourth pause entry, which returns to main menu 0.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitForMenu(0);
	}

	private static int playerX() {
		try {
			java.lang.reflect.Field x = Scene.class.getDeclaredField("playerX");
			x.setAccessible(true);
			return x.getInt(null);
		} catch (Exception ex) {
			// Any reflection failure, such as the field being renamed, fails the test instead of
			// giving a wrong value.
			throw new AssertionError(ex);
		}
	}

	@Test
	public void c_reachingTheExitSavesAndOpensTheNextLevel() {
		// Reaching the exit sets both savedGame[0] and savedGame[1] to 1 and shows the next title
		// page with string 24.
		Phone.press(FIRST_LEVEL);
		Phone.waitForMenu(7);
		assertEquals(LanguageLoader.getString(24), MenuManager.getText(0x8005));
		assertEquals(1, Archive.savedGame[0]);
		assertEquals(1, Archive.savedGame[1]);
		// the record store gives the saved game back as a restart reads it
		Archive.resetSavedGame();
		Archive.readIndex();
		Archive.prepare();
		assertEquals(1, Archive.savedGame[1]);
	}

	@Test
	public void d_exitToTheMenuThenContinueStartsAtTheSavedLevel() {
		quitToTheMainMenu();
		// State 3 holds after quitting, and FIRE then leads through menu 8 to the title page of
		// saved level 1.
		assertEquals(3, GameManager.state);
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(8);
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(7);
		assertEquals(1, Scene.startLevel);
		assertEquals(LanguageLoader.getString(24), MenuManager.getText(0x8005));
	}

	@Test
	public void e_theLastLevelShowsTheEndingThenTheMainMenu() {
		quitToTheMainMenu();
		// Typing 000 in the main menu opens menu 6, and its third entry starts the last level,
		// levelCount - 1.
		Phone.type("000");
		Phone.waitForMenu(6);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitForMenu(7);
		assertEquals(GameManager.levelCount - 1, Scene.startLevel);
		Phone.press(Phone.FIRE);
		Phone.waitFor("play", () -> MenuManager.getState() == MenuManager.STATE_NONE);
		// These moves lead through the last level to its exit, which must show menu 13 and leave
		// savedGame[0] at 0.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP);
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
		Phone.waitForMenu(13);
		assertEquals(0, Archive.savedGame[0]);
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(0);
	}
}
