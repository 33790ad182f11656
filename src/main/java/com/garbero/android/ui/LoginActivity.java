/*
 * Shows a login screen that waits for the client's identify response, then offers either a list of
 * known users (quick login) or email and password fields. onCreate loads the "login" layout, reads
 * the app key and version from the launching intent, wires the controls and starts a background
 * thread that blocks on the identify request. That thread posts to a handler, which picks the
 * flipper page and drops the progress dialog. Manual, anonymous and user-tap logins all end in
 * performLoginWithData, and the LoginHandler result either finishes the activity, shows the
 * wrong-credentials dialog or leaves the screen open.
 */
package com.garbero.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garbero.android.Garbero;
import com.garbero.android.common.User;
import com.garbero.android.common.Version;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.logic.Constants;
import com.garbero.android.logic.IdentifyResponse;
import com.garbero.android.session.LoginHandler;
import com.garbero.android.session.LoginResult;
import com.garbero.android.session.Session;
import com.garbero.android.ui.resources.layout.LoginLayout;
import com.garbero.android.util.LibLog;

import java.util.List;

public class LoginActivity extends BaseActivity {
	private static final String TAG = LoginActivity.class.getSimpleName();

	public static final String EXTRA_SKIPPED = "login_skipped";
	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_PASSWORD = "pass";
	public static final String EXTRA_APP_KEY = "app_key";
	public static final String EXTRA_APP_VERSION = "app_version";
	public static final String LOGIN_RESULT_ACTION = "com.garbero.android.LOGIN_RESULT_ACTION";

	/**
	 * Ids passed to showDialog and removeDialog, mapped to builders in onCreateDialog.
	 */
	private static final int IDENTIFY_PROGRESS_DIALOG = 1;
	private static final int LOGIN_PROGRESS_DIALOG = 2;
	private static final int WRONG_CREDENTIALS_DIALOG = 3;

	private ViewFlipper flipper;
	private ListView usersList;
	private EditText etxEmail;
	private EditText etxPassword;
	private Button loginButton;
	private Button anonLoginButton;
	private TextView txvAppVersion;

	/**
	 * Written by the identify waiting thread and read by the handler; it is null until that thread
	 * assigns it.
	 */
	private IdentifyResponse identifyResponse = null;
	/**
	 * True once the identify response lists at least one user; it selects the quick login page.
	 */
	private boolean quickLogin;

	/**
	 * Builds the launch intent. NEW_TASK allows it to be started from a context that is not an
	 * activity, and BaseActivity.onPause strips that flag again when it relaunches.
	 */
	public static Intent compose(Context context, String email, String password, String appId, Version appVersion) {
		return new Intent(context, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_PASSWORD, password)
				.putExtra(EXTRA_APP_KEY, appId).putExtra(EXTRA_APP_VERSION, appVersion);
	}

	private String appKey;
	private Version appVersion;

