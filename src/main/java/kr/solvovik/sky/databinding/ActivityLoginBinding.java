/*
 * Binds the login screen layout to typed fields: the phone, region, name and code inputs, the
 * send, verify and again buttons, the timer, sentTo and devCode labels, and the step1, step2 and
 * joinBox containers. inflate loads R.layout.activity_login and hands its root view to bind. bind
 * looks up all thirteen children by id, in alphabetical order of their names, and stops at the
 * first one that is absent. A binding is only built once every lookup has succeeded, so callers
 * either get all fields set or an exception.
 */
package kr.solvovik.sky.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.solvovik.sky.R;

public final class ActivityLoginBinding implements ViewBinding {

    /**
     * Root of the inflated layout; bind casts the view it receives to ScrollView, so the layout's
     * root has to be one.
     */
    private final ScrollView rootView;

    public final EditText phone;
    public final EditText region;
    public final EditText name;
    public final EditText code;
    public final Button send;
    public final Button verify;
    public final Button again;
    public final TextView timer;
    public final TextView sentTo;
    public final LinearLayout step1;
    public final LinearLayout step2;
    public final LinearLayout joinBox;
    public final TextView devCode;

    /**
     * Private so that instances only come from bind, after each of the thirteen views has been
     * found.
     */
    private ActivityLoginBinding(
        @NonNull ScrollView rootView,
        @NonNull EditText phone,
        @NonNull EditText region,
        @NonNull EditText name,
        @NonNull EditText code,
        @NonNull Button send,
        @NonNull Button verify,
        @NonNull Button again,
        @NonNull TextView timer,
        @NonNull TextView sentTo,
        @NonNull LinearLayout step1,
        @NonNull LinearLayout step2,
        @NonNull LinearLayout joinBox,
        @NonNull TextView devCode
    ) {
        this.rootView = rootView;
        this.phone = phone;
        this.region = region;
        this.name = name;
        this.code = code;
        this.send = send;
        this.verify = verify;
        this.again = again;
        this.timer = timer;
        this.sentTo = sentTo;
        this.step1 = step1;
        this.step2 = step2;
        this.joinBox = joinBox;
        this.devCode = devCode;
    }

    /**
     * Returns the ScrollView type rather than View, so callers can use the scroll container
     * without a cast.
     */
    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root gets no layout params from a container.
     */
    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // attachToRoot is always false, so the returned view is the layout root itself and the
        // parent only supplies layout params; the manual addView below attaches it while bind
        // still gets that root.
        View v = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(v);
        }
        return bind(v);
    }

    /**
     * Looks up every required child view; throws if any of them is missing.
     */
    @NonNull
    public static ActivityLoginBinding bind(@NonNull View v) {
        // Assigned before each lookup so that, after a break, it names the view whose lookup
        // returned null.
        int id;
        // Each null check breaks out of this labeled block to the error path below; falling off
        // the end is not possible because the block ends in a return.
        missing: {
            id = R.id.again;
            Button again = ViewBindings.findChildViewById(v, id);
            if (again == null) break missing;
            id = R.id.code;
            EditText code = ViewBindings.findChildViewById(v, id);
            if (code == null) break missing;
            id = R.id.devCode;
            TextView devCode = ViewBindings.findChildViewById(v, id);
            if (devCode == null) break missing;
            id = R.id.joinBox;
            LinearLayout joinBox = ViewBindings.findChildViewById(v, id);
            if (joinBox == null) break missing;
            id = R.id.name;
            EditText name = ViewBindings.findChildViewById(v, id);
            if (name == null) break missing;
            id = R.id.phone;
            EditText phone = ViewBindings.findChildViewById(v, id);
            if (phone == null) break missing;
            id = R.id.region;
            EditText region = ViewBindings.findChildViewById(v, id);
            if (region == null) break missing;
            id = R.id.send;
            Button send = ViewBindings.findChildViewById(v, id);
            if (send == null) break missing;
            id = R.id.sentTo;
            TextView sentTo = ViewBindings.findChildViewById(v, id);
            if (sentTo == null) break missing;
            id = R.id.step1;
            LinearLayout step1 = ViewBindings.findChildViewById(v, id);
            if (step1 == null) break missing;
            id = R.id.step2;
            LinearLayout step2 = ViewBindings.findChildViewById(v, id);
            if (step2 == null) break missing;
            id = R.id.timer;
            TextView timer = ViewBindings.findChildViewById(v, id);
            if (timer == null) break missing;
            id = R.id.verify;
            Button verify = ViewBindings.findChildViewById(v, id);
            if (verify == null) break missing;
            // Reached only when all thirteen lookups returned a view; v itself becomes the root,
            // and the cast throws ClassCastException if it is not a ScrollView.
            return new ActivityLoginBinding(
                (ScrollView) v,
                phone,
                region,
                name,
                code,
                send,
                verify,
                again,
                timer,
                sentTo,
                step1,
                step2,
                joinBox,
                devCode
            );
        }
        // If step2 is absent, the lookups from again through step1 succeed, id still holds
        // R.id.step2 when the break runs, and getResourceName turns it into the package:type/entry
        // name used in the message.
        String missingId = v.getResources().getResourceName(id);
        // Throws rather than returning null, so a caller never receives a partly filled binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
