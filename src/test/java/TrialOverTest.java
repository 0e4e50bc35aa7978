/*
 * Runs three trials in one launch with demo mode 2, each started by trialStart, and checks the
 * three ways a trial can end: playing it out, giving up and quitting. Phone.urls must stay empty
 * until the quit path picks Get the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 17, ms-demoMode 2: the trial-over choices (Main menu, Get the game) and the pause menu's trial entries. */
public class TrialOverTest {
	/**
	 * Main menu entry 1 opens the trial-start text (state 10), and SOFT_LEFT confirms it and waits
	 * for play.
	 */
	static void trialStart() {
		Phone.choose(1);
		Phone.waitState(10, 10);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitPlay();
	}

	@Test
	public void trialOverChoices() throws Exception {
		Phone.start("ms-demoMode: 2", "ms-demoUrl: http://localhost/get");
		Phone.toMainMenu(0, false);
		trialStart();
		Phone.leaveReport();
		Phone.waitState(10, 30);
		assertEquals("the trial is over", 7, Phone.variable(5));
		assertTrue(Phone.text((short[]) Phone.get("s_a_i16StateAllPurposeTextAnalysis")).contains("Select Get the game"));
		// SOFT_RIGHT takes Main menu from the trial-over text.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(3, 10);
		Phone.waitRing(0, 10);

		trialStart();
		Phone.pause();
		// Ring 8 is the pause menu; 45 in its entry 5 marks the trial version.
		assertEquals("the trial pause menu", 45, ((byte[]) ((byte[][]) Phone.get("sf_a2_i8MenuDataRingDefinition"))[8])[5]);
		// Entry 3 opens confirm ring 14; choosing 1 gives up, and SOFT_RIGHT returns without
		// opening any URL.
		Phone.choose(3);
		Phone.waitRing(14, 10);
		Phone.choose(1);
		Phone.waitState(10, 10);
		assertEquals("given up", 8, Phone.variable(5));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(3, 10);
		Phone.waitRing(0, 10);
		assertTrue(Phone.urls.isEmpty());

		trialStart();
		Phone.pause();
		// Entry 4 opens confirm ring 15 for quitting; SOFT_LEFT on its text picks Get the game,
		// which records the URL and ends the game.
		Phone.choose(4);
		Phone.waitRing(15, 10);
		Phone.choose(1);
		Phone.waitState(10, 10);
		assertEquals("quit", 9, Phone.variable(5));
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitEnded(10);
		assertEquals("Get the game opens the URL", Arrays.asList("http://localhost/get"), Phone.urls);
	}
}
