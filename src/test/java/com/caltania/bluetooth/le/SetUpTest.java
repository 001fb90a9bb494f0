/*
 * Checks setup: a broadcast that Bluetooth is on starts an LE scan, and initialize() returns false
 * when Bluetooth is reported unsupported.
 */
package com.caltania.bluetooth.le;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

public class SetUpTest extends AppTestBase {

	@Test
	public void bluetoothSwitchedOnStartsTheScan() {
		mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		// A zero-second idle still runs the work the broadcast has already posted to the main
		// looper.
		idle(0);
		assertFalse(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void initializeFailsWithoutBluetooth() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertFalse(new BTMeasure(mApp).initialize());
	}
}
