/*
 * Follows a first run from the logo (state 0) through the language ring 11 and sound ring 12 to
 * the title (state 2) and main menu ring 0. Along the way it checks the chosen language, a French
 * string, the sound setting and that the menu music player has started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 1: logo, first-run language and sound choices, title, main menu with its music. */
public class StartTest {
	@Test
	public void firstRunGoesFromTheLogoToTheMainMenuWithMusic() throws Exception {
		Phone.start();
		assertEquals("the logo comes first", 0, Phone.state());
		Phone.waitState(1, 20);
		Phone.waitRing(11, 10);
		assertEquals("no language saved yet: the choice starts on English", 0, Phone.variable(2));
		Phone.choose(1);
		Phone.waitRing(12, 10);
		assertEquals("French", 1, Phone.variable(2));
		// Entry 44 of s_a2_i8Strings is the main menu title, so after choosing entry 1 it reads in
		// French.
		assertEquals("Menu principal", Phone.text(((byte[][]) Phone.get("s_a2_i8Strings"))[44]));
		Phone.choose(0);
		Phone.waitState(2, 10);
		assertEquals("sound on", 0, Phone.variable(0));
		// FIRE leaves the title screen for state 3.
		Phone.press(Phone.FIRE);
		Phone.waitState(3, 10);
		Phone.waitRing(0, 10);
		assertEquals("menu music n", 'n', ((Character) Phone.get("name_of_loaded_sound")).charValue());
		assertTrue("the music plays", Phone.getInt("s_iSoundIndex") >= 0);
		Player player = (Player) Phone.get("one_player");
		assertNotNull(player);
		assertEquals(Player.STARTED, player.getState());
	}
}
