/*
 * Gives typed, final references to the views of the activity_main layout so callers need no id
 * lookups of their own. A caller gets an instance from inflate, which inflates the layout and
 * passes its root to bind, or calls bind directly on a root that is already inflated. bind looks
 * up each required child by id in a fixed order, then either builds the holder through the private
 * constructor or throws, naming the first id it could not find. Each field is set once, so an
 * instance keeps pointing at the same views for its whole life.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.solvovik.sky.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to LinearLayout; it is returned by getRoot and is the one field
   * not found by id.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView approveNotice;

  @NonNull
  public final TextView bell;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final Button btnPost;

  @NonNull
  public final TextView empty;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final SwipeRefreshLayout swipe;

  @NonNull
  public final TextView tabMe;

  @NonNull
  public final TextView tabMine;

  @NonNull
  public final TextView tabNotice;

  @NonNull
  public final TextView tabOrders;

  @NonNull
  public final TextView tabRank;

  @NonNull
  public final LinearLayout topbar;

  @NonNull
  public final TextView who;

  /**
   * Private, so instances come only from bind, after every lookup has returned a non-null view.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull TextView approveNotice,
      @NonNull TextView bell, @NonNull LinearLayout bottomBar, @NonNull Button btnPost,
      @NonNull TextView empty, @NonNull RecyclerView list, @NonNull SwipeRefreshLayout swipe,
      @NonNull TextView tabMe, @NonNull TextView tabMine, @NonNull TextView tabNotice,
      @NonNull TextView tabOrders, @NonNull TextView tabRank, @NonNull LinearLayout topbar,
      @NonNull TextView who) {
    this.rootView = rootView;
    this.approveNotice = approveNotice;
    this.bell = bell;
    this.bottomBar = bottomBar;
    this.btnPost = btnPost;
    this.empty = empty;
    this.list = list;
    this.swipe = swipe;
    this.tabMe = tabMe;
    this.tabMine = tabMine;
    this.tabNotice = tabNotice;
    this.tabOrders = tabOrders;
    this.tabRank = tabRank;
    this.topbar = topbar;
    this.who = who;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is attached nowhere, so
    // the caller must add it to the screen itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent with attachToRoot false, so the inflater can build layout params for parent
    // while the actual add happens only in the step below; the returned view is the layout root,
    // not parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // The root is added to parent only when the caller asks for it; in that case parent has to be
    // non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each step writes its id into id before searching, so a break leaves id naming the view that
    // failed. For example, if approveNotice and bell are found but bottomBar is not, id holds
    // R.id.bottomBar and the remaining eleven lookups are skipped.
    missingId: {
      id = R.id.approveNotice;
      TextView approveNotice = ViewBindings.findChildViewById(rootView, id);
      if (approveNotice == null) {
        break missingId;
      }

      id = R.id.bell;
      TextView bell = ViewBindings.findChildViewById(rootView, id);
      if (bell == null) {
        break missingId;
      }

      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnPost;
      Button btnPost = ViewBindings.findChildViewById(rootView, id);
      if (btnPost == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.swipe;
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      id = R.id.tabMe;
      TextView tabMe = ViewBindings.findChildViewById(rootView, id);
      if (tabMe == null) {
        break missingId;
      }

      id = R.id.tabMine;
      TextView tabMine = ViewBindings.findChildViewById(rootView, id);
      if (tabMine == null) {
        break missingId;
      }

      id = R.id.tabNotice;
      TextView tabNotice = ViewBindings.findChildViewById(rootView, id);
      if (tabNotice == null) {
        break missingId;
      }

      id = R.id.tabOrders;
      TextView tabOrders = ViewBindings.findChildViewById(rootView, id);
      if (tabOrders == null) {
        break missingId;
      }

      id = R.id.tabRank;
      TextView tabRank = ViewBindings.findChildViewById(rootView, id);
      if (tabRank == null) {
        break missingId;
      }

      id = R.id.topbar;
      LinearLayout topbar = ViewBindings.findChildViewById(rootView, id);
      if (topbar == null) {
        break missingId;
      }

      id = R.id.who;
      TextView who = ViewBindings.findChildViewById(rootView, id);
      if (who == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeed; the cast throws ClassCastException if
      // rootView is not a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, approveNotice, bell, bottomBar,
          btnPost, empty, list, swipe, tabMe, tabMine, tabNotice, tabOrders, tabRank, topbar, who);
    }
    // Reached only through a break; the numeric id is turned into its package:type/entry resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here, instead of returning a holder with null fields, makes a layout that lacks any
    // listed id fail when bind runs rather than when the field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
