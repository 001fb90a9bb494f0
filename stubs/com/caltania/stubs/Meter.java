package com.caltania.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Stand-in for the blood-pressure meter (stubs/, not part of the library), on Robolectric's
 * Bluetooth shadows. In range, it advertises its name every second to the running LE scans. It
 * serves one service with a notify characteristic 0000fff1 (and its 00002902 descriptor) and a
 * write characteristic 0000fff2, keeps the command bytes written to 0000fff2 and, on 0x0A,
 * notifies the next frame that its caller queued. Links come up and frames arrive through the
 * main looper. It makes up no readings.
 */
public class Meter {
	public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int START = 0x0A;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final BluetoothDevice mDevice;
	private final UUID mService;
	private final Queue<byte[]> mFrames = new ArrayDeque<>();
	private final List<Integer> mCommands = new ArrayList<>();
	private boolean mInRange;
	private boolean mOn = true;
	private BluetoothGatt mGatt;
	private BluetoothGattCallback mApp;

	public Meter(String name, String address) {
		this(name, address, SERVICE);
	}

	public Meter(String name, String address, UUID service) {
		mService = service;
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(mDevice).setName(name);
		shadowOf(mDevice).setGattConnectionInterceptor(this::accept);
	}

	public void putInRange() {
		mInRange = true;
		advertise();
	}

	public void queueFrame(byte... frame) {
		mFrames.add(frame);
	}

	/** The command bytes written to 0000fff2, in order. */
	public List<Integer> commands() {
		return mCommands;
	}

	public void switchOff() {
		mOn = false;
		if (mGatt != null) {
			mHandler.post(() -> mApp.onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS,
					BluetoothProfile.STATE_DISCONNECTED));
		}
	}

	public void switchOn() {
		mOn = true;
	}

	private void advertise() {
		if (!mInRange) {
			return;
		}
		if (mOn) {
			for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(
					shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
				scan.onLeScan(mDevice, -60, new byte[0]);
			}
		}
		mHandler.postDelayed(this::advertise, 1000);
	}

	private void accept(BluetoothGatt gatt) {
		mGatt = gatt;
		mApp = shadowOf(gatt).getGattCallback();
		BluetoothGattService service = new BluetoothGattService(mService,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).setGattCallback(new Link());
		gatt.connect();
	}

	/** Sits between Robolectric's GATT and the app's callback, as the meter's end of the link. */
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (mOn) {
				mHandler.post(() -> mApp.onConnectionStateChange(gatt, status, newState));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			mApp.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			mApp.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written,
				int status) {
			int command = written.getValue()[0] & 0xff;
			mCommands.add(command);
			mApp.onCharacteristicWrite(gatt, written, status);
			if (command == START && !mFrames.isEmpty()) {
				byte[] frame = mFrames.remove();
				BluetoothGattCharacteristic notify = written.getService().getCharacteristic(NOTIFY);
				mHandler.post(() -> {
					notify.setValue(frame);
					mApp.onCharacteristicChanged(gatt, notify, frame);
				});
			}
		}
	}
}
