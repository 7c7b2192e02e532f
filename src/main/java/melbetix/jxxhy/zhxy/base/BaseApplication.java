/*
 * Starts the app-wide services when the process starts: social-login keys, crash reporting, the X5
 * web core, Umeng analytics and push, and the video player library. It also serves as a static
 * holder for state that activities and helpers share. onCreate fills the static fields
 * (application, sContext, mainTid, handler, screen metrics), so the static getters return null or
 * zero until it has run. The login user lives as JSON under PREF_KEY_USER_JSON in the default
 * SPUtils file, and sUserEntity caches the last parsed copy. Chat and group name/avatar indexes
 * are JSON maps whose keys end in Constant.Login_Uid, so initUserData or getIMId has to set that
 * value before the indexes are written or read. Push-notification clicks are routed by their
 * custom JSON payload, and checkToken refreshes an expiring token or sends the user back to login.
 */
package melbetix.jxxhy.zhxy.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hikvision.open.hikvideoplayer.HikVideoPlayerFactory;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.umeng.socialize.PlatformConfig;

import melbetix.jxxhy.zhxy.CommonWebView;
import melbetix.jxxhy.zhxy.LoginActivity;
import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.ThirdWebView;
import melbetix.jxxhy.zhxy.common.NotifyUtil;
import melbetix.jxxhy.zhxy.entity.ChatUserEntity;
import melbetix.jxxhy.zhxy.entity.User;
import melbetix.jxxhy.zhxy.entity.UserEntity;
import melbetix.jxxhy.zhxy.entity.VersionInfo;
import melbetix.jxxhy.zhxy.net.ApiHelper;
import melbetix.jxxhy.zhxy.net.HttpHelper;
import melbetix.jxxhy.zhxy.socket.ForegroundCallbacks;
import melbetix.jxxhy.zhxy.socket.ICallback;
import melbetix.jxxhy.zhxy.socket.WsManager;
import melbetix.jxxhy.zhxy.ui.activity.ChatMainActivity;
import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;
import melbetix.jxxhy.zhxy.util.AppManager;
import melbetix.jxxhy.zhxy.util.Constant;
import melbetix.jxxhy.zhxy.util.LogUtils;
import melbetix.jxxhy.zhxy.util.MyAlertDialog;
import melbetix.jxxhy.zhxy.util.ToastUtils;
import melbetix.jxxhy.zhxy.util.Tools;
import melbetix.jxxhy.zhxy.util.UpdateVersionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.mezu.MeizuRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.vivo.VivoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppression covers the static fields below that hold a Context (application, sContext) and a
 * plugin object for the life of the process.
 */
