/*
 * Tests the scan timeout, the debug log switch and a lost link. The period set through
 * setDebugMode(long) decides when a connect attempt gives up with state 0. Meter.switchOff drops
 * the link.
 */
package com.caltania.bluetooth.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

public class LinkTest extends AppTestBase {

	@After
	public void restoreDebugMode() {
		// Puts back the 15 s period and logging, since BTMeasure's state is static and shared by
		// later tests.
		mMeasure.setDebugMode(15000L);
		mMeasure.setDebugMode(true);
	}

	@Test
	public void noMeterWithinTheScanPeriodGivesNone() {
		mMeasure.setDebugMode(2000L);
		mMeasure.startBPMeasurement();
		idle(1);
		assertEquals(Arrays.asList(1), mStates);
		idle(2);
		// With a 2 s period, state 0 arrives after the first second and before the third.
		assertEquals(Arrays.asList(1, 0), mStates);
	}

	@Test
	public void debugModeTurnsTheInfoLogOnAndOff() {
		mMeasure.setDebugMode(false);
		mMeasure.startBPMeasurement();
		assertTrue(ShadowLog.getLogsForTag("kang.BTMeasurement").isEmpty());
		mMeasure.setDebugMode(true);
		mMeasure.startBPMeasurement();
		assertFalse(ShadowLog.getLogsForTag("kang.BTMeasurement").isEmpty());
	}

	@Test
	public void linkLostAndBackMeasuresThroughTheKeptGatt() {
		measure(READING);
		mMeter.switchOff();
		idle(1);
		assertEquals(Arrays.asList(1, 2, 0), mStates);
		mMeter.switchOn();
		measure(READING);
		assertEquals(Arrays.asList(1, 2, 0, 1, 2), mStates);
		assertEquals(Arrays.asList(0x0B, 0x0A, 0x0B, 0x0A), mMeter.commands());
		assertEquals(2, mResults.size());
		// Reconnecting reuses the one GATT rather than opening a second.
		assertEquals(1, gatts().size());
	}

	@Test
	public void reconnectNotAnsweredGivesNoneAfter15Seconds() {
		measure(READING);
		mMeter.switchOff();
		idle(1);
		mMeasure.startBPMeasurement();
		idle(14);
		assertEquals(Arrays.asList(1, 2, 0, 1), mStates);
		idle(2);
		assertEquals(Arrays.asList(1, 2, 0, 1, 0), mStates);
	}
}
