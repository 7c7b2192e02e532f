/*
 * Offers four ways to attach something to a chat: pick an image, take a photo, pick a video or
 * pick any file. Each click starts an outside activity under its own request code, and
 * onActivityResult uses that code to turn the returned item into a local file path. It then fills
 * a ChatMessage with the name, extension, a readable size and a send type, and posts it on the
 * default EventBus. Photo capture shares state through the output field: takePhoto sets it, and
 * the result branch reads it back. A click that triggers a permission request resumes in
 * onRequestPermissionsResult, which opens the camera or the gallery.
 */
package melbetix.jxxhy.zhxy.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.base.BaseChatFragment;
import melbetix.jxxhy.zhxy.common.NotifyUtil;
import melbetix.jxxhy.zhxy.entity.ChatMessage;
import melbetix.jxxhy.zhxy.util.FileChooseUtil;
import melbetix.jxxhy.zhxy.util.FileUtils;
import melbetix.jxxhy.zhxy.util.LogUtils;
import melbetix.jxxhy.zhxy.util.MediaManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.greenrobot.eventbus.EventBus;

/**
 * 聊天相关扩展功能页面
 */
public class ChatFunctionFragment extends BaseChatFragment implements View.OnClickListener {

    /**
     * Inflated once and kept across onCreateView calls, so later calls reuse the same view tree
     * and listeners instead of inflating again.
     */
    private View rootView;
    /**
     * The REQUEST_CODE_* values tell onActivityResult which picker returned. The
     * REQUEST_PERMISSIONS_* values tell onRequestPermissionsResult which action to resume.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 2;
    private Uri imageUri;
    /**
     * Target file for the camera image, set by takePhoto. The REQUEST_CODE_TAKE_PHOTO result
     * branch reads it, so takePhoto must run before that result arrives.
     */
    private File output;
    private static final int REQUEST_CODE_PICK_IMAGE = 3;
    private static final int REQUEST_CODE_PICK_VEDIO = 4;
    private static final int REQUEST_CODE_PICK_FILE = 5;
    private static final int REQUEST_PERMISSIONS_TAKE_PHOTO = 6;
    private static final int REQUEST_PERMISSIONS_PICK_IMAGE = 7;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Listeners are attached only on first inflation, so each button keeps exactly one
        // listener even when the view is requested again.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_chat_function, container, false);

            LinearLayout photo = (LinearLayout) rootView.findViewById(R.id.chat_function_photo);
            TextView photograph = (TextView) rootView.findViewById(R.id.chat_function_photograph);
            LinearLayout vedio = (LinearLayout) rootView.findViewById(R.id.chat_function_vedio);
            LinearLayout file = (LinearLayout) rootView.findViewById(R.id.chat_function_file);

