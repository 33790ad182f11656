/*
 * Describes what an application version may do and whether an update exists. It is built from a
 * server JSON object or from a Parcel. Permissions are a two-bit mask, and allowsRunning and
 * allowsLogging test the run bit and the log bit separately. The update details (version, link,
 * changelog) count only when the update flag is set: the getters return null otherwise, and
 * parceling writes and reads them only in that case.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbero.android.util.LibLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bootstrap data about a particular application version.
 */
public class Bootstrap implements Parcelable {
    private static final String TAG = Bootstrap.class.getSimpleName();

    /**
     * Permission levels and the flag bits they are made of.
     */
    public static final int FULL = Integer.parseInt("11", 2);
    public static final int DONT_LOG = Integer.parseInt("01", 2);
    public static final int NONE = Integer.parseInt("00", 2);

    public static final int FLAG_RUN = Integer.parseInt("01", 2);
    public static final int FLAG_LOG = Integer.parseInt("10", 2);

    /**
     * Bit mask tested against FLAG_RUN and FLAG_LOG; any other bits are ignored by those checks.
     */
    private int permissions;

    /**
     * Contains data about defined update.
     */
    private boolean update;
    /**
     * Set only by the constructors that also set update to true; null otherwise.
     */
    private Version currentVersion;
    private String updateLink;
    private String changelog;

    /*******************************
     * Fundamental methods *
     *******************************/

    public Bootstrap() {
        this.permissions = NONE;
        this.update = false;
        this.currentVersion = null;
        this.updateLink = null;
        this.changelog = null;
    }

    public Bootstrap(int permissions) {
        this.permissions = permissions;
        this.update = false;
        this.currentVersion = null;
        this.updateLink = null;
        this.changelog = null;
    }

    public Bootstrap(int permissions, Version currentVersion, String updateLink, String changeLog) {
        this.permissions = permissions;
        this.update = true;
        this.currentVersion = currentVersion;
        this.updateLink = updateLink;
        this.changelog = changeLog;
    }

    /*******************************
     * Parcelable **
     *******************************/

    public Bootstrap(Parcel src) {
        readFromParcel(src);
    }

    public int getPermissions() {
        return permissions;
    }

    public boolean allowsRunning() {
        return (permissions & FLAG_RUN) != 0;
    }

    public boolean allowsLogging() {
        return (permissions & FLAG_LOG) != 0;
    }

    public boolean hasUpdate() {
        return update;
    }

    public Version getCurrentVersion() {
        // Each update getter returns null when there is no update, whatever the stored field
        // holds.
        return hasUpdate() ? currentVersion : null;
    }

    public String getUpdateLink() {
        return hasUpdate() ? updateLink : null;
    }

    public String getChangeLog() {
        return hasUpdate() ? changelog : null;
    }

    /*******************************
     * Auxiliary methods **
     *******************************/

    public static Bootstrap fromJSONObject(JSONObject jsonBootstrap) {
        Bootstrap bootstrap = null;
        try {
            // Permissions
            String jsonPerms = jsonBootstrap.getString("permissions");
            int perms = NONE;
            if (jsonPerms.equals("FULL")) {
                perms = FULL;
            } else if (jsonPerms.equals("DONT_LOG")) {
                perms = DONT_LOG;
            } else {
                perms = NONE;
            }
            LibLog.v(TAG, "Permissions: " + Boolean.toString((perms & FLAG_LOG) != 0) + ", "
                    + Boolean.toString((perms & FLAG_RUN) != 0));

            // With an update object, current_version and its number are required. The version name
            // defaults to an empty string, and link and changelog default to null. A missing
            // required key or a wrong type lands in the catch and gives a null result.
            if (jsonBootstrap.has("update")) {
                // Update info.
                LibLog.v(TAG, "Update record found in bootstrap");
                JSONObject jsonUpdate = jsonBootstrap.getJSONObject("update");

                JSONObject jsonVersion = jsonUpdate.getJSONObject("current_version");
                Version currVersion = new Version(jsonVersion.getInt("number"), jsonVersion.optString("name"));
                String updateLink = jsonUpdate.optString("link", null);
                String changelog = jsonUpdate.optString("changelog", null);
                LibLog.v(TAG, "Update version=" + currVersion.getName() + " from " + updateLink);
                bootstrap = new Bootstrap(perms, currVersion, updateLink, changelog);
            } else {
                bootstrap = new Bootstrap(perms);
            }
        } catch (JSONException ex) {
            bootstrap = null;
        }
        return bootstrap;
    }

    /**
     * Marks an update that has only a version; link and changelog stay null.
     */
    public Bootstrap(int permissions, Version currentVersion) {
        this(permissions, currentVersion, null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(permissions);
        // The flag is written boxed with writeValue so readFromParcel can read it back with
        // readValue; the update fields follow only when it is true.
        dest.writeValue(update);
        if (update) {
            dest.writeValue(currentVersion);
            dest.writeString(updateLink);
            dest.writeString(changelog);
        }
    }

    public final void readFromParcel(Parcel src) {
        permissions = src.readInt();
        // Must mirror writeToParcel's order exactly. When update is false nothing more was
        // written, so the update fields keep their default null.
        update = (Boolean) src.readValue(null);
        if (update) {
            currentVersion = (Version) src.readValue(null);
            updateLink = src.readString();
            changelog = src.readString();
        }
    }

    public static final Parcelable.Creator<Bootstrap> CREATOR = new Parcelable.Creator<Bootstrap>() {

        @Override
        public Bootstrap[] newArray(int size) {
            return new Bootstrap[size];
        }

        @Override
        public Bootstrap createFromParcel(Parcel source) {
            return new Bootstrap(source);
        }
    };

}
