/*
 * Shows the settings screen: About and Privacy rows that open web pages, and a switch that turns
 * push notifications on or off. The switch state is stored in private preferences under
 * "notificationsOn" as the string "true" or "false", and onResume reads it back into the switch.
 * prefs is loaded in onCreate, before the switch listener and onResume use it. onResume also
 * relabels the host's title bar, which it reaches by walking up the view tree.
 */
package com.pelvedor.prosportsframework.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.internal.view.ContextThemeWrapper;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbero.android.Log;
import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.utils.NotificationUtils;
import com.pelvedor.prosportsframework.utils.Const;

public class SettingsFragment extends Fragment {


    private SettingsBarOnClickListener onClickListener;
    private RelativeLayout aboutBar;
    private RelativeLayout policyBar;
    private boolean notificationsOn;
    private SwitchCompat switchCompat;
    SharedPreferences prefs;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getActivity().getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Theme Context
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
        // clone the inflater using the ContextThemeWrapper
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        View view = localInflater.inflate(R.layout.fragment_settings, container, false);


        // Bars display Various data settings
        aboutBar = (RelativeLayout) view.findViewById(R.id.aboutBar);
        policyBar = (RelativeLayout) view.findViewById(R.id.privacyBar);

        // OnClick listener sets up child events
        onClickListener = new SettingsBarOnClickListener();
        aboutBar.setOnClickListener(onClickListener);
        policyBar.setOnClickListener(onClickListener);


        // Switch that enables/disables push notifications
        switchCompat = (SwitchCompat) view.findViewById(R.id.label_switch);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            // The editor is created once, when the listener is built, and reused for every toggle;
            // each commit writes synchronously.
            SharedPreferences.Editor editor = prefs.edit();

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    // Both branches send the new state with the saved token; only the stored
                    // string differs.
                    NotificationUtils.setNotificationStatus(NotificationUtils.savedNotifyToken, isChecked, null);
                    // It is stored as a string, not a boolean, because onResume compares it
                    // against "true".
                    editor.putString("notificationsOn", "true").commit();

                } else {
                    NotificationUtils.setNotificationStatus(NotificationUtils.savedNotifyToken, isChecked, null);
                    editor.putString("notificationsOn", "false").commit();

                }
            }
        });

        return view;
    }

    /**
     * Inner OnClickListener Class for child Views. Opens the matching page in a new Fragment
     */
    public class SettingsBarOnClickListener implements View.OnClickListener {


        private String url;
        /**
         * One WebViewFragment instance is created with the listener and reused for every click,
         * with its arguments replaced each time.
         */
        private Fragment newFragment = new WebViewFragment();

        @Override
        public void onClick(View v) {

            // A click from a view with any other id keeps the previous url, which is null before
            // the first matching click.
            switch (v.getId()) {

                case R.id.aboutBar:
                    // The page address is the server base URL followed by the path from a string
                    // resource.
                    url = Const.SERVER_URL + getResources().getString(R.string.aboutURL);

                    break;


                case R.id.privacyBar:
                    url = Const.SERVER_URL + getResources().getString(R.string.privacyURL);
                    break;


            }

            Bundle bundle = new Bundle();
            bundle.putString("url", url);

            newFragment.setArguments(bundle);


            if (newFragment != null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // addToBackStack lets Back return to settings; the web page replaces whatever is
                // in content_container under the tag "content".
                FragmentTransaction transaction = fragmentManager.beginTransaction().addToBackStack(null)
                        .replace(R.id.content_container, newFragment, "content");

                // commitAllowingStateLoss lets the transaction run even after the activity has
                // saved its state, at the cost of it not being restored.
                transaction.commitAllowingStateLoss();
            } else {
                Log.e("MainActivity", "Error in creating fragment");
            }

        }
    }
        @Override
        public void onResume() {
            super.onResume();
            Log.v("onResume", "resume");
            // Call Set up menubar using a null value
            ((MainFragmentActivity) getActivity()).setupMenuBar(null);
            // The default " " is not "true", so the switch starts off when nothing has been saved
            // yet.
            String notificationsOn = prefs.getString( "notificationsOn", " ");
            Log.v("Status", notificationsOn);

            // Reset the top status bar
            View rootView = (View) getView().getParent().getParent().getParent().getParent();
            ImageView backArrow = ((ImageView) rootView.findViewById(R.id.left_arrow));
            Drawable myDrawable = getResources().getDrawable(R.drawable.ic_menu_white_24dp);
            backArrow.setImageDrawable(myDrawable);
            TextView barTitle = ((TextView) rootView.findViewById(R.id.bar_title));
            barTitle.setText("Settings");

            if(notificationsOn.equals("true")){

                Log.d("Notification Real Status", notificationsOn);

                 // The listener is already attached, so setChecked calls it when the state
                 // changes, which sends the status again and rewrites the preference.
                 switchCompat.setChecked(true);

            }else {
                Log.d("Notification Real Status", notificationsOn);

                switchCompat.setChecked(false);

            }

        }
}
