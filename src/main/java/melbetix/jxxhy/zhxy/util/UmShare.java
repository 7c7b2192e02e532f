/*
 * Shares content from a Cordova-backed Android app to QQ, QZone and WeChat, and opens WeChat mini
 * programs. UmCommonShare stores the calling activity and the Cordova callback in static fields.
 * It then either hands a web page or a release mini-program card to the Umeng ShareAction, or
 * sends a non-release mini-program card straight through the WeChat SDK. Umeng results come back
 * through the single static shareListener, which shows a toast and answers the stored callback.
 * The direct WeChat paths build SendMessageToWX or WXLaunchMiniProgram requests themselves and
 * report nothing back to the callback.
 */
package melbetix.jxxhy.zhxy.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMWeb;

import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *description:友盟公用分享工具类
 */
public class UmShare {
    /**
     * Set by each UmCommonShare call and read later by the listener toasts and by getBitmap; it is
     * null until the first call.
     */
    private static Activity mActivity;
    /**
     * The Cordova callback of the latest UmCommonShare call; the listener checks it for null
     * before answering.
     */
    private static CallbackContext callback;
    /**
     * 通用分享，支持QQ（type=0;）、QZone（type=1;）、微信好友（type=2;）、微信朋友圈（type=3;）以及微信小程序（type=4;）
     *
     * @param activity
     * @param type           分享平台
     * @param title          分享标题
     * @param description    描述
     * @param imageUrl       分享图片地址（目前分享显示本地图片）
     * @param webpageUrl     h5页面（如果是微信小程序，则是小程序路径）
     * @param miniProgramType 小程序版本0（正式版）1（开发版）2（体验版）
     */
    public static void UmCommonShare(Activity activity, int type, String title, String description,
                                     String imageUrl, String webpageUrl, int miniProgramType,
                                     CallbackContext callbackContext) {
        // These overwrite whatever an earlier call stored, so only the latest activity and
        // callback are kept.
        mActivity = activity;
        callback = callbackContext;
        // QQ is the fallback for any type without a case. Type 4 also leaves it at QQ, but the
        // mini-program branch never reads platform.
        SHARE_MEDIA platform = SHARE_MEDIA.QQ;
        switch (type) {
            case 0:
                platform = SHARE_MEDIA.QQ;
                break;
            case 1:
                platform = SHARE_MEDIA.QZONE;
                break;
            case 2:
                platform = SHARE_MEDIA.WEIXIN;
                break;
            case 3:
                platform = SHARE_MEDIA.WEIXIN_CIRCLE;
                break;
            case 4:
                break;
        }
        // Built even when imageUrl is empty, but attached as a thumbnail only when it is not.
        UMImage image = new UMImage(activity, imageUrl);

        // Any type below 4 goes here, so a negative type such as -1 is shared to QQ as a web page.
        // A type above 4 matches neither branch, so nothing is sent and the callback gets no
        // answer.
        if (type < 4) {
            //网页分享
            UMWeb web = new UMWeb(webpageUrl);
            web.setTitle(title);//标题
            if(!TextUtils.isEmpty(imageUrl)){
                web.setThumb(image);  //缩略图
            }
            web.setDescription(description);//描述

            new ShareAction(activity)
                    .setPlatform(platform)
                    .withMedia(web)
                    .setCallback(shareListener)
                    .share();
        }
        if (type == 4) {
            // Only a release mini program (0) goes through Umeng. The values 1, 2 or any other
            // value go to shareMiniProgram, which reports no result to the callback.
            if (miniProgramType == 0){
                //小程序分享
                UMMin min = new UMMin(webpageUrl);
                if(!TextUtils.isEmpty(imageUrl)){
                    min.setThumb(image);
                }

                min.setTitle(title);
                min.setDescription(description);
                // 小程序页面路径
                min.setPath(webpageUrl);
                // 小程序原始id
                min.setUserName(Constant.KEY_WEIXIN_MINI_ID);
                // Mini-program cards on this path are always sent to WeChat friends, never to
                // Moments.
                new ShareAction(activity)
                        .withMedia(min)
                        .setPlatform(SHARE_MEDIA.WEIXIN)
                        .setCallback(shareListener)
                        .share();
            } else {
                shareMiniProgram(activity,type,title,description,imageUrl,webpageUrl,miniProgramType,
                        callbackContext);
            }

        }
    }

