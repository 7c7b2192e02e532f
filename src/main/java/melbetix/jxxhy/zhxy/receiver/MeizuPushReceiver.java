/*
 * Receives callbacks from the Meizu push SDK by extending MzPushMessageReceiver, and its handlers
 * do little beyond writing to the log. Registration, unregistration, tag and alias results and
 * incoming messages are logged, mostly through LogUtils under TAG, while the push-switch and
 * notification-builder callbacks are left empty. No state is kept between calls apart from the
 * constant log tag.
 */
package melbetix.jxxhy.zhxy.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

import melbetix.jxxhy.zhxy.util.LogUtils;

public class MeizuPushReceiver extends MzPushMessageReceiver {
	/**
	 * Log tag for most handlers here; onRegister logs without it.
	 */
	private static final String TAG = "MzPushMessageReceiver";

	/**
	 * @param context 应用的上下文
	 * @param pushid  推送返回的pushId
	 * @deprecated use #onRegisterStatus(Context context, RegisterStatus registerStatus)
	 */
	@Override
	@Deprecated
	public void onRegister(Context context, String pushid) {
		// Uses LogUtils' single-argument form, so unlike the other handlers this line carries no
		// TAG.
		LogUtils.i("onRegister pushID " + pushid);
	}

	/**
	 * @param context 应用的上下文
	 * @param success 是否成功
	 * @deprecated use {@link #onUnRegisterStatus(Context, UnRegisterStatus)}
	 */
	@Override
	@Deprecated
	public void onUnRegister(Context context, boolean success) {
		LogUtils.i(TAG, "onUnRegister " + success);
	}

	/**
	 * @param context 上下文环境
	 * @param message 消息内容
	 */
	@Override
	public void onMessage(Context context, String message) {
		LogUtils.i(TAG, "onMessage " + message);
	}

	@Override
	public void onMessage(Context context, Intent intent) {
		// Goes straight to android.util.Log rather than LogUtils.
		Log.i(TAG, "flyme3 onMessage ");
		intent.getExtras().toString();
	}

	/**
	 * @param context
	 * @param message
	 * @param platformExtra
	 */
	public void onMessage(Context context, String message, String platformExtra) {
		Log.i(TAG, "onMessage " + message + " platformExtra " + platformExtra);
	}

	@Override
	public void onNotifyMessageArrived(Context context, String message) {
		LogUtils.i(TAG, "onNotifyMessageArrived messsage " + message);
	}

	/**
	 * Left empty, so changes to the push switch state are ignored.
	 */
	@Override
	public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
	}

	/**
	 * Left empty, so the SDK's notification builder is used unchanged.
	 */
	@Override
	public void onUpdateNotificationBuilder(PushNotificationBuilder pushNotificationBuilder) {
	}

	@Override
	public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
		// Appends the receiving package name to the status's string form.
		LogUtils.i(TAG, "onRegisterStatus " + registerStatus + " " + context.getPackageName());
	}

	@Override
	public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
		LogUtils.i(TAG, "onUnRegisterStatus " + unRegisterStatus + " " + context.getPackageName());
	}

	@Override
	public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {
		LogUtils.i(TAG, "onSubTagsStatus " + subTagsStatus + " " + context.getPackageName());
	}

	@Override
	public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
		LogUtils.i(TAG, "onSubAliasStatus " + subAliasStatus + " " + context.getPackageName());
	}

	private void print(Context context, String t) {
	}
}