	/**
	 * The handler is created while the activity is constructed, so handleMessage runs on that
	 * thread, where it may change views and dialogs. The message's what value is not read.
	 */
	private Handler identifyFinishedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (quickLogin) {
				setupUsersList();
				flipper.setDisplayedChild(LoginLayout.QUICK_LOGIN);
			}
			removeDialog(IDENTIFY_PROGRESS_DIALOG);
		}

		private void setupUsersList() {
			List<User> users = identifyResponse.getUsers();
			// Reached only when quickLogin is true, so the users list has at least one entry here.
			UsersListAdapter adapter = new UsersListAdapter(getResourceManager(), users.toArray(new User[] {}));
			usersList.setAdapter(adapter);
			usersList.setOnItemClickListener(usersListItemClickListener);
		}
	};

	private final AdapterView.OnItemClickListener usersListItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Items are User objects supplied by UsersListAdapter. The adapter is shut down before
			// logging in with the chosen user's email and a null password.
			User user = (User) parent.getAdapter().getItem(position);
			if (user != null) {
				((UsersListAdapter) parent.getAdapter()).shutdown();
				LoginActivity.this.performQuickLogin(user);
			}
		}
	};

	private final View.OnClickListener loginButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			LibLog.i(TAG, "Login button tapped");
			LoginActivity.this.performManualLogin();
		}
	};

	private final View.OnClickListener anonymousLoginButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			LibLog.i(TAG, "Anonymous login button tapped");
			LoginActivity.this.performAnonymousLogin();
		}
	};

	private LoginHandler.OnLoginFinishedListener loginFinishedListener = new LoginHandler.OnLoginFinishedListener() {
		public void onLoginFinished(LoginResult res) {
			// The progress dialog is removed for every result. That includes CANT_RUN, which
			// leaves the screen open with no dialog.
			removeDialog(LOGIN_PROGRESS_DIALOG);
			if (res == LoginResult.WRONG_CREDENTIALS) {
				showDialog(WRONG_CREDENTIALS_DIALOG);
			} else if (res != LoginResult.CANT_RUN) {
				// Finishes on any result other than WRONG_CREDENTIALS or CANT_RUN; the test cycle
				// step is the client's (Client.finalizeLogin).
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Must come before fetchControls, which finds each control by name in this layout.
		// BaseActivity throws if the layout cannot be found.
		setContentView("login");

		retrieveApplicationInfo();
		fetchControls();
		setupControls();
		bindEvents();
		// Runs after fetchControls because it switches the flipper, which must already be fetched.
		retrieveIdentifyResponse();

		// Restored after setupCredentials, so saved field text replaces the email and password
		// taken from the intent.
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}
	}

	private void retrieveIdentifyResponse() {
		if (identifyResponse == null) {
			startIdentifyWaitingThread();
			// The manual page stays behind the progress dialog until the handler picks the final
			// page.
			flipper.setDisplayedChild(LoginLayout.MANUAL_LOGIN);
			showDialog(IDENTIFY_PROGRESS_DIALOG);
		} else {
			flipper.setDisplayedChild(quickLogin ? LoginLayout.QUICK_LOGIN : LoginLayout.MANUAL_LOGIN);
		}
	}

	private void startIdentifyWaitingThread() {
		Thread waitForIdentifyResponse = new Thread(new Runnable() {
			public void run() {
				LibLog.v(TAG, "Waiting for identify request to complete...");
				// Blocks this worker thread, not the thread that owns the views, until the client
				// returns an identify response. quickLogin is computed here so the handler can
				// read it.
				identifyResponse = Garbero.getClient().retrieveIdentifyResponse();
				quickLogin = identifyResponse.getUsers().size() > 0;
				identifyFinishedHandler.sendEmptyMessage(42);
				LibLog.i(TAG, "Identify request completed " + (quickLogin ? "(quick login)" : "(manual login)"));
			}
		});
		waitForIdentifyResponse.setName("Garbero IdentifyWaiter");
		waitForIdentifyResponse.start();
	}

	private void retrieveApplicationInfo() {
		appKey = getIntent().getStringExtra(EXTRA_APP_KEY);
		// appVersion must be present in the intent, because setupAppVersionText calls methods on
		// it.
		appVersion = getIntent().getParcelableExtra(EXTRA_APP_VERSION);
	}

	private void fetchControls() {
		flipper = (ViewFlipper) findViewByName("layouts_flipper");
		loginButton = (Button) findViewByName("btn_login");
		anonLoginButton = (Button) findViewByName("btn_anon_login");
		usersList = (ListView) findViewByName("users_list");
		txvAppVersion = (TextView) findViewByName("app_version");
		etxEmail = (EditText) findViewByName("email_edit");
		etxPassword = (EditText) findViewByName("password_edit");
	}

	private void setupControls() {
		setupContentHeader();
		setupCredentials();
		setupAppVersionText();
	}

	private void setupContentHeader() {
		View nextButton = findViewByName("btn_next");
		nextButton.setVisibility(View.INVISIBLE);
	}

	private void setupCredentials() {
		etxEmail.setText(getIntent().getStringExtra(EXTRA_EMAIL));
		etxPassword.setText(getIntent().getStringExtra(EXTRA_PASSWORD));
	}

	private void setupAppVersionText() {
		// The version's name and number are passed as format arguments to the "login_app_version"
		// string.
		String appVersionString = getString("login_app_version", appVersion.getName(), appVersion.getNumber());
		txvAppVersion.setText(appVersionString);
	}

	private void bindEvents() {
		loginButton.setOnClickListener(loginButtonListener);
		anonLoginButton.setOnClickListener(anonymousLoginButtonListener);
	}

	private static final String STATE_EMAIL = "email";
	private static final String STATE_PASSWORD = "password";

	private void restoreInstanceState(Bundle icicle) {
		etxEmail.setText(icicle.getString(STATE_EMAIL));
		etxPassword.setText(icicle.getString(STATE_PASSWORD));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both field texts are saved so that a recreated activity shows what the user had typed.
		outState.putString(STATE_EMAIL, etxEmail.getText().toString());
		outState.putString(STATE_PASSWORD, etxPassword.getText().toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never leaves the screen directly. It starts an anonymous login and returns true, so
		// the default back handling is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			performAnonymousLogin();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void performManualLogin() {
		String email = etxEmail.getText().toString();
		String password = etxPassword.getText().toString();
		performLoginWithData(email, password);
	}

	private void performAnonymousLogin() {
		// The three login paths differ only in the email and password passed on. Anonymous and
		// quick logins both use a null password.
		performLoginWithData(Constants.ANONYMOUS_EMAIL, null);
	}

	private void performQuickLogin(User user) {
		performLoginWithData(user.getEmail(), null);
	}

	private void performLoginWithData(String email, String password) {
		// Without an active session nothing happens: no login starts and no dialog is shown.
		Session activeSession = Garbero.getClient().getActiveSession();
		if (activeSession != null) {
			LoginHandler loginHandler = new LoginHandler(this);
			loginHandler.setInteractive(true);
			loginHandler.addOnLoginFinishedListener(loginFinishedListener);
			loginHandler.login(activeSession, email, password, appKey, appVersion);

			// In anonymous mode no progress dialog is shown, so removeDialog in the listener has
			// nothing to remove.
			if (!ClientConfig.get().isInAnonymousMode()) {
				showDialog(LOGIN_PROGRESS_DIALOG);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case IDENTIFY_PROGRESS_DIALOG:
			dialog = createIdentifyProgressDialog();
			break;

		case LOGIN_PROGRESS_DIALOG:
			dialog = createLoginProgressDialog();
			break;

		case WRONG_CREDENTIALS_DIALOG:
			dialog = createWrongCredentialsDialog();
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	private Dialog createIdentifyProgressDialog() {
		return createUncancelableProgressDialog(getString("login_identifyProgress"));
	}

	private Dialog createLoginProgressDialog() {
		return createUncancelableProgressDialog(getString("login_progress"));
	}

	/**
	 * Overriding onBackPressed makes the back key do nothing on this dialog, so it closes only
	 * through removeDialog.
	 */
	private Dialog createUncancelableProgressDialog(String text) {
		ProgressDialog pd = new ProgressDialog(this) {
			@Override
			public void onBackPressed() {
				// do nothing
			}
		};
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(text);
		return pd;
	}

	private Dialog createWrongCredentialsDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(getString("login_wrong_credentials"));
		adb.setTitle(getString("login_failed"));
		// Neither back nor an outside tap closes it. Only the OK button does, by cancelling it.
		adb.setCancelable(false);
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		return adb.create();
	}
}