    /**
     * This single static listener serves every share. It reads mActivity and callback at the moment
     * the result arrives, not at the moment the share started.
     */
    private static UMShareListener shareListener = new UMShareListener() {

        @Override

        public void onResult(SHARE_MEDIA platform) {

            Toast toast = Toast.makeText(mActivity, "分享成功！", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // Skipped when no callback was stored; the toast is shown either way.
            if(callback != null) {

                JSONObject jsonObject = new JSONObject();

                try {

                    jsonObject.put("platform", platform.getName());

                } catch (JSONException e) {

                    e.printStackTrace();

                }

                callback.success(jsonObject);

            }

        }



        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }



        @Override

        public void onError(SHARE_MEDIA platform, Throwable t) {

            Toast toast = Toast.makeText(mActivity, "分享失败！", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            if(callback != null) {

                JSONObject jsonObject = new JSONObject();

                try {

                    jsonObject.put("platform", platform.getName());
                    // If the throwable has no message, org.json's put with a null value leaves the
                    // key out, so the error object may carry only platform.
                    jsonObject.put("message", t.getMessage());



                } catch (JSONException e) {
                    e.printStackTrace();

                }

                // Only failures use error; a success and a cancel both go through success.
                callback.error(jsonObject);

            }

        }



        @Override

        public void onCancel(SHARE_MEDIA platform) {
            Toast toast = Toast.makeText(mActivity, "取消分享！", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            if(callback != null) {

                JSONObject jsonObject = new JSONObject();

                try {

                    jsonObject.put("platform", platform.getName());

                    // Since a cancel also arrives through success, this flag is what lets the
                    // JavaScript side tell it apart from a real share.
                    jsonObject.put("cancel", true);

                } catch (JSONException e) {

                    e.printStackTrace();

                }

                callback.success(jsonObject);

            }


        }

    };

    /**
     * 微信分享（path路径有固定格式，故使用微信sdk接口）
     * @param activity
     * @param type
     * @param title
     * @param description
     * @param imageUrl
     * @param webpageUrl
     */
    private static void shareWeixin(Activity activity, int type, String title, String description,
                                    String imageUrl,String webpageUrl,CallbackContext callbackContext){
        //初始化一个WXWebpageObject，填写url
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;

        //用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // No thumbnail is set here; the activity and imageUrl parameters are not read.
        msg.title = title;
        msg.description = description;
        int scene = SendMessageToWX.Req.WXSceneSession;
        // Types other than 2 and 3 keep the friends scene set just above; for example, type 0
        // still shares to a friend chat.
        switch (type){
            case 2:
                scene = SendMessageToWX.Req.WXSceneSession;//好友
                break;
            case 3:
                scene = SendMessageToWX.Req.WXSceneTimeline;//朋友圈
                break;
        }
        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction string labels this request so the WeChat response can be matched to it.
        req.transaction = "webpage";
        req.message = msg;

        //scene 微信分享场景 ：0表示好友，1表示朋友圈，2表示收藏
        req.scene = scene;
        //请求微信的API
        HomeActivity.getInstence().mWxapi.sendReq(req);
    }

    /**
     * 微信小程序分享
     * @param activity
     * @param type
     * @param title
     * @param description
     * @param imageUrl
     * @param webpageUrl
     */
    private static void shareMiniProgram(Activity activity, int type, String title, String description,
                                         String imageUrl, String webpageUrl,int miniProgramType,
                                         CallbackContext callbackContext) {

        // The initial 2 is always replaced, because every case, default included, assigns
        // programType. Here miniProgramType 1 maps to the test build, 2 to preview, and anything
        // else to release.
        int programType = 2;
        switch (miniProgramType) {
            case 0:
                programType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                break;
            case 1:
                programType = WXMiniProgramObject.MINIPROGRAM_TYPE_TEST;
                break;
            case 2:
                programType = WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW;
                break;
            default:
                programType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                break;
        }
        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = webpageUrl;//兼容低版本的网页链接
        miniProgram.miniprogramType = programType;//微信小程序版本 0是正式版，1是开发版，2是体验版
        miniProgram.userName = Constant.KEY_WEIXIN_MINI_ID;//小程序原始ID
        // path and webpageUrl receive the same string, so the caller passes a mini-program path,
        // and webpageUrl then only serves as the fallback for older clients.
        miniProgram.path = webpageUrl;//传入路径而不是完整路径
        WXMediaMessage msg = new WXMediaMessage(miniProgram);
        msg.title = title;
        msg.description = description;
        // The thumbnail is always the bundled launch image; imageUrl is never used for it. This
        // needs mActivity, which UmCommonShare sets before calling here.
        msg.thumbData = Bitmap2Bytes();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "miniProgram";
        req.message = msg;
        // Always the friends scene, whatever type was passed.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        // Sent through the API object reached via HomeActivity.getInstence() rather than a new
        // one, so it depends on that object's mWxapi being set up.
        HomeActivity.getInstence().mWxapi.sendReq(req);
    }
    public static Bitmap getBitmap() {
        // mActivity is set only by UmCommonShare, so that method must have run first.
        return BitmapFactory.decodeResource(mActivity.getResources(),
                Tools.getLuanchImg());
    }

    public static byte[] Bitmap2Bytes() {
        Bitmap bm = getBitmap();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value 50 here; the output size depends
        // only on the image.
        bm.compress(Bitmap.CompressFormat.PNG, 50, baos);
        return baos.toByteArray();
    }


    /**
     * Opens a WeChat mini program directly, without Umeng and without any result callback.
     */
    public static void gotoWxMini(Context context, String minaId, String path, int type) {
        // An empty or null minaId falls back to the app's own mini-program id.
        if(TextUtils.isEmpty(minaId)){
            minaId = Constant.KEY_WEIXIN_MINI_ID;
        }
        // Same mapping as in shareMiniProgram: 0 is release, 1 is test, 2 is preview, and a value
        // such as 7 falls to the default release build.
        int programType = 2;
        switch (type) {
            case 0:
                programType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                break;
            case 1:
                programType = WXMiniProgramObject.MINIPROGRAM_TYPE_TEST;
                break;
            case 2:
                programType = WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW;
                break;
            default:
                programType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                break;
        }
        // A new IWXAPI is created on each call from the given context and the configured app id,
        // unlike the share paths, which reuse HomeActivity's instance.
        IWXAPI wxapi = WXAPIFactory.createWXAPI(context, Constant.getWxAppid());
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = minaId;
        req.path = path;
        req.miniprogramType = programType;
        wxapi.sendReq(req);//拉起微信小程序
    }
}
