/*
 * Starts with an extra MIDlet-Build property and pages through Help > Instructions with right and
 * left. It then checks the About text, which quotes the suite's name, its version and that build
 * number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: Help > Instructions (paged text) and About (MIDlet-Name, MIDlet-Version, MIDlet-Build). */
public class HelpTest {
	@Test
	public void instructionsPageAndAboutShowsTheSuite() throws Exception {
		Phone.start("MIDlet-Build: 42");
		Phone.toMainMenu(0, false);
		Phone.choose(3);
		Phone.waitRing(5, 10);
		Phone.choose(0);
		Phone.waitState(4, 10);
		short[] instructions = (short[]) Phone.get("s_a_i16StateAllPurposeTextAnalysis");
		assertTrue("several pages", instructions[0] >= 2);
		assertTrue(Phone.text(instructions).startsWith("The frog climbs"));
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		// s_iStateAllPurposeInteger counts pages from 0, so two RIGHT presses from the first page
		// give 2 and one LEFT gives 1.
		assertEquals("page 3", 2, Phone.getInt("s_iStateAllPurposeInteger"));
		Phone.press(Phone.LEFT);
		assertEquals("page 2", 1, Phone.getInt("s_iStateAllPurposeInteger"));
		Phone.press(Phone.BACK);
		Phone.waitState(3, 10);
		Phone.waitRing(5, 10);
		Phone.choose(1);
		Phone.waitState(4, 10);
		String about = Phone.text((short[]) Phone.get("s_a_i16StateAllPurposeTextAnalysis"));
		assertTrue(about, about.startsWith("Beat Climber Version 1.0.0 Build 42 A climbing game"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(3, 10);
	}
}
