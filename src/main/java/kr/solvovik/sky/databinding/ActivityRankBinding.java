/*
 * Binds the rank screen's layout to final, typed references: a container, the user's rank, score
 * and detail texts, a rule section and a nested top-bar binding. inflate creates the tree and
 * passes its root to bind. bind finds each required view by id and throws an exception naming the
 * first one missing, so a returned object has every field set.
 */
package kr.solvovik.sky.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.solvovik.sky.R;

public final class ActivityRankBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout box;

  @NonNull
  public final TextView myDetail;

  @NonNull
  public final TextView myRank;

  @NonNull
  public final TextView myScore;

  @NonNull
  public final LinearLayout rule;

  @NonNull
  public final TopbarBinding topbar;

  /**
   * Only bind calls this, after all six lookups have returned non-null values.
   */
  private ActivityRankBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout box,
      @NonNull TextView myDetail, @NonNull TextView myRank, @NonNull TextView myScore,
      @NonNull LinearLayout rule, @NonNull TopbarBinding topbar) {
    this.rootView = rootView;
    this.box = box;
    this.myDetail = myDetail;
    this.myRank = myRank;
    this.myScore = myScore;
    this.rule = rule;
    this.topbar = topbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRankBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent or attaching, leaving the placement of getRoot() to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled by the addView below, so calling it with true and a null parent
    // throws NullPointerException there.
    View root = inflater.inflate(R.layout.activity_rank, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRankBinding bind(@NonNull View rootView) {
    // Keeps the id currently being resolved. If myRank is missing after box and myDetail are
    // found, id stays R.id.myRank, and the exception reports it.
    int id;
    missingId: {
      id = R.id.box;
      LinearLayout box = ViewBindings.findChildViewById(rootView, id);
      if (box == null) {
        break missingId;
      }

      id = R.id.myDetail;
      TextView myDetail = ViewBindings.findChildViewById(rootView, id);
      if (myDetail == null) {
        break missingId;
      }

      id = R.id.myRank;
      TextView myRank = ViewBindings.findChildViewById(rootView, id);
      if (myRank == null) {
        break missingId;
      }

      id = R.id.myScore;
      TextView myScore = ViewBindings.findChildViewById(rootView, id);
      if (myScore == null) {
        break missingId;
      }

      id = R.id.rule;
      LinearLayout rule = ViewBindings.findChildViewById(rootView, id);
      if (rule == null) {
        break missingId;
      }

      // The top bar is located as a plain View and wrapped by TopbarBinding.bind, which finds the
      // views inside it.
      id = R.id.topbar;
      View topbar = ViewBindings.findChildViewById(rootView, id);
      if (topbar == null) {
        break missingId;
      }
      TopbarBinding binding_topbar = TopbarBinding.bind(topbar);

      // The root must be a LinearLayout, or this cast throws ClassCastException after all lookups
      // have passed.
      return new ActivityRankBinding((LinearLayout) rootView, box, myDetail, myRank, myScore, rule,
          binding_topbar);
    }
    // Turns the failed id into its package:type/entry name, for example kr.solvovik.sky:id/rule.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
