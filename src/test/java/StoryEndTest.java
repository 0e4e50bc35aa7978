/*
 * Plays a story through to its end in debug mode, checking that stage 10's boss object changes
 * when the frog comes near, then the final text, the ending picture and the return to the main
 * menu. Stage indexes in variable 4 start at zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 14: after stage 10, the final text, the ending picture, then the main menu. */
public class StoryEndTest {
	@Test
	public void theTenthStageLeadsToTheEnding() throws Exception {
		Phone.start("special: debug");
		Phone.toMainMenu(0, false);
		Phone.newStory(0);
		// Clears stage indexes 0 to 8 with STAR, waiting each time for play state 6 before
		// pressing.
		for (int stage = 0; stage < 9; stage++) {
			Phone.waitState(6, 20);
			assertEquals(stage, Phone.variable(4));
			Phone.press(Phone.STAR);
			Phone.leaveReport();
		}
		Phone.waitPlay();
		assertEquals("stage 10", 9, Phone.variable(4));
		int[] instances = (int[]) Phone.get("s_a_iForegroundInstance");
		// Bits 26-30 of a s_a_iForegroundInstance entry hold its object type; entry 9 goes from 6
		// to 7 once the frog lands nearby.
		assertEquals("its boss drum", 6, (instances[9] >> 26) & 31);
		Phone.waitLanded(1);
		assertEquals("turns into its other object when the frog comes near", 7, (instances[9] >> 26) & 31);
		assertEquals("and lets it pass", 6, Phone.getInt("s_iStageEnergyCounter"));
		Phone.leaveReport();
		Phone.waitState(10, 10);
		assertEquals("the story ends", 4, Phone.variable(5));
		assertTrue(Phone.text((short[]) Phone.get("s_a_i16StateAllPurposeTextAnalysis")).startsWith("At last the frog"));
		// SOFT_LEFT leaves the final text for state 11, which loads the 128 by 150 ending picture.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(11, 10);
		Image ending = (Image) Phone.get("s_oStageEndImage");
		assertNotNull("the ending picture", ending);
		assertEquals(128, ending.getWidth());
		assertEquals(150, ending.getHeight());
		Phone.waitFrames(2);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(3, 10);
		Phone.waitRing(0, 10);
		// A saved story stage of 10 marks the story as finished, and main menu entry 0 then opens
		// ring 13.
		assertEquals("the story is over", 10, Phone.getInt("s_iSaveStoryStage"));
		Phone.choose(0);
		Phone.waitRing(13, 10);
	}
}
