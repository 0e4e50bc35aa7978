import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: vibration on or off; the phone vibrates when it is switched on and on a press off the beat. */
public class VibrationTest {
	static long vibrated() {
		return ((Long) Phone.get("s_lPreviousVibrationTime")).longValue();
	}

	/** Presses the key in the middle of a beat, far from it. */
	static void offBeat(int keyCode) {
		while (Phone.getInt("s_iBeatCountUp") != 6) {
			Phone.sleep(2);
		}
		Phone.press(keyCode);
	}

	@Test
	public void vibrationFollowsTheSetting() throws Exception {
		Phone.start();
		Phone.toMainMenu(0, false);
		Phone.choose(2);
		Phone.waitRing(2, 10);
		assertEquals("on by default", 0, Phone.variable(1));
		long before = vibrated();
		Phone.choose(1);
		assertEquals("off", 1, Phone.variable(1));
		assertEquals("no vibration when switched off", before, vibrated());
		Phone.sleep(300);
		Phone.choose(1);
		assertEquals("on", 0, Phone.variable(1));
		assertTrue("vibrates once when switched on", vibrated() > before);
		Phone.choose(4);
		Phone.waitRing(0, 10);
		Phone.newStory(0);
		before = vibrated();
		offBeat(Phone.FIRE);
		assertTrue("a press off the beat vibrates", vibrated() > before);
		assertEquals(false, ((Boolean) Phone.get("s_bFroggerKeyPressedOk")).booleanValue());
		Phone.pause();
		Phone.choose(2);
		assertEquals("pause menu > Vibration off", 1, Phone.variable(1));
		Phone.choose(0);
		Phone.waitPlay();
		before = vibrated();
		offBeat(Phone.FIRE);
		assertEquals("no vibration when off", before, vibrated());
	}
}
