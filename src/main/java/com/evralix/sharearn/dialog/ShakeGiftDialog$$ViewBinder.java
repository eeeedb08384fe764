/*
 * A ButterKnife binder for ShakeGiftDialog. bind finds four views by id and stores them in the
 * dialog's fields, then wires the close, shake-again and upgrade buttons to the dialog's methods.
 * unbind clears the four fields. The dialog triggers bind through ButterKnife.bind(this) in its
 * onCreate.
 */
package com.evralix.sharearn.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.evralix.sharearn.R;

public class ShakeGiftDialog$$ViewBinder<T extends ShakeGiftDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is absent from the content
    // view. castView then casts the view to the field's declared type.
    view = finder.findRequiredView(source, R.id.img_dialog_shake_gift, "field 'imgShakeGift'");
    target.imgShakeGift = finder.castView(view, R.id.img_dialog_shake_gift, "field 'imgShakeGift'");
    view = finder.findRequiredView(source, R.id.ll_shake_content_vip, "field 'vgGiftVip'");
    target.vgGiftVip = finder.castView(view, R.id.ll_shake_content_vip, "field 'vgGiftVip'");
    view = finder.findRequiredView(source, R.id.ll_shake_content_cash, "field 'vgGiftCash'");
    target.vgGiftCash = finder.castView(view, R.id.ll_shake_content_cash, "field 'vgGiftCash'");
    view = finder.findRequiredView(source, R.id.tv_shake_gift_cash, "field 'tvGiftCash'");
    target.tvGiftCash = finder.castView(view, R.id.tv_shake_gift_cash, "field 'tvGiftCash'");
    view = finder.findRequiredView(source, R.id.btn_dialog_shake_close, "method 'closeDialog'");
    // A DebouncingOnClickListener drops rapid repeat taps, so one burst of taps calls the target
    // method only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.closeDialog();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_dialog_shake_again, "method 'shakeAgain'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.shakeAgain();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_dialog_shake_upgrade, "method 'upgradeToVip'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.upgradeToVip();
      }
    });
  }

  /**
   * Only the fields are cleared; the click listeners stay attached to their views.
   */
  @Override public void unbind(T target) {
    target.imgShakeGift = null;
    target.vgGiftVip = null;
    target.vgGiftCash = null;
    target.tvGiftCash = null;
  }
}
