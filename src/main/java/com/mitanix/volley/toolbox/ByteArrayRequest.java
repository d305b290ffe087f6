/*
 * Completes the real Volley (com.android.volley) with the one request type the SDK code names
 * from its renamed Volley copy: a GET whose response is the raw body. Volley itself has no such
 * class.
 */
package com.mitanix.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * GET request delivering the response body bytes, such as an image. Subclasses may override
 * getHeaders() or use another method.
 */
public class ByteArrayRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> mListener;

    public ByteArrayRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, listener, errorListener);
    }

    protected ByteArrayRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
