/*
 * Checks how notified frames become results. A nonzero error code in byte 4 gives MEAS_FAILURE
 * with that code's message as the note, and a five-byte frame gives no result. Utils maps each of
 * eight codes to its own message, while 0x04 is not an error code.
 */
package com.caltania.bluetooth.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltania.data.BPMeasurementInfo;
import com.huawei.healthplatform.kangkang.Utils;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ReadingTest extends AppTestBase {

	@Test
	public void errorCodeInByteFourGivesFailureWithItsMessage() {
		measure(new byte[] { 0, 0, 0, 0, (byte) 0xE1, 0 });
		BPMeasurementInfo info = mResults.get(0);
		assertEquals(BPMeasurementInfo.MEAS_FAILURE, info.getMeasFlag());
		assertEquals("袖带缠绕不正确，请将袖带绑紧", info.getNote());
		assertEquals("Measure result:failure:袖带缠绕不正确，请将袖带绑紧", info.toString());
	}

	@Test
	public void framesOfAnotherLengthAreIgnored() {
		measure(new byte[] { 0, 0, 72, 120, 80 });
		assertEquals(Arrays.asList(), mResults);
	}

	@Test
	public void eachErrorCodeHasItsOwnMessage() {
		Set<String> messages = new HashSet<>();
		for (int code : new int[] { 0xE1, 0xE2, 0xE3, 0xE4, 0x01, 0x02, 0x03, 0x05 }) {
			assertTrue(Utils.isCheckError(code));
			messages.add(Utils.getCheckErrorMSG(code));
		}
		// Eight distinct strings show that no two codes share a message, and 0x04's message is
		// none of them.
		assertEquals(8, messages.size());
		assertFalse(messages.contains(Utils.getCheckErrorMSG(0x04)));
		assertFalse(Utils.isCheckError(0x04));
	}
}
