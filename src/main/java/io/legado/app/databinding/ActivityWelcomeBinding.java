/*
 * Binds the welcome layout's root and its three named child views into one object, either by
 * inflating the layout or by looking the views up in a root that already exists. A missing child
 * makes binding throw, so every field is set once it is built.
 */
package io.legado.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;

import io.legado.app.R;

/**
 * Holds typed references to the views of activity_welcome, all required to be present when bound.
 */
public final class ActivityWelcomeBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final ImageView ivBook;

  public final RelativeLayout rlBottom;

  public final FrameLayout spreadlayout;

  private ActivityWelcomeBinding(RelativeLayout rootView, ImageView ivBook, RelativeLayout rlBottom,
      FrameLayout spreadlayout) {
    this.rootView = rootView;
    this.ivBook = ivBook;
    this.rlBottom = rlBottom;
    this.spreadlayout = spreadlayout;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static ActivityWelcomeBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityWelcomeBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Never attaches during inflation; the view is added by hand below, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityWelcomeBinding bind(View rootView) {
    // id holds the last ID looked up, so after a break it names the view that was not found.
    int id;
    // Each null lookup breaks out of this labelled block, and the return below runs only when all
    // three views are found.
    missingId: {
      id = R.id.ivBook;
      ImageView ivBook = rootView.findViewById(id);
      if (ivBook == null) {
        break missingId;
      }

      id = R.id.rlBottom;
      RelativeLayout rlBottom = rootView.findViewById(id);
      if (rlBottom == null) {
        break missingId;
      }

      id = R.id.spreadlayout;
      FrameLayout spreadlayout = rootView.findViewById(id);
      if (spreadlayout == null) {
        break missingId;
      }

      // The cast expects the root to be a RelativeLayout; any other root type throws
      // ClassCastException.
      return new ActivityWelcomeBinding((RelativeLayout) rootView, ivBook, rlBottom, spreadlayout);
    }
    // The resource name of the failed ID goes into the message, to show which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
