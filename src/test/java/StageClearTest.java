/*
 * Clears two stages on Normal in debug mode and checks the tally, the free-stage count and the
 * saved record. The record bytes are packed, so each assertion masks and shifts its own field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Job 11: stage clear on Normal: the tally, the record, the story progress saved, a free stage unlocked, the next stage. */
public class StageClearTest {
	/**
	 * Reaches the private static cGame.sMenuRingGetEntryControl by reflection; for entry 32 the
	 * assertions read it as the number of open free stages: 1 at start, 2 after one clear, 3 after
	 * two.
	 */
	static int entryControl(int entry) throws Exception {
		Method method = cGame.class.getDeclaredMethod("sMenuRingGetEntryControl", int.class);
		method.setAccessible(true);
		return ((Integer) method.invoke(null, entry)).intValue();
	}

	@Test
	public void clearingAStageSavesTheStoryAndUnlocksAFreeStage() throws Exception {
		Phone.start("special: debug");
		Phone.toMainMenu(0, false);
		assertEquals("one free stage", 1, entryControl(32));
		Phone.newStory(1);
		Phone.waitLanded(8);
		int score = Phone.getInt("s_iStageScoreCurrent");
		// After the STAR press the test waits for tally state 8, then leaves the report so that
		// the save is written.
		Phone.press(Phone.STAR);
		Phone.waitState(8, 10);
		Phone.leaveReport();
		assertEquals("the stage score goes to the total", score, Phone.getInt("s_iStageScoreTotal"));
		assertEquals("Normal clears unlock the next free stage", 3, Phone.variable(5));
		assertEquals(2, entryControl(32));
		byte[] record = Phone.record();
		// record[1] holds the next stage index in its high nibble and the lives in its low one, so
		// a byte of 0x12 reads as 1 and 2; record[0] bits 6-7 hold the difficulty.
		assertEquals("saved: next stage 2", 1, (record[1] >> 4) & 15);
		assertEquals("saved: two lives", 2, record[1] & 15);
		assertEquals("saved: Normal", 1, (record[0] >> 6) & 3);
		// Each byte is masked with 0xff before shifting so a byte such as 0x80 adds 128 and not
		// -128; bytes 2-5 form the total big-endian, bytes 10-12 the record.
		assertEquals("saved: the total", score, ((record[2] & 0xff) << 24) | ((record[3] & 0xff) << 16) | ((record[4] & 0xff) << 8) | (record[5] & 0xff));
		assertEquals("saved: the free stages", 2, record[6]);
		assertEquals("saved: the record", score, ((record[10] & 0xff) << 16) | ((record[11] & 0xff) << 8) | (record[12] & 0xff));
		Phone.waitState(5, 10);
		assertEquals("stage 2 loads", 1, Phone.variable(4));
		assertNotNull("with the unlock notice", Phone.get("s_a_i8StateAllPurposeText"));
		assertTrue(Phone.text((byte[]) Phone.get("s_a_i8StateAllPurposeText")).startsWith("Stage 2 is now open"));
		Phone.waitPlay();
		Phone.press(Phone.STAR);
		Phone.leaveReport();
		Phone.waitState(5, 10);
		assertEquals("stage 3, a new record only", 2, Phone.variable(4));
		assertEquals(3, entryControl(32));
	}
}
