package melbetix.jxxhy.zhxy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.db.dao.ConversationDao;
import melbetix.jxxhy.zhxy.db.dao.MessageDao;
import melbetix.jxxhy.zhxy.entity.ChatMessage;
import melbetix.jxxhy.zhxy.entity.Conversation;
import melbetix.jxxhy.zhxy.util.Constant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The local chat store: the conversation list (vifu_conversation) and the messages
 * (vifu_message), column names as in ConversationDao and MessageDao.
 * <p>
 * A conversation is one row per login uid (uid), type and other party, kept in cuid: the other
 * user's id for "user", the group id for "group", and "" for the single "agent" (message centre)
 * and "friend" (friend requests) rows.
 * The conversation and message methods that name a chat take (login uid, other party id, type),
 * which is how every caller passes them.
 */
public class DBXManager {

    private static final String DB_NAME = "vifu_chat.db";
    private static final int DB_VERSION = 1;

    private static DBXManager mInstance;

    private final SQLiteOpenHelper helper;

    private DBXManager(Context context) {
        helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + ConversationDao.TABLE_NAME + " ("
                        + ConversationDao.COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + ConversationDao.COLUMN_NAME_UID + " TEXT, "
                        + ConversationDao.COLUMN_NAME_TYPE + " TEXT, "
                        + ConversationDao.COLUMN_NAME_CUID + " TEXT, "
                        + ConversationDao.COLUMN_NAME_GID + " TEXT, "
                        + ConversationDao.COLUMN_NAME_SENDID + " TEXT, "
                        + ConversationDao.COLUMN_NAME_RECEID + " TEXT, "
                        + ConversationDao.COLUMN_NAME + " TEXT, "
                        + ConversationDao.COLUMN_NAME_FACE + " TEXT, "
                        + ConversationDao.COLUMN_NAME_CONT + " TEXT, "
                        + ConversationDao.COLUMN_NAME_MESGID + " TEXT, "
                        + ConversationDao.COLUMN_NAME_OPTDT + " TEXT, "
                        + ConversationDao.COLUMN_NAME_TITILE + " TEXT, "
                        + ConversationDao.COLUMN_NAME_URL + " TEXT, "
                        + ConversationDao.COLUMN_NAME_DOWNLOAD_FLAG + " INTEGER DEFAULT 0, "
                        + ConversationDao.COLUMN_STOTAL + " INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE " + MessageDao.TABLE_NAME + " ("
                        + MessageDao.COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + MessageDao.COLUMN_NAME_UID + " TEXT, "
                        + MessageDao.COLUMN_NAME_TYPE + " TEXT, "
                        + MessageDao.COLUMN_NAME_MSGID + " TEXT, "
                        + MessageDao.COLUMN_NAME_MESSID + " TEXT, "
                        + MessageDao.COLUMN_NAME_SENDID + " TEXT, "
                        + MessageDao.COLUMN_NAME_SEND_NAME + " TEXT, "
                        + MessageDao.COLUMN_NAME_RECEID + " TEXT, "
                        + MessageDao.COLUMN_NAME_RECEUID + " TEXT, "
                        + MessageDao.COLUMN_NAME_GID + " TEXT, "
                        + MessageDao.COLUMN_GNAME + " TEXT, "
                        + MessageDao.COLUMN_NAME_ADMIN_ID + " TEXT, "
                        + MessageDao.COLUMN_NAME_CONT + " TEXT, "
                        + MessageDao.COLUMN_NAME_FACE + " TEXT, "
                        + MessageDao.COLUMN_NAME_OPTDT + " TEXT, "
                        + MessageDao.COLUMN_NAME_ZT + " TEXT, "
                        + MessageDao.COLUMN_NAME_ATYPE + " TEXT, "
                        + MessageDao.COLUMN_NAME_MESSAGE_TYPE + " TEXT, "
                        + MessageDao.COLUMN_NAME_FILEID + " INTEGER DEFAULT 0, "
                        + MessageDao.COLUMN_NAME_FILENAME + " TEXT, "
                        + MessageDao.COLUMN_NAME_FILEEXT + " TEXT, "
                        + MessageDao.COLUMN_NAME_FILESIZECN + " TEXT, "
                        + MessageDao.COLUMN_NAME_FILEPATH + " TEXT, "
                        + MessageDao.COLUMN_NAME_THUMBPATH + " TEXT, "
                        + MessageDao.COLUMN_NAME_LOCALPATH + " TEXT, "
                        + MessageDao.COLUMN_NAME_VOICETIME + " INTEGER DEFAULT 0, "
                        + MessageDao.COLUMN_NAME_DOWNLOAD_FLAG + " INTEGER DEFAULT 0, "
                        + MessageDao.COLUMN_NAME_ISSEND + " INTEGER DEFAULT 0, "
                        + MessageDao.COLUMN_NAME_STATE + " INTEGER DEFAULT 0, "
                        + MessageDao.COLUMN_NAME_NUID + " TEXT, "
                        + MessageDao.COLUMN_NAME_TITILE + " TEXT, "
                        + MessageDao.COLUMN_NAME + " TEXT, "
                        + MessageDao.COLUMN_NAME_CUID + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized DBXManager getInstance() {
        if (mInstance == null) {
            mInstance = new DBXManager(BaseApplication.getContext());
        }
        return mInstance;
    }

    /**
     * Closes the database; the next getInstance() opens it again.
     */
    public void closeDB() {
        synchronized (DBXManager.class) {
            helper.close();
            if (mInstance == this) {
                mInstance = null;
            }
        }
    }

    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    // ------------------------------------------------------------------ conversations

    /**
     * The other party of a conversation row: the group id for a group (its receid while the gid
     * is unknown), the user on the other end for a user chat, "" for agent and friend rows.
     */
    private static String otherParty(Conversation c) {
        if ("group".equals(c.type)) {
            return c.gid != 0 ? String.valueOf(c.gid) : c.receid;
        }
        if ("user".equals(c.type)) {
            return String.valueOf(c.uid).equals(c.sendid) ? c.receid : c.sendid;
        }
        return "";
    }

    /**
     * WHERE clause for one conversation of (login uid, other party, type). Agent and friend rows
     * are one per type, so the other party is not compared for them.
     */
    private static String[] conversationWhere(String loginUid, String other, String type) {
        if ("user".equals(type) || "group".equals(type)) {
            return new String[]{ConversationDao.COLUMN_NAME_UID + "=? AND " + ConversationDao.COLUMN_NAME_TYPE
                    + "=? AND " + ConversationDao.COLUMN_NAME_CUID + "=?", loginUid, type, other};
        }
        return new String[]{ConversationDao.COLUMN_NAME_UID + "=? AND " + ConversationDao.COLUMN_NAME_TYPE + "=?",
                loginUid, type};
    }

    /**
     * The selection arguments after the clause; a missing (null) id binds as "".
     */
    private static String[] args(String[] where) {
        String[] a = new String[where.length - 1];
        for (int i = 0; i < a.length; i++) {
            a[i] = where[i + 1] == null ? "" : where[i + 1];
        }
        return a;
    }

    private static void putIfSet(ContentValues cv, String column, String value) {
        if (value != null) {
            cv.put(column, value);
        }
    }

    /**
     * Inserts the conversation, or updates its row (same uid, type and other party). Text fields
     * the conversation does not carry (null) keep their stored value.
     * Unread count: a message that came over the socket (isSocket) adds its stotal (at least 1)
     * to the stored count, except the user's own message; otherwise the count becomes the
     * conversation's own stotal (the server's count, or 0 for a message read or sent here).
     *
     * @return the row id
     */
    public synchronized int saveOrUpdateConversation(Conversation c) {
        SQLiteDatabase db = db();
        String uid = String.valueOf(c.uid);
        String other = otherParty(c);
        String[] where = conversationWhere(uid, other, c.type);

        long rowId = -1;
        int unread = 0;
        Cursor cursor = db.query(ConversationDao.TABLE_NAME,
                new String[]{ConversationDao.COLUMN_NAME_ID, ConversationDao.COLUMN_STOTAL},
                where[0], args(where), null, null, null, "1");
        try {
            if (cursor.moveToFirst()) {
                rowId = cursor.getLong(0);
                unread = cursor.getInt(1);
            }
        } finally {
            cursor.close();
        }

        if (c.isSocket()) {
            if (!uid.equals(c.sendid)) {
                unread += c.stotal > 0 ? c.stotal : 1;
            }
        } else {
            unread = c.stotal;
        }

        ContentValues cv = new ContentValues();
        cv.put(ConversationDao.COLUMN_NAME_UID, uid);
        putIfSet(cv, ConversationDao.COLUMN_NAME_TYPE, c.type);
        putIfSet(cv, ConversationDao.COLUMN_NAME_CUID, other);
        cv.put(ConversationDao.COLUMN_NAME_GID, "group".equals(c.type) ? other : String.valueOf(c.gid));
        putIfSet(cv, ConversationDao.COLUMN_NAME_SENDID, c.sendid);
        putIfSet(cv, ConversationDao.COLUMN_NAME_RECEID, c.receid);
        putIfSet(cv, ConversationDao.COLUMN_NAME, c.name);
        putIfSet(cv, ConversationDao.COLUMN_NAME_FACE, c.face);
        putIfSet(cv, ConversationDao.COLUMN_NAME_CONT, c.cont);
        putIfSet(cv, ConversationDao.COLUMN_NAME_MESGID, c.msgid);
        putIfSet(cv, ConversationDao.COLUMN_NAME_OPTDT, c.optdt);
        putIfSet(cv, ConversationDao.COLUMN_NAME_TITILE, c.title);
        putIfSet(cv, ConversationDao.COLUMN_NAME_URL, c.url);
        cv.put(ConversationDao.COLUMN_NAME_DOWNLOAD_FLAG, c.download);
        cv.put(ConversationDao.COLUMN_STOTAL, unread);

        if (rowId >= 0) {
            db.update(ConversationDao.TABLE_NAME, cv, ConversationDao.COLUMN_NAME_ID + "=?",
                    new String[]{String.valueOf(rowId)});
        } else {
            rowId = db.insert(ConversationDao.TABLE_NAME, null, cv);
        }
        return (int) rowId;
    }

    /**
     * Marks one conversation read: (login uid, other party id or group id, type).
     */
    public synchronized void updateConversationUnReadNum(String loginUid, String other, String type) {
        String[] where = conversationWhere(loginUid, other, type);
        ContentValues cv = new ContentValues();
        cv.put(ConversationDao.COLUMN_STOTAL, 0);
        db().update(ConversationDao.TABLE_NAME, cv, where[0], args(where));
    }

    /**
     * Sum of the unread counts of the logged-in user's conversations.
     */
    public synchronized int getAllConversationUnreadNum() {
        Cursor cursor = db().rawQuery("SELECT SUM(" + ConversationDao.COLUMN_STOTAL + ") FROM "
                        + ConversationDao.TABLE_NAME + " WHERE " + ConversationDao.COLUMN_NAME_UID + "=?",
                new String[]{Constant.Login_Uid});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes one conversation: (login uid, other party id or group id, type). An empty login uid
     * means the logged-in user, so ("", "", "agent") deletes the message-centre row.
     */
    public synchronized void deleteConversation(String loginUid, String other, String type) {
        String[] where = conversationWhere(TextUtils.isEmpty(loginUid) ? Constant.Login_Uid : loginUid, other, type);
        db().delete(ConversationDao.TABLE_NAME, where[0], args(where));
    }

    /**
     * The logged-in user's conversations, newest first.
     */
    public synchronized List<Conversation> getAllConversation() {
        return queryConversations(ConversationDao.COLUMN_NAME_UID + "=?", new String[]{Constant.Login_Uid});
    }

    /**
     * The logged-in user's conversations whose name contains the key, newest first.
     */
    public synchronized List<Conversation> getConversationByKey(String key) {
        return queryConversations(ConversationDao.COLUMN_NAME_UID + "=? AND " + ConversationDao.COLUMN_NAME + " LIKE ?",
                new String[]{Constant.Login_Uid, "%" + key + "%"});
    }

    private List<Conversation> queryConversations(String where, String[] args) {
        List<Conversation> list = new ArrayList<Conversation>();
        Cursor cursor = db().query(ConversationDao.TABLE_NAME, null, where, args, null, null,
                ConversationDao.COLUMN_NAME_OPTDT + " DESC, " + ConversationDao.COLUMN_NAME_ID + " DESC");
        try {
            while (cursor.moveToNext()) {
                Conversation c = new Conversation();
                c.uid = getInt(cursor, ConversationDao.COLUMN_NAME_UID);
                c.type = getString(cursor, ConversationDao.COLUMN_NAME_TYPE);
                c.gid = getInt(cursor, ConversationDao.COLUMN_NAME_GID);
                c.sendid = getString(cursor, ConversationDao.COLUMN_NAME_SENDID);
                c.receid = getString(cursor, ConversationDao.COLUMN_NAME_RECEID);
                c.name = getString(cursor, ConversationDao.COLUMN_NAME);
                c.face = getString(cursor, ConversationDao.COLUMN_NAME_FACE);
                c.cont = getString(cursor, ConversationDao.COLUMN_NAME_CONT);
                c.msgid = getString(cursor, ConversationDao.COLUMN_NAME_MESGID);
                c.optdt = getString(cursor, ConversationDao.COLUMN_NAME_OPTDT);
                c.title = getString(cursor, ConversationDao.COLUMN_NAME_TITILE);
                c.url = getString(cursor, ConversationDao.COLUMN_NAME_URL);
                c.download = getInt(cursor, ConversationDao.COLUMN_NAME_DOWNLOAD_FLAG);
                c.stotal = getInt(cursor, ConversationDao.COLUMN_STOTAL);
                list.add(c);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    // ------------------------------------------------------------------ messages

    /**
     * WHERE clause for the messages of one chat of (login uid, other party id, type): a group's
     * messages carry its id in gid (or receid); a user chat is the messages between the two.
     */
    private static String[] messageWhere(String loginUid, String other, String type) {
        if ("group".equals(type)) {
            return new String[]{MessageDao.COLUMN_NAME_TYPE + "=? AND (" + MessageDao.COLUMN_NAME_GID + "=? OR "
                    + MessageDao.COLUMN_NAME_RECEID + "=?)", type, other, other};
        }
        return new String[]{MessageDao.COLUMN_NAME_TYPE + "=? AND ((" + MessageDao.COLUMN_NAME_SENDID + "=? AND "
                + MessageDao.COLUMN_NAME_RECEID + "=?) OR (" + MessageDao.COLUMN_NAME_SENDID + "=? AND "
                + MessageDao.COLUMN_NAME_RECEID + "=?))", type, loginUid, other, other, loginUid};
    }

    /**
     * Saves one message. A message whose server id (msgid, else messid) is already stored is
     * skipped, since the same message arrives from the socket, from the send reply and from the
     * server record.
     *
     * @return 1 when saved, 0 when already stored
     */
    public synchronized Integer saveMessage(ChatMessage msg) {
        return insertMessage(db(), msg);
    }

    /**
     * Saves a list of messages (one transaction), skipping those already stored.
     *
     * @return the number saved
     */
    public synchronized Integer saveListMessage(List<ChatMessage> msgList) {
        SQLiteDatabase db = db();
        int saved = 0;
        db.beginTransaction();
        try {
            for (ChatMessage msg : msgList) {
                saved += insertMessage(db, msg);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return saved;
    }

    private static int insertMessage(SQLiteDatabase db, ChatMessage msg) {
        String serverId = !TextUtils.isEmpty(msg.msgid) ? msg.msgid : msg.messid;
        if (!TextUtils.isEmpty(serverId)) {
            Cursor cursor = db.query(MessageDao.TABLE_NAME, new String[]{MessageDao.COLUMN_NAME_ID},
                    MessageDao.COLUMN_NAME_TYPE + "=? AND (" + MessageDao.COLUMN_NAME_MSGID + "=? OR "
                            + MessageDao.COLUMN_NAME_MESSID + "=?)",
                    new String[]{String.valueOf(msg.type), serverId, serverId}, null, null, null, "1");
            try {
                if (cursor.moveToFirst()) {
                    return 0;
                }
            } finally {
                cursor.close();
            }
        }
        ContentValues cv = new ContentValues();
        cv.put(MessageDao.COLUMN_NAME_UID, String.valueOf(msg.uid));
        cv.put(MessageDao.COLUMN_NAME_TYPE, msg.type);
        cv.put(MessageDao.COLUMN_NAME_MSGID, msg.msgid);
        cv.put(MessageDao.COLUMN_NAME_MESSID, msg.messid);
        cv.put(MessageDao.COLUMN_NAME_SENDID, msg.sendid);
        cv.put(MessageDao.COLUMN_NAME_SEND_NAME, msg.sendname);
        cv.put(MessageDao.COLUMN_NAME_RECEID, msg.receid);
        cv.put(MessageDao.COLUMN_NAME_RECEUID, msg.receuid);
        cv.put(MessageDao.COLUMN_NAME_GID, String.valueOf(msg.gid));
        cv.put(MessageDao.COLUMN_GNAME, msg.gname);
        cv.put(MessageDao.COLUMN_NAME_ADMIN_ID, msg.getAdminid());
        cv.put(MessageDao.COLUMN_NAME_CONT, msg.cont);
        cv.put(MessageDao.COLUMN_NAME_FACE, msg.face);
        cv.put(MessageDao.COLUMN_NAME_OPTDT, msg.optdt);
        cv.put(MessageDao.COLUMN_NAME_ZT, msg.zt);
        cv.put(MessageDao.COLUMN_NAME_ATYPE, msg.atype);
        cv.put(MessageDao.COLUMN_NAME_MESSAGE_TYPE, messageType(msg.getSendType()));
        cv.put(MessageDao.COLUMN_NAME_FILEID, msg.fileid);
        cv.put(MessageDao.COLUMN_NAME_FILENAME, msg.filename);
        cv.put(MessageDao.COLUMN_NAME_FILEEXT, msg.fileext);
        cv.put(MessageDao.COLUMN_NAME_FILESIZECN, msg.filesizecn);
        cv.put(MessageDao.COLUMN_NAME_FILEPATH, msg.filepath);
        cv.put(MessageDao.COLUMN_NAME_THUMBPATH, msg.thumbpath);
        cv.put(MessageDao.COLUMN_NAME_LOCALPATH, msg.localPath);
        cv.put(MessageDao.COLUMN_NAME_VOICETIME, msg.VoiceTime);
        cv.put(MessageDao.COLUMN_NAME_DOWNLOAD_FLAG, msg.download);
        cv.put(MessageDao.COLUMN_NAME_ISSEND, msg.isSend);
        cv.put(MessageDao.COLUMN_NAME_STATE, msg.state);
        return db.insert(MessageDao.TABLE_NAME, null, cv) >= 0 ? 1 : 0;
    }

    /**
     * The stored form of a sendType: the messagetype names ChatMessage.getSendType maps back
     * (GXPic 2, GXVoice 3, GXVideo 4, GXFile 5, anything else text).
     */
    private static String messageType(int sendType) {
        switch (sendType) {
            case 2:
                return "GXPic";
            case 3:
                return "GXVoice";
            case 4:
                return "GXVideo";
            case 5:
                return "GXFile";
            default:
                return "GXText";
        }
    }

    public synchronized List<ChatMessage> getAllMessagesList() {
        return queryMessages(null, null, MessageDao.COLUMN_NAME_OPTDT + ", " + MessageDao.COLUMN_NAME_ID, null);
    }

    /**
     * One page of a chat (login uid, other party id or group id, type), counted back from the
     * newest message: offset messages are skipped, pageSize are read; returned oldest first.
     */
    public synchronized List<ChatMessage> getMessageListWithToUser(String loginUid, String other, String type,
                                                                   int offset, int pageSize) {
        String[] where = messageWhere(loginUid, other, type);
        List<ChatMessage> list = queryMessages(where[0], args(where),
                MessageDao.COLUMN_NAME_OPTDT + " DESC, " + MessageDao.COLUMN_NAME_ID + " DESC",
                offset + "," + pageSize);
        Collections.reverse(list);
        return list;
    }

    public synchronized void deleteMessageWithMsgId(String msgId) {
        db().delete(MessageDao.TABLE_NAME, MessageDao.COLUMN_NAME_MSGID + "=?", new String[]{msgId});
    }

    /**
     * Deletes every message of one chat: (login uid, other party id or group id, type).
     */
    public synchronized void deleteMessageWithUid(String loginUid, String other, String type) {
        String[] where = messageWhere(loginUid, other, type);
        db().delete(MessageDao.TABLE_NAME, where[0], args(where));
    }

    /**
     * Marks a message's attachment downloaded and stores where: both callers pass the local path
     * of the downloaded file.
     */
    public synchronized void updateMessageDownloadWithMessid(String messId, String localPath) {
        ContentValues cv = new ContentValues();
        cv.put(MessageDao.COLUMN_NAME_DOWNLOAD_FLAG, 1);
        cv.put(MessageDao.COLUMN_NAME_LOCALPATH, localPath);
        db().update(MessageDao.TABLE_NAME, cv, MessageDao.COLUMN_NAME_MESSID + "=?", new String[]{messId});
    }

    public synchronized void updateMessageThumWithMessid(String messId, String thumbPath) {
        ContentValues cv = new ContentValues();
        cv.put(MessageDao.COLUMN_NAME_THUMBPATH, thumbPath);
        db().update(MessageDao.TABLE_NAME, cv, MessageDao.COLUMN_NAME_MESSID + "=?", new String[]{messId});
    }

    private List<ChatMessage> queryMessages(String where, String[] args, String orderBy, String limit) {
        List<ChatMessage> list = new ArrayList<ChatMessage>();
        Cursor cursor = db().query(MessageDao.TABLE_NAME, null, where, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                ChatMessage m = new ChatMessage();
                m.id = getInt(cursor, MessageDao.COLUMN_NAME_ID);
                m.uid = getInt(cursor, MessageDao.COLUMN_NAME_UID);
                m.type = getString(cursor, MessageDao.COLUMN_NAME_TYPE);
                m.msgid = getString(cursor, MessageDao.COLUMN_NAME_MSGID);
                m.messid = getString(cursor, MessageDao.COLUMN_NAME_MESSID);
                m.sendid = getString(cursor, MessageDao.COLUMN_NAME_SENDID);
                m.sendname = getString(cursor, MessageDao.COLUMN_NAME_SEND_NAME);
                m.receid = getString(cursor, MessageDao.COLUMN_NAME_RECEID);
                m.receuid = getString(cursor, MessageDao.COLUMN_NAME_RECEUID);
                m.gid = getInt(cursor, MessageDao.COLUMN_NAME_GID);
                m.gname = getString(cursor, MessageDao.COLUMN_GNAME);
                m.setAdminid(getString(cursor, MessageDao.COLUMN_NAME_ADMIN_ID));
                m.cont = getString(cursor, MessageDao.COLUMN_NAME_CONT);
                m.face = getString(cursor, MessageDao.COLUMN_NAME_FACE);
                m.optdt = getString(cursor, MessageDao.COLUMN_NAME_OPTDT);
                m.zt = getString(cursor, MessageDao.COLUMN_NAME_ZT);
                m.atype = getString(cursor, MessageDao.COLUMN_NAME_ATYPE);
                m.setMessagetype(getString(cursor, MessageDao.COLUMN_NAME_MESSAGE_TYPE));
                m.fileid = getInt(cursor, MessageDao.COLUMN_NAME_FILEID);
                m.filename = getString(cursor, MessageDao.COLUMN_NAME_FILENAME);
                m.fileext = getString(cursor, MessageDao.COLUMN_NAME_FILEEXT);
                m.filesizecn = getString(cursor, MessageDao.COLUMN_NAME_FILESIZECN);
                m.filepath = getString(cursor, MessageDao.COLUMN_NAME_FILEPATH);
                m.thumbpath = getString(cursor, MessageDao.COLUMN_NAME_THUMBPATH);
                m.localPath = getString(cursor, MessageDao.COLUMN_NAME_LOCALPATH);
                m.VoiceTime = cursor.getLong(cursor.getColumnIndexOrThrow(MessageDao.COLUMN_NAME_VOICETIME));
                m.download = getInt(cursor, MessageDao.COLUMN_NAME_DOWNLOAD_FLAG);
                m.isSend = getInt(cursor, MessageDao.COLUMN_NAME_ISSEND);
                m.state = getInt(cursor, MessageDao.COLUMN_NAME_STATE);
                list.add(m);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }
}
