/*
 * Runs the game from first start with sound off, then switches sound on and off through Options
 * and the pause menu, checking after each choice that setting variable 0 (0 on, 1 off),
 * s_iSoundIndex (-1 while nothing plays) and the one_player object agree. The steps must run in
 * this order, since each choice acts on the ring or state the previous step left open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 3: sound on or off, from the first-run choice, Options and the pause menu. */
public class SoundTest {
	@Test
	public void soundChoicesStopAndPlayTheMusic() throws Exception {
		Phone.start();
		Phone.toMainMenu(0, false);
		assertEquals("sound off at the first-run choice", 1, Phone.variable(0));
		assertEquals("no music", -1, Phone.getInt("s_iSoundIndex"));
		Phone.choose(2);
		Phone.waitRing(2, 10);
		Phone.choose(0);
		Phone.waitFrames(2);
		assertEquals("Options > Sound on", 0, Phone.variable(0));
		assertEquals("the music plays", 0, Phone.getInt("s_iSoundIndex"));
		assertEquals(Player.STARTED, ((Player) Phone.get("one_player")).getState());
		Phone.choose(0);
		Phone.waitFrames(2);
		assertEquals("Options > Sound off", 1, Phone.variable(0));
		assertEquals("the music stops", -1, Phone.getInt("s_iSoundIndex"));
		assertNull(Phone.get("one_player"));
		// A third toggle turns sound back on so that the stage music can be checked, and entry 4
		// then returns to main menu ring 0.
		Phone.choose(0);
		Phone.waitFrames(2);
		Phone.choose(4);
		Phone.waitRing(0, 10);
		Phone.newStory(0);
		assertEquals("the stage music plays", '0', ((Character) Phone.get("name_of_loaded_sound")).charValue());
		assertEquals(0, Phone.getInt("s_iSoundIndex"));
		// Pausing alone stops the music while the setting is still on; pause entry 1 then turns it
		// off and entry 0 resumes play in state 6.
		Phone.pause();
		assertEquals("the pause stops the music", -1, Phone.getInt("s_iSoundIndex"));
		Phone.choose(1);
		Phone.waitFrames(2);
		assertEquals("pause menu > Sound off", 1, Phone.variable(0));
		Phone.choose(0);
		Phone.waitState(6, 10);
		Phone.waitFrames(2);
		assertEquals("play goes on without music", -1, Phone.getInt("s_iSoundIndex"));
	}
}
