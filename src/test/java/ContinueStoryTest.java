/*
 * Clears stage 1 of a Normal story with the debug star key and quits to the main menu from stage
 * 2. It then checks that Story > Continue announces that stage with its difficulty and restores it
 * with the same lives and score total.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: Story > Continue shows the saved stage and difficulty and resumes there. */
public class ContinueStoryTest {
	@Test
	public void continueResumesTheSavedStage() throws Exception {
		Phone.start("special: debug");
		Phone.toMainMenu(0, false);
		Phone.newStory(1);
		Phone.waitLanded(9);
		Phone.press(Phone.STAR);
		Phone.leaveReport();
		Phone.waitPlay();
		// Lives and total are read during stage 2's play, so the comparisons after Continue prove
		// they come back unchanged.
		int lives = Phone.getInt("s_iStageLifeCounter");
		int total = Phone.getInt("s_iStageScoreTotal");
		Phone.pauseToMainMenu();
		Phone.choose(0);
		Phone.waitRing(6, 10);
		Phone.waitFrames(20);
		String message = Phone.text((short[]) Phone.get("s_a_i16MenuRingMessageAnalysis"));
		assertTrue(message, message.startsWith("Stage 2 _ Normal"));
		Phone.choose(0);
		Phone.waitState(5, 10);
		assertEquals("a story continued", 1, Phone.variable(5));
		assertEquals("stage 2", 1, Phone.variable(4));
		assertEquals("Normal", 1, Phone.variable(3));
		assertEquals(lives, Phone.getInt("s_iStageLifeCounter"));
		assertEquals(total, Phone.getInt("s_iStageScoreTotal"));
		Phone.waitPlay();
	}
}
