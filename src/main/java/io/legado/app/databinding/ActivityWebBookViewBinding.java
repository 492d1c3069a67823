/*
 * Wraps one inflated activity layout and exposes its toolbar, URL text, buttons, refresh layout
 * and content containers as typed final fields. Callers either inflate the layout or pass an
 * existing root to bind, which resolves every view once by id and then never looks them up again.
 * Any required view that is absent stops construction with an exception naming that id.
 */
package io.legado.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import io.legado.app.R;

public final class ActivityWebBookViewBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind stores the same root object here and in llContent.
   */
  private final LinearLayout rootView;

  public final AppBarLayout actionBar;

  public final AppCompatButton btnTranscod;

  public final AppCompatImageView ivClose;

  public final AppCompatImageView ivLanguage;

  public final AppCompatImageView ivLeft;

  public final AppCompatImageView ivRefresh;

  public final AppCompatImageView ivRight;

  public final LinearLayout lWebLayout;

  public final LinearLayout llContent;

  public final SmartRefreshLayout refreshLayout;

  public final RelativeLayout rlOperate;

  public final Toolbar toolbar;

  public final AppCompatTextView tvUrl;

  /**
   * Only bind calls this, after every lookup has succeeded, so no field is ever null.
   */
  private ActivityWebBookViewBinding(LinearLayout rootView, AppBarLayout actionBar,
      AppCompatButton btnTranscod, AppCompatImageView ivClose, AppCompatImageView ivLanguage,
      AppCompatImageView ivLeft, AppCompatImageView ivRefresh, AppCompatImageView ivRight,
      LinearLayout lWebLayout, LinearLayout llContent, SmartRefreshLayout refreshLayout,
      RelativeLayout rlOperate, Toolbar toolbar, AppCompatTextView tvUrl) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.btnTranscod = btnTranscod;
    this.ivClose = ivClose;
    this.ivLanguage = ivLanguage;
    this.ivLeft = ivLeft;
    this.ivRefresh = ivRefresh;
    this.ivRight = ivRight;
    this.lWebLayout = lWebLayout;
    this.llContent = llContent;
    this.refreshLayout = refreshLayout;
    this.rlOperate = rlOperate;
    this.toolbar = toolbar;
    this.tvUrl = tvUrl;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Without a parent, the inflated root is not attached and gets no layout params from a
   * container.
   */
  public static ActivityWebBookViewBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityWebBookViewBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Passing false lets the inflater use the parent for layout params without attaching.
    // Attaching is then done by hand below, so bind always receives the layout root itself.
    View root = inflater.inflate(R.layout.activity_web_book_view, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the views one at a time in a fixed order. The first null result stops the checks, and
   * later views are not looked up.
   */
  public static ActivityWebBookViewBinding bind(View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A break from this labelled block skips the return and reaches the throw. At that point, id
    // still holds the lookup that failed.
    missingId: {
      id = R.id.action_bar;
      AppBarLayout actionBar = rootView.findViewById(id);
      if (actionBar == null) {
        break missingId;
      }

      id = R.id.btnTranscod;
      AppCompatButton btnTranscod = rootView.findViewById(id);
      if (btnTranscod == null) {
        break missingId;
      }

      id = R.id.ivClose;
      AppCompatImageView ivClose = rootView.findViewById(id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.ivLanguage;
      AppCompatImageView ivLanguage = rootView.findViewById(id);
      if (ivLanguage == null) {
        break missingId;
      }

      id = R.id.ivLeft;
      AppCompatImageView ivLeft = rootView.findViewById(id);
      if (ivLeft == null) {
        break missingId;
      }

      id = R.id.ivRefresh;
      AppCompatImageView ivRefresh = rootView.findViewById(id);
      if (ivRefresh == null) {
        break missingId;
      }

      id = R.id.ivRight;
      AppCompatImageView ivRight = rootView.findViewById(id);
      if (ivRight == null) {
        break missingId;
      }

      id = R.id.lWebLayout;
      LinearLayout lWebLayout = rootView.findViewById(id);
      if (lWebLayout == null) {
        break missingId;
      }

      // No lookup is made here, because the root itself serves as the content container, so this
      // step cannot fail. If the root is not a LinearLayout, the cast throws ClassCastException
      // before the remaining lookups run.
      LinearLayout llContent = (LinearLayout) rootView;

      id = R.id.refreshLayout;
      SmartRefreshLayout refreshLayout = rootView.findViewById(id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.rlOperate;
      RelativeLayout rlOperate = rootView.findViewById(id);
      if (rlOperate == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvUrl;
      AppCompatTextView tvUrl = rootView.findViewById(id);
      if (tvUrl == null) {
        break missingId;
      }

      return new ActivityWebBookViewBinding((LinearLayout) rootView, actionBar, btnTranscod, ivClose,
          ivLanguage, ivLeft, ivRefresh, ivRight, lWebLayout, llContent, refreshLayout, rlOperate,
          toolbar, tvUrl);
    }
    // getResourceName turns the numeric id into its full resource name, so the message names the
    // view instead of printing a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
