/*
 * Reaches the pause menu three ways: the right soft key, pauseApp, and hiding the canvas. It
 * checks that play resumes on the same row and close to the same beat. Then No under the Main menu
 * entry keeps the pause, and Quit, with its in-play warning, ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;
import org.junit.Test;

/** Job 10: the pause menu from the right soft key, pauseApp and hideNotify; Continue, Main menu, Quit. */
public class PauseTest {
	@Test
	public void pauseResumesOnTheSameBeatAndAsksBeforeLeaving() throws Exception {
		Phone.start();
		Phone.toMainMenu(0, false);
		Phone.newStory(0);
		Phone.waitLanded(9);
		Phone.pause();
		int offset = Phone.getInt("s_iStagePlayBeatOffset");
		Phone.waitFrames(30);
		assertEquals("nothing moves in the pause", 9, Phone.getInt("s_iFroggerPositionRow"));
		Phone.choose(0);
		Phone.waitState(6, 10);
		Phone.waitPlay();
		// The beat counter runs modulo 14, and adding 14 before the remainder keeps the difference
		// non-negative: offset 13 and count 0 give (0 - 13 + 14) % 14 = 1, within the one-beat
		// allowance.
		assertTrue("play resumes on the beat it left", (Phone.getInt("s_iBeatCountUp") - offset + 14) % 14 <= 1);
		assertEquals("on the same row", 9, Phone.getInt("s_iFroggerPositionRow"));

		MIDletBridge.getMIDletAccess().pauseApp();
		Phone.waitState(7, 10);
		Phone.waitRing(8, 10);
		Phone.choose(0);
		Phone.waitPlay();

		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Showing another canvas hides the game's canvas, and the loop waits for the game to
		// request state 7 itself through s_iStateNext.
		display.setCurrent(new Canvas() {
			protected void paint(Graphics graphics) {
			}
		});
		long deadline = System.currentTimeMillis() + 10000;
		while (Phone.getInt("s_iStateNext") != 7) {
			assertTrue("hideNotify asks for the pause", System.currentTimeMillis() < deadline);
			Phone.sleep(10);
		}
		display.setCurrent((Canvas) Main.s_oGame);
		Phone.waitState(7, 10);
		Phone.waitRing(8, 10);

		Phone.choose(3);
		Phone.waitRing(9, 10);
		Phone.choose(0);
		Phone.waitRing(8, 10);
		assertEquals("No keeps the pause", 7, Phone.state());
		Phone.choose(4);
		Phone.waitRing(1, 10);
		Phone.turnTo(1);
		Phone.waitFrames(20);
		assertNotNull("Quit warns in play", Phone.get("s_a_i16MenuRingMessageAnalysis"));
		Phone.choose(1);
		Phone.waitEnded(10);
	}
}
