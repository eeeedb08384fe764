/*
 * A popup showing the result of a shake, either a VIP package or a cash amount. The gift type and
 * amount come from the constructor. onCreate binds the views through ButterKnife, fills them with
 * initializeGift and sizes the window to 75% by 60% of the screen. Close only dismisses.
 * Shake-again reads the remaining-shake count from the MyConfig singleton to decide whether to
 * notify the parent. Upgrade always notifies the parent when a handler is present.
 */
package com.evralix.sharearn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evralix.sharearn.MyConfig;
import com.evralix.sharearn.R;
import com.evralix.sharearn.fragment.ShakeMainFragment;

import java.text.DecimalFormat;

/**
 * Result of a shake, showing either a VIP package or a cash amount; other buttons report to the
 * parent as MSG_SHAKE_EXCHANGE_REQUEST (no shakes left) or MSG_SHAKE_UPGRADE.
 */
public class ShakeGiftDialog extends Dialog {

    private static final String TAG = "[SE-Secret]";

    public static final int GIFT_TYPE_VIP = 1;
    public static final int GIFT_TYPE_CASH = 2;

    /**
     * These fields are package-visible because the generated binder in the same package assigns
     * them. Making them private would stop that binder from compiling.
     */
    @Bind(R.id.img_dialog_shake_gift) ImageView imgShakeGift;
    @Bind(R.id.ll_shake_content_vip) ViewGroup vgGiftVip;
    @Bind(R.id.ll_shake_content_cash) ViewGroup vgGiftCash;
    @Bind(R.id.tv_shake_gift_cash) TextView tvGiftCash;

    private Handler parentHandler;

    /**
     * Defaults to cash; both constructors overwrite it with the type they are given.
     */
    private int mGiftType = GIFT_TYPE_CASH;
    /**
     * In hundredths, formatted the same way as the bonus, so 250 shows as ¥2.50. The type-only
     * constructor sets it to 0.
     */
    private int mGiftMoney;


    private DecimalFormat df = new DecimalFormat("##0.00");


    /**
     * No handler is set here, so shakeAgain on the last shake and upgradeToVip only close the
     * dialog.
     */
    public ShakeGiftDialog(Context context, int type) {
        super(context, R.style.dialog_style_base);
        mGiftType = type;
        mGiftMoney = 0;
    }

    public ShakeGiftDialog(Context context, int type, int money, Handler handler) {
        super(context, R.style.dialog_style_base);
        mGiftType = type;
        mGiftMoney = money;
        parentHandler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_shake_gift);
        // The bind must come after setContentView, because it searches the content that call
        // installs. It must also come before initializeGift, which reads the bound fields.
        ButterKnife.bind(this);

        initializeGift(mGiftType);

        // 弹出窗口设置
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        DisplayMetrics metric = getContext().getResources().getDisplayMetrics();
        lp.width = (int) (metric.widthPixels * 0.75); // 布局宽度
        lp.height = (int) (metric.heightPixels * 0.6);
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);
    }

    /**
     * This method uses the bound views, so it works only after onCreate. A type that matches
     * neither constant leaves the image and both groups as the layout set them.
     */
    public void initializeGift(int type){
        if (type == GIFT_TYPE_VIP) {
            imgShakeGift.setImageResource(R.mipmap.img_gift_package);
            vgGiftVip.setVisibility(View.VISIBLE);
            vgGiftCash.setVisibility(View.GONE);
        } else if (type == GIFT_TYPE_CASH) {
            imgShakeGift.setImageResource(R.mipmap.img_gift_cash);
            vgGiftVip.setVisibility(View.GONE);
            vgGiftCash.setVisibility(View.VISIBLE);
            // The float cast keeps the fraction: 250/100 gives 2.5, which formats as "2.50".
            tvGiftCash.setText("¥" + df.format((float)mGiftMoney / 100));
        }
    }


    @OnClick(R.id.btn_dialog_shake_close)
    public void closeDialog(){
        dismiss();
    }

    @OnClick(R.id.btn_dialog_shake_again)
    public void shakeAgain(){
        // More than one shake left means this was not the last shake, so the dialog only closes.
        // With 1 or 0 left, the parent is asked for an exchange before the dialog closes.
        if (MyConfig.getInstance().user_shake_left > 1) {
            dismiss();
        } else {
            if (parentHandler != null) {
                Message msg = parentHandler.obtainMessage(ShakeMainFragment.MSG_SHAKE_EXCHANGE_REQUEST);
                msg.sendToTarget();
            }
            dismiss();
        }
    }

    @OnClick(R.id.btn_dialog_shake_upgrade)
    public void upgradeToVip(){
        // parentHandler is null when the dialog was built with the type-only constructor, and then
        // the dialog only dismisses.
        if (parentHandler != null) {
            Message msg = parentHandler.obtainMessage(ShakeMainFragment.MSG_SHAKE_UPGRADE);
            msg.sendToTarget();
        }
        dismiss();
    }
}
