/*
 * Binds the shake screen's views into a ShakeMainFragment and detaches them again. bind looks up
 * each view by id in source, casts it to the field's type and stores it on the target, then wires
 * a click handler on the lucky-winner panel to joinShakeVip. unbind clears the same eleven fields
 * after the view is torn down.
 */
package com.evralix.sharearn.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.evralix.sharearn.R;

/**
 * The type bound T lets this binder fill the package-private view fields of ShakeMainFragment or
 * any subclass of it.
 */
public class ShakeMainFragment$$ViewBinder<T extends com.evralix.sharearn.fragment.ShakeMainFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description if the layout has no view with this id,
    // so a missing id surfaces at bind time and not as a later null field.
    view = finder.findRequiredView(source, R.id.tv_page_title, "field 'tvPageTitle'");
    // castView converts the found view to the field's declared type, such as TextView or
    // NetworkImageView; a type mismatch is reported with the same description.
    target.tvPageTitle = finder.castView(view, R.id.tv_page_title, "field 'tvPageTitle'");
    view = finder.findRequiredView(source, R.id.rl_shake_hand_up, "field 'vgHandUp'");
    target.vgHandUp = finder.castView(view, R.id.rl_shake_hand_up, "field 'vgHandUp'");
    view = finder.findRequiredView(source, R.id.rl_shake_hand_down, "field 'vgHandDown'");
    target.vgHandDown = finder.castView(view, R.id.rl_shake_hand_down, "field 'vgHandDown'");
    view = finder.findRequiredView(source, R.id.img_shake_seperator_up, "field 'imgSeperatorUp'");
    target.imgSeperatorUp = finder.castView(view, R.id.img_shake_seperator_up, "field 'imgSeperatorUp'");
    view = finder.findRequiredView(source, R.id.img_shake_seperator_down, "field 'imgSeperatorDown'");
    target.imgSeperatorDown = finder.castView(view, R.id.img_shake_seperator_down, "field 'imgSeperatorDown'");
    view = finder.findRequiredView(source, R.id.tv_shake_left, "field 'tvShakeLeft'");
    target.tvShakeLeft = finder.castView(view, R.id.tv_shake_left, "field 'tvShakeLeft'");
    view = finder.findRequiredView(source, R.id.tv_shake_lucky_title, "field 'tvLuckyTitle'");
    target.tvLuckyTitle = finder.castView(view, R.id.tv_shake_lucky_title, "field 'tvLuckyTitle'");
    view = finder.findRequiredView(source, R.id.img_shake_lucky_head, "field 'imgLuckyHead'");
    target.imgLuckyHead = finder.castView(view, R.id.img_shake_lucky_head, "field 'imgLuckyHead'");
    view = finder.findRequiredView(source, R.id.tv_shake_lucky_name, "field 'tvLuckyUser'");
    target.tvLuckyUser = finder.castView(view, R.id.tv_shake_lucky_name, "field 'tvLuckyUser'");
    view = finder.findRequiredView(source, R.id.tv_shake_lucky_info, "field 'tvLuckyInfo'");
    target.tvLuckyInfo = finder.castView(view, R.id.tv_shake_lucky_info, "field 'tvLuckyInfo'");
    view = finder.findRequiredView(source, R.id.img_shake_lucky_prize, "field 'imgLuckyPrize'");
    target.imgLuckyPrize = finder.castView(view, R.id.img_shake_lucky_prize, "field 'imgLuckyPrize'");
    // This view is only looked up to attach a listener and is not stored in any field, so unbind
    // has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.rl_shake_lucky, "method 'joinShakeVip'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        // The debouncing listener drops further clicks that arrive before it re-enables, so a fast
        // double tap opens at most one VIP dialog.
        @Override public void doClick(
          View p0
        ) {
          target.joinShakeVip();
        }
      });
  }

  /**
   * Only the fields are cleared; the click listener set in bind stays on the panel view.
   */
  @Override public void unbind(T target) {
    target.tvPageTitle = null;
    target.vgHandUp = null;
    target.vgHandDown = null;
    target.imgSeperatorUp = null;
    target.imgSeperatorDown = null;
    target.tvShakeLeft = null;
    target.tvLuckyTitle = null;
    target.imgLuckyHead = null;
    target.tvLuckyUser = null;
    target.tvLuckyInfo = null;
    target.imgLuckyPrize = null;
  }
}
