/*
 * Binds a list of chat messages to row views for a list widget. Sent messages use a right-side
 * layout and received ones a left-side layout. Each row then shows image, voice, file, video or
 * text content, chosen by the message's send type. Callers change the data through refresh,
 * insertAll, addAll, add and clear, and each call that changes the list ends with
 * notifyDataSetChanged so the list asks for counts and views again. Rows are recycled through
 * ViewHolder, so getView first hides every content view and then shows only what the current
 * message needs. Taps go to one onItemClickListener, while file downloads run here with a progress
 * bar, are saved through MessageDao and are opened on success.
 */
package melbetix.jxxhy.zhxy.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.jxxhy.plugins.nicevideoplayer.NiceVideoPlayer;
import com.jxxhy.plugins.nicevideoplayer.TxVideoPlayerController;

import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.db.dao.MessageDao;
import melbetix.jxxhy.zhxy.entity.ChatMessage;
import melbetix.jxxhy.zhxy.socket.ICallback;
import melbetix.jxxhy.zhxy.util.CompressImage;
import melbetix.jxxhy.zhxy.util.FileUtils;
import melbetix.jxxhy.zhxy.util.LogUtils;
import melbetix.jxxhy.zhxy.util.MediaUtils;
import melbetix.jxxhy.zhxy.util.Tools;
import melbetix.jxxhy.zhxy.util.UiUtils;
import melbetix.jxxhy.zhxy.util.UploadFiles;
import melbetix.jxxhy.zhxy.util.Utils;
import melbetix.jxxhy.zhxy.widget.GifTextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.kymjs.kjframe.KJBitmap;

/**
 * 聊天内容适配器
 */
public class ChatIMAdapter extends BaseAdapter {

    /************************** 消息类型和状态 **************************************/
    public static final int MSG_TYPE_PHOTO = 1;//图片类型
    public static final int MSG_TYPE_FACE = 2;//表情类型
    public static final int MSG_TYPE_TEXT = 3;//文本类型
    //消息发送状态
    public static final int MSG_STATE_SUCCESS = 1;//发送成功
    /**
     * Together with the success and sending values, these are the only states that getView's final
     * switch handles. Any other state leaves the progress bar and failure icon as the recycled row
     * last had them.
     */
    public static final int MSG_STATE_FAIL = 2;//发送失败
    public static final int MSG_STATE_SENDING = 3;//发送中
    /**
     * Backing list, where null counts as empty in getCount. refresh and insertAll can keep the
     * caller's own list object here, so later add and addAll calls change that same list.
     */
    private List<ChatMessage> datas = null;
    private final Context cxt;
    /**
     * Image loader with a memory cache, used both for picture messages (the cache is checked by
     * content key) and for avatars.
     */
    private KJBitmap kjb;

    /**
     * The context also inflates rows, shows toasts, and is cast to Activity when a downloaded file
     * is opened. Building the adapter with a non-Activity context makes that cast fail.
     */
    public ChatIMAdapter(Context cxt) {
        this.cxt = cxt;
        kjb = new KJBitmap();
    }

    /**
     * Single listener. Voice, file and video taps call it without a null check, so it must be set
     * before those rows can be tapped. The image tap is only wired if a listener is present at
     * bind time.
     */
    private onItemClickListener listener;

    //添加监听
    public void addItemClickListener(onItemClickListener listener) {
        this.listener = listener;
    }

    //刷新
    public void refresh(List<ChatMessage> list) {
        // A null list becomes a new empty list. Otherwise the caller's list is held directly, not
        // copied.
        if (list == null) {
            datas = new ArrayList<ChatMessage>(0);
        } else {
            datas = list;
        }
        notifyDataSetChanged();
    }

    //查询出的消息插入到头部
    public void insertAll(List<ChatMessage> collection, int index) {
        // The index must be between 0 and the current size, or addAll throws. When nothing is held
        // yet, the given collection itself becomes the backing list and the index is not used.
        if (datas == null) {
            //为空，直接更新
            datas = collection;
        } else {
            datas.addAll(index, collection);
        }
        notifyDataSetChanged();
    }