@SuppressLint("StaticFieldLeak")
public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * 获取LBS需要的权限
     */
    public static int BAIDU_READ_PHONE_STATE = 100;
    /**
     * Filled once by initScreenSize during onCreate. They read 0 before that.
     */
    public static float screenDensity;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Both application and sContext are set to this instance in onCreate. getContext and
     * getApplication both return application.
     */
    private static BaseApplication application;
    /**
     * Holds whatever setCordovaPlugin last stored. Each call replaces the previous value, and
     * there is no per-activity tracking.
     */
    private static CordovaPlugin mCordovaPlugin;
    /**
     * The id of the thread that ran onCreate, which is the main thread. It is 0 until onCreate
     * runs.
     */
    private static int mainTid;
    /**
     * First created in onCreate on the main thread, then replaced in initUpush by a handler bound
     * to getMainLooper(). Both instances post to the main looper.
     */
    private static Handler handler;
    private static Context sContext;
    /**
     * The last user parsed by getLoginUser or set by setUser. getCurUserAvatar and
     * getChatUserAvart read it without re-parsing.
     */
    private static UserEntity sUserEntity;
    /**
     * Overwritten with the parsed list on each setChatUsersIndex call. Groups is filled the same
     * way by setGroupIndex.
     */
    private static List<ChatUserEntity> chatUsers; // 所有用户的列表
    private static List<ChatUserEntity> Groups;
    /**
     * The request code checkVersion passes to isGrantExternalRW.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 109;
    /**
     * Broadcast after every push registration attempt, whether it succeeds or fails, so receivers
     * can refresh their push status.
     */
    public static final String UPDATE_STATUS_ACTION = "com.umeng.message.example.action.UPDATE_STATUS";
    /**
     * Re-posts itself 6000 ms after each run once Run() starts it, logging on every pass. This
     * class never removes it from the handler, so the chain keeps going for the life of the
     * process.
     */
    public static final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.i("ChatApplication ===>", "打开连接");
            handler.postDelayed(runnable, 6000);
        }
    };

    /**
     * Added as the sixth entry of needPermissions by setLocationPermisstion on API levels above
     * 28.
     */
    private static String BACKGROUND_LOCATION_PERMISSION = "android.permission.ACCESS_BACKGROUND_LOCATION";

    //定位、写入文件权限
    protected static String[] needPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};
    private static NotificationManager manager = null;
    private NotificationCompat.Builder builder;
    /**
     * Starts true so that the first onActivityResumed logs the move to the foreground.
     * onTrimMemory sets it back to true when the UI is hidden.
     */
    private boolean isBackGround = true;

    /**
     * Needs handler, so it can only be called after onCreate. Each call starts another independent
     * chain; two calls log twice every 6000 ms.
     */
    public static void Run() {
        handler.postDelayed(runnable, 6000);
    }

    //获取Application Context
    public static Context getContext() {
        // Returns the Application instance, not an Activity, so starting activities with it needs
        // FLAG_ACTIVITY_NEW_TASK.
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The share/login platform keys are set first, before any other SDK starts.
        PlatformConfig.setWeixin(Constant.getWxAppid(), Constant.getWxAppScret());

        PlatformConfig.setQQZone(Constant.getQqAppid(), Constant.getQqAppScret());

        // Registers the foreground listener that reconnects the WebSocket whenever the app returns
        // to the foreground.
        initAppStatusListener();

        Log.e("BaseApplication", "************BaseApplication************");
        //生命周期中监听
        registerActivityLifecycleCallbacks(this);
        //异常
        CrashReport.initCrashReport(getApplicationContext());


        Utils.init(this);

        // The static accessors depend on these four assignments. handler is created here on the
        // main thread and replaced again inside initUpush.
        sContext = this;
        application = this;
        mainTid = android.os.Process.myTid();
        handler = new Handler();

        /****
         * -------------------------------以下初始化全部放在 Utils.init初始化之后-------------------------
         ***/
        initScreenSize();
        // Both helpers receive the Application, so they keep no reference to any activity.
        HttpHelper.init(this);
        NotifyUtil.init(this);
        // The callback only logs whether the X5 core loaded. A failed load still lets startup go
        // on.
        QbSdk.PreInitCallback preInitCallback = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                // x5內核初始化完成的回调
                LogUtils.d("app", " onViewInitFinished is " + isX5Core);
            }

            @Override
            public void onCoreInitFinished() {
            }
        };
        //x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), preInitCallback);


        // Has to run before initUpush, which gets its PushAgent from the configured SDK. The
        // channel here is "UMENG_org", while the retry in onFailure passes "org".
        UMConfigure.init(this, Constant.getKeyUmengAppkey(), "UMENG_org", 1, Constant.getKeyUmengPushsecret());
        //获取消息推送代理示例
        initUpush();

        UMConfigure.setLogEnabled(true);

        // Turns off the automatic duration tracking for activities, so page statistics depend on
        // explicit calls made elsewhere.
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);


        HikVideoPlayerFactory.initLib(null, true);
    }

    /**
     * 推送注册失败后的重试次数
     */
    private static int pushInitRetries = 0;

    /**
     * Sets up the message handler, the click handler, device registration and a
     * manufacturer-specific push channel. It runs from onCreate after UMConfigure.init.
     */
    private void initUpush() {
        PushAgent mPushAgent = PushAgent.getInstance(this);

        // Replaces the handler from onCreate. getHandler returns this instance from now on.
        handler = new Handler(getMainLooper());

        mPushAgent.setNotificationPlaySound(1);

        //消息处理
        UmengMessageHandler messageHandler = new UmengMessageHandler() {
            /**
             * 通知的回调方法（通知送达时会回调）
             */
            @Override
            public void dealWithNotificationMessage(Context context, UMessage uMessage) {
                //调用super，会展示通知，不调用super，则不展示通知。
                super.dealWithNotificationMessage(context, uMessage);
            }

            /**
             * 自定义消息的回调方法
             */
            @Override
            public void dealWithCustomMessage(final Context context, final UMessage msg) {
                // Posting through handler runs the click tracking and the toast on the main
                // looper, whatever thread delivers the message. The toast shows the raw custom
                // string.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        //自定义消息的点击统计
                        UTrack
                                .getInstance(getApplicationContext())
                                .trackMsgClick(msg);
                        Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
                    }
                });
            }

            /**
             * 自定义通知栏样式的回调方法
             */
            @Override
            public Notification getNotification(Context context, UMessage msg) {
                // Builds the notification from the custom notification_view layout, filling in
                // title, text and the launcher image that Tools supplies. The same resource id is
                // used for the small status-bar icon.
                String NOTIFICATION_CHANNEL_NAME = "推送通知";
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder notificationBuilder = new Notification.Builder(context);
                RemoteViews myNotificationView = new RemoteViews(context.getPackageName(), R.layout.notification_view);
                myNotificationView.setTextViewText(R.id.notification_title, msg.title);
                myNotificationView.setTextViewText(R.id.notification_text, msg.text);
                Tools tools = new Tools();
                int resId = tools.getLuanchImg();
                myNotificationView.setImageViewResource(R.id.notification_small_icon, resId);
                notificationBuilder.setContent(myNotificationView)
                        .setSmallIcon(resId)
                        .setTicker(msg.ticker)
                        .setAutoCancel(true);

                // From Android O on, a notification without a channel is not shown. Channel "123"
                // is created on every call; for an id that already exists, the system keeps the
                // existing channel.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    //只在Android O之上需要渠道
                    NotificationChannel notificationChannel = new NotificationChannel("123", NOTIFICATION_CHANNEL_NAME,
                            NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    notificationBuilder.setChannelId("123");
                }
                return notificationBuilder.getNotification();
            }
        };
        mPushAgent.setMessageHandler(messageHandler);

        /**
         * 自定义行为的回调处理
         * 启动Activity时需添加Intent.FLAG_ACTIVITY_NEW_TASK
         */
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void launchApp(Context context, com.umeng.message.entity.UMessage uMessage) {
                super.launchApp(context, uMessage);
            }

            @Override
            public void openUrl(Context context, com.umeng.message.entity.UMessage uMessage) {
                super.openUrl(context, uMessage);
            }

            @Override
            public void openActivity(Context context, com.umeng.message.entity.UMessage uMessage) {
                super.openActivity(context, uMessage);
            }

            @Override
            public void dealWithCustomAction(Context context, com.umeng.message.entity.UMessage msg) {
                // With no stored or cached user, every custom action only opens LoginActivity, and
                // the payload is dropped.
                if (getLoginUser() == null) {
                    Intent intent = new Intent(context.getApplicationContext(), LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.getApplicationContext().startActivity(intent);
                    return;
                }
                String custom = msg.custom;
                if (TextUtils.isEmpty(custom)) {
                    return;
                }
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(custom);
                    // isNull is true for a missing key and for an explicit JSON null. Either way
                    // the action is ignored, as is any messagetype other than "1" or "99".
                    if (jsonObject.isNull("messagetype")) {
                        return;
                    }
                    String messagetype = jsonObject.getString("messagetype");
                    if ("1".equals(messagetype)) {
                        if (jsonObject.isNull("waplinkurl")) {
                            LogUtils.d("waplinkurl属性不存在！");
                            return;
                        }
                        String waplinkurl = jsonObject.getString("waplinkurl");
                        if (TextUtils.isEmpty(waplinkurl)) {
                            LogUtils.d("waplinkurl属性为空！");
                            return;
                        }
                        Intent intent = new Intent();
                        // Links not starting with "http" ("https" counts as absolute) are appended
                        // after a fixed query: "&id=5" becomes SERVER_URL +
                        // "?apptype=android&notice=1&id=5", so a relative link should begin with
                        // "&" to form its own parameter. Absolute links open unchanged in
                        // ThirdWebView.
                        if (waplinkurl.indexOf("http") != 0) {
                            waplinkurl = Constant.SERVER_URL + "?apptype=android&notice=1" + waplinkurl;
                            intent.setClass(context.getApplicationContext(), CommonWebView.class);
                        } else {
                            intent.setClass(context.getApplicationContext(), ThirdWebView.class);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        Bundle bundle = new Bundle();
                        bundle.putString("url", waplinkurl);
                        intent.putExtras(bundle);
                        context.getApplicationContext().startActivity(intent);
                    } else if ("99".equals(messagetype)) {
                        // Type "99" with a uid opens a one-to-one chat. A present but empty uid
                        // does nothing, and a missing uid opens HomeActivity instead.
                        if (!jsonObject.isNull("uid")) {
                            String userid = jsonObject.getString("uid");
                            if (userid != null && !"".equals(userid)) {
                                try {
                                    String uName = BaseApplication.getChatUserName(userid);
                                    String uAvatar = BaseApplication.getChatUserAvart(userid);

                                    // Name and avatar come from the cached indexes and fall
                                    // back to "".
                                    Intent intent = new Intent(context.getApplicationContext(), ChatMainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Bundle bundle = new Bundle();
                                    User user = new User();
                                    user.setUserId(userid);
                                    user.setName(uName);
                                    user.setHeadImageUrl(uAvatar);
                                    // ChatMainActivity receives this User as the "user" extra. The
                                    // chat_type "user" marks it as a person rather than a group.
                                    user.setChat_type("user");
                                    bundle.putSerializable("user", user);
                                    intent.putExtras(bundle);
                                    context.getApplicationContext().startActivity(intent);
                                } catch (Exception e) {
                                    LogUtils.e(e.toString());
                                }
                            }
                        } else {
                            try {
                                Intent intent = new Intent(context.getApplicationContext(), HomeActivity.class);
                                // REORDER_TO_FRONT brings an existing HomeActivity forward instead
                                // of stacking a new copy.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                context.getApplicationContext().startActivity(intent);
                            } catch (Exception e) {
                                LogUtils.e(e.toString());
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed custom JSON, or a wrong type under a key, ends here, and no
                    // activity is started.
                    e.printStackTrace();
                    LogUtils.e(e.toString());
                }
            }
        };
        mPushAgent.setNotificationClickHandler(notificationClickHandler);

        //开启推送并设置注册的回调处理
        mPushAgent.register(new IUmengRegisterCallback() {

            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回device token
                LogUtils.i("device token: " + deviceToken + "|");
                // The token is stored in its own SPUtils file under a key of the same name, which
                // is where getChannelId reads it.
                SPUtils.getInstance("KEY_PUSH_CHANNELID").put("KEY_PUSH_CHANNELID", deviceToken);

                sendBroadcast(new Intent(UPDATE_STATUS_ACTION));
            }

            @Override
            public void onFailure(String errCode, String errDesc) {
                LogUtils.i("register failed: " + errCode + " " + errDesc);

                // Trace: the first failure sees 0 and schedules a re-init 1000 ms later; the fifth
                // sees 4 and schedules the last one. The sixth sees 5 and only broadcasts. The
                // check happens before the increment.
                if (pushInitRetries < 5) {
                    // 注册失败时延迟重新初始化
                    (new Handler()).postDelayed(new Runnable() {
                        public void run() {
                            UMConfigure.init(BaseApplication.this, Constant.getKeyUmengAppkey(), "org", 1, Constant.getKeyUmengPushsecret());
                        }
                    }, 1000);
                }

                pushInitRetries = pushInitRetries + 1;
                sendBroadcast(new Intent(UPDATE_STATUS_ACTION));
            }
        });

        // The manufacturer string is compared case-insensitively. Any manufacturer not listed
        // falls through to the final registrar, so every device gets exactly one vendor channel.
        String brand = Build.MANUFACTURER;
        if (brand.equalsIgnoreCase("Huawei")) {
            HuaWeiRegister.register(this);
        } else if (brand.equalsIgnoreCase("Meizu")) {
            MeizuRegister.register(this, Constant.KEY_MEIZU_APPID, Constant.KEY_MEIZU_APPKEY);
        } else if (brand.equalsIgnoreCase("OPPO")) {
            OppoRegister.register(this, Constant.OPPO_APPKEY, Constant.OPPO_APPSECRET);
        } else if (brand.equalsIgnoreCase("vivo")) {
            VivoRegister.register(this);
        } else {
            MiPushRegistar.register(this, Constant.KEY_XIAOMI_APPID, Constant.KEY_XIAOMI_APPKEY);
        }
    }

    /**
     * 监听App前后台切换，回到前台时重连WebSocket
     */
    private void initAppStatusListener() {
        // ForegroundCallbacks.init receives the Application so it can track activities across the
        // whole process. reconnect runs on each transition to the foreground.
        ForegroundCallbacks.init(this).addListener(new ForegroundCallbacks.Listener() {
            @Override
            public void onBecameForeground() {
                // App to Foreground
                // 重连
                Log.e("WsManager", "应用回到前台调用重连方法");
                WsManager.getInstance().reconnect();
            }

            @Override
            public void onBecameBackground() {
                // App to Background
            }
        });
    }

    /**
     * Returns "" until a push registration succeeds and onSuccess stores the device token.
     */
    public static String getChannelId() {
        return SPUtils.getInstance("KEY_PUSH_CHANNELID").getString("KEY_PUSH_CHANNELID", "");
    }

    /**
     * Returns 0 when nobody is logged in. It also writes Constant.Login_Uid ("0" in that case),
     * which changes which per-user chat index keys later calls use.
     */
    public static int getIMId() {
        UserEntity userEntity = getLoginUser();
        int MUserIM = 0;
        if (userEntity != null) {
            MUserIM = userEntity.getUserIM();
        }
        Constant.Login_Uid = String.valueOf(MUserIM);
        return MUserIM;
    }

    public static String getToken() {
        return SPUtils.getInstance().getString("token");
    }

    /**
     * "0" stands for the logged-out case, matching the 0 IM id that getIMId returns.
     */
    public static String getLoginUserId() {
        UserEntity userEntity = getLoginUser();
        if (userEntity != null) {
            return userEntity.getUid();
        }
        return "0";
    }

    /**
     * Without a user, the fixed default organisation name is returned.
     */
    public static String getOrganizeName() {
        UserEntity userEntity = getLoginUser();
        if (userEntity != null) {
            return userEntity.getOrganizeName();
        }
        return "教育局";
    }

    /**
     * Stores a single plugin for the whole process. A later call replaces the earlier one.
     */
    public static void setCordovaPlugin(CordovaPlugin mCordovaPlugin) {
        BaseApplication.mCordovaPlugin = mCordovaPlugin;
    }

    public static CordovaPlugin getCordovaPlugin() {
        return mCordovaPlugin;
    }


    /**
     * Returns the same object as getContext.
     */
    public static Context getApplication() {
        return application;
    }

    //获取主线程id
    public static int getMainTid() {
        // Returns 0 if called before onCreate.
        return mainTid;
    }

    //获取Handler对象
    public static Handler getHandler() {
        // Null before onCreate. After onCreate it is the main-looper handler that initUpush
        // created.
        return handler;
    }


    /**
     * Login_Name prefers the real name: with realName "" and userName "abc" it becomes "abc".
     * Login_Uid is the IM id as text, and it scopes the chat index keys, so this should run before
     * the index setters and getters.
     */
    public static void initUserData() {
        UserEntity userEntity = getLoginUser();
        if (userEntity != null) {
            Constant.Login_Name = TextUtils.isEmpty(userEntity.getRealName()) ? userEntity.getUserName() : userEntity.getRealName();
            Constant.Login_Uid = String.valueOf(userEntity.getUserIM());
        }
    }

    //跳转到登录
    public static void gotoLogin(Activity activity) {
        // sContext is the Application, not an Activity, so FLAG_ACTIVITY_NEW_TASK is required.
        // EXCLUDE_FROM_RECENTS keeps the login task out of the recents list.
        Intent intent = new Intent(sContext, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        sContext.startActivity(intent);
    }

    public static UserEntity getLoginUser() {
        // Re-parses the stored JSON on every call, so each call returns a new UserEntity and
        // overwrites sUserEntity. Only when nothing is stored does it return the previous cache,
        // which may be null.
        String userJson = SPUtils.getInstance().getString("PREF_KEY_USER_JSON", "");
        if (!TextUtils.isEmpty(userJson)) {
            sUserEntity = new Gson().fromJson(userJson, UserEntity.class);
        }
        return sUserEntity;
    }

    /**
     * Only replaces the in-memory cache; getLoginUser still prefers the stored JSON whenever that is
     * non-empty.
     */
    public static void setUser(UserEntity user) {
        sUserEntity = user;
        if (user != null) {
            user.toJson();
        }
    }

    public static String getChatUserAvart(String uid) {
        String uAvatar = "";
        // Constant.Login_Uid must be non-null. For the logged-in user the avatar comes from
        // sUserEntity, which must already be loaded by getLoginUser or setUser.
        if (Constant.Login_Uid.equals(uid)) {
            uAvatar = sUserEntity.getHeadIcon();
        }
        // Users other than the logged-in one, and a logged-in user without a head icon, are looked
        // up in the KEY_FACES index. A missing entry leaves uAvatar null, and the isEmpty check
        // below turns that into "".
        if (TextUtils.isEmpty(uAvatar)) {
            Map<String, String> faceslist = null;
            try {
                String faceJson = SPUtils.getInstance().getString("KEY_FACES" + Constant.Login_Uid, "");
                if (!"".equals(faceJson)) {
                    faceslist = new Gson().fromJson(faceJson, new TypeToken<Map<String, String>>() {
                    }.getType());
                    uAvatar = faceslist.get(uid);
                }
            } catch (Exception e) {
            }
        }

        if (!TextUtils.isEmpty(uAvatar)) {
            // Relative paths get the image server prefix: "a/b.png" becomes IMG_SERVER_URL +
            // "a/b.png". Values starting with "http", which includes "https", are returned
            // unchanged.
            if (uAvatar.indexOf("http") != 0) {
                uAvatar = Constant.IMG_SERVER_URL + uAvatar;
            }
            return uAvatar;
        }
        return "";
    }

    public static void updateChatUserAvart(String uid, String
            avatar) {
        // Only an index that already exists is changed. If setChatUsersIndex has not stored one
        // for the current Login_Uid, nothing is saved. Parse failures are swallowed.
        Map<String, String> faceslist = null;
        try {
            String faceJson = SPUtils.getInstance().getString("KEY_FACES" + Constant.Login_Uid, "");
            if (!"".equals(faceJson)) {
                faceslist = new Gson().fromJson(faceJson, new TypeToken<Map<String, String>>() {
                }.getType());
                faceslist.put(uid, avatar);
                SPUtils.getInstance().put("KEY_FACES" + Constant.Login_Uid, new Gson().toJson(faceslist));
            }
        } catch (Exception e) {
        }
    }

    public static String getChatUserName(String uid) {
        // Returns "" for an unknown uid, a missing index or unreadable JSON, so callers never get
        // null.
        String uName = "";
        Map<String, String> uNamelist = null;
        try {
            String unamesJson = SPUtils.getInstance().getString("KEY_UNAMES" + Constant.Login_Uid, "");
            if (!"".equals(unamesJson)) {
                uNamelist = new Gson().fromJson(unamesJson, new TypeToken<Map<String, String>>() {
                }.getType());
                uName = uNamelist.get(uid);
            }
        } catch (Exception e) {
        }
        if (uName == null) {
            return "";
        }
        return uName;
    }

    public static String getChatGroupAvart(String gid) {
        String uAvatar;
        Map<String, String> faceslist = null;
        try {
            // If gid is not in the map, uAvatar is null, indexOf throws, and the catch sets
            // uAvatar to "".
            String faceJson = SPUtils.getInstance().getString("KEY_GROUP_FACES" + Constant.Login_Uid, "");
            if (!"".equals(faceJson)) {
                faceslist = new Gson().fromJson(faceJson, new TypeToken<Map<String, String>>() {
                }.getType());
                uAvatar = faceslist.get(gid);
                if (uAvatar.indexOf("http") != 0) {
                    uAvatar = Constant.IMG_SERVER_URL + uAvatar;
                }
            } else {
                uAvatar = "";
            }
        } catch (Exception e) {
            uAvatar = "";
        }
        // A value already prefixed above is prefixed a second time only if IMG_SERVER_URL itself
        // does not begin with "http".
        if (!TextUtils.isEmpty(uAvatar)) {
            if (uAvatar.indexOf("http") != 0) {
                uAvatar = Constant.IMG_SERVER_URL + uAvatar;
            }
            return uAvatar;
        }
        return "";
    }

    public static String getChatGroupName(String gid) {
        // Follows the same rules as getChatUserName, but reads the group name index and returns ""
        // on every miss.
        String uName = "";
        Map<String, String> uNamelist = null;
        try {
            String unamesJson = SPUtils.getInstance().getString("KEY_GROUP_UNAMES" + Constant.Login_Uid, "");
            if (!"".equals(unamesJson)) {
                uNamelist = new Gson().fromJson(unamesJson, new TypeToken<Map<String, String>>() {
                }.getType());
                uName = uNamelist.get(gid);
            }
        } catch (Exception e) {
        }
        if (uName == null) {
            return "";
        }
        return uName;
    }

    /**
     * 记录群组信息
     *
     * @param groupjson
     */
    public static void setGroupIndex(String groupjson) {
        // The raw JSON is saved under "groupjson" before parsing, so a parse failure still leaves
        // it stored. Only JSONException is caught; Gson parse errors propagate to the caller.
        try {
            SPUtils.getInstance().put("groupjson", groupjson);
            //把JSON数据转换成List<ChatUserEntity>类型
            Groups = new Gson().fromJson(groupjson, new TypeToken<List<ChatUserEntity>>() {
            }.getType());
            JSONObject unamesjson = new JSONObject();
            JSONObject facesjson = new JSONObject();
            // For a duplicate id, the last entry's name and face win. A null name or face removes
            // the key from the map (org.json put with null), and a null id throws JSONException,
            // which skips writing both indexes.
            for (int i = 0; i < Groups.size(); i++) {
                unamesjson.put(Groups.get(i).getId(), Groups.get(i).getName());
                facesjson.put(Groups.get(i).getId(), Groups.get(i).getFace());
            }
            // Keys end in the current Login_Uid, so an index written while Login_Uid is unset or
            // "0" cannot be found after login.
            SPUtils.getInstance().put("KEY_GROUP_FACES" + Constant.Login_Uid, facesjson.toString());
            SPUtils.getInstance().put("KEY_GROUP_UNAMES" + Constant.Login_Uid, unamesjson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 清空用户信息
     */
    public static void clearStore() {
        // Only the default SPUtils file is cleared; the push device token lives in its own
        // "KEY_PUSH_CHANNELID" file and survives. setUser(null) must follow, or getLoginUser would
        // keep returning the cached entity after the stored JSON is gone.
        SPUtils.getInstance().clear();
        setUser(null);
    }


    public static void setChatUsersIndex(String chatuserjson) {
        try {
            // Works like setGroupIndex, but builds the per-user KEY_FACES and KEY_UNAMES indexes
            // that getChatUserAvart, getChatUserName and updateChatUserAvart read.
            SPUtils.getInstance().put("userjson", chatuserjson);
            //把JSON数据转换成List<ChatUserEntity>类型
            chatUsers = new Gson().fromJson(chatuserjson, new TypeToken<List<ChatUserEntity>>() {
            }.getType());
            JSONObject unamesjson = new JSONObject();
            JSONObject facesjson = new JSONObject();
            for (int i = 0; i < chatUsers.size(); i++) {
                unamesjson.put(chatUsers.get(i).getId(), chatUsers.get(i).getName());
                facesjson.put(chatUsers.get(i).getId(), chatUsers.get(i).getFace());
            }
            SPUtils.getInstance().put("KEY_FACES" + Constant.Login_Uid, facesjson.toString());
            SPUtils.getInstance().put("KEY_UNAMES" + Constant.Login_Uid, unamesjson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getCurUserAvatar() {
        // Reads the cache without re-parsing, so it reflects the last getLoginUser or setUser call;
        // "" when nothing is cached.
        return sUserEntity != null ? sUserEntity.getHeadIcon() : "";
    }

    /**
     * 初始化屏幕大小和像素密度
     */
    private void initScreenSize() {
        // Reads the resource display metrics once, at the orientation in use when onCreate runs.
        DisplayMetrics dm = getApplicationContext().getResources()
                .getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screenDensity = dm.density;
    }

    /**
     * Android 6.0权限适配
     * 定位权限申请
     */
    public static void setLocationPermisstion(Context context) {
        // 定位权限申请
        if (Build.VERSION.SDK_INT > 28 && getContext().getApplicationInfo().targetSdkVersion > 28) {
            // 额外申请后台定位权限
            needPermissions = new String[6];
            needPermissions[0]  = Manifest.permission.ACCESS_COARSE_LOCATION;
            needPermissions[1] = Manifest.permission.ACCESS_FINE_LOCATION;
            needPermissions[2] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            needPermissions[3] = Manifest.permission.READ_EXTERNAL_STORAGE;
            needPermissions[4] = Manifest.permission.READ_PHONE_STATE;
            needPermissions[5] =BACKGROUND_LOCATION_PERMISSION;
        }
        // A request for all of them is made when any of the five permissions is denied. context
        // must be an Activity for the cast, and results return with request code
        // BAIDU_READ_PHONE_STATE (100).
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            //如果没有定位权限 需要动态申请权限
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // 动态申请
                ActivityCompat.requestPermissions((Activity) context, needPermissions, BAIDU_READ_PHONE_STATE);
            }
        }
    }


    // Storage Permissions
    public static boolean isGrantExternalRW(Activity activity, int code) {
        // Returns true below API 23 or when write access is already granted. Otherwise it requests
        // read and write access under code and returns false, and the answer arrives later in the
        // Activity's permission callback. An exception also gives false.
        boolean flag = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            } else {
                flag = true;
            }
        } catch (Exception e) {

        }
        return flag;
    }

    /**
     * 刷新token授权key
     *
     * @param context
     */
    public static boolean checkToken(Context context, ICallback callBack) {
        // Returns true when no refresh is needed, either because nobody is logged in or the token
        // is still valid. Returns false once a refresh request has been sent, and the result then
        // arrives only through callBack. A logged-in user needs non-null tokeninfo.
        UserEntity userEntity = getLoginUser();
        if (userEntity == null) {
            return true;
        }
        UserEntity.TokenInfo tokenInfo = userEntity.getTokeninfo();
        int expires_in = tokenInfo.getExpires_in();

        // The token counts as expired 5 s early. loginTime is in ms and expires_in in seconds, so
        // with loginTime 1,000,000 and expires_in 3600 the refresh starts once cur passes
        // 1,000,000 + 3,595,000 = 4,595,000.
        long loginTime = userEntity.getLoginTime();
        long cur = System.currentTimeMillis();
        LogUtils.e("cur:" + cur + "  lo:" + loginTime);
        //提前5秒
        if (cur > (loginTime + (expires_in - 5) * 1000L)) {

            Map<String, String> mHeaders = new HashMap<String, String>();
            mHeaders.put("Content-Type", "application/x-www-form-urlencoded");
            // The current access token goes into a Basic authorization header, and the refresh
            // token travels in the form body.
            mHeaders.put("Authorization", "Basic " + tokenInfo.getAccess_token());

            Map<String, String> mPramas = new HashMap<String, String>();
            mPramas.put("refresh_token", tokenInfo.getRefresh_token());
            mPramas.put("grant_type", "refresh_token");
            mPramas.put("client_id", "YOUR_CLIENT_ID");
            mPramas.put("client_secret", "YOUR_CLIENT_SECRET");
            // 请求刷新token
            ApiHelper.requestPost(context, Constant.getPostRefreshtoken(),
                    mPramas, mHeaders, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            // The response must be the token JSON itself. It is parsed into
                            // TokenInfo and also embedded whole as the new "tokeninfo".
                            Log.e("refreshToken", "response received");
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    UserEntity.TokenInfo tokenInfo = new Gson().fromJson(response, UserEntity.TokenInfo.class);
                                    // Only the stored JSON is rewritten. The cached sUserEntity
                                    // keeps the old token until the next getLoginUser call re-parses
                                    // it. If no user JSON is stored, nothing is saved, yet
                                    // callBack still gets onSuccess.
                                    String userJson = SPUtils.getInstance().getString("PREF_KEY_USER_JSON", "");
                                    if (!TextUtils.isEmpty(userJson)) {
                                        JSONObject userJSONObject = new JSONObject(userJson);
                                        userJSONObject.put("access_token",tokenInfo.getAccess_token()); //重写token
                                        userJSONObject.put("tokeninfo",new JSONObject(response)); //重写tokenInfo
                                        userJSONObject.put("loginTime", String.valueOf(System.currentTimeMillis())); //重写时间
                                        SPUtils.getInstance().put("PREF_KEY_USER_JSON", userJSONObject.toString());
                                    }

                                    // callBack receives the raw response string, not the parsed
                                    // TokenInfo.
                                    callBack.onSuccess(response);
                                } catch (Exception e) {
                                    // A blank response or a parse failure reports status 400. The
                                    // stored user and the cached session stay as they were.
                                    callBack.error(400, e.toString());
                                }
                            } else {
                                callBack.error(400, response);
                            }
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any Volley error, whether network failure or HTTP error, is treated
                            // as expired authorization. Storage is cleared only when a current
                            // activity exists.
                            callBack.error(400, "授权失效，请重新登录！");

                            //清空用户信息并跳转到登录界面
                            Activity activity = AppManager.getInstance()
                                    .currentActivity();
                            if (activity != null) {
                                //1先清空本地存储
                                clearStore();

                                //2跳转认证界面
                                String name = activity.getClass().getSimpleName();
                                // Activities whose simple class name appears in
                                // Constant.AUTHOR_CLASS are left in place. Any other activity gets
                                // a toast, LoginActivity is opened, and every activity except
                                // LoginActivity is finished so Back cannot return to the old
                                // session.
                                if (!Constant.AUTHOR_CLASS.contains(name)) {
                                    ToastUtils.showLong(activity, activity.getResources().getString(R.string.author_not_express));
                                    activity.startActivity(new Intent(activity, LoginActivity.class));
                                    AppManager.getInstance().finishAllActivityExcept(LoginActivity.class);
                                }
                            }
                        }
                    });
            return false;
        }
        return true;
    }

    /**
     * 检测最新版版本
     */
    public static void checkVersion(final Context context) {
        // context must be an Activity because of the cast below. If storage permission is missing,
        // the request is made and the method returns without checking, so the caller has to call
        // again after permission is granted.
        if (context == null) {
            return;
        }
        if (!isGrantExternalRW((Activity) context, REQUEST_EXTERNAL_STORAGE)) {
            return;
        }
        UpdateVersionUtil.UpdateListener mUpdateListener = new UpdateVersionUtil.UpdateListener() {

            @Override
            public void onUpdateReturned(int updateStatus,
                                         final VersionInfo versionInfo) {
                // YES shows the update dialog and NO does nothing. NOWIFI first warns about mobile
                // data, then opens the same dialog on confirm. ERROR and TIMEOUT show toasts
                // through the Application context.
                if (updateStatus == UpdateVersionUtil.YES) {
                    UpdateVersionUtil.showDialog(context, versionInfo);
                } else if (updateStatus == UpdateVersionUtil.NO) {

                } else if (updateStatus == UpdateVersionUtil.NOWIFI) {
                    MyAlertDialog myAlertDialog = new MyAlertDialog(context,
                            1);
                    myAlertDialog.setTitle("温馨提示");
                    myAlertDialog.setMessage("当前非wifi网络,下载会消耗手机流量!");
                    myAlertDialog.setPositiveListener(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            UpdateVersionUtil.showDialog(context, versionInfo);
                        }
                    });
                    myAlertDialog.show();
                } else if (updateStatus == UpdateVersionUtil.ERROR) {
                    ToastUtils.showLong(getContext(), "检测失败，请稍后重试！");
                } else if (updateStatus == UpdateVersionUtil.TIMEOUT) {
                    ToastUtils.showLong(getContext(), "链接超时，请检查网络设置!");
                }
            }

        };
        UpdateVersionUtil.checkVersion(context, mUpdateListener);
    }

    /**
     * 获取所有用户和群组的id、名字、头像索引并保存
     */
    public static void getAllORGANDUSER(final ICallback callBack) {
        // The response has to hold data.userjson and data.groupjson. getString returns each value
        // as text, which the index setters then re-parse with Gson.
        ApiHelper.getZHXYInfo(getContext(), new ICallback() {
            @Override
            public void onSuccess(Object obj) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(obj.toString());
                    JSONObject dataJson = jsonObject.getJSONObject("data");
                    String chatuserjson = dataJson.getString("userjson");
                    String groupjson = dataJson.getString("groupjson");

                    //保存所有用户的id 名字列表
                    BaseApplication.setChatUsersIndex(chatuserjson);
                    //保存所有群组的id 名字列表
                    BaseApplication.setGroupIndex(groupjson);

                    // callBack is called only after both indexes are saved. Any exception, request
                    // error or failure reaches no callback at all, so callers receive no signal in
                    // those cases.
                    callBack.onSuccess(obj);

                } catch (Exception e) {

                }
            }

            @Override
            public void error(int status, String errorinfo) {

            }

            @Override
            public void inProgress(float progress, long total, int id) {

            }

            @Override
            public void onFail(String e) {

            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Logs only the first resume after the app went to the background. Later resumes see
        // isBackGround false and do nothing.
        if (isBackGround) {
            // 切换到前台
            isBackGround = false;
            LogUtils.i("bo", "APP回到了前台");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI is hidden, which marks the move
        // to the background for the next onActivityResumed.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            isBackGround = true;
            LogUtils.i("bo", "APP遁入后台");
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes from secondary dex files can be
        // loaded when onCreate initialises the SDKs.
        MultiDex.install(this);   // 方法数超出限制解决办法
    }
}
