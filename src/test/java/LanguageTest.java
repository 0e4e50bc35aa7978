/*
 * Switches Options > Language to the third ring entry and expects string 47 to read Optionen. It
 * then quits through the confirmation and reads the saved choice from the record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: Options > Language reloads the strings of the chosen language, and the choice is saved. */
public class LanguageTest {
	@Test
	public void optionsLanguageReloadsTheStringsAndIsSaved() throws Exception {
		Phone.start();
		Phone.toMainMenu(0, false);
		assertEquals("Main menu", Phone.text(((byte[][]) Phone.get("s_a2_i8Strings"))[44]));
		Phone.choose(2);
		Phone.waitRing(2, 10);
		Phone.choose(2);
		Phone.waitRing(4, 10);
		Phone.choose(2);
		Phone.waitRing(2, 10);
		assertEquals("German", 2, Phone.variable(2));
		assertEquals("Optionen", Phone.text(((byte[][]) Phone.get("s_a2_i8Strings"))[47]));
		Phone.choose(4);
		Phone.waitRing(0, 10);
		Phone.choose(4);
		Phone.waitRing(1, 10);
		Phone.choose(1);
		Phone.waitEnded(10);
		// Bits 3 to 5 of byte 0 hold the language index; 2 is the German entry chosen above.
		assertEquals("the language is saved in bits 3-5 of byte 0", 2, (Phone.record()[0] >> 3) & 7);
	}
}
