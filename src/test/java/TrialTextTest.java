/*
 * With demo mode 1 the demo URL is dropped, so Get the game only shows its text. Trial start then
 * plays stage index 0 on Easy, leaving the report ends the trial, and SOFT_LEFT on the trial-over
 * text returns to the menu without any URL being opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 17, ms-demoMode 1: Get the game shows its text; Trial start plays stage 1 on Easy, then the trial is over. */
public class TrialTextTest {
	@Test
	public void trialWithoutUrl() throws Exception {
		Phone.start("ms-demoMode: 1", "ms-demoUrl: http://localhost/get");
		Phone.toMainMenu(0, false);
		// Ring 0 entry 1 holding 41 marks the trial main menu.
		assertEquals("the trial main menu", 41, ((byte[][]) Phone.get("sf_a2_i8MenuDataRingDefinition"))[0][1]);
		assertNull("mode 1 drops the URL", Phone.get("s_sGameGluDemoUrl"));
		Phone.choose(0);
		Phone.waitState(4, 10);
		assertTrue(Phone.text((short[]) Phone.get("s_a_i16StateAllPurposeTextAnalysis")).startsWith("Enjoyed the trial"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(3, 10);
		Phone.waitRing(0, 10);
		Phone.choose(1);
		Phone.waitState(10, 10);
		// Variable 5 selects the text shown in state 10: 6 for trial start, 7 once the trial is
		// over.
		assertEquals("trial start", 6, Phone.variable(5));
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(5, 10);
		assertEquals("stage 1", 0, Phone.variable(4));
		assertEquals("on Easy", 0, Phone.variable(3));
		Phone.waitPlay();
		Phone.leaveReport();
		Phone.waitState(10, 30);
		assertEquals("the trial is over", 7, Phone.variable(5));
		assertTrue(Phone.text((short[]) Phone.get("s_a_i16StateAllPurposeTextAnalysis")).contains("Buy the full game"));
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(3, 10);
		assertTrue("no URL", Phone.urls.isEmpty());
	}
}
