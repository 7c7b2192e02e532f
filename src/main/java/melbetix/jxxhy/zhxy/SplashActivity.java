/*
 * Shows a splash image, asks for privacy consent on first run, then fades the image in and sends
 * the user to login or home. onCreate either shows PrivacyDialog or goes straight to initAll,
 * which starts VFChatService, builds the fade and clears the WebView cache when the app version
 * changes. When the two-second fade ends, onAnimationEnd reads the stored login user and token age
 * to pick LoginActivity or HomeActivity, refreshing the token first when it is about to expire.
 * The activity registers itself with AppManager on creation and removes itself on destroy.
 */
package melbetix.jxxhy.zhxy;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.blankj.utilcode.util.SPUtils;

import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.entity.UserEntity;
import melbetix.jxxhy.zhxy.service.VFChatService;
import melbetix.jxxhy.zhxy.socket.ICallback;
import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;
import melbetix.jxxhy.zhxy.util.AppHelper;
import melbetix.jxxhy.zhxy.util.AppManager;
import melbetix.jxxhy.zhxy.util.Constant;
import melbetix.jxxhy.zhxy.util.FileUtils;
import melbetix.jxxhy.zhxy.util.SystemUtils;
import melbetix.jxxhy.zhxy.util.ToastUtils;
import melbetix.jxxhy.zhxy.util.ZipUtils;
import melbetix.jxxhy.zhxy.widget.PrivacyDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 闪屏页
 */
public class SplashActivity extends Activity implements Animation.AnimationListener{

    /**
     * Created in initData with this activity as listener, so its end drives navigation;
     * unzipLocalH5 restarts it after extracting the H5 bundle.
     */
    AlphaAnimation alphaAnimation;
    private ImageView mSplashIv,mSplashIvs;

    private long currentTimeMillis;
    private int REQUEST_CODE_ASK_WRITE_SETTINGS = 199;
    private String mPageName = "SplashActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // This local shadows the field of the same name; the field stays null until initView
        // assigns it, which initData relies on.
        ImageView mSplashIv = (ImageView) findViewById(R.id.splash_iv);

        int redId;
        try {
            redId = this.getResources().getIdentifier("ic_splash_org", "drawable", this.getPackageName());
        }catch (Exception e){
            e.printStackTrace();
            redId = R.drawable.ic_splash;
        }
        // getIdentifier returns 0 when no drawable named ic_splash_org exists, so the bundled
        // ic_splash is used as the fallback in that case as well as on exception.
        if (redId == 0) redId = R.drawable.ic_splash;
        mSplashIv.setBackgroundResource(redId);//设置启动页背景


        AppManager.getInstance().addActivity(this);


