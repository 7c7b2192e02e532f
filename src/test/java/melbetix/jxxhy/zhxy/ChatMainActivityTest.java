/*
 * Runs ChatMainActivity under Robolectric against the TestApp campus server. It covers record
 * paging, sending text, emoji, pictures, video, files and voice, receiving over the socket,
 * failures marked on bubbles, and the image, voice, video and file bubbles. open builds each chat
 * from a User extra. It then waits until the chat's receiver info has a name, so the record merge
 * has cleared and refilled the list before a test sends. Helpers read bubbles from the
 * ChatIMAdapter wrapped by the list's header adapter and decode each cont from Base64. setUp
 * closes the message database, stores wanglaoshi as the user and grants the camera, storage and
 * audio permissions. tearDown resets the socket, shuts down every controller in opened and
 * disconnects the second user's socket.
 */
package melbetix.jxxhy.zhxy;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.blankj.utilcode.util.SPUtils;
import com.jxxhy.plugins.nicevideoplayer.NiceVideoPlayer;
import com.jxxhy.plugins.nicevideoplayer.NiceVideoPlayerManager;
import com.neovisionaries.ws.client.WebSocket;

import campus.CampusServer;
import melbetix.jxxhy.zhxy.adapter.ChatIMAdapter;
import melbetix.jxxhy.zhxy.db.DBXManager;
import melbetix.jxxhy.zhxy.db.dao.MessageDao;
import melbetix.jxxhy.zhxy.entity.ChatMessage;
import melbetix.jxxhy.zhxy.entity.Conversation;
import melbetix.jxxhy.zhxy.entity.FullImageInfo;
import melbetix.jxxhy.zhxy.entity.ReceiInfor;
import melbetix.jxxhy.zhxy.entity.User;
import melbetix.jxxhy.zhxy.ui.activity.ChatMainActivity;
import melbetix.jxxhy.zhxy.ui.activity.FullImageActivity;
import melbetix.jxxhy.zhxy.ui.activity.ShowNormalFileActivity;
import melbetix.jxxhy.zhxy.ui.fragment.ChatEmotionFragment;
import melbetix.jxxhy.zhxy.util.Constant;
import melbetix.jxxhy.zhxy.util.MediaManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J5: the chat screen, with the other user on the stand-in's socket. */
@RunWith(AppRunner.class)
public class ChatMainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final CampusServer server = TestApp.server();
    /**
     * Controllers that tearDown pauses, stops and destroys, including the socket controllers from
     * TestApp.connectSocket.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Synchronized because the second user's socket appends to it from its own thread while the
     * test thread polls it.
     */
    private final List<String> otherGot = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The second user's socket, set only by tests that need replies from the other side; tearDown
     * disconnects it when present.
     */
    private WebSocket other;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // Closes the database held by DBXManager before the test's user is stored.
        DBXManager.getInstance().closeDB();
        TestApp.storeUser("wanglaoshi", 7200, System.currentTimeMillis());
        // Granted up front so the pickers and the recorder start without a permission request; the
        // permission test denies them itself.
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, RECORD_AUDIO);
    }

    @After
    public void tearDown() throws Exception {
        TestApp.resetSocket();
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        if (other != null) {
            other.disconnect();
        }
    }

    /**
     * Only create runs first, so that a chat that refuses itself in onCreate can be destroyed
     * without the later lifecycle steps.
     */
    private ChatMainActivity open(String id, String name, String type) throws Exception {
        User u = new User();
        u.setUserId(id);
        u.setName(name);
        u.setChat_type(type);
        ActivityController<ChatMainActivity> c = Robolectric.buildActivity(ChatMainActivity.class,
                new Intent(app, ChatMainActivity.class).putExtra("user", u)).create();
        if (c.get().isFinishing()) { // a finish in onCreate goes straight to onDestroy
            return c.destroy().get();
        }
        // A chat that stays open is driven to visible and kept in opened for tearDown.
        opened.add(c.start().postCreate(null).resume().visible());
        // the record merge clears the list: wait for it before sending
        TestApp.waitFor(() -> ReflectionHelpers.<ReceiInfor>getField(c.get(), "receiInfor").getName() != null);
        return c.get();
    }

    /**
     * The chat list has header views, so its adapter is a HeaderViewListAdapter around the
     * ChatIMAdapter.
     */
    private static ChatIMAdapter bubbles(Activity chat) {
        ListView list = chat.findViewById(R.id.chat_listview);
        return (ChatIMAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static ChatMessage last(Activity chat) {
        ChatIMAdapter a = bubbles(chat);
        // An empty ChatMessage stands for no bubbles, so wait conditions can poll last before the
        // first message arrives.
        return a.getCount() == 0 ? new ChatMessage() : (ChatMessage) a.getItem(a.getCount() - 1);
    }

    private static String text(ChatMessage m) {
        // Bubble text is cont decoded from Base64 as UTF-8.
        return new String(Base64.decode(m.getCont(), Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private static View bubbleView(Activity chat, int position) {
        // Builds a new row for the position with no recycled view, so its click handlers are bound
        // to that message.
        return bubbles(chat).getView(position, null, chat.findViewById(R.id.chat_listview));
    }

    private static void type(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.edit_text)).append(text);
        chat.findViewById(R.id.emotion_send).performClick();
    }

    /**
     * Makes a sparse file of the exact size through setLength without writing content, which is
     * enough for the size limits tested below.
     */
    private static File file(String name, long size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(size);
        }
        return f;
    }

    /** Taps a button of the function panel and answers the picker it starts with uri. */
    private static void pick(Activity chat, int button, Uri uri) throws Exception {
        chat.findViewById(R.id.emotion_add).performClick();
        // Idles the main looper so the function panel opened by emotion_add is shown before its
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        chat.findViewById(button).performClick();
        ShadowActivity s = shadowOf(chat);
        if (uri == null) { // the camera writes its picture where it was asked to
            // The camera branch expects the chat to have created its target file under pic, and
            // fills the first file there with an 800 by 600 JPEG.
            File shot = new File(Environment.getExternalStorageDirectory(), "pic").listFiles()[0];
            try (FileOutputStream out = new FileOutputStream(shot)) {
                Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        }
        // Answers the latest startActivityForResult with RESULT_OK and the uri as data, which is
        // null for the camera.
        s.receiveResult(s.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void aUserChatMergesTheRecordPagesBackAndTalksOverTheSocket() throws Exception {
        for (int i = 1; i <= 12; i++) {
            // Twelve messages from user 2 to user 1, m1 to m12, on top of whatever the server
            // already holds.
            server.deliver("2", "user", "1", "m" + i, 0);
        }
        // Counts every user message between 1 and 2 in either direction, since "12|21" matches the
        // joined send and receive ids.
        long total = server.messages().stream().filter(m -> "user".equals(m.get("type").getAsString())
                && (m.get("sendid").getAsString() + m.get("receid").getAsString()).matches("12|21")).count();
        opened.add(TestApp.connectSocket());
        other = TestApp.otherUser("2", otherGot);
        ChatMainActivity chat = open("2", "李老师", "user");
        ChatIMAdapter a = bubbles(chat);
        // The first page shows 10 bubbles, ending with the newest, m12.
        TestApp.waitFor(() -> a.getCount() == 10 && "m12".equals(text(last(chat))));
        chat.onRefresh();
        // One refresh adds a page up to 20 bubbles; with only the 12 delivered messages on the
        // server, total is 12 and the list shows 12.
        assertEquals(Math.min(20, total), a.getCount());
        // m1 to m12 are the newest twelve, so m1 sits twelve from the end.
        assertEquals("m1", text((ChatMessage) a.getItem(a.getCount() - 12)));

        chat.findViewById(R.id.emotion_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks the first item of the emoji grid, which puts that emoji into the edit text ahead
        // of the typed 好.
        for (Object f : chat.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatEmotionFragment) {
                GridView grid = (GridView) ((ChatEmotionFragment) f).getView();
                grid.performItemClick(null, 0, 0);
            }
        }
        type(chat, "好");
        ChatMessage sent = last(chat);
        // The tests expect state 3 while a send is pending, 1 once it is sent and 2 when it fails.
        assertEquals(3, sent.getState());
        TestApp.waitFor(() -> sent.getState() == 1 && !otherGot.isEmpty());
        String cont = sent.getCont();
        assertEquals("\uD83D\uDE00好", text(sent));
        // The other user, the server record and the local database all hold the same Base64 cont
        // as the bubble.
        assertEquals(cont, new JsonParser().parse(otherGot.get(0)).getAsJsonObject().get("cont").getAsString());
        JsonObject stored = server.messages().get(server.messages().size() - 1);
        assertEquals(cont, stored.get("cont").getAsString());
        // The first row this query returns for the pair must match the sent cont.
        List<ChatMessage> local = new MessageDao().getMessageListWithToUser("1", "2", "user", 0, 1);
        assertEquals(cont, local.get(0).getCont());

        // A new message from user 2 while the chat is open is appended as the last bubble.
        server.deliver("2", "user", "1", "收到", 0);
        TestApp.waitFor(() -> "收到".equals(text(last(chat))));
    }

    @Test
    public void chattingWithYourselfIsRefused() throws Exception {
        // Id 1 is the stored user's own id, so onCreate finishes and open returns the destroyed
        // activity with no bubbles.
        ChatMainActivity chat = open("1", "王老师", "user");
        assertTrue(chat.isFinishing());
        assertEquals("不能跟自己聊天", ShadowToast.getTextOfLatestToast());
        assertEquals(0, bubbles(chat).getCount());
    }

    @Test
    public void aGroupChatCountsShownMessagesReadAndOpensTheMemberPage() throws Exception {
        opened.add(TestApp.connectSocket());
        ChatMainActivity chat = open("1", "三年级一班家校群", "group");
        server.deliver("2", "group", "1", "明天开家长会", 0);
        TestApp.waitFor(() -> "明天开家长会".equals(text(last(chat))));
        // The conversation row is written after the message is shown, so the test waits for it.
        TestApp.waitFor(() -> !DBXManager.getInstance().getAllConversation().isEmpty());
        Conversation row = DBXManager.getInstance().getAllConversation().get(0);
        assertEquals("三年级一班家校群", row.getName());
        // A message shown while its group chat is open adds nothing to the unread total.
        assertEquals(0, row.getStotal());

        chat.findViewById(R.id.ll_memeber).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(CommonWebView.class.getName(), page.getComponent().getClassName());
        // The member button opens the group's member page with the group id as gid.
        assertEquals(Constant.SERVER_URL + "groupuser.html?gid=1", page.getStringExtra("url"));
    }

    @Test
    public void picturesVideosFilesAndVoiceUploadThenSend() throws Exception {
        opened.add(TestApp.connectSocket());
        ChatMainActivity chat = open("2", "李老师", "user");
        // Baseline, so that exactly five new uploads can be counted.
        int files = server.files().size();
        File jpg = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            // A 1600 by 1200 JPEG at quality 100, large enough that the uploaded photo is expected
            // to be smaller than the file.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Uri gallery = Uri.parse("content://gallery.test/images/7");
        // The gallery uri resolves through the content resolver to one row whose _data column is
        // the JPEG path.
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Collections.singletonList("_data"));
        row.setResults(new Object[][]{{jpg.getPath()}});
        shadowOf(chat.getContentResolver()).setCursor(gallery, row);
        pick(chat, R.id.chat_function_photo, gallery);
        File mp4 = file("clip.mp4", 3000);
        // A frame at time 1 gives the video picker a thumbnail to extract.
        ShadowMediaMetadataRetriever.addFrame(mp4.getAbsolutePath(), 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        pick(chat, R.id.chat_function_vedio, Uri.fromFile(mp4));
        pick(chat, R.id.chat_function_file, Uri.fromFile(file("plan.pdf", 2048)));
        pick(chat, R.id.chat_function_photograph, null);

        chat.findViewById(R.id.emotion_voice).performClick();
        View hold = chat.findViewById(R.id.voice_text);
        // Holding voice_text starts a recording; its voice file is then created empty so the
        // upload has a file to send.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        File voice = ReflectionHelpers.getField(ReflectionHelpers.getField(chat, "mDetector"), "voiceFile");
        new FileOutputStream(voice).close();
        long start = System.currentTimeMillis();
        // Holds for more than 1.6 seconds so the recording has a duration, which the check on
        // voiceTime below expects to be at least 1.
        TestApp.waitFor(() -> System.currentTimeMillis() - start > 1600);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        // Waits for five uploads and at least five bubbles before state is called, since state
        // reads the last five positions.
        TestApp.waitFor(() -> server.files().size() == files + 5 && bubbles(chat).getCount() >= 5 && state(chat, 1));
        List<JsonObject> up = server.files().subList(files, files + 5);
        List<JsonObject> sent = server.messages().subList(server.messages().size() - 5, server.messages().size());
        for (JsonObject f : up) {
            String name = f.get("filename").getAsString();
            // The accepted names cover the gallery photo, a numbered camera shot, the video with
            // its VID_ prefix, the picked file and a numbered voice file.
            assertTrue(name, name.matches("photo.jpg|\\d+.jpg|VID_clip.mp4|plan.pdf|voice_\\d+.amr"));
            assertTrue(name, !name.equals("photo.jpg") || f.get("filesize").getAsLong() < jpg.length());
            assertTrue(name, !name.endsWith(".amr") || f.get("voiceTime").getAsInt() >= 1);
            // Each upload must be referenced by the fileid of one of the last five stored
            // messages.
            assertTrue(sent.stream().anyMatch(m -> m.get("fileid").equals(f.get("id"))));
        }
    }

    /** Whether the last five bubbles are all in that state. */
    private static boolean state(Activity chat, int state) {
        ChatIMAdapter a = bubbles(chat);
        // Starts five from the end, so it needs at least five bubbles.
        for (int i = a.getCount() - 5; i < a.getCount(); i++) {
            if (((ChatMessage) a.getItem(i)).getState() != state) {
                return false;
            }
        }
        return true;
    }

    /** The position of the newest bubble whose text is text, once it is there. */
    private static int find(Activity chat, String text) throws Exception {
        // A one-element array lets the lambda hold the match; the loop scans from the newest
        // bubble and stops at the first match.
        int[] at = {-1};
        TestApp.waitFor(() -> {
            for (int i = bubbles(chat).getCount() - 1; at[0] < 0 && i >= 0; i--) {
                at[0] = text.equals(text((ChatMessage) bubbles(chat).getItem(i))) ? i : -1;
            }
            return at[0] >= 0;
        });
        return at[0];
    }

    @Test
    public void bubblesShowTheirImagePlayVoiceAndVideoAndOpenTheirFile() throws Exception {
        opened.add(TestApp.connectSocket());
        ChatMainActivity chat = open("2", "李老师", "user");
        // Any data source reports a duration of 1000 ms, so the voice and video players can
        // prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (String name : new String[]{"a.png", "b.amr", "c.mp4", "d.txt"}) {
            // Each file is stored with its own name as content, and a message whose text is that
            // name refers to it.
            server.deliver("2", "user", "1", name, server.addFile(name, name.getBytes(), 3));
        }

        bubbleView(chat, find(chat, "a.png")).findViewById(R.id.chat_item_content_image).performClick();
        assertEquals(FullImageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // File ids run one above their list index, so with n files before the loop a.png gets id
        // n+1, which is size minus 3 after four additions.
        assertTrue(EventBus.getDefault().getStickyEvent(FullImageInfo.class).getImageUrl().endsWith("&id=" + (server.files().size() - 3)));
        Robolectric.buildActivity(FullImageActivity.class).setup();
        // FullImageActivity consumes the sticky image event and removes it.
        assertNull(EventBus.getDefault().getStickyEvent(FullImageInfo.class));

        bubbleView(chat, find(chat, "b.amr")).findViewById(R.id.chat_item_layout_content).performClick();
        // Tapping the voice bubble points the MediaManager player at b.amr, the file at list index
        // size minus 3.
        assertEquals(DataSource.toDataSource(server.files().get(server.files().size() - 3).get("filepath").getAsString()),
                shadowOf(ReflectionHelpers.<android.media.MediaPlayer>getStaticField(MediaManager.class, "mediaPlayer")).getDataSource());

        ViewGroup video = bubbleView(chat, find(chat, "c.mp4")).findViewById(R.id.rl_vedio);
        NiceVideoPlayer player = (NiceVideoPlayer) video.getChildAt(0);
        player.getChildAt(0).performClick(); // its controller: play
        assertEquals(player, NiceVideoPlayerManager.instance().getCurrentNiceVideoPlayer());
        // Clicking the video container releases the current player.
        video.performClick();
        assertNull(NiceVideoPlayerManager.instance().getCurrentNiceVideoPlayer());

        bubbleView(chat, find(chat, "d.txt")).findViewById(R.id.chat_item_content_file).performClick();
        Intent show = shadowOf(app).getNextStartedActivity();
        // The file screen downloads d.txt to external storage and then finishes, opening a
        // text/plain viewer.
        ShowNormalFileActivity file = Robolectric.buildActivity(ShowNormalFileActivity.class, show).setup().get();
        TestApp.waitFor(file::isFinishing);
        File d = new File(Environment.getExternalStorageDirectory(), "d.txt");
        assertEquals("d.txt", new String(java.nio.file.Files.readAllBytes(d.toPath())));
        assertEquals("text/plain", shadowOf(app).getNextStartedActivity().getType());
        ((ChatMessage) show.getSerializableExtra("msg")).setLocalPath(d.getPath());
        // Puts the message back so the intent carries the local path; with the file already local,
        // the screen finishes at once and starts ACTION_VIEW.
        show.putExtra("msg", (ChatMessage) show.getSerializableExtra("msg"));
        assertTrue(Robolectric.buildActivity(ShowNormalFileActivity.class, show).setup().get().isFinishing());
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aFailedSendMarksItsBubbleAndStoresNothing() throws Exception {
        opened.add(TestApp.connectSocket());
        ChatMainActivity chat = open("2", "李老师", "user");
        int stored = server.messages().size();
        SPUtils.getInstance().put("token", "not|a|token"); // a request the server cannot read
        type(chat, "丢失");
        ChatMessage lost = last(chat);
        // The bubble reaches the failed state, shows the fail icon, and the message reaches
        // neither the server nor the local database.
        TestApp.waitFor(() -> lost.getState() == 2);
        assertEquals(View.VISIBLE, bubbleView(chat, bubbles(chat).getCount() - 1).findViewById(R.id.chat_item_fail).getVisibility());
        assertEquals(stored, server.messages().size());
        assertTrue(new MessageDao().getMessageListWithToUser("1", "2", "user", 0, 10).stream().noneMatch(m -> m.getCont().equals(lost.getCont())));
    }

    @Test
    public void onlyTheChatInFrontTakesWhatIsTyped() throws Exception {
        opened.add(TestApp.connectSocket());
        ChatMainActivity group = open("2", "教师群", "group");
        // The group chat is removed from opened because the test stops it now and destroys it
        // itself at the end.
        ActivityController<?> behind = opened.remove(opened.size() - 1);
        behind.pause().stop(); // its member page, then a chat from there, cover it
        ChatMainActivity chat = open("2", "李老师", "user");
        int shown = bubbles(group).getCount();
        type(chat, "只发一次");
        TestApp.waitFor(() -> last(chat).getState() == 1);
        // Text sent in the chat in front adds no bubble to the stopped group chat.
        assertEquals(shown, bubbles(group).getCount());
        behind.destroy();
    }

    @Test
    public void aSendTheServerRefusesIsMarkedFailed() throws Exception {
        TestApp.storeUser("zhangjiazhang", 7200, System.currentTimeMillis()); // not in 教师群
        User g = new User();
        g.setUserId("2");
        g.setChat_type("group");
        ActivityController<ChatMainActivity> c = Robolectric.buildActivity(ChatMainActivity.class,
                new Intent(app, ChatMainActivity.class).putExtra("user", g)).setup();
        opened.add(c);
        TestApp.waitFor(() -> ShadowToast.shownToastCount() == 1); // the record is refused too
        type(c.get(), "能看到吗");
        ChatMessage refused = last(c.get());
        // The second toast is the refusal of the send, and the bubble is marked failed.
        TestApp.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("群不存在或你不在群中", ShadowToast.getTextOfLatestToast());
        assertEquals(2, refused.getState());
    }

    @Test
    public void aChatWithNoSocketStillSendsAndKeepsItsMessage() throws Exception {
        ChatMainActivity chat = open("2", "李老师", "user"); // opened from a notification, with no Home
        type(chat, "没有连接");
        ChatMessage sent = last(chat);
        TestApp.waitFor(() -> sent.getState() == 1);
        assertEquals(sent.getCont(), server.messages().get(server.messages().size() - 1).get("cont").getAsString());
        // Local storage of the sent message can lag its sent state, so the test waits for the row.
        TestApp.waitFor(() -> new MessageDao().getMessageListWithToUser("1", "2", "user", 0, 10).stream()
                .anyMatch(m -> m.getCont().equals(sent.getCont())));
    }

    @Test
    public void contIsBase64SentPlainAndReadWithTheServersCharactersMappedBack() throws Exception {
        opened.add(TestApp.connectSocket());
        other = TestApp.otherUser("2", otherGot);
        ChatMainActivity chat = open("2", "李老师", "user");
        type(chat, "\u00ff?\u00ff>?");
        TestApp.waitFor(() -> last(chat).getState() == 1);
        // The expected cont is compared with the Base64 text exactly as the server stored it.
        assertEquals("w78/w78+Pw==", server.messages().get(server.messages().size() - 1).get("cont").getAsString());
        // The incoming cont differs from the stored one only where '.', '!' and ':' stand in place
        // of '/', '+' and '=', and it must read as the same text; the msgid changes from run to
        // run.
        other.sendText("{\"atype\":\"send\",\"type\":\"user\",\"sendid\":\"2\",\"receid\":\"1\",\"msgid\":\"9" + System.nanoTime() % 100000
                + "\",\"cont\":\"w78.w78!Pw::\",\"optdt\":\"2030-01-01 08:00:00\"}");
        TestApp.waitFor(() -> last(chat).getSendid().equals("2"));
        assertEquals("\u00ff?\u00ff>?", text(last(chat)));
    }

    @Test
    public void thePickersRefuseVideosOver50MAndFilesOver100M() throws Exception {
        ChatMainActivity chat = open("2", "李老师", "user");
        // 51 << 20 is 53,477,376 bytes, over the 50M video limit.
        File big = file("big.mp4", 51L << 20);
        ShadowMediaMetadataRetriever.addFrame(big.getAbsolutePath(), 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        pick(chat, R.id.chat_function_vedio, Uri.fromFile(big));
        assertEquals("您的文件超过50M，抱歉无法发送！", ShadowToast.getTextOfLatestToast());
        // (100 << 20) + 1 is 104,857,601 bytes, one byte over the file limit.
        pick(chat, R.id.chat_function_file, Uri.fromFile(file("big.zip", (100L << 20) + 1)));
        for (int i = 0; i < bubbles(chat).getCount(); i++) {
            // String.valueOf lets bubbles with no file name pass the check.
            assertFalse(String.valueOf(((ChatMessage) bubbles(chat).getItem(i)).getFilename()).startsWith("big."));
        }
    }

    @Test
    public void grantingFromThePanelOpensTheGalleryOrForTheCameraButtonTheCamera() throws Exception {
        for (int button : new int[]{R.id.chat_function_file, R.id.chat_function_photograph}) {
            // Each button gets a new chat, which stays in opened until tearDown.
            ChatMainActivity chat = open("2", "李老师", "user");
            // Denying the permissions makes the panel button request them instead of starting a
            // picker.
            shadowOf(app).denyPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
            chat.findViewById(R.id.emotion_add).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            chat.findViewById(button).performClick();
            ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            // A new int array is all zeros, which is PERMISSION_GRANTED for each requested
            // permission.
            int[] granted = new int[asked.requestedPermissions.length];
            chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            // After the grant, the file button starts ACTION_PICK and the photograph button starts
            // the camera capture.
            assertEquals(button == R.id.chat_function_file ? Intent.ACTION_PICK : MediaStore.ACTION_IMAGE_CAPTURE,
                    shadowOf(chat).getNextStartedActivityForResult().intent.getAction());
        }
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(CAMERA));
    }

    @Test
    public void aRecycledRowKeepsOnePlayerAndNoVoiceTapOfItsLastMessage() throws Exception {
        ChatMainActivity chat = open("2", "李老师", "user");
        // A separate adapter, not attached to the chat list, with a proxy listener that records
        // the name of every listener method called.
        ChatIMAdapter a = new ChatIMAdapter(chat);
        List<String> taps = new ArrayList<>();
        a.addItemClickListener((ChatIMAdapter.onItemClickListener) Proxy.newProxyInstance(ChatIMAdapter.class.getClassLoader(),
                new Class<?>[]{ChatIMAdapter.onItemClickListener.class}, (p, m, args) -> taps.add(m.getName())));
        List<ChatMessage> rows = new ArrayList<>();
        for (int type : new int[]{3, 1, 4}) { // voice, text, video
            ChatMessage m = new ChatMessage();
            m.setType("user");
            m.setOptdt("2030-01-01 08:00:00");
            m.setSendType(type);
            m.setCont("aGk=");
            m.setThumbpath("t.png");
            rows.add(m);
        }
        a.refresh(rows);
        // A row made for the voice message is reused for the text message; tapping it must call no
        // listener.
        View row = a.getView(0, null, null);
        a.getView(1, row, null).findViewById(R.id.chat_item_layout_content).performClick();
        assertEquals(Collections.emptyList(), taps);
        // Binding the video message twice to the same row must leave one player in its video
        // container.
        a.getView(2, row, null);
        a.getView(2, row, null);
        assertEquals(1, ((ViewGroup) row.findViewById(R.id.rl_vedio)).getChildCount());
    }

    @Test
    public void downloadsStayInsideTheirFolderAndAFailedOneLeavesNoFile() throws Exception {
        opened.add(TestApp.connectSocket());
        ChatMainActivity chat = open("2", "李老师", "user");
        // A file name with parent path segments; its download fails with a toast.
        server.deliver("2", "user", "1", "evil", server.addFile("../../evil.txt", new byte[1], 0));
        bubbleView(chat, find(chat, "evil")).findViewById(R.id.btn_download).performClick();
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        // A file named ".." also fails and closes the file screen.
        assertTrue(show("..", 1).isFinishing());
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        // No file has id 99999, so the download fails with HTTP 404 and leaves no file behind.
        ShowNormalFileActivity gone = show("gone.txt", 99999);
        TestApp.waitFor(gone::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载失败HTTP 404"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "gone.txt").exists());
    }

    /**
     * Opens the file screen for a message with this name and a download URL for the given file id.
     */
    private ShowNormalFileActivity show(String name, int fileId) {
        ChatMessage m = new ChatMessage();
        m.setFilename(name);
        m.setFilepath(Constant.IMG_SERVER_URL + "?a=down&id=" + fileId);
        return Robolectric.buildActivity(ShowNormalFileActivity.class,
                new Intent(app, ShowNormalFileActivity.class).putExtra("msg", m)).setup().get();
    }
}
