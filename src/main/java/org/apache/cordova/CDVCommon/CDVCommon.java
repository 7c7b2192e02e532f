/*
 * A Cordova plugin that lets H5 pages call native Android features. It handles navigation,
 * key-value storage through SPUtils, location, gallery and file pickers, uploads, sharing, chat,
 * analytics, face and video capture, system info and version checks. execute picks a branch by the
 * trimmed action name. Each call first stores the activity and callback context in fields, because
 * dialogs, permission results and onActivityResult reply later through them. A later execute call
 * therefore redirects any reply still pending. Location without permission is requested first, and
 * the grant re-enters execute with the "location" action.
 */
package org.apache.cordova.CDVCommon;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jxxhy.plugins.facecamera.camera.CameraActivity;
import com.jxxhy.plugins.videorecord.activity.CameraVideoActivity;

import melbetix.jxxhy.haikang.PreviewActivity;
import melbetix.jxxhy.zhxy.CommonWebView;
import melbetix.jxxhy.zhxy.LoginActivity;
import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.ThirdWebView;
import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.entity.User;
import melbetix.jxxhy.zhxy.entity.UserEntity;
import melbetix.jxxhy.zhxy.entity.VersionInfo;
import melbetix.jxxhy.zhxy.socket.ICallback;
import melbetix.jxxhy.zhxy.ui.activity.ChatMainActivity;
import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;
import melbetix.jxxhy.zhxy.util.AppManager;
import melbetix.jxxhy.zhxy.util.Constant;
import melbetix.jxxhy.zhxy.util.GDLocation;
import melbetix.jxxhy.zhxy.util.LogUtils;
import melbetix.jxxhy.zhxy.util.MyAlertDialog;
import melbetix.jxxhy.zhxy.util.MyAlertDialogThird;
import melbetix.jxxhy.zhxy.util.SystemUtils;
import melbetix.jxxhy.zhxy.util.Tools;
import melbetix.jxxhy.zhxy.util.UiUtils;
import melbetix.jxxhy.zhxy.util.UmShare;
import melbetix.jxxhy.zhxy.util.UpdateVersionUtil;
import melbetix.jxxhy.zhxy.util.UploadFiles;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：h5调用native 通用插件
 * 
 */
