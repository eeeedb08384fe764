/*
 * Shows the signed-in user's account page. onCreateView inflates the layout, loads the avatar
 * through the application's Volley image loader and prints the balance plus today's and
 * yesterday's income, which the MyConfig singleton holds in hundredths. onClick sends each tapped
 * row to its screen: the balance records activity with a type extra, a gift or invite dialog built
 * on first use, a feedback activity, or a help web page. Before the invite dialog opens, mHandler
 * is set as WXEntryActivity's static parentHandler so share results come back here as messages.
 * onDestroy drops that registration if it still points at this fragment.
 */
package com.evralix.sharearn.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.util.Res;
import com.evralix.sevideo.wxapi.WXEntryActivity;
import com.evralix.sharearn.MyConfig;
import com.evralix.sharearn.R;
import com.evralix.sharearn.SharearnApplication;
import com.evralix.sharearn.activity.AccountBalanceRecordsActivity;
import com.evralix.sharearn.activity.GeneralWebviewActivity;
import com.evralix.sharearn.dialog.InviteFriendDialog;
import com.evralix.sharearn.dialog.SecretGiftDialog;
import com.evralix.sharearn.util.AndroidUtil;

import java.text.DecimalFormat;

public class MyAccountMainFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "[SE-MyFrag]";

    private TextView btnRecords;
    private ViewGroup vgIncomeToday, vgIncomeYesterday;
    private ViewGroup vgTaskSecret, vgTaskInvite, vgTaskFeedback, vgTaskHelp;
    private InviteFriendDialog inviteFriendDialog;
    private SecretGiftDialog secretGiftDialog;

    /**
     * Two fixed decimals with at least one integer digit, so 5 hundredths prints as 0.05 and
     * 123456 prints as 1234.56, with no grouping separator.
     */
    private DecimalFormat df = new DecimalFormat("##0.00");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.layout_fragment_account, container, false);
        TextView tvPageTitle = (TextView)view.findViewById(R.id.tv_page_title);
        tvPageTitle.setText(R.string.str_account_title);
        btnRecords = (TextView)view.findViewById(R.id.btn_records);
        btnRecords.setOnClickListener(this);
        vgIncomeToday = (ViewGroup)view.findViewById(R.id.ll_income_today);
        vgIncomeYesterday= (ViewGroup)view.findViewById(R.id.ll_income_yesterday);
        vgTaskSecret = (ViewGroup)view.findViewById(R.id.rl_task_secret);
        vgTaskInvite = (ViewGroup)view.findViewById(R.id.rl_task_invite);
        vgTaskFeedback = (ViewGroup)view.findViewById(R.id.rl_task_feedback);
        vgTaskHelp = (ViewGroup)view.findViewById(R.id.rl_task_help);
        vgIncomeToday.setOnClickListener(this);
        vgIncomeYesterday.setOnClickListener(this);
        vgTaskSecret.setOnClickListener(this);
        vgTaskInvite.setOnClickListener(this);
        vgTaskFeedback.setOnClickListener(this);
        vgTaskHelp.setOnClickListener(this);

        NetworkImageView imgUserHead = (NetworkImageView)view.findViewById(R.id.img_user_head);
        // The default drawable is set before the URL, so it shows while the avatar is still
        // loading.
        imgUserHead.setDefaultImageResId(R.mipmap.img_account_head_default);
        imgUserHead.setImageUrl(MyConfig.getInstance().user_headimg, SharearnApplication.getInstance().getVolleyImageLoader());

        TextView tvBalance = (TextView)view.findViewById(R.id.tv_user_balance);
        TextView tvIncomeT = (TextView)view.findViewById(R.id.tv_user_income_today);
        TextView tvIncomeY = (TextView)view.findViewById(R.id.tv_user_income_yesterday);

        // Amounts are kept as whole hundredths, and casting to float before dividing keeps the
        // fraction: 1234 becomes 12.34 instead of the 12 that integer division would give. The
        // values are read only here, so they change only when the view is created again.
        float userBalance = ((float) MyConfig.getInstance().user_balance_nb)/100;
        float userIncomeT = ((float) MyConfig.getInstance().user_income_today)/100;
        float userIncomeY = ((float) MyConfig.getInstance().user_income_yesterday)/100;
        tvBalance.setText(df.format(userBalance));
        tvIncomeT.setText(df.format(userIncomeT));
        tvIncomeY.setText(df.format(userIncomeY));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WeChat result target is released unless another screen has taken it over.
        if (WXEntryActivity.parentHandler == mHandler) {
            WXEntryActivity.parentHandler = null;
        }
    }

    @Override
    public void onClick(View v) {
        // The three record entries open the same activity and differ only in the balance_type
        // extra: 0 from the records button, 1 from today's income row and 2 from yesterday's.
        switch (v.getId()) {
            case R.id.btn_records: {
                Intent intentRecords = new Intent(getContext(), AccountBalanceRecordsActivity.class);
                intentRecords.putExtra("balance_type",0);
                startActivity(intentRecords);
            }
            break;
            case R.id.ll_income_today: {
                Intent intentRecordsT = new Intent(getContext(), AccountBalanceRecordsActivity.class);
                intentRecordsT.putExtra("balance_type",1);
                startActivity(intentRecordsT);
            }
            break;
            case R.id.ll_income_yesterday: {
                Intent intentRecordsY = new Intent(getContext(), AccountBalanceRecordsActivity.class);
                intentRecordsY.putExtra("balance_type",2);
                startActivity(intentRecordsY);
            }
            break;
            case R.id.rl_task_secret: {
                // The dialog is built on the first tap and reused after that, so it keeps the
                // context it was created with.
                if(secretGiftDialog==null){
                    secretGiftDialog = new SecretGiftDialog(getContext());
                }
                secretGiftDialog.show();
            }
            break;
            case R.id.rl_task_invite: {
                // This runs on every tap, not only when the dialog is first built, so the fragment
                // takes the share-result route back even if another screen set parentHandler in
                // the meantime. The reused dialog still holds this same mHandler.
                WXEntryActivity.parentHandler = mHandler;
                if(inviteFriendDialog==null){
                    inviteFriendDialog = new InviteFriendDialog(getContext(),mHandler);
                }
                inviteFriendDialog.show();
            }
            break;
            case R.id.rl_task_feedback:{
                // The feedback library's resource lookup is pointed at this app's package before
                // its agent is created and its activity started.
                Res.setPackageName(AndroidUtil.getPackageName(MyAccountMainFragment.this.getContext()));
                FeedbackAgent agent = new FeedbackAgent(MyAccountMainFragment.this.getContext());
                agent.startFeedbackActivity();
            }
            break;
            case R.id.rl_task_help: {
                Intent intentHelp = new Intent(getContext(), GeneralWebviewActivity.class);
                intentHelp.putExtra("url_to_load","http://data.vendor-one.example/file/qianbao/help-qb.html");
                startActivity(intentHelp);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Receives the share results sent through WXEntryActivity.parentHandler. Each of the two known
     * message codes shows a short success or failure toast, and any other code is ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 8448:
                    Toast.makeText(MyAccountMainFragment.this.getContext(), "分享成功", Toast.LENGTH_SHORT).show();
                    break;
                case 8449:
                    Toast.makeText(MyAccountMainFragment.this.getContext(), "分享失败", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
}
