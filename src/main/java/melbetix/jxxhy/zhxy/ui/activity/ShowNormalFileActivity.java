/*
 * Opens a chat message's file attachment passed in the "msg" extra. If the message's local path
 * points to an existing file, it is handed to FileUtils.openFile at once. Otherwise the file is
 * downloaded to the external storage root, the path is saved for that message through MessageDao,
 * and the file is opened. During the download the progress bar shows the percentage. On error the
 * partly written file is deleted and the activity finishes.
 */
package melbetix.jxxhy.zhxy.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.db.dao.MessageDao;
import melbetix.jxxhy.zhxy.entity.ChatMessage;
import melbetix.jxxhy.zhxy.socket.ICallback;
import melbetix.jxxhy.zhxy.util.FileUtils;
import melbetix.jxxhy.zhxy.util.UploadFiles;

import java.io.File;
import java.io.IOException;

/**
 * Act:显示本地文件或者下载后显示
 */
public class ShowNormalFileActivity extends Activity {

    private ProgressBar progressBar;
    private String localFilePath;
    private ChatMessage message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_file);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        //取出ChatMessage
        message = (ChatMessage) getIntent().getExtras().get("msg");

        // A null message ends the activity with a toast before any file work.
        if (message == null) {
            Toast.makeText(this, "不支持消息类型", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        //如果存在，直接显示
        localFilePath = message.getLocalPath();
        // A null path and a path whose file is gone both lead to a fresh download.
        if (localFilePath != null && new File(localFilePath).exists()) {
            showLocalFile(localFilePath);
        } else {
            downloadFile(this.message);
        }

    }

    /**
     * 显示本地文件
     *
     * @param localFilePath 文件的路径
     */
    private void showLocalFile(String localFilePath) {
        File file = new File(localFilePath);
        FileUtils.openFile(file, this);
        // Finishes right after handing the file to the viewer, so this screen does not stay behind
        // it.
        finish();
    }

    /**
     * 下载文件
     *
     * @param message 要下载附件的消息
     */
    private void downloadFile(final ChatMessage message) {

        /*
         * 文件下载的路径
         */
        String httppath = message.getFilepath();
        final String filename = message.getFilename();
        /*
        判断文件名是否存在,如果存在就用消息中的文件名，
        如果不存在就用URL的文件名
         */
        String fileName;
        if (TextUtils.isEmpty(filename)) {
            // With no name in the message, the last URL segment is used, e.g.
            // ".../files/report.pdf" gives "report.pdf"; a URL with no "/" gives index -1 + 1 = 0,
            // which is the whole string.
            fileName = httppath.substring(httppath.lastIndexOf("/") + 1);
        } else {
            fileName = filename;
        }

        //把下载的文件放到sdcard的根目录
        final String localpath = resolveLocalPath(fileName);
        // null means the name could not be placed inside the storage root, so nothing is
        // downloaded.
        if (localpath == null) {
            Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        UploadFiles.downloadAttachment(this, message.getFilepath(), localpath, new ICallback() {
            @Override
            public void onSuccess(Object obj) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Saves the path against the message id before opening the file.
                        new MessageDao().updateMessageDownloadWithMessid(message.getMessid(), localpath);
                        showLocalFile(localpath);

                    }
                });
            }

            @Override
            public void onFail(String msg) {

            }

            @Override
            public void error(int what, final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        File file = new File(localpath);
                        //可能只下载了一半
                        if (file.exists() && file.isFile()) {
                            file.delete();
                        }
                        Toast.makeText(ShowNormalFileActivity.this, "下载失败" + msg, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });

            }

            @Override
            public void inProgress(final float progress, final long total, int id) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Float division gives the fraction before scaling, e.g. 512 of 2048 gives
                        // 0.25, which becomes 25.
                        int percent = (int) ((progress / total) * 100);
                        progressBar.setProgress(percent);
                    }
                });
            }
        });
    }

    /**
     * getName drops any directory part, e.g. "a/b/c.txt" becomes "c.txt". The canonical check then
     * returns null for names such as "..", which resolve outside the base directory. The returned
     * path is built from the unresolved base and the name.
     */
    private static String resolveLocalPath(String fileName) {
        File baseDir = Environment.getExternalStorageDirectory();
        String name = new File(fileName).getName();
        File target = new File(baseDir, name);
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            if (!targetPath.startsWith(basePath + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return baseDir + "/" + name;
    }

    @Override
    public void onBackPressed() {
        // Leaves immediately, even while a download is still running.
        finish();
    }
}
