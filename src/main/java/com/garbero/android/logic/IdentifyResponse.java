/*
 * Carries the outcome of an identify request, an optional bootstrap and configuration, and a users
 * list, and can be passed through a Bundle as a Parcelable. The constructor and readFromParcel
 * both leave users non-null, which toString relies on when it prints the count.
 */
package com.garbero.android.logic;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Configuration;
import com.garbero.android.common.User;

import java.util.ArrayList;
import java.util.List;

public class IdentifyResponse implements Parcelable
{

    public static final String TAG = IdentifyResponse.class.getSimpleName();
    public static final Parcelable.Creator<IdentifyResponse> CREATOR = new Parcelable.Creator<IdentifyResponse>()
    {
        @Override
        public IdentifyResponse[] newArray(int size)
        {
            return new IdentifyResponse[size];
        }

        @Override
        public IdentifyResponse createFromParcel(Parcel source)
        {
            return new IdentifyResponse(source);
        }
    };
    private IdentifyResult result;
    private Bootstrap bootstrap;
    private Configuration configuration;
    private List<User> users;

    public IdentifyResult getResult()
    {
        return result;
    }

    public Bootstrap getBootstrap()
    {
        return bootstrap;
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    public List<User> getUsers()
    {
        return users;
    }

    public IdentifyResponse(IdentifyResult identifyResult, Bootstrap bootstrap, Configuration conf, List<User> users)
    {
        this.result = identifyResult;
        this.bootstrap = bootstrap;
        this.configuration = conf;
        // A null list becomes an empty one, so getUsers does not return null.
        this.users = users == null ? new ArrayList<User>() : users;
    }

    public IdentifyResponse(Parcel src)
    {
        readFromParcel(src);
    }

    @Override
    public String toString()
    {
        return ("<" + result.toString() + ", " + users.size() + " users>");
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Field order here must match readFromParcel exactly, since a Parcel is read back
        // sequentially. The enum travels as its name and is restored with valueOf.
        dest.writeString(result.toString());
        dest.writeParcelable(bootstrap, flags);
        dest.writeParcelable(configuration, flags);
        dest.writeList(users);
    }

    public final void readFromParcel(Parcel src)
    {
        result = IdentifyResult.valueOf(src.readString());
        // A null class loader makes Parcel fall back to its default loader for the Bootstrap and
        // Configuration classes.
        bootstrap = src.readParcelable(null);
        configuration = src.readParcelable(null);
        // readList appends into the supplied list, so a fresh list is created first.
        users = new ArrayList<User>();
        src.readList(users, null);
    }

}
