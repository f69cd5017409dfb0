/*
 * Binds the region screen's layout to final, typed references: an all-on switch, a bottom bar, a
 * RegionMap view, a save button, a summary and a nested top-bar binding. inflate builds the tree
 * and delegates to bind. bind checks each id in order and throws an exception naming the first
 * view not found.
 */
package kr.solvovik.sky.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.solvovik.sky.R;
import kr.solvovik.sky.RegionMap;

public final class ActivityRegionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Switch allOn;

  @NonNull
  public final LinearLayout bottomBar;

  /**
   * Typed as the app's own RegionMap class, so callers use its members directly without casting.
   */
  @NonNull
  public final RegionMap map;

  @NonNull
  public final Button save;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TopbarBinding topbar;

  /**
   * Only bind calls this, once every required view has been found.
   */
  private ActivityRegionBinding(@NonNull LinearLayout rootView, @NonNull Switch allOn,
      @NonNull LinearLayout bottomBar, @NonNull RegionMap map, @NonNull Button save,
      @NonNull TextView summary, @NonNull TopbarBinding topbar) {
    this.rootView = rootView;
    this.allOn = allOn;
    this.bottomBar = bottomBar;
    this.map = map;
    this.save = save;
    this.summary = summary;
    this.topbar = topbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegionBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the root's layout attributes are not resolved against a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_region, parent, false);
    // Attaching is done here rather than by the inflater, and it needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegionBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, so a break leaves it naming the missing view.
    int id;
    missingId: {
      id = R.id.allOn;
      Switch allOn = ViewBindings.findChildViewById(rootView, id);
      if (allOn == null) {
        break missingId;
      }

      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.map;
      // If the view with this id is not a RegionMap, the assignment throws ClassCastException
      // instead of taking the null path.
      RegionMap map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.topbar;
      // Taken as a plain View and wrapped by TopbarBinding.bind, which resolves the top bar's
      // inner views.
      View topbar = ViewBindings.findChildViewById(rootView, id);
      if (topbar == null) {
        break missingId;
      }
      TopbarBinding binding_topbar = TopbarBinding.bind(topbar);

      // Casts the root to LinearLayout, which throws ClassCastException for a layout whose root is
      // another class.
      return new ActivityRegionBinding((LinearLayout) rootView, allOn, bottomBar, map, save,
          summary, binding_topbar);
    }
    // For example, a missing save button yields a message ending in kr.solvovik.sky:id/save.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
