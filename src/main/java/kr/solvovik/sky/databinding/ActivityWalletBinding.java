/*
 * Gives typed, non-null access to the wallet layout's views. A caller either inflates the layout,
 * which then passes the new root to bind, or hands bind a root it already has. bind looks up each
 * required child by id in a fixed order and stops at the first one absent, naming it in the
 * exception. Only a root holding all of them yields an instance. The top bar is not kept as a
 * plain view but wrapped by TopbarBinding.bind, so that class checks the bar's own children.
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
 * Holds the balance, charge row, withdraw button, history box and nested topbar views of
 * R.layout.activity_wallet. The root is a LinearLayout and no field is null.
 */
public final class ActivityWalletBinding implements ViewBinding {
  /**
   * The same view handed to bind, cast to LinearLayout, and what getRoot returns.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView balance;

  @NonNull
  public final LinearLayout box;

  @NonNull
  public final TextView devNote;

  @NonNull
  public final TextView empty;

  @NonNull
  public final LinearLayout rowCharge;

  /**
   * A nested binding, not a view: the bar's back, topSub and topTitle are reached through it.
   */
  @NonNull
  public final TopbarBinding topbar;

  @NonNull
  public final Button withdraw;

  private ActivityWalletBinding(@NonNull LinearLayout rootView, @NonNull TextView balance,
      @NonNull LinearLayout box, @NonNull TextView devNote, @NonNull TextView empty,
      @NonNull LinearLayout rowCharge, @NonNull TopbarBinding topbar, @NonNull Button withdraw) {
    this.rootView = rootView;
    this.balance = balance;
    this.box = box;
    this.devNote = devNote;
    this.empty = empty;
    this.rowCharge = rowCharge;
    this.topbar = topbar;
    this.withdraw = withdraw;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWalletBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have no container to build params from, and
    // the caller must add the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent for layout params but attaches separately, so the inflated root, not
    // the parent, is bound.
    View root = inflater.inflate(R.layout.activity_wallet, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWalletBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Ids are tried in this fixed order, so if balance and withdraw are both absent the message
      // names balance.
      id = R.id.balance;
      TextView balance = ViewBindings.findChildViewById(rootView, id);
      if (balance == null) {
        break missingId;
      }

      id = R.id.box;
      LinearLayout box = ViewBindings.findChildViewById(rootView, id);
      if (box == null) {
        break missingId;
      }

      id = R.id.devNote;
      TextView devNote = ViewBindings.findChildViewById(rootView, id);
      if (devNote == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.rowCharge;
      LinearLayout rowCharge = ViewBindings.findChildViewById(rootView, id);
      if (rowCharge == null) {
        break missingId;
      }

      id = R.id.topbar;
      View topbar = ViewBindings.findChildViewById(rootView, id);
      if (topbar == null) {
        break missingId;
      }
      // Anything TopbarBinding.bind throws escapes directly rather than through the missing-view
      // message.
      TopbarBinding binding_topbar = TopbarBinding.bind(topbar);

      id = R.id.withdraw;
      Button withdraw = ViewBindings.findChildViewById(rootView, id);
      if (withdraw == null) {
        break missingId;
      }

      // A root of any type other than LinearLayout makes this cast throw ClassCastException.
      return new ActivityWalletBinding((LinearLayout) rootView, balance, box, devNote, empty,
          rowCharge, binding_topbar, withdraw);
    }
    // id still holds the value set just before the break, so the name is that of the first absent
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here means a layout without one of these views is caught at bind time rather than
    // surfacing as a null field later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
