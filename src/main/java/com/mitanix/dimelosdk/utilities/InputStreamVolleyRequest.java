package com.mitanix.dimelosdk.utilities;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.mitanix.volley.toolbox.ByteArrayRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a file and delivers its raw bytes. It sends none of the SDK headers.
 */
public class InputStreamVolleyRequest extends ByteArrayRequest {

    private final HashMap<String, String> mParams;

    /**
     * params, when not null, are sent as the form body of a POST or PUT.
     */
    public InputStreamVolleyRequest(int method, String url, Response.Listener<byte[]> listener,
                                    Response.ErrorListener errorListener, HashMap<String, String> params) {
        super(method, url, listener, errorListener);
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }
}
