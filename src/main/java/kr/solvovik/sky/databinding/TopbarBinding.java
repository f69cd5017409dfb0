/*
 * Binds the three text views of the shared top bar; the wallet binding calls bind here on the bar
 * it finds in its own layout. inflate makes a bar from the layout and passes it to bind. bind
 * checks back, topSub and topTitle in that order and throws with the name of the first one absent.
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

/**
 * Holds the back, topSub and topTitle views of R.layout.topbar, the bar included at the top of
 * each screen. The root is a LinearLayout and no field is null.
 */
public final class TopbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView back;

  @NonNull
  public final TextView topSub;

  @NonNull
  public final TextView topTitle;

  /**
   * Private: only bind creates an instance, after all three views were found.
   */
  private TopbarBinding(@NonNull LinearLayout rootView, @NonNull TextView back,
      @NonNull TextView topSub, @NonNull TextView topTitle) {
    this.rootView = rootView;
    this.back = back;
    this.topSub = topSub;
    this.topTitle = topTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TopbarBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives a detached bar; the root is not added to any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TopbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent for layout params but attaches separately, so the inflated root, not
    // the parent, is bound.
    View root = inflater.inflate(R.layout.topbar, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TopbarBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // back is checked first, so a bar missing every view reports back.
      id = R.id.back;
      TextView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.topSub;
      TextView topSub = ViewBindings.findChildViewById(rootView, id);
      if (topSub == null) {
        break missingId;
      }

      id = R.id.topTitle;
      // topTitle is the last check; once it passes, the root's type is the only thing left that
      // can fail.
      TextView topTitle = ViewBindings.findChildViewById(rootView, id);
      if (topTitle == null) {
        break missingId;
      }

      // A root of any type other than LinearLayout makes this cast throw ClassCastException.
      return new TopbarBinding((LinearLayout) rootView, back, topSub, topTitle);
    }
    // getResourceName gives the full package:type/entry name, so the message names the view rather
    // than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
