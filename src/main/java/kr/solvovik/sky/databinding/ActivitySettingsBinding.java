/*
 * Binds the settings screen's layout to final, typed references: three switches (spk, vib and
 * watch), a state text for spk, region-pick and test buttons, mode and scale rows, a container and
 * a nested top-bar binding. inflate builds the tree and hands its root to bind. bind resolves each
 * id in a fixed order and throws an exception naming the first one missing, so a returned object
 * never has a null field.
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

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout box;

  @NonNull
  public final TextView notiPicked;

  @NonNull
  public final Button pickRegion;

  @NonNull
  public final LinearLayout rowMode;

  @NonNull
  public final LinearLayout rowScale;

  /**
   * Each Switch field is bound by class, so a view with the same id but another widget type fails
   * in bind with ClassCastException.
   */
  @NonNull
  public final Switch spk;

  @NonNull
  public final TextView spkState;

  @NonNull
  public final Button test;

  @NonNull
  public final TopbarBinding topbar;

  @NonNull
  public final Switch vib;

  @NonNull
  public final Switch watch;

  /**
   * Only bind calls this, after all eleven lookups have produced non-null values.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout box,
      @NonNull TextView notiPicked, @NonNull Button pickRegion, @NonNull LinearLayout rowMode,
      @NonNull LinearLayout rowScale, @NonNull Switch spk, @NonNull TextView spkState,
      @NonNull Button test, @NonNull TopbarBinding topbar, @NonNull Switch vib,
      @NonNull Switch watch) {
    this.rootView = rootView;
    this.box = box;
    this.notiPicked = notiPicked;
    this.pickRegion = pickRegion;
    this.rowMode = rowMode;
    this.rowScale = rowScale;
    this.spk = spk;
    this.spkState = spkState;
    this.test = test;
    this.topbar = topbar;
    this.vib = vib;
    this.watch = watch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so nothing is added to a container and the root's
    // layout attributes are not resolved.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root; the addView below does, and only when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // Passing true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Records the id of each lookup. If spk is missing after box through rowScale are found, id
    // stays R.id.spk and names it in the exception.
    int id;
    missingId: {
      id = R.id.box;
      LinearLayout box = ViewBindings.findChildViewById(rootView, id);
      if (box == null) {
        break missingId;
      }

      id = R.id.notiPicked;
      TextView notiPicked = ViewBindings.findChildViewById(rootView, id);
      if (notiPicked == null) {
        break missingId;
      }

      id = R.id.pickRegion;
      Button pickRegion = ViewBindings.findChildViewById(rootView, id);
      if (pickRegion == null) {
        break missingId;
      }

      id = R.id.rowMode;
      LinearLayout rowMode = ViewBindings.findChildViewById(rootView, id);
      if (rowMode == null) {
        break missingId;
      }

      id = R.id.rowScale;
      LinearLayout rowScale = ViewBindings.findChildViewById(rootView, id);
      if (rowScale == null) {
        break missingId;
      }

      id = R.id.spk;
      Switch spk = ViewBindings.findChildViewById(rootView, id);
      if (spk == null) {
        break missingId;
      }

      id = R.id.spkState;
      TextView spkState = ViewBindings.findChildViewById(rootView, id);
      if (spkState == null) {
        break missingId;
      }

      id = R.id.test;
      Button test = ViewBindings.findChildViewById(rootView, id);
      if (test == null) {
        break missingId;
      }

      id = R.id.topbar;
      View topbar = ViewBindings.findChildViewById(rootView, id);
      if (topbar == null) {
        break missingId;
      }
      // Binding the top bar happens before vib and watch are looked up, so their absence is only
      // reported after TopbarBinding.bind has run.
      TopbarBinding binding_topbar = TopbarBinding.bind(topbar);

      id = R.id.vib;
      Switch vib = ViewBindings.findChildViewById(rootView, id);
      if (vib == null) {
        break missingId;
      }

      id = R.id.watch;
      Switch watch = ViewBindings.findChildViewById(rootView, id);
      if (watch == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; a root of any other class throws ClassCastException even
      // when all children were found.
      return new ActivitySettingsBinding((LinearLayout) rootView, box, notiPicked, pickRegion,
          rowMode, rowScale, spk, spkState, test, binding_topbar, vib, watch);
    }
    // getResourceName gives the package:type/entry form, so a missing watch switch yields a
    // message ending in kr.solvovik.sky:id/watch.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
