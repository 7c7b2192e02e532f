package melbetix.jxxhy.zhxy.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import melbetix.jxxhy.zhxy.util.AppManager;

/**
 * Base of the native screens: sets the layout from initResource(), then runs setMyToolBar(),
 * initView() and initData(), and keeps the screen in AppManager while it lives.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** This screen; set at construction, so it is there even on an instance never attached. */
    protected Activity context = this;
    protected String Tag = getClass().getSimpleName();

    /** @return the layout id of the screen */
    public abstract int initResource();

    protected abstract void initView();

    protected abstract void initData();

    /** @return true to show the up arrow in the action bar, which closes the screen */
    public abstract boolean hasBackButton();

    protected abstract void setMyToolBar();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(initResource());
        AppManager.getInstance().addActivity(this);
        setMyToolBar();
        if (hasBackButton() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        initView();
        initData();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().finishActivity(this);
    }

    /** Starts cls with the given extras (may be null). */
    public void openActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * Whether this app's process is in the foreground, read from the process's own importance, so
     * it also works on an instance that was never attached.
     */
    public boolean isAppOnForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
