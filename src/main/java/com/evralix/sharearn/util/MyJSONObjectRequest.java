/*
 * Volley calls getParams to build the form body for POST and PUT, so mParams becomes that body.
 * The response bytes are decoded with the declared charset, UTF-8 by default, and parsed on the
 * network thread. Only a successful parse reaches mListener.
 */
package com.evralix.sharearn.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.json.JSONObject;

/**
 * Volley request that sends the params form-urlencoded (Volley's default body for getParams) and
 * parses the reply as a JSON object.
 */
public class MyJSONObjectRequest extends Request<JSONObject> {

    private final Map<String, String> mParams;
    private final Response.Listener<JSONObject> mListener;

    public MyJSONObjectRequest(int method, String url, Map<String, String> params,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mParams = params;
        mListener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any failure here becomes a ParseError for the error listener, never a success. This
            // covers an unknown charset and text that is not a JSON object, such as a bare array
            // or an HTML page.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }
}
