// Stand-in for Umeng's update checker (com.umeng.update.UmengUpdateAgent): there is no update server here,
// so the running version is always the latest and nothing is offered.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
    public static void update(Context context) {
        Log.d("UmengUpdate", "no update for " + context.getPackageName());
    }
}
