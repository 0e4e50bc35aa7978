/*
 * Plays stage 1 on Easy one row at a time with beatPress, checking what each tile, bonus, stretch
 * of water and enemy does to the frog's column, energy, score and lives. The energy counter is set
 * directly to reach the cases where a catch refills energy or a hit costs a life.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 9: a stage of stage 1 on Easy, one press a beat: moves, a bad tile blocking, the catch of each bonus kind,
 * water with and without a platform, an enemy, and a life.
 */
public class PlayStageTest {
	static int column() {
		return Phone.getInt("s_iFroggerPositionColumn");
	}

	static int energy() {
		return Phone.getInt("s_iStageEnergyCounter");
	}

	static int score() {
		return Phone.getInt("s_iStageScoreCurrent");
	}

	/**
	 * Reads the first of the three ints kept for each foreground object; the test expects it to
	 * change as objects move and to go negative once a bonus is taken.
	 */
	static int instance(int index) {
		return ((int[]) Phone.get("s_a_iForegroundInstance"))[index * 3];
	}

	@Test
	public void theFrogClimbsMovesCatchesAndGetsHurt() throws Exception {
		Phone.start();
		Phone.toMainMenu(0, false);
		Phone.newStory(0);
		assertNotNull("stage 1 shows the tutorial", Phone.get("s_a_i16StageWarningAnalysis"));
		assertEquals(6, energy());
		int moving = instance(10);
		Phone.beatPress(9, Phone.LEFT);
		Phone.waitLanded(8);
		assertEquals("left on the beat", 1, column());
		assertTrue("objects move by their patterns", instance(10) != moving);
		Phone.beatPress(8, Phone.LEFT);
		Phone.waitLanded(7);
		assertEquals("a bad tile blocks the move", 1, column());
		assertEquals(6, energy());
		int before = score();
		Phone.beatPress(7, Phone.FIRE);
		Phone.waitLanded(6);
		// Each landing adds 10, so catching the 100 bonus with the tongue on the same beat raises
		// the score by 110.
		assertEquals("the tongue catches the 100 bonus", before + 10 + 100, score());
		assertTrue("it is taken", instance(6) < 0);
		Phone.waitLanded(5);
		assertEquals("a platform carries the frog over water", 6, energy());
		Phone.beatPress(5, Phone.RIGHT);
		Phone.beatPress(4, Phone.RIGHT);
		Phone.waitLanded(3);
		assertEquals("right twice", 3, column());
		assertEquals("water hurts", 5, energy());
		before = score();
		Phone.beatPress(3, Phone.FIRE);
		Phone.waitLanded(2);
		assertEquals("500 and one energy", before + 10 + 500, score());
		assertEquals(6, energy());
		// Energy is set to 2 before the 2500 bonus, so that ending at 6 shows this catch fills
		// energy completely instead of adding one.
		Phone.set("s_iStageEnergyCounter", Integer.valueOf(2));
		before = score();
		Phone.beatPress(2, Phone.FIRE);
		Phone.waitLanded(1);
		assertEquals("2500 and full energy", before + 10 + 2500, score());
		assertEquals(6, energy());
		Phone.set("s_iStageEnergyCounter", Integer.valueOf(0));
		Phone.beatPress(1, Phone.RIGHT);
		Phone.waitLanded(0);
		Phone.waitFrames(4);
		assertEquals("the enemy takes a life when the energy is out", 3, Phone.getInt("s_iStageLifeCounter"));
		assertEquals("and the energy refills", 6, energy());
		Phone.waitState(8, 10);
	}
}
