/*
 * Lists the user's conversations from ConversationDao, a local store filled from two server
 * sources: chat history fetched by getXHInfo and app push messages fetched by getAppInfo. Each
 * reply is parsed and saved, then refreshUI reloads the list, hides the pull-to-refresh header and
 * updates the unread badge. notifyDataRef is the one path that copies the store into listData and
 * shows either the list or the empty view. It runs after row actions, socket history callbacks,
 * matching EventBus results and resumes. Opening a row clears its unread count locally and on the
 * server, and deleting a row removes it in both places. notifyDataRef needs swipeAdapter, lv and
 * ly_nodata, which initData sets up.
 */
package melbetix.jxxhy.zhxy.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import melbetix.jxxhy.zhxy.CommonWebView;
import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.adapter.MySwipeAdapter;
import melbetix.jxxhy.zhxy.base.BaseActivity;
import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.base.BaseWebviewFragment;
import melbetix.jxxhy.zhxy.db.dao.ConversationDao;
import melbetix.jxxhy.zhxy.db.dao.MessageDao;
import melbetix.jxxhy.zhxy.entity.AppMessage;
import melbetix.jxxhy.zhxy.entity.Conversation;
import melbetix.jxxhy.zhxy.entity.EventBusType;
import melbetix.jxxhy.zhxy.entity.User;
import melbetix.jxxhy.zhxy.net.ApiHelper;
import melbetix.jxxhy.zhxy.socket.ICallback;
import melbetix.jxxhy.zhxy.socket.WsManager;
import melbetix.jxxhy.zhxy.ui.activity.ChatMainActivity;
import melbetix.jxxhy.zhxy.ui.activity.HomeActivity;
import melbetix.jxxhy.zhxy.util.Constant;
import melbetix.jxxhy.zhxy.util.LogUtils;
import melbetix.jxxhy.zhxy.util.Tools;
import melbetix.jxxhy.zhxy.util.UiUtils;
import melbetix.jxxhy.zhxy.widget.AutoListView;
import melbetix.jxxhy.zhxy.widget.WebViewProgressBar;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 会话
 */
public class ConversationListFragment extends BaseWebviewFragment implements AutoListView.OnLoadListener, AutoListView.OnRefreshListener {

    AutoListView lv;

    EditText query;
    ImageButton clearSearch;
    /**
     * Holds the last DAO read, either a search result or the full list. It is only ever copied
     * into listData.
     */
    List<Conversation> messagesList = null;

    /**
     * Backs swipeAdapter. It is cleared and refilled in place, so the adapter keeps the same list
     * reference.
     */
    protected List<Conversation> listData = new ArrayList<Conversation>();
    private MySwipeAdapter swipeAdapter;
    private InputMethodManager inputMethodManager;
    LinearLayout ly_nodata;
    /**
     * Looked up from the activity rather than this fragment's view. It is shown on pull refresh
     * and hidden once handleHistory has parsed a reply.
     */
    private WebViewProgressBar mProgressBar;
    /**
     * Set by onRefresh. refreshUI clears it after hiding the list header.
     */
    private boolean isRefresh = false;
    private boolean isLoadMore = false;

    ConversationDao conversationDao;
    /**
     * The first onResume only sets this flag, because initData has just started both fetches.
     * Every later resume fetches again.
     */
    private boolean initFlag = false;

    private boolean historyflag = false;
    private boolean messageflag = false;
    private String mPageName = "Conversation";

    /**
     * Static, so every instance shares it. It is set from lv.getDrawingTime() when a pull refresh
     * finishes.
     */
    public static long lastRefreshTime;//记录上次刷新数据的时间

