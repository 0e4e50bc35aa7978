/*
 * Starts a first story with no save and checks that there is no warning, then the intro text,
 * stage 1, Easy and four lives. With a story then saved by clearing stage 1, it checks that New
 * game warns and that a Hard start replaces the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: Story > New game (a warning when a story is saved) > difficulty, the intro text, stage 1 with its name. */
public class NewStoryTest {
	/**
	 * The message analysis of the current ring; the test reads null as no message shown.
	 */
	static short[] message() {
		return (short[]) Phone.get("s_a_i16MenuRingMessageAnalysis");
	}

	@Test
	public void newGameAsksTheDifficultyThenStartsStageOne() throws Exception {
		Phone.start("special: debug");
		Phone.toMainMenu(0, false);
		Phone.choose(0);
		Phone.waitRing(13, 10);
		// Waits a few frames so that a warning, if there is one, has time to be built before the
		// null check.
		Phone.waitFrames(20);
		assertNull("no story saved: no warning", message());
		Phone.choose(0);
		Phone.waitRing(7, 10);
		Phone.choose(0);
		Phone.waitState(10, 10);
		assertEquals("a new story", 0, Phone.variable(5));
		assertTrue(Phone.text((short[]) Phone.get("s_a_i16StateAllPurposeTextAnalysis")).startsWith("Far below the summit"));
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(5, 10);
		assertEquals("stage 1", 0, Phone.variable(4));
		assertEquals("Easy", 0, Phone.variable(3));
		assertEquals("four lives on Easy", 4, Phone.getInt("s_iStageLifeCounter"));
		Phone.waitPlay();
		assertEquals("the frog starts on row (H / 2) - 3", 10, Phone.getInt("s_iFroggerPositionRow"));
		Phone.press(Phone.STAR);
		Phone.leaveReport();
		Phone.waitState(6, 20);
		Phone.pauseToMainMenu();
		Phone.choose(0);
		Phone.waitRing(6, 10);
		Phone.turnTo(1);
		Phone.waitFrames(20);
		assertNotNull("a saved story: the warning", message());
		assertTrue(Phone.text(message()).startsWith("A new game replaces"));
		Phone.choose(1);
		Phone.waitRing(7, 10);
		Phone.choose(2);
		Phone.waitState(10, 10);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(5, 10);
		assertEquals("stage 1 again", 0, Phone.variable(4));
		assertEquals("no life on Hard", 0, Phone.getInt("s_iStageLifeCounter"));
		// 15 as the saved stage means no story is saved, the same value EraseDataTest expects
		// after erasing.
		assertEquals("the saved story is replaced", 15, Phone.getInt("s_iSaveStoryStage"));
	}
}
