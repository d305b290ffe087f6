package com.mitanix.dimelosdk.helpers.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API request with a JSON object body (UTF-8) whose response is parsed into a JSONObject. The
 * SDK headers come from MitanixRequest.
 */
public class JsonObjectMitanixRequest extends MitanixRequest<JSONObject> {

    private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=utf-8";

    private final Response.Listener<JSONObject> mListener;
    private final String mRequestBody;

    /**
     * A null jsonRequest sends no body.
     */
    public JsonObjectMitanixRequest(int method, String url, JSONObject jsonRequest,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mRequestBody = (jsonRequest == null) ? null : jsonRequest.toString();
    }

    /**
     * GET when jsonRequest is null, POST otherwise.
     */
    public JsonObjectMitanixRequest(String url, JSONObject jsonRequest,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(jsonRequest == null ? Method.GET : Method.POST, url, jsonRequest, listener, errorListener);
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        return (mRequestBody == null) ? null : mRequestBody.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * The body is read in the charset of the response's Content-Type, UTF-8 by default. A body
     * that is not a JSON object gives a ParseError.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
