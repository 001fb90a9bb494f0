/*
 * Drives a Bluetooth LE blood-pressure measurement. It scans for a device by advertised name,
 * opens a GATT connection, looks up one service with a notify and a write characteristic, enables
 * notifications, and then writes one-byte commands to start measuring. Connection progress is kept
 * in the static mState and reported through the connect-state callback. Six-byte notification
 * frames become a BPMeasurementInfo and go to the result callback. initialize() must run first: it
 * fetches the adapter that findBleDevice() uses and registers a receiver that starts a scan once
 * Bluetooth turns on.
 */
package com.caltania.bluetooth.le;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.huawei.healthplatform.kangkang.Utils;
import com.caltania.data.BPMeasurementInfo;

import java.util.UUID;

@SuppressLint("NewApi")
public class BTMeasure {
	private final static String TAG = "kang.BTMeasurement";
	/**
	 * Gates verbose logging; it is static, so every instance shares the value set by
	 * setDebugMode(boolean).
	 */
	private static boolean D = true;
	private Context mContext;

	/**
	 * Milliseconds a scan runs before the delayed task in findBleDevice() stops it;
	 * setDebugMode(long) changes it.
	 */
	private static long SCAN_PERIOD = 15000;

	/**
	 * Milliseconds the calling thread sleeps between consecutive command writes.
	 */
	private static long restTime = 200;

	/**
	 * Milliseconds startBPMeasurement blocks after enabling the adapter when no receiver is
	 * registered to react to STATE_ON.
	 */
	private static long btEnnableWaitTime = 5000;

	/**
	 * Assigned only in findBleDevice(), so the reconnect timeout in startBPMeasurement posts to
	 * the handler created by an earlier scan.
	 */
	private Handler mmHandler;

	/**
	 * When true, the next onCharacteristicWrite sends the "A" command and clears the flag; when
	 * false, a completed write ends the exchange.
	 */
	private static boolean isfirst = true;

	private static int mState = 0;
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	private BroadcastReceiver mReceiver;
	private BluetoothManager mBluetoothManager;
	private static BluetoothAdapter mBluetoothAdapter;
	private static BluetoothGatt mBluetoothGatt;
	private BluetoothGattService bleGattService;
	private BluetoothGattCharacteristic bleWriteCharacteristic;
	private BluetoothGattCharacteristic bleNotifyCharacteristic;
	private BluetoothGattDescriptor bleGattDescriptor;

	private static final String UUID_SERVICE_YMETECH = "0000fff0-0000-1000-8000-00805f9b34fb";
	private static final String UUID_YMETECH_READ = "0000fff1-0000-1000-8000-00805f9b34fb";

	private static final String UUID_YMETECH_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";

	private static final String UUID_YMETECH_Descriptor = "00002902-0000-1000-8000-00805f9b34fb";

	private IDeviceConnectStateCallBack mDeviceConnectStateCallBack;

	private IMeasurementResultCallBack mMeasurementResultCallBack;
	
	/**
	 * Set on every startBPMeasurement call; when true, onDescriptorWrite marks the link connected
	 * without sending the start command.
	 */
	private Boolean onlyConnect = false;

	public BTMeasure(Context context) {
		mContext = context;
	}

	/**
	 * Returns false if no BluetoothManager or adapter is available. On success it stores the
	 * adapter in the static field and registers mReceiver, which close() or quit() later
	 * unregister.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) mContext
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		// Register for system Bluetooth events
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					int state = intent.getIntExtra(
							BluetoothAdapter.EXTRA_STATE, -1);
					switch (state) {
					case BluetoothAdapter.STATE_CONNECTING:
					case BluetoothAdapter.STATE_DISCONNECTING:
					case BluetoothAdapter.STATE_OFF:
						break;
					case BluetoothAdapter.STATE_ON:
						if (D)
							Log.i(TAG, "Event： Bluetooth  is ennabled");
						
						// Waits 1.5 s after STATE_ON before scanning, blocking the receiver's
						// thread meanwhile.
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						findBleDevice();
						
						break;
					default:
						break;
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mContext.registerReceiver(mReceiver, filter);
		return true;
	}

	/**
	 * The callback fires on every call, even when the new state equals the old one.
	 */
	private synchronized void setState(int state) {
		mState = state;
		if (mDeviceConnectStateCallBack != null) {
			mDeviceConnectStateCallBack.onConnectStateChange(state);
		}
	}
	
