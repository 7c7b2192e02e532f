/*
 * Wraps specific server calls and plain pass-throughs onto HttpHelper's request queue. The
 * endpoint methods build a URL from a Constant base plus the adminid and token read from
 * BaseApplication at call time. They send it through HttpHelper and report only successful
 * responses to the ICallback. Their error listeners are empty, so the callback is not called when
 * a request fails. getZHXYInfo also checks the response body and caches it in SPUtils, while
 * requestPost, requestJsonPost and requestGet forward their arguments unchanged, so HttpHelper's
 * token and header rules apply to them as well.
 */
package melbetix.jxxhy.zhxy.net;

import android.content.Context;
import android.os.Build;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.blankj.utilcode.util.SPUtils;

import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.socket.ICallback;
import melbetix.jxxhy.zhxy.util.Constant;
import melbetix.jxxhy.zhxy.util.LogUtils;
import melbetix.jxxhy.zhxy.util.Tools;

import java.util.Map;

import org.json.JSONObject;

public class ApiHelper {

	/**
	 * 删除好友聊天记录
	 * 
	 * @param context
	 * @param params
	 * @param callBack
	 */
	public static void deleteFriendsHistory(final Context context, Map<String, String> params,
			final ICallback<String> callBack) {

		// The identifiers are joined into the URL without URL encoding; params travel in the POST
		// body, not the query string.
		String url = Constant.getPostDeleteFriend() + "&adminid=" + BaseApplication.getIMId() + "&token="
				+ BaseApplication.getToken();

		HttpHelper.post(context, url, params, null, new Response.Listener<String>() {

			@Override
			public void onResponse(String result) {

				// The raw response text is passed on without looking at its code, so a server-side
				// failure still reaches onSuccess.
				callBack.onSuccess(result);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {

			}
		});
	}

	/**
	 * 设置聊天消息已读
	 * 
	 * @param context
	 * @param params
	 * @param callBack
	 */
	public static void setChatInfoRead(final Context context, Map<String, String> params, final ICallback callBack) {

		// Same URL shape as deleteFriendsHistory, built on a different Constant base.
		String url = Constant.getPostDeleteHistory() + "&adminid=" + BaseApplication.getIMId() + "&token="
				+ BaseApplication.getToken();

		HttpHelper.post(context, url, params, null, new Response.Listener<String>() {

			@Override
			public void onResponse(String result) {
				callBack.onSuccess(result);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {

			}
		});
	}

	/**
	 * 获取智慧校园信息
	 * 
	 * @param context
	 * @param callBack
	 */
	public static void getZHXYInfo(final Context context, final ICallback callBack) {
		String url = Constant.IMG_SERVER_URL + "api.php?m=indexreim&a=appinit&adminid=" + BaseApplication.getIMId()
				+ "&cfrom=mweb&token=" + BaseApplication.getToken();

		// No params and no headers, so HttpHelper adds no query string and sends an empty header
		// map.
		HttpHelper.get(context, url, null, null, new Response.Listener<String>() {

			@Override
			public void onResponse(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// getInt and getBoolean throw when the key is missing or has the wrong type;
					// the catch below only logs, and the callback is not called.
					int code = jsonObject.getInt("code");
					boolean success = jsonObject.getBoolean("success");
					if (code == 200 && success) {
						// The whole response text is stored under a key suffixed with
						// Constant.Login_Uid, so each user id keeps its own cached copy.
						SPUtils.getInstance().put("KEY_HISTORY" + Constant.Login_Uid, result);
						callBack.onSuccess(result);
					} else {
						// On a code other than 200 or a false success, the server's msg is shown
						// as a toast and callBack is not called.
						Tools.showToast(jsonObject.getString("msg"), context);
					}
				} catch (Exception e) {
					LogUtils.e(e.toString());
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {

			}
		});
	}
	

	/** post 日志
	 * @param mContext
	 */
	public static void postLog(final Context mContext, Map<String, String> params) {
		
		String url = Constant.SERVER_LOG_URL + "api/submit/runlog";
		// params must be non-null and writable: module, title and clientid are written into the
		// caller's own map, replacing any entries with those keys. A missing description makes the
		// title end in "null" through string concatenation.
		params.put("module", "mobile");
		params.put("title", "手机型号：" + Build.MODEL + "  " + params.get("description"));
		params.put("clientid", "schoolmobile");
		// userid is added only while a user is logged in, so logs sent before login carry no
		// userid.
		if (BaseApplication.getLoginUser() != null)
			params.put("userid",BaseApplication.getLoginUser().getUid());
		HttpHelper.post(mContext, url, params, null, new Response.Listener<String>() {
			
			@Override
			public void onResponse(String result) {
				// The upload result is only logged; nothing is reported back to the caller.
				LogUtils.i(result);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				LogUtils.e(volleyError.toString());
			}
		});
	}
	/** 
	 * post请求 
	 * @param context
	 * @param url
	 * @param params
	 * @param headers
	 * @param listener
	 * @param errorListener
	 */
	public static void requestPost(Context context, String url, Map<String, String> params, Map<String, String> headers,Response.Listener<String> listener, Response.ErrorListener errorListener){
		HttpHelper.post(context, url, params, headers, listener, errorListener);
	}
	/** 
	 * jsonPost请求 
	 * @param context
	 * @param url
	 * @param params
	 * @param headers
	 * @param listener
	 * @param errorListener
	 */
	public static void requestJsonPost(Context context,String url,Map<String, String> params,Map<String, String> headers,
			Response.Listener<String> listener, Response.ErrorListener errorListener){
		HttpHelper.jsonPost(context, url, params, headers, listener, errorListener);
	}
	/** 
	 * get 请求 
	 * @param context
	 * @param url
	 * @param params
	 * @param headers
	 * @param listener
	 * @param errorListener
	 */
	public static void requestGet(Context context,String url,Map<String, String> params,Map<String, String> headers,
			Response.Listener<String> listener, Response.ErrorListener errorListener){
		HttpHelper.get(context, url, params, headers, listener, errorListener);
	}

}
