/*
 * Shared setup for the BTMeasure tests: each test gets a fresh, initialized BTMeasure whose
 * connect states and results are collected into lists, plus a Meter at a fixed address. Helpers
 * advance the main looper, reach the adapter and its GATT connections, and check for a registered
 * Bluetooth state receiver. tearDown calls quit() so the next test starts from reset state.
 */
package com.caltania.bluetooth.le;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;

import com.caltania.data.BPMeasurementInfo;
import com.caltania.stubs.Meter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** An app around BTMeasure, on the stand-in meter of stubs/. BTMeasure's state is static: quit() resets it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Six-byte frame read as pulse 72, systolic 120 and diastolic 80 from bytes 2 to 4.
	 */
	protected static final byte[] READING = { 0, 0, 72, 120, 80, 0 };

	protected final Application mApp = RuntimeEnvironment.getApplication();
	protected final List<Integer> mStates = new ArrayList<>();
	protected final List<BPMeasurementInfo> mResults = new ArrayList<>();
	protected BTMeasure mMeasure;
	protected Meter mMeter;

	@Before
	public void setUp() {
		mMeasure = new BTMeasure(mApp);
		assertTrue(mMeasure.initialize());
		mMeasure.setDeviceConnectStatusCallBack(mStates::add);
		mMeasure.setMeasurementResultCallBack(mResults::add);
		mMeter = new Meter("YMETECH", "00:11:22:33:44:55");
	}

	@After
	public void tearDown() {
		// Needed because BTMeasure keeps its state statically; without quit() that state would
		// carry into the next test.
		mMeasure.quit();
	}

	protected static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	protected static BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	protected static List<BluetoothGatt> gatts() {
		// Same address as mMeter, so these are the GATT connections opened to that meter.
		return shadowOf(adapter().getRemoteDevice("00:11:22:33:44:55")).getBluetoothGatts();
	}

	protected boolean listening() {
		return !shadowOf(mApp).getReceiversForIntent(
				new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).isEmpty();
	}

	/** Starts a measurement with the meter in range and this frame queued. */
	protected void measure(byte[] frame) {
		mMeter.queueFrame(frame);
		mMeter.putInRange();
		mMeasure.startBPMeasurement();
		idle(2);
	}
}
