/*
 * Sets a Normal story record by clearing stage 1 with the debug star key and reads it through
 * cGame's private score getter. It then opens the story table and the free-mode table from the
 * menus and checks which table and stage each one shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Job 7: the story high scores by difficulty, the free-mode table by stage. */
public class HighScoresTest {
	/**
	 * Calls cGame's private static sSaveHighScoreGet by reflection; the tests pass -1 as the stage
	 * for the story table, or a stage index for free mode, with a difficulty from 0 Easy to 2
	 * Hard.
	 */
	static int highScore(int stage, int difficulty) throws Exception {
		Method method = cGame.class.getDeclaredMethod("sSaveHighScoreGet", int.class, int.class);
		method.setAccessible(true);
		return ((Integer) method.invoke(null, stage, difficulty)).intValue();
	}

	@Test
	public void storyAndFreeModeTables() throws Exception {
		Phone.start("special: debug");
		Phone.toMainMenu(0, false);
		Phone.newStory(1);
		Phone.waitLanded(9);
		Phone.press(Phone.STAR);
		Phone.waitState(8, 10);
		Phone.leaveReport();
		Phone.waitState(6, 20);
		int total = Phone.getInt("s_iStageScoreTotal");
		assertTrue(total > 0);
		assertEquals("the story record on Normal", total, highScore(-1, 1));
		assertEquals(0, highScore(-1, 0));
		Phone.pauseToMainMenu();
		Phone.choose(0);
		Phone.waitRing(6, 10);
		Phone.choose(2);
		Phone.waitState(4, 10);
		assertEquals("the story table", -1, Phone.getInt("s_iStateAllPurposeInteger"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(3, 10);
		Phone.waitRing(6, 10);
		Phone.choose(3);
		Phone.waitRing(0, 10);
		Phone.choose(1);
		Phone.waitRing(10, 10);
		Phone.choose(2);
		Phone.waitState(4, 10);
		assertEquals("the free-mode table starts on stage 1", 0, Phone.getInt("s_iStateAllPurposeInteger"));
		Phone.press(Phone.LEFT);
		// The free-mode table wraps around: LEFT from stage index 0 gives 9, and two RIGHT presses
		// from 9 give 1.
		assertEquals("and wraps to stage 10", 9, Phone.getInt("s_iStateAllPurposeInteger"));
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.getInt("s_iStateAllPurposeInteger"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(3, 10);
	}
}
