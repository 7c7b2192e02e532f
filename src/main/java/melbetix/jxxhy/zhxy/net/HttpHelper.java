/*
 * Sends GET, form POST and JSON POST requests through one Volley RequestQueue kept in a static
 * field, which init must set before any request. Each full request method first shows a toast when
 * offline, but the request still goes ahead. For URLs under Constant.BaseUrl whose caller supplied
 * an Authorization header, it then rewrites that header to a Bearer access token and asks
 * BaseApplication.checkToken whether to proceed. When checkToken returns false, the method returns
 * at once and the ICallback finishes the work: onSuccess repeats the same call with the refreshed
 * token, and onFail and error wrap the message in a synthetic VolleyError for the caller's error
 * listener. Requests are built as MyStringRequest or MyJsonObjectRequest, so their session-expiry
 * handling applies to every response, and each uses a 60-second timeout with one retry.
 */
package melbetix.jxxhy.zhxy.net;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.socket.ICallback;
import melbetix.jxxhy.zhxy.util.Constant;
import melbetix.jxxhy.zhxy.util.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpHelper {
	/**
	 * Shared by all request methods; it is null until init runs.
	 */
	private static RequestQueue mRequestQueue;

	public static void init(Context context) {
		mRequestQueue = Volley.newRequestQueue(context);
	}

	public static RequestQueue getRequestQueue() {
		if (mRequestQueue != null) {
			return mRequestQueue;
		} else {
			// Thrown for any request made before init, including calls re-issued from the token
			// callbacks.
			throw new IllegalStateException("RequestQueue not initialized");
		}
	}

	/**
	 * The shortest variant: a GET with no params, no custom headers, no connectivity or token
	 * check, and Volley's default retry policy.
	 */
	public static void get(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		HttpHelper.getRequestQueue().add(new MyStringRequest(url, listener, errorListener));
	}

	/**
	 * 添加get请求
	 * 
	 * @param context
	 *            Context
	 * @param url
	 *            请求路径
	 * @param params
	 *            传参
	 * @param headers
	 *            添加到请求的头信息
	 * @param listener
	 *            请求认证监听
	 * @param errorListener
	 *            请求出错
	 */
	public static void get(final Context context, String url, final Map<String, String> params,
			final Map<String, String> headers, final Response.Listener<String> listener,
			final Response.ErrorListener errorListener) {
		RequestQueue requestQueue = HttpHelper.getRequestQueue();
		// get-->url
		Log.i("url-->", url + paramsToStr(params));

		// This only warns; execution continues and Volley reports the failure through
		// errorListener.
		if (!Tools.isConnected(context))
			Tools.showToast("网络未连接!", context);

		// Requests that carry refresh_token skip the token check entirely and go straight to the
		// queue.
		if (params == null || (params != null && !params.containsKey("refresh_token"))) {
			// Only URLs containing Constant.BaseUrl are token checked; other hosts skip to
			// building the request.
			if (url.indexOf(Constant.BaseUrl) >= 0) {

				final String grant_type;
				// A grant_type of "password" turns the check below off; any other value, or none
				// (read as ""), leaves it on.
				if (params != null && params.containsKey("grant_type")) {
					grant_type = params.get("grant_type");
				} else {
					grant_type = "";
				}

				// Authorization is rewritten only when the caller already put that key in headers.
				// The map is changed in place, so the caller's map ends up holding the Bearer
				// value.
				if (headers != null && headers.containsKey("Authorization") && BaseApplication.getLoginUser() != null
						&& !"password".equals(grant_type)) {
					headers.put("Authorization", "Bearer " + BaseApplication.getLoginUser().getAccess_token());

					final String originalUrl = url;
					// If checkToken returns true, the request continues below with the header set
					// above. If it returns false, nothing is queued here and the request finishes
					// through this callback.
					if (!BaseApplication.checkToken(context, new ICallback() {

						@Override
						public void onSuccess(Object object) {
							// The token is read again because checkToken may have replaced it; the
							// repeated get runs through this whole check a second time with the
							// same maps.
							headers.put("Authorization", "Bearer " + BaseApplication.getLoginUser().getAccess_token());
							HttpHelper.get(context, originalUrl, params, headers, listener, errorListener);

						}

						@Override
						public void onFail(String error) {
							// JSONObject.quote escapes the text, e.g. an error a"b gives
							// {"message":"a\"b"}. It is wrapped as a status-400 NetworkResponse so
							// the error listener can read it like a server reply.
							String errorResult = "{\"message\":" + JSONObject.quote(error) + "}";
							NetworkResponse it = new NetworkResponse(400, errorResult.getBytes(), null, false);
							final VolleyError e = new VolleyError(it);
							errorListener.onErrorResponse(e);

						}

						@Override
						public void error(int statusCode, String response) {
							// Same wrapping as onFail, but keeping the status code that the token
							// check reported.
							String errorResult = "{\"message\":" + JSONObject.quote(response) + "}";
							NetworkResponse it = new NetworkResponse(statusCode, errorResult.getBytes(), null, false);
							final VolleyError e = new VolleyError(it);
							errorListener.onErrorResponse(e);
						}

						@Override
						public void inProgress(float progress, long total, int id) {

						}
					})) {
						return;
					}

				}
			}
		}

		if (url.indexOf("?") > 0 && params != null) {
			url = url + "&" + paramsToStr(params);
		} else if (params != null) {
			url = url + "?" + paramsToStr(params);
		}

		// MyStringRequest adds UTF-8 decoding and the session-expiry check on delivery.
		StringRequest request = new MyStringRequest(Request.Method.GET, url, listener, errorListener) {
			// 添加到请求头里
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Returns the caller's own map, so entries put into it later are sent too; a null
				// map gives an empty one.
				Map<String, String> requestHeaders = headers;
				if (requestHeaders == null) {
					requestHeaders = new HashMap<String, String>();
				}
				return requestHeaders;
			}
		};
		// 设置超时监听
		DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		// 60000 ms initial timeout and one retry; Volley grows the timeout by the default backoff
		// multiplier before retrying.
		request.setRetryPolicy(defaultRetryPolicy);
		// 添加到请求队列里面进行请求
		requestQueue.add(request);
	}

	/**
	 * Joins entries as key=value in the map's iteration order, each value URL-encoded as UTF-8
	 * (a null value as "null"), e.g. {a=1, b=x y} gives "a=1&b=x+y"; null or empty gives "".
	 */
	public static String paramsToStr(Map<String, String> params) {
		StringBuilder sb = new StringBuilder("");
		if (params != null && params.size() > 0) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				sb.append(e.getKey());
				sb.append("=");
				try {
					sb.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
				} catch (UnsupportedEncodingException ex) {
					// Every Java platform must support UTF-8, so this branch is not expected to
					// run.
					throw new IllegalStateException(ex);
				}
				sb.append("&");
			}
			// Removes the "&" left after the last entry; sb is non-empty here because the map had
			// at least one entry.
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
		}

		return sb.toString();
	}

	/**
	 * Form POST with the same offline and token steps as get, but params go into the body through
	 * getParams and nothing is added to the URL.
	 */
	public static void post(Context context, String url, Map<String, String> params, Map<String, String> headers,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {

		if (!Tools.isConnected(context))
			Tools.showToast("网络未连接!", context);

		if (params == null || (params != null && !params.containsKey("refresh_token"))) {
			// Unlike get and jsonPost, URLs containing core/connect/token are excluded, so
			// requests to the token endpoint are not held back by a token check.
			if (url.indexOf(Constant.BaseUrl) >= 0 && url.indexOf("core/connect/token") < 0) {

				final String grant_type;
				if (params != null && params.containsKey("grant_type")) {
					grant_type = params.get("grant_type");
				} else {
					grant_type = "";
				}

				if (headers != null && headers.containsKey("Authorization") && BaseApplication.getLoginUser() != null
						&& !"password".equals(grant_type)) {
					headers.put("Authorization", "Bearer " + BaseApplication.getLoginUser().getAccess_token());
					if (!BaseApplication.checkToken(context, new ICallback() {

						@Override
						public void onSuccess(Object object) {
							headers.put("Authorization", "Bearer " + BaseApplication.getLoginUser().getAccess_token());
							// Re-issues the same POST with the refreshed header, using the
							// original url, params and listeners.
							HttpHelper.post(context, url, params, headers, listener, errorListener);

						}

						@Override
						public void onFail(String error) {
							String errorResult = "{\"message\":" + JSONObject.quote(error) + "}";
							NetworkResponse it = new NetworkResponse(400, errorResult.getBytes(), null, false);
							final VolleyError e = new VolleyError(it);
							errorListener.onErrorResponse(e);
						}

						@Override
						public void error(int statusCode, String response) {
							String errorResult = "{\"message\":" + JSONObject.quote(response) + "}";
							NetworkResponse it = new NetworkResponse(statusCode, errorResult.getBytes(), null, false);
							final VolleyError e = new VolleyError(it);
							errorListener.onErrorResponse(e);
						}

						@Override
						public void inProgress(float progress, long total, int id) {

						}
					})) {
						return;
					}
				}
			}
		}

		// The queue is fetched only after the token check, so a deferred call reaches it only when
		// re-issued.
		RequestQueue requestQueue = HttpHelper.getRequestQueue();
		// post-->url
		Log.i("url-->", url);
		StringRequest request = new MyStringRequest(Request.Method.POST, url, listener, errorListener) {

			// 添加到请求体里
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley form-encodes this map into the body with getParamsEncoding; a null params
				// gives an empty body.
				Map<String, String> p = params;
				if (p == null) {
					p = new HashMap<String, String>();
				}
				return p;
			}

			@Override
			public String getBodyContentType() {

				// A Content-Type entry in headers, matched case-sensitively, replaces the default
				// form type.
				if (headers != null) {
					for (Map.Entry<String, String> entry : headers.entrySet()) {
						if ("Content-Type".equals(entry.getKey())) {
							return entry.getValue();
						}
					}
				}
				return "application/x-www-form-urlencoded; charset=" + "UTF-8";
			}

			// 添加到请求头里
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {

				// A new map is built on each call so Content-Type can be left out, since it is
				// supplied through getBodyContentType. Every other entry, including the rewritten
				// Authorization, is copied.
				Map<String, String> mHeaders = new HashMap<String, String>();

				if (headers != null) {
					for (Map.Entry<String, String> entry : headers.entrySet()) {
						if (!"Content-Type".equals(entry.getKey())) {
							mHeaders.put(entry.getKey(), entry.getValue());
						}
					}
				}

				return mHeaders;
			}

		};
		// 设置超时监听
		DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(defaultRetryPolicy);
		// 添加到请求队列里面进行请求
		requestQueue.add(request);
	}

	/**
	 * Same offline and token steps as get and post; like get, it applies the check to
	 * core/connect/token URLs too.
	 */
	public static void jsonPost(Context context, String url, Map<String, String> params, Map<String, String> headers,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {

		if (!Tools.isConnected(context))
			Tools.showToast("网络未连接!", context);

		if (params == null || (params != null && !params.containsKey("refresh_token"))) {
			if (url.indexOf(Constant.BaseUrl) >= 0) {

				final String grant_type;
				if (params != null && params.containsKey("grant_type")) {
					grant_type = params.get("grant_type");
				} else {
					grant_type = "";
				}

				if (headers != null && headers.containsKey("Authorization") && BaseApplication.getLoginUser() != null
						&& !"password".equals(grant_type)) {
					headers.put("Authorization", "Bearer " + BaseApplication.getLoginUser().getAccess_token());
					if (!BaseApplication.checkToken(context, new ICallback() {

						@Override
						public void onSuccess(Object object) {
							headers.put("Authorization", "Bearer " + BaseApplication.getLoginUser().getAccess_token());
							HttpHelper.jsonPost(context, url, params, headers, listener, errorListener);

						}

						@Override
						public void onFail(String error) {
							String errorResult = "{\"message\":" + JSONObject.quote(error) + "}";
							NetworkResponse it = new NetworkResponse(400, errorResult.getBytes(), null, false);
							final VolleyError e = new VolleyError(it);
							errorListener.onErrorResponse(e);
						}

						@Override
						public void error(int statusCode, String response) {
							String errorResult = "{\"message\":" + JSONObject.quote(response) + "}";
							NetworkResponse it = new NetworkResponse(statusCode, errorResult.getBytes(), null, false);
							final VolleyError e = new VolleyError(it);
							errorListener.onErrorResponse(e);
						}

						@Override
						public void inProgress(float progress, long total, int id) {

						}
					})) {
						return;
					}

				}
			}
		}

		RequestQueue requestQueue = HttpHelper.getRequestQueue();
		// POST-->url
		Log.i("urlJSONPOST-->", url);

		// params become a flat JSON object with string values, e.g. {a=1, b=x} gives
		// {"a":"1","b":"x"}; a null params sends no body.
		String requestBody = params != null ? new JSONObject(params).toString() : null;

		JsonRequest<JSONObject> jsonRequest = new MyJsonObjectRequest(Request.Method.POST, url, requestBody,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						// The parsed JSONObject is turned back into text so callers use the same
						// String listener as with get and post.
						listener.onResponse(jsonObject.toString());
					}
				}, errorListener) {

			@Override
			public String getBodyContentType() {

				if (headers != null) {
					for (Map.Entry<String, String> entry : headers.entrySet()) {
						if ("Content-Type".equals(entry.getKey())) {
							// A Content-Type entry in headers wins over the JSON default, as it
							// does in post.
							return entry.getValue();
						}
					}
				}
				// Replaces MyJsonObjectRequest's form content type, so the JSON body is labelled
				// as JSON unless headers say otherwise.
				return "application/json; charset=" + "UTF-8";
			}

			// 添加到请求体里
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> p = params;
				if (p == null) {
					p = new HashMap<String, String>();
				}
				return p;
			}

			// 添加到请求头里
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {

				// Copied the same way as in post: every header except Content-Type.
				Map<String, String> mHeaders = new HashMap<String, String>();

				if (headers != null) {
					for (Map.Entry<String, String> entry : headers.entrySet()) {
						if (!"Content-Type".equals(entry.getKey())) {
							mHeaders.put(entry.getKey(), entry.getValue());
						}
					}
				}

				return mHeaders;
			}

		};
		// 设置超时监听
		DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

		// Same timeout and retry as get and post.
		jsonRequest.setRetryPolicy(defaultRetryPolicy);
		// 添加到请求队列里面进行请求
		requestQueue.add(jsonRequest);
	}

}
