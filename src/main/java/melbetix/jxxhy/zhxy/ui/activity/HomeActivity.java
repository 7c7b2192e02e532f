/*
 * Runs the app's main screen: a TabLayout of four custom tab views drives a VFViewPager of four
 * web-view fragments, with a badge on the first tab showing the unread conversation count.
 * initData wires things in order: it finds the views first, then registers with WeChat, starts the
 * WsManager socket, builds the pages and tabs, and opens on tab 1. Pager layout changes hide the
 * bottom bar while the soft keyboard is up. Pressing back twice within 2 s closes the database and
 * exits. Activity and permission results are passed on to the Cordova plugin, UMShare and the
 * fragments.
 */
package melbetix.jxxhy.zhxy.ui.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.android.material.tabs.TabLayout;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.base.BaseActivity;
import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.base.BaseWebviewFragment;
import melbetix.jxxhy.zhxy.db.DBXManager;
import melbetix.jxxhy.zhxy.db.dao.ConversationDao;
import melbetix.jxxhy.zhxy.db.dao.MessageDao;
import melbetix.jxxhy.zhxy.effect.VFPageAdapter;
import melbetix.jxxhy.zhxy.effect.VFViewPager;
import melbetix.jxxhy.zhxy.fragment.ApplicationFragment;
import melbetix.jxxhy.zhxy.fragment.ContactFragment;
import melbetix.jxxhy.zhxy.fragment.ConversationListFragment;
import melbetix.jxxhy.zhxy.fragment.MeFragment;
import melbetix.jxxhy.zhxy.socket.WsManager;
import melbetix.jxxhy.zhxy.util.AppManager;
import melbetix.jxxhy.zhxy.util.Constant;
import melbetix.jxxhy.zhxy.util.LogUtils;
import melbetix.jxxhy.zhxy.util.ScreenListener;
import melbetix.jxxhy.zhxy.util.Tools;
import melbetix.jxxhy.zhxy.util.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements View.OnLayoutChangeListener  {
    /*************************成员变量****************************************/
    private static HomeActivity homeActivity;
    MessageDao dao;
    ConversationDao conversationDao;
    private NotificationManager nm;
    private NotificationCompat.Builder builder;
    /**
     * 微信
     */
    public IWXAPI mWxapi;
    /*************************成员变量****************************************/

    TextView msgtv;
    @Override
    public boolean hasBackButton() {
        return false;
    }

    @Override
    protected void setMyToolBar() {
    }

    private NotificationManager manager = null;

    public static HomeActivity getInstence() {
        return homeActivity;
    }

    private void regToWx(){
        // Creates the WeChat API handle for Constant.WX_APPID and registers the app with it;
        // mWxapi is public so other code can reuse the handle.
        mWxapi = WXAPIFactory.createWXAPI(this,Constant.WX_APPID, true);
        mWxapi.registerApp(Constant.WX_APPID);

    }

    @Override
    public int initResource() {
        return R.layout.acty_home;
    }

    /**
     * mTitles, drawables and drawableSelects are parallel arrays: index i gives the title, normal
     * icon and selected icon of tab i, which shows page i of listFragment.
     */
    String[] mTitles = {"消息", "应用", "通讯录",  "我的"};
    int[] drawables = {R.drawable.icon_1, R.drawable.icon_2,  R.drawable.icon_3, R.drawable.icon_4};
    int[] drawableSelects = {R.drawable.icon_1_1, R.drawable.icon_2_1, R.drawable.icon_3_1, R.drawable.icon_4_1};

    VFViewPager viewpager;
    View view_line;
    TabLayout mTabLayout;

    /**
     * These hold color resource ids, not colors; they are resolved through getResources().getColor
     * each time a tab is painted.
     */
    int home_tab_text = R.color.home_tab_text,colorPrimaryDark= R.color.colorPrimaryDark;
    List<BaseWebviewFragment> listFragment;

    /**************************布局属性********************************************/
    private int screenHeight = 0;
    /**
     * A height drop larger than this counts as the soft keyboard opening; for a 1920 px display it
     * is 1920 / 3 = 640 px.
     */
    private int keyHeight = 0;
    public String perRoute = "";
    private PowerManager.WakeLock m_wakeLockObj = null;

    @Override
    protected void initData() {
        // Must run first, because the following lines use viewpager and mTabLayout.
        initView();
        regToWx();
        homeActivity = this;
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        keyHeight = screenHeight / 3;
        viewpager.addOnLayoutChangeListener(this);
        WsManager.getInstance().init();
        dao = new MessageDao();
            conversationDao = new ConversationDao();


        listFragment = new ArrayList<BaseWebviewFragment>();
        listFragment.add(new ConversationListFragment());
        listFragment.add(new ApplicationFragment());
        listFragment.add(new ContactFragment());
        listFragment.add(new MeFragment());

        VFPageAdapter adapter = new VFPageAdapter(getSupportFragmentManager(), listFragment, mTitles);
        viewpager.setAdapter(adapter);
        // The limit equals the page count, so the pager is asked to keep all four fragments rather
        // than rebuilding them on each switch.
        viewpager.setOffscreenPageLimit(listFragment.size());
        adapter.notifyDataSetChanged();
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                resetBottomTab(position);
                // Only tabs after the first reload their data on each selection; the messages page
                // (index 0) is not refreshed here.
                if (position>0)
                  listFragment.get(position).initMyData();
                // false switches pages without the sliding animation.
                viewpager.setCurrentItem(position, false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        initBottomTab();
        // The listener is already attached, so this selection runs onTabSelected(1): it highlights
        // tab 1, calls initMyData on its fragment and moves the pager to page 1.
        mTabLayout.getTabAt(1).select();
       // The version check runs 5000 ms after start, and only when Constant.ISCHACKVERSION is
       // false.
       if(!Constant.ISCHACKVERSION)
        new Handler().postDelayed(new Runnable() {
            public void run() {
                BaseApplication.checkVersion(HomeActivity.this);
            }
        }, 5000);

    }

    @Override
    protected void initView() {
        viewpager = (VFViewPager) findViewById(R.id.viewpager);
        view_line = findViewById(R.id.view_line);
        mTabLayout = (TabLayout) findViewById(R.id.mTabLayout);
    }
    /**
     * Posts the switch to the UI thread through UiUtils so it can be called from plugin code;
     * position must be a valid tab index (0 to 3).
     */
    public void cordovaChangeTab(final int position){
        UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTabLayout.getTabAt(position).select();
            }
        });
    }

    /**
     * Icons are looked up by tab index, so drawables and drawableSelects need one entry per tab, in
     * mTitles order. Every tab must carry the custom view set in initBottomTab.
     */
    public void resetBottomTab(int selectPosition) {
        // First paints every tab in the normal color and icon, then repaints only the selected one
        // below.
        for (int a = 0; a < mTabLayout.getTabCount(); a++) {
            View view = mTabLayout.getTabAt(a).getCustomView();
            TextView tv_title = (TextView) view.findViewById(R.id.title);
            ImageView img = (ImageView) view.findViewById(R.id.img);
            tv_title.setTextColor(getResources().getColor(home_tab_text));
            img.setImageResource(drawables[a]);
        }
        TabLayout.Tab tab = mTabLayout.getTabAt(selectPosition);
        int position = tab.getPosition();
        View view = tab.getCustomView();
        TextView tv_title = (TextView) view.findViewById(R.id.title);
        ImageView img = (ImageView) view.findViewById(R.id.img);
        tv_title.setTextColor(getResources().getColor(colorPrimaryDark));
        img.setImageResource(drawableSelects[position]);
    }

    /**
     * Inflates one acty_home_tab view per title; i keeps the index in step with drawables. Only
     * the first tab's tv_message view is kept, as the unread badge msgtv.
     */
    private void initBottomTab() {
        int i = 0;
        for (String title : mTitles) {
            View view = LayoutInflater.from(this).inflate(R.layout.acty_home_tab, null);
            TextView tv_title = (TextView) view.findViewById(R.id.title);
            if (i==0)
                msgtv = (TextView) view.findViewById(R.id.tv_message);
            ImageView img = (ImageView) view.findViewById(R.id.img);
            tv_title.setText(title);
            tv_title.setTextColor(getResources().getColor(home_tab_text));
            img.setImageResource(drawables[i]);
            mTabLayout.addTab(mTabLayout.newTab().setCustomView(view));
            i++;
        }
    }

    /**
     * Hides the tab bar and its divider together; GONE rather than INVISIBLE lets the pager take
     * the freed space.
     */
    public void bottomBarStatus(boolean isShow) {
        if (isShow) {
            mTabLayout.setVisibility(View.VISIBLE);
            view_line.setVisibility(View.VISIBLE);
        } else {
            mTabLayout.setVisibility(View.GONE);
            view_line.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setBuble();
    }

    /**
     * Reads the total unread count from conversationDao on the UI thread. The badge text changes
     * only for counts above zero, and a count of 0 hides the badge. It is called from onResume and
     * is public so other code can refresh it.
     */
    public void setBuble(){
        UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int num =  conversationDao.getAllConversationUnreadNum();
                if (msgtv != null && num > 0) {
                    msgtv.setText(num+"");
                }
                msgtv.setVisibility(num>0?View.VISIBLE:View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * type 1 sends map as event attributes. type 2 with a map sends only the value of the last
     * entry in iteration order, e.g. {"k":"v"} becomes onEvent(this, eventId, "v"), and an empty
     * value falls back to the bare event. Any other type sends nothing. jsonObj is not read, and
     * map values are cast to String.
     */
    public void pageAnalytics(String eventId, int type, Map<String, String> map, JSONObject jsonObj) {
        if (type == 1) {
            //计算事件
            MobclickAgent.onEvent(this, eventId, map);
        } else if (type == 2) {
            //普通统计事件
            if (map == null) {
                MobclickAgent.onEvent(this, eventId);
            } else {
                String value = "";
                Iterator it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    value = (String) entry.getValue();
                }
                if (TextUtils.isEmpty(value)) {
                    MobclickAgent.onEvent(this, eventId);
                } else {
                    MobclickAgent.onEvent(this, eventId, value);
                }
            }
        }
    }
    /**
     * Starts at 0, so the first back press always shows the toast, because the current time minus
     * 0 is far over 2000.
     */
    private long mExitTime;
    //按两次返回键退出应用
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: a second press 1500 ms after the first exits, while one 2500 ms after shows
            // the toast again and restarts the window. Returning true consumes the back key in
            // both cases.
            if (System.currentTimeMillis() - mExitTime > 2000) {
                Tools.showToast("再按一次退出应用", context);
                mExitTime = System.currentTimeMillis();
            } else {
                // The database is closed before AppManager ends the app.
                DBXManager.getInstance().closeDB();
                AppManager.getInstance().exitApp(context);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    ScreenListener screenListener;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the screen listener if one was set, then disconnects the socket started in
        // initData.
        if (screenListener!=null)screenListener.unregisterListener();
        WsManager.getInstance().disconnect();
        LogUtils.i(Tag,"homedestory===");
    }
    final private int ID_LED = 19871103;
    @Override
    public void onLayoutChange(View v, int left, int top, int right,
                               int bottom, int oldLeft, int oldTop, int oldRight,
                               int oldBottom) {


        // The check needs both bottoms to be nonzero, so the first layout pass is ignored. With
        // keyHeight 640, a bottom going from 1800 to 1000 (a drop of 800) hides the bar, a drop of
        // 300 is ignored, and a rise of more than 640 shows it again.
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyHeight)) {

            // 软键盘弹起，隐藏底部栏
            bottomBarStatus(false);
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyHeight)) {

            // 软键盘关闭，显示底部栏
            bottomBarStatus(true);

        }


    }

    private int ll_b_height = 0;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The result goes to the Cordova plugin held by BaseApplication, if any, then to
        // UMShareAPI for share callbacks. Request code 9980 runs the version check again.
        CordovaPlugin plugin = BaseApplication.getCordovaPlugin();
        if (plugin != null) {
            plugin.onActivityResult(requestCode, resultCode, intent);
        }
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 9980) {
            BaseApplication.checkVersion(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The tabs' plugins ask through this activity; each tab hands the result to the plugin that asked.
        for (BaseWebviewFragment fragment : listFragment) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
