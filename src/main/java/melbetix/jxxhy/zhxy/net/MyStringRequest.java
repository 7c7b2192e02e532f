/*
 * The String version of the same session-expiry check. Each response body is decoded as UTF-8, and
 * for a logged-in user it is parsed as JSON and checked for code "199" or the fixed rejection
 * Message. A match clears the stored session and, outside the activities named in
 * Constant.AUTHOR_CLASS, shows a notice, opens LoginActivity and closes the rest. The text is
 * passed to the listener afterwards in every case.
 */
package melbetix.jxxhy.zhxy.net;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import melbetix.jxxhy.zhxy.LoginActivity;
import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.util.AppManager;
import melbetix.jxxhy.zhxy.util.Constant;
import melbetix.jxxhy.zhxy.util.LogUtils;
import melbetix.jxxhy.zhxy.util.ToastUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class MyStringRequest extends StringRequest {

    public MyStringRequest(String url, Response.Listener<String> listener,
                          Response.ErrorListener errorListener) {
        // Volley's StringRequest uses GET for this constructor.
        super(url, listener, errorListener);

    }

    public MyStringRequest(int method, String url, Response.Listener<String> listener,
                          Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected void deliverResponse(String response) {
        if (BaseApplication.getLoginUser() != null) {
            boolean clear = false;
            try {
                // Bodies that are not a JSON object, including plain text and JSON arrays, throw
                // here and are only logged, so they are delivered unchanged.
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("code")) {
                    // code takes precedence over Message, as in MyJsonObjectRequest.
                    clear = "199".equals(jsonObject.getString("code"));
                } else if (jsonObject.has("Message")) {
                    clear = "已拒绝为此请求授权。".equals(jsonObject.getString("Message"));
                }
                if (clear) {
                    Activity activity = AppManager.getInstance().currentActivity();
                    // Without a current activity, nothing is cleared.
                    if (activity != null) {
                        BaseApplication.clearStore();
                        String className = activity.getClass().getSimpleName();
                        // Listed activities lose the session but stay on screen.
                        if (!Constant.AUTHOR_CLASS.contains(className)) {
                            ToastUtils.showLong(activity, activity.getResources().getString(R.string.author_not_express));
                            activity.startActivity(new Intent(activity, LoginActivity.class));
                            AppManager.getInstance().finishAllActivityExcept(LoginActivity.class);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(e.toString());
            }
        }

        // Runs in every case, after any redirect, so callers always receive the response.
        super.deliverResponse(response);
    }

    // 固定按 utf-8 解码响应内容
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String str = null;
        try {
            str = new String(response.data, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset; every Java platform must support UTF-8,
            // so this branch is not expected.
            str = new String(response.data);
        }
        // Never returns an error, so any body, even an empty one, reaches deliverResponse.
        return Response.success(str, HttpHeaderParser.parseCacheHeaders(response));
    }

}
