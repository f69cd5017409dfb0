/*
 * Binds one order card of the home list, giving typed fields for its texts and its take button.
 * inflate creates a card from the layout, optionally adds it to a parent, and always passes the
 * new root to bind. Only bind fills the fields. bind requires all ten child views and a
 * LinearLayout root; it checks the children in a fixed order and throws on the first one missing,
 * so a card that binds has every field set.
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

/**
 * Holds the views of one row of R.layout.item_order, the order card in the home list. The root is
 * a LinearLayout and no field is null.
 */
public final class ItemOrderBinding implements ViewBinding {
  /**
   * getRoot returns this; it is the exact view that was passed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView badge;

  @NonNull
  public final TextView grade;

  @NonNull
  public final TextView net;

  @NonNull
  public final TextView price;

  @NonNull
  public final TextView side;

  @NonNull
  public final TextView spec;

  /**
   * The card's only Button; the other nine children are TextViews.
   */
  @NonNull
  public final Button take;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView ton;

  @NonNull
  public final TextView where;

  /**
   * Private, so instances come only through bind, after all ten lookups succeed.
   */
  private ItemOrderBinding(@NonNull LinearLayout rootView, @NonNull TextView badge,
      @NonNull TextView grade, @NonNull TextView net, @NonNull TextView price,
      @NonNull TextView side, @NonNull TextView spec, @NonNull Button take, @NonNull TextView title,
      @NonNull TextView ton, @NonNull TextView where) {
    this.rootView = rootView;
    this.badge = badge;
    this.grade = grade;
    this.net = net;
    this.price = price;
    this.side = side;
    this.spec = spec;
    this.take = take;
    this.title = title;
    this.ton = ton;
    this.where = where;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOrderBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives a detached card whose root has no parent-derived layout params; the caller attaches
    // it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent for layout params but attaches separately, so the inflated root, not
    // the parent, is bound.
    View root = inflater.inflate(R.layout.item_order, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOrderBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Checked in field order from badge to where; with badge and take both absent, the exception
      // names badge.
      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.grade;
      TextView grade = ViewBindings.findChildViewById(rootView, id);
      if (grade == null) {
        break missingId;
      }

      id = R.id.net;
      TextView net = ViewBindings.findChildViewById(rootView, id);
      if (net == null) {
        break missingId;
      }

      id = R.id.price;
      TextView price = ViewBindings.findChildViewById(rootView, id);
      if (price == null) {
        break missingId;
      }

      id = R.id.side;
      TextView side = ViewBindings.findChildViewById(rootView, id);
      if (side == null) {
        break missingId;
      }

      id = R.id.spec;
      TextView spec = ViewBindings.findChildViewById(rootView, id);
      if (spec == null) {
        break missingId;
      }

      id = R.id.take;
      // Looked up as a Button; if the view with this id is some other class, the assignment fails
      // with ClassCastException rather than a missing-view error.
      Button take = ViewBindings.findChildViewById(rootView, id);
      if (take == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.ton;
      TextView ton = ViewBindings.findChildViewById(rootView, id);
      if (ton == null) {
        break missingId;
      }

      id = R.id.where;
      TextView where = ViewBindings.findChildViewById(rootView, id);
      if (where == null) {
        break missingId;
      }

      // A root of any type other than LinearLayout makes this cast throw ClassCastException.
      return new ItemOrderBinding((LinearLayout) rootView, badge, grade, net, price, side, spec,
          take, title, ton, where);
    }
    // Reached only when a lookup failed, using the id assigned just before that break.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix followed by the full resource name of the missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
