/*
 * Gives typed, final references to the fifteen views of the activity_my layout, with the view
 * whose id is topbar wrapped in a TopbarBinding. inflate inflates the layout and passes the root
 * to bind; callers holding an inflated root can call bind themselves. bind searches each id in
 * order, stops at the first one it cannot find and throws with that id's resource name, or else
 * builds the holder through the private constructor. The fields are assigned once and not changed
 * after that.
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

public final class ActivityMyBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to LinearLayout, returned by getRoot and not looked up by id.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout box;

  @NonNull
  public final LinearLayout cal;

  @NonNull
  public final TextView empty;

  @NonNull
  public final TextView listTitle;

  @NonNull
  public final TextView month;

  @NonNull
  public final TextView monthSum;

  @NonNull
  public final TextView next;

  @NonNull
  public final LinearLayout nowBox;

  @NonNull
  public final TextView nowTitle;

  @NonNull
  public final TextView prev;

  @NonNull
  public final TextView sum;

  @NonNull
  public final TextView sumTitle;

  @NonNull
  public final TextView tabPost;

  @NonNull
  public final TextView tabTake;

  /**
   * Stores the TopbarBinding created from the topbar view, not the view itself.
   */
  @NonNull
  public final TopbarBinding topbar;

  /**
   * Private, so the only way to an instance is a bind in which every lookup succeeded.
   */
  private ActivityMyBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout box,
      @NonNull LinearLayout cal, @NonNull TextView empty, @NonNull TextView listTitle,
      @NonNull TextView month, @NonNull TextView monthSum, @NonNull TextView next,
      @NonNull LinearLayout nowBox, @NonNull TextView nowTitle, @NonNull TextView prev,
      @NonNull TextView sum, @NonNull TextView sumTitle, @NonNull TextView tabPost,
      @NonNull TextView tabTake, @NonNull TopbarBinding topbar) {
    this.rootView = rootView;
    this.box = box;
    this.cal = cal;
    this.empty = empty;
    this.listTitle = listTitle;
    this.month = month;
    this.monthSum = monthSum;
    this.next = next;
    this.nowBox = nowBox;
    this.nowTitle = nowTitle;
    this.prev = prev;
    this.sum = sum;
    this.sumTitle = sumTitle;
    this.tabPost = tabPost;
    this.tabTake = tabTake;
    this.topbar = topbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_my, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each step records its id before searching, so a break leaves id naming the view that failed.
    // For example, if box and cal are found but empty is not, id is R.id.empty and the twelve
    // later lookups do not run.
    missingId: {
      id = R.id.box;
      LinearLayout box = ViewBindings.findChildViewById(rootView, id);
      if (box == null) {
        break missingId;
      }

      id = R.id.cal;
      LinearLayout cal = ViewBindings.findChildViewById(rootView, id);
      if (cal == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.listTitle;
      TextView listTitle = ViewBindings.findChildViewById(rootView, id);
      if (listTitle == null) {
        break missingId;
      }

      id = R.id.month;
      TextView month = ViewBindings.findChildViewById(rootView, id);
      if (month == null) {
        break missingId;
      }

      id = R.id.monthSum;
      TextView monthSum = ViewBindings.findChildViewById(rootView, id);
      if (monthSum == null) {
        break missingId;
      }

      id = R.id.next;
      TextView next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.nowBox;
      LinearLayout nowBox = ViewBindings.findChildViewById(rootView, id);
      if (nowBox == null) {
        break missingId;
      }

      id = R.id.nowTitle;
      TextView nowTitle = ViewBindings.findChildViewById(rootView, id);
      if (nowTitle == null) {
        break missingId;
      }

      id = R.id.prev;
      TextView prev = ViewBindings.findChildViewById(rootView, id);
      if (prev == null) {
        break missingId;
      }

      id = R.id.sum;
      TextView sum = ViewBindings.findChildViewById(rootView, id);
      if (sum == null) {
        break missingId;
      }

      id = R.id.sumTitle;
      TextView sumTitle = ViewBindings.findChildViewById(rootView, id);
      if (sumTitle == null) {
        break missingId;
      }

      id = R.id.tabPost;
      TextView tabPost = ViewBindings.findChildViewById(rootView, id);
      if (tabPost == null) {
        break missingId;
      }

      id = R.id.tabTake;
      TextView tabTake = ViewBindings.findChildViewById(rootView, id);
      if (tabTake == null) {
        break missingId;
      }

      id = R.id.topbar;
      // Checked last, so TopbarBinding.bind runs only after the fourteen other views have all been
      // found.
      View topbar = ViewBindings.findChildViewById(rootView, id);
      if (topbar == null) {
        break missingId;
      }
      // Any exception thrown by TopbarBinding.bind leaves this method directly, without going
      // through the missing-id message below.
      TopbarBinding binding_topbar = TopbarBinding.bind(topbar);

      // The cast throws ClassCastException if rootView is not a LinearLayout.
      return new ActivityMyBinding((LinearLayout) rootView, box, cal, empty, listTitle, month,
          monthSum, next, nowBox, nowTitle, prev, sum, sumTitle, tabPost, tabTake, binding_topbar);
    }
    // Reached only by a break; the numeric id is converted to its package:type/entry resource name
    // and placed in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
