/*
 * Sends the given parameters as the request's form body and attaches session cookie headers each
 * time getHeaders is asked. The reply body is parsed as one JSON object. A body that cannot be
 * decoded in its declared charset, or is not a JSON object, becomes a ParseError for the error
 * listener; a success goes to the response listener.
 */
package com.zalrivel.topviewer.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zalrivel.topviewer.AppController;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Form-encoded request whose reply body is a JSON object; the session cookies go in the headers.
 */
public class ToptoonRequest extends Request<JSONObject> {

	private Map<String, String> _params;
	private Response.Listener<JSONObject> _listener;

	public ToptoonRequest(int method, String url, Map<String, String> params,
						  Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		_params = params;
		_listener = listener;
	}

	@Override
	protected Map<String, String> getParams() {
		return _params;
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		AppController.getInstance().addSessionCookies(headers);
		return headers;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header, or UTF-8 when none is given.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			// The cache entry is built from the reply's cache headers, so Volley's caching follows
			// what the server sent.
			return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		_listener.onResponse(response);
	}
}
