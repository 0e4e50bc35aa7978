/*
 * Turns vibration off in Options and answers No, then Yes, to main menu > Quit. It then checks
 * that the game ended with that setting saved in bit 0 of the record's first byte.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 16: main menu > Quit, confirmation, the game saves and ends. */
public class QuitTest {
	@Test
	public void quitAsksThenSavesAndEnds() throws Exception {
		Phone.start();
		Phone.toMainMenu(0, false);
		Phone.choose(2);
		Phone.waitRing(2, 10);
		Phone.choose(1);
		assertEquals("vibration off", 1, Phone.variable(1));
		Phone.choose(4);
		Phone.waitRing(0, 10);
		Phone.choose(4);
		Phone.waitRing(1, 10);
		Phone.choose(0);
		Phone.waitRing(0, 10);
		assertFalse("No goes back", Phone.ended());
		Phone.choose(4);
		Phone.waitRing(1, 10);
		Phone.choose(1);
		Phone.waitEnded(10);
		assertEquals("the settings are saved", 1, Phone.record()[0] & 1);
	}
}
