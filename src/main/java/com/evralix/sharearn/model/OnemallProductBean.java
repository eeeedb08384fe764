/*
 * Carries one product's current round, from id, name, image and detail URLs through round and
 * status to five portion counts, and implements Parcelable so it can travel in an Intent or
 * Bundle. The seven-argument constructor fills the identity and round fields. setSellingInfor
 * fills the portion counts, which stay 0 until it is called. writeToParcel and
 * CREATOR.createFromParcel must handle fields in one fixed order. mOpenTime and mLuckyCode have no
 * setter and are not parcelled, so they keep their defaults of 0 and null.
 */
package com.evralix.sharearn.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OnemallProductBean implements Parcelable {
    private int mGoodsId;
    private String mGoodsName;
    private String mUrlImg;
    private String mUrlDetail;

    private int mGoodsRoundId;
    private int mRound; // 轮次
    private int mStatus; // 轮次状态
    private long mOpenTime; // 开奖时间

    private String mLuckyCode;
    private int mPortionTotal;
    private int mPortionMinimal;
    private int mPortionDefault;
    private int mPortionStep;
    private int mPortionSold;

    /**
     * Used by CREATOR, which fills each field directly after construction.
     */
    public OnemallProductBean() {
    }

    /**
     * Leaves the five portion counts at 0. Call setSellingInfor afterwards to give them values.
     */
    public OnemallProductBean(int goodsId, String name, String urlImg, String urlDetail,
                              int goodsRoundId, int round, int status) {
        mGoodsId = goodsId;
        mGoodsRoundId = goodsRoundId;
        mRound = round;
        mGoodsName = name;
        mStatus = status;
        mUrlImg = urlImg;
        mUrlDetail = urlDetail;
    }

    /**
     * Replaces all five counts at once. The arguments are stored as given with no range check, so
     * portionSold larger than portionTotal is kept unchanged.
     */
    public void setSellingInfor(int portionTotal, int portionMinimal, int portionDefault,
                                int portionStep, int portionSold) {
        mPortionTotal = portionTotal;
        mPortionMinimal = portionMinimal;
        mPortionDefault = portionDefault;
        mPortionStep = portionStep;
        mPortionSold = portionSold;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes twelve values: the int id, three strings, three round ints, then five portion ints.
     * Any change here needs the same change at the same position in createFromParcel, or every
     * later read picks up the wrong value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mGoodsId);
        dest.writeString(mGoodsName);
        dest.writeString(mUrlImg);
        dest.writeString(mUrlDetail);

        dest.writeInt(mGoodsRoundId);
        dest.writeInt(mRound);
        dest.writeInt(mStatus);
        dest.writeInt(mPortionTotal);
        dest.writeInt(mPortionMinimal);
        dest.writeInt(mPortionDefault);
        dest.writeInt(mPortionStep);
        dest.writeInt(mPortionSold);
    }

    public static final Creator<OnemallProductBean> CREATOR = new Creator<OnemallProductBean>() {
        @Override
        public OnemallProductBean createFromParcel(Parcel source) {
            // Fills private fields directly, which the anonymous Creator may do because it is
            // nested in this class. The read order mirrors writeToParcel exactly.
            OnemallProductBean mBean = new OnemallProductBean();
            mBean.mGoodsId = source.readInt();
            mBean.mGoodsName = source.readString();
            mBean.mUrlImg = source.readString();
            mBean.mUrlDetail = source.readString();

            mBean.mGoodsRoundId = source.readInt();
            mBean.mRound = source.readInt();
            mBean.mStatus = source.readInt();
            mBean.mPortionTotal = source.readInt();
            mBean.mPortionMinimal = source.readInt();
            mBean.mPortionDefault = source.readInt();
            mBean.mPortionStep = source.readInt();
            mBean.mPortionSold = source.readInt();

            return mBean;
        }

        @Override
        public OnemallProductBean[] newArray(int size) {
            // Called by the framework to allocate an array of the requested size. Its slots start
            // null.
            return new OnemallProductBean[size];
        }
    };

    public int getmGoodsId() {
        return mGoodsId;
    }

    public String getmGoodsName() {
        return mGoodsName;
    }

    public String getmUrlImg() {
        return mUrlImg;
    }

    public String getmUrlDetail() {
        return mUrlDetail;
    }

    public int getmGoodsRoundId() {
        return mGoodsRoundId;
    }

    public int getmRound() {
        return mRound;
    }

    public int getmStatus() {
        return mStatus;
    }

    public long getmOpenTime() {
        return mOpenTime;
    }

    public String getmLuckyCode() {
        return mLuckyCode;
    }

    public int getmPortionTotal() {
        return mPortionTotal;
    }

    public int getmPortionMinimal() {
        return mPortionMinimal;
    }

    public int getmPortionDefault() {
        return mPortionDefault;
    }

    public int getmPortionStep() {
        return mPortionStep;
    }

    public int getmPortionSold() {
        return mPortionSold;
    }
}
