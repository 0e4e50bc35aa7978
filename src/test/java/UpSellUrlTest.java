import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 18, ms-upSell 2: Get more games opens the ms-upSellUrl and the game ends. */
public class UpSellUrlTest {
	@Test
	public void getMoreGamesOpensTheUrlAndEnds() throws Exception {
		Phone.start("ms-upSell: 2", "ms-upSellUrl: http://localhost/more");
		Phone.toMainMenu(0, false);
		Phone.choose(2);
		Phone.waitEnded(20);
		assertEquals(Arrays.asList("http://localhost/more"), Phone.urls);
	}
}
