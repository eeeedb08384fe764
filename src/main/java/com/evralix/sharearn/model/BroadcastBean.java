/*
 * Holds a name, an integer bonus and a long timestamp. All three are assigned only in the
 * constructor and exposed through getters, with no setters.
 */
package com.evralix.sharearn.model;

public class BroadcastBean {
    private String mName;
    private int mBonus;
    private long mTimestamp;

    public BroadcastBean(String name, int bonus, long ts) {
        mName = name;
        mBonus = bonus;
        mTimestamp = ts;
    }

    public String getmName() {
        return mName;
    }

    public int getmBonus() {
        return mBonus;
    }

    public long getmTimestamp() {
        return mTimestamp;
    }
}
