import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: with no life and no energy left, a hit ends the game; a key goes back to the main menu, on the story ring. */
public class GameOverTest {
	@Test
	public void aHitWithNothingLeftIsGameOver() throws Exception {
		Phone.start("special: debug");
		Phone.toMainMenu(0, false);
		Phone.newStory(0);
		Phone.press(Phone.POUND);
		assertEquals(0, Phone.getInt("s_iStageLifeCounter"));
		assertEquals(0, Phone.getInt("s_iStageEnergyCounter"));
		Phone.beatPress(6, Phone.RIGHT);
		Phone.waitState(9, 10);
		Phone.waitFrames(3);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(3, 10);
		Phone.waitRing(13, 10);
	}
}
