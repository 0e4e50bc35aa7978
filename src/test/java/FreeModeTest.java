/*
 * Unlocks stage 2 by clearing stage 1 in a story, then picks it in free mode on Hard and clears it
 * with the debug key. The test checks that the score total is stored under stage 2 on Hard, while
 * stage 2 on Normal and stage 1 on Hard stay at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: free mode plays an unlocked stage on a chosen difficulty and keeps its record per stage and difficulty. */
public class FreeModeTest {
	@Test
	public void anUnlockedStageKeepsItsRecord() throws Exception {
		Phone.start("special: debug");
		Phone.toMainMenu(0, false);
		Phone.newStory(1);
		Phone.press(Phone.STAR);
		Phone.leaveReport();
		Phone.waitPlay();
		Phone.pauseToMainMenu();
		Phone.choose(1);
		Phone.waitRing(10, 10);
		assertEquals("free mode", 5, Phone.variable(5));
		int stage = Phone.variable(4);
		Phone.choose(0);
		assertEquals("two stages unlocked: the choice turns between them", 1 - stage, Phone.variable(4));
		// With two stages unlocked, one more choice turns back, so this lands on stage 2 whichever
		// stage the ring started on.
		if (Phone.variable(4) != 1) {
			Phone.choose(0);
		}
		Phone.choose(4);
		assertEquals("Hard", 2, Phone.variable(3));
		Phone.choose(1);
		Phone.waitState(5, 10);
		assertEquals(1, Phone.variable(4));
		assertEquals("no life on Hard", 0, Phone.getInt("s_iStageLifeCounter"));
		Phone.waitPlay();
		Phone.waitLanded(8);
		Phone.press(Phone.STAR);
		Phone.leaveReport();
		int total = Phone.getInt("s_iStageScoreTotal");
		assertTrue(total > 0);
		assertEquals("the record of stage 2 on Hard", total, HighScoresTest.highScore(1, 2));
		assertEquals(0, HighScoresTest.highScore(1, 1));
		assertEquals(0, HighScoresTest.highScore(0, 2));
		Phone.waitState(3, 10);
		Phone.waitRing(10, 10);
	}
}
