/*
 * Binds TransferToWalletActivity's views for ButterKnife. bind looks up the back button, the
 * title, the barcode image and the confirm button by id, and assigns them to the activity's
 * fields. It also attaches debounced click listeners that call onPageTitleLeft, onBarcodeClicked
 * and onBtnConfirm. unbind clears the four fields.
 */
package com.evralix.sharearn.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.evralix.sharearn.R;

public class TransferToWalletActivity$$ViewBinder<T extends TransferToWalletActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_page_left, "field 'btnPageLeft' and method 'onPageTitleLeft'");
    target.btnPageLeft = finder.castView(view, R.id.btn_page_left, "field 'btnPageLeft'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPageTitleLeft();
      }
    });
    view = finder.findRequiredView(source, R.id.tv_page_title, "field 'tvPageTitle'");
    target.tvPageTitle = finder.castView(view, R.id.tv_page_title, "field 'tvPageTitle'");
    // view is reassigned before each listener is attached, so every listener lands on the view
    // found just above it.
    view = finder.findRequiredView(source, R.id.img_wechat_barcode, "field 'imgWechatBarcode' and method 'onBarcodeClicked'");
    target.imgWechatBarcode = finder.castView(view, R.id.img_wechat_barcode, "field 'imgWechatBarcode'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBarcodeClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_transfer_confirm, "field 'btnConfirm' and method 'onBtnConfirm'");
    target.btnConfirm = finder.castView(view, R.id.btn_transfer_confirm, "field 'btnConfirm'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBtnConfirm();
      }
    });
  }

  /**
   * Only field references are dropped; the three listeners attached in bind still hold target
   * until the views themselves go away.
   */
  @Override public void unbind(T target) {
    target.btnPageLeft = null;
    target.tvPageTitle = null;
    target.imgWechatBarcode = null;
    target.btnConfirm = null;
  }
}
