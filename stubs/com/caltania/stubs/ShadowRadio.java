package com.caltania.stubs;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in for the phone's Bluetooth radio under Robolectric (stubs/, not part of the library):
 * switching the adapter on also delivers the system broadcast ACTION_STATE_CHANGED with
 * STATE_ON, as a phone does. Listed under shadows= in robolectric.properties.
 */
@Implements(BluetoothAdapter.class)
public class ShadowRadio extends ShadowBluetoothAdapter {

	@Implementation
	@Override
	protected boolean enable() {
		boolean enabled = super.enable();
		Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
		on.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
		RuntimeEnvironment.getApplication().sendBroadcast(on);
		return enabled;
	}
}
