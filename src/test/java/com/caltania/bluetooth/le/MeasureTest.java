/*
 * Covers starting, repeating and stopping a measurement. Each start writes 0x0B then 0x0A, and the
 * meter answers 0x0A with its queued frame. onlyConnect connects without writing. Stop writes 0x0B
 * alone when connected and gives state 0 while still connecting. A device with another name is
 * never connected, and a meter lacking service 0000fff0 ends in state 0.
 */
package com.caltania.bluetooth.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.caltania.stubs.Meter;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

public class MeasureTest extends AppTestBase {

	@Test
	public void measuresWithBluetoothOn() {
		measure(READING);
		assertEquals(Arrays.asList(1, 2), mStates);
		assertEquals(Arrays.asList(0x0B, 0x0A), mMeter.commands());
		// Bytes 3, 4 and 2 of READING appear as systolic, diastolic and pulse.
		assertEquals("Measure result:success [1] systolic pressure:[120] diastolic pressure:[80] pulse:[72]",
				mResults.get(0).toString());
	}

	@Test
	public void switchesBluetoothOnAndScansOnItsBroadcast() {
		shadowOf(adapter()).setEnabled(false);
		measure(READING);
		assertTrue(adapter().isEnabled());
		assertEquals(Arrays.asList(1, 2), mStates);
		assertEquals(1, mResults.size());
	}

	@Test
	public void measuresAgainWhileConnected() {
		measure(READING);
		mMeter.queueFrame(READING);
		mMeasure.startBPMeasurement();
		idle(1);
		// A second start while connected reports connected again without a new connecting step.
		assertEquals(Arrays.asList(1, 2, 2), mStates);
		assertEquals(Arrays.asList(0x0B, 0x0A, 0x0B, 0x0A), mMeter.commands());
		assertEquals(2, mResults.size());
	}

	@Test
	public void onlyConnectWritesNoCommand() {
		mMeter.putInRange();
		mMeasure.onlyConnect();
		idle(2);
		assertEquals(Arrays.asList(1, 2), mStates);
		assertEquals(Collections.emptyList(), mMeter.commands());
	}

	@Test
	public void stopWritesStopAloneWhenConnected() {
		measure(READING);
		mMeasure.stopBPMeasurement();
		idle(1);
		assertEquals(Arrays.asList(0x0B, 0x0A, 0x0B), mMeter.commands());
	}

	@Test
	public void stopWhileConnectingGivesNone() {
		mMeasure.startBPMeasurement();
		mMeasure.stopBPMeasurement();
		assertEquals(Arrays.asList(1, 0), mStates);
	}

	@Test
	public void skipsDevicesWithAnotherName() {
		Meter other = new Meter("OTHER", "00:11:22:33:44:66");
		other.putInRange();
		mMeasure.startBPMeasurement();
		idle(2);
		assertEquals(Arrays.asList(1), mStates);
		// The one scan callback is still registered after 2 s, so the scan keeps running past the
		// other device.
		assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());
	}

	@Test
	public void meterWithoutTheServiceGivesNone() {
		Meter wrong = new Meter("ymetech", "00:11:22:33:44:77", UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
		wrong.putInRange();
		mMeasure.startBPMeasurement();
		idle(2);
		assertEquals(Arrays.asList(1, 0), mStates);
	}
}
