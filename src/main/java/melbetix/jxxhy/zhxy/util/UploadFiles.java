/*
 * Uploads files and images, downloads files and makes JSON HTTP requests for the app, handing
 * results to an ICallback. Multipart uploads are written by hand to an HttpURLConnection:
 * upLoadByCommonPost runs on the caller's thread with its own fixed boundary, while toUploadFile
 * starts a new thread, uses the class-wide random BOUNDARY and can add extra form fields.
 * Downloads either go through the system DownloadManager after a confirmation dialog (downLoad),
 * or through HttpUtils on a new thread (locationDownload, downloadAttachment), whose results are
 * posted back through UiUtils.runOnUiThread. requestPost sends a Volley request through ApiHelper
 * and turns bodies that are not JSON, and errors, into JSON handed to onSuccess.
 */
package melbetix.jxxhy.zhxy.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.net.ApiHelper;
import melbetix.jxxhy.zhxy.socket.ICallback;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class UploadFiles {
    /**
     * PREFIX, BOUNDARY and LINE_END together form the multipart delimiter line "--" + BOUNDARY +
     * "\r\n" that toUploadFile writes before each part.
     */
    private static final String PREFIX = "--";
    private static final String LINE_END = "\r\n";
    private static final String CONTENT_TYPE = "multipart/form-data";   //内容类型
    /**
     * Generated once when the class loads, so every toUploadFile call in the same process sends
     * the same boundary in both its header and its body.
     */
    private static final String BOUNDARY = UUID.randomUUID().toString(); //边界标识 随机生成
    private static final String CHARSET = "utf-8"; //设置编码
    private static final String TAG = "UploadUtil";
    public static final int UPLOAD_SUCCESS_CODE = 1;    //上传成功
    public static final String DOWNLOAD_FOLDER_NAME = "download";// 下载下来存放到download文件夹中
    /**
     * Both timeouts are 10,000 ms and are applied only by toUploadFile; upLoadByCommonPost leaves
     * the connection defaults.
     */
    private static int readTimeOut = 10 * 1000; // 读取超时
    private static int connectTimeout = 10 * 1000; // 超时时间
    /**
     * toUploadFile resets this to 0 at the start of each run, but inside that method a local long
     * of the same name shadows it, so its elapsed-time calculation uses the local value.
     */
    private static int requestTime = 0;

    /**
     * Resolves both paths with getCanonicalPath, so ".." segments and symbolic links are resolved
     * before the prefix test. Example: base /storage/emulated/0/Download and name "../x" resolve
     * to /storage/emulated/0/x, which fails the test. The trailing separator stops a sibling such
     * as ".../Download2" from matching ".../Download". The base directory itself also fails,
     * because its own path lacks that separator. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String base = baseDir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 获取SDCard路径
     */
    public static String getSDCardOrCachePath(){
        // Uses FileUtils' SD card path only when external storage is mounted; otherwise it falls
        // back to FileUtils' cache path.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            return FileUtils.getSDCardPath();
        } else {
            return FileUtils.getCachePath();
        }
    }
    /**
     * 直接post方式上传 参数列表
     */
    public static void upLoadByCommonPost(final String actionUrl, final String filePath, String fileKey, String fileName,final ICallback callback) {
        // All network I/O here happens on the calling thread. On Android's main thread that raises
        // NetworkOnMainThreadException, which the catch below turns into onFail. Exceptions thrown
        // by callback.onSuccess are caught the same way.
        try{
            // An empty key falls back to the form field name "uploadfile".
            if (TextUtils.isEmpty(fileKey)) {
                fileKey = "uploadfile";
            }
            // Takes the text after the last "/": "/sdcard/a/b.png" gives "b.png". A path with no
            // "/" gives index -1 + 1 = 0, so the whole path becomes the name.
            if(TextUtils.isEmpty(fileName)) {
                fileName=filePath.substring(filePath.lastIndexOf("/")+1);
            }
            String end = "\r\n";
            String twoHyphens = "--";
            // This boundary is declared in the Content-Type header below and then repeated as the
            // delimiter in the body, so the two uses must stay identical.
            String boundary = "******";
            HttpURLConnection con = (HttpURLConnection) new URL(
                    actionUrl).openConnection();
            // Chunked mode streams the body in 128 KB chunks instead of buffering it to compute a
            // Content-Length. It must be set before getOutputStream connects, or HttpURLConnection
            // throws IllegalStateException.
            con.setChunkedStreamingMode(128 * 1024);// 128K
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream ds =
                    new DataOutputStream(con.getOutputStream());
            // writeBytes keeps only the low 8 bits of each char, which is enough for these ASCII
            // delimiter lines.
            ds.writeBytes(twoHyphens + boundary + end);
            // The header is encoded with getBytes(CHARSET) rather than writeBytes, so a non-ASCII
            // key or file name is sent as UTF-8 instead of being truncated to single bytes.
            ds.write(("Content-Disposition: form-data; " +
                    "name=\"" + fileKey + "\"; filename=\"" + fileName + "\"" + end).getBytes(CHARSET));
            // The empty line ends the part headers; the raw file bytes follow immediately.
            ds.writeBytes(end);

            /* 取得文件的FileInputStream */
            FileInputStream fStream = new FileInputStream(filePath);
            /* 设置每次写入8192bytes */
            byte[] buffer = new byte[8192];
            int length = -1;
            //读取文件
            while((length = fStream.read(buffer)) !=-1) {
                //将文件写入到DataOutputStream中
                ds.write(buffer, 0, length);
            }

            fStream.close();
            // The CRLF closes the file part, and "--" + boundary + "--" marks the end of the whole
            // multipart body.
            ds.writeBytes(end);
            ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
            ds.flush();

            // getInputStream completes the request and waits for the reply. For status codes of
            // 400 and above it throws, which leads to the fixed "{\"status\":0}" failure.
            InputStream is = con.getInputStream();
            InputStreamReader reader=new InputStreamReader(is,CHARSET);
            BufferedReader bufferedReader = new BufferedReader(reader);
            // Only the first line of the response body is read and passed to onSuccess.
            String tempString =bufferedReader.readLine();
            Log.i(TAG,tempString);
            callback.onSuccess(tempString);
            ds.close();
            is.close();
        }catch(Exception e){
            // Every failure reports the same JSON string, so the caller cannot tell a missing file
            // from a network or server error.
            callback.onFail("{\"status\":0}");
        }
    }

    /**
     * @param bitmap
     *            头像bitmap
     * @param callBack
     */
    public static void uploadHeadImage(Bitmap bitmap, ICallback callBack) {
        // The sample size is max(height/300, width/300), raised to 1 when that is 0 or 1. Example:
        // 1200 wide by 900 high gives max(3, 4) = 4, so the image is scaled to 300x225. An image
        // under 300 px on both sides gives 0, which becomes 1 and avoids dividing by zero at the
        // scaling step.
        int height=bitmap.getHeight();
        int width=bitmap.getWidth();
        int sampleSize=height/300;
        int widthSampleSize=width/300;
        if(sampleSize>widthSampleSize){
            sampleSize=sampleSize;
        }else{
            sampleSize=widthSampleSize;
        }
        // This second comparison only repeats the maximum already chosen; what it adds is the
        // clamp to 1.
        if(sampleSize>1){
            if (sampleSize>widthSampleSize){
                sampleSize=sampleSize;
            }else{
                sampleSize=widthSampleSize;
            }
        }else{
            sampleSize=1;
        }
        // Integer division keeps the aspect ratio only approximately; the filter flag asks for
        // bilinear filtering while scaling.
        bitmap=Bitmap.createScaledBitmap(bitmap, width/sampleSize, height/sampleSize, true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The first pass is PNG, which is lossless and ignores the quality value. If the result
        // stays under the limit, the upload is PNG data.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // Once the PNG exceeds the limit, each later pass re-encodes the same scaled bitmap as
        // JPEG at quality 90, 80, 70 and so on, until the size is at most 1000 KB. Because of
        // integer division, up to 1000 * 1024 + 1023 bytes still passes.
        int options = 100;
        // 循环判断如果压缩后图片是否大于1000kb,大于继续压缩
        while(baos.toByteArray().length / 1024 > 1000) {
            // 重置baos即清空baos
            baos.reset();
            // 每次都减少10
            options -= 10;
            // 这里压缩options%，把压缩后的数据存放到baos中
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        // The bytes are copied out before recycle frees the scaled bitmap's pixels; the bitmap
        // must not be used after this.
        byte[] users_photo = baos.toByteArray();
        if (bitmap != null) {
            bitmap.recycle();
        }
        // Base64.DEFAULT inserts line breaks into the output, and the string goes to onSuccess
        // synchronously on the calling thread.
        String imageBase64 = android.util.Base64.encodeToString(
                users_photo, android.util.Base64.DEFAULT);
        callBack.onSuccess(imageBase64);
    }

    /**
     * 在线下载
     * @param url
     * @param filename
     */
    public static void downLoad(final Context context, String url, String filename){
        // The context is cast to Activity, so passing any other Context throws ClassCastException.
        // Without storage permission the method returns with no feedback, using request code 998
        // for the permission prompt.
        if(!BaseApplication.isGrantExternalRW((Activity) context,998)){
            return;
        }
        if (TextUtils.isEmpty(filename)){
            // With no name given, the last path segment of the URL is used, e.g.
            // ".../files/report.pdf" gives "report.pdf".
            filename=url.substring(url.lastIndexOf("/")+1);
        }
        final String finalFilename=filename;
        DownloadManager.Request request= null;
        try {
            // The URL is percent-decoded before parsing, so escapes such as %20 become literal
            // characters in the request URI.
            request = new DownloadManager.Request(Uri.parse(URLDecoder.decode(url,"UTF-8")));
            // The system shows a notification while downloading and after completion; this method
            // gets no completion callback.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (!TextUtils.isEmpty(filename)){
                request.setTitle(filename);
            }
            if (!TextUtils.isEmpty(filename)){
                request.setDescription(filename);
            }
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setVisibleInDownloadsUi(true);
            final File loadFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Names that resolve outside the public Downloads directory, such as ones containing
            // "../", end the method silently.
            if (!isInsideDirectory(loadFilePath, new File(loadFilePath, filename))){
                return;
            }
            // A file with the same name already in Downloads is opened instead of downloaded
            // again. Only the name is compared, so an unrelated file with that name is opened too.
            if (loadFilePath.exists() && loadFilePath.isDirectory()){
                File downloadFile = new File(loadFilePath.getAbsolutePath()+"/"+filename);
                if (downloadFile.exists()){
                    FileUtils.openFile(downloadFile,context);
                    return;
                }
            }else{
                // The directory is created when it is missing, before the user confirms anything.
                loadFilePath.mkdirs();
            }
            final DownloadManager.Request finalRequest = request;
			// Nothing is enqueued until the user presses the positive button; dismissing the
			// dialog any other way downloads nothing.
			MyAlertDialog alertDialog=new MyAlertDialog(context,1);
			alertDialog.setMessage("您确定要进行下载操作？");
			alertDialog.setPositiveListener(new DialogInterface.OnClickListener() {  
			      @Override  
			      public void onClick(DialogInterface dialog, int which) { 
                      LogUtils.e("which:"+which);
			          // The destination is set inside the click handler, using the same name that
			          // passed the containment check above.
			          finalRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, finalFilename);  
			          // The MIME type is taken from the extension of the original, undecoded URL,
			          // not from finalFilename.
			          String typeString= MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
			          finalRequest.setMimeType(typeString);  
			          DownloadManager downloader = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
			          // enqueue returns a download id that is not kept, so this download cannot
			          // later be queried or cancelled from here.
			          downloader.enqueue(finalRequest);
			          dialog.dismiss();  
			      }  
			  });
			alertDialog.show();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /**
     * 在线下载
     * @param url
     * @param filename
     * @param callBack
     */
    public static void locationDownload(final Context context, final String url, final String filename, final ICallback callBack){
        // Same Activity cast and silent permission return as in downLoad.
        if(!BaseApplication.isGrantExternalRW((Activity) context,998)){
            return;
        }
        // The target is filename directly under the external storage root, checked against that
        // root so "../" names are rejected silently.
        final File file = new File(Environment.getExternalStorageDirectory(), "/"
                + filename);
        if(!isInsideDirectory(Environment.getExternalStorageDirectory(), file)){
            return;
        }
        if(file.exists()&&file.isFile()){
            // indexOf(".apk") > 0 matches ".apk" anywhere after the first character: "app.apk" and
            // "a.apk.txt" both match. Matching files are deleted so an installer is always fetched
            // fresh.
            if(filename.indexOf(".apk") > 0){
                file.delete();
            }else{
                // Any other existing file counts as already downloaded: success is reported on the
                // UI thread with the absolute path string, and no request is made.
                UiUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        com.blankj.utilcode.util.ToastUtils.showShort("下载成功！");
                        if (callBack!=null){
                            callBack.onSuccess(file.getAbsolutePath().toString());
                        }
                    }
                });
                return;
            }
        }
        // The download is started from a new worker thread; each HttpUtils callback that touches
        // the UI or the callback is posted back with UiUtils.runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                HttpUtils httpUtils = new HttpUtils();
                httpUtils.download(url, file.getAbsolutePath(), true, true,
                        new RequestCallBack<File>() {
                            @Override
                            public void onStart() {
                                super.onStart();
                            }

                            @Override
                            public void onFailure(HttpException error,
                                                  final String errorMessage) {
                                Log.e("***onFailure****", errorMessage);
                                UiUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        com.blankj.utilcode.util.ToastUtils.showShort("下载失败！");
                                        if (callBack!=null){
                                            // The code passed to error is always 400, whatever the
                                            // actual failure was; the detail is only in
                                            // errorMessage.
                                            callBack.error(400,errorMessage);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(
                                    final ResponseInfo<File> responseInfo) {
                                UiUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        com.blankj.utilcode.util.ToastUtils.showShort("下载成功！");
                                        if (callBack!=null){
                                            // Here onSuccess receives the ResponseInfo object,
                                            // while the cached branch above passes a path String,
                                            // so callers must handle both types.
                                            callBack.onSuccess(responseInfo);
                                        }

                                        // After a successful download of a name containing ".apk",
                                        // the system package installer is launched on the file.
                                        if (filename.indexOf(".apk") > 0) {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            Log.e("ddd",file.toString());
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//7.0以上要使用provider的方法安装
                                                final String AUTHORITY = context.getPackageName()+".provider";
                                                Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                // The read and write grants let the installer open
                                                // the content URI.
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                            } else {
                                                intent.setDataAndType(Uri.fromFile(file),
                                                        "application/vnd.android.package-archive");
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            }
                                            context.startActivity(intent);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onLoading(long total, long current, boolean isUploading) {
                                super.onLoading(total, current, isUploading);
                            }
                        });
            }
        }).start();

    }

    /**
     * 下载附件
     * @param url
     * @param filePath
     */
    public static void downloadAttachment(final Context context, final String url, final String filePath, final ICallback callBack) {
        // Works like locationDownload, except that the caller supplies the full target path, the
        // path is not checked for containment, a cached hit shows no toast, and progress is
        // forwarded.
        if (!BaseApplication.isGrantExternalRW((Activity) context,998)) {
            return;
        }
        final File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            // Same ".apk" rule as locationDownload: an existing installer file is deleted and
            // downloaded again, and any other existing file is reported as done.
            if (filePath.indexOf(".apk") > 0) {
                file.delete();
            }else {
                // A file already at filePath is reported as success with its absolute path, and no
                // request is made.
                UiUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callBack != null) {
                            callBack.onSuccess(file.getAbsolutePath().toString());
                        }
                    }
                });
                return;
            }
        }
        new Thread(new Runnable() {
            public void run() {
                HttpUtils httpUtils = new HttpUtils();
                httpUtils.download(url, file.getAbsolutePath(), true, true,
                        new RequestCallBack<File>() {
                            @Override
                            public void onStart() {
                                super.onStart();
                            }

                            @Override
                            public void onFailure(HttpException error,
                                                  final String errorMessage) {
                                Log.e("***onFailure****", errorMessage);
                                UiUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        com.blankj.utilcode.util.ToastUtils.showShort("下载失败！");
                                        if (callBack != null) {
                                            // As in locationDownload, the error code is always 400
                                            // and the real cause is only in errorMessage.
                                            callBack.error(400, errorMessage);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(
                                    final ResponseInfo<File> responseInfo) {
                                UiUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        com.blankj.utilcode.util.ToastUtils.showShort("下载成功！");
                                        if (callBack != null) {
                                            callBack.onSuccess(responseInfo);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onLoading(long total, long current, boolean isUploading) {
                                // Progress is forwarded as (current, total, 1), the reverse of
                                // onLoading's (total, current) order, with a fixed third argument.
                                // Unlike the other callbacks it is not posted through UiUtils.
                                if (callBack != null) {
                                    callBack.inProgress(current,total,1);
                                }
                                super.onLoading(total, current, isUploading);
                            }
                        });
            }
        }).start();

    }


    /**
     * 请求后台接口 返回json串
     */
    public static void requestPost(final String pUrl ,final String method, final Map<String, String> params,
	   final Map<String, String> head, final ICallback callBack) {
        // The URL, parameters and headers are logged before the URL is validated.
        Log.e("request:"+method,pUrl+"parames="+(params != null ? params.toString() :"")+"***head"+head);
        // An empty URL, or the literal text "null", ends the call without notifying the callback.
        if(TextUtils.isEmpty(pUrl) || "null".equals(pUrl)){
            Log.e("request:"+method,"Url为空！");
            return;
        }
        // Only the exact lowercase "post" selects POST; any other value, including "POST" or null,
        // is sent as GET.
        if ("post".equals(method)){
            ApiHelper.requestPost(BaseApplication.getContext(), pUrl, params, head, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        // The body is parsed only to check that it is JSON; the callback receives
                        // the original string, not the parsed object.
                        JSONObject json = new JSONObject(s);
                        if (callBack!=null){
                            callBack.onSuccess(s);
                        }
                    }catch (Exception e){
                        if (callBack!=null){
                            try {
                                Log.e("requestGet", EscapeUnescape.escape(s));
                                // A body that is not JSON is wrapped as status 0, code 201, with
                                // the escaped body as a quoted message. If escaping fails, a fixed
                                // "cannot parse" message is sent instead. Both cases go through
                                // onSuccess, not onFail.
                                callBack.onSuccess("{\"status\":0,\"code\":201,\"message\":"+ JSONObject.quote(EscapeUnescape.escape(s))+"}");
                            }catch (Exception e1){
                                callBack.onSuccess("{\"status\":0,\"code\":201,\"message\":\"接口数据无法解析！\"}");
                            }
                        }
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                // A timeout is reported as code 403 with a numeric status 0, as a String. Other
                // errors below use a string "0" status and are passed as a JSONObject.
                if (volleyError instanceof TimeoutError){
                    if (callBack!=null){
                        callBack.onSuccess("{\"code\":403,\"status\":0,\"message\":\"网络请求超时！\"}");
                    }
                }else{
                    try {
                        // Defaults to code 404 and a generic server-error message when Volley has
                        // no HTTP response, for example on a connection failure.
                        int code=404;
                        JSONObject json=new JSONObject();
                        json.put("code",404);
                        json.put("status","0");
                        json.put("message","服务器异常！");
                        // With an HTTP response, the real status code replaces 404. The message
                        // becomes the body parsed as a JSON object, or the escaped raw text, which
                        // replaces the text set just before. Example: 401 with body {"msg":"x"}
                        // gives code 401 and message {"msg":"x"}, while a 500 always gets the
                        // fixed 500 message.
                        if(volleyError.networkResponse!=null){
                            code=volleyError.networkResponse.statusCode;
                            json.put("code",code);
                            json.put("message","服务器异常！ "+code);
                            try {
                                JSONObject object=new JSONObject(new String(volleyError.networkResponse.data));
                                json.put("message",object);
                            }catch (Exception e){
                                LogUtils.e(e.toString());
                                json.put("message", EscapeUnescape.escape(new String(volleyError.networkResponse.data)));
                            }
                            if(code==500){
                                json.put("message","服务器500错误！");
                            }
                        }
                        LogUtils.e("code:"+code+"|message:"+json.toString());
                        if (callBack!=null){
                            // The callback gets the JSONObject itself through onSuccess, unlike
                            // the String passed on the other paths.
                            callBack.onSuccess(json);
                        }
                    }catch (Exception e){
                        LogUtils.e(e.toString());
                    }
                }
                }
            });
        }else{
            // The GET branch mirrors the POST handling, except that the message is not first set
            // to include the status code.
            ApiHelper.requestGet(BaseApplication.getContext(),pUrl,params,head,new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject json = new JSONObject(s);
                        if (callBack!=null){
                            callBack.onSuccess(s);
                        }
                    }catch (Exception e){
                        if (callBack!=null){
                            try {
                                Log.e("requestGet", EscapeUnescape.escape(s));
                                callBack.onSuccess("{\"status\":0,\"code\":201,\"message\":"+ JSONObject.quote(EscapeUnescape.escape(s))+"}");
                            }catch (Exception e1){
                                callBack.onSuccess("{\"status\":0,\"code\":201,\"message\":\"接口数据无法解析！\"}");
                            }
                        }
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                if (volleyError instanceof TimeoutError){
                    if (callBack!=null){
                        callBack.onSuccess("{\"code\":403,\"status\":0,\"message\":\"网络请求超时！\"}");
                    }
                }else{
                    try {
                        int code=404;
                        JSONObject json=new JSONObject();
                        json.put("code",404);
                        json.put("status","0");
                        json.put("message","服务器异常！");
                        if(volleyError.networkResponse!=null){
                            code=volleyError.networkResponse.statusCode;
                            json.put("code",code);
                            try {
                                JSONObject object=new JSONObject(new String(volleyError.networkResponse.data));
                                json.put("message",object);
                            }catch (Exception e){
                                LogUtils.e(e.toString());
                                json.put("message", EscapeUnescape.escape(new String(volleyError.networkResponse.data)));
                            }
                            if(code==500){
                                json.put("message","服务器500错误！");
                            }
                        }
                        // Unlike the POST branch, this log line shows a fixed message rather than
                        // the built JSON.
                        LogUtils.e("code:"+code+"|message:服务器异常！");
                        if (callBack!=null){
                            callBack.onSuccess(json);
                        }
                    }catch (Exception e){
                        LogUtils.e(e.toString());
                    }
                }
                }
            });
        }
    }

    /**
     *
     * @param filePath 要上传文件的路径
     * @param fileKey 服务器接收key
     * @param RequestURL 上传路径
     * @param param 携带其他参数
     * @param callBack 回调
     */
    public static void toUploadFile(final String filePath, final String fileKey, final String RequestURL, final Map<String, String> param, final ICallback callBack)
    {
        // The upload runs on a new thread, and every callback from it is invoked on that
        // background thread, not the UI thread.
        new Thread(new Runnable(){
            @Override
            public void run() {
                File file = new File(filePath);
                // A missing file ends the thread without calling the callback at all.
                if (!file.exists()) {
                    return;
                }
                requestTime = 0;
                long requestTime = System.currentTimeMillis();
                long responseTime = 0;
                try {
                    URL url = new URL(RequestURL);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(readTimeOut);
                    conn.setConnectTimeout(connectTimeout);
                    conn.setDoInput(true); //允许输入流
                    conn.setDoOutput(true); //允许输出流
                    conn.setUseCaches(false); //不允许使用缓存
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Charset", CHARSET);
                    conn.setRequestProperty("connection", "keep-alive");
                    conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
                    // The Content-Type boundary must equal the BOUNDARY written in each delimiter
                    // line below.
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    // Each entry becomes a plain form field. Example: key "uid", value "7" writes
                    // "--BOUNDARY\r\nContent-Disposition: form-data; name=\"uid\"\r\n\r\n7\r\n".
                    // Fields are written in the map's iteration order, and all of them come before
                    // the file part.
                    if (param != null && param.size() > 0) {
                        Iterator<String> it = param.keySet().iterator();
                        while (it.hasNext()) {
                            StringBuffer sb = new StringBuffer();
                            String key = it.next();
                            String value = param.get(key);
                            sb.append(PREFIX)
                                    .append(BOUNDARY)
                                    .append(LINE_END)
                                    .append("Content-Disposition: form-data; name=\"")
                                    .append(key)
                                    .append("\"")
                                    .append(LINE_END)
                                    .append(LINE_END)
                                    .append(value)
                                    .append(LINE_END);
                            Log.i(TAG, key+"="+sb+"##");
                            // getBytes() uses the platform default charset, which is UTF-8 on
                            // Android.
                            dos.write(sb.toString().getBytes());
                        }
                    }
                    // The file part header names the server's field key and the file's own name,
                    // declares binary content, and ends with an empty line before the data.
                    StringBuffer sb = new StringBuffer();
                    sb.append(PREFIX)
                            .append(BOUNDARY)
                            .append(LINE_END)
                            /**
                             * 这里重点注意：
                             * name里面的值为服务器端需要key   只有这个key 才可以得到对应的文件
                             * filename是文件的名字，包含后缀名的    比如:abc.png
                             */
                            .append("Content-Disposition:form-data; name=\"" + fileKey + "\"; filename=\"" + file.getName() + "\"" + LINE_END)
                            .append("Content-Type:application/octet-stream")
                            .append(LINE_END)
                            .append(LINE_END);
                    Log.i(TAG, file.getName()+"="+sb+"##");
                    dos.write(sb.toString().getBytes());
                    // No fixed-length or chunked mode is set, so HttpURLConnection buffers the
                    // whole body in memory before sending it. A large file can therefore end in
                    // the OutOfMemoryError handler below.
                    InputStream is = new FileInputStream(file);
                    byte[] bytes = new byte[1024];
                    int len = 0;
                    while ((len = is.read(bytes)) != -1) {
                        dos.write(bytes, 0, len);
                    }
                    is.close();
                    // The CRLF ends the file data, and "--" + BOUNDARY + "--" closes the multipart
                    // body.
                    dos.write(LINE_END.getBytes());
                    byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
                    dos.write(end_data);
                    dos.flush();
                    /**
                     * 获取响应码 200=成功
                     * 当响应成功，获取响应的流
                     */
                    int res = conn.getResponseCode();
                    responseTime = System.currentTimeMillis();
                    // The elapsed time is the local request start subtracted from now, in whole
                    // seconds, e.g. 2500 ms gives 2.
                    long time = (responseTime-requestTime)/1000;
                    Log.e(TAG, "response code:" + res);

                    // Only status 200 counts as success; any other code, including other 2xx
                    // codes, gives onFail with a fixed "upload failed" message.
                    if (res == HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, "request success");
                        InputStream input =  conn.getInputStream();
                        BufferedReader bufferedReader=
                                new BufferedReader(new InputStreamReader(conn.getInputStream(),
                                        CHARSET));
                        String tempString = "";
                        String temp = "";
                        // The whole body is collected line by line, and each line gets "\n"
                        // appended, so the result always ends with a newline when the body is not
                        // empty.
                        while ((tempString = bufferedReader.readLine()) != null) {
                            temp += tempString + "\n";
                        }
                        Log.e(TAG, "result : " + temp);
                        callBack.onSuccess(temp);
                    } else {
                        Log.e(TAG, "request error");
                        callBack.onFail("上传失败！");
                    }
                } catch (MalformedURLException e) {
                    LogUtils.e(e.toString());
                    callBack.onFail(e.toString());
                } catch (IOException e) {
                    LogUtils.e(e.toString());
                    callBack.onFail(e.toString());
                } catch (Exception e){
                    LogUtils.e(e.toString());
                    callBack.onFail(e.toString());
                }catch (OutOfMemoryError outOfMemoryError){
                    callBack.onFail(outOfMemoryError.toString());
                    LogUtils.e(outOfMemoryError.toString());
                    System.gc();
                    System.runFinalization();
                }
            }
        }).start();

    }

}
