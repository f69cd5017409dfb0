/*
 * Binds the post screen's layout to final, typed references: a bottom bar with draft and submit
 * buttons, a summary, a tile container, a plan warning text and a nested top-bar binding. inflate
 * builds the tree and delegates to bind. bind looks up each id in turn and throws an exception
 * naming the first view it cannot find.
 */
package kr.solvovik.sky.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.solvovik.sky.R;

public final class ActivityPostBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final Button draft;

  @NonNull
  public final Button submit;

  @NonNull
  public final TextView summary;

  @NonNull
  public final LinearLayout tiles;

  @NonNull
  public final TopbarBinding topbar;

  @NonNull
  public final TextView warnPlan;

  /**
   * Only bind calls this, after every lookup has succeeded, so no field is ever null.
   */
  private ActivityPostBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull Button draft, @NonNull Button submit, @NonNull TextView summary,
      @NonNull LinearLayout tiles, @NonNull TopbarBinding topbar, @NonNull TextView warnPlan) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.draft = draft;
    this.submit = submit;
    this.summary = summary;
    this.tiles = tiles;
    this.topbar = topbar;
    this.warnPlan = warnPlan;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPostBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes are not applied against a container, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never done by the inflater itself; when requested, it happens through the
    // addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_post, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPostBinding bind(@NonNull View rootView) {
    // Tracks the id of the current lookup, so the exception after the block names exactly the view
    // that was missing.
    int id;
    missingId: {
      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.draft;
      Button draft = ViewBindings.findChildViewById(rootView, id);
      if (draft == null) {
        break missingId;
      }

      id = R.id.submit;
      Button submit = ViewBindings.findChildViewById(rootView, id);
      if (submit == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.tiles;
      LinearLayout tiles = ViewBindings.findChildViewById(rootView, id);
      if (tiles == null) {
        break missingId;
      }

      // The top bar is bound before warnPlan is looked up, so warnPlan's absence is only detected
      // after TopbarBinding.bind has run.
      id = R.id.topbar;
      View topbar = ViewBindings.findChildViewById(rootView, id);
      if (topbar == null) {
        break missingId;
      }
      TopbarBinding binding_topbar = TopbarBinding.bind(topbar);

      id = R.id.warnPlan;
      TextView warnPlan = ViewBindings.findChildViewById(rootView, id);
      if (warnPlan == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException if the layout's root is a
      // different class.
      return new ActivityPostBinding((LinearLayout) rootView, bottomBar, draft, submit, summary,
          tiles, binding_topbar, warnPlan);
    }
    // For example, a missing submit button gives a message ending in kr.solvovik.sky:id/submit.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
