/*
 * In up-sell mode 1 the main menu's Get more games entry only shows its text, and SOFT_RIGHT
 * returns to the menu without opening any URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 18, ms-upSell 1: Get more games shows its text. */
public class UpSellTextTest {
	@Test
	public void getMoreGamesShowsItsText() throws Exception {
		Phone.start("ms-upSell: 1", "ms-upSellUrl: http://localhost/more");
		Phone.toMainMenu(0, false);
		// Ring 0 entry 3 holding 47 marks the up-sell main menu.
		assertEquals("the up-sell main menu", 47, ((byte[][]) Phone.get("sf_a2_i8MenuDataRingDefinition"))[0][3]);
		Phone.choose(2);
		Phone.waitState(4, 10);
		assertTrue(Phone.text((short[]) Phone.get("s_a_i16StateAllPurposeTextAnalysis")).startsWith("Like this game"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(3, 10);
		assertTrue(Phone.urls.isEmpty());
	}
}