public class CDVCommon extends CordovaPlugin {
    /**
     * Static, so every instance of this plugin shares it. Overwritten with the current Cordova
     * activity on each execute call, then read by location init, share, the camera and video
     * launchers, cropImage and webCheckVersion.
     */
    public static Activity activity;
    /**
     * Callback of the most recent execute call. It is used by code that answers after execute has
     * returned: dialog buttons, permission results, onActivityResult, version checks and image
     * uploads.
     */
    private CallbackContext mCallbackContext;
    /**
     * Request code for the selectImage picker. onActivityResult also answers this code when the
     * user cancels, with an empty success.
     */
    private static final int SELECT_PIC = 4; // 直接从相册获取
    /**
     * On this result, onActivityResult reads the image at PIC_SAVE_PATH and uploads it; if that
     * file does not exist there is no reply.
     */
    private static final int SELECT_CAMER = 2; // 摄像头
    /**
     * The result intent for this code is expected to carry the captured image's path in the
     * "image_path" extra.
     */
    private static final int FACE_CAMER = 17; // 脸部识别
    /**
     * Crop output file. It is created in the SELECT_PICTURE result and read back in the CROP_HEAD
     * result, so it must be set before a crop result arrives.
     */
    private File mImageFile; // 图片
    /**
     * Request code for the uploadImage gallery pick, whose result starts a crop and then an
     * upload.
     */
    private static final int SELECT_PICTURE = 1; // 相册
    private static final int CROP_HEAD = 3;
    /**
     * Request code for recordVideo; its result carries the recording description in the "data"
     * extra.
     */
    private static final int RECORD_VIDEO = 116; // 视频录制
    /**
     * Built once per plugin instance from UploadFiles' storage root; the SELECT_CAMER result reads
     * the image from this path.
     */
    final String PIC_SAVE_PATH = UploadFiles.getSDCardOrCachePath() + "/picture"
            + "/before_crop_image.jpg";
    /**
     * Used as the picker request code for selectFile and also as the request code when asking for
     * location permissions. onRequestPermissionResult ignores the code.
     */
    public static final int FILE_SELECT_CODE = 987;
    public static final String IMAGE_UNSPECIFIED = "image/*";
    /**
     * No case in onActivityResult handles this code, so returning from the location settings
     * screen produces no reply.
     */
    private static final int GPS_REQUEST_CODE = 0;
    /**
     * Both fine and coarse location must be granted for hasPermissions to pass. This is a public
     * static array, so any change to it affects every check.
     */
    public static String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Returns true for every action, known or unknown, except share with type "null".
     * JSONExceptions from reading missing or mistyped args propagate to Cordova. Many branches
     * reply later or not at all.
     */
    @Override
    public boolean execute(final String action, final JSONArray args,
	    final CallbackContext callbackContext) throws JSONException {
        // These three assignments must come before the dispatch, so that later callbacks answer
        // this call rather than an earlier one.
        activity = this.cordova.getActivity();
        mCallbackContext = callbackContext;
        BaseApplication.setCordovaPlugin(this);
        // Args: url, then optional jingmo and thirdParty flags. Example: ["page.html", true] gives
        // jingmo true and thirdParty false, so doNavigation(url, true) opens the page without the
        // login check.
        if (action.trim().equals("navigation")) {
            String url = args.get(0).toString();
            boolean jingmo = false;
            if (args.length() > 1) {
                jingmo = args.getBoolean(1);
            }
            boolean thirdParty = false;
            if (args.length() > 2) {
                thirdParty = args.getBoolean(2);
            }
            // thirdParty takes precedence: a third-party url skips both the login check and the
            // jingmo flag.
            if (thirdParty) {
                doThirdNavigation(url);
            } else {
                doNavigation(url, jingmo);
            }
        } else if (action.trim().equals("openMiniProgram")) {
            // All three args are required; a missing index or a non-integer type makes args throw
            // a JSONException out of execute.
            String originalId = args.get(0).toString();
            String mPath = args.get(1).toString();
            int miniType = args.getInt(2);
            UmShare.gotoWxMini(activity, originalId, mPath, miniType);

        } else if (action.trim().equals("saveStore")) {
            // saveStore returns without storing when args is null. A missing user object throws
            // out of execute.
            saveStore(args);
        } else if (action.trim().equals("getStore")) {
            // Replies with the user JSON written by saveStore, which also holds the loginTime
            // field added when it was saved.
            String user_info = getStore();
            callbackContext.success(new JSONObject(user_info));
        } else if (action.trim().equals("savePublicStore")) {
            savePublicStore(args);
        } else if (action.trim().equals("getPublicStore")) {
            // Replies with the stored string, or an empty string for an empty key or unreadable
            // args.
            callbackContext.success(getPublicStore(args));
        } else if (action.trim().equals("exit")) {
            // Stored login data is cleared, then the login screen is started before the tracked
            // activities are finished.
            BaseApplication.clearStore();
            Intent intent = new Intent(cordova.getActivity(), LoginActivity.class);
            cordova.getActivity().startActivity(intent);
            AppManager.getInstance().finishAllActivity();
        } else if (action.trim().equals("getChannelId")) {
            // 返回 channelId 给h5
            callbackContext.success(BaseApplication.getChannelId());
        } else if (action.trim().equals("back")) {
            // overridePendingTransition is called after finish, so the slide animation applies to
            // this screen's exit.
            cordova.getActivity().finish();
            cordova.getActivity().overridePendingTransition(R.anim.slide_in_from_left,
                    R.anim.slide_out_to_right);
        } else if (action.trim().equals("home")) {
            goHome();
        }
        // 切换底部tab以及指定页面
        else if (action.trim().equals("changebottomtab")) {
            // No-op when no HomeActivity instance is registered; otherwise switches its bottom tab
            // to the index from args[0].
            int index = args.getInt(0);
            if (HomeActivity.getInstence() != null)
                HomeActivity.getInstence().cordovaChangeTab(index);
        }
        // 定位
        else if (action.trim().equals("location")) {
            // Without both permissions the call returns true with no reply. The answer comes later
            // from onRequestPermissionResult, which calls this branch again.
            if (!hasPermissions()) {
                PermissionHelper.requestPermissions(this, FILE_SELECT_CODE, permissions);
                return true;
            }
            // Sampled on the calling thread and captured as finals, so the pool task reports the
            // state at call time.
            final boolean wifiEnabled = Tools.isWifiEnabled(activity);  //wifi是否打开
            final boolean gpsEnabled = Tools.isGpsEnabled(activity); //gps是否打开
            // Location tracking starts only once; later calls reuse GDLocation's static fields.
            if (GDLocation.location == null) {
                GDLocation.initLocation(CDVCommon.activity);
            }

            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Reads GDLocation's static coordinates and address as they stand when the
                    // pool task runs.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("longitude", GDLocation.longitude);
                        json.put("latitude", GDLocation.latitude);
                        json.put("addr", GDLocation.address);
                        json.put("wifiEnabled", wifiEnabled);
                        json.put("gpsEnabled", gpsEnabled);
                        callbackContext.success(json);
                    } catch (JSONException e) {
                        // A JSONException here is only logged, and the page gets no reply.
                        e.printStackTrace();
                    }
                }
            });
        } else if (action.trim().equals("download")) {
            try {
                // Args: remote path and file name. Any failure is logged, and this branch sends no
                // reply on either path.
                final String filePath = args.getString(0);
                final String fileName = args.getString(1);
                UploadFiles.downLoad(cordova.getActivity(), filePath, fileName);
            } catch (Exception e) {
                Log.e("download", e.toString());
            }
            return true;
        } else if (action.trim().equals("openWifiSetting")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Opens the system Wi-Fi settings from a pool thread; no reply is sent.
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        cordova.getActivity().startActivity(intent);
                    } catch (Exception e) {
                        Log.e("uploadImage", e.toString());
                    }
                }
            });
        } else if (action.trim().equals("openGpsSetting")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Started for a result through Cordova, so the result returns to this
                        // plugin under GPS_REQUEST_CODE.
                        cordova.startActivityForResult(CDVCommon.this, intent, GPS_REQUEST_CODE);
                    } catch (Exception e) {
                        Log.e("uploadImage", e.toString());
                    }
                }
            });
        } else if (action.trim().equals("uploadImage")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Gallery pick under SELECT_PICTURE: onActivityResult crops the chosen
                        // image into mImageFile, then uploads it through getImgInfo.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_PICK);
                        intent.setType(IMAGE_UNSPECIFIED);
                        cordova.startActivityForResult(CDVCommon.this, intent, SELECT_PICTURE);
                    } catch (Exception e) {
                        Log.e("uploadImage", e.toString());
                    }
                }
            });
        } else if (action.trim().equals("selectImage")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Same gallery pick as uploadImage, but under SELECT_PIC. The result
                        // returns the chosen image's name and URI without cropping or uploading.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_PICK);
                        intent.setType(IMAGE_UNSPECIFIED);
                        cordova.startActivityForResult(CDVCommon.this, intent, SELECT_PIC);
                    } catch (Exception e) {
                        Log.e("uploadImage", e.toString());
                    }
                }
            });
        } else if (action.trim().equals("selectFile")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any content type under FILE_SELECT_CODE. onActivityResult replies with
                        // the name and URI, or an empty success on cancel.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.setType("*/*");
                        cordova.startActivityForResult(CDVCommon.this, intent, FILE_SELECT_CODE);
                    } catch (Exception e) {
                        Log.e("selectFile", e.toString());
                    }
                }
            });
        }
        //普通上传
        else if (action.trim().equals("uploadfile")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Args in order: upload URL, local file path, channelId, user name.
                        // Success, failure and error all resolve the call through success, so the
                        // page tells the outcomes apart by the payload.
                        UploadFiles.upLoadByCommonPost(
                                args.getString(0), // String uploadUrl
                                args.getString(1), // String filePath
                                args.getString(2), // String channelId
                                args.getString(3), // String uname
                                new ICallback() {
                                    @Override
                                    public void onSuccess(Object jsonStr) {
                                        callbackContext.success(jsonStr.toString());
                                    }

                                    // Progress updates are not forwarded to the page.
                                    @Override
                                    public void inProgress(float v, long l, int i) {

                                    }

                                    @Override
                                    public void onFail(String s) {
                                        callbackContext.success(s);
                                    }

                                    @Override
                                    public void error(int i, String e) {
                                        callbackContext.success(e);
                                    }
                                }
                        );

                    } catch (Exception e) {
                        Log.e("uploadfile", e.toString());
                    }
                }
            });
            // Returns at once; the reply arrives later from the upload callbacks on another
            // thread.
            return true;
        }
         /*
            上传文件的通用方法
         *参数1：url地址
         *参数2：文件地址
         *参数3：参数
         *参数4：header（为空时传"null"）
         * */
        else if (action.trim().equals("request")) {
            // Runs on a dedicated thread rather than Cordova's pool.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String uploadUrl = args.getString(0);
                        String filePath = args.getString(1);
                        Map param = null;
                        // Args 2 and 3 may be the literal string "null" to skip them; otherwise
                        // each must be a JSON object. Example: [url, path, "null", {"token":"x"}]
                        // gives param null and header {token=x}.
                        if (!"null".equals(args.get(2).toString())) {
                            param = Tools.jsonToMap(args.getJSONObject(2));
                        }
                        Map header = null;
                        if (!"null".equals(args.get(3).toString())) {
                            header = Tools.jsonToMap(args.getJSONObject(3));
                        }
                        Log.i("TAG", "uploadUrl: " + uploadUrl + "\nparams" + param);
                        // Both the success and the failure bodies must parse as a JSON object.
                        // Text that does not parse is only logged, and the page gets no reply.
                        UploadFiles.requestPost(uploadUrl, filePath, param, header, new ICallback() {
                            @Override
                            public void onSuccess(Object jsonStr) {
                                try {
                                    JSONObject object = new JSONObject(jsonStr.toString());
                                    callbackContext.success(object);
                                } catch (JSONException e) {
                                    LogUtils.e(e.toString());
                                } catch (Exception ex) {
                                    LogUtils.e(ex.toString());
                                }
                            }

                            @Override
                            public void onFail(String msg) {
                                try {
                                    JSONObject object = new JSONObject(msg);
                                    callbackContext.success(object);
                                } catch (JSONException e) {
                                    LogUtils.e(e.toString());
                                } catch (Exception ex) {
                                    LogUtils.e(ex.toString());
                                }
                            }

                            @Override
                            public void inProgress(float v, long l, int i) {

                            }

                            // Empty, so the error path sends no reply.
                            @Override
                            public void error(int i, String message) {

                            }
                        });
                    } catch (Exception e) {
                        Log.e("request", e.toString());
                    }
                }
            });
            t.start();
            return true;
        } else if (action.trim().equals("gotoChat")) {
            // Args: uid, userRole, userName, chatType. userRole is read but not passed on.
            String uid = args.getString(0);
            String userRole = args.getString(1);
            String userName = args.getString(2);
            String chatType = args.getString(3);
            // "0" means a one-to-one chat; any other value, such as "1", opens a group chat.
            if ("0".equals(chatType)) {
                chatType = "user";
            } else {
                chatType = "group";
            }
            User user = new User();
            user.setName(userName);
            user.setUserId(uid);
            user.setChat_type(chatType);
            Bundle bundle = new Bundle();
            // ChatMainActivity receives the User as a Serializable under the "user" key.
            bundle.putSerializable("user", user);
            Intent starter = new Intent(cordova.getActivity(), ChatMainActivity.class);
            starter.putExtras(bundle);
            cordova.getActivity().startActivity(starter);
            cordova.getActivity().overridePendingTransition(R.anim.slide_in_from_right,
                    R.anim.slide_out_to_left);
        }
        //分享
        else if (action.trim().equals("share")) {
            // Six args. The last one, read with get(), comes out as the string "null" when it is
            // JSON null.
            String content = args.getString(0);
            String imgUrl = args.getString(1);
            String url = args.getString(2);
            String title = args.getString(3);
            String type = args.getString(4);
            String cartoon = args.get(5).toString();
            int isBanner = 0;
            // Empty or "null" leaves isBanner at 0. Example: "1" gives isBanner 1, while a
            // non-numeric value throws NumberFormatException out of execute.
            if (!TextUtils.isEmpty(cartoon) && !"null".equals(cartoon)) {
                isBanner = Integer.valueOf(cartoon);
            }
            if ("null".equals(type)) {
                // Cordova reports a false return to the page as an invalid action.
                return false;
            }
            // type must be an integer string. callbackContext is handed over, so UmShare sends the
            // reply.
            UmShare.UmCommonShare(activity, Integer.parseInt(type), title, content, imgUrl, url, isBanner, callbackContext);
        } else if (action.trim().equals("telphone")) {
            UiUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Arg 0 must be a full dial URI with scheme. It is read inside the
                        // runnable, so a bad arg is logged rather than thrown.
                        String uri = args.getString(0);
                        Intent intent =
                                new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                        // NEW_TASK is needed because the dialer is started from the application
                        // context, not from an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        BaseApplication.getContext().startActivity(intent);
                    } catch (Exception e) {
                        Log.e("telphone", e.toString());
                    }
                }
            });
        } else if (action.trim().equals("pageAnalytics")) {
            try {
                JSONObject jsonObject = args.getJSONObject(0);
                if (jsonObject != null) {
                    // Nothing happens without an "action" key. type defaults to 0 and pages to
                    // null. Example: {"action":"open","params":{"id":5}} gives pageType 0,
                    // pageData null and pageParams {id="5"}.
                    if (jsonObject.has("action")) {
                        String pageAction = jsonObject.getString("action");
                        int pageType = 0;
                        if (jsonObject.has("type")) {
                            pageType = jsonObject.getInt("type");
                        }
                        JSONObject pageData = null;
                        if (jsonObject.has("pages")) {
                            pageData = jsonObject.getJSONObject("pages");
                        }
                        Map<String, String> pageParams = new HashMap<String, String>();
                        if (jsonObject.has("params")) {
                            JSONObject paramsData = jsonObject.getJSONObject("params");
                            if (paramsData != null) {
                                Iterator it = paramsData.keys();
                                while (it.hasNext()) {
                                    String key = (String) it.next();
                                    // getString turns each value into text, so numbers and
                                    // booleans reach the map as strings.
                                    String value = paramsData.getString(key);
                                    pageParams.put(key, value);
                                }
                            }
                        }
                        // No reply is sent. Any exception, including one from a missing
                        // HomeActivity instance, is swallowed by the empty catch below.
                        HomeActivity.getInstence().pageAnalytics(pageAction, pageType, pageParams, pageData);
                    }
                }
            } catch (Exception e) {
            }
        } else if (action.trim().equals("catchFace")) {
            // Default capture size is 800 by 800. Example: {"width":600} gives w 600 and h 800. A
            // bad field is logged and the values parsed so far are kept.
            float w = 800;
            float h = 800;
            try {
                if (!args.isNull(0)) {
                    JSONObject size = args.getJSONObject(0);
                    if (size != null) {
                        if (size.has("height")) {
                            h = size.getInt("height");
                        }
                        if (size.has("width")) {
                            w = size.getInt("width");
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("ddd", ex.toString());
            }
            // Height is passed before width.
            CameraActivity.toCameraActivity(activity, 1, h, w);
        } else if (action.trim().equals("recordVideo")) {
            // Started on the activity with RECORD_VIDEO, whose result handling is in
            // onActivityResult.
            CameraVideoActivity.startActivityForResult(activity, RECORD_VIDEO);
        } else if (action.trim().equals("getSystemInfo")) {
            // Replies with four name/value objects in fixed order: app version, Android release,
            // device model and network type.
            JSONArray json = new JSONArray();
            String appVersionName = SystemUtils.getAppVersionName(BaseApplication.getContext());
            JSONObject object11 = new JSONObject();
            object11.put("name", "应用版本号");
            object11.put("value", appVersionName);
            json.put(object11);
            JSONObject object12 = new JSONObject();
            object12.put("name", "系统版本号");
            object12.put("value", android.os.Build.VERSION.RELEASE);
            json.put(object12);
            JSONObject object13 = new JSONObject();
            object13.put("name", "设备型号");
            object13.put("value", Build.MODEL);
            json.put(object13);
            final String networkType = Tools.GetNetworkType(activity);
            JSONObject object14 = new JSONObject();
            object14.put("name", "网络类型");
            object14.put("value", networkType);
            json.put(object14);
            callbackContext.success(json);
        } else if (action.trim().equals("dialog")) {
            // The reply is sent from the dialog's buttons, not here.
            bandPhoneDialog();
        }else if(action.trim().equals("checkVersion")){
            webCheckVersion();
        }else if(action.trim().equals("previewHikVideo")){
            // Args: stream url and screen title, passed on as "url" and "title" extras.
            String url = args.getString(0);
            String title =  args.getString(1);
            Intent starter = new Intent(cordova.getActivity(), PreviewActivity.class);
            starter.putExtra("url",url);
            starter.putExtra("title",title);
            cordova.getActivity().startActivity(starter);
            cordova.getActivity().overridePendingTransition(R.anim.slide_in_from_right,
                    R.anim.slide_out_to_left);
        }

        // Unknown actions also reach this point and return true without any reply.
        return true;
    }

    /**
     * 绑定手机号对话框，确定/取消结果回传给h5
     */
    public void bandPhoneDialog() {

        // The confirm button replies {status:"1"} and the cancel button {status:"0"}, each through
        // mCallbackContext as it is at click time. Each button also dismisses the dialog.
        final MyAlertDialogThird alertDialog = new MyAlertDialogThird(cordova.getActivity(), 1);
        alertDialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.e("bandPhoneDialog", "确定");
                JSONObject json = new JSONObject();
                try {
                    json.put("status", "1");
                    json.put("message", "确定");
                } catch (Exception e) {

                }
                mCallbackContext.success(json);
                alertDialog.dismiss();
            }
        });
        alertDialog.setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JSONObject json = new JSONObject();
                try {
                    Log.e("bandPhoneDialog", "取消");
                    json.put("status", "0");
                    json.put("message", "取消");
                } catch (Exception e) {
                }
                mCallbackContext.success(json);
                alertDialog.dismiss();
            }
        });
        // Not cancelable, so the answer is expected to come from one of the two buttons.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * 进入home 页面 / 底部导航栏
     */
    public void goHome() {
        Activity mActivity = cordova.getActivity();
        Intent intent = new Intent(mActivity, HomeActivity.class);
        // REORDER_TO_FRONT brings an existing HomeActivity forward instead of stacking a new one,
        // and the current screen is then finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mActivity.startActivity(intent);
        cordova.getActivity().overridePendingTransition(R.anim.slide_in_from_left,
                R.anim.slide_out_to_right);
        cordova.getActivity().finish();
    }

    /**
     * h5打开新的html页面
     *
     * @param url       跳转地址
     * @param jingmo    是否跳过登录校验
     */
    public void doNavigation(String url, boolean jingmo) {
        Activity activity = cordova.getActivity();
        // The empty branch means "continue". Only a missing login user without jingmo diverts to
        // the login screen and returns before the page opens.
        UserEntity user = BaseApplication.getLoginUser();
        if (user != null || jingmo) {

        } else {
            BaseApplication.gotoLogin(activity);
            activity.overridePendingTransition(R.anim.slide_in_from_right,
                    R.anim.slide_out_to_left);
            return;
        }

        // CommonWebView reads the target address from the "url" extra.
        Intent intent = new Intent(activity, CommonWebView.class);

        Bundle bundle = new Bundle();
        bundle.putString("url", url);

        // 把bundle设置到intent中
        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_from_right,
                R.anim.slide_out_to_left);
    }

    /**
     * h5打开第三方 url
     *
     * @param url
     */
    public void doThirdNavigation(String url) {
        Activity activity = cordova.getActivity();
        // Unlike doNavigation, there is no login check; the url goes to ThirdWebView under the
        // same "url" key.
        Intent intent = new Intent(activity, ThirdWebView.class);

        Bundle bundle = new Bundle();
        bundle.putString("url", url);

        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_from_right,
                R.anim.slide_out_to_left);
    }

    /**
     * @param args
     * @tags 用户信息本地存储
     */
    public void saveStore(JSONArray args) throws JSONException {

        if (args == null) return;
        // args[0] is the user object and args[1] the goTo flag. A missing entry throws a
        // JSONException to the caller.
        JSONObject user = args.getJSONObject(0);
        String goTo = args.getString(1);
        Gson gson = new Gson();
        Type type = new TypeToken<UserEntity>() {
        }.getType();
        UserEntity userEntity = gson.fromJson(user.toString(), type);

        BaseApplication.setUser(userEntity);
        // The token is stored separately under "token" as well as inside the full user JSON.
        SPUtils.getInstance().put("token", userEntity.getUserToken());

        // loginTime, in milliseconds, is added after Gson parsed the object, so it exists only in
        // the stored JSON string, not in the UserEntity.
        user.put("loginTime", String.valueOf(System.currentTimeMillis()));
        SPUtils.getInstance().put("PREF_KEY_USER_JSON", user.toString());

        // The real name is preferred; an empty real name falls back to the user name.
        Constant.Login_Name = TextUtils.isEmpty(userEntity.getRealName()) ? userEntity.getUserName() : userEntity.getRealName();
        Constant.Login_Uid = String.valueOf(userEntity.getUserIM());

        // Only "1" opens HomeActivity and finishes the current screen; any other value stays on
        // the page.
        if ("1".equals(goTo)) {
            Activity activity = cordova.getActivity();
            Intent intent = new Intent(activity, HomeActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * @return
     * @tags 获取本地存储的用户信息
     */
    public String getStore() {
        // Returns an empty string when saveStore has never run or the store was cleared.
        return SPUtils.getInstance().getString("PREF_KEY_USER_JSON", "");
    }


    /**
     * 公共键值本地存储
     */
    public void savePublicStore(JSONArray args) throws JSONException {

        //处理参数
        if (args == null) return;
        // Args: key, value, then an optional flag. true writes to the separate "KEY_UNAMES"
        // preferences file, and getPublicStore must be given the same flag to read it back.
        String key = args.getString(0);
        String value = args.getString(1);

        boolean gloab = false;
        if (args.length() > 2) {
            gloab = args.getBoolean(2);
        }

        if (value != null) {
            if (gloab) {
                // Example: ["theme","dark",true] stores theme=dark in KEY_UNAMES; without the flag
                // it goes to the default file.
                SPUtils.getInstance("KEY_UNAMES").put(key, value.toString());
            } else {
                SPUtils.getInstance().put(key, value.toString());
            }
        }
    }

    /**
     * Args: key, then the optional flag choosing "KEY_UNAMES" over the default file. An empty key
     * or a JSONException leaves the empty string.
     */
    public String getPublicStore(JSONArray args) {
        String jsonStr = "";
        try {
            String key = args.getString(0);
            boolean gloab = false;
            if (args.length() > 1) {
                gloab = args.getBoolean(1);
            }
            if (!TextUtils.isEmpty(key)) {
                if (gloab) {
                    jsonStr = SPUtils.getInstance("KEY_UNAMES").getString(key);
                } else {
                    jsonStr = SPUtils.getInstance().getString(key);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStr;
    }

    /**
     * 插件销毁方法
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 页面返回结果处理方法
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Non-OK results are dropped, except for the two pickers, whose cancel still resolves the
        // call. Example: cancelling selectFile passes this guard with code 987 and replies with an
        // empty success.
        super.onActivityResult(requestCode, resultCode, intent);
        // 选图、选文件取消时也回传（见下方 else）
        if (resultCode != Activity.RESULT_OK && requestCode != SELECT_PIC && requestCode != FILE_SELECT_CODE) {
            return;
        }
        switch (requestCode) {
            case SELECT_PICTURE:
                // 裁剪图片
                createImageFile();
                if (!mImageFile.exists()) {
                    return;
                }
                final Uri uri = intent.getData();
                if (uri != null) {
                    // The crop result comes back under CROP_HEAD and writes into mImageFile.
                    cropImage(uri);
                }
                break;
            case CROP_HEAD: {
                // A null intent returns with no reply; otherwise the cropped file is decoded from
                // mImageFile and uploaded.
                if (intent == null) {
                    return;
                } else {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(mImageFile.getAbsolutePath(), options);
                    getImgInfo(bitmap);
                }
                break;
            }
            case FACE_CAMER: {
                String faceFilePath = null;
                try {
                    // A null intent throws inside the try and is reported as an error. An empty
                    // path sends no reply.
                    faceFilePath = intent.getStringExtra("image_path");
                    if (!TextUtils.isEmpty(faceFilePath)) {
                        mCallbackContext.success(faceFilePath);
                    }
                } catch (Exception e) {
                    mCallbackContext.error("人脸采集失败！");
                }
                break;
            }
            case SELECT_CAMER:
                File pictureFile = new File(PIC_SAVE_PATH);
                // A missing file sends no reply.
                if (pictureFile.exists()) {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);
                    getImgInfo(bitmap);
                }
                break;
            case SELECT_PIC:
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        // The name is the text after the last slash of the URI. Example:
                        // ".../media/42" gives name "42".
                        String path = intent.getData().toString();
                        File file = new File(path);
                        String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
                        JSONObject json = new JSONObject("{\"name\":\"" + fileName + "\",\"fileUrl\":\"" + path + "\"}");
                        mCallbackContext.success(json);
                    } else {
                        mCallbackContext.success();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case FILE_SELECT_CODE:
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        String path = intent.getData().toString();
                        String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
                        JSONObject json = new JSONObject("{\"name\":\"" + fileName + "\",\"fileUrl\":\"" + path + "\"}");
                        mCallbackContext.success(json);
                    } else {
                        mCallbackContext.success();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case RECORD_VIDEO:
                String videoJson = intent.getStringExtra("data");
                if (TextUtils.isEmpty(videoJson)) {
                    mCallbackContext.error("视频录制失败！");
                    break;
                }
                try {
                    // The "data" extra holds one JSON value; brackets turn it into an array.
                    // Example: {"path":"a.mp4"} gives [{"path":"a.mp4"}]. An empty extra or a
                    // parse failure replies with an error.
                    JSONArray objs = new JSONArray("[" + videoJson + "]");
                    mCallbackContext.success(objs);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mCallbackContext.error("视频录制失败！");
                } catch (Exception ev) {
                    mCallbackContext.error("视频录制失败！");
                }
                break;
        }
    }

    /**
     * 定位权限申请结果：授权后回传定位，拒绝时回传错误
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // The request code and grantResults are ignored; permissions are checked again.
        // Re-entering execute with empty args works because the location branch reads no args.
        if (hasPermissions()) {
            execute("location", new JSONArray(), mCallbackContext);
        } else {
            mCallbackContext.error("获取位置权限被禁用");
        }
    }

    /**
     * 生成新的图片文件
     */
    private void createImageFile() {
        // The name is the current time in milliseconds plus ".jpg", in the external storage root.
        // A failed createNewFile is only logged, and the caller checks exists() afterwards.
        mImageFile = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".jpg");
        try {
            mImageFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e("出错啦");
        }
    }

    /**
     * 裁剪图片方法实现
     */
    private void cropImage(Uri uri) {
        // 调用系统中自带的图片剪裁
        final Intent mIntent = new Intent("com.android.camera.action.CROP");
        // Asks the system crop screen for a 1:1 crop written to mImageFile's file URI. It is
        // started on the activity with CROP_HEAD.
        mIntent.setDataAndType(uri, "image/*");
        // 下面这个crop = true是设置在开启的Intent中设置显示的VIEW可裁剪
        mIntent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        mIntent.putExtra("aspectX", 1);
        mIntent.putExtra("aspectY", 1);
        mIntent.putExtra("output", Uri.fromFile(mImageFile));
        activity.startActivityForResult(mIntent, CROP_HEAD);

    }

    private void webCheckVersion() {
        // 存储读写权限检查
        if (!BaseApplication.isGrantExternalRW(activity, 109)) {
            return;
        }
        UpdateVersionUtil.checkVersion(activity, new UpdateVersionUtil.UpdateListener() {
            @Override
            public void onUpdateReturned(int i, final VersionInfo versionInfo) {
                // status is 1 for "update available", "up to date" and "no Wi-Fi", and 0 for error
                // and timeout. Any other code keeps status 1 with an empty message.
                try {
                    JSONObject json = new JSONObject();
                    json.put("status",1);
                    json.put("message","");
                    if (i == UpdateVersionUtil.YES) {
                        UpdateVersionUtil.showDialog(activity, versionInfo);
                        json.put("message","您有新的版本需要更新！");
                    } else if (i == UpdateVersionUtil.NO) {
                        json.put("message","当前已是最新版本！");
                    } else if (i == UpdateVersionUtil.NOWIFI) {
                        // On mobile data a warning dialog appears first; the update dialog opens
                        // only after the user confirms. The reply is sent right away and does not
                        // wait for either dialog.
                        MyAlertDialog dialog = new MyAlertDialog(activity, 1);
                        dialog.setTitle("温馨提示");
                        dialog.setMessage("当前非wifi网络,下载会消耗手机流量!");
                        dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                UpdateVersionUtil.showDialog(activity, versionInfo);
                            }
                        });
                        dialog.show();
                        json.put("message","您有新的版本需要更新！");
                    } else if (i == UpdateVersionUtil.ERROR) {
                        json.put("status",0);
                        json.put("message","检测失败，请稍后重试！");
                    } else if (i == UpdateVersionUtil.TIMEOUT) {
                        json.put("status",0);
                        json.put("message","链接超时，请检查网络设置！");
                    }
                    mCallbackContext.success(json);
                } catch (Exception e) {
                    mCallbackContext.error("异常:"+e.toString());
                }
            }
        });
    }
    /**
     * 上传图片并回传结果
     *
     * @param bitmap
     */
    public void getImgInfo(final Bitmap bitmap) {
        // A null bitmap replies with a JSON string carrying code 404 and status 0. Upload outcomes
        // are all passed to success as strings.
        if (bitmap == null || "".equals(bitmap)) {
            mCallbackContext.success("{\"code\":404,\"status\":0,\"message\":\"获取图片失败！\"}");
            return;
        }
        UploadFiles.uploadHeadImage(bitmap, new ICallback() {
            @Override
            public void onSuccess(Object jsonStr) {
                mCallbackContext.success(jsonStr.toString());
            }

            @Override
            public void inProgress(float v, long l, int i) {

            }

            @Override
            public void onFail(String msg) {
                mCallbackContext.success(msg);
            }

            @Override
            public void error(int code, String msg) {
                mCallbackContext.success(msg);
            }
        });

    }

    /**
     * True only if every entry of the static permissions array is granted; the first missing one
     * returns false.
     */
    public boolean hasPermissions() {
        for (String p : CDVCommon.permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }
}
