// Stand-in for the WeChat Open SDK's response base (com.tencent.mm.sdk.modelbase.BaseResp). A response
// travels to the app's entry activity as intent extras: toBundle writes them, fromBundle reads them back.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        /**
         * Only two codes here; the SDK also defines ERR_COMM, ERR_SENT_FAILED, ERR_AUTH_DENIED and
         * ERR_UNSUPPORT.
         */
        int ERR_USER_CANCEL = -2;
    }

    public static final String KEY_TYPE = "resp_type";

    public int errCode;
    public String errStr;
    public String transaction;
    public String openId;

    public abstract int getType();

    public void toBundle(Bundle b) {
        b.putInt(KEY_TYPE, getType());
        b.putInt("err_code", errCode);
        b.putString("err_str", errStr);
        b.putString("transaction", transaction);
        b.putString("open_id", openId);
    }

    public void fromBundle(Bundle b) {
        errCode = b.getInt("err_code");
        errStr = b.getString("err_str");
        transaction = b.getString("transaction");
        openId = b.getString("open_id");
    }
}