        // The same preferences file also stores the last seen app version under KEY_APP_VERSION in
        // initAll.
        SPUtils spUtils = SPUtils.getInstance("KEY_APP_VERSION");
        boolean sp_privacy = spUtils.getBoolean("sp_privacy",false);
        if(sp_privacy == false  ){
            final PrivacyDialog privacyDialog = new PrivacyDialog(this);
            privacyDialog.setPeivacyListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(SplashActivity.this, ThirdWebView.class);
                    Bundle bundle = new Bundle();
                    String baseUrl = "http://app.campus.example/privacy.html";
                    bundle.putString("url", baseUrl );
                    intent.putExtras(bundle);
                    SplashActivity.this.startActivity(intent);
                    SplashActivity.this.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                }
            });
            privacyDialog.setPositiveListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only a which value of 1 continues start-up; any other value closes the
                    // splash without starting the service or navigation.
                    if (which == 1) {
                        initAll();
                    } else {
                        finish();
                    }
                }
            });
            privacyDialog.show();
        }else{
            initAll();
        }

    }

    /**
     * 隐私协议同意后加载
     */
    private void initAll(){
        Constant.ISCHACKVERSION = false;
        Constant.ISONESETBAGDE = false;
        // The chat service is started before any screen change, so it is running whether the user
        // ends on login or home.
        startService(new Intent(this, VFChatService.class));

        // initView must run before initData, because initData starts the animation on the
        // mSplashIv field set here.
        initView();
        initData();
        initEvent();


        SPUtils sPUtils = SPUtils.getInstance("KEY_APP_VERSION");
        String spVersion = sPUtils.getString("KEY_APP_VERSION","1.0.0");
        String release = SystemUtils.getAppVersionName( BaseApplication.getContext() );
        // With a stored 1.0.0 and a current 1.2.0 the WebView cache is cleared once, then 1.2.0 is
        // saved so the next launch skips it; a first run on 1.0.0 clears nothing because of the
        // default.
        if(!release.equals(spVersion)){
            FileUtils.clearWebViewCache(this);
        }
        sPUtils.put("KEY_APP_VERSION",release);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Fades from fully transparent to opaque over 2000 ms with no repeat; onAnimationEnd then
        // performs the routing.
        alphaAnimation = new AlphaAnimation(0, 1);
        // 动画时间
        alphaAnimation.setDuration(2000);
        // 动画重复次数
        alphaAnimation.setRepeatCount(0);
        // 设置监听器, 监听动画的状态
        alphaAnimation.setAnimationListener(this);
        mSplashIv.startAnimation(alphaAnimation);
    }

    //本地解压
    private void unzipLocalH5(){
        File wwwzip = new File(getFilesDir(), "www.zip");
        try {
            if(wwwzip.exists() && wwwzip.isDirectory() ){
                AppHelper.deleteFolderFile(wwwzip.getAbsolutePath(),true);;
            }

            InputStream inputStream = this.getAssets().open("www.zip");
            byte[] bytes = new byte[1024];
            int len;
            FileOutputStream fileOutputStream = new FileOutputStream(wwwzip);
            while ((len = inputStream.read(bytes)) != -1) {
                fileOutputStream.write(bytes, 0, len);
            }
            fileOutputStream.close();
            inputStream.close();

            ZipUtils.UnZipFolder(wwwzip.getAbsolutePath(), getWebH5BaseName());
            SPUtils sPUtils = SPUtils.getInstance();
            sPUtils.put("KEY_H5_VERSION","1.0.0");
            alphaAnimation.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化View
     */
    private void initView() {
        mSplashIv = (ImageView) findViewById(R.id.splash_iv);
    }

    /**
     * Creates files/h5 on first use so callers always get an existing directory; getWebH5BaseName
     * returns the same path as a string.
     */
    public File getWebH5BaseFile(){
        File dirBase = new File(getFilesDir() + "/h5");
        if(!dirBase.exists()){
            dirBase.mkdirs();
        }
        return  dirBase;
    }

    public  String getWebH5BaseName(){
        File dirBase = new File(getFilesDir() + "/h5");
        if(!dirBase.exists()){
            dirBase.mkdirs();
        }
        return  dirBase.getAbsolutePath();
    }

    /**
     * 设置监听器
     */
    private void initEvent() {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        mSplashIv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        // A null login user goes straight to login; otherwise the stored user data is loaded and
        // the token age decides the target.
        UserEntity user = BaseApplication.getLoginUser();
        if (user == null) {
            doAction(LoginActivity.class);
        } else {
            UserEntity.TokenInfo tokeninfo = user.getTokeninfo();
            BaseApplication.initUserData();
            int expires_in = tokeninfo.getExpires_in();
            long loginTime = user.getLoginTime();
            currentTimeMillis = System.currentTimeMillis();
            // 令牌即将过期（提前5秒）时先刷新
            if (currentTimeMillis > (loginTime + (expires_in - 5) * 1000L) ) {
                // Only a successful refresh reaches home; both error and onFail show the same
                // toast and fall back to login.
                BaseApplication.checkToken(SplashActivity.this, new ICallback() {
                    @Override
                    public void onSuccess(Object o) {
                        doAction(HomeActivity.class);
                    }

                    @Override
                    public void error(int code, String msg) {
                        ToastUtils.showLong(SplashActivity.this, "授权失效，请重新登录！");
                        doAction(LoginActivity.class);
                    }

                    @Override
                    public void onFail(String str) {
                        ToastUtils.showLong(SplashActivity.this, "授权失效，请重新登录！");
                        doAction(LoginActivity.class);
                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {

                    }
                });
            } else {
                doAction(HomeActivity.class);
            }
        }

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Finishing after startActivity removes the splash from the back stack, so Back never returns
     * to it.
     */
    public void doAction(Class c){
        final Intent intent = new Intent(this,c);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in onCreate so AppManager drops this activity when it is
        // destroyed.
        AppManager.getInstance().finishActivity(this);
    }
}
