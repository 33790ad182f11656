/*
 * Builds one row for the users list: a RelativeLayout with the "users_list_item_background"
 * drawable, an avatar image and a bold name placed to its right. getContentView creates a new row
 * on every call and stores the avatar and name views in fields, replacing those from the previous
 * call.
 */
package com.garbero.android.ui.resources.layout;

import static android.view.ViewGroup.LayoutParams.FILL_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbero.android.ui.resources.ResourceManager;

public class UsersListItemLayout extends BaseLayout {

    /**
     * Hold the views from the latest getContentView call; both are null before the first call.
     */
    private TextView userName;
    private ImageView avatar;

    public UsersListItemLayout(Context context, ResourceManager mgr) {
        super(context, mgr);
    }

    @Override
    public View getContentView() {
        RelativeLayout item = new RelativeLayout(context);
        item.setBackgroundDrawable(getResourceManager().getDrawable("users_list_item_background"));

        addAvatarImage(item);
        // Order matters: addUserNameText reads avatar.getId() for its RIGHT_OF rule, so calling it
        // first would throw NullPointerException on a first call.
        addUserNameText(item);

        return item;
    }

    private void addAvatarImage(RelativeLayout item) {
        avatar = new ImageView(context);
        // Not focusable and copying the row's drawable state, so focus and clicks stay with the
        // row and the child redraws pressed or selected along with it.
        avatar.setFocusable(false);
        avatar.setDuplicateParentStateEnabled(true);
        avatar.setId(id("user_avatar"));
        avatar.setScaleType(ImageView.ScaleType.FIT_XY);
        item.addView(avatar, margins(rlpParent(dip(44), dip(48), true, false, false, false), 0, 0, dip(5), 0));
    }

    private void addUserNameText(RelativeLayout item) {
        userName = new TextView(context);
        userName.setFocusable(false);
        userName.setDuplicateParentStateEnabled(true);
        userName.setId(id("user_name"));
        userName.setTextSize(18);
        userName.setTextColor(color("text_secondary"));
        userName.setTypeface(Typeface.DEFAULT_BOLD);
        userName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        RelativeLayout.LayoutParams rlparams = rlpCenter(WRAP_CONTENT, FILL_PARENT, false, true);
        rlparams.addRule(RelativeLayout.RIGHT_OF, avatar.getId());
        item.addView(userName, rlparams);
    }
}