    @Override
    protected void initData() {

        super.initData();

        // Used only by hideSoftKeyboard.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Starts the bar at 20 to show loading while the first fetches run.
        mProgressBar = (WebViewProgressBar) context.findViewById(R.id.progress);
        mProgressBar.setProgress(20);

        conversationDao = new ConversationDao();

        // Order matters here: initListView needs lv from initView. getAppInfo can call
        // handleAppInfo synchronously with cached data, which ends in notifyDataRef, so the
        // adapter must exist before the fetches start.
        initView();
        initListView();
        getXHInfo();
        getAppInfo();

        query.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text is a key search, and empty text restores the full list. For
                // example, typing "a" and then deleting it shows every conversation again.
                if (!TextUtils.isEmpty(s)) {
                    messagesList = conversationDao.getConversationByKey(String.valueOf(s));
                } else {
                    messagesList = conversationDao.getAllConversation();
                }
                listData.clear();
                listData.addAll(messagesList);
                swipeAdapter.notifyDataSetChanged();
                // INVISIBLE rather than GONE keeps the layout from shifting when the button hides.
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                } else {
                    clearSearch.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with empty input, which reloads the full
                // list and hides this button.
                query.getText().clear();
                hideSoftKeyboard();
            }
        });
    }

    /**
     * Views are found through the activity (context), not through the fragment's root view.
     */
    protected void initView() {
        query =  (EditText) context.findViewById(R.id.query);
        clearSearch =  (ImageButton) context.findViewById(R.id.search_clear);
        lv =  (AutoListView) context.findViewById(R.id.lv);
        ly_nodata =  (LinearLayout) context.findViewById(R.id.ly_nodata);
    }

    @Override
    public int initViews() {
        return R.layout.fg_list_conversation;
    }

    /**
     * 隐藏软键盘
     */
    protected void hideSoftKeyboard() {
        // Nothing is hidden when the window's soft input mode is already SOFT_INPUT_STATE_HIDDEN,
        // or when no view has focus to give a window token.
        if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getActivity().getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 初始化AutoListView
     */
    public void initListView() {
        // The adapter wraps listData itself, so notifyDataSetChanged after a refill is enough to
        // redraw.
        swipeAdapter = new MySwipeAdapter(getActivity(), listData);
        //给listview添加adapter
        lv.setAdapter(swipeAdapter);
        swipeAdapter.setListeners(new MySwipeAdapter.SetMyOnClickListener() {

            @Override
            public void setOpenListener(int position, Conversation msg) {

                // Group conversations are keyed by gid and all others by the other party (the
                // receiver when the logged-in user sent the last message). The same key is used to
                // reset the local unread count.
                String uid = Constant.Login_Uid.equals(msg.getSendid()) ? msg.getReceid() : msg.getSendid();
                if ("group".equals(msg.getType())) {
                    uid = String.valueOf(msg.getGid());
                }
                // The unread count is reset and the list redrawn before the server call. The
                // server reply is only logged, and failures are ignored.
                conversationDao.updateConversationUnReadNum(Constant.Login_Uid, uid, msg.getType());
                notifyDataRef();
                // Friend rows send is_del "0" here, while the delete handler sends "1" to the same
                // endpoint.
                if ("friend".equals(msg.getType())) {
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("is_del", "0");
                    ApiHelper.deleteFriendsHistory(context, param, new ICallback() {
                        @Override
                        public void onSuccess(Object result) {
                            Log.e("POST_READ_HISTORY", result.toString());
                        }

                        @Override
                        public void onFail(String msg) {

                        }

                        @Override
                        public void error(int status, String msg) {

                        }

                        @Override
                        public void inProgress(float progress, long total, int id) {

                        }
                    });
                } else {
                    Map<String, String> param = new HashMap<String, String>();
                    // For user chats, "gid" carries the other party's id, because uid holds
                    // whichever key was chosen above.
                    param.put("gid", uid);
                    param.put("type", msg.getType());
                    ApiHelper.setChatInfoRead(context, param, new ICallback() {
                        //请求成功
                        @Override
                        public void onSuccess(Object result) {
                            Log.e("POST_READ_HISTORY", result.toString());
                        }

                        //请求失败，不考虑
                        @Override
                        public void onFail(String msg) {

                        }

                        //请求出错，不考虑
                        @Override
                        public void error(int status, String msg) {

                        }

                        //请求进行时,不考虑
                        @Override
                        public void inProgress(float progress, long total, int id) {

                        }
                    });
                }
            }

            @Override
            public void setDeleteListener(int position, Conversation msg) {

                // Same key rule as opening, but a null sendid is tolerated. For example, with
                // Login_Uid "5", sendid "5" and receid "9", the target is "9". For a group row,
                // the target is the gid.
                String uId = Constant.Login_Uid;
                String targetId = msg.getSendid();
                if (targetId != null && targetId.equals(uId)) {
                    targetId = msg.getReceid();
                }
                if ("group".equals(msg.getType())) {
                    targetId = String.valueOf(msg.getGid());
                }
                // The row is removed and the list redrawn at once, whatever the server later
                // answers.
                conversationDao.deleteConversation(uId, targetId, msg.getType());
                notifyDataRef();

                // Friend rows only notify the server, and no stored messages are deleted for them.
                if ("friend".equals(msg.getType())) {

                    Map<String, String> param = new HashMap<String, String>();
                    param.put("is_del", "1");
                    ApiHelper.deleteFriendsHistory(context, param, new ICallback() {
                        @Override
                        public void onSuccess(Object result) {
                            Log.e("POST_READ_HISTORY", result.toString());
                        }

                        @Override
                        public void onFail(String msg) {

                        }

                        @Override
                        public void error(int status, String msg) {

                        }

                        @Override
                        public void inProgress(float progress, long total, int id) {

                        }
                    });
                } else {
                    // Other types also drop their stored messages for the same target before the
                    // server is asked to delete the history.
                    MessageDao messageDao = new MessageDao();
                    messageDao.deleteMessageWithUid(Constant.Login_Uid, targetId, msg.getType());

                    // adminid and token go into the query string, while gid and type are passed
                    // separately in the map.
                    String url = Constant.getPostDeleteHistory() + "&adminid=" + BaseApplication.getIMId()
                            + "&token=" + BaseApplication.getToken();

                    Map<String, String> map = new HashMap<String, String>();
                    map.put("gid", targetId);
                    map.put("type", msg.getType());
                    ApiHelper.requestGet(context, url, map, null, new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LogUtils.e(response);
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError errors) {

                        }
                    });
                }
            }

            @Override
            public void setOnItemClickListener(int position, Conversation msg) {

                // Reads the row from listData by position rather than using msg.
                Conversation c = listData.get(position);
                // Agent and friend rows open a web page, and every other type opens the native
                // chat screen.
                if ("agent".equals(c.getType())) {
                    String url = Constant.SERVER_URL + Constant.MESSAGE_URL;
                    Intent intent = new Intent(getContext(), CommonWebView.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    intent.putExtras(bundle);
                    // REORDER_TO_FRONT brings an existing CommonWebView forward instead of
                    // stacking a new one. The URL is also posted on the default EventBus for any
                    // subscriber.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    EventBus.getDefault().post(url);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                } else if ("friend".equals(c.getType())) {

                    Intent intent = new Intent(getContext(), CommonWebView.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", Constant.SERVER_URL + Constant.FRIENDS_URL);
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    EventBus.getDefault().post(Constant.SERVER_URL + Constant.FRIENDS_URL);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                } else {
                    // The chat partner is the other party, or the gid for groups. This matches the
                    // key used when opening and deleting rows.
                    String targetId = c.getSendid();
                    BaseActivity a = (BaseActivity) context;
                    Bundle b = new Bundle();
                    User chatUser = new User();
                    if (Constant.Login_Uid.equals(targetId)) {
                        targetId = c.getReceid();
                    }
                    chatUser.setUserId(
                            "group".equals(c.getType()) ? String.valueOf(c.getGid()) : targetId);

                    chatUser.setName(c.getName());
                    chatUser.setChat_type(c.getType());
                    b.putSerializable("user", chatUser);
                    a.openActivity(ChatMainActivity.class, b);
                }
            }
        });
        // Only pull-to-refresh is wired up, and onLoad does nothing.
        lv.setOnRefreshListener(this);// 下拉刷新
    }

    //Toast消息
    public void toast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 界面刷新数据
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e("onResume", "*******conversaion*********");
        // Redraws from the store at once, then registers the socket callback. onPause and
        // onDestroyView remove that callback again.
        notifyDataRef();
        lisenerChat();
        // See initFlag: this skips the first resume, because initData has already started both
        // fetches.
        if (initFlag) {
            getAppInfo();
            getXHInfo();
        } else {
            initFlag = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops socket history events from redrawing a paused fragment.
        WsManager.getInstance().setHistoryICallback(null);
    }

    public void lisenerChat() {
        // Only onSuccess acts, and the other callbacks are ignored. Registering this callback
        // replaces any previous one held by WsManager.
        ICallback mICallback = new ICallback() {

            @Override
            public void onSuccess(Object result) {
                // The socket callback may arrive off the main thread, so the redraw is posted to
                // the UI thread.
                UiUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataRef();
                    }
                });
            }

            @Override
            public void onFail(String msg) {

            }

            @Override
            public void error(int status, String msg) {

            }

            @Override
            public void inProgress(float progress, long total, int id) {

            }
        };

        WsManager.getInstance().setHistoryICallback(mICallback);
    }

    @Override
    public void onResult(EventBusType r) {
        Log.e("onResult", "*******EventBusType*********");
        // Only the CHATMESSAGE and CONVERSATIONS tags trigger a redraw, and every other event is
        // ignored.
        if (r.getTag().equals("CHATMESSAGE") || r.getTag().equals("CONVERSATIONS")) {
            notifyDataRef();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        WsManager.getInstance().setHistoryICallback(null);
    }

    /**
     * Always reloads the full list from the DAO and ignores any search text. For example, zero
     * rows leaves lv GONE and ly_nodata VISIBLE. Each call ends by calling setBuble on the
     * HomeActivity instance.
     */
    private void notifyDataRef() {
        messagesList = conversationDao.getAllConversation();
        listData.clear();
        listData.addAll(messagesList);
        swipeAdapter.notifyDataSetChanged();
        lv.setVisibility(View.VISIBLE);
        ly_nodata.setVisibility(View.GONE);
        if (messagesList.size() == 0) {
            lv.setVisibility(View.GONE);
            ly_nodata.setVisibility(View.VISIBLE);
        }
        HomeActivity.getInstence().setBuble();
    }

    /**
     * 获取移动互联对话内容
     */
    public void getXHInfo() {
        // Only success is handled. Failure and error leave the progress bar and list as they are.
        ApiHelper.getZHXYInfo(getContext(), new ICallback() {
            @Override
            public void onSuccess(Object result) {
                historyflag = true;
                handleHistory(result.toString());
            }

            @Override
            public void onFail(String msg) {

            }

            @Override
            public void error(int status, String msg) {

            }

            @Override
            public void inProgress(float progress, long total, int id) {

            }
        });
    }

    /**
     * 解析移动互联对话内容
     */
    public void handleHistory(String result) {

        try {

            // Expects data.historyjson, data.userjson and data.groupjson. Any missing key or parse
            // error lands in the catch below and is only logged.
            JSONObject json = new JSONObject(result);
            JSONObject resultObj = json.getJSONObject("data");
            String historyjson = resultObj.getString("historyjson");
            String userjson = resultObj.getString("userjson");
            String groupjson = resultObj.getString("groupjson");
            // The user and group indexes are stored before the empty-history check, so they update
            // even when there is no history.
            BaseApplication.setChatUsersIndex(userjson);
            BaseApplication.setGroupIndex(groupjson);

            // An empty history has nothing to save: the bar is hidden and the list refreshed.
            if (TextUtils.isEmpty(historyjson)) {
                mProgressBar.setVisibility(View.GONE);
                refreshUI();
                return;
            }

            Type type = new TypeToken<List<Conversation>>() {
            }.getType();
            List<Conversation> chatList = new Gson().fromJson(historyjson, type);
            for (int i = 0; i < chatList.size(); i++) {
                // Each row is stamped with the logged-in uid. A Login_Uid that is not numeric
                // throws here, and the rest of the reply is then skipped.
                chatList.get(i).setUid(Integer.parseInt(Constant.Login_Uid));
                // Non-agent rows are saved as they are. An agent row is kept only when its
                // agentype is "friend", and then it is re-typed as "friend" with a localized name.
                // Other agent rows come from handleAppInfo instead.
                if (!"agent".equals(chatList.get(i).getType())) {

                    // A user chat whose sendid equals its receid gets receid set to the own uid.
                    // For example, with sendid "7", receid "7" and login 5, receid becomes "5", so
                    // the open and delete handlers later pick "7" as the key.
                    if ("user".equals(chatList.get(i).getType())
                            && chatList.get(i).getSendid().equals(chatList.get(i).getReceid())) {
                        chatList.get(i).setReceid(String.valueOf(chatList.get(i).getUid()));
                    }
                    conversationDao.saveOrUpdateConversation(chatList.get(i));
                } else {
                    //加好友消息也放入会话列表
                    if ("agent".equals(chatList.get(i).getType()) && !TextUtils.isEmpty(chatList.get(i).getAgentype()) && "friend".equals(chatList.get(i).getAgentype())) {
                        chatList.get(i).setType(chatList.get(i).getAgentype());
                        chatList.get(i).setName(getResources().getString(R.string.addfrends));
                        conversationDao.saveOrUpdateConversation(chatList.get(i));
                    }
                }

            }
            mProgressBar.setVisibility(View.GONE);
            refreshUI();
        } catch (Exception e) {
            LogUtils.e(e.toString());
        }
    }

    /**
     * 保存数据库，界面刷新
     */
    public void refreshUI() {

        // Callers include network callbacks, so all UI work is posted to the UI thread.
        UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 界面刷新数据
                notifyDataRef();

                // 判断是刷新还是加载更多
                if (isRefresh) {
                    // isRefresh is cleared before the header is hidden, so a second reply from the
                    // same refresh only redraws.
                    isRefresh = false;
                    lv.hideHeaderView();
                    lastRefreshTime = lv.getDrawingTime();
                } else if (isLoadMore) {
                    lv.hideFooterView();
                }
                // The total comes from the store after the redraw, so it includes rows saved just
                // before.
                int unReadTotal = conversationDao.getAllConversationUnreadNum();
                Tools.applyBadgeCount(getContext(), unReadTotal);
            }
        });
    }

    /**
     * 获取消息会话
     */
    public void getAppInfo() {

        // A cached reply stored under a key per user is shown at once, and a fresh request
        // follows. An empty string means no cache.
        String appIfoStr = SPUtils.getInstance().getString("KEY_APPINFO" + Constant.Login_Uid, "");
        if (!"".equals(appIfoStr)) {
            handleAppInfo(appIfoStr);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Asks for the first page of 20 messages with isRead=-1 and an empty appID.
                String url = Constant.BaseUrl + "msgcenter/api/push/" + BaseApplication.getLoginUserId()
                        + "/get?appID=&rows=20&page=1&isRead=-1";
                ApiHelper.requestGet(context, url, null, null, new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            // Only status 1 replies are cached and applied. Other replies show the
                            // server's msg as a toast.
                            if (result.getInt("status") == 1) {
                                SPUtils.getInstance().put("KEY_APPINFO" + Constant.Login_Uid, response);
                                messageflag = true;
                                handleAppInfo(response);

                            } else {
                                Tools.showToast(result.getString("msg"), context);
                            }

                        } catch (Exception e) {

                            LogUtils.e(e.toString());
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError errors) {

                    }
                });

            }
        }).start();

    }

    /**
     * 处理消息会话返回内容
     */
    public void handleAppInfo(String result) {

        try {
            JSONObject json = new JSONObject(result);
            JSONArray results = json.getJSONArray("results");
            // unreadtotal is read before results is checked, so a reply without it throws and
            // changes nothing.
            int totalCount = json.getInt("unreadtotal");
            if (results.length() == 0) {
                // Empty uid and target with type "agent" are passed to remove the agent row when
                // the server reports no messages.
                conversationDao.deleteConversation("", "", "agent");
                refreshUI();
            } else {
                Type type = new TypeToken<List<AppMessage>>() {
                }.getType();
                List<AppMessage> appList = new Gson()
                        .fromJson(results.toString(), type);
                // All app messages collapse into a single agent row. Its unread count is the
                // server's total, not the length of the results.
                Conversation appMessage = new Conversation();
                // Only the first message is used, and the break ends the loop. If building it
                // throws, nothing is saved and the list is left as it was.
                for (int i = 0; i < appList.size(); i++) {
                    if (i == 0) {

                        try {
                            appMessage.setFace("");
                            appMessage.setName(BaseApplication.getLoginUser().getOrganizeName());
                            appMessage.setUrl(appList.get(i).getWaplinkUrl());
                            appMessage.setOptdt(appList.get(i).getSendTime());
                            appMessage.setCont(
                                    Base64.encodeToString(appList.get(i).getTitle().getBytes("utf-8"), Base64.DEFAULT));
                            appMessage.setType("agent");
                            appMessage.setStotal(totalCount);
                            break;

                        } catch (Exception e) {
                            return;
                        }

                    }
                }
                // The uid is stamped after the loop, so the row is saved with it even when the
                // results are not empty but the break was reached.
                appMessage.setUid(Integer.parseInt(Constant.Login_Uid));
                conversationDao.saveOrUpdateConversation(appMessage);
                refreshUI();
            }

        } catch (Exception e) {
            LogUtils.e(e.toString());
        }
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        //联网刷新数据
        isRefresh = true;
        // The bar restarts at 3, and isRefresh tells refreshUI to hide the header. The first
        // refreshUI run after this hides it, and that run may come from the cached app info in
        // getAppInfo.
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(3);
        getAppInfo();
        getXHInfo();
    }

    /**
     * 加载更多
     */
    @Override
    public void onLoad() {

    }

    @Override
    public void reqData() {

    }

}
