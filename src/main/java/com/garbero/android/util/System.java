package com.garbero.android.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbero.android.common.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for getting information about the OS or surrounding world
 * 
 * 
 */
public final class System {
    private System() {
    }

    /**
     * Get the name of the application with given package name. If the
     * application name is not found, the package name is returned instead.
     * 
     * @param context
     *            Application context
     * @param packageName
     *            Packarge name of the application
     * @return Application name string
     */
    public static String getApplicationName(Context context, String packageName) {
        String result;
        // Null or empty package names are returned unchanged without querying the package manager.
        if ((packageName == null) || (packageName.length() == 0))
            result = packageName;
        else {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(packageName, 0);
            } catch (final PackageManager.NameNotFoundException e) {
                /* ai is left null */
            }
            // The label is a CharSequence, possibly styled, so its text is taken with toString.
            result = ((ai != null) ? pm.getApplicationLabel(ai) : packageName).toString();
        }
        return result;
    }

    /**
     * Returns the icon resource id of the given package, or 0 when the name is null, empty or not
     * installed.
     */
    public static int getApplicationIconId(Context context, String packageName) {
        int iconId = 0;
        if ((packageName != null) && (packageName.length() != 0)) {
            final PackageManager packageManager = context.getPackageManager();
            ApplicationInfo ai;
            try {
                ai = packageManager.getApplicationInfo(packageName, 0);
            } catch (final PackageManager.NameNotFoundException e) {
                return iconId;
            }
            iconId = ai.icon;
        }
        return iconId;
    }

    /**
     * Get version of the application.
     * 
     * @param context
     *            Application context
     * @return Version of an application
     */
    public static Version getApplicationVersion(Context context) {
        Version version;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // When versionName is missing, a name is built from the code, so code 12 gives "v12".
            version = new Version(pi.versionCode, (pi.versionName != null) ? pi.versionName : "v" + Integer.toString(pi.versionCode)); //$NON-NLS-1$
        } catch (PackageManager.NameNotFoundException e) {
            // Version 0 with "(Unknown)" marks a lookup failure instead of throwing.
            version = new Version(0, "(Unknown)"); //$NON-NLS-1$
        }
        return version;
    }

    /**
     * Unregisters the receiver while ignoring any exception, such as the one thrown when it was
     * never registered; null arguments still throw.
     */
    public static void unregisterReceiverSafely(Context context, final BroadcastReceiver br) {
        if (context == null)
            throw new IllegalArgumentException("Context must not be null");
        if (br == null)
            throw new IllegalArgumentException("Receiver must not be null");
        try {
            context.unregisterReceiver(br);
        } catch (Exception e) {
            /* Ignore */
        }
    }

    /**
     * Creates intent that is used to back to the application identified by its
     * package name. Null-object pattern is used instead of exceptions to avoid
     * unnecessary errors:
     * 
     * <br>
     * In case in application is not found method returns <code>null</code>
     * value.
     * 
     * @param context
     *            use to get list of running tasks and required available
     *            activities.
     * @param packageName
     *            package name of an application for which we want to return to.
     * @return intent for reutrning to an application.
     * @throws IllegalArgumentException
     *             when context or package name are null or empty.
     */
    @SuppressWarnings("deprecation")
    public static Intent createSwitchbackIntent(Context context, String packageName) {
        Intent switchBackIntent = null;
        if (context == null)
            throw new IllegalArgumentException("Context must not be null or empty");
        if ((packageName == null) || (packageName.length() == 0))
            throw new IllegalArgumentException("Package name must not be null or empty");
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the five most recent tasks are examined, so an application further back yields no
        // intent.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(5);
        if (tasks != null) {
            ComponentName cn = null;
            for (ActivityManager.RunningTaskInfo task : tasks) {
                // Matching is on the task's base activity, but the intent targets its top activity
                // so the user returns to the screen last shown.
                if (task.baseActivity.getPackageName().equals(packageName)) {
                    cn = task.topActivity;
                    break;
                }
            }
            if (cn != null) {
                switchBackIntent = new Intent();
                switchBackIntent.setComponent(cn);
                // Reorder-to-front brings the existing activity instance forward instead of
                // starting a new one.
                switchBackIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
        }
        return switchBackIntent;
    }

    /**
     * Find all views of a given class belonging to the view hierarchy starting
     * with given view as the root
     * 
     * @param view
     * @param viewClass
     * @return List of views belonging to the view hierachy as specified above
     */
    public static List<View> findViewsByClass(View view, Class<?> viewClass) {
        if (view == null)
            throw new IllegalArgumentException("View must not be null");
        if (viewClass == null)
            throw new IllegalArgumentException("View class must not be null");
        List<View> res = new ArrayList<View>();
        // A ViewGroup itself is never added, even if it matches the class; only leaf views are
        // collected.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                res.addAll(findViewsByClass(vg.getChildAt(i), viewClass));
            }
        } else {
            if (viewClass.isInstance(view))
                res.add(view);
        }
        return res;
    }

    /**
     * 
     * Method adjusts listview height correctly to its content
     * 
     * @param listView
     */
    public static void adjustListViewHeight(ListView listView) {
        final ListAdapter adapter = listView.getAdapter();
        if (adapter != null) {
            int totalHeight = 0;
            // With UNSPECIFIED mode the width value carries no constraint, so items measure at
            // their natural size.
            final int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < adapter.getCount(); i++) {
                final View listItem = adapter.getView(i, null, listView);
                if (listItem != null) {
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                }
            }

            final ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Dividers sit only between items, so 3 items of 40px with 2px dividers give 120 + 2*2
            // = 124.
            params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }
}
