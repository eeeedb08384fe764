/*
 * Gathers one round of an item together with the current user's codes, the holder's identity and
 * codes, and delivery details. Each group is filled by its own setter after construction:
 * setOpenInfor, setMyLuckyCodes, setSellingInfor, setOwnerInfor and setOwnerDeliveryInfor. The
 * getters return whatever the last setter stored. Most String fields start as the empty string, so
 * a getter returns "" rather than null when its setter was never called. The class is not
 * Parcelable, unlike the product bean, so it cannot be put into an Intent as is.
 */
package com.evralix.sharearn.model;

public class OnemallUserOrderBean {

    private int mGoodsId;
    /**
     * Starting at "" lets callers read these fields before any setter runs without a null check.
     * The constructor still replaces name and image with whatever it is passed, including null.
     */
    private String mGoodsName = "";
    private String mUrlImg = "";
    /**
     * Unlike its neighbours, this field has no initializer, so it stays null until the constructor
     * sets it.
     */
    private String mUrlDetail;

    // 轮次
    private int mGoodsRoundId;
    private int mRound;
    private int mStatus;
    private long mOpenTime; // 开奖时间

    private String mLuckyCode = "";
    private String mMyLuckyCodes = "";
    private int mPortionTotal;
    private int mPortionMinimal;
    private int mPortionDefault;
    private int mPortionStep;
    private int mPortionSold;

    /**
     * The owner and delivery fields also start as "", and the owner and delivery ints start at 0,
     * until their setters run.
     */
    private String mOwnerOpenId = "";
    private String mOwnerName = "";
    private String mOwnerHead = "";
    private String mOwnerCodes = "";
    private int mOwnerPortion;

    private int mOwnerDeliveryStatus;
    private String mOwnerDeliveryName = "";
    private String mOwnerDeliveryMobile = "";
    private String mOwnerDeliveryAddr = "";
    private String mOwnerDeliveryComment = "";

    /**
     * Leaves every int and long at 0, mUrlDetail null and the other Strings at "".
     */
    public OnemallUserOrderBean() {
    }

    /**
     * Fills only the identity and round fields. Lucky codes, portions, owner and delivery data
     * keep their initial values until their setters are called.
     */
    public OnemallUserOrderBean(int goodsId, String name, String urlImg, String urlDetail,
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
     * Sets the winning code and its time together, so the two always come from one call.
     */
    public void setOpenInfor(String luckyCode, long time) {
        mLuckyCode = luckyCode;
        mOpenTime = time;
    }

    public void setMyLuckyCodes(String luckyCodes) {
        mMyLuckyCodes = luckyCodes;
    }

    public String getmMyLuckyCodes() {
        return mMyLuckyCodes;
    }

    /**
     * Stores the five counts as given, with no check that sold is within total.
     */
    public void setSellingInfor(int portionTotal, int portionMinimal, int portionDefault,
                                int portionStep, int portionSold) {
        mPortionTotal = portionTotal;
        mPortionMinimal = portionMinimal;
        mPortionDefault = portionDefault;
        mPortionStep = portionStep;
        mPortionSold = portionSold;
    }

    /**
     * Replaces all five owner fields. Passing null for a string overwrites its "" default with
     * null.
     */
    public void setOwnerInfor(String openId, String name, String headImg, String luckyCodes, int portion) {
        mOwnerOpenId = openId;
        mOwnerName = name;
        mOwnerHead = headImg;
        mOwnerCodes = luckyCodes;
        mOwnerPortion = portion;
    }

    /**
     * Like setOwnerInfor, each argument is stored as given, including null.
     */
    public void setOwnerDeliveryInfor(int deliveryStatus, String deliveryName,
                                      String deliveryMobile, String deliveryAddr, String deliveryComment) {
        mOwnerDeliveryStatus = deliveryStatus;
        mOwnerDeliveryName = deliveryName;
        mOwnerDeliveryMobile = deliveryMobile;
        mOwnerDeliveryAddr = deliveryAddr;
        mOwnerDeliveryComment = deliveryComment;
    }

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

    public String getmOwnerOpenId() {
        return mOwnerOpenId;
    }

    public String getmOwnerName() {
        return mOwnerName;
    }

    public String getmOwnerHead() {
        return mOwnerHead;
    }

    public String getmOwnerCodes() {
        return mOwnerCodes;
    }

    public int getmOwnerPortion() {
        return mOwnerPortion;
    }

    public int getmOwnerDeliveryStatus() {
        return mOwnerDeliveryStatus;
    }

    public String getmOwnerDeliveryName() {
        return mOwnerDeliveryName;
    }

    public String getmOwnerDeliveryMobile() {
        return mOwnerDeliveryMobile;
    }

    public String getmOwnerDeliveryAddr() {
        return mOwnerDeliveryAddr;
    }

    public String getmOwnerDeliveryComment() {
        return mOwnerDeliveryComment;
    }
}