    //查询出的消息添加到末尾
    public void addAll(List<ChatMessage> collection) {
        // A null collection is ignored and no refresh is sent. Elements are copied one by one into
        // the held list, so the caller's list stays separate.
        if (collection == null) {
            return;
        }
        if (datas == null) {
            datas = new ArrayList<ChatMessage>(0);
        }
        for (int i = 0; i < collection.size(); i++) {
            datas.add(collection.get(i));
        }
        notifyDataSetChanged();
    }

    //添加一个消息
    public void add(ChatMessage msg) {
        // A null message is ignored, with no refresh.
        if (msg == null) {
            return;
        }
        if (datas == null) {
            datas = new ArrayList<ChatMessage>(0);
        }
        datas.add(msg);
        notifyDataSetChanged();
    }

    //清空
    public void clear() {
        // Drops the list reference instead of emptying it, so a list taken over by refresh stays
        // whole for its owner. getCount then reports 0 until new data arrives.
        datas = null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        // Expects a list to be held and the position to be in range.
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids shift when messages are inserted ahead of
        // existing ones.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two row kinds, matching the two layouts: received (isSend 0) and sent (isSend 1).
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage msg = datas.get(position);
        // isSend doubles as the view type, so it must be 0 or 1 to stay below getViewTypeCount.
        // This also makes sure a recycled convertView always comes from the same side's layout.
        return msg.isSend();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v;
        final ViewHolder vh;
        final ChatMessage data = datas.get(position);
        if (convertView == null) {
            vh = new ViewHolder();
            if (data.isSend() == 1) {//发件箱对应的显示界面
                v = View.inflate(cxt, R.layout.chat_item_list_right, null);
            } else {//收件箱对应的显示界面
                v = View.inflate(cxt, R.layout.chat_item_list_left, null);
            }
            //内容背景
            vh.layout_content = (RelativeLayout) v.findViewById(R.id.chat_item_layout_content);
            //头像
            vh.img_avatar = (ImageView) v.findViewById(R.id.chat_item_avatar);
            //图片消息
            vh.img_chatimage = (ImageView) v.findViewById(R.id.chat_item_content_image);
            //消息发送失败
            vh.img_sendfail = (ImageView) v.findViewById(R.id.chat_item_fail);
            //发送中progressbar
            vh.progress = (ProgressBar) v.findViewById(R.id.chat_item_progress);
            //消息纯文本
            vh.tv_chatcontent = (GifTextView) v.findViewById(R.id.chat_item_content_text);
            //消息时间
            vh.tv_date = (TextView) v.findViewById(R.id.chat_item_date);
            //声音消息
            vh.img_voice = (ImageView) v.findViewById(R.id.chat_item_voice);
            //声音消息时长
            vh.tv_voice_time = (TextView) v.findViewById(R.id.chat_item_voice_time);
            //名字
            vh.tv_name = (TextView) v.findViewById(R.id.chat_item_name);
            //文件item
            vh.layout_file = (LinearLayout) v.findViewById(R.id.chat_item_content_file);
            vh.tv_file_name = (TextView) v.findViewById(R.id.tv_file_name);
            vh.tv_file_size = (TextView) v.findViewById(R.id.tv_file_size);
            vh.btn_file_down = (Button) v.findViewById(R.id.btn_download);
            vh.file_progress = (ProgressBar) v.findViewById(R.id.progress_down);
            //视频item
            vh.layout_vedio = (RelativeLayout) v.findViewById(R.id.rl_vedio);
            // The holder is stored as the row's tag so later binds skip the findViewById lookups.
            v.setTag(vh);
        } else {
            v = convertView;
            vh = (ViewHolder) v.getTag();
        }

        //时间是否显示：第一条总是显示，其后由与上一条消息的时间比较决定
        if (position == 0) {
            // The 'T' between date and time in optdt is replaced by a space before it is parsed
            // into a timestamp and formatted for display.
            vh.tv_date.setText(Tools.transTime(Tools.getTimeStamp(data.getOptdt().replace("T", " "))));
            vh.tv_date.setVisibility(View.VISIBLE);
        } else {
            // The previous message is read through getItem, so the date header depends on
            // neighbouring rows. Inserting or removing messages changes which headers show.
            ChatMessage preMsg = (ChatMessage) getItem(position - 1);
            // After the first row, the date shows only when this message is not close in time to
            // the previous one.
            if (preMsg != null && !Tools.isCloseEnough(data.getOptdt(), preMsg.getOptdt())) {
                vh.tv_date.setVisibility(View.VISIBLE);
                vh.tv_date.setText(Tools.transTime(Tools.getTimeStamp(data.getOptdt().replace("T", " "))));
            } else {
                vh.tv_date.setVisibility(View.GONE);
            }
        }

        //隐藏无消息的控件
        vh.img_chatimage.setVisibility(View.GONE);
        // Every content view is hidden up front because a recycled row may still show the previous
        // message's kind. Each branch below turns on only its own views.
        vh.tv_chatcontent.setVisibility(View.GONE);
        vh.tv_name.setVisibility(View.GONE);
        vh.tv_voice_time.setVisibility(View.GONE);
        vh.img_voice.setVisibility(View.GONE);
        vh.layout_file.setVisibility(View.GONE);
        vh.layout_vedio.setVisibility(View.GONE);
        vh.img_chatimage.setVisibility(View.GONE);
        // A recycled voice row's bubble tap is dropped; the voice branch sets its own again.
        vh.layout_content.setOnClickListener(null);

        //区分显示
        if (data.getSendType() == 2) {// 图片消息
            // Send type 2 is a picture. A local path means the picture is on this device;
            // otherwise it is fetched by URL.
            vh.img_chatimage.setVisibility(View.VISIBLE);
            //set default image
            if (kjb.getMemoryCache(data.getCont()) == null || data.getCont() == null || !data.getCont().equals(vh.img_chatimage.getTag())) {
                // The placeholder goes in when the content key is null, not in the memory cache,
                // or not equal to the image view's tag. This stops a recycled row from briefly
                // showing another message's picture.
                vh.img_chatimage.setImageResource(R.drawable.em_empty_photo);
            }
            //本地图片
            String imgLocal = data.getLocalPath();
            // The local file is decoded and compressed again on every bind, with 700 passed to
            // CompressImage. On failure the error is logged and the placeholder stays.
            if (!TextUtils.isEmpty(imgLocal)) {
                try {
                    Bitmap bm = CompressImage.compressImage(imgLocal, 700);
                    if (bm != null) {
                        vh.img_chatimage.setImageBitmap(bm);
                    }
                } catch (Exception e) {
                    LogUtils.e(e.toString());
                }
            } else {
                // 判断是否有缩略图
                String path = "";
                // For a remote picture, the thumbnail path is preferred. The full file path is
                // used only when no thumbnail is set, and either one is shown at 300 by 300.
                if (TextUtils.isEmpty(data.getThumbpath())) {
                    path = data.getFilepath();
                } else {
                    path = data.getThumbpath();
                }
                kjb.display(vh.img_chatimage, path, 300, 300);
            }
        } else if (data.getSendType() == 3) {// 语音消息
            vh.tv_voice_time.setVisibility(View.VISIBLE);
            vh.img_voice.setVisibility(View.VISIBLE);
            // The voice length string is parsed as a long before formatting. A non-numeric value
            // throws NumberFormatException here.
            vh.tv_voice_time.setText(Utils.formatTime(Long.valueOf(data.getVoiceTime())));
            // Tapping the bubble hands the voice icon, position and message to the listener.
            vh.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onVoiceClick(vh.img_voice, position, data);
                }
            });
        } else if (data.getSendType() == 5) {// 文件类型
            //文件类型
            vh.layout_file.setVisibility(View.VISIBLE);
            //文件大小
            vh.tv_file_size.setText(data.getFilesizecn());
            //文件名
            vh.tv_file_name.setText(data.getFilename());
            //显示是否可下载
            if (data.getDownload() == 0) {
                // A download value of 0 shows the download button. onSuccess below sets it to 1,
                // which hides the button on later binds.
                vh.btn_file_down.setVisibility(View.VISIBLE);
            } else {
                vh.btn_file_down.setVisibility(View.GONE);
            }
            //文件点击事件
            vh.layout_file.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFileClick(v, position, data);
                }
            });
            //下载点击事件
            vh.btn_file_down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The target name is the message's file name, or the last segment of its URL
                    // when no name is set: ".../files/report.pdf" gives "report.pdf". Colons are
                    // then removed, so "a:b.txt" becomes "ab.txt".
                    String filepath = data.getFilepath();
                    String fileName = data.getFilename();
                    // 文件命名
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = filepath.substring(filepath.lastIndexOf("/") + 1);
                    }
                    // 关键处理非法字符
                    fileName = fileName.replaceAll(":", "");
                    // 本地文件
                    String path = FileUtils.getStorePath(cxt, "file");
                    // When the app's "file" store directory is unavailable, the root of external
                    // storage is used instead.
                    if (TextUtils.isEmpty(path)) {
                        path = Environment.getExternalStorageDirectory().toString();
                    }
                    final String filepathNew = path + "/" + fileName;
                    final File file = new File(filepathNew);
                    // Both paths are made canonical before comparing. A name that resolves outside
                    // the chosen folder, for example one containing "../", is refused with a toast
                    // before any download starts.
                    if (!isInsideFolder(new File(path), file)) {
                        Toast.makeText(cxt, "下载失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //显示下载进度条
                    vh.file_progress.setVisibility(View.VISIBLE);
                    // Downloads from the message's remote path to the new local path. The
                    // callbacks below update this row's holder and message.
                    UploadFiles.downloadAttachment(cxt, data.getFilepath(), filepathNew, new ICallback() {
                        @Override
                        public void onSuccess(Object o) {
                            // Marks the message downloaded and records its local path, then
                            // refreshes the list. The database update keeps this across reloads,
                            // and the file is opened through the Activity cast of the context.
                            data.setDownload(1);
                            data.setLocalPath(filepathNew);
                            notifyDataSetChanged();
                            //隐藏进度条
                            vh.file_progress.setVisibility(View.GONE);
                            // 更新
                            MessageDao md = new MessageDao();
                            md.updateMessageDownloadWithMessid(data.getMessid(), filepathNew);
                            //打开file
                            FileUtils.openFile(file, (Activity) cxt);
                        }

                        @Override
                        public void onFail(String msg) {
                        }

                        @Override
                        public void error(int errorcode, final String message) {
                            //下载失败
                            UiUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A partly written file is deleted, so a later tap starts a
                                    // fresh download to the same path.
                                    if (file != null && file.exists() && file.isFile()) {
                                        file.delete();
                                    }
                                    vh.file_progress.setVisibility(View.GONE);
                                    Toast.makeText(cxt, "下载失败" + message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void inProgress(final float progress, final long total, int id) {
                            //下载进度
                            UiUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // progress is a float, so the division is not integer
                                    // division. For example, 512 of 2048 gives 0.25, times 100
                                    // gives 25.
                                    int downprogress = (int) (progress / total * 100);
                                    vh.file_progress.setProgress(downprogress);
                                }
                            });
                        }
                    });
                }
            });
        } else if(data.getSendType()==4){//视频消息
            //播放器显示
            vh.layout_vedio.setVisibility(View.VISIBLE);
            //播放器对象
            final NiceVideoPlayer mNiceVideoPlayer = new NiceVideoPlayer(cxt);
            //添加播放器到列表
            // The player of the row's earlier bind is removed first, so players do not pile up.
            vh.layout_vedio.removeAllViews();
            // A new player and controller are created on every bind of a video row.
            vh.layout_vedio.addView(mNiceVideoPlayer);
            //视频设置
            //获取本地路径或网络路径
            String videoUrl = "";
            // A local path is preferred so a video that is on this device plays from disk. With
            // neither path set, the URL stays empty.
            if (!TextUtils.isEmpty(data.getLocalPath())) {
                videoUrl = data.getLocalPath();
            } else if (!TextUtils.isEmpty(data.getFilepath())) {
                videoUrl = data.getFilepath();
            }
            // 设置播放控制器布局参数
            ViewGroup.LayoutParams mVideoLayoutParams = mNiceVideoPlayer.getLayoutParams();
            // The player fills rl_vedio, which the item layouts size 16:9 (200dp by 113dp).
            mVideoLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // The player is already a child of rl_vedio here, so getLayoutParams returns the
            // params that addView gave it.
            mNiceVideoPlayer.setLayoutParams(mVideoLayoutParams);
            //控制器
            final TxVideoPlayerController controller = new TxVideoPlayerController(cxt);
            controller.setLenght(0);
            //视频缩略图
            String thumbPath = data.getThumbpath();
            // With no stored thumbnail, a frame is taken from the video file. Any exception from
            // that step is ignored and the placeholder remains.
            if (TextUtils.isEmpty(thumbPath)) {
                try {
                    MediaUtils.getImageForVideo(data.getFilepath(), new MediaUtils.OnLoadVideoImageListener() {
                        @Override
                        public void onLoadImage(File file) {
                            if (file != null) {
                                final String absolutePath = file.getAbsolutePath();
                                // The thumbnail path is written back to the message and, below, to
                                // the database, so later binds skip the extraction. This bind's
                                // own Glide load below still uses the earlier, empty thumbPath.
                                data.setThumbpath(absolutePath);
                                //加载图片
                                Glide.with(cxt)
                                        .load(absolutePath)
                                        .placeholder(R.drawable.img_default)
                                        .into(controller.imageView());
                                //缓存图片到数据库
                                MessageDao md = new MessageDao();
                                md.updateMessageThumWithMessid(data.getMessid(), absolutePath);
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
            //加载图片
            Glide.with(cxt)
                    .load(thumbPath)
                    .placeholder(R.drawable.img_default)
                    .into(controller.imageView());
            //播放控制器设置
            mNiceVideoPlayer.setController(controller);
            //设置视频路径
            mNiceVideoPlayer.setUp(videoUrl, null);
            //播放点击事件
            vh.layout_vedio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The video tap passes the row's player itself, so the listener works with the
                    // player shown in this row.
                    listener.onVideoClick(mNiceVideoPlayer, position, data);
                }
            });
        }else {//文本/表情消息
            vh.tv_chatcontent.setVisibility(View.VISIBLE);
            String content = "";
            try {
                // Text content is stored as Base64 with '+', '/' and '=' replaced by '!', '.' and
                // ':'. These are swapped back before decoding without line wraps. If decoding
                // fails, the raw content is shown as is.
                content = new String(Base64.decode(data.getCont().replaceAll("!", "+").replaceAll("\\.", "/").replaceAll(":", "="), Base64.NO_WRAP));
            } catch (Exception e) {
                content = data.getCont();
                LogUtils.e(e.toString());
            }
            // Logs the decoded text of every text row on each bind.
            Log.e("SENDTXT",content);
            vh.tv_chatcontent.setSpanText(new Handler(), content, true);
        }

        //显示内容的背景
        if (data.getSendType()==2 || data.getSendType()==4) {//图片和视频消息
            // Pictures and videos get no bubble background. Every other kind uses the sent or
            // received bubble selector, chosen by direction.
            vh.layout_content.setBackgroundResource(android.R.color.transparent);
        } else {//其它类型消息
            //change background by direction of msg
            if (data.isSend() == 1) {
                //发件箱
                vh.layout_content.setBackgroundResource(R.drawable.chat_to_bg_selector);
            } else {
                //收件箱
                vh.layout_content.setBackgroundResource(R.drawable.chat_from_bg_selector);
            }
        }

        //显示头像
        kjb.display(vh.img_avatar, data.getFace());

        //显示姓名
        if (data.getType().equals("group") && data.isSend() == 0) {
            // The sender's name is shown only on received messages in a group chat. In every other
            // case it stays hidden from the reset above.
            vh.tv_name.setVisibility(View.VISIBLE);
            vh.tv_name.setText(data.getSendname());
        }

        //click
        if (listener != null) {
            vh.tv_chatcontent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Click listeners are set again on each bind, so a recycled row reports the position
            // and message it now shows.
            vh.img_chatimage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onImageClick(v, position, data);
                }
            });
        }

        //显示发送状态
        switch (data.getState()) {
            // The sending state shows the spinner and hides the failure icon. The failed state
            // does the reverse, and success hides both.
            case MSG_STATE_SENDING:
                vh.progress.setVisibility(View.VISIBLE);
                vh.img_sendfail.setVisibility(View.GONE);
                break;
            case MSG_STATE_FAIL:
                vh.progress.setVisibility(View.GONE);
                vh.img_sendfail.setVisibility(View.VISIBLE);
                break;
            case MSG_STATE_SUCCESS:
                vh.progress.setVisibility(View.GONE);
                vh.img_sendfail.setVisibility(View.GONE);
                break;
        }
        return v;
    }



    /**
     * Compares canonical paths so that "..", "." and symbolic links are resolved first. Appending
     * the separator keeps "/data/files" from matching "/data/filesx/a". Any IOException during
     * resolution counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 获取多媒体时长
     *
     * @param filePath
     * @return 返回多媒体时长 （ms）
     */
    public static String getRingDuring(String filePath) {
        // Returns the duration as a string of milliseconds, or null. The result is null when
        // nothing can be read or when any step throws.
        String duration = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if (filePath != null) {
                HashMap<String, String> map = new HashMap<>();
                // Request headers are passed through the header map form of setDataSource, which
                // applies them when the path is a network URL.
                map.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C)"
                        + " AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");

                // With a null path no source is set, so the following extract call throws and is
                // caught, and the result stays null.
                mmr.setDataSource(filePath, map);

            }
            duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception ex) {
        } finally {
            // The retriever is released whether or not extraction worked, and any error from
            // release is ignored.
            try { mmr.release(); } catch (Exception e) { }
        }
        Log.e("MediaDuration", "duration " + duration);
        return duration;
    }

    /***************************************** ViewHolder ***************************************************/

    /**
     * ViewHolder
     *
     */
    static class ViewHolder {
        /**
         * Each field is looked up once when the row is inflated, and it is reused for every
         * message the row shows.
         */
        RelativeLayout layout_content;//内容的背景
        ImageView img_avatar;//用户头像
        ImageView img_voice;//声音的扬声器图标
        ImageView img_chatimage;//显示图片消息
        ImageView img_sendfail;//发送失败的提示图标
        ProgressBar progress;//发送中的进度条
        GifTextView tv_chatcontent;//聊天内容，也可显示表情
        TextView tv_voice_time;//声音的时长
        TextView tv_date;//日期
        TextView tv_name;//姓名
        //文件显示
        LinearLayout layout_file;//文件内容框
        TextView tv_file_name;//文件名
        TextView tv_file_size;//文件大小
        Button btn_file_down;//文件下载按钮
        ProgressBar file_progress;//文件接收进度条
        //视频显示
        NiceVideoPlayer mNiceVideoPlayer;//播放控制器
        /**
         * Cleared and given a new player on each bind of a video row.
         */
        RelativeLayout layout_vedio;//视频显示
    }

    /***************************************** listener ***************************************************/
    public interface onItemClickListener {

        /**
         * 收到的文件 的点击事件
         *
         * @param v        item view 可获取上下文
         * @param position postion
         * @param msg      chat data
         */
        void onFileClick(View v, int position, ChatMessage msg);

        /**
         * 图片 的点击事件
         *
         * @param v        item view 可获取上下文
         * @param position postion
         * @param msg      chat data
         */
        void onImageClick(View v, int position, ChatMessage msg);

        /**
         * 收到的视频消息 的点击事件
         *
         * @param v        item view 可获取上下文
         * @param position postion
         * @param msg      chat data
         */
        void onVideoClick(View v, int position, ChatMessage msg);

        /**
         * 声音的点击
         *
         * @param image    imageview
         * @param position postion
         * @param msg      chat data
         */
        void onVoiceClick(ImageView image, int position, ChatMessage msg);


        /**
         * 头像的点击
         *
         * @param position postion
         */
        void onHeaderClick(int position);


    }
}
