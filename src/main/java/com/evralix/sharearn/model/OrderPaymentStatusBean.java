package com.evralix.sharearn.model;

/**
 * Immutable VIP order placed by buy_vip.jsp, holding what WeChat Pay and the order check need. The
 * product and trade order ids are accepted but not kept: nothing reads them.
 */
public class OrderPaymentStatusBean {
    private String mOutTradeNo;
    private String mPrepareOrderId;
    private String mAppId;
    private String mMchId;

    public OrderPaymentStatusBean(String productOrderId, String tradeOrderId, String outTradeNo,
                                  String prepareOrderId, String appId, String mchId) {
        // Stored as given, null included; the getters return them unchanged.
        mOutTradeNo = outTradeNo;
        mPrepareOrderId = prepareOrderId;
        mAppId = appId;
        mMchId = mchId;
    }

    public String getmOutTradeNo() {
        return mOutTradeNo;
    }

    public String getmPrepareOrderId() {
        return mPrepareOrderId;
    }

    public String getmAppId() {
        return mAppId;
    }

    public String getmMchId() {
        return mMchId;
    }
}
