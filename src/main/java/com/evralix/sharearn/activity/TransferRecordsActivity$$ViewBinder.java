/*
 * Connects TransferRecordsActivity's layout to its fields for ButterKnife. bind looks up the back
 * button, the title text and the pull-to-refresh list by id, stores each cast view on the activity
 * and sends back-button clicks to onPageTitleBack. unbind clears the same three fields.
 */
package com.evralix.sharearn.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evralix.sharearn.R;

public class TransferRecordsActivity$$ViewBinder<T extends TransferRecordsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_page_left, "field 'btnPageLeft' and method 'onPageTitleBack'");
    target.btnPageLeft = finder.castView(view, R.id.btn_page_left, "field 'btnPageLeft'");
    // DebouncingOnClickListener ignores further clicks until the main thread has moved past the
    // one it is handling, so a burst of taps in one frame calls onPageTitleBack once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPageTitleBack();
      }
    });
    view = finder.findRequiredView(source, R.id.tv_page_title, "field 'tvPageTitle'");
    target.tvPageTitle = finder.castView(view, R.id.tv_page_title, "field 'tvPageTitle'");
    view = finder.findRequiredView(source, R.id.ptr_transfer_records, "field 'ptrTransferRecords'");
    target.ptrTransferRecords = finder.castView(view, R.id.ptr_transfer_records, "field 'ptrTransferRecords'");
  }

  /**
   * Only the field references are dropped here; the click listener set in bind still holds target
   * until the button itself goes away.
   */
  @Override public void unbind(T target) {
    target.btnPageLeft = null;
    target.tvPageTitle = null;
    target.ptrTransferRecords = null;
  }
}
