/*
 * Each public builder starts from common(). That method fills a fresh HashMap with cmd, the
 * optional wx_open_id and five app and device fields, which it reads through AndroidUtil on the
 * SharearnApplication instance. The builder then adds its own fields and returns the map to the
 * caller. Ints are written with Integer.toString and Strings go through text(), so no value in a
 * returned map is ever null. Every call returns a new map, so a caller may change it freely.
 */
package com.evralix.sharearn.util;

import android.os.Build;

import com.evralix.sharearn.SharearnApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the form fields of the app-server requests. Every request carries a numeric "cmd" that picks the
 * action on its script, plus the common fields the two multipart requests write (channel, app_version,
 * package_name, random, android_version). Null values become "" (the form encoder can't send null).
 */
public class SharearnRequestUtils {

    // news.jsp
    public static final int CMD_RECOMMEND = 11;
    public static final int CMD_BALANCE_RECORDS = 12;
    public static final int CMD_TRANSFER_RECORDS = 13;
    public static final int CMD_FRESHER_GIFT = 14;
    public static final int CMD_SHAKE_CONFIG = 15;
    public static final int CMD_SHAKE = 16;
    public static final int CMD_EXCHANGE_SHAKE = 17;
    // shaidan.jsp (22 = submit, sent by OnemallUserPostActivity itself)
    public static final int CMD_POSTS = 21;
    // user_info.jsp
    public static final int CMD_REGISTER_DEVICE = 31;
    /**
     * getBindWechatParams sends this cmd together with the WeChat profile fields, while 31
     * registers the device without them.
     */
    public static final int CMD_BIND_WECHAT = 32;
    // yiyuan.jsp
    public static final int CMD_MALL_GOODS = 41;
    public static final int CMD_MALL_HISTORY = 42;
    public static final int CMD_MALL_PARTICIPANTS = 43;
    public static final int CMD_MALL_MY_PENDING = 44;
    public static final int CMD_MALL_MY_OPEN = 45;
    public static final int CMD_MALL_MY_WON = 46;
    public static final int CMD_MALL_ADDRESS = 47;
    // buy_lucky_code.jsp
    public static final int CMD_BUY_LUCKY_CODE = 48;
    // (49 = transfer on news_order.jsp, sent by TransferToWalletActivity itself)
    // buy_vip.jsp, pay_order_verify.jsp
    public static final int CMD_VIP_ORDER = 51;
    /**
     * getPaymentVerifyParams sends this cmd with out_trade_no and no wx_open_id.
     */
    public static final int CMD_PAY_VERIFY = 52;

    /**
     * A null openId leaves the wx_open_id key out entirely. Only getUserPostsParams and
     * getPaymentVerifyParams do that. Every other builder passes text(openId), so a missing id is
     * still sent as an empty wx_open_id.
     */
    private static Map<String, String> common(int cmd, String openId) {
        SharearnApplication app = SharearnApplication.getInstance();
        Map<String, String> map = new HashMap<String, String>();
        map.put("cmd", Integer.toString(cmd));
        if (openId != null) {
            map.put("wx_open_id", openId);
        }
        // An app without UMENG_CHANNEL meta-data sends channel as an empty string.
        map.put("channel", text(AndroidUtil.getUmengChannel(app)));
        // getVersion returns 0 when the package lookup fails, so app_version is then "0".
        map.put("app_version", Integer.toString(AndroidUtil.getVersion(app)));
        map.put("package_name", text(AndroidUtil.getPackageName(app)));
        // These are wall-clock milliseconds, so requests built in different milliseconds differ
        // here. Two requests built in the same millisecond share the value.
        map.put("random", Long.toString(System.currentTimeMillis()));
        // This is the numeric API level, for example 23, not the release name.
        map.put("android_version", Integer.toString(Build.VERSION.SDK_INT));
        return map;
    }

    /**
     * text(null) gives "", and any other value gives its toString().
     */
    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    public static Map<String, String> getRecommendParams(String openId, int category, String callback, int flag) {
        // With openId null, category 3, callback null and flag 1, the map holds cmd=11,
        // wx_open_id="", category=3, callback="" and flag=1. The five common fields bring it to
        // ten entries.
        Map<String, String> map = common(CMD_RECOMMEND, text(openId));
        map.put("category", Integer.toString(category));
        map.put("callback", text(callback));
        map.put("flag", Integer.toString(flag));
        return map;
    }

    public static Map<String, String> getRegisterUserParams(String userId, String jpushRegId, String imei, String imsi,
                                                            String mac, String model, String openId) {
        // The identifiers are passed through as given. With AndroidUtil's getters, an unreadable
        // IMEI, IMSI or MAC already arrives here as "".
        Map<String, String> map = common(CMD_REGISTER_DEVICE, text(openId));
        map.put("user_id", text(userId));
        map.put("jpush_id", text(jpushRegId));
        map.put("imei", text(imei));
        map.put("imsi", text(imsi));
        map.put("mac", text(mac));
        map.put("model", text(model));
        return map;
    }

    public static Map<String, String> getBindWechatParams(String appUserId, String openId, String unionId,
                                                          String accessToken, String city, String province,
                                                          String country, String language, String nickname,
                                                          int sex, String headImgUrl) {
        // sex is sent as its integer text, so 1 becomes "1", and each null string becomes "". The
        // map therefore always has 17 entries: the 7 common ones plus these 10.
        Map<String, String> map = common(CMD_BIND_WECHAT, text(openId));
        map.put("user_id", text(appUserId));
        map.put("unionid", text(unionId));
        map.put("access_token", text(accessToken));
        map.put("city", text(city));
        map.put("province", text(province));
        map.put("country", text(country));
        map.put("language", text(language));
        map.put("nickname", text(nickname));
        map.put("sex", Integer.toString(sex));
        map.put("headimgurl", text(headImgUrl));
        return map;
    }

    public static Map<String, String> getQueryAccountRecordsParams(String openId, String cp, int balanceType) {
        Map<String, String> map = common(CMD_BALANCE_RECORDS, text(openId));
        // cp is forwarded as text without parsing, and balanceType goes as a number under the key
        // type.
        map.put("cp", text(cp));
        map.put("type", Integer.toString(balanceType));
        return map;
    }

    public static Map<String, String> getTransferRecordsParams(String openId) {
        // This builder and the next four send only the common fields. They differ just in cmd,
        // which runs from 13 to 17.
        return common(CMD_TRANSFER_RECORDS, text(openId));
    }

    public static Map<String, String> getFresherGiftParams(String openId) {
        return common(CMD_FRESHER_GIFT, text(openId));
    }

    public static Map<String, String> getShakeConfigParams(String openId) {
        return common(CMD_SHAKE_CONFIG, text(openId));
    }

    public static Map<String, String> getShakeParams(String openId) {
        return common(CMD_SHAKE, text(openId));
    }

    public static Map<String, String> getExchangeShakeChanceParams(String openId) {
        return common(CMD_EXCHANGE_SHAKE, text(openId));
    }

    public static Map<String, String> getOnemallProductParams(String openId) {
        // Like the builders above, this sends only the common fields, here with cmd 41.
        return common(CMD_MALL_GOODS, text(openId));
    }

    public static Map<String, String> getOnemallProductHistoryParams(String openId, int goodsId, int historyType,
                                                                     String callback) {
        // goodsId and historyType go as decimal text, so goods 7 with type 2 gives goods_id=7 and
        // history_type=2.
        Map<String, String> map = common(CMD_MALL_HISTORY, text(openId));
        map.put("goods_id", Integer.toString(goodsId));
        map.put("history_type", Integer.toString(historyType));
        map.put("callback", text(callback));
        return map;
    }

    public static Map<String, String> getOnemallProductParticipatesParams(String openId, int goodsRoundId,
                                                                          String callback) {
        // This request is keyed by the round id, not by the goods id used in the history request.
        Map<String, String> map = common(CMD_MALL_PARTICIPANTS, text(openId));
        map.put("goods_round_id", Integer.toString(goodsRoundId));
        map.put("callback", text(callback));
        return map;
    }

    public static Map<String, String> getOnemallMyPendingParams(String openId, String callback) {
        // This builder and the next two share one shape: the common fields plus callback. They
        // differ only in cmd, which is 44, 45 or 46.
        Map<String, String> map = common(CMD_MALL_MY_PENDING, text(openId));
        map.put("callback", text(callback));
        return map;
    }

    public static Map<String, String> getOnemallMyOpenParams(String openId, String callback) {
        Map<String, String> map = common(CMD_MALL_MY_OPEN, text(openId));
        map.put("callback", text(callback));
        return map;
    }

    public static Map<String, String> getOnemallMyMineParams(String openId, String callback) {
        Map<String, String> map = common(CMD_MALL_MY_WON, text(openId));
        map.put("callback", text(callback));
        return map;
    }

    public static Map<String, String> getSubmitUserAddrParams(String openId, String goodsRoundId, String addr,
                                                              String mobile, String name, int type) {
        // goodsRoundId arrives as a String and is sent unchanged. getBuyLuckyNoParams instead
        // formats an int under the same key.
        Map<String, String> map = common(CMD_MALL_ADDRESS, text(openId));
        map.put("goods_round_id", text(goodsRoundId));
        map.put("address", text(addr));
        map.put("mobile", text(mobile));
        map.put("name", text(name));
        map.put("type", Integer.toString(type));
        return map;
    }

    public static Map<String, String> getBuyLuckyNoParams(String openId, int goodsRoundId, int count) {
        // count goes as decimal text exactly as given, including 0 or a negative value.
        Map<String, String> map = common(CMD_BUY_LUCKY_CODE, text(openId));
        map.put("goods_round_id", Integer.toString(goodsRoundId));
        map.put("count", Integer.toString(count));
        return map;
    }

    public static Map<String, String> getUserPostsParams(int type, String callback) {
        // Passing null means the map has no wx_open_id key, and type and callback are the only
        // fields added.
        Map<String, String> map = common(CMD_POSTS, null);
        map.put("type", Integer.toString(type));
        map.put("callback", text(callback));
        return map;
    }

    public static Map<String, String> getVipBuyParams(String appUserId, String openId, int vipType) {
        // user_id and vip_type are added to the common fields, with vip_type written as decimal
        // text.
        Map<String, String> map = common(CMD_VIP_ORDER, text(openId));
        map.put("user_id", text(appUserId));
        map.put("vip_type", Integer.toString(vipType));
        return map;
    }

    public static Map<String, String> getPaymentVerifyParams(String outTradeNo) {
        // The order is identified by out_trade_no alone, with no user or open id. A null trade
        // number is sent as "".
        Map<String, String> map = common(CMD_PAY_VERIFY, null);
        map.put("out_trade_no", text(outTradeNo));
        return map;
    }
}
