/*
 * Holds one blood pressure reading (a status flag, systolic and diastolic values, pulse and a
 * note) that callers fill and read through plain accessors. toString turns it into a one-line
 * summary whose content depends on the flag.
 */
package com.caltania.data;

/**
 * 血压测量数据
 */
public class BPMeasurementInfo {

    /**
     * 测量成功
     */
    public static final int MEAS_SUCCESS = 0x01;

    /**
     * 测量失败
     */
    public static final int MEAS_FAILURE = 0x02;

    /**
     * 测量状态 {@link #MEAS_SUCCESS} {@link #MEAS_FAILURE}
     */
    private int meas_flag;

    /**
     * 血压上限
     */
    private int sbp_value;

    /**
     * 血压下限
     */
    private int dbp_value;

    /**
     * 脉搏
     */
    private int pulse_value;

    /**
     * 备注
     */
    private String note;

    /**
     * Any int is stored unchecked, not only MEAS_SUCCESS or MEAS_FAILURE.
     */
    public void setMeasFlag(int meas_flag) {
        this.meas_flag = meas_flag;
    }

    public void setSbpValue(int sbp_value) {
        this.sbp_value = sbp_value;
    }

    public void setDbpValue(int dbp_value) {
        this.dbp_value = dbp_value;
    }

    public void setPulseValue(int pulse_value) {
        this.pulse_value = pulse_value;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getMeasFlag() {
        return meas_flag;
    }

    public int getSbpValue() {
        return sbp_value;
    }

    public int getDbpValue() {
        return dbp_value;
    }

    public int getPulseValue() {
        return pulse_value;
    }

    public String getNote() {
        return note;
    }

    @Override
    public String toString() {
        // The prefix is always present, so a flag matching neither constant, such as the default 0
        // before setMeasFlag is called, yields just "Measure result:".
        StringBuilder sb = new StringBuilder("Measure result:");
        if (meas_flag == BPMeasurementInfo.MEAS_SUCCESS) {
            sb.append("success [").append(meas_flag)
                    .append("] systolic pressure:[").append(this.sbp_value)
                    .append("] diastolic pressure:[").append(this.dbp_value)
                    .append("] pulse:[").append(this.pulse_value).append("]");
        }

        // The two constants differ, so at most one branch runs; a null note appends "null".
        if (meas_flag == BPMeasurementInfo.MEAS_FAILURE) {
            sb.append("failure:").append(note);
        }
        return sb.toString();
    }
}
