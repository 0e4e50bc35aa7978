/*
 * Starts an Easy story with special: debug and holds 0 for four frames, expecting at least three
 * rows climbed. It then checks that # zeroes lives and energy and that * leads to the stage clear
 * report, state 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** Job 19: with special=debug, in play: 0 held climbs, # empties lives and energy, * clears the stage. */
public class DebugKeysTest {
	@Test
	public void debugKeysInPlay() throws Exception {
		Phone.start("special: debug");
		Phone.toMainMenu(0, false);
		Phone.newStory(0);
		int row = Phone.getInt("s_iFroggerPositionRow");
		// A raw press and release instead of Phone.press, so the key stays down through the whole
		// wait.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('0');
		Phone.waitFrames(4);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased('0');
		assertTrue("0 held climbs a row a frame", Phone.getInt("s_iFroggerPositionRow") <= row - 3);
		Phone.press(Phone.POUND);
		assertEquals(0, Phone.getInt("s_iStageLifeCounter"));
		assertEquals(0, Phone.getInt("s_iStageEnergyCounter"));
		Phone.press(Phone.STAR);
		Phone.waitState(8, 10);
	}
}
