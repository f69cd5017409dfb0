/*
 * Gives typed, final references to the views of the activity_me layout, including the view with id
 * topbar, which is wrapped in its own TopbarBinding. inflate inflates the layout and passes the
 * root to bind; bind can also be called directly on a root that is already inflated. bind checks
 * each required id in a fixed order, builds the nested TopbarBinding when it reaches topbar, and
 * either returns the holder or throws, naming the first missing id. The fields are assigned once
 * in the private constructor and are not changed after that.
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

public final class ActivityMeBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to LinearLayout, and the one field not found by id.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView addBlock;

  @NonNull
  public final LinearLayout blockBox;

  @NonNull
  public final TextView blockCount;

  @NonNull
  public final LinearLayout box;

  @NonNull
  public final TextView cooldown;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView namedLeft;

  @NonNull
  public final TextView plan;

  @NonNull
  public final TextView sub;

  /**
   * Stores the TopbarBinding built from the topbar view rather than the raw view.
   */
  @NonNull
  public final TopbarBinding topbar;

  @NonNull
  public final TextView walletBal;

  @NonNull
  public final LinearLayout walletCard;

  @NonNull
  public final TextView walletHold;

  @NonNull
  public final TextView walletSub;

  /**
   * Private, so an instance exists only after bind has found every view non-null.
   */
  private ActivityMeBinding(@NonNull LinearLayout rootView, @NonNull TextView addBlock,
      @NonNull LinearLayout blockBox, @NonNull TextView blockCount, @NonNull LinearLayout box,
      @NonNull TextView cooldown, @NonNull TextView name, @NonNull TextView namedLeft,
      @NonNull TextView plan, @NonNull TextView sub, @NonNull TopbarBinding topbar,
      @NonNull TextView walletBal, @NonNull LinearLayout walletCard, @NonNull TextView walletHold,
      @NonNull TextView walletSub) {
    this.rootView = rootView;
    this.addBlock = addBlock;
    this.blockBox = blockBox;
    this.blockCount = blockCount;
    this.box = box;
    this.cooldown = cooldown;
    this.name = name;
    this.namedLeft = namedLeft;
    this.plan = plan;
    this.sub = sub;
    this.topbar = topbar;
    this.walletBal = walletBal;
    this.walletCard = walletCard;
    this.walletHold = walletHold;
    this.walletSub = walletSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_me, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMeBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each lookup sets id first, so the id left after a break is that of the failed view. For
    // example, if the first four views are found but cooldown is missing, id is R.id.cooldown and
    // nothing after it is searched.
    missingId: {
      id = R.id.addBlock;
      TextView addBlock = ViewBindings.findChildViewById(rootView, id);
      if (addBlock == null) {
        break missingId;
      }

      id = R.id.blockBox;
      LinearLayout blockBox = ViewBindings.findChildViewById(rootView, id);
      if (blockBox == null) {
        break missingId;
      }

      id = R.id.blockCount;
      TextView blockCount = ViewBindings.findChildViewById(rootView, id);
      if (blockCount == null) {
        break missingId;
      }

      id = R.id.box;
      LinearLayout box = ViewBindings.findChildViewById(rootView, id);
      if (box == null) {
        break missingId;
      }

      id = R.id.cooldown;
      TextView cooldown = ViewBindings.findChildViewById(rootView, id);
      if (cooldown == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.namedLeft;
      TextView namedLeft = ViewBindings.findChildViewById(rootView, id);
      if (namedLeft == null) {
        break missingId;
      }

      id = R.id.plan;
      TextView plan = ViewBindings.findChildViewById(rootView, id);
      if (plan == null) {
        break missingId;
      }

      id = R.id.sub;
      TextView sub = ViewBindings.findChildViewById(rootView, id);
      if (sub == null) {
        break missingId;
      }

      id = R.id.topbar;
      // Held as a plain View because it is used only to build the nested binding; this null check
      // covers the topbar view itself.
      View topbar = ViewBindings.findChildViewById(rootView, id);
      if (topbar == null) {
        break missingId;
      }
      // Built before the four wallet views are checked, so if one of those is missing this binding
      // is dropped. Any exception from TopbarBinding.bind leaves this method directly, without
      // going through the missing-id message below.
      TopbarBinding binding_topbar = TopbarBinding.bind(topbar);

      id = R.id.walletBal;
      TextView walletBal = ViewBindings.findChildViewById(rootView, id);
      if (walletBal == null) {
        break missingId;
      }

      id = R.id.walletCard;
      LinearLayout walletCard = ViewBindings.findChildViewById(rootView, id);
      if (walletCard == null) {
        break missingId;
      }

      id = R.id.walletHold;
      TextView walletHold = ViewBindings.findChildViewById(rootView, id);
      if (walletHold == null) {
        break missingId;
      }

      id = R.id.walletSub;
      TextView walletSub = ViewBindings.findChildViewById(rootView, id);
      if (walletSub == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeed; the cast throws ClassCastException if
      // rootView is not a LinearLayout.
      return new ActivityMeBinding((LinearLayout) rootView, addBlock, blockBox, blockCount, box,
          cooldown, name, namedLeft, plan, sub, binding_topbar, walletBal, walletCard, walletHold,
          walletSub);
    }
    // Reached only by a break; the numeric id becomes its package:type/entry resource name, and
    // the exception below carries that name in its message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
