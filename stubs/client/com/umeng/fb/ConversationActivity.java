// Stand-in for Umeng feedback's conversation screen (com.umeng.fb.ConversationActivity): a plain page that
// says feedback is not sent in this build.
package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class ConversationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("意见反馈（替身）：此版本不会发送反馈。");
        setContentView(text);
    }
}
