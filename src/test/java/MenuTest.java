/*
 * Starts the game once for all tests and relies on NAME_ASCENDING to run them as one session, each
 * test beginning in the menu the previous one left. Moving, renaming or removing a test changes
 * the state the following tests begin in, so the a_ to g_ prefixes fix the order. Phone sends the
 * key presses and waits for the menu or condition each step expects.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus, in the order a player meets them, on one start of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void startGame() {
		Phone.start();
	}

	@Test
	public void a_startShowsTheFirstMenuWithItsTexts() {
		assertEquals(3, GameManager.state);
		assertEquals(11, MenuManager.getState());
		// countTexts counts ids until getString answers "langfault", so this checks that the
		// loaded language has 50 strings.
		assertEquals(50, countTexts());
		assertNotNull(GfxUtil.fonts[1]);
		assertEquals(4, MenuManager.arrowSprites.frameCount);
	}

	private static int countTexts() {
		int n = 0;
		while (!"langfault".equals(LanguageLoader.getString(n)))
			n++;
		return n;
	}

	@Test
	public void b_yesToSoundTurnsTheMusicOnAndOpensTheMainMenu() {
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(0);
		assertTrue(Archive.flags[0]);
		assertFalse(GameManager.firstRun);
	}

	@Test
	public void c_downMovesTheSelectionAndBackReturns() {
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitForMenu(3);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMenu(0);
		// the selection came back to Options: down once more is Help
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitForMenu(9);
	}

	@Test
	public void d_helpScrollsWithTheKeysHeld() throws Exception {
		// scrollOffset is private and is read by reflection, so renaming the field breaks this
		// test.
		java.lang.reflect.Field scroll = MenuManager.class.getDeclaredField("scrollOffset");
		scroll.setAccessible(true);
		assertEquals(0, scroll.getInt(null));
		// The key is held for 400 ms through the canvas rather than tapped, so the scroll is
		// tested over several frames with the key held down.
		GameManager.instance.keyPressed(Phone.DOWN);
		Phone.sleep(400);
		GameManager.instance.keyReleased(Phone.DOWN);
		assertTrue(scroll.getInt(null) > 0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMenu(0);
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitForMenu(5);
		assertEquals(Main.versionText, MenuManager.getText(0x8003));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMenu(0);
	}

	@Test
	public void e_optionsTurnTheMusicOffAndLeavingReloads() {
		Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
		Phone.waitForMenu(3);
		Phone.press(Phone.FIRE);
		assertFalse(Archive.flags[0]);
		assertEquals(LanguageLoader.getString(13), MenuManager.getText(0xc001));
		// Turning the music off changes dataKey, so a reload stays due until the options menu is
		// left.
		assertTrue(Archive.needsReload());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMenu(0);
		assertFalse(Archive.needsReload());
		assertEquals(3, GameManager.state);
	}

	@Test
	public void f_typedDigitsOpenTheLevelGroupsOrResetTheData() {
		Phone.type("000");
		Phone.waitForMenu(6);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMenu(0);
		// A saved game and a chosen language are set first, so the reset typed as "778" shows on
		// both.
		Archive.savedGame[0] = 1;
		Archive.settings[1] = 1;
		Phone.type("778");
		Phone.waitFor("the reset", () -> Archive.savedGame[0] == 0);
		assertEquals(-1, Archive.settings[1]);
		assertEquals(3, GameManager.state);
	}

	@Test
	public void g_exitYesEndsTheGame() {
		Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitForMenu(4);
		Phone.press(Phone.DOWN, Phone.FIRE);
		// The loop's end shows as GameManager.instance becoming null; state 6 is checked after
		// that.
		Phone.waitFor("the loop to end", () -> GameManager.instance == null);
		assertEquals(6, GameManager.state);
	}
}
