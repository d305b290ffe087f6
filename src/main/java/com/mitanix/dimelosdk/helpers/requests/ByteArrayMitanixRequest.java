package com.mitanix.dimelosdk.helpers.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * API request, with the SDK headers of MitanixRequest, that delivers the raw response body.
 */
public class ByteArrayMitanixRequest extends MitanixRequest<byte[]> {

    private final Response.Listener<byte[]> mListener;

    public ByteArrayMitanixRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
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
