/*
 * Keeps one WebSocket chat link for the app: a single shared instance opens it, authorizes with a
 * CONNECT frame and then a GETONLINE frame, sends a GETONLINE heartbeat every two minutes, and
 * reconnects with growing delays after errors or drops. Incoming text frames go to WsListener,
 * which treats GETONLINE replies as answers for the current IWsCallback and stores other frames as
 * chat messages and conversations, starting BadgeIntentService when the app is in the background.
 * The fields ws, mStatus, the callback fields and the callbacks map are shared by the connect
 * thread, the library's listener callbacks, the main-looper handler and a timeout executor. The
 * status must be CONNECT_FAIL before reconnect() acts on a failed link, and disconnect() blocks
 * reconnects until init() runs again.
 */
package melbetix.jxxhy.zhxy.socket;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.db.dao.ConversationDao;
import melbetix.jxxhy.zhxy.db.dao.MessageDao;
import melbetix.jxxhy.zhxy.entity.ChatMessage;
import melbetix.jxxhy.zhxy.entity.Conversation;
import melbetix.jxxhy.zhxy.entity.User;
import melbetix.jxxhy.zhxy.service.BadgeIntentService;
import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;
import melbetix.jxxhy.zhxy.util.Constant;
import melbetix.jxxhy.zhxy.util.LogUtils;
import melbetix.jxxhy.zhxy.util.Tools;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class WsManager {

    /**
     * Static, so it is shared by every heartbeat. It rises by one per heartbeat sent and goes back
     * to 0 on any GETONLINE reply.
     */
    private static int SEND_COUNT = 0;
    private static WsManager mInstance;
    /**
     * Timeout in milliseconds passed to createSocket for both the first connect and each
     * reconnect.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final long HEARTBEAT_INTERVAL = 1000 * 120;//2m 发一次心跳。
    /**
     * Queue size handed to setFrameQueueSize on every socket built here.
     */
    private static final int FRAME_QUEUE_SIZE = 5;
    /**
     * Default wait in milliseconds for a GETONLINE reply before the waiting IWsCallback gets
     * onTimeout.
     */
    private static final int REQUEST_TIMEOUT = 10000;

    private final String TAG = getClass().getSimpleName();

    /**
     * The states are read by the guards in reconnect(). CONNECTING blocks a second reconnect, and
     * only CONNECT_FAIL lets an open socket be replaced.
     */
    public enum WsStatus {
        CONNECT_SUCCESS,        //连接成功
        CONNECT_FAIL,            //连接失败
        CONNECTING, //连接中
        AUTH_SUCCESS            //授权成功
    }

    /**
     * Replaced on each connect. init() writes it from its own thread and mReconnectTask writes it
     * on the main looper.
     */
    private WebSocket ws;


    /**
     * One listener is reused across reconnects. reconnect() detaches it from the dead socket
     * before mReconnectTask adds it to the new one.
     */
    private WsListener mListener;
    private WsStatus mStatus;


    /**
     * msg.what codes for mHandler. Each message's obj must be a CallbackDataWrapper.
     */
    private final int SUCCESS_HANDLE = 1;
    private final int ERROR_HANDLE = 2;


    /**
     * Bound to the main looper, so the heartbeat and reconnect tasks posted through it also run on
     * the main thread. handleMessage ignores unknown what values and casts the data to String for
     * ERROR_HANDLE.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS_HANDLE:
                    CallbackDataWrapper cb = (CallbackDataWrapper) msg.obj;
                    cb.getCallback().onSuccess(cb.getData());
                    break;
                case ERROR_HANDLE:
                    CallbackDataWrapper cb2 = (CallbackDataWrapper) msg.obj;
                    cb2.getCallback().onFail((String) cb2.getData());
                    break;
            }
        }
    };

    /**
     * iCallback receives chat messages for the open chat and is replaced by every sendReq that
     * passes a non-null callback. historyICallback receives every stored Conversation.
     */
    private ICallback historyICallback, iCallback;
    /**
     * Receives GETONLINE replies and their timeouts. doAuth sets it first, and heartbeatTask later
     * replaces it, so only the newest one hears replies.
     */
    private IWsCallback iWsCallback;

    public ICallback getHistoryICallback() {
        return historyICallback;
    }

    public void setHistoryICallback(ICallback historyICallback) {
        this.historyICallback = historyICallback;
    }

    public IWsCallback getiWsCallback() {
        return iWsCallback;
    }

    public void setiWsCallback(IWsCallback iWsCallback) {
        this.iWsCallback = iWsCallback;
    }

    public ICallback getiCallback() {
        return iCallback;
    }

    public void setiCallback(ICallback iCallback) {
        this.iCallback = iCallback;
    }

    private WsManager() {
    }

    /**
     * The first call creates the instance under the class lock. Every later call returns that same
     * object.
     */
    public static WsManager getInstance() {
        if (mInstance == null) {
            synchronized (WsManager.class) {
                if (mInstance == null) {
                    mInstance = new WsManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Each call builds a new socket and a new WsListener and replaces ws and mListener. The
     * connect result arrives later in onConnected or onConnectError.
     */
    public void init() {
        LogUtils.e("**********init***********");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a new thread. The listener is kept in mListener so reconnect can
                    // detach it later. Status is set before the connect starts, so it cannot
                    // overwrite the status the connect's callbacks set.
                    setStatus(WsStatus.CONNECTING);
                    closedByClient = false;
                    ws = new WebSocketFactory()
                            .createSocket(Constant.SERVER_IP, CONNECT_TIMEOUT)
                            .setFrameQueueSize(FRAME_QUEUE_SIZE)
                            .setMissingCloseFrameAllowed(false)
                            .addListener(mListener = new WsListener())
                            .connectAsynchronously();

                    Log.e(TAG, "第一次连接");

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //授权
    private void doAuth() {
        // The callback is set before sendReq runs, so the timeout entry that sendReq registers for
        // the GETONLINE frame holds this auth callback.
        setiWsCallback(new IWsCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.e("do", data.toString());
                //授权成功
                Log.e(TAG, "授权成功");
                // AUTH_SUCCESS on an open socket makes reconnect() return early until a failure
                // sets CONNECT_FAIL.
                setStatus(WsStatus.AUTH_SUCCESS);
                //开启心跳
                startHeartbeat();
            }

            @Override
            public void onError(String message, Request request) {
                Log.e(TAG, "授权onError");
                //授权失败 设置连接失败 并且触发服务器断开的重连
                cancelHeartbeat();
                setStatus(WsStatus.CONNECT_FAIL);
                // A timeout arrives on the executor thread, so this reconnect runs there rather
                // than on the main looper.
                reconnect();//授权失败重连
            }

            @Override
            public void onTimeout(Request request) {
                Log.e(TAG, "授权onTimeout");
                //授权超时 也是一样
                cancelHeartbeat();
                setStatus(WsStatus.CONNECT_FAIL);
                reconnect();//授权失败重连
            }
        });
        // getAuth() sends a CONNECT frame itself, so this line puts two frames on the wire:
        // CONNECT, then the returned GETONLINE frame.
        sendReq(getAuth(), null);
    }


    /**
     * After 300 ms on the main looper, sends the same pair of frames as doAuth. Its empty
     * ICallback also becomes the iCallback that onTextMessage uses.
     */
    private void delaySyncData() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendReq(getAuth(), new ICallback() {
                    @Override
                    public void onSuccess(Object data) {

                    }

                    @Override
                    public void onFail(String message) {

                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {

                    }

                    @Override
                    public void error(int code, String message) {

                    }
                });
            }
        }, 300);
    }

    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            // Built fresh on each run. onSuccess clears the error count, and a third onError in a
            // row calls reconnect(). Timeouts change nothing here, so a silent link is ended by
            // SEND_COUNT instead.
            IWsCallback heartbeatCallback = new IWsCallback() {
                @Override
                public void onSuccess(Object data) {
                    Log.e("heartbeatTask", data.toString());
                    heartbeatFailCount = 0;
                }

                @Override
                public void onError(String message, Request request) {
                    heartbeatFailCount++;
                    if (heartbeatFailCount >= 3) {
                        reconnect();
                    }
                }

                @Override
                public void onTimeout(Request request) {
                }
            };
            // SEND_COUNT counts heartbeats without a GETONLINE reply. After seven in a row the
            // next run tears everything down and closes the dead link, whose onDisconnected then
            // reconnects. Returning before the repost ends the heartbeat chain.
            if (SEND_COUNT > 6) {
                cancelHeartbeat();
                cancelReconnect();
                ws.disconnect();
                return;
            }

            SEND_COUNT++;
            // This must come before sendReq so that both the timeout entry and the next GETONLINE
            // reply go to the heartbeat callback and not the auth one.
            setiWsCallback(heartbeatCallback);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setAdminid(Constant.Login_Uid);
            chatMessage.setSendname(Constant.Login_Name);
            chatMessage.setAtype(ConnectionType.GETONLINE.getMsg());
            chatMessage.setFrom(chatMessage.getFrom());
            sendReq(chatMessage, null);
            // The task reposts itself every 120000 ms until cancelHeartbeat removes it or the
            // SEND_COUNT branch returns. Example: the first beat goes out 2 minutes after auth,
            // the seventh goes out at 14 minutes, and with no replies the run at 16 minutes
            // disconnects.
            mHandler.postDelayed(this, HEARTBEAT_INTERVAL);
        }
    };

    /**
     * The first beat goes out one interval after auth succeeds, not at once.
     */
    private void startHeartbeat() {
        mHandler.postDelayed(heartbeatTask, HEARTBEAT_INTERVAL);
    }

    private int heartbeatFailCount = 0;

    /**
     * Also resets the error count, so a new link starts again from zero errors.
     */
    private void cancelHeartbeat() {
        heartbeatFailCount = 0;
        mHandler.removeCallbacks(heartbeatTask);
    }

    /**
     * Sends the message as CONNECT at once through sendReq, then changes the same object to
     * GETONLINE and returns it for the caller to send.
     */
    private ChatMessage getAuth() {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setAdminid(Constant.Login_Uid);
        chatMessage.setFrom(chatMessage.getFrom());
        chatMessage.setAtype(ConnectionType.CONNECT.getMsg());
        chatMessage.setSendname(Constant.Login_Name);
        sendReq(chatMessage, null);
        chatMessage.setAtype(ConnectionType.GETONLINE.getMsg());
        return chatMessage;
    }

    /**
     * The WebSocket library calls these methods, not mHandler, so their code does not run on the
     * main looper.
     */
    class WsListener extends WebSocketAdapter {
        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception {
            super.onTextMessage(websocket, text);
            Log.e(TAG + "****", text);
            //转发text
            Gson gson = new Gson();

            // A GETONLINE reply counts as the answer to both the auth request and the heartbeat.
            // It goes to whichever IWsCallback was set last, resets the unanswered-heartbeat
            // count and clears the pending timeouts.
            Request req = gson.fromJson(text, Request.class);

            // 判断是否在线
            if (ConnectionType.GETONLINE.getMsg().equals(req.getType())) {
                //返回了就证明成功了

                SEND_COUNT = 0;
                // A single reply clears every pending GETONLINE timeout, not only the newest one,
                // so none of them fires onTimeout afterward.
                callbacks.clear();
                if (getiWsCallback() != null) {
                    Log.e(TAG, "处理心跳回调");
                    getiWsCallback().onSuccess(req);
                }
                return;
            } else if (ConnectionType.OFFONLINE.getMsg().equals(req.getType())) {
                // Under its guards, reconnect() only acts here if the socket is already closed or
                // the status is CONNECT_FAIL.
                reconnect();
                return;
            }
            final ConversationDao conversationDao = new ConversationDao();
            ChatMessage chatMessage = gson.fromJson(text, ChatMessage.class);
            // A frame whose cont, optdt and sendid all match the last kept message is dropped as a
            // repeat.
            if (WsManager.this.chatMessage != null && chatMessage.getCont().equals(WsManager.this.chatMessage.getCont()) &&
                    chatMessage.getOptdt().equals(WsManager.this.chatMessage.getOptdt()) &&
                    chatMessage.getSendid().equals(WsManager.this.chatMessage.getSendid())) {
                return;
            }
            WsManager.this.chatMessage = chatMessage;
            // Constant.Login_Uid must be a decimal integer string, or parseInt throws.
            chatMessage.setUid(Integer.parseInt(Constant.Login_Uid));
            // 1 marks a message the logged-in user sent, 0 marks one received.
            chatMessage.setSend(chatMessage.getSendid().equals(Constant.Login_Uid) ? 1 : 0);

            chatMessage.setLocalPath("");
            // The same JSON text is parsed a third time as a Conversation, which is then named and
            // given its read state.
            Conversation conversation = handleHistoryEntity(gson.fromJson(text, Conversation.class));
            if (!HomeActivity.getInstence().isAppOnForeground()) {
                try {
                    String name = "", userId = "", title = "", message = "";
                    // Only "group" and "user" messages set a title. Any other type starts no
                    // service.
                    if ("group".equals(chatMessage.getType())) {
                        name = BaseApplication.getChatUserName(chatMessage.getSendid());
                        userId = String.valueOf(chatMessage.getGid());
                        title = name + "在群里发了消息";
                    } else if ("user".equals(chatMessage.getType())) {
                        name = BaseApplication.getChatUserName(chatMessage.getSendid());
                        userId = chatMessage.getSendid();
                        title = name + "给你发了消息";
                    }
                    if (!TextUtils.isEmpty(title)) {
                        try {
                            // Before the Base64 decode, '!' becomes '+', '.' becomes '/' and ':'
                            // becomes '='. If the decode fails, message stays "" and the service
                            // still starts.
                            message = new String(Base64.decode(chatMessage.getCont().replaceAll("!", "+")
                                    .replaceAll("\\.", "/").replaceAll(":", "="), Base64.NO_WRAP));
                        } catch (Exception e) {
                        }
                        User user = new User();
                        user.setName(name);
                        user.setUserId(userId);
                        user.setChat_type(chatMessage.getType());
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("user", user);
                        Intent badgeIntent = new Intent(BaseApplication.getContext(), BadgeIntentService.class);
                        badgeIntent.putExtra("title", title);
                        badgeIntent.putExtra("message", message);
                        badgeIntent.putExtras(bundle);
                        BaseApplication.getContext().startService(badgeIntent);
                    }
                } catch (Exception e) {
                    LogUtils.e(e.toString());
                }
            }
            // A message goes to iCallback only when its chat is the one in Constant.chatToUser.
            // Group messages also skip the user's own sends. A message handed on there gets socket
            // false, and every other message keeps the true set by handleHistoryEntity.
            if (getiCallback() != null) {
                if ("group".equals(chatMessage.getType())) {
                    if (TextUtils.isEmpty(conversation.getName())) {
                        conversation.setName(BaseApplication.getChatGroupName(String.valueOf(chatMessage.getGid())));
                    }
                    //判断信息是否是当前所打开的群
                    if (Constant.chatToUser.equals(String.valueOf(chatMessage.getGid()))) {
                        //判断信息是不是自己发送的,如果不是就推出,是就不推出
                        if (!Constant.Login_Uid.equals(chatMessage.getSendid())) {
                            getiCallback().onSuccess(chatMessage);
                            conversation.setSocket(false);
                        }
                    }
                } else if ("user".equals(chatMessage.getType())) {
                    if (TextUtils.isEmpty(conversation.getName())) {
                        conversation.setName(BaseApplication.getChatUserName(String.valueOf(chatMessage.getAdminid())));
                    }
                    //判断是否是当前界面的联系人
                    if (Constant.chatToUser.equals(chatMessage.getSendid())) {
                        getiCallback().onSuccess(chatMessage);
                        conversation.setSocket(false);
                    }
                }
            }
            // Only group and user messages are saved. For user messages an empty sendid falls back
            // to adminid, and sendType comes from the file extension.
            if ("group".equals(chatMessage.getType()) || "user".equals(chatMessage.getType())) {
                MessageDao messageDao = new MessageDao();
                if ("user".equals(chatMessage.getType())) {
                    chatMessage.setSendid(TextUtils.isEmpty(chatMessage.getSendid()) ? chatMessage.getAdminid() : chatMessage.getSendid());
                }
                chatMessage.setSendType(Tools.getType(chatMessage.getFileext()));
                messageDao.saveMessage(chatMessage);
            }
            Log.e("*****历史会话**", "****************");
            // When no name could be found, the user and group lists are loaded first. The
            // conversation is named, saved and passed to historyICallback only inside that load's
            // onSuccess, so a failed load saves nothing.
            if (TextUtils.isEmpty(conversation.getName())) {
                BaseApplication.getAllORGANDUSER(new ICallback() {
                    @Override
                    public void onSuccess(Object data) {
                        if ("group".equals(conversation.getType())) {
                            conversation.setName(BaseApplication.getChatGroupName(String.valueOf(conversation.getGid())));
                        } else if ("user".equals(conversation.getType())) {
                            conversation.setName(BaseApplication.getChatUserName(String.valueOf(conversation.sendid)));
                        }
                        conversationDao.saveOrUpdateConversation(conversation);
                        if (getHistoryICallback() != null)
                            getHistoryICallback().onSuccess(conversation);

                    }

                    @Override
                    public void onFail(String message) {

                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {

                    }

                    @Override
                    public void error(int code, String message) {

                    }
                });
            } else {
                conversationDao.saveOrUpdateConversation(conversation);
                if (getHistoryICallback() != null)
                    getHistoryICallback().onSuccess(conversation);
            }

        }

        /**
         * Sets uid and a display name by type. An "agent" whose agentype is "friend" becomes type
         * "friend" with the addfrends string. Any other agent gets the organization name. Unknown
         * types keep their parsed name.
         */
        public Conversation handleHistoryEntity(Conversation conversation) {
            //历史会话
            conversation.setUid(Integer.parseInt(Constant.Login_Uid));
            if ("user".equals(conversation.getType())) {
                String userName = BaseApplication.getChatUserName(conversation.getSendid());
                conversation.setName(userName);
            } else if ("group".equals(conversation.getType())) {//是群就去群里找群名
                String groupName = BaseApplication.getChatGroupName(String.valueOf(conversation.getGid()));
                conversation.setName(groupName);
            } else if ("agent".equals(conversation.getType())) {
                if (TextUtils.isEmpty(conversation.getAgentype()) || !"friend".equals(conversation.getAgentype()))
                    conversation.setName(BaseApplication.getOrganizeName());
                else {
                    conversation.setType(conversation.getAgentype());
                    conversation.setName(BaseApplication.getContext().getResources().getString(R.string.addfrends));
                }
            }
            conversation.setSocket(true);

            //如果是在聊天页面则变成已读
            if (!"group".equals(conversation.getType()) && Constant.chatToUser.equals(conversation.getSendid()) || ("group".equals(conversation.getType())
                    && Constant.chatToUser.equals(String.valueOf(conversation.getGid())))) {
                // An incoming message for the chat already open (the user, or the group) is counted as read.
                conversation.setStotal(0);
            }
            return conversation;
        }

        /**
         * cancelReconnect resets the backoff count to 0 and drops any pending reconnect task
         * before auth starts.
         */
        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers)
                throws Exception {
            super.onConnected(websocket, headers);
            Log.e(TAG, "连接成功");
            setStatus(WsStatus.CONNECT_SUCCESS);
            cancelReconnect();
            //进行授权
            doAuth();
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception)
                throws Exception {
            super.onConnectError(websocket, exception);
            Log.e(TAG, "连接错误");
            // CONNECT_FAIL has to be set before reconnect(), because the CONNECTING status left by
            // the last attempt would make it return at once.
            setStatus(WsStatus.CONNECT_FAIL);
            reconnect();
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
            super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
            Log.e(TAG, "断开连接");
            // The heartbeat stops first, so no beat is sent on the closed socket while a reconnect
            // is pending.
            cancelHeartbeat();
            setStatus(WsStatus.CONNECT_FAIL);
            reconnect();
        }
    }

    /**
     * mStatus is written here and read by reconnect()'s guards. Callers on several threads set it.
     */
    private void setStatus(WsStatus status) {
        this.mStatus = status;
    }

    private WsStatus getStatus() {
        return mStatus;
    }

    //客户端主动断开
    public void disconnect() {
        // The flag is set before the disconnect, so the onDisconnected that follows finds
        // closedByClient true and does not reconnect.
        closedByClient = true;
        if (ws != null)
            ws.disconnect();
    }


    private boolean closedByClient = false;// set by disconnect(), cleared by init(): no reconnect in between
    private int reconnectCount = 0;//重连次数
    private long minInterval = 3000;//重连最小时间
    private long maxInterval = 60000;//重连最大时间


    /**
     * When there is no network it only resets the backoff count, so the next attempt starts again
     * at the shortest delay.
     */
    public void reconnect() {
        if (!isNetConnect()) {
            reconnectCount = 0;
            Log.e(TAG, "重连失败网络不可用");
            return;
        }
        // Returns early after the client's own disconnect, on a missing socket, on an open one
        // that has not failed (CONNECT_FAIL: auth failed or timed out), and while CONNECTING.
        // Because status is set to CONNECTING before the task is posted, at most one reconnect
        // task is pending at a time.
        if (closedByClient || ws == null || ws.isOpen() && getStatus() != WsStatus.CONNECT_FAIL) return;
        if (getStatus() == WsStatus.CONNECTING) return;
        //重连之前先把之前的监听移除
        ws.removeListener(mListener);
        // The old listener is detached first so the dead socket's late events cannot call back
        // into this manager while the new socket uses the same listener. A failed socket still
        // open is closed here.
        ws.disconnect();
        // The count rises for each scheduled attempt and is reset only by cancelReconnect (on a
        // connect) or by the no-network branch.
        reconnectCount++;
        setStatus(WsStatus.CONNECTING);

        // Attempts 1 to 3 wait 3000 ms. Attempt n after that waits 3000 × (n − 2) ms: the 4th
        // waits 6000, the 5th 9000, and the 22nd reaches 60000, the cap for all later attempts.
        long reconnectTime = minInterval;
        if (reconnectCount > 3) {//3次以内按最小间隔重连 否则重连间隔随次数増长
            reconnectTime *= (reconnectCount - 2);
            if (reconnectTime > maxInterval)
                reconnectTime = maxInterval;
        }
        mHandler.postDelayed(mReconnectTask, reconnectTime);
    }

    /**
     * Runs on the main looper after the backoff delay. It builds the socket with the same settings
     * as init and reuses mListener, creating one only if none exists.
     */
    private Runnable mReconnectTask = new Runnable() {
        @Override
        public void run() {
            //重新连接
            try {
                if (mListener == null) {
                    mListener = new WsListener();
                }
                LogUtils.e("**********initmReconnectTask***********");
                ws = new WebSocketFactory()
                        .createSocket(Constant.SERVER_IP, CONNECT_TIMEOUT)
                        .setFrameQueueSize(FRAME_QUEUE_SIZE)
                        .setMissingCloseFrameAllowed(false)
                        .addListener(mListener)
                        .connectAsynchronously();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Both parts matter: the count resets the backoff to its minimum, and removing the task stops
     * a stale pending attempt.
     */
    private void cancelReconnect() {
        reconnectCount = 0;
        mHandler.removeCallbacks(mReconnectTask);
    }

    //send msg
    public void sendReq(ChatMessage chatMessage, ICallback iCallback) {
        sendReq(chatMessage, iCallback, REQUEST_TIMEOUT);
    }

    public void sendReq(ChatMessage chatMessage, ICallback iCallback, long timeOut) {
        sendReq(chatMessage, iCallback, timeOut, 1);
    }

    /**
     * count is carried to the server in the stotal field. The public overloads always pass 1 and
     * default the timeout to 10000 ms.
     */
    private <T> void sendReq(ChatMessage chatMessage, ICallback iCallback, long timeOut, int count) {
        if (!isNetConnect()) {
            // When offline, the frame is never sent and no timeout is registered. Only a non-null
            // callback hears onFail.
            if (iCallback != null) {
                iCallback.onFail("网络不可用");
            }
            return;
        }
        chatMessage.setStotal(count);
        // A non-null callback replaces iCallback for everyone, including the chat screen that set
        // it before.
        if (iCallback != null) {
            setiCallback(iCallback);
        }
        chatMessage.setFrom("rockxinhu");
        Log.e(TAG, "send text:" + new Gson().toJson(chatMessage));
        // The server answers a GETONLINE frame (auth check or beat): the IWsCallback set for it
        // hears onTimeout when no answer comes within timeOut ms.
        if (getiWsCallback() != null && ConnectionType.GETONLINE.getMsg().equals(chatMessage.getAtype())) {
            // Each GETONLINE send gets a new id and its own entry. The reply handler clears them
            // all, and any entry still present after timeOut ms fires onTimeout.
            long id = seqId.incrementAndGet();
            callbacks.put(id, new CallbackWrapper(getiWsCallback(), null));
            enqueueTimeout(id, timeOut);
        }
        // If ws is null the frame is dropped, but any timeout entry registered above still stays.
        if (ws != null)
            ws.sendText(new Gson().toJson(chatMessage));
    }


    /**
     * Ids start from the uptime clock and only grow, so each entry in callbacks has its own key.
     */
    private AtomicLong seqId = new AtomicLong(SystemClock.uptimeMillis());//atomic类一般比 加了synchronized锁的更快、更高效
    /**
     * A single background thread runs every timeout, so the onTimeout callbacks run on it and not
     * on the main looper.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private Map<Long, CallbackWrapper> callbacks = new ConcurrentHashMap<Long, CallbackWrapper>();

    private ScheduledFuture enqueueTimeout(final long seqId, long timeout) {
        return executor.schedule(new Runnable() {
            @Override
            public void run() {
                // remove returns the entry only if no reply cleared it first, so each timeout
                // fires at most once and only for an unanswered request.
                CallbackWrapper wrapper = callbacks.remove(seqId);
                if (wrapper != null) {
                    Log.e(TAG, "(action:%s)第%d次请求超时");
                    wrapper.getTempCallback().onTimeout(wrapper.getRequest());
                }
            }
        }, timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Uses stotal as the attempt count. Example: stotal 1 is resent as 2, then 3, then 4, and at 4
     * only a log line is written. That gives at most three resends.
     */
    private void timeoutHandle(ChatMessage receive, ICallback iCallback, long timeOut) {
        if (receive.getStotal() > 3) {
            Log.e(TAG, "(action:%s)连续3次请求超时 执行http请求");
        } else {
            sendReq(receive, iCallback, timeOut, receive.getStotal() + 1);
            Log.e(TAG, "(action:%s)发起第%d次请求");
        }
    }

    /**
     * The last chat message kept by onTextMessage, compared against each new frame to drop
     * repeats.
     */
    private ChatMessage chatMessage;


    /**
     * Returns true only when a ConnectivityManager exists and the active network is both connected
     * and in state CONNECTED. Every other case counts as offline.
     */
    private boolean isNetConnect() {
        ConnectivityManager manager = (ConnectivityManager) BaseApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }
}
