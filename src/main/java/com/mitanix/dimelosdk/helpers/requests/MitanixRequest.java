/*
 * Builds Volley requests that all carry the same JSON and platform headers, stored in one map per
 * request. The map is filled once at construction, with the language taken from the device's
 * default locale at that moment. Callers can add or replace entries through putHeader, and Volley
 * reads the same map back through getHeaders when it sends the request.
 */
package com.mitanix.dimelosdk.helpers.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class MitanixRequest<T> extends Request<T> {

    private HashMap<String, String> mHeader;

    @Deprecated
    public MitanixRequest(String url, Response.ErrorListener listener) {
        this(Method.DEPRECATED_GET_OR_POST, url, listener);
        init();
    }

    public MitanixRequest(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
        init();
    }

    private void init() {
        mHeader = new HashMap<>();
        setHeader();
    }

    private void setHeader() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        putHeader("Accept-Language", language.replace("_", "-"));
        putHeader("Accept", "application/json");
        putHeader("Accept-Charset", "utf-8");
        putHeader("Content-Type", "application/json");
        putHeader("X-Mitanix-Platform", "android");
        putHeader("X-Mitanix-Version", "2.5.1");
    }

    /**
     * Replaces any earlier value under the same key, so callers can override the defaults set at
     * construction.
     */
    public void putHeader(String key, String value) {
        if (mHeader == null) {
            mHeader = new HashMap<>();
        }
        mHeader.put(key, value);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (mHeader == null) {
            mHeader = new HashMap<>();
        }
        return mHeader;
    }
}
