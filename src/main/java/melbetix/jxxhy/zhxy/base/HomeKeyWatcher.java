/*
 * Detects the Home key by listening for the close-system-dialogs broadcast and checking its reason
 * extra. setOnHomePressedListener must be called first, because it creates the receiver.
 * startWatch registers the receiver on the given context, stopWatch unregisters it, and both do
 * nothing before a listener is set. Only the homekey reason reaches the callback.
 */
package melbetix.jxxhy.zhxy.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HomeKeyWatcher {
    private Context mContext;
    private IntentFilter mFilter;
    private OnHomePressedListener mListener;
    private InnerRecevier mRecevier;

    public HomeKeyWatcher(Context context) {
        mContext = context;
        // The filter admits only the broadcast sent when system dialogs close, which Home and
        // recent-apps presses trigger.
        mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    // 回调接口
    public interface OnHomePressedListener {
        public void onHomePressed();
    }

    // 设置监听
    public void setOnHomePressedListener(OnHomePressedListener listener) {
        mListener = listener;
        // Creating the receiver here is what lets startWatch and stopWatch act; each call replaces
        // the previous receiver.
        mRecevier = new InnerRecevier();
    }

    // 开始监听，注册广播
    public void startWatch() {
        if (mRecevier != null) {
            mContext.registerReceiver(mRecevier, mFilter);
        }
    }

    // 停止监听，注销广播
    public void stopWatch() {
        if (mRecevier != null) {
            mContext.unregisterReceiver(mRecevier);
        }
    }

    // 广播接收者
    class InnerRecevier extends BroadcastReceiver {
        // 广播中携带关闭原因的键
        final String SYSTEM_DIALOG_REASON_KEY = "reason";

        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Rechecks the action even though the filter admits only this one.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // A missing reason or an unset listener ends handling quietly.
                if (reason != null && mListener != null) {
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        mListener.onHomePressed();
                    } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                    }
                }
            }
        }
    }
}
