/*
 * Builds the login screen inside the ActivityLayout frame. fillContent adds a relative frame with
 * a version strip pinned to the bottom, and above it a ViewFlipper holding two pages. The quick
 * page has a hint and a user list. The manual page, wrapped in a ScrollView, has login and
 * password fields and two buttons. Views other code may need get ids from names, and QUICK_LOGIN
 * and MANUAL_LOGIN give each page's flipper index; no listeners or data are attached here.
 */
package com.garbero.android.ui.resources.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

public class LoginLayout extends ActivityLayout {

	public LoginLayout(Context context, ResourceManager resourceManager) {
		super(context, resourceManager);
	}

	@Override
	public String getTitle() {
		return string("login_title");
	}

	@Override
	public void fillContent(LinearLayout layout) {
		RelativeLayout frame = new RelativeLayout(context);
		// The frame fills the container so the bottom-aligned strip reaches the container's lower
		// edge.
		layout.addView(frame, lp(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// Version strip: full width, 30 dip tall, bottom-aligned, with 10 dip margins on all four
		// sides through the one-value margins overload.
		frame.addView(
				createAppVersionTextView(),
				margins(
						rlpParent(LayoutParams.FILL_PARENT, dip(30), false, false, false, true),
						dip(10)));

		RelativeLayout.LayoutParams rlparams =
				rlpCenter(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true, false);
		// This rule finds the strip by the id set in createAppVersionTextView, so both must use
		// "app_version"; the flipper takes the space above the strip, centered horizontally.
		rlparams.addRule(RelativeLayout.ABOVE, id("app_version"));
		frame.addView(createLoginLayoutsFlipper(), rlparams);
	}

	private TextView createAppVersionTextView() {
		// Only styling is applied here: 16 sp black text on a light grey fill, centered; no text
		// is set.
		TextView appVersion = new TextView(context);
		appVersion.setId(id("app_version"));
		appVersion.setTextSize(16);
		appVersion.setTextColor(Color.BLACK);
		appVersion.setBackgroundColor(Color.rgb(243, 243, 243));
		appVersion.setTypeface(Typeface.SANS_SERIF);
		appVersion.setGravity(Gravity.CENTER);
		return appVersion;
	}

	/**
	 * Child indices in the flipper; a ViewFlipper shows child 0 first, so the quick page is shown
	 * initially.
	 */
	public static final int QUICK_LOGIN = 0;
	public static final int MANUAL_LOGIN = 1;

	private ViewFlipper createLoginLayoutsFlipper() {
		ViewFlipper vf = new ViewFlipper(context);
		vf.setId(id("layouts_flipper"));
		// Pages must be added in index order, since ViewGroup.addView throws
		// IndexOutOfBoundsException for an index past the current child count.
		vf.addView(createLayoutForQuickLogin(), QUICK_LOGIN);
		vf.addView(createLayoutForManualLogin(), MANUAL_LOGIN);
		return vf;
	}

	private LinearLayout createLayoutForLogin(String layoutId) {
		LinearLayout layout = new LinearLayout(context);
		// Shared builder for both pages; the given name becomes the view id so each page can be
		// found later.
		layout.setId(id(layoutId));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(lp(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		return layout;
	}

	private ViewGroup createLayoutForQuickLogin() {
		LinearLayout content = createLayoutForLogin("quick_login_layout");

		TextView hint = new TextView(context);
		hint.setText(string("login_quickLoginHint"));
		hint.setTextColor(color("text_secondary"));
		// A 10 dip bottom margin separates the hint from the list below.
		content.addView(hint, margins(lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT), 0,
				0, 0, dip(10)));

		content.addView(createUsersListView(), lp(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		return content;
	}

	private ListView createUsersListView() {
		ListView users = new ListView(context);
		users.setId(id("users_list"));

		// The white cache color hint tells the list which solid color it is drawn over, which it
		// uses when drawing while scrolling.
		users.setCacheColorHint(Color.WHITE);
		return users;
	}

	private ViewGroup createLayoutForManualLogin() {
		// The manual page scrolls so its fields and buttons stay reachable on short screens; a
		// ScrollView takes one child, here the content layout.
		ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams(lp(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		LinearLayout content = createLayoutForLogin("manual_login_layout");
		scrollView.addView(content);

		TextView hint = new TextView(context);
		hint.setText(string("login_quickLoginHint2"));
		hint.setTextColor(color("text_secondary"));
		content.addView(hint, margins(lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT), 0,
				0, 0, dip(10)));

		content.addView(createLoginEditText(), lp(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		content.addView(createPasswordEditText(), lp(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, 0, dip(2), 0, 0));
		content.addView(createLoginButtons(), lp(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		// The ScrollView, not the inner layout, becomes the flipper child; the inner layout is
		// still reachable by id("manual_login_layout").
		return scrollView;
	}

	private EditText createLoginEditText() {
		EditText login = new EditText(context);
		login.setId(id("email_edit"));
		// Unlike the other labels, this hint is a literal, not read through string().
		login.setHint("Login");
		login.setHintTextColor(color("emphasize_color"));
		login.setTextSize(18);
		login.setTypeface(Typeface.SANS_SERIF);
		// Text input with the email-address variation.
		login.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		return login;
	}

	private EditText createPasswordEditText() {
		EditText password = new EditText(context);
		password.setId(id("password_edit"));
		password.setHint("Password");
		password.setHintTextColor(color("emphasize_color"));
		password.setTextSize(18);
		password.setTypeface(Typeface.SANS_SERIF);
		// Base flags are plain text plus auto-complete; the characters are masked by the
		// transformation method set below, not by a password input variation.
		int etFlags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
		// The no-suggestions flag is added only when the device reports API level 5 or higher,
		// so older systems never receive it.
		if (DeviceUtils.supportsApiVersion(Build.VERSION_CODES.ECLAIR)) {
			etFlags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
		password.setInputType(etFlags);
		password.setTransformationMethod(new PasswordTransformationMethod());

		return password;
	}

	private LinearLayout createLoginButtons() {
		LinearLayout buttons = new LinearLayout(context);
		buttons.setId(id("login_buttons"));
		// 2 dip padding around the stacked buttons.
		buttons.setPadding(dip(2), dip(2), dip(2), dip(2));
		buttons.setOrientation(LinearLayout.VERTICAL);

		// A 15 dip top margin separates the first button from the password field; each button has
		// 10 dip below it, and the second adds 2 dip above.
		buttons.addView(createNormalLoginButton(), margins(lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT), 0,
				dip(15), 0, dip(10)));
		buttons.addView(createAnonymousLoginButton(), margins(lp(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT), 0,
				dip(2), 0, dip(10)));

		return buttons;
	}

	/**
	 * Both buttons share size, colors and the "green_button" background name, and differ only in
	 * id and label.
	 */
	private Button createNormalLoginButton() {
		Button normalLogin = new Button(context);
		normalLogin.setId(id("btn_login"));
		normalLogin.setText(string("login_login_button"));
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
