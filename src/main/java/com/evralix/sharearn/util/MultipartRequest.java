/*
 * One MultipartEntity is created with each request, and both the body and the content type come
 * from it. Volley reads getBodyContentType and getBody when it sends, so the parts present at that
 * moment are what goes out. The reply bytes become text on the network thread and reach the
 * listener on delivery.
 */
package com.evralix.sharearn.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * POST of a multipart/form-data body; the caller fills getMultiPartEntity() before queueing. The
 * reply is delivered as text.
 */
public class MultipartRequest extends Request<String> {

    private final MultipartEntity mEntity = new MultipartEntity();
    private final Response.Listener<String> mListener;

    public MultipartRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        mListener = listener;
    }

    public MultipartEntity getMultiPartEntity() {
        return mEntity;
    }

    @Override
    public String getBodyContentType() {
        return mEntity.getContentType();
    }

    @Override
    public byte[] getBody() {
        return mEntity.getBody();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // parseCharset gives the charset parameter of the reply's Content-Type header, or
            // UTF-8 when the header names none.
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.success(new String(response.data), HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }
}
