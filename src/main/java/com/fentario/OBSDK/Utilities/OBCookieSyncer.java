package com.fentario.OBSDK.Utilities;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * Copies the cookies the SDK's client got into the WebView cookie store, so pages opened from a
 * recommendation carry them.
 */
public class OBCookieSyncer {

    private final CookieStore cookieStore;

    public OBCookieSyncer(Context context, CookieStore cookieStore) {
        this.cookieStore = cookieStore;
        // CookieSyncManager must be created before syncCookies calls its getInstance(), which
        // throws otherwise.
        CookieSyncManager.createInstance(context);
    }

    public void syncCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        for (Cookie cookie : cookieStore.getCookies()) {
            cookieManager.setCookie("http://" + cookie.getDomain() + cookie.getPath(), cookie.getName() + "=" + cookie.getValue());
        }
        // sync() writes the changes out now instead of waiting for its timer.
        CookieSyncManager.getInstance().sync();
    }
}
