/*
 * Runs the device identify request off the calling thread and reports its outcome back to
 * registered listeners. identify stores the key and starts a worker thread whose run method builds
 * a request tree, sends it through Network, and turns the JSON reply into an IdentifyResponse,
 * falling back to OFFLINE when no reply arrives. The result is wrapped in a Bundle and posted to
 * this Handler, so listener callbacks run on the Looper thread the handler was created on, not on
 * the worker. Listeners are held through weak references, and cleared ones are pruned during
 * dispatch.
 */
package com.garbero.android.logic;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Configuration;
import com.garbero.android.common.Tree;
import com.garbero.android.common.User;
import com.garbero.android.util.Common;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Network;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentifyHandler extends Handler implements Runnable
{

    private static final String TAG = IdentifyHandler.class.getSimpleName();
    private Thread identifyThread = null;
    /**
     * Weak references let a listener be garbage-collected without being removed explicitly;
     * entries whose referent is gone are dropped the next time a result is dispatched.
     */
    private List<WeakReference<OnIdentifyFinishedListener>> identifyFinishedListeners = new ArrayList<WeakReference<OnIdentifyFinishedListener>>();

    /**
     * Written by identify before the worker starts, then read by run and buildRequest on the
     * worker thread.
     */
    private String applicationKey;
    private Context context;

    public IdentifyHandler(Context context)
    {
        if (context == null) throw new IllegalArgumentException("Context must not be null");

        this.context = context;
    }

    /**
     * The same listener may be added more than once, in which case it is notified once per entry.
     */
    public void addOnIdentifyFinishedListener(OnIdentifyFinishedListener ifl)
    {
        identifyFinishedListeners.add(new WeakReference<OnIdentifyFinishedListener>(ifl));
    }

    public boolean removeOnIdentifyFinishedListener(OnIdentifyFinishedListener ifl)
    {
        return Common.removeFromReferencesList(identifyFinishedListeners, ifl);
    }

    /**
     * Each call starts a separate worker thread; nothing here waits for or cancels an earlier one.
     */
    public void identify(String appKey)
    {
        if (appKey == null || appKey.length() == 0)
        {
            throw new IllegalArgumentException("Application key must not be null or empty");
        }
        applicationKey = appKey;
        identifyThread = new Thread(this);
        identifyThread.setName("GarberoIdentify");
        identifyThread.start();
    }

    @Override
    public void run()
    {
        LibLog.d(TAG, "Performing /identify request with key="+applicationKey);
        Tree request = buildRequest();
        JSONObject jsonResponse = sendRequest(request);
        IdentifyResponse response;
        // A null reply, which sendRequest returns after an IOException, is reported as OFFLINE
        // with no bootstrap or configuration and an empty users list.
        if (jsonResponse == null)
        {
            LibLog.w(TAG, "Did not receive response for identify request");
            response = new IdentifyResponse(IdentifyResult.OFFLINE, null, null, null);
        }
        else
        {
            response = processResponse(jsonResponse);
        }
        // response is null here when processResponse met malformed JSON, and that null is still
        // posted to listeners.
        LibLog.i(TAG, "Identify request performed; response="+(response != null ? response.toString() : "null"));
        notifyMainThread(response);
    }


    /**
     * The request body carries only the application key.
     */
    private Tree buildRequest()
    {
        Tree res = new Tree();
        res.setValue("application_key", applicationKey);
        return res;
    }

    private JSONObject sendRequest(Tree request)
    {
        JSONObject object = null;
        try
        {
            object = Network.sendRequest("device/identify", null, null, request);
        }
        catch (IOException e)
        {
            LibLog.e(TAG, "I/O error while sending identify request");
        }
        return object;
    }

    /**
     * Only status is mandatory: getString throws when it is missing, which sends control to the
     * catch and yields null. bootstrap, its nested configuration and users are optional; for
     * example {"status":"OK"} gives result OK, null bootstrap and configuration, and an empty
     * users list once the IdentifyResponse constructor replaces null.
     */
    private IdentifyResponse processResponse(JSONObject response)
    {
        IdentifyResponse identifyResponse;
        try
        {
            String status = response.getString("status");
            JSONObject jsonBootstrap = response.optJSONObject("bootstrap");
            JSONObject jsonConf;
            if (jsonBootstrap != null) {
                // configuration is read from inside bootstrap, not from the top level of the
                // reply.
                jsonConf = jsonBootstrap.optJSONObject("configuration");
            } else {
                jsonConf = null;
            }
            JSONArray jsonUsers = response.optJSONArray("users");

            IdentifyResult result = parseResponseStatus(status);
            Bootstrap bootstrap;
            if (jsonBootstrap != null) {
                bootstrap = Bootstrap.fromJSONObject(jsonBootstrap);
            } else {
                bootstrap = null;
            }
            Configuration configuration = jsonConf != null ? Configuration.fromJSONObject(jsonConf) : null;
            List<User> users = parseUsersList(jsonUsers);
            identifyResponse = new IdentifyResponse(result, bootstrap, configuration, users);
        }
        catch (JSONException e)
        {
            LibLog.e(TAG, "Malformed JSON response received from the server: " + response.toString());
            identifyResponse = null;
        }

        return identifyResponse;
    }

    /**
     * Only OK and BAD_APPLICATION map to results of their own; every other status, including
     * unknown ones, becomes OFFLINE, so this method returns only OK, WRONG_APPLICATION or OFFLINE.
     */
    private IdentifyResult parseResponseStatus(String status)
    {
        IdentifyResult result;
        if (status.equals("OK"))
        {
            LibLog.i(TAG, "Identify request succeeded (OK)");
            result = IdentifyResult.OK;
        }
        else if (status.equals("BAD_REQUEST"))
        {
            LibLog.e(TAG, "Server returned BAD_REQUEST as identify response status.");
            result = IdentifyResult.OFFLINE;
        }
        else if (status.equals("BAD_APPLICATION"))
        {
            LibLog.e(TAG, "BAD_APPLICATION status received - invalid application.");
            result = IdentifyResult.WRONG_APPLICATION;
        }
        else if (status.equals("BAD_MODE"))
        {
            LibLog.e(TAG, "BAD_MODE status received - invalid mode");
            result = IdentifyResult.OFFLINE;
        }
        else if (status.equals("BAD_LIBRARY"))
        {
            LibLog.e(TAG, "Server returned BAD_LIBRARY as identify response status");
            result = IdentifyResult.OFFLINE;
        }
        else if (status.equals("INTERNAL_ERROR"))
        {
            LibLog.e(TAG, "Server returned INTERNAL_ERROR as identify response status");
            result = IdentifyResult.OFFLINE;
        }
        else
        {
            LibLog.e(TAG, "Unknown identify response status: " + status);
            result = IdentifyResult.OFFLINE;
        }
        return result;
    }

    /**
     * Returns null when the array is absent or any entry fails to parse, so one bad entry discards
     * the whole list; an empty array gives an empty list.
     */
    private List<User> parseUsersList(JSONArray usersList)
    {
        List<User> users;
        if (usersList == null)
        {
            users = null;
        }
        else
        {
            users = new ArrayList<User>();
            if (usersList.length() != 0)
            {
                try
                {
                    for (int i = 0; i < usersList.length(); i++)
                    {
                        JSONObject jsonUser = usersList.getJSONObject(i);
                        users.add(User.fromJSONObject(jsonUser));
                    }
                }
                catch (JSONException e)
                {
                    LibLog.e(TAG,
                            "Malformed users list in response for 'identify' request");
                    users = null;
                }
            }
        }
        return users;
    }

    /**
     * Marshals the response into a Message; sendMessage queues it on this handler's Looper, where
     * handleMessage delivers it.
     */
    private void notifyMainThread(IdentifyResponse response)
    {
        Bundle b = new Bundle();
        // Bundle accepts a null value, so a failed parse travels through as a null response.
        b.putParcelable("response", response);
        Message msg = Message.obtain();
        msg.setData(b);
        sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg)
    {
        IdentifyResponse response = msg.getData().getParcelable("response");
        dispatchIdentifyFinished(response);
    }

    /**
     * An explicit Iterator is used so cleared weak references can be removed during the loop
     * without a ConcurrentModificationException.
     */
    private void dispatchIdentifyFinished(IdentifyResponse response)
    {
        Iterator<WeakReference<OnIdentifyFinishedListener>> it = identifyFinishedListeners.iterator();
        while (it.hasNext())
        {
            OnIdentifyFinishedListener ifl = it.next().get();
            if (ifl != null)
            {
                ifl.onIdentifyFinished(response);
            }
            else
            {
                it.remove();
            }
        }
    }

    /**
     * The argument may be null when the server reply was malformed.
     */
    public static interface OnIdentifyFinishedListener
    {
        public void onIdentifyFinished(IdentifyResponse response);
    }
}
