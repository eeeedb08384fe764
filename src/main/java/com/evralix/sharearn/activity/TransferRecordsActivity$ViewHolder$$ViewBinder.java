/*
 * Binds one transfer-record row for ButterKnife. bind finds the title, status and time text views
 * inside the row view passed as source and stores them on the ViewHolder, and unbind sets those
 * three fields back to null.
 */
package com.evralix.sharearn.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.evralix.sharearn.R;

public class TransferRecordsActivity$ViewHolder$$ViewBinder<T extends TransferRecordsActivity.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when the row layout lacks this id,
    // so the layout ids and these fields must stay in step.
    view = finder.findRequiredView(source, R.id.tv_item_transfer_title, "field 'tvTitle'");
    target.tvTitle = finder.castView(view, R.id.tv_item_transfer_title, "field 'tvTitle'");
    view = finder.findRequiredView(source, R.id.tv_item_transfer_status, "field 'tvStatus'");
    target.tvStatus = finder.castView(view, R.id.tv_item_transfer_status, "field 'tvStatus'");
    view = finder.findRequiredView(source, R.id.tv_item_transfer_time, "field 'tvTime'");
    target.tvTime = finder.castView(view, R.id.tv_item_transfer_time, "field 'tvTime'");
  }

  @Override public void unbind(T target) {
    target.tvTitle = null;
    target.tvStatus = null;
    target.tvTime = null;
  }
}
