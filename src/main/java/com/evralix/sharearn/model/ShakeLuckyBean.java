/*
 * Holds one prize result: the person's name and head image, the prize name and image, an integer
 * shake count and a long timestamp. Everything is fixed at construction and read through getters.
 */
package com.evralix.sharearn.model;

public class ShakeLuckyBean {
    private String mLuckyName;
    private String mPrizeName;
    private String mLuckyHead;
    private String mImagePrize;
    private int mShakeNum;
    private long mTimestamp;

    /**
     * Four String parameters come first: name, prize, head, then prize image. Swapping any of them
     * still compiles, so callers must keep this order.
     */
    public ShakeLuckyBean(String name, String prize, String head, String prizeImg, int sk, long ts) {
        mLuckyName = name;
        mPrizeName = prize;
        mLuckyHead = head;
        mImagePrize = prizeImg;
        mShakeNum = sk;
        mTimestamp = ts;
    }

    public String getmLuckyName() {
        return mLuckyName;
    }

    public String getmPrizeName() {
        return mPrizeName;
    }

    public String getmLuckyHead() {
        return mLuckyHead;
    }

    public int getmShakeNum() {
        return mShakeNum;
    }

    public long getmTimestamp() {
        return mTimestamp;
    }

    public String getmImagePrize() {
        return mImagePrize;
    }
}
