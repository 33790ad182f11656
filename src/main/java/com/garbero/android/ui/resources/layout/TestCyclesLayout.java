/*
 * Builds, in code rather than XML, the screen for picking a test cycle: a ViewFlipper with a
 * quick-login page (a hint and an empty users list) and a manual-login page (a number field, a
 * password field and two login buttons), placed above an empty bar styled for the app version.
 * fillContent is the entry point and calls the private factory methods, each of which creates a
 * fresh view tree from the inherited context and resource lookups. Views get ids from names such
 * as "users_list" or "btn_login". No listeners or data are attached here.
 */
package com.garbero.android.ui.resources.layout;

import static android.view.ViewGroup.LayoutParams.FILL_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garbero.android.device.DeviceUtils;
import com.garbero.android.ui.resources.ResourceManager;

public class TestCyclesLayout extends ActivityLayout {

    /**
     * Child positions inside the flipper, used as the insertion index in
     * createLoginLayoutsFlipper: 0 is the quick-login page and 1 the manual-login page.
     */
    public static final int QUICK_LOGIN = 0;
    public static final int MANUAL_LOGIN = 1;

    public TestCyclesLayout(Context context, ResourceManager mgr) {
        super(context, mgr);
    }

    @Override
    public String getTitle() {
        return string("test_cycles_title");
    }

    @Override
    public void fillContent(LinearLayout parent) {
        RelativeLayout rlayout = new RelativeLayout(context);
        parent.addView(rlayout, lp(FILL_PARENT, FILL_PARENT));

        // The version bar is added before the flipper. The flipper's ABOVE rule below refers to it
        // through the "app_version" name, so both places must use the same string.
        rlayout.addView(createAppVersionTextView(),
                margins(rlpParent(FILL_PARENT, dip(30), false, false, false, true), dip(10)));

        RelativeLayout.LayoutParams rlparams = rlpCenter(FILL_PARENT, FILL_PARENT, true, false);
        // Keeps the flipper above the version bar. Without this rule the full-size flipper would
        // be laid over the bar.
        rlparams.addRule(RelativeLayout.ABOVE, id("app_version"));
        rlayout.addView(createLoginLayoutsFlipper(), rlparams);
    }

    private TextView createAppVersionTextView() {
        TextView appVersion = new TextView(context);
        // The id is set here so the ABOVE rule in fillContent can refer to this view. The text
        // itself is left empty.
        appVersion.setId(id("app_version"));

        appVersion.setTextSize(16);
        appVersion.setTextColor(Color.BLACK);
        appVersion.setBackgroundColor(Color.rgb(243, 243, 243));
        appVersion.setTypeface(Typeface.SANS_SERIF);
        appVersion.setGravity(Gravity.CENTER);

        return appVersion;
    }

    private ViewFlipper createLoginLayoutsFlipper() {
        ViewFlipper vf = new ViewFlipper(context);
        vf.setId(id("layouts_flipper"));
        // Pages go in by index order. Inserting at index 1 into an empty flipper throws
        // IndexOutOfBoundsException, so the quick-login page must be added first. The flipper
        // shows child 0 until switched.
        vf.addView(createLayoutForQuickLogin(), QUICK_LOGIN);
        vf.addView(createLayoutForManualLogin(), MANUAL_LOGIN);
        return vf;
    }

    /**
     * Shared shell for both pages: a vertical LinearLayout whose view id comes from the given
     * name.
     */
    private LinearLayout createLayoutForLogin(String id) {
        LinearLayout layout = new LinearLayout(context);
        layout.setId(id(id));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(lp(FILL_PARENT, FILL_PARENT));
        return layout;
    }

    private ViewGroup createLayoutForQuickLogin() {
        LinearLayout content = createLayoutForLogin("quick_login_layout");

        TextView hint = new TextView(context);
        hint.setText(string("test_cycles_hint"));
        hint.setTextColor(color("text_secondary"));
        content.addView(hint, (margins(lp(FILL_PARENT, WRAP_CONTENT), 0, 0, 0, dip(10))));

        content.addView(createUsersListView(), lp(FILL_PARENT, WRAP_CONTENT));

        return content;
    }

    private ListView createUsersListView() {
        ListView users = new ListView(context);
        users.setId(id("users_list"));
        // ListView caches rows while scrolling, and this hint sets the colour that cache is drawn
        // on to white.
        users.setCacheColorHint(Color.WHITE);
        return users;
    }

