/*
 * Started service that downloads an update package and shows progress in a notification. onCreate
 * prepares the HttpUtils client and one shared Notification.Builder, creating a low-importance
 * channel on Android 8 and later. Each onStartCommand reads "downloadUrl" and "versionName", posts
 * the notification and calls downLoadFile. The download callback keeps updating the same
 * notification id; on success it stops the service and hands the file to Tools.getInstallIntent.
 * The latest download's handler sits in a static field so getHandler can reach it from outside.
 */
package melbetix.jxxhy.zhxy.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.util.Tools;
import melbetix.jxxhy.zhxy.util.UpdateVersionUtil;

import java.io.File;

/**
 * 升级下载服务
 */
public class UpdateVersionService extends Service{

	private File updateFile;	
	private HttpUtils httpUtils;
	/**
	 * Static so other code can reach the running download through getHandler, as the service
	 * allows no binding.
	 */
	private static HttpHandler<File> httpHandler;
	private Notification.Builder mBuilder;
	private NotificationManager nm;
	private Notification notification;
	/**
	 * Fixed id, so every progress update replaces the same notification.
	 */
	private int notificationId = 99898;
	private Context mContext;
	/**
	 * First total reported by onLoading, kept across later calls.
	 */
	private long initTotal = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		httpUtils = new HttpUtils();
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification();
		mBuilder = new Notification.Builder(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("222", "更新通知", NotificationManager.IMPORTANCE_LOW);
			nm.createNotificationChannel(channel);
			mBuilder.setChannelId("222");
		}
		mBuilder.setSmallIcon(Tools.getLuanchImg()).setTicker("开始下载").setWhen(System.currentTimeMillis()).setDefaults(16);
		// Keeps the frequent progress updates from sounding or vibrating again.
		mBuilder.setOnlyAlertOnce(true);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) return START_NOT_STICKY;
		Bundle bundle = intent.getExtras();
		String url = bundle.getString("downloadUrl");
		String versionName = bundle.getString("versionName");
		if(mBuilder!=null){
			mBuilder.setContentTitle(this.getResources().getString(R.string.app_name)+versionName+"版");
			mBuilder.setContentText("下载");
		}
		nm.notify(notificationId,mBuilder.build());
		downLoadFile(url, versionName);
		return super.onStartCommand(intent, flags, startId);
	}
	
	public void downLoadFile(String url,String versionName) {
		// Keeps the last path segment without its query, e.g. "a/b/app.apk?v=2" becomes "app.apk";
		// a name starting with "?" is kept as it is.
		String fileName = url.substring(url.lastIndexOf('/')+1);
		if (fileName.indexOf("?") > 0) {
			fileName = fileName.substring(0, fileName.indexOf("?"));
		}
		// A folder named after the package on external storage; mkdir creates only that last
		// level.
		File dirFile = new File(Environment.getExternalStorageDirectory(), "/" + getPackageName());
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			dirFile.mkdir();
		}
		updateFile = new File(dirFile.getAbsolutePath(), "/" + fileName);
		// Resume is on and auto-rename is off, so a partly written file at this path is continued.
		httpHandler = httpUtils.download(url, updateFile.getAbsolutePath(), true, false, new RequestCallBack<File>() {
			@Override
			public void onStart() {
				nm.notify(notificationId, mBuilder.build());
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				mBuilder.setContentText("下载完成!");
				nm.notify(notificationId, mBuilder.build());
				// Stopping first triggers onDestroy, which removes the notification just updated.
				stopSelf();
				UpdateVersionUtil.collapseStatusBar(UpdateVersionService.this);
				Tools.getInstallIntent(Tools.installContext, updateFile);
			}

			@Override
			public void onFailure(HttpException exception, String msg) {
				if(exception.getExceptionCode() == 0){
					mBuilder.setContentText("网络异常！请检查网络设置！");
				}else if(exception.getExceptionCode() == 416){
					mBuilder.setContentText("检测到新版本已经下载完成，点击即安装!");
					Tools.getInstallIntent(Tools.installContext, updateFile);
				}
				nm.notify(notificationId, mBuilder.build());
			}
			
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				if(initTotal == 0){//防止total的多样性
					initTotal = total;
				}
				// Divides by the first total: if it was 2000 and current is 500, cur =
				// 500*100/2000 = 25.
				long cur = (current*100/(initTotal==total?total:initTotal));
				mBuilder.setContentText(cur + "%");
				// Fixed maximum of 100 with a determinate bar.
				mBuilder.setProgress(100, (int) cur, false);
				nm.notify(notificationId, mBuilder.build());
			}
		});

	}
	
	public static HttpHandler<File> getHandler() {
    	return httpHandler;
    }
        
	@Override
	public void onDestroy() {
		// Removes the progress notification whenever the service ends, including after a
		// successful download.
		nm.cancel(notificationId);
		System.out.println("UpdateVersionService----onDestroy");
		super.onDestroy();
	}

}
