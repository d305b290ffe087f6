package com.mitanix.dimelosdk.helpers.requests;

import com.mitanix.volley.AuthFailureError;
import com.mitanix.volley.Request;
import com.mitanix.volley.Response;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base class for JSON requests, with a fixed set of default headers set at construction.
 */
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

    /**
     * Uses only the language code of the default locale, read when the request is built.
     */
    private void setHeader() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();

        putHeader("Accept-Language", lang.replace("_", "-"));
        putHeader("Accept", "application/json");
        putHeader("Accept-Charset", "utf-8");
        putHeader("Content-Type", "application/json");
        putHeader("X-Mitanix-Platform", "android");
        putHeader("X-Mitanix-Version", "2.3.3");
    }

    /**
     * Later calls override the defaults, for example to change Content-Type.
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
