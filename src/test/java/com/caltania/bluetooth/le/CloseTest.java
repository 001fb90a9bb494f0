/*
 * Checks the two ways of shutting down. close() switches Bluetooth off, drops the state receiver
 * and closes the GATT, while quit() does the same but leaves Bluetooth on. quit() with no
 * connection still drops the receiver.
 */
package com.caltania.bluetooth.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.util.Arrays;

public class CloseTest extends AppTestBase {

	@Test
	public void closeSwitchesBluetoothOffAndALaterStartConnectsAgain() {
		measure(READING);
		mMeasure.close();
		assertFalse(adapter().isEnabled());
		assertFalse(listening());
		assertTrue(shadowOf(gatts().get(0)).isClosed());
		measure(READING);
		assertTrue(adapter().isEnabled());
		// Each measure() adds connecting (1) then connected (2).
		assertEquals(Arrays.asList(1, 2, 1, 2), mStates);
		assertEquals(2, mResults.size());
	}

	@Test
	public void quitClosesTheGattAndLeavesBluetoothOn() {
		measure(READING);
		mMeasure.quit();
		assertTrue(adapter().isEnabled());
		assertFalse(listening());
		assertTrue(shadowOf(gatts().get(0)).isClosed());
	}

	@Test
	public void quitWithoutAConnectionStopsListening() {
		mMeasure.quit();
		assertFalse(listening());
	}
}