	public void setDebugMode(boolean model) {
		D = model;
	}
	
	/**
	 * Despite the name, this overload sets the scan duration in milliseconds; for example, 5000
	 * makes each scan stop after five seconds.
	 */
	public void setDebugMode(long period) {
		SCAN_PERIOD = period;
	}
	
	public void onlyConnect() {
		startBPMeasurement(true);
	}

	public void startBPMeasurement() {
		startBPMeasurement(false);
	}

	/**
	 * Branches on mState. While CONNECTING it only logs. With no usable link (NONE, no GATT, or no
	 * write characteristic) it enables Bluetooth, reconnects, or scans. When CONNECTED it re-sends
	 * "B", after which onCharacteristicWrite sends "A".
	 */
	private synchronized void startBPMeasurement(boolean connectOnly) {
		onlyConnect=connectOnly;
		if (mState == STATE_CONNECTING) {
			if (D)
				Log.i(TAG, "startBPMeasurement  state connecting  ");
		} else if (mState == STATE_NONE || mBluetoothGatt == null
				|| bleWriteCharacteristic == null) {
			if (D)
				Log.i(TAG, "startBPMeasurement, state none ");
			setState(STATE_CONNECTING);

			if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
				if (D)
					Log.i(TAG, "BT not enabled ,  start BT ");
				mBluetoothAdapter.enable();
				// With a registered receiver, its STATE_ON handler starts the scan; otherwise this
				// thread waits btEnnableWaitTime, checks the adapter itself, and falls back to
				// STATE_NONE.
				if(mContext==null||mReceiver==null){
					try {
						Thread.sleep(btEnnableWaitTime);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if (mBluetoothAdapter.isEnabled()) {
						if (D)
							Log.i(TAG, "bluetooth enabled,findBleDevice ");
						findBleDevice();
					} else {
						setState(STATE_NONE);
					}
				}

			} else {

				// Reuses the existing GATT object instead of scanning; a successful reconnect
				// continues through onConnectionStateChange, service discovery and
				// onDescriptorWrite.
				if (mBluetoothGatt != null) {
					if (D)
						Log.i(TAG, "mBluetoothGatt isnt null, Gatt.connect()");
					isfirst = true;
					mBluetoothGatt.connect();
					
					// Give up if the reconnect has not completed after 15 seconds
					mmHandler.postDelayed(new Runnable() {
						@Override
						public void run() {

							if (D)
								Log.i(TAG, "BluetoothGatt.connect() 15 seconds after,state:" + mState);
							if (mState == STATE_CONNECTED) {

								return;
							}

							// Only a state still at CONNECTING is reset; a NONE set in the
							// meantime, for instance by stopBPMeasurement, is left as is.
							if (mState == STATE_CONNECTING) {

								if (D)
									Log.i(TAG, "BluetoothGatt.connect() failed");
								setState(STATE_NONE);
							}

						}
					}, 15000);

				} else {
					if (D)
						Log.i(TAG, "mBluetoothGatt is null, findBleDevice");
					isfirst = true;
					findBleDevice();
				}
			}

		} else if (mState == STATE_CONNECTED) {
			if (D)
				Log.i(TAG, "startBPMeasurement  state connected,send 40 cmd");
			try {
				// Reports the unchanged state again, so callers see CONNECTED on every start
				// request.
				if (mDeviceConnectStateCallBack != null) {
					mDeviceConnectStateCallBack.onConnectStateChange(mState);
				}
				isfirst = true;

				// Integer.parseInt("B", 16) is 11, written as one unsigned byte at offset 0;
				// because isfirst is true, its completed write triggers the write of "A" (10).
				bleWriteCharacteristic.setValue(Integer.parseInt("B", 16),
						BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				mBluetoothGatt.writeCharacteristic(bleWriteCharacteristic);

				try {
					Thread.sleep(restTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} catch (Exception e) {

				// Any exception on the write path drops back to STATE_NONE, so the next start
				// request reconnects.
				e.printStackTrace();

				setState(STATE_NONE);
			}
		}

	}

	/**
	 * A pending connection is only marked NONE, which makes the scan and reconnect timeouts stand
	 * down. When connected, it writes the same "B" byte with isfirst false, so no "A" follows.
	 */
	public synchronized void stopBPMeasurement() {

		if (mState == STATE_CONNECTING) {
			setState(STATE_NONE);
			return;
		} else if (mState == STATE_CONNECTED) {
			if (D)
				Log.i(TAG, "stopBPMeasurement,send cmd");
			isfirst = false;
			bleWriteCharacteristic.setValue(Integer.parseInt("B", 16),
					BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			mBluetoothGatt.writeCharacteristic(bleWriteCharacteristic);
		}
	}

	/**
	 * Schedules the scan stop SCAN_PERIOD ms ahead before starting the scan, so the scan ends even
	 * when no device matches.
	 */
	public synchronized void findBleDevice() {
		if (D)
			Log.i(TAG, "start findBleDevice()");
		if (mmHandler == null) {
			mmHandler = new Handler();
		}
				
		mmHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (D)
					Log.i(TAG, SCAN_PERIOD + "seconds after stopLeScan");
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				// A match during the scan sets mBluetoothGatt, so the state is reset only when the
				// whole period passed without one.
				if (mState == STATE_CONNECTED) {
					return;
				}

				if (mState == STATE_CONNECTING) {

					if (D)
						Log.i(TAG,
								"CONNECTING but no scan device set state none");
					if (mBluetoothGatt == null) {

						setState(STATE_NONE);
					}
				}
			}
		}, SCAN_PERIOD);
				
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	/**
	 * Called for each advertisement. The first device whose name matches (ignoring case) stops the
	 * scan, closes any previous GATT and connects with autoConnect false.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {

			if (D)
				Log.i(TAG, "find a device");
			if (device != null && "YMETECH".equalsIgnoreCase(device.getName())) {
				if (D)
					Log.i(TAG, "find kang device:YMETECH,address:"
							+ device.getAddress() + device.getName());
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				if (mBluetoothGatt != null) {
					mBluetoothGatt.close();
				}
				mBluetoothGatt = device.connectGatt(mContext, false,
						mGattCallback);

			}

		}
	};

	/**
	 * Handles events for the connection opened in mLeScanCallback, in the order connected,
	 * services discovered, descriptor written, commands written, then result notifications.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (D)
				Log.i(TAG, "Connection State  Change:" + newState);
			if (newState == BluetoothProfile.STATE_CONNECTING) {
						Log.i(TAG, "please wait  connecting");
						
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if (D)
					Log.i(TAG, "Connected to GATT server.");

				// discoverServices() runs inside the log argument, so discovery starts even when D
				// is false.
				Log.i(TAG,
						"Attempting to start service discovery:"
								+ gatt.discoverServices());
	
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				if (D)
					Log.i(TAG, "Disconnected from GATT server.");
				// The GATT object is kept on disconnect, so the next startBPMeasurement retries
				// with connect() rather than a scan.
				isfirst = true;
				setState(STATE_NONE);
				
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (D)
					Log.i(TAG, "get Service Charact  from  GATT ");
				try {
					// If the service is missing, the next lookup throws; the outer catch turns
					// that into STATE_NONE.
					bleGattService = gatt.getService(UUID
							.fromString(UUID_SERVICE_YMETECH));

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					bleNotifyCharacteristic = bleGattService
							.getCharacteristic(UUID
									.fromString(UUID_YMETECH_READ));

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					bleWriteCharacteristic = bleGattService
							.getCharacteristic(UUID
									.fromString(UUID_YMETECH_WRITE));

					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					bleGattDescriptor = bleNotifyCharacteristic
							.getDescriptor(UUID
									.fromString(UUID_YMETECH_Descriptor));

					// Without both characteristics no command can be sent, so the attempt is
					// abandoned.
					if (bleGattService == null || bleNotifyCharacteristic ==null ||bleWriteCharacteristic ==null) {
						setState(STATE_NONE);
					} else {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// Notifications need both this local registration and the write to the
						// client configuration descriptor, whose completion arrives in
						// onDescriptorWrite.
						gatt.setCharacteristicNotification(
								bleNotifyCharacteristic, true);

						bleGattDescriptor
								.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						gatt.writeDescriptor(bleGattDescriptor);
					}
				} catch (Exception ee) {
					ee.printStackTrace();
					setState(STATE_NONE);
				}

			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
				setState(STATE_NONE);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (D)
				Log.i(TAG, "write characteristic success  status:" + status);

			// After the first "B" command, follow up with the "A" command
			if (isfirst) {
				// Cleared before writing, so completion of the "A" write does not trigger yet
				// another write.
				isfirst = false;
				if (D)
					Log.i(TAG, "onCharacteristicWrite send   A  cmd");
				try {
					Thread.sleep(restTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		
				try {

					bleWriteCharacteristic.setValue(Integer.parseInt("A", 16),
							BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					mBluetoothGatt.writeCharacteristic(bleWriteCharacteristic);
				} catch (Exception e) {
					e.printStackTrace();
					setState(STATE_NONE);
				}
			}

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic) {

			byte[] frame = characteristic.getValue();
	
			if (D)
				Log.i(TAG, "byte[] from device  size:" + frame.length);
			// Only frames of exactly six bytes count as results; other notifications are ignored.
			if (frame != null && frame.length == 6) {

				if (D)
					Log.i(TAG, " onCharacteristicChanged:return result");
				BPMeasurementInfo bpResult = new BPMeasurementInfo();
				// Bytes 2, 3 and 4 carry pulse, systolic and diastolic as unsigned values; for
				// example, byte 0x8C (-116 signed) gives 140.
				bpResult.setPulseValue(Utils.bytesToInt(frame[2]));
				bpResult.setSbpValue(Utils.bytesToInt(frame[3]));
				bpResult.setDbpValue(Utils.bytesToInt(frame[4]));
				// An error code is reported in the diastolic byte
				if(Utils.isCheckError(bpResult.getDbpValue())){
					bpResult.setMeasFlag(BPMeasurementInfo.MEAS_FAILURE);
					bpResult.setNote(Utils.getCheckErrorMSG(bpResult.getDbpValue()));
				}else{
					bpResult.setMeasFlag(BPMeasurementInfo.MEAS_SUCCESS);
				}
				
				if (D)
					Log.i(TAG, " BPMeasurement restult info:" + bpResult.toString());
				if (mMeasurementResultCallBack != null) {
					mMeasurementResultCallBack.OnDataAvailable(bpResult);

				}
			}

		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			if (D)
				Log.i(TAG, "write Descriptor success status:" + status);

			// Only a pending connection sends the start command.
			if (mState == STATE_CONNECTING) {
				if(onlyConnect){
					if (D)
						Log.i(TAG, "only  connect");
					isfirst = false;
				}else{
					if (D)
						Log.i(TAG, "send ble cmd  11 ");
					isfirst = true;

						bleWriteCharacteristic.setValue(Integer.parseInt("B", 16),
								BluetoothGattCharacteristic.FORMAT_UINT8, 0);
						gatt.writeCharacteristic(bleWriteCharacteristic);
				}

				setState(STATE_CONNECTED);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else if (mState == STATE_NONE) {
				// Set directly rather than through setState, so no connect-state callback fires.
				mState = STATE_CONNECTED;
				if (D)
					Log.i(TAG, "STATE_NONE only set STATE_CONNECTED");
				isfirst = false;
			}

		}

	};

	public void setDeviceConnectStatusCallBack(IDeviceConnectStateCallBack callback) {
		this.mDeviceConnectStateCallBack = callback;
	}

	public void setMeasurementResultCallBack(
			IMeasurementResultCallBack callback) {
		this.mMeasurementResultCallBack = callback;
	}

	private void takeARest() {
		try {
			Thread.sleep(restTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also turns the adapter off if it is on, unregisters the receiver (ignoring a failure if it
	 * was never registered) and drops mContext. The state is reset without notifying the callback.
	 */
	public void close() {
		isfirst = true;
		mState = STATE_NONE;
		if (mBluetoothAdapter.isEnabled()){
			mBluetoothAdapter.disable();
		}
		if (mContext != null) {
			try {
				mContext.unregisterReceiver(mReceiver);
			} catch (Exception e) {}
			mContext = null;
		}
		
		if (mBluetoothGatt == null) {
			return;
		}
		
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	public void quit() {
		isfirst = true;
		mState = STATE_NONE;
		// Unlike close(), the adapter is left on.
		if (mContext != null) {
			try {
				mContext.unregisterReceiver(mReceiver);
			} catch (Exception e) {}
			mContext = null;
		}
		if (mBluetoothGatt == null) {
			return;
		}
		// With mBluetoothGatt cleared, a later start has to scan again instead of reconnecting.
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

}
