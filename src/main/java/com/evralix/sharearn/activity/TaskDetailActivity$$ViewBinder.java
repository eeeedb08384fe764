/*
 * Connects TaskDetailActivity's annotated fields and click methods to its inflated layout. bind
 * looks up each required view by id, casts it to the field's type and stores it on the target. It
 * then gives the back and share buttons listeners that forward to onPageBack and onBtnVideoShare.
 * unbind reverses only the field half by setting each view field back to null. The quoted strings
 * name the field or method in the error ButterKnife raises when a view is missing.
 */
package com.evralix.sharearn.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evralix.sharearn.R;

public class TaskDetailActivity$$ViewBinder<T extends TaskDetailActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails at once if the layout lacks the id, so every view listed here must
    // exist in the activity's layout.
    view = finder.findRequiredView(source, R.id.video_player, "field 'wvContent'");
    target.wvContent = finder.castView(view, R.id.video_player, "field 'wvContent'");
    view = finder.findRequiredView(source, R.id.tv_video_title, "field 'tvVideoTitle'");
    target.tvVideoTitle = finder.castView(view, R.id.tv_video_title, "field 'tvVideoTitle'");
    view = finder.findRequiredView(source, R.id.tv_video_bonus, "field 'tvVideoBonus'");
    target.tvVideoBonus = finder.castView(view, R.id.tv_video_bonus, "field 'tvVideoBonus'");
    view = finder.findRequiredView(source, R.id.progress_video_share, "field 'progressVideoShare'");
    target.progressVideoShare = finder.castView(view, R.id.progress_video_share, "field 'progressVideoShare'");
    view = finder.findRequiredView(source, R.id.tv_video_progress, "field 'tvVideoProgress'");
    target.tvVideoProgress = finder.castView(view, R.id.tv_video_progress, "field 'tvVideoProgress'");
    view = finder.findRequiredView(source, R.id.ptr_video_recommand, "field 'ptrRecommands'");
    target.ptrRecommands = finder.castView(view, R.id.ptr_video_recommand, "field 'ptrRecommands'");
    view = finder.findRequiredView(source, R.id.btn_page_back, "method 'onPageBack'");
    // The debouncing listener suppresses rapid repeat clicks, so a double tap on back or share
    // runs the target method only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onPageBack();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_video_share, "method 'onBtnVideoShare'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onBtnVideoShare();
      }
    });
  }

  /**
   * Only the view fields are cleared; the button listeners set in bind stay attached to their
   * views.
   */
  @Override public void unbind(T target) {
    target.wvContent = null;
    target.tvVideoTitle = null;
    target.tvVideoBonus = null;
    target.progressVideoShare = null;
    target.tvVideoProgress = null;
    target.ptrRecommands = null;
  }
}
