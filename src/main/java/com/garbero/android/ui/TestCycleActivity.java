/*
 * Lets the user pick a test cycle for the active session, reusing the login screen's controls in
 * the "test_cycles" layout. When the session has cycles, a list of them is shown; otherwise a text
 * field takes a cycle id. Any choice is stored with setTestCycle on the session storage, then
 * persisted by passing the storage's own session info to updateSessionInfo, and the activity
 * finishes. Pressing back stores a cycle with id -1 in the same way.
 */
package com.garbero.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.garbero.android.Garbero;
import com.garbero.android.common.Version;
import com.garbero.android.session.TestCycle;
import com.garbero.android.ui.resources.layout.TestCyclesLayout;
import com.garbero.android.util.LibLog;

public class TestCycleActivity extends BaseActivity {
	private static final String TAG = TestCycleActivity.class.getSimpleName();

	/**
	 * Extra keys share the LoginActivity values, so intents built for either class use the same
	 * names.
	 */
	public static final String EXTRA_SKIPPED = "login_skipped";
	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_PASSWORD = "pass";
	public static final String EXTRA_APP_KEY = "app_key";
	public static final String EXTRA_APP_VERSION = "app_version";
	public static final String EXTRA_TEST_CYCLES = "test_cycles";
	public static final String LOGIN_RESULT_ACTION = "com.garbero.android.LOGIN_RESULT_ACTION";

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
	 * True when the active session has a non-null, non-empty cycle array. It picks between the
	 * list page and the id field page.
	 */
	private boolean quickLogin;

	/**
	 * Carries the same extras as the login screen. The email extra ends up in the cycle id field
	 * through setupCredentials.
	 */
	public static Intent compose(Context context, String email, String password, String appId, Version appVersion) {
		return new Intent(context, TestCycleActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_PASSWORD, password)
				.putExtra(EXTRA_APP_KEY, appId).putExtra(EXTRA_APP_VERSION, appVersion);
	}

	private String appKey;
	private Version appVersion;

	private final AdapterView.OnItemClickListener usersListItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TestCycle cycle = (TestCycle) parent.getAdapter().getItem(position);
			if (cycle != null) {
				// The selection is persisted by handing the storage's current session info back to
				// updateSessionInfo after setTestCycle.
				Garbero.getClient().getActiveSession().getStorage().setTestCycle(cycle);
				Garbero.getClient().getActiveSession().getStorage()
						.updateSessionInfo(Garbero.getClient().getActiveSession().getStorage().getSessionInfo());
				finish();
			}
		}
	};

	private final View.OnClickListener loginButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			LibLog.i(TAG, "Select button tapped");
			try {
				int cycleId;
				// The id field is the login screen's email field. For example, "12" gives
				// TestCycle(12, ""), while empty or non-numeric text throws NumberFormatException.
				// The catch then shows the toast instead of finishing, and it takes any exception,
				// including one from the session calls.
				cycleId = Integer.parseInt(etxEmail.getText().toString());
				Garbero.getClient().getActiveSession().getStorage().setTestCycle(new TestCycle(cycleId, ""));
				Garbero.getClient().getActiveSession().getStorage()
						.updateSessionInfo(Garbero.getClient().getActiveSession().getStorage().getSessionInfo());
				finish();
			} catch (Exception e) {
				Toast.makeText(TestCycleActivity.this, "please select test cycle", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView("test_cycles");
		// The active session must exist here, because getActiveSession() is used without a null
		// check.
		quickLogin = Garbero.getClient().getActiveSession().getCycles() != null
				&& Garbero.getClient().getActiveSession().getCycles().length != 0;

		retrieveApplicationInfo();
		fetchControls();
		setupControls();
		bindEvents();
		retrieveIdentifyResponse();

		// The list gets an adapter and click listener only in quick mode; in manual mode it stays
		// empty on the hidden page.
		if (quickLogin) {
			TestCycleListAdapter adapter = new TestCycleListAdapter(getResourceManager(), Garbero.getClient()
					.getActiveSession().getCycles());
			usersList.setAdapter(adapter);
			usersList.setOnItemClickListener(usersListItemClickListener);
		}
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}
	}

	private void retrieveIdentifyResponse() {
		// Only picks the flipper page; no identify request is made here.
		flipper.setDisplayedChild(quickLogin ? TestCyclesLayout.QUICK_LOGIN : TestCyclesLayout.MANUAL_LOGIN);
	}

	private void retrieveApplicationInfo() {
		appKey = getIntent().getStringExtra(EXTRA_APP_KEY);
		appVersion = getIntent().getParcelableExtra(EXTRA_APP_VERSION);
	}

	private void fetchControls() {
		flipper = (ViewFlipper) findViewByName("layouts_flipper");
		loginButton = (Button) findViewByName("btn_login");
		// The login button is relabelled and the anonymous button and password field are hidden,
		// so the manual page shows only the id field and Select.
		loginButton.setText("Select");
		anonLoginButton = (Button) findViewByName("btn_anon_login");
		anonLoginButton.setVisibility(View.GONE);
		usersList = (ListView) findViewByName("users_list");
		txvAppVersion = (TextView) findViewByName("app_version");
		etxEmail = (EditText) findViewByName("email_edit");
		etxPassword = (EditText) findViewByName("password_edit");
		etxPassword.setVisibility(View.GONE);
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
		String appVersionString = getString("login_app_version", appVersion.getName(), appVersion.getNumber());
		txvAppVersion.setText(appVersionString);
	}

	private void bindEvents() {
		// Only the select button gets a listener, because the anonymous button is hidden.
		loginButton.setOnClickListener(loginButtonListener);
	}

	private static final String STATE_EMAIL = "email";
	private static final String STATE_PASSWORD = "password";

	private void restoreInstanceState(Bundle icicle) {
		etxEmail.setText(icicle.getString(STATE_EMAIL));
		etxPassword.setText(icicle.getString(STATE_PASSWORD));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The hidden password field is still saved and restored along with the id text.
		super.onSaveInstanceState(outState);
		outState.putString(STATE_EMAIL, etxEmail.getText().toString());
		outState.putString(STATE_PASSWORD, etxPassword.getText().toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back stores TestCycle(-1, "") and persists it first, then passes the key to the
			// default handling.
			Garbero.getClient().getActiveSession().getStorage().setTestCycle(new TestCycle(-1, ""));
			Garbero.getClient().getActiveSession().getStorage()
					.updateSessionInfo(Garbero.getClient().getActiveSession().getStorage().getSessionInfo());
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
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
