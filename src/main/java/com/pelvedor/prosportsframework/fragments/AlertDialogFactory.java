/*
 * Builds one of several fixed alert dialogs on a single inflated layout that has a message text
 * and two buttons, choosing which one from the tag it was shown under. onCreateView loads the
 * message from a string resource and wires each button through setButton to a click action. Those
 * actions start a purchase, open a store page or the Wi-Fi settings, or request an uninstall, and
 * most also dismiss. The instance is retained across configuration changes, and onDestroyView
 * keeps the rebuilt dialog from being dropped. IllegalStateException thrown while dismissing is
 * ignored.
 */
package com.pelvedor.prosportsframework.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelvedor.inappbilling.BillingConst;
import com.pelvedor.inappbilling.BillingManager;
import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.utils.Const;
import com.pelvedor.prosportsframework.utils.Utils;

public class AlertDialogFactory extends DialogFragment {

	public static AlertDialogFactory newInstance() {
		AlertDialogFactory frag = new AlertDialogFactory();
		return frag;
	}

	/**
	 * Attaches args as the fragment's arguments, which must be set before the fragment is attached
	 * to an activity.
	 */
	public static AlertDialogFactory newInstance(Bundle args) {
		AlertDialogFactory frag = new AlertDialogFactory();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps this fragment instance alive through configuration changes such as rotation, so
		// only the view and dialog are recreated; the check in onDestroyView relies on this flag.
		setRetainInstance(true);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.NoPoint_Dialog);
	}

	@Override
	public void onDestroyView() {
		// The retained fragment outlives its view; without its dismiss message the dialog torn down
		// with the view on rotation does not remove the fragment, so onCreateView rebuilds it.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stays null when there is no tag, so the dialog then gets no content view. Any unmatched
		// tag returns the inflated layout with no message or buttons set here.
		View rootView = null;
		String tag = this.getTag();
		// The dialog content is chosen by the fragment tag
		if (tag != null) {
			
			rootView = inflater.inflate(R.layout.alert_dlg, container, false);
			if (tag.equals("billing_dialog")) {
				final String message = getResources().getString(R.string.msg_subscription);
				setMessage(rootView, message);
				
				setPositiveButton(rootView, "Ok", new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Starts the purchase of the upgrade product from the hosting activity and
						// leaves the dialog open.
						BillingManager.purchase(getActivity(), Const.PRODUCT_ID_UPGRADE_ALL_DEVICES, null);
					}
				});
	
				setNegativeButton(rootView, "Cancel", new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}
			else if (tag.equals("app_redirect_dialog")) {
				String appName = Utils.getAppName(getActivity());
				String message = getResources().getString(R.string.msg_app_redirect).replace("#APP_NAME#", appName);
				
				// Only these two license types fill #MARKET#; for any other the placeholder stays
				// in the text. For example, a template "Get #APP_NAME# on #MARKET#" with app name
				// X and the first license type becomes "Get X on Google Play Store".
				if (BillingConst.LICENSE_TYPE == BillingConst.LicenseType.GOOGLE_PLAY) {
					message = message.replace("#MARKET#", "Google Play Store");
				}
				else if (BillingConst.LICENSE_TYPE == BillingConst.LicenseType.AMAZON_APPSTORE) {
					message = message.replace("#MARKET#", "Amazon Appstore");
				}
				
				setMessage(rootView, message);
				
				setPositiveButton(rootView, "Download Now", new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(Const.URL_APP_REDIRECT));
						startActivity(intent);
						
						dismiss();
					}
				});

				setNegativeButton(rootView, "Cancel", new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}
			else if (tag.equals("upgrade_purchased_dialog")) {
				String appName = Utils.getAppName(getActivity());
				String message = getResources().getString(R.string.msg_app_upgrade).replace("#APP_NAME#", appName);
				
				setMessage(rootView, message);
				
				setPositiveButton(rootView, "Ok", new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
				
				// Runs each time this view is built, including rebuilds after rotation, and sets
				// show_upgrade_msg to false in the private prefs.dat file; commit writes
				// synchronously on the UI thread.
				SharedPreferences prefs = getActivity().getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
				prefsPrivateEditor.putBoolean("show_upgrade_msg", false);
				prefsPrivateEditor.commit();
			}
			else if (tag.equals("app_uninstall_dialog")) {
				String message = getResources().getString(R.string.msg_app_uninstall);
				
				setMessage(rootView, message);
				
				setPositiveButton(rootView, "Yes", new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Targets the package named after this one with a "tablet" suffix
						Uri packageUri = Uri.parse("package:" + getActivity().getPackageName() + "tablet");
						Intent uninstallIntent = new Intent("android.intent.action.DELETE", packageUri);
						startActivity(uninstallIntent);
						
						dismiss();
					}
				});
				
				setNegativeButton(rootView, "No", new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}
			else if (tag.equals("install_google_plus")) {
				String message = getResources().getString(R.string.msg_install_google_plus);
				
				setMessage(rootView, message);
				
				setPositiveButton(rootView, "Yes", new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent installIntent = new Intent(Intent.ACTION_VIEW);
						installIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.plus"));
						startActivity(installIntent);
						
						dismiss();
					}
				});
				
				setNegativeButton(rootView, "No", new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}
			else if (tag.equals("connection_dialog")) {
				String message = getResources().getString(R.string.msg_warning_connection);
				
				setMessage(rootView, message);
				
				setPositiveButton(rootView, "Yes", new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the system Wi-Fi settings screen; startActivity throws
						// ActivityNotFoundException if no activity handles this action.
						startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
						
						dismiss();
					}
				});
				
				setNegativeButton(rootView, "No", new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}
		}
		return rootView;
	}

	/**
	 * Assumes the inflated layout contains alert_text; a missing id gives a NullPointerException
	 * on setText.
	 */
	void setMessage(View rootView, String message) {
		TextView messageText = (TextView)rootView.findViewById(R.id.alert_text);
		messageText.setText(message);
	}
	
	void setPositiveButton(View rootView, String label, OnClickListener listener) {
		setButton(true, rootView, label, listener);
	}
	
	void setNegativeButton(View rootView, String label, OnClickListener listener) {
		setButton(false, rootView, label, listener);
	}
	
	/**
	 * Positive maps to yes_button and negative to no_button. A dialog that sets only one of them,
	 * as the upgrade dialog does, leaves the other with its layout label and no listener from this
	 * class.
	 */
	void setButton(boolean isPositive, View rootView, String label, OnClickListener listener) {
		Button button = null;
		
		if (isPositive) { button = (Button)rootView.findViewById(R.id.yes_button); }
		else { button = (Button)rootView.findViewById(R.id.no_button); }
		
		button.setText(label);
		button.setOnClickListener(listener);
	}
	
	@Override
	public void dismiss() {
		try {
			// DialogFragment.dismiss commits a fragment transaction, which throws
			// IllegalStateException once the activity has saved its state; the exception is
			// ignored and the call simply returns.
			super.dismiss();
		}
		catch (IllegalStateException exc) {
		}
	}
}
