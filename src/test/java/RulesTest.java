/*
 * Checks, without the emulator host, the static rules the game rests on. These are loading
 * progress and the state it returns to, key bits and typed-code matching, colour blending and fade
 * easing, the sine table, the language texts, and level counting.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules the menus and the game rest on, without the host. */
public class RulesTest {
	@Test
	public void loadingStepsFillTheBarAndGoBackToTheStateTheyBeganIn() {
		GameManager.state = 3;
		// Two steps share the full bar of 0x10000, so each step spans 0x8000. In step one,
		// setProgress(128) gives 0x4000 and endProgress fills it to 0x8000; the same call in step
		// two gives 0xC000.
		Archive.beginLoading(2, true, false, false);
		assertEquals(2, GameManager.state);
		assertEquals(3, Archive.mode);
		Archive.stepLoading(1);
		Archive.setProgress(128);
		assertEquals(0x4000, Archive.progress);
		Archive.endProgress();
		assertEquals(0x8000, Archive.progress);
		Archive.stepLoading(1);
		Archive.setProgress(128);
		assertEquals(0xC000, Archive.progress);
		Archive.endLoading();
		assertEquals(0x10000, Archive.progress);
		// endLoading restores the state that was current when loading began, 3 here, which
		// replaces the loading state 2.
		assertEquals(3, GameManager.state);
	}

	@Test
	public void typedDigitsMatchTheLastSequenceOnceAndSoftKeysAndDigitsMap() {
		for (char c : "1778".toCharArray())
			GfxUtil.handleKeyPressed(Canvas.KEY_NUM0 + c - '0');
		GfxUtil.handleKeyPressed(GfxUtil.RIGHT_SOFT_KEY);
		GfxUtil.beginFrame();
		// 0x8000 follows KEY_NUM8, 0x40 the right soft key and 0x4000 KEY_NUM7.
		assertTrue(GfxUtil.keyPressed(0x8000));
		assertTrue(GfxUtil.keyPressed(0x40));
		assertFalse(GfxUtil.keyPressed(0x20));
		// Only the end of the typed digits counts: 000 fails and 778 matches. A second check of
		// 778 fails, so a match is used up once it is found.
		assertFalse(GfxUtil.checkSequence(new int[] { 0, 0, 0 }));
		assertTrue(GfxUtil.checkSequence(new int[] { 7, 7, 8 }));
		assertFalse(GfxUtil.checkSequence(new int[] { 7, 7, 8 }));
		// a press lasts one frame; a key held stays until it is released
		GfxUtil.keyReleased(Canvas.KEY_NUM8);
		GfxUtil.beginFrame();
		assertFalse(GfxUtil.keyPressed(0x8000));
		assertFalse(GfxUtil.keyHeld(0x8000));
		assertTrue(GfxUtil.keyHeld(0x40));
		GfxUtil.handleKeyPressed(Canvas.KEY_NUM7);
		// clearKeys drops the NUM7 press before the frame starts, so its bit is never reported.
		GfxUtil.clearKeys();
		GfxUtil.beginFrame();
		assertFalse(GfxUtil.keyPressed(0x4000));
	}

	@Test
	public void coloursBlendAndCurvesEase() {
		assertEquals(0x641818, GfxUtil.blendColor(0x641818, 0xFFFFFF, 0));
		assertEquals(0xFFFFFF, GfxUtil.blendColor(0x641818, 0xFFFFFF, 256));
		// Each channel moves 128/256 of the way: 0xFF gives 0x7F, 0x80 gives 0x40 and 0x40 gives
		// 0x20.
		assertEquals(0x7F4020, GfxUtil.blendColor(0, 0xFF8040, 128));
		assertEquals(0, GfxUtil.getFadeScale(0));
		assertEquals(128, GfxUtil.getFadeScale(128));
		assertEquals(256, GfxUtil.getFadeScale(256));
		// The ends and the midpoint stay fixed, but 32 maps below 32, so the fade starts slowly.
		assertTrue(GfxUtil.getFadeScale(32) < 32);
		GameManager.buildSineTable();
		assertEquals(0, GameManager.sineTable[0]);
		// Index 64 is a quarter turn and gives 1.0 in 16.16 fixed point, and 192 gives -1.0. The
		// delta of 2 allows for rounding.
		assertEquals(65536, GameManager.sineTable[64], 2);
		assertEquals(-65536, GameManager.sineTable[192], 2);
	}

	@Test
	public void theLanguageFileGivesEveryTextWithItsEscapes() {
		LanguageLoader.loadLanguage(1);
		assertEquals(1, LanguageLoader.currentLanguage);
		assertEquals("是", LanguageLoader.getString(9));
		// String 43 exists but is empty. String 49 must keep a blank line and 44 no backslash once
		// escapes are read.
		assertEquals("", LanguageLoader.getString(43));
		assertTrue(LanguageLoader.getString(49).contains("\n\n"));
		assertFalse(LanguageLoader.getString(44).contains("\\"));
		assertEquals("langfault", LanguageLoader.getString(50));
	}

	@Test
	public void levelsAreCountedByGroup() {
		GameManager.countLevels();
		// Groups of 2, 1 and 1 levels give a levelCount of 4.
		assertArrayEquals(new int[] { 2, 1, 1 }, GameManager.levelCounts);
		assertEquals(4, GameManager.levelCount);
	}
}
