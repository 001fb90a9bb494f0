package com.caltania.bluetooth.le;

/**
 * Implemented by the library's caller and handed in through
 * BTMeasure.setDeviceConnectStatusCallBack; receives STATE_NONE, STATE_CONNECTING and
 * STATE_CONNECTED.
 */
public interface IDeviceConnectStateCallBack {
	void onConnectStateChange(int state);
}