    private ViewGroup createLayoutForManualLogin() {
        // A ScrollView takes a single direct child, so every hint, field and button goes into
        // content. The whole form can then scroll on screens too short to show it.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(lp(FILL_PARENT, FILL_PARENT));

        LinearLayout content = createLayoutForLogin("manual_login_layout");
        scrollView.addView(content);

        TextView hint = new TextView(context);
        hint.setText(string("test_cycles_manual"));
        hint.setTextColor(color("text_secondary"));
        content.addView(hint, (margins(lp(FILL_PARENT, WRAP_CONTENT), 0, 0, 0, dip(10))));

        content.addView(createLoginEditText(), lp(FILL_PARENT, WRAP_CONTENT));
        content.addView(createPasswordEditText(), lp(FILL_PARENT, WRAP_CONTENT, 0, dip(2), 0, 0));

        content.addView(createLoginButtons(), lp(FILL_PARENT, WRAP_CONTENT));

        // The flipper child for this page is the scroll view, not the inner layout, so the
        // "manual_login_layout" id sits one level down.
        return scrollView;
    }

    private EditText createLoginEditText() {
        EditText login = new EditText(context);
        login.setId(id("email_edit"));
        login.setHint("Test cycle");
        login.setHintTextColor(color("emphasize_color"));
        login.setTextSize(18);
        login.setTypeface(Typeface.SANS_SERIF);
        // Accepts digits only, matching its "Test cycle" hint.
        login.setInputType(InputType.TYPE_CLASS_NUMBER);
        return login;
    }

    private EditText createPasswordEditText() {
        EditText password = new EditText(context);
        password.setId(id("password_edit"));
        password.setHint("Password");
        password.setHintTextColor(color("emphasize_color"));
        password.setTextSize(18);
        password.setTypeface(Typeface.SANS_SERIF);

        // Plain text with autocomplete. NO_SUGGESTIONS is added only when DeviceUtils reports
        // support for the Eclair API level, so older platforms never get that flag.
        int inputType = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE;
        if (DeviceUtils.supportsApiVersion(Build.VERSION_CODES.ECLAIR)) {
            inputType = inputType | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
        password.setInputType(inputType);
        // Masking comes from this transformation method rather than from a password input
        // variation. Removing it would show the password in clear text.
        password.setTransformationMethod(new PasswordTransformationMethod());

        return password;
    }

    private LinearLayout createLoginButtons() {
        LinearLayout buttons = new LinearLayout(context);
        buttons.setId(id("login_buttons"));
        buttons.setPadding(dip(2), dip(2), dip(2), dip(2));
        buttons.setOrientation(LinearLayout.VERTICAL);

        // The normal login button goes first and the anonymous one below it, stacked in this
        // vertical column.
        buttons.addView(createNormalLoginButton(), margins(lp(FILL_PARENT, WRAP_CONTENT), 0, dip(15), 0, dip(10)));
        buttons.addView(createAnonymousLoginButton(), margins(lp(FILL_PARENT, WRAP_CONTENT), 0, dip(2), 0, dip(10)));

        return buttons;
    }

    private Button createNormalLoginButton() {
        Button normalLogin = new Button(context);
        normalLogin.setId(id("btn_login"));
        normalLogin.setText(string("login_login_button"));
        // Both buttons share the "green_button" drawable and white, bold, size-18, centred text.
        // Only the id and the label differ.
        normalLogin.setBackgroundDrawable(drawable("green_button"));
        normalLogin.setTextColor(Color.WHITE);
        normalLogin.setTextSize(18);
        normalLogin.setTypeface(Typeface.DEFAULT_BOLD);
        normalLogin.setGravity(Gravity.CENTER);
        return normalLogin;
    }

    private Button createAnonymousLoginButton() {
        Button anonLogin = new Button(context);
        anonLogin.setId(id("btn_anon_login"));
        anonLogin.setText(string("login_anon_login_button"));
        anonLogin.setBackgroundDrawable(drawable("green_button"));
        anonLogin.setTextColor(Color.WHITE);
        anonLogin.setTextSize(18);
        anonLogin.setTypeface(Typeface.DEFAULT_BOLD);
        anonLogin.setGravity(Gravity.CENTER);
        return anonLogin;
    }

}
