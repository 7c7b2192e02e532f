/*
 * A Volley JSON request that decodes each response body as UTF-8 into a JSONObject. Before the
 * listener gets it, the response is checked for a sign that the logged-in session was rejected. On
 * that sign the stored session is cleared and, unless the current activity is listed in
 * Constant.AUTHOR_CLASS, a notice is shown, LoginActivity is opened and the other activities are
 * closed. The response is delivered to the listener either way.
 */
package melbetix.jxxhy.zhxy.net;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import melbetix.jxxhy.zhxy.LoginActivity;
import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.util.AppManager;
import melbetix.jxxhy.zhxy.util.Constant;
import melbetix.jxxhy.zhxy.util.LogUtils;
import melbetix.jxxhy.zhxy.util.ToastUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJsonObjectRequest extends JsonRequest<JSONObject> {

    /**
     * Holds the same body string that the constructor passes to JsonRequest, which uses its own
     * copy to send the request.
     */
    String requestBody;

    public MyJsonObjectRequest(int method, String url, String requestBody, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        this.requestBody = requestBody;
    }

    public MyJsonObjectRequest(String url, String requestBody, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        // Same as the other constructor with the method fixed to POST.
        super(Method.POST, url, requestBody, listener, errorListener);
        this.requestBody = requestBody;
    }

    @Override
    public String getBodyContentType() {
        // Labels the body as form data in the params encoding; HttpHelper.jsonPost overrides this
        // with a JSON type.
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // The check runs only while a user is logged in, so responses that arrive after logout
        // pass straight through.
        if (BaseApplication.getLoginUser() != null) {
            boolean clear = false;
            try {
                // A response that has a code field is judged only on code equal to "199"; Message
                // is consulted only when code is absent.
                if (response.has("code")) {
                    clear = "199".equals(response.getString("code"));
                } else if (response.has("Message")) {
                    clear = "已拒绝为此请求授权。".equals(response.getString("Message"));
                }
                if (clear) {
                    Activity activity = AppManager.getInstance().currentActivity();
                    // With no current activity, the session is left untouched.
                    if (activity != null) {
                        BaseApplication.clearStore();
                        String className = activity.getClass().getSimpleName();
                        // Activities whose simple names appear in Constant.AUTHOR_CLASS still lose
                        // the session but are not redirected.
                        if (!Constant.AUTHOR_CLASS.contains(className)) {
                            ToastUtils.showLong(activity, activity.getResources().getString(R.string.author_not_express));
                            activity.startActivity(new Intent(activity, LoginActivity.class));
                            // Runs after startActivity and keeps LoginActivity while closing the
                            // rest of the stack.
                            AppManager.getInstance().finishAllActivityExcept(LoginActivity.class);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in the check is only logged; the response is still delivered below.
                e.printStackTrace();
                LogUtils.e(e.toString());
            }
        }

        super.deliverResponse(response);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, "utf-8");
            // Any charset header is ignored, and a body that is not a JSON object becomes a
            // ParseError for the error listener instead.
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

}
