/*
 * Fills a TaskDetailActivity.ViewHolder from one inflated recommendation row by looking up each
 * required view by id and casting it to the holder field's type. unbind sets those fields back to
 * null. The holder's constructor calls ButterKnife.bind, which uses this binder, and the holder is
 * then kept in the row's tag.
 */
package com.evralix.sharearn.activity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.toolbox.NetworkImageView;
import com.evralix.sharearn.R;

public class TaskDetailActivity$ViewHolder$$ViewBinder<T extends TaskDetailActivity.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // Every id must be present in the row layout, or binding fails for that row.
    view = finder.findRequiredView(source, R.id.img_video_rec_thumb, "field 'imgTaskThumb'");
    target.imgTaskThumb = finder.castView(view, R.id.img_video_rec_thumb, "field 'imgTaskThumb'");
    view = finder.findRequiredView(source, R.id.tv_video_rec_title, "field 'tvTaskTitle'");
    target.tvTaskTitle = finder.castView(view, R.id.tv_video_rec_title, "field 'tvTaskTitle'");
    view = finder.findRequiredView(source, R.id.tv_video_rec_bonus, "field 'tvTaskBonus'");
    target.tvTaskBonus = finder.castView(view, R.id.tv_video_rec_bonus, "field 'tvTaskBonus'");
    view = finder.findRequiredView(source, R.id.tv_video_rec_progress, "field 'tvTaskProgress'");
    target.tvTaskProgress = finder.castView(view, R.id.tv_video_rec_progress, "field 'tvTaskProgress'");
    view = finder.findRequiredView(source, R.id.progress_video_rec, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_video_rec, "field 'progressBar'");
  }

  /**
   * Clearing the fields lets the holder stop referring to the row's views.
   */
  @Override public void unbind(T target) {
    target.imgTaskThumb = null;
    target.tvTaskTitle = null;
    target.tvTaskBonus = null;
    target.tvTaskProgress = null;
    target.progressBar = null;
  }
}