            photo.setOnClickListener(this);
            photograph.setOnClickListener(this);
            vedio.setOnClickListener(this);
            file.setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // A permission request is made only when none of camera, write storage and read storage is
        // granted; if any one is granted, the click goes straight to its action. When a request is
        // made, the click itself is dropped, and the grant callback opens the camera for the
        // photograph button and the gallery for any other.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            //申请存储权限
            requestPermissions(new String[]{Manifest
                    .permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA}, v.getId() == R.id.chat_function_photograph
                    ? REQUEST_PERMISSIONS_TAKE_PHOTO : REQUEST_PERMISSIONS_PICK_IMAGE);
            // The triggering click is not replayed here; onRequestPermissionsResult starts the
            // camera or the gallery once the grant comes back.
            return;
        }
        switch (v.getId()) {
            case R.id.chat_function_photo:
                //相册
                choosePhoto();
                break;
            case R.id.chat_function_photograph:
                //拍摄
                takePhoto();
                break;
            case R.id.chat_function_vedio:
                //视频
                chooseVedio();
                break;
            case R.id.chat_function_file:
                //文件
                selectFileFromLocal();
                break;
            default:
                break;
        }
    }

    private void takePhoto() {
        // Creates the "pic" folder under external storage if it is absent. mkdir's result is
        // ignored.
        File file = new File(Environment.getExternalStorageDirectory(), "pic");
        if (!file.exists()) {
            file.mkdir();
        }

        // The file name is the current time in milliseconds plus ".jpg", for example
        // 1700000000000.jpg, so separate captures get separate files.
        output = new File(file,
                System.currentTimeMillis() + ".jpg");
        // Any stale file with the same name is deleted, and an empty file is created for the
        // camera app to write into.
        try {
            if (output.exists()) {
                output.delete();
            }
            output.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= 24) {
            imageUri = FileProvider.getUriForFile(getContext(), "melbetix.jxxhy.zhxyorg.provider", output);

        } else {
            imageUri = Uri.fromFile(output);
        }
        // 启动相机程序
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full image into output rather than returning
        // only a thumbnail in the result Intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
    }

    /**
     * 相册中选择图片
     */
    private void choosePhoto() {
        // ACTION_PICK with an image type lets the user choose from the gallery. The chosen item's
        // Uri comes back in the result Intent's data.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    /**
     * 选择视频
     */
    private void chooseVedio() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        startActivityForResult(intent, REQUEST_CODE_PICK_VEDIO);
    }

    /**
     * 选择本地文件
     */
    private void selectFileFromLocal() {
        //选择所有文件类型
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Each branch builds its message only when resultCode is RESULT_OK. Exceptions are caught
        // inside each branch, so a failure posts nothing and the fragment stays open.
        switch (requestCode) {
            case REQUEST_CODE_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Reads the path of the file prepared in takePhoto, not anything from
                        // data. The camera returns the image through EXTRA_OUTPUT.
                        String path = output.getAbsolutePath();
                        ChatMessage<String> cMessage = new ChatMessage<>();
                        cMessage.setLocalPath(path);
                        File fs = new File(path);
                        if (fs.exists()) {
                            String fileName = fs.getName();
                            cMessage.setFilename(fileName);
                            // The extension is the text after the last dot. With no dot,
                            // lastIndexOf gives -1, so substring(0) returns the whole name.
                            cMessage.setFileext(fileName.substring(fileName.lastIndexOf(".") + 1));
                            FileInputStream fileInputStream = null;
                            // Mirrors getFileStream: from API 24 the file is opened through the
                            // provider Uri, otherwise directly.
                            if (Build.VERSION.SDK_INT >= 24) {
                                Uri imageUri = FileProvider.getUriForFile(getContext(),"melbetix.jxxhy.zhxyorg.provider", fs);

                                FileDescriptor fd = NotifyUtil.context.getContentResolver().
                                        openFileDescriptor(imageUri, "rw").getFileDescriptor();
                                fileInputStream = new FileInputStream(fd);
                            } else {
                                fileInputStream = new FileInputStream(fs);
                            }
                            // available() on a file stream gives its remaining byte count, which
                            // integer division turns into whole KB. For example, 250,000 bytes
                            // gives 244KB.
                            int s = fileInputStream.available() / 1024;
                            fileInputStream.close();
                            String fileSize = s + "KB";
                            cMessage.setFilesizecn(fileSize);
                        }
                        // Send type 2 is used for both camera photos and gallery images.
                        cMessage.setSendType(2);
                        EventBus.getDefault().post(cMessage);

                    } catch (Exception e) {
                    }
                } else {
                    Log.d("jxxhy.zhxy", "失败");
                }
                break;
            //判断是否是相册返回的结果
            case REQUEST_CODE_PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Resolves the gallery Uri to a file path through the MediaStore DATA
                        // column; see getRealPathFromURI.
                        String imagePath = getRealPathFromURI(data.getData());
                        ChatMessage<String> message = new ChatMessage<>();
                        message.setLocalPath(imagePath);
                        File fs = new File(imagePath);
                        if (fs.exists()) {
                            String fileName = fs.getName();
                            message.setFilename(fileName);
                            message.setFileext(fileName.substring(fileName.lastIndexOf(".") + 1));
                            // Defaults to "0KB" if the stream cannot be opened and getFileStream
                            // returns null.
                            String fileSize = 0 + "KB";
                            FileInputStream fileInputStream = getFileStream(fs);
                            if (fileInputStream != null) {
                                int s = fileInputStream.available() / 1024;
                                fileSize = s + "KB";
                                fileInputStream.close();
                            }

                            message.setFilesizecn(fileSize);
                        }
                        message.setSendType(2);
                        EventBus.getDefault().post(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("jxxhy.zhxy", e.toString());
                    }
                } else {
                    Log.d("jxxhy.zhxy", "失败");
                }
                break;
            case REQUEST_CODE_PICK_VEDIO:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        try {
                            Uri selectedImage = data.getData();

                            // getPath returns a path only for content and file Uris; any other
                            // scheme gives null.
                            String videoPath = getPath(getContext(), selectedImage);
                            File file = new File(videoPath);
                            if (file.exists()) {
                                String imageFile = FileUtils.getStorePath(getContext(), "image");
                                // The thumbnail is named "thvideo" plus the current milliseconds.
                                // The name ends in .png, but the bitmap is compressed as JPEG at
                                // quality 100.
                                File imageFilePath = new File(imageFile, "thvideo" + System.currentTimeMillis() + ".png");

                                FileOutputStream fosImgPath = null;
                                fosImgPath = new FileOutputStream(imageFilePath);
                                // The thumbnail is written to disk before the size check below, so
                                // it is created even for videos that are later refused.
                                Bitmap bitmap = MediaManager.getVideoThumbnail(
                                        file.getAbsolutePath());
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                                        fosImgPath);
                                fosImgPath.close();
                                // Duration comes from MediaStore in milliseconds. It is 0 when the
                                // path has no matching row.
                                long during = getRingDuring(videoPath);

                                ChatMessage<String> message = new ChatMessage<>();
                                message.setLocalPath(videoPath);
                                String fileName = file.getName();
                                message.setFilename(fileName);
                                // Converts to whole seconds by truncation: 12,345 ms becomes 12.
                                message.setVoiceTime(during / 1000);
                                message.setFileext(fileName.substring(fileName.lastIndexOf(".") + 1));
                                message.setThumbpath(imageFilePath.getAbsolutePath());
                                FileInputStream fileInputStream = getFileStream(file);
                                // Size is held in KB here. For example, 3,145,728 bytes gives 3072
                                // KB.
                                long size = 0;
                                if (fileInputStream != null) {
                                    size = fileInputStream.available() / 1024;
                                    fileInputStream.close();
                                }
                                String fileSize;
                                // Above 1024 KB the size is shown in whole MB. 3072 KB becomes 3M,
                                // while 900 KB stays "900KB".
                                if (size > 1024) {
                                    int filesize = (int) (size / 1024);
                                    // Videos over 50 MB are refused with a toast and no message is
                                    // posted. For example, 53,248 KB is 52 MB, which is over 50.
                                    if (filesize > 50) {
                                        Toast.makeText(getActivity(), "您的文件超过50M，抱歉无法发送！", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    fileSize = filesize + "M";
                                } else {
                                    fileSize = size + "KB";
                                }
                                message.setFilesizecn(fileSize);
                                // Send type 4 marks a video message.
                                message.setSendType(4);
                                EventBus.getDefault().post(message);
                            }
                        } catch (Exception e) {
                            LogUtils.e(e.toString());
                        } catch (OutOfMemoryError error) {
                            LogUtils.e(error.toString());
                        }

                    }

                }
                break;
            case REQUEST_CODE_PICK_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            try {

                                // Turns the picked Uri into a file path. A null result ends the
                                // branch with a toast.
                                String path = FileChooseUtil.getInstance(NotifyUtil.context).getChooseFileResultPath(uri);
                                if (path == null) {
                                    Toast.makeText(getActivity(), "文件读取失败！", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                File file = new File(path);
                                if (!file.exists()) {
                                    Toast.makeText(getActivity(), R.string.File_does_not_exist, Toast.LENGTH_SHORT).show();

                                    return;
                                }
                                // Files over 104,857,600 bytes (100 MB) are dropped with only a
                                // log line and no toast.
                                long length = file.length();
                                if (length > 1024 * 1024 * 100) {
                                    Log.e("jxxhy.zhxy", "文件大于100M");

                                    return;
                                }
                                ChatMessage<String> message = new ChatMessage<>();
                                message.setLocalPath(path);
                                String fileName = file.getName();
                                message.setFilename(fileName);
                                message.setFileext(fileName.substring(fileName.lastIndexOf(".") + 1));
                                FileInputStream fileInputStream = getFileStream(file);
                                long size = 0;
                                if (fileInputStream != null) {
                                    // Unlike the other branches, the size is kept in bytes here.
                                    size = fileInputStream.available();
                                    fileInputStream.close();
                                }
                                String fileSize;
                                // Picks a unit with truncating division. 500 bytes gives
                                // "500Byte", 2,048 gives "2KB", 5,242,880 gives "5M", and
                                // 1,572,864 gives "1M".
                                if (size/1024 > 0) {
                                    if(size/1024/1024 > 0){
                                        fileSize = (size / 1024 / 1024) + "M";
                                    }else {
                                        fileSize = (size / 1024) + "KB";
                                    }
                                } else {
                                    fileSize = size + "Byte";
                                }

                                message.setFilesizecn(fileSize);
                                // Send type 5 marks a general file message.
                                message.setSendType(5);
                                EventBus.getDefault().post(message);
                            } catch (Exception e) {

                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Returns an open stream on the file, or null if opening fails. Callers check for null and
     * close the stream themselves.
     */
    public FileInputStream getFileStream(File imageFile) {
        FileInputStream fileInputStream = null;
        try {
            // From API 24 the file is opened through the FileProvider Uri in "rw" mode and wrapped
            // in a stream over its descriptor.
            if (Build.VERSION.SDK_INT >= 24) {
                Uri imageUri = FileProvider.getUriForFile(getContext(),
                        "melbetix.jxxhy.zhxyorg.provider", imageFile);

                FileDescriptor fd = NotifyUtil.context.getContentResolver()
                        .openFileDescriptor(imageUri, "rw").getFileDescriptor();
                fileInputStream = new FileInputStream(fd);
            } else {
                fileInputStream = new FileInputStream(imageFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileInputStream;
    }

    /**
     * Looks up a video's duration in milliseconds by matching its absolute path against the
     * MediaStore DATA column. It returns 0 when no row matches or the query throws.
     */
    public Long getRingDuring(String mUri) {
        long duration = 0;
        try {
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = getActivity().getContentResolver().query(uri, null, MediaStore.Video.Media.DATA + "=?", new String[]{mUri}, null);

            if (cursor == null) {
                duration = 0;
            } else if (cursor.moveToFirst()) {
                // Only the first matching row is read if several rows share the path.
                duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
            }
            cursor.close();
        } catch (Exception e) {
            LogUtils.e(e.toString());
        }
        Log.e("ryan", "duration " + duration);
        return duration;
    }

    /**
     * For content Uris, reads the DATA column of the first row. For file Uris, returns the Uri's
     * path. Otherwise it returns null, and a failed query also leaves null.
     */
    public static String getPath(Context context, Uri uri) {
        String result = null;
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, proj, null, null, null);
                // getColumnIndexOrThrow throws if the provider has no DATA column. The empty catch
                // then leaves result as null.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);


                if (cursor.moveToFirst()) {
                    result = cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            result = uri.getPath();
        }
        return result;
    }


    /**
     * 权限回调处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The two request codes are checked separately, and each resumes only its own action.
        if (requestCode == REQUEST_PERMISSIONS_TAKE_PHOTO) {
            // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE given the order
            // used in onClick's request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();//权限通过，开始执行业务逻辑
            } else {
                toastShow("请同意系统权限后继续");
            }
        }
        if (requestCode == REQUEST_PERMISSIONS_PICK_IMAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                choosePhoto();//权限通过，开始执行业务逻辑
            } else {
                toastShow("请同意系统权限后继续");
            }
        }
        // Forwarded to the base class after local handling, whatever the request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns the DATA column of the first row for the Uri, or null when the query yields no rows.
     */
    @SuppressWarnings("deprecation")
    public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        //将回传的content的Uri转化为真实地址
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor.moveToFirst()) {
            //获得图片在android多媒体数据库的列索引
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            //取得图片的路径
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }
}
