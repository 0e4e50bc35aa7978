/*
 * Saves a Normal story at stage 2 by clearing stage 1 with the debug star key and reads the saved
 * record straight from the FBnB store. It then goes through Options > Erase data and its
 * confirmation. Afterwards it checks that the store is gone, that the saved stage and the score
 * bytes are back to empty, and that the story ring offers no Continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 5: Options > Erase data, confirmation, the record store is deleted and the defaults return. */
public class EraseDataTest {
	@Test
	public void eraseDeletesTheStoreAndRestoresTheDefaults() throws Exception {
		Phone.start("special: debug");
		Phone.toMainMenu(0, false);
		Phone.newStory(1);
		Phone.waitLanded(9);
		Phone.press(Phone.STAR);
		Phone.leaveReport();
		Phone.waitState(5, 10);
		// The upper four bits of byte 1 hold the saved stage index, so 1 means stage 2.
		assertEquals("the story is saved at stage 2", 1, (Phone.record()[1] >> 4) & 15);
		assertTrue("and a record", Phone.record()[10] != 0 || Phone.record()[11] != 0 || Phone.record()[12] != 0);
		Phone.waitState(6, 20);
		Phone.pauseToMainMenu();
		Phone.choose(2);
		Phone.waitRing(2, 10);
		Phone.choose(3);
		Phone.waitRing(3, 10);
		Phone.choose(1);
		Phone.waitState(4, 10);
		assertNotNull("the erase text", Phone.get("s_a_i16StateAllPurposeTextAnalysis"));
		String[] stores = RecordStore.listRecordStores();
		assertFalse("the store is deleted", stores != null && Arrays.asList(stores).contains("FBnB"));
		assertEquals("no story", 15, Phone.getInt("s_iSaveStoryStage"));
		assertEquals("no high score", 0, recordHighScore());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(3, 10);
		Phone.waitRing(2, 10);
		Phone.choose(4);
		Phone.waitRing(0, 10);
		Phone.choose(0);
		Phone.waitRing(13, 10);
		assertEquals("the story ring has no Continue", 21, ((byte[][]) Phone.get("sf_a2_i8MenuDataRingDefinition"))[13][1]);
	}

	/**
	 * Sums the unsigned save bytes from index 7 to the end, so any nonzero byte there makes the
	 * result nonzero; 0 means every one of them is empty.
	 */
	static int recordHighScore() {
		byte[] data = (byte[]) Phone.get("s_a_i8SaveData");
		int sum = 0;
		for (int index = 7; index < data.length; index++) {
			sum += data[index] & 0xff;
		}
		return sum;
	}
}
