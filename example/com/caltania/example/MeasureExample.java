/*
 * Runs one blood-pressure reading the way an app would: create and initialize BTMeasure, register
 * callbacks that print each connect state and reading, start with Bluetooth off and a meter in
 * range holding one frame, let the main looper run, then stop and quit.
 */
package com.caltania.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.caltania.bluetooth.le.BTMeasure;
import com.caltania.stubs.Meter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * What an app does with the library, run under Robolectric with the meter of stubs/:
 * mvn -q test -Dtest=MeasureExample
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureExample {

	@Test
	public void measure() {
		BTMeasure measure = new BTMeasure(RuntimeEnvironment.getApplication());
		measure.initialize();
		measure.setDeviceConnectStatusCallBack(state -> System.out.println("state: " + state));
		measure.setMeasurementResultCallBack(info -> System.out.println(info));

		// Off, so startBPMeasurement has to switch the adapter on before it can scan.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Meter meter = new Meter("YMETECH", "00:11:22:33:44:55");
		// pulse 72, systolic 120, diastolic 80
		meter.queueFrame((byte) 0, (byte) 0, (byte) 72, (byte) 120, (byte) 80, (byte) 0);
		meter.putInRange();

		measure.startBPMeasurement();
		// Scan hits, the connection and the notified frame are all posted to the main looper, so
		// they only run during this idle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		measure.stopBPMeasurement();
		measure.quit();
	}
}
