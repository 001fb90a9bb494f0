package com.caltania.bluetooth.le;

import com.caltania.data.BPMeasurementInfo;

/**
 * Implemented by the library's caller and handed in through
 * BTMeasure.setMeasurementResultCallBack; receives each reading that the meter sends.
 */
public interface IMeasurementResultCallBack {
	void OnDataAvailable(BPMeasurementInfo info);
}
