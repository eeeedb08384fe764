/*
 * Holds one transfer as an integer amount, an integer status code and a long time, set only in the
 * constructor and read through getters.
 */
package com.evralix.sharearn.model;

public class TransferRecordBean {
    private int mAmount;
    private int mStatus;
    private long mTime;

    public TransferRecordBean(int amount, int status, long time) {
        mAmount = amount;
        mStatus = status;
        mTime = time;
    }

    public int getmAmount() {
        return mAmount;
    }

    public int getmStatus() {
        return mStatus;
    }

    public long getmTime() {
        return mTime;
    }
}
