/*
 * Runs a single chat screen for one user or one group conversation. On start it shows the latest
 * page of messages from the local database, then fetches the server history, saves it and reloads
 * that page. Incoming socket messages are appended and reported back as read. Outgoing messages
 * arrive as EventBus ChatMessage events; they are filled in, uploaded first when they carry a
 * file, posted to the server, marked sent or failed in the list, pushed over the socket and saved
 * together with a conversation summary. Pull-to-refresh pages older local history, and a Home-key
 * watcher decides whether the video player is suspended or released when the screen stops.
 */
package melbetix.jxxhy.zhxy.ui.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jxxhy.plugins.nicevideoplayer.NiceVideoPlayer;
import com.jxxhy.plugins.nicevideoplayer.NiceVideoPlayerManager;
import com.jxxhy.plugins.videocompressor.VideoCompress;

import melbetix.jxxhy.zhxy.CommonWebView;
import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.adapter.ChatIMAdapter;
import melbetix.jxxhy.zhxy.adapter.CommonFragmentPagerAdapter;
import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.base.HomeKeyWatcher;
import melbetix.jxxhy.zhxy.db.dao.ConversationDao;
import melbetix.jxxhy.zhxy.db.dao.MessageDao;
import melbetix.jxxhy.zhxy.entity.ChatMessage;
import melbetix.jxxhy.zhxy.entity.Conversation;
import melbetix.jxxhy.zhxy.entity.FileEntity;
import melbetix.jxxhy.zhxy.entity.Filers;
import melbetix.jxxhy.zhxy.entity.FullImageInfo;
import melbetix.jxxhy.zhxy.entity.ReceiInfor;
import melbetix.jxxhy.zhxy.entity.User;
import melbetix.jxxhy.zhxy.net.ApiHelper;
import melbetix.jxxhy.zhxy.socket.ICallback;
import melbetix.jxxhy.zhxy.socket.WsManager;
import melbetix.jxxhy.zhxy.ui.fragment.ChatEmotionFragment;
import melbetix.jxxhy.zhxy.ui.fragment.ChatFunctionFragment;
import melbetix.jxxhy.zhxy.util.AppManager;
import melbetix.jxxhy.zhxy.util.CompressImage;
import melbetix.jxxhy.zhxy.util.Constant;
import melbetix.jxxhy.zhxy.util.FileUtils;
import melbetix.jxxhy.zhxy.util.GlobalOnItemClickManagerUtils;
import melbetix.jxxhy.zhxy.util.LogUtils;
import melbetix.jxxhy.zhxy.util.MediaManager;
import melbetix.jxxhy.zhxy.util.Tools;
import melbetix.jxxhy.zhxy.util.UiUtils;
import melbetix.jxxhy.zhxy.util.UploadFiles;
import melbetix.jxxhy.zhxy.util.Utils;
import melbetix.jxxhy.zhxy.widget.AutoListView;
import melbetix.jxxhy.zhxy.widget.EmotionInputDetector;
import melbetix.jxxhy.zhxy.widget.NoScrollViewPager;
import melbetix.jxxhy.zhxy.widget.StateButton;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMainActivity extends AppCompatActivity implements AutoListView.OnLoadListener, AutoListView.OnRefreshListener{

    /**
     * Starts as an empty ReceiInfor and is replaced only when getChatInfo parses a non-empty
     * "receinfor". onMessageEvent and saveLocationMsg read its gid, name and face, so a message
     * sent before the history reply arrives carries these default values.
     */
    private ReceiInfor receiInfor = new ReceiInfor();
    /**
     * The voice bubble icon that is currently animating. onVoiceClick resets it to res, the static
     * icon chosen on the previous click, before res is overwritten for the new message.
     */
    private ImageView animView;
    int animationRes = 0;
    int res = 0;
    AnimationDrawable animationDrawable = null;

    /**
     * Local paging state. offset counts the rows already skipped in the database and limit is the
     * page size. loadMoreData stays true only while the last page came back full: with limit 10, a
     * page of 10 rows keeps it true and a page of 4 rows sets it false.
     */
    protected int offset = 0;
    protected int limit = 10;
    protected Boolean loadMoreData = true;
    /**
     * The id of the other party, which is a user id or a group id. It stays empty until LoadData
     * reads the extras, and every request sends it as "gid".
     */
    String toUser = "";
    User user ;
    /**
     * The list that updateStatus scans. A database reload replaces it, and randerMsg appends to
     * it.
     */
    private List<ChatMessage> messageInfos;
    /**
     * Either "user" or "group". It keeps the default "user" when the activity is opened with the
     * "userId" extras instead of a serialized User.
     */
    private String Chat_type = "user";
    ConversationDao conversationDao;
    MessageDao messageDao;
    private CommonFragmentPagerAdapter adapter;
    private ArrayList<Fragment> fragments;
    private ChatEmotionFragment chatEmotionFragment;
    private ChatFunctionFragment chatFunctionFragment;
    private EmotionInputDetector mDetector;
    TextView txt_title;
    LinearLayout ly_back;
    AutoListView chatList;
    EditText editText;
    StateButton emotionSend;
    TextView emotionVoice;
    TextView voiceText;
    TextView emotionButton;
    NoScrollViewPager viewpager;
    RelativeLayout emotionLayout;
    ImageView emotionAdd;
    private LinearLayoutManager layoutManager;

    private ChatIMAdapter chatIMAdapter;

    LinearLayout ll_memeber;

    private String mPageName = "ChatMain";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        AppManager.getInstance().addActivity(this);
        //实例化Home键监听。
        mHomeKeyWatcher = new HomeKeyWatcher(this);
        // onStop reads pressedHome to choose between suspending and releasing the video player. It
        // is cleared here and again in onRestart, so only a Home press during the current visible
        // period counts.
        mHomeKeyWatcher.setOnHomePressedListener(new HomeKeyWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                pressedHome = true;
            }
        });
        pressedHome = false;
        mHomeKeyWatcher.startWatch();

        // initView has to run first because initWidget and initEvent use the views it looks up.
        // initWidget ends in LoadData, which can finish the activity for a self-chat; initEvent
        // still runs afterwards on a screen that is already closing.
        initView();

        initWidget();
        initEvent();
    }


    private  void setTheme(){

    }
    /**
     * Only looks up views. The layout must contain every id used here, or the later calls that
     * bind these fields fail.
     */
    protected void initView() {
        txt_title = findViewById(R.id.title_txt);
        chatList = (AutoListView) findViewById(R.id.chat_listview);
        emotionVoice= (TextView) findViewById(R.id.emotion_voice);
        editText = (EditText) findViewById(R.id.edit_text);
        voiceText= (TextView) findViewById(R.id.voice_text);
        emotionButton = (TextView) findViewById(R.id.emotion_button);
        emotionAdd = (ImageView) findViewById(R.id.emotion_add);
        emotionSend= (StateButton) findViewById(R.id.emotion_send);
        viewpager = (NoScrollViewPager) findViewById(R.id.viewpager);
        emotionLayout = (RelativeLayout) findViewById(R.id.emotion_layout);
        ly_back = (LinearLayout) findViewById(R.id.ly_back);
        ll_memeber = (LinearLayout) findViewById(R.id.ll_memeber);
    }

    /**
     * The pager holds two pages: page 0 is the emotion fragment and page 1 is the function
     * fragment, with page 0 selected first. The detector ties the input box, the buttons and the
     * panel to the message list.
     */
    private void initWidget() {
        fragments= new ArrayList<Fragment>();
        chatEmotionFragment = new ChatEmotionFragment();
        fragments.add(chatEmotionFragment);
        chatFunctionFragment = new ChatFunctionFragment();
        fragments.add(chatFunctionFragment);
        adapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(),fragments);
        viewpager.setAdapter(adapter);
        viewpager.setCurrentItem(0);
        mDetector = EmotionInputDetector.with(this)
                .setEmotionView(emotionLayout)
                .setViewPager(viewpager)
                .bindToContent(chatList)
                .bindToEditText(editText)
                .bindToEmotionButton(emotionButton)
                .bindToAddButton(emotionAdd)
                .bindToSendButton(emotionSend)
                .bindToVoiceButton(emotionVoice)
                .bindToVoiceText(voiceText)
                .build();
        // The shared item-click helper is attached to the same EditText that the detector
        // controls.
        GlobalOnItemClickManagerUtils globalOnItemClickListener = GlobalOnItemClickManagerUtils.getInstance(this);
        globalOnItemClickListener.attachToEditText(editText);

        chatIMAdapter = new ChatIMAdapter(this);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // chatList is an AutoListView that takes the adapter directly. Only the refresh listener
        // is registered, so pull-down paging goes through onRefresh.
        chatList.setAdapter(chatIMAdapter);
        chatList.setOnRefreshListener(this);

        chatIMAdapter.addItemClickListener(itemClickListener);
        // LoadData runs last because it fills chatIMAdapter and reads txt_title and ll_memeber,
        // which must already be set up.
        LoadData();
    }

    public void initEvent() {
        ly_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ll_memeber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the member page URL by putting the current group id in place of the
                // "{gid}" placeholder, then opens it in CommonWebView under the "url" extra.
                String url = Constant.getGroupuserUrl().replace("{gid}",toUser);
                Intent intent = new Intent(ChatMainActivity.this, CommonWebView.class);
                Bundle args = new Bundle();
                args.putString("url", url);
                intent.putExtras(args);
                startActivity(intent);
            }
        });

    }


    /**
     * Reads the conversation partner from the extras. A "user" extra supplies the name, id and
     * chat type. A "userId" extra supplies only the id and title, so the chat type stays "user".
     * With no extras, toUser stays empty.
     */
    private void LoadData() {
        messageDao = new MessageDao();
        conversationDao= new ConversationDao();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("user")) {
                user = (User) bundle.getSerializable("user");
                txt_title.setText(user.getName());
                Constant.chatToUserName = user.getName();
                toUser = user.getUserId();
                Chat_type = user.getChat_type();
            }else if (bundle.containsKey("userId")) {
                String userId = bundle.getString("userId");
                String userName = bundle.getString("username");
                txt_title.setText(userName);
                toUser = userId;
            }

        }

        // The member button is hidden by default and shown only for group chats, because its URL
        // needs a group id.
        ll_memeber.setVisibility(View.GONE);
        if("group".equals(Chat_type)){
            ll_memeber.setVisibility(View.VISIBLE);
        }
        // Keeps the current partner id in a static field on Constant, where other code can read
        // which chat is open.
        Constant.chatToUser = toUser;
        LogUtils.e("userID:"+toUser);
        // Chatting with yourself (a user chat; a group may share your id) is refused before the
        // unread count is reset or any history is loaded; finish() plus return skips the loading.
        // A finish in onCreate skips onStop, so the Home-key watcher is stopped here.
        if ("user".equals(Chat_type) && toUser.equals(Constant.Login_Uid)) {
            Toast.makeText(ChatMainActivity.this, "不能跟自己聊天", Toast.LENGTH_LONG)
                    .show();
            mHomeKeyWatcher.stopWatch();
            finish();
            return;
        } else {
            // Resets the unread counter for this conversation before the first local page is read.
            // messageInfos then holds at most limit rows, and loadMoreData records whether an
            // older page may exist.
            conversationDao.updateConversationUnReadNum(Constant.Login_Uid,toUser,Chat_type);
            messageInfos = messageDao.getMessageListWithToUser(Constant.Login_Uid, toUser,Chat_type,offset,limit);
            loadMoreData = messageInfos.size() == limit;
            chatIMAdapter.refresh(messageInfos);
            // Registers the socket listener before the history request, so messages that arrive
            // while the request is running are still shown.
            lisenerChat();
            getChatInfo();
        }
    }

    /**
     * 监听聊天消息
     */
    public void lisenerChat(){
        // Only onSuccess does anything: it casts the payload to ChatMessage and hands it to
        // loadScketData. Errors, failures and progress updates are ignored.
        ICallback iCallback= new ICallback() {
            @Override
            public void onSuccess(Object o) {
                ChatMessage messageInfo = (ChatMessage)o;
                loadScketData(messageInfo);
            }

            @Override
            public void error(int type, String msg) {

            }

            @Override
            public void onFail(String msg) {

            }

            @Override
            public void inProgress(float pro, long total, int id) {

            }
        };
        // WsManager keeps this callback until onDestroy passes null to the same setter.
        WsManager.getInstance().setiCallback(iCallback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Outgoing messages arrive through onMessageEvent: only the chat in front takes them,
        // and it is started again before the function panel's onActivityResult posts.
        EventBus.getDefault().register(this);//注册
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * 接收消息更新UI
     * @param msg
     */

    public void  loadScketData(ChatMessage msg){
        // When an incoming message carries a file but no path, it is given a download URL built
        // from the server address and the file id. For example, file id 42 becomes IMG_SERVER_URL
        // followed by "?a=down&id=42".
        if(msg.getFileid() > 0){
            if(TextUtils.isEmpty(msg.getFilepath())){
                msg.setFilepath(Constant.IMG_SERVER_URL+"?a=down&id="+msg.getFileid());
            }

            if(msg.getVoiceTime()>0){
                msg.setVoiceTime(msg.getVoiceTime());
            }

            // The extension is the text after the last dot of the local path: "/x/rec.amr" gives
            // "amr". A path with no dot gives lastIndexOf -1 and a start of 0, so the whole path
            // becomes the extension.
            String localPath =msg.getLocalPath();
            if (!TextUtils.isEmpty(localPath)) {
                String ext = localPath.substring(localPath.lastIndexOf(".") + 1, localPath.length());
                msg.setFileext(ext);
            }
        }
        // The message is rendered first, then the read state of the whole conversation (gid plus
        // type) is reported. Only a successful reply is logged; failures are ignored.
        randerMsg(msg);
        //发送已读消息
        Map<String, String>  params = new HashMap<>();
        params.put("gid",toUser);
        params.put("type",Chat_type);
        ApiHelper.setChatInfoRead(this, params, new ICallback() {
            @Override
            public void onSuccess(Object o) {
                Log.e("POST_READ_HISTORY",o.toString());
            }

            @Override
            public void error(int type, String msg) {

            }

            @Override
            public void onFail(String msg) {

            }

            @Override
            public void inProgress(float pro, long total, int id) {

            }
        });
    }

    /**
     * 接收Event消息 发送消息
     *
     * @param message
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatMessage message) {
        // Completes a message posted by the input panels so it can be sent and shown. In group
        // chats the group name and id come from receiInfor, which stays at its defaults until the
        // history has loaded.
        message.setAtype("send");
        message.setType(Chat_type);
        if(Chat_type.equals("group")){
            message.setGname(receiInfor.getName());
            message.setGid(receiInfor.getGid());
        }

        message.setFilepath(message.getLocalPath());
        message.setFace(BaseApplication.getCurUserAvatar());
        // uid is set from the receiving group or user id held in receiInfor, not from the login
        // id.
        message.setUid(receiInfor.getGid());
        message.setSendid(Constant.Login_Uid);
        message.setSendname(Constant.Login_Name);
        message.setReceid(toUser);
        message.setOptdt(Tools.getDateStr());
        // receuid lists both participants separated by a comma. For example, login id "7" chatting
        // with "12" gives "7,12".
        message.setReceuid(Constant.Login_Uid+","+toUser);
        message.setDownload(1); // 下载
        message.setSend(1); // 发送
        // The message stays in the sending state until sendMessage's reply or error passes it to
        // updateStatus.
        message.setState(ChatIMAdapter.MSG_STATE_SENDING); // 发送中
        message.setAdminid(Constant.Login_Uid);

        // sendType selects how cont is built and how the message travels. Type 1 is posted
        // directly. Types 2, 3, 4 and 5 upload a file first, and their cont is a Base64 text
        // summary rather than the raw input.
        switch (message.getSendType()){
            case 5:
                // Type 5 uses the same upload path as voice. Its cont encodes the file name and
                // the size text separated by two spaces.
                message.setCont(Base64.encodeToString((message.getFilename()+"  "+message.getFilesizecn()).getBytes(), Base64.DEFAULT));
                sendVoice(message);
                break;
            case 2:
                // Images show the local file as their thumbnail until the upload returns the
                // server path.
                message.setThumbpath(message.getLocalPath());
                message.setCont(Base64.encodeToString((message.getFilename()+" "+message.getFilesizecn()).getBytes(), Base64.DEFAULT));
                sendImage(message);
                break;
            case 1:
                sendText(message);
                break;

            case 3:
                // Voice cont encodes the fixed prefix followed by the formatted duration.
                message.setCont(Base64.encodeToString(("语音："+Utils.formatTime(message.getVoiceTime())).getBytes(), Base64.DEFAULT));
                sendVoice(message);
                break;
            case 4:
                // For video, cont first encodes the original size text. videoCompressAndSend
                // re-encodes it once compression succeeds.
                message.setCont(Base64.encodeToString(message.getFilesizecn().getBytes(), Base64.DEFAULT));
                videoCompressAndSend(message);
                break;
        }

        // The message is rendered after the send is started. The upload and post callbacks
        // complete later, so the list entry exists by the time updateStatus searches for it.
        randerMsg(message);
    }

    public void sendText(ChatMessage message) {
        sendMessage(message);
    }


    /**
     * 发送语音
     */
    public void sendVoice(final ChatMessage messageInfo) {

        // The upload URL adds the voice duration, the login id and the token to the shared upload
        // endpoint. Type 5 messages use it too, with whatever duration they carry.
        String url = Constant.getPostUploadfile()+"&VoiceTime=" +messageInfo.getVoiceTime()  +
                "&adminid="+ Constant.Login_Uid + "&token=" + BaseApplication.getToken();

        UploadFiles.toUploadFile(messageInfo.getLocalPath(), "file", url, null, new ICallback() {
            @Override
            public void onSuccess(Object o) {
                // 解析sring
                String bstr = o.toString();
                if (!TextUtils.isEmpty(bstr)) {
                    Gson gson = new Gson();
                    try {
                        // The reply must parse as a FileEntity. If it does not, or if the reply is
                        // empty, the error is only logged, sendMessage is never called and the
                        // bubble keeps its sending state.
                        FileEntity file = gson.fromJson(bstr, FileEntity.class);
                        messageInfo.setFileid(file.getId());
                        messageInfo.setFilepath(file.getFilepath());
                        sendMessage(messageInfo);

                    } catch (Exception e) {
                        Log.e("Exception",e.toString());
                    }
                }
            }

            @Override
            public void onFail(String msg) {
                // Both failure paths show the Toast through UiUtils.runOnUiThread so it is created
                // on the UI thread.
                UiUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ChatMainActivity.this, "发送失败！", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void error(int type, String msg) {
                UiUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ChatMainActivity.this, "发送失败！", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void inProgress(float pro, long total, int id) {

            }
        });
    }



    /**
     * 发送图片
     */
    public void sendImage(final ChatMessage messageInfo) {

        // Same endpoint as sendVoice but without the VoiceTime parameter.
        String url = Constant.getPostUploadfile() + "&adminid="+Constant.Login_Uid+"&token="+BaseApplication.getToken();

        String filepath = messageInfo.getLocalPath();
        String basePath = filepath;

        // The compressed copy is written to the cache directory under the original file name, with
        // 60 passed to CompressImage.
        String outputPath = FileUtils.getCachePath()+"/"+ messageInfo.getFilename();
        int size = 60;
        String  path = CompressImage.compressImage(filepath, outputPath,size);
        File file = new File(path);
        // If no compressed file exists at the returned path, the original local file is uploaded
        // instead.
        if(file.exists()){
            LogUtils.d("图片压缩上传");
            basePath = path;
        }

        UploadFiles.toUploadFile(basePath, "file", url, null, new ICallback() {

            @Override
            public void onSuccess(Object o) {
                String bstr = o.toString();

                if (!TextUtils.isEmpty(bstr)) {
                    Gson gson = new Gson();
                    try {
                        FileEntity file = gson.fromJson(bstr, FileEntity.class);
                        Log.e("FileEntity",file.toJson());
                        messageInfo.setFileid(file.getId());
                        // After upload, both the thumbnail and the full image point to the single
                        // server path returned.
                        messageInfo.setThumbpath(file.getFilepath());
                        messageInfo.setFilepath(file.getFilepath());
                        sendMessage(messageInfo);
                    } catch (Exception e) {
                        Log.e("Exception",e.toString());
                    }
                }
            }

            @Override
            public void onFail(String msg) {
                // A failure shows a Toast, while error(...) is ignored, so in that case the
                // message stays in the sending state.
                Toast.makeText(ChatMainActivity.this, "图片发送失败！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void error(int type, String msg) {}

            @Override
            public void inProgress(float pro, long total, int id) {

            }
        });
    }


    /**
     * 发送管理中消息
     * @param message
     */
    public void sendMessage(final ChatMessage message) {

        Log.e( "**sendMessage**",message.toJson());
        try {
            // The form carries the Base64 cont, the file id (0 when there is no file), the partner
            // as gid and the chat type. nuid is the current time in milliseconds, and optdt uses
            // minute precision in the pattern yyyy-MM-dd HH:mm.
            Map<String, String> map = new HashMap<String, String>();
            map.put("cont",message.getCont());
            map.put("fileid",String.valueOf(message.getFileid()));
            map.put("gid",toUser);
            map.put("nuid",String.valueOf(System.currentTimeMillis()));
            map.put("optdt",Tools.getCurDate("yyyy-MM-dd HH:mm"));
            map.put("type",Chat_type);

            ApiHelper.requestPost(this, Constant.getPostSendinfo() + "&adminid=" + Constant.Login_Uid
                            + "&token=" + BaseApplication.getToken(), map,
                    null, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            Log.e("**POST_SENDINFO**",response);
                            try {
                                JSONObject obj = new JSONObject(response);
                                // Only code 200 counts as sent. The state change is shown in the
                                // list first, then the server copy in "data" supplies the ids and
                                // recipients.
                                if (obj.getInt("code") == 200) {
                                    updateStatus(message, ChatIMAdapter.MSG_STATE_SUCCESS);
                                    JSONObject fs = obj.getJSONObject("data");

                                    Gson gson = new Gson();
                                    ChatMessage nmsg = gson.fromJson(fs.toString(), ChatMessage.class);
                                    // The server message id is stored both as messid and as msgid.
                                    message.setMessid(String.valueOf(nmsg.getId()));
                                    message.setMsgid(String.valueOf(nmsg.getId()));
                                    // For group messages the server decides the sender and
                                    // receiver ids, and they overwrite the ones set in
                                    // onMessageEvent.
                                    if(message.getType().equals("group")){
                                        message.setSendid(nmsg.getSendid());
                                        message.setReceid(nmsg.getReceid());
                                    }
                                    message.setState(ChatIMAdapter.MSG_STATE_SUCCESS);//发送成功
                                    message.setReceuid(nmsg.getReceuid());
                                    // The message is pushed over the socket only after the server
                                    // has accepted it, then saved locally with the server ids
                                    // already set.
                                    WsManager.getInstance().sendReq(message,null);
                                    saveLocationMsg(message);
                                } else {
                                    // Any other code marks the bubble as failed and shows the
                                    // server's "msg" text. A JSON error in either branch is only
                                    // printed and leaves the state as it was.
                                    updateStatus(message, ChatIMAdapter.MSG_STATE_FAIL); // 发送失败
                                    Tools.showToast(obj.getString("msg"),ChatMainActivity.this);
                                }
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network or HTTP error from Volley marks the bubble as failed.
                            updateStatus(message, ChatIMAdapter.MSG_STATE_FAIL); // 发送失败
                    }});
        }catch (Exception e){


        }
    }

    /**
     * Finds the list entry that matches on both cont and optdt and is still sending, gives it the
     * new state and stops at the first match. With two identical texts sent in the same optdt, the
     * earlier one still sending is updated. The list is refreshed even when nothing matches.
     */
    public void updateStatus(ChatMessage message, int state) {
        for(int i = 0;i<messageInfos.size();i++){
            ChatMessage msg= messageInfos.get(i);
            if(msg.getCont().equals(message.getCont())
                    &&msg.getOptdt().equals(message.getOptdt())
                     ){
                if(msg.getState() == ChatIMAdapter.MSG_STATE_SENDING){
                    messageInfos.get(i).setState(state);
                    break;
                }
            }
        }

        chatIMAdapter.notifyDataSetChanged();
    }

    /**
     * 保存当前消息
     * @param message
     */

    public void saveLocationMsg(ChatMessage message) {
        // The message row is saved first. The conversation summary is built in its own try, so a
        // failure there is only logged and the message row stays saved.
        messageDao.saveMessage(message);

        try {
            Conversation conversationInfo = new Conversation();
            conversationInfo.setType(message.getType());
            conversationInfo.setReceid(message.getReceid());
            conversationInfo.setSendid(message.getSendid());
            conversationInfo.setGid(receiInfor.getGid());
            conversationInfo.setCont(message.getCont());
            conversationInfo.setOptdt(message.getOptdt());
            // The unread total is 0 because this conversation is the one currently open.
            conversationInfo.setStotal(0);
            conversationInfo.setName(receiInfor.getName());
            conversationInfo.setFace(receiInfor.getFace());
            // Login_Uid must be numeric. A NumberFormatException is caught by the surrounding
            // catch, and the conversation is then not saved.
            conversationInfo.setUid(Integer.parseInt(Constant.Login_Uid));

            if("user".equals(conversationInfo.getType())){
                conversationInfo.setSendname(message.getSendname());
            }else if("group".equals(conversationInfo.getType())){
            }
            Log.e("loadChatMsg",conversationInfo.toJson());
            conversationDao.saveOrUpdateConversation(conversationInfo);
        }catch (Exception e){
            Log.e("clone",e.toString());
        }

    }

    /**
     * 刷新消息列表
     * @param msg
     */

    public void randerMsg(final ChatMessage msg){
        // Runs on the UI thread because socket and network callbacks call it. When the adapter is
        // empty, messageInfos is replaced by a fresh list, so updateStatus scans only what is
        // shown. The message is added to both lists and the view then scrolls to the bottom.
        UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(chatIMAdapter.getCount()==0){
                        messageInfos= new ArrayList<ChatMessage>();
                    }
                    messageInfos.add(msg);
                    chatIMAdapter.add(msg);
                    setScorllBottom();
                }catch (Exception e){
                    Log.e("randerMsg",e.toString());
                }
            }
        });
    }


    /**
     * 获取聊天记录
     */

    public void getChatInfo() {
        // Requests the server history from id 0 with an empty last date. The rows are normalised,
        // saved through a separate MessageDao, and the visible page is then reloaded from the
        // database rather than built from the reply.
        MessageDao chatMsgManager = new MessageDao();
        ApiHelper.requestGet(ChatMainActivity.this, Constant.getGetRecord() +
                        "&adminid=" + Constant.Login_Uid + "&token=" + BaseApplication.getToken() + "&cfrom=mweb&type=" + Chat_type + "&gid=" + toUser + "&minid=0&lastdt=", null,
                null, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e("getChatInfo",response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            // A false "success" shows the server's "msg". Any parse error is only
                            // logged, and the local page stays as it is.
                            if (obj.getBoolean("success")) {
                                JSONObject fs = obj.getJSONObject("data");
                                String row = fs.getString("rows");
                                String receive = fs.getString("receinfor");

                                Gson gson = new Gson();
                                // Empty rows end the handler before receinfor is parsed, so
                                // receiInfor keeps its earlier value.
                                if(TextUtils.isEmpty(row)){
                                    return;
                                }
                                if(!TextUtils.isEmpty(receive)){
                                    receiInfor  = gson.fromJson(receive,ReceiInfor.class);
                                }

                                // The TypeToken names Filers as the generic argument, so Gson
                                // builds Filers objects for getFilers() and the cast below works.
                                Type listType = new TypeToken<List<ChatMessage<Filers>>>() {}.getType();
                                List<ChatMessage> chatMessageInfos= gson.fromJson(row,listType);
                                for(int i=0;i<chatMessageInfos.size();i++){

                                    ChatMessage msg= chatMessageInfos.get(i);
                                    // File metadata is copied from the nested Filers onto the
                                    // message. sendType is derived from the file extension, or
                                    // from an empty extension when there is no file.
                                    Filers filers = (Filers) msg.getFilers();
                                    if(filers!=null){
                                        msg.setThumbpath(filers.getThumbpath());
                                        msg.setFileext(filers.getFileext());
                                        msg.setFilename(filers.getFilename());
                                        msg.setFilepath(filers.getFilepath());
                                        msg.setVoiceTime(filers.getVoiceTime());
                                        msg.setFilesizecn(filers.getFilesizecn());
                                        int sendType = Tools.getType(filers.getFileext());
                                        msg.setSendType(sendType);
                                    }else{
                                        int sendType = Tools.getType("");
                                        msg.setSendType(sendType);
                                    }

                                    // Type, ids and state are set the same way for every row, so
                                    // history rows look like messages sent from this screen. send
                                    // is set to 1 only for rows whose sender is the login user.
                                    msg.setType(receiInfor.getType());
                                    msg.setMessid(String.valueOf(msg.getId()));
                                    msg.setMsgid(String.valueOf(msg.getId()));
                                    if (msg.getSendid().equals(Constant.Login_Uid)) {
                                        msg.setSend(1);
                                    }
                                    msg.setState(ChatIMAdapter.MSG_STATE_SUCCESS); // 发送成功
                                    // Group rows get the group name and id. For user chats, receid
                                    // is the login id unless the login user sent the row. Example:
                                    // with login "7" and partner gid 12, a row sent by "7" gets
                                    // receid "12", and a row sent by "12" gets receid "7".
                                    if("group".equals(receiInfor.getType())){
                                        msg.setGname(receiInfor.getName());
                                        msg.setGid(receiInfor.getGid());
                                    }else{
                                        String receid = Constant.Login_Uid ;
                                        if(Constant.Login_Uid.equals(msg.getSendid())){
                                            receid= String.valueOf(receiInfor.getGid());
                                        }
                                        msg.setReceid(receid);
                                    }
                                }
                                chatMsgManager.saveListMessage(chatMessageInfos);
                                UiUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        chatIMAdapter.clear();
                                        // The reload uses the current offset, and loadMoreData is
                                        // recomputed from the size of that page.
                                        messageInfos = messageDao.getMessageListWithToUser(Constant.Login_Uid,toUser,Chat_type,offset,limit);
                                        loadMoreData = messageInfos.size() == limit;
                                        chatIMAdapter.addAll(messageInfos);
                                        setScorllBottom();
                                    }
                                });
                            }else{
                                Tools.showToast(obj.getString("msg"), ChatMainActivity.this);
                            }
                        } catch (Exception e) {
                            LogUtils.e(e.toString());
                        }
                    }
                }, new Response.ErrorListener() {

                    // Network errors are ignored, and the local page shown by LoadData stays.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }


    /**
     * 自动滚动到底部
     */
    public void setScorllBottom(){
        // The 400 ms delay gives the list time to lay out added rows before it selects the last
        // one. Any exception, for example on an empty list, is only logged.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    chatList.setSelection(chatIMAdapter.getCount()-1);
                }catch (Exception e){
                    LogUtils.e(e.toString());
                }
            }
        }, 400);
    }


    private ChatIMAdapter.onItemClickListener itemClickListener = new ChatIMAdapter.onItemClickListener() {

        @Override
        public void onHeaderClick(int position) {

        }

        @Override
        public void onImageClick(View view, int position, ChatMessage messageInfo) {

            // Shows the full image when a path exists, otherwise the thumbnail.
            String filePath = messageInfo.getFilepath();
            String fileUrl = TextUtils.isEmpty(filePath)?messageInfo.getThumbpath():filePath;
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            FullImageInfo fullImageInfo = new FullImageInfo();
            fullImageInfo.setLocationX(location[0]);
            fullImageInfo.setLocationY(location[1]);
            fullImageInfo.setWidth(view.getWidth());
            fullImageInfo.setHeight(view.getHeight());
            fullImageInfo.setImageUrl(fileUrl);
            // The position and size of the tapped view are posted as a sticky event before
            // FullImageActivity starts, so the event is waiting when that activity subscribes.
            EventBus.getDefault().postSticky(fullImageInfo);
            Log.e("onImageClick",messageInfo.toJson());
            startActivity(new Intent(ChatMainActivity.this, FullImageActivity.class));
            // Passing 0 for both animations turns off the default transition.
            overridePendingTransition(0, 0);

        }

        @Override
        public void onVoiceClick(final ImageView imageView, int position, ChatMessage messageInfo) {
            // This must run before res is reassigned, because it restores the previously playing
            // bubble with that bubble's static icon.
            if (animView != null) {
                animView.setImageResource(res);
                animView = null;
            }

            // Messages sent by the login user use the right-hand icons, and all others use the
            // left-hand ones.
            if (messageInfo.isSend() == 1) {
                animationRes = R.drawable.voice_right;
                res = R.mipmap.icon_voice_right3;
            } else {
                animationRes = R.drawable.voice_left;
                res = R.mipmap.icon_voice_left3;
            }
            String  filePath =messageInfo.getLocalPath();
            // The local path is used only when it is absolute, meaning it starts with "/".
            // Otherwise the server path is used, and a relative server path gets the server
            // address in front: "up/a.amr" becomes IMG_SERVER_URL + "up/a.amr".
            if(TextUtils.isEmpty(filePath) || filePath.indexOf("/")!=0){
                filePath = messageInfo.getFilepath();
            }
            if(filePath.indexOf("http")!=0){
                if(filePath.indexOf("/")!=0) {
                    filePath = Constant.IMG_SERVER_URL + filePath;
                }
            }
            animView = imageView;
            animView.setImageResource(animationRes);
            // The voice animation resource has to inflate to an AnimationDrawable for this cast
            // and start() to work.
            animationDrawable = (AnimationDrawable) imageView.getDrawable();
            animationDrawable.start();
            // When playback completes, whatever view animView then refers to is reset to the
            // static icon.
            MediaManager.playSound(filePath, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    animView.setImageResource(res);
                }
            });
        }

        @Override
        public void onVideoClick(View view, int position, ChatMessage messageInfo) {
            // Releases the player only when the tapped player is the one NiceVideoPlayerManager is
            // currently running.
            NiceVideoPlayer player = (NiceVideoPlayer) view;
            if (player == NiceVideoPlayerManager.instance().getCurrentNiceVideoPlayer()) {
                NiceVideoPlayerManager.instance().releaseNiceVideoPlayer();
            }
        }

        @Override
        public void onFileClick(View view, int position, ChatMessage messageInfo) {
            // The whole message is passed to ShowNormalFileActivity under the "msg" extra.
            Log.e("",position+"");
            startActivity(new Intent(ChatMainActivity.this, ShowNormalFileActivity.class).putExtra("msg",messageInfo));
        }
    };


    @Override
    public void onBackPressed() {
        // The video player gets the back press first, then the input detector. The activity closes
        // only when neither of them consumes it.
        if (NiceVideoPlayerManager.instance().onBackPressd()) return;
        if (!mDetector.interceptBackPress()) {
            super.onBackPressed();

        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from AppManager and releases any video player before the socket
        // callback is cleared.
        AppManager.getInstance().finishActivity(this);
        NiceVideoPlayerManager.instance().releaseNiceVideoPlayer();
        LogUtils.e("onDestroy");
        WsManager.getInstance().setiCallback(null);
        // The socket callback is cleared above so no message reaches this destroyed screen.
        EventBus.getDefault().removeStickyEvent(this);

    }

    @Override
    public void finish() {
        super.finish();
        // The slide animation is applied after every finish, including the back button and the
        // self-chat exit in LoadData.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }


    //静音处理/////////////////////////////////////////////////////
    private HomeKeyWatcher mHomeKeyWatcher;
    private boolean pressedHome;

    @Override
    protected void onStop() {
        // After a Home press the player is suspended so onRestart can resume it. Leaving any other
        // way releases it.
        if (pressedHome) {
            NiceVideoPlayerManager.instance().suspendNiceVideoPlayer();
        } else {
            NiceVideoPlayerManager.instance().releaseNiceVideoPlayer();
        }
        super.onStop();
        // Unregistering here pairs with the register in onStart.
        mHomeKeyWatcher.stopWatch();
        EventBus.getDefault().unregister(this);

    }

    @Override
    protected void onRestart() {
        // The watcher restarts and pressedHome is cleared before the player resumes, so a later
        // stop is judged afresh.
        mHomeKeyWatcher.startWatch();
        pressedHome = false;
        super.onRestart();
        NiceVideoPlayerManager.instance().resumeNiceVideoPlayer();
    }

    @Override
    public void onRefresh() {
        // The header is hidden immediately and again after the next layout pass in the post below.
        chatList.hideHeaderView();//很重要哦！！！
        if (loadMoreData) {
            offset = offset + limit;
            // This local list shadows the field, so older pages inserted here are not added to the
            // messageInfos that updateStatus scans. Example: with limit 10, the first pull reads
            // rows 10 to 19 with offset 10.
            List<ChatMessage> messageInfos = messageDao.getMessageListWithToUser(Constant.Login_Uid, toUser,Chat_type,offset,limit);
            loadMoreData =  (messageInfos.size() == limit);
            // Older messages are inserted at the top, and the view jumps to the first row.
            chatIMAdapter.insertAll(messageInfos,0);
            chatList.setSelection(0);
        } else {
            Tools.showToast("历史消息已经加载完全！",this);
        }
        chatList.post(new Runnable() {
            public void run() {
                chatList.hideHeaderView();
            }
        });
    }

    @Override
    public void onLoad() {

    }



    public void videoCompressAndSend(final ChatMessage messageInfo) {
        // The compressed copy goes into the "vedio" store directory, named with a "VID_" prefix
        // plus the original file name.
        String out = FileUtils.getStorePath(this,"vedio") + "/VID_" + messageInfo.getFilename();

        String video = messageInfo.getLocalPath();
        // Without a local path nothing is uploaded, but onMessageEvent has still rendered the
        // message in the sending state.
        if (TextUtils.isEmpty(video)) return;

        VideoCompress.CompressListener compressListener = new VideoCompress.CompressListener() {
            @Override
            public void onStart() {
                    LogUtils.e("开始压缩");
            }

            @Override
            public void onSuccess() {
                try {
                    File com_file = new File(out);
                    String size = FileUtils.getFileSize(com_file);
                    messageInfo.setFilesizecn(size);
                    messageInfo.setCont(Base64.encodeToString(size.getBytes(), Base64.DEFAULT));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogUtils.e("压缩后大小：" + messageInfo.getFilesizecn());
                uploadVedio(messageInfo,out);
            }

            @Override
            public void onFail() {
                // If compression fails, the original video is uploaded instead.
                uploadVedio(messageInfo,video);
            }

            @Override
            public void onProgress(float percent) {
                LogUtils.e("压缩进度：" +percent + "%");
            }
        };

        VideoCompress.compressVideoLow(video, out, compressListener);
    }

    public void uploadVedio(ChatMessage messageInfo, String outputFile){
        // Uploads the given file with the voice duration, login id and token, then sends the
        // message with the returned file id and path. Failures show a Toast on the UI thread, and
        // a reply that does not parse is only logged.
        UploadFiles.toUploadFile(outputFile, "file", Constant.getPostUploadfile() +"&VoiceTime="
                +messageInfo.getVoiceTime() +  "&adminid=" + Constant.Login_Uid + "&token=" + BaseApplication.getToken(), null, new ICallback() {
            @Override
            public void onSuccess(Object o) {
                // 解析sring
                String bstr = o.toString();
                if (!TextUtils.isEmpty(bstr)) {
                    Gson gson = new Gson();
                    try {
                        FileEntity file = gson.fromJson(bstr, FileEntity.class);
                        messageInfo.setFileid(file.getId());
                        messageInfo.setFilepath(file.getFilepath());
                        sendMessage(messageInfo);
                    } catch (Exception e) {
                        Log.e("Exception",e.toString());
                    }
                }
            }

            @Override
            public void onFail(String msg) {
                UiUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ChatMainActivity.this, "发送失败！", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void error(int type, String msg) {
                UiUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ChatMainActivity.this, "发送失败！", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void inProgress(float pro, long total, int id) {

            }
        });
    }


}
