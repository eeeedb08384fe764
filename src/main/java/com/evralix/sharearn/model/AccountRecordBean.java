/*
 * Holds one record with a title, an integer bonus and a timestamp kept as a String. All three are
 * set only in the constructor and read through getters, with no setters.
 */
package com.evralix.sharearn.model;

public class AccountRecordBean {
    private String mTitle;
    private int mBonus;
    private String mTimestamp;

    public AccountRecordBean(String title, int nb, String ts) {
        mTitle = title;
        mBonus = nb;
        mTimestamp = ts;
    }

    public String getmTitle() {
        return mTitle;
    }

    public int getmBonus() {
        return mBonus;
    }

    public String getmTimestamp() {
        return mTimestamp;
    }
}
