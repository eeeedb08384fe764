/*
 * Binds EarningContentFragment.ViewHolder with ButterKnife. bind looks up each of the three
 * required ids in the item view, casts the view to the field's type and assigns it, and
 * findRequiredView reports an error when an id is missing from the layout. unbind sets the same
 * three fields back to null so the holder stops referencing the views.
 */
package com.evralix.sharearn.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.toolbox.NetworkImageView;
import com.evralix.sharearn.R;

public class EarningContentFragment$ViewHolder$$ViewBinder<T extends EarningContentFragment.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_task_thumb, "field 'imgTaskThumb'");
    target.imgTaskThumb = finder.castView(view, R.id.img_task_thumb, "field 'imgTaskThumb'");
    view = finder.findRequiredView(source, R.id.tv_video_task_title, "field 'tvTaskTitle'");
    target.tvTaskTitle = finder.castView(view, R.id.tv_video_task_title, "field 'tvTaskTitle'");
    view = finder.findRequiredView(source, R.id.tv_video_task_detail, "field 'tvTaskDetail'");
    target.tvTaskDetail = finder.castView(view, R.id.tv_video_task_detail, "field 'tvTaskDetail'");
  }

  @Override public void unbind(T target) {
    target.imgTaskThumb = null;
    target.tvTaskTitle = null;
    target.tvTaskDetail = null;
  }
}
