/*
 * Gives typed references to the three parts of the activity_noti layout: the views with ids box
 * and empty, and a TopbarBinding for the view with id topbar. inflate inflates the layout and
 * passes the root to bind, and bind either returns the holder or throws, naming the first missing
 * id.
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

public final class ActivityNotiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout box;

  @NonNull
  public final TextView empty;

  @NonNull
  public final TopbarBinding topbar;

  /**
   * Private, so every instance comes from a bind that found all three views.
   */
  private ActivityNotiBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout box,
      @NonNull TextView empty, @NonNull TopbarBinding topbar) {
    this.rootView = rootView;
    this.box = box;
    this.empty = empty;
    this.topbar = topbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNotiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNotiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_noti, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNotiBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // id is set before each search, so after a break it names the missing view; if box exists but
    // empty does not, the message names empty and topbar is never searched.
    missingId: {
      id = R.id.box;
      LinearLayout box = ViewBindings.findChildViewById(rootView, id);
      if (box == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.topbar;
      View topbar = ViewBindings.findChildViewById(rootView, id);
      if (topbar == null) {
        break missingId;
      }
      // Runs only after box and empty were found; any exception from TopbarBinding.bind leaves
      // this method directly.
      TopbarBinding binding_topbar = TopbarBinding.bind(topbar);

      // The cast throws ClassCastException if rootView is not a LinearLayout.
      return new ActivityNotiBinding((LinearLayout) rootView, box, empty, binding_topbar);
    }
    // Reached only by a break; the id is turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
