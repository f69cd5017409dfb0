/*
 * Binds the order screen's layout to final, typed references, so callers can reach its fourteen
 * child views and a nested top-bar binding without repeated lookups. The inflate methods build the
 * view tree and pass its root to bind. Callers can also call bind directly on a tree already
 * inflated from this layout. bind resolves every required id in a fixed order and throws on the
 * first one that is absent, so a constructed object never holds a null field.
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

public final class ActivityOrderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actions;

  @NonNull
  public final LinearLayout applicants;

  @NonNull
  public final TextView applicantsTitle;

  @NonNull
  public final TextView badge;

  @NonNull
  public final TextView body;

  @NonNull
  public final TextView chat;

  @NonNull
  public final TextView fee;

  @NonNull
  public final TextView flags;

  @NonNull
  public final LinearLayout info;

  @NonNull
  public final TextView price;

  @NonNull
  public final TextView reqs;

  @NonNull
  public final TextView steps;

  @NonNull
  public final TextView timer;

  @NonNull
  public final TextView title;

  /**
   * A nested binding built from the included top bar, so its inner views are reached through this
   * object's own fields rather than by id here.
   */
  @NonNull
  public final TopbarBinding topbar;

  private ActivityOrderBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout actions,
      @NonNull LinearLayout applicants, @NonNull TextView applicantsTitle,
      @NonNull TextView badge, @NonNull TextView body, @NonNull TextView chat, @NonNull TextView fee,
      @NonNull TextView flags, @NonNull LinearLayout info, @NonNull TextView price,
      @NonNull TextView reqs, @NonNull TextView steps, @NonNull TextView timer,
      @NonNull TextView title, @NonNull TopbarBinding topbar) {
    // Only bind calls this, and only after every lookup has returned non-null, so each final field
    // is set once and is never null.
    this.rootView = rootView;
    this.actions = actions;
    this.applicants = applicants;
    this.applicantsTitle = applicantsTitle;
    this.badge = badge;
    this.body = body;
    this.chat = chat;
    this.fee = fee;
    this.flags = flags;
    this.info = info;
    this.price = price;
    this.reqs = reqs;
    this.steps = steps;
    this.timer = timer;
    this.title = title;
    this.topbar = topbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOrderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root's layout attributes are not resolved
    // against any container; the caller decides where getRoot() goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout parameters and attaching is always false, so the
    // addView below is the single place the root joins a parent.
    View root = inflater.inflate(R.layout.activity_order, parent, false);
    // If attachToParent is true and parent is null, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOrderBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, so a failed lookup leaves it naming that view. For
    // example, if actions through body are found and chat is missing, id stays R.id.chat.
    int id;
    missingId: {
      id = R.id.actions;
      // A view with this id but of another class throws ClassCastException on assignment before
      // the null check runs.
      LinearLayout actions = ViewBindings.findChildViewById(rootView, id);
      if (actions == null) {
        break missingId;
      }

      id = R.id.applicants;
      LinearLayout applicants = ViewBindings.findChildViewById(rootView, id);
      if (applicants == null) {
        break missingId;
      }

      id = R.id.applicantsTitle;
      TextView applicantsTitle = ViewBindings.findChildViewById(rootView, id);
      if (applicantsTitle == null) {
        break missingId;
      }

      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.body;
      TextView body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.chat;
      TextView chat = ViewBindings.findChildViewById(rootView, id);
      if (chat == null) {
        break missingId;
      }

      id = R.id.fee;
      TextView fee = ViewBindings.findChildViewById(rootView, id);
      if (fee == null) {
        break missingId;
      }

      id = R.id.flags;
      TextView flags = ViewBindings.findChildViewById(rootView, id);
      if (flags == null) {
        break missingId;
      }

      id = R.id.info;
      LinearLayout info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.price;
      TextView price = ViewBindings.findChildViewById(rootView, id);
      if (price == null) {
        break missingId;
      }

      id = R.id.reqs;
      TextView reqs = ViewBindings.findChildViewById(rootView, id);
      if (reqs == null) {
        break missingId;
      }

      id = R.id.steps;
      TextView steps = ViewBindings.findChildViewById(rootView, id);
      if (steps == null) {
        break missingId;
      }

      id = R.id.timer;
      TextView timer = ViewBindings.findChildViewById(rootView, id);
      if (timer == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.topbar;
      // Taken as a plain View because it is handed to TopbarBinding.bind, which resolves the top
      // bar's own children.
      View topbar = ViewBindings.findChildViewById(rootView, id);
      if (topbar == null) {
        break missingId;
      }
      TopbarBinding binding_topbar = TopbarBinding.bind(topbar);

      // A root that is not a LinearLayout throws ClassCastException here, even when every child
      // was found.
      return new ActivityOrderBinding((LinearLayout) rootView, actions, applicants,
          applicantsTitle, badge, body, chat, fee, flags, info, price, reqs, steps, timer, title,
          binding_topbar);
    }
    // getResourceName returns the package:type/entry form, so in the chat case the message ends
    // with kr.solvovik.sky:id/chat.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
