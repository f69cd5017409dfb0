/*
 * Binds the chat screen layout to typed fields. inflate loads R.layout.activity_chat and passes
 * its root view to bind, which looks up each required child by id and builds the binding through
 * the private constructor. Callers show getRoot as the screen's content and reach the message box,
 * scroll view, input bar, photo and send controls and the nested top bar through the public
 * fields.
 */
package kr.solvovik.sky.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.solvovik.sky.R;

public final class ActivityChatBinding implements ViewBinding {

    /**
     * Root of the inflated layout; bind casts the view it receives to LinearLayout, so the
     * layout's root has to be one.
     */
    private final LinearLayout rootView;

    public final TextView send;
    public final EditText input;
    public final TextView photo;
    public final TextView empty;
    public final LinearLayout box;
    public final LinearLayout inputBar;
    public final ScrollView scroll;

    /**
     * Only bind calls this, and only after every lookup has returned a view, so no field ends up
     * null.
     */
    private ActivityChatBinding(
        LinearLayout rootView,
        TextView send,
        EditText input,
        TextView photo,
        TextView empty,
        LinearLayout box,
        LinearLayout inputBar,
        ScrollView scroll,
        TopbarBinding topbar
    ) {
        this.rootView = rootView;
        this.send = send;
        this.input = input;
        this.photo = photo;
        this.empty = empty;
        this.box = box;
        this.inputBar = inputBar;
        this.scroll = scroll;
        this.topbar = topbar;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root gets no layout params from a container.
     */
    @NonNull
    public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityChatBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // attachToRoot is always false here, so the returned view is the layout's own root rather
        // than the parent, which only supplies layout params; attaching is done by hand below so
        // that bind still receives the layout root.
        View v = inflater.inflate(R.layout.activity_chat, parent, false);
        if (attachToParent) {
            parent.addView(v);
        }
        return bind(v);
    }

    /**
     * Looks up every required child view; throws if any of them is missing.
     */
    @NonNull
    public static ActivityChatBinding bind(@NonNull View v) {
        // id is set before each lookup so that, when a lookup returns null, the break leaves it
        // holding the id of the view that was missing.
        int id;
        // Lookups run in a fixed order and the first null leaves this block, so only the first
        // missing view is reported.
        missing: {
            id = R.id.box;
            LinearLayout box = ViewBindings.findChildViewById(v, id);
            if (box == null) break missing;
            id = R.id.empty;
            TextView empty = ViewBindings.findChildViewById(v, id);
            if (empty == null) break missing;
            id = R.id.input;
            EditText input = ViewBindings.findChildViewById(v, id);
            if (input == null) break missing;
            id = R.id.inputBar;
            LinearLayout inputBar = ViewBindings.findChildViewById(v, id);
            if (inputBar == null) break missing;
            id = R.id.photo;
            TextView photo = ViewBindings.findChildViewById(v, id);
            if (photo == null) break missing;
            id = R.id.scroll;
            ScrollView scroll = ViewBindings.findChildViewById(v, id);
            if (scroll == null) break missing;
            id = R.id.send;
            TextView send = ViewBindings.findChildViewById(v, id);
            if (send == null) break missing;
            id = R.id.topbar;
            // The top bar is found as a plain View and handed to TopbarBinding.bind, giving the
            // nested layout its own binding.
            View topbar = ViewBindings.findChildViewById(v, id);
            if (topbar == null) break missing;
            return new ActivityChatBinding(
                (LinearLayout) v,
                send,
                input,
                photo,
                empty,
                box,
                inputBar,
                scroll,
                TopbarBinding.bind(topbar)
            );
        }
        // If the layout lacks photo, the lookups for box, empty, input and inputBar succeed, the
        // photo lookup returns null, id still holds R.id.photo, and its resource name goes into
        // the message instead of a bare number.
        String missingId = v.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Binding of the nested top bar, set from the constructor's last argument.
     */
    public final TopbarBinding topbar;
}
