/*
 * Binds the subscription screen's layout to final, typed references: three plan rows (free, pro
 * and biz), the two price texts, the current plan's name and note, and a nested top-bar binding.
 * inflate builds the view tree and passes its root to bind. bind looks up each required id in
 * order and throws an exception naming the first one absent, so an instance always has every field
 * set.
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

public final class ActivitySubBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bizPrice;

  @NonNull
  public final TextView nowName;

  @NonNull
  public final TextView nowNote;

  @NonNull
  public final LinearLayout planBiz;

  @NonNull
  public final LinearLayout planFree;

  @NonNull
  public final LinearLayout planPro;

  @NonNull
  public final TextView proPrice;

  @NonNull
  public final TopbarBinding topbar;

  /**
   * Only bind calls this, after each of the eight lookups has returned non-null.
   */
  private ActivitySubBinding(@NonNull LinearLayout rootView, @NonNull TextView bizPrice,
      @NonNull TextView nowName, @NonNull TextView nowNote, @NonNull LinearLayout planBiz,
      @NonNull LinearLayout planFree, @NonNull LinearLayout planPro, @NonNull TextView proPrice,
      @NonNull TopbarBinding topbar) {
    this.rootView = rootView;
    this.bizPrice = bizPrice;
    this.nowName = nowName;
    this.nowNote = nowNote;
    this.planBiz = planBiz;
    this.planFree = planFree;
    this.planPro = planPro;
    this.proPrice = proPrice;
    this.topbar = topbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with neither a parent nor attaching, leaving the placement of getRoot() to the
    // caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here, because attaching is done by the addView
    // below when requested.
    View root = inflater.inflate(R.layout.activity_sub, parent, false);
    // If attachToParent is true and parent is null, this throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup. A break leaves it naming the missing view, for example
    // R.id.planPro when bizPrice through planFree were all found.
    int id;
    missingId: {
      id = R.id.bizPrice;
      // Looks beneath rootView for the id; a match of another class throws ClassCastException on
      // assignment rather than returning null.
      TextView bizPrice = ViewBindings.findChildViewById(rootView, id);
      if (bizPrice == null) {
        break missingId;
      }

      id = R.id.nowName;
      TextView nowName = ViewBindings.findChildViewById(rootView, id);
      if (nowName == null) {
        break missingId;
      }

      id = R.id.nowNote;
      TextView nowNote = ViewBindings.findChildViewById(rootView, id);
      if (nowNote == null) {
        break missingId;
      }

      id = R.id.planBiz;
      LinearLayout planBiz = ViewBindings.findChildViewById(rootView, id);
      if (planBiz == null) {
        break missingId;
      }

      id = R.id.planFree;
      LinearLayout planFree = ViewBindings.findChildViewById(rootView, id);
      if (planFree == null) {
        break missingId;
      }

      id = R.id.planPro;
      LinearLayout planPro = ViewBindings.findChildViewById(rootView, id);
      if (planPro == null) {
        break missingId;
      }

      id = R.id.proPrice;
      TextView proPrice = ViewBindings.findChildViewById(rootView, id);
      if (proPrice == null) {
        break missingId;
      }

      id = R.id.topbar;
      // Taken as a plain View because it is passed to TopbarBinding.bind, which resolves the views
      // inside the top bar.
      View topbar = ViewBindings.findChildViewById(rootView, id);
      if (topbar == null) {
        break missingId;
      }
      TopbarBinding binding_topbar = TopbarBinding.bind(topbar);

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivitySubBinding((LinearLayout) rootView, bizPrice, nowName, nowNote, planBiz,
          planFree, planPro, proPrice, binding_topbar);
    }
    // For the planPro case above, the message ends with kr.solvovik.sky:id/planPro.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
