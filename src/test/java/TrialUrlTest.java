import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 17, ms-demoMode 2: Get the game opens the ms-demoUrl and the game ends. */
public class TrialUrlTest {
	@Test
	public void getTheGameOpensTheUrlAndEnds() throws Exception {
		Phone.start("ms-demoMode: 2", "ms-demoUrl: http://localhost/get");
		Phone.toMainMenu(0, false);
		assertTrue("the title says trial", ((Boolean) Phone.get("s_bGameGluDemo")).booleanValue());
		Phone.choose(0);
		Phone.waitEnded(20);
		assertEquals(Arrays.asList("http://localhost/get"), Phone.urls);
	}
}
