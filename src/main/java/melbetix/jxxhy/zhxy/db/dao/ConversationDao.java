/*
 * Thin facade over the DBXManager singleton for the conversation-list table, one entry per chat.
 * Each method forwards its arguments to the DBXManager method of the same name and returns that
 * result unchanged, keeping no state of its own. A single conversation is addressed by the login
 * user id, the other party's id and the chat type together. The column-name constants hold the
 * table's column names for code that builds queries or maps rows.
 */
package melbetix.jxxhy.zhxy.db.dao;

import melbetix.jxxhy.zhxy.db.DBXManager;
import melbetix.jxxhy.zhxy.entity.Conversation;

import java.util.List;

public class ConversationDao {
    // 会话列表表
    public static final String TABLE_NAME = "vifu_conversation";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_TYPE = "type";// 聊天类型  单独聊天还是群聊
    public static final String COLUMN_NAME_CONT = "cont";
    public static final String COLUMN_NAME_FACE = "face";
    public static final String COLUMN_NAME_MESGID = "msg_id";// 最后一条信息的msg_id
    public static final String COLUMN_NAME_OPTDT = "optdt";
    public static final String COLUMN_NAME_RECEID = "receid";// 消息接收者id
    public static final String COLUMN_NAME_SENDID = "sendid";// 消息发送着id
    public static final String COLUMN_NAME_TITILE = "title";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_NAME_UID = "uid";
    public static final String COLUMN_NAME_GID = "gid";
    public static final String COLUMN_NAME_CUID = "cuid";//最后一次讨论的用户id
    public static final String COLUMN_NAME_DOWNLOAD_FLAG = "download";
    public static final String COLUMN_NAME_URL = "url";
    /**
     * Column that stores the unread count, which updateConversationUnReadNum changes and
     * getAllConversationUnreadNum sums up.
     */
    public static final String COLUMN_STOTAL = "stotal";// 未读消息数


    /**
     * 保存或更新某个会话
     */
    public int saveOrUpdateConversation(Conversation conversation) {
        // The int result is whatever DBXManager returns; its meaning is decided there, not here.
        return DBXManager.getInstance().saveOrUpdateConversation(conversation);
    }

    /**
     * 更新会话未读数
     */
    public void updateConversationUnReadNum(String loginUid, String other, String type) {
        // All three arguments are passed on unchanged; together they pick the one conversation
        // whose count changes.
        DBXManager.getInstance().updateConversationUnReadNum(loginUid, other, type);
    }

    /**
     * 获取所有会话未读消息数
     */
    public int getAllConversationUnreadNum() {
        // No arguments, so the total covers every stored conversation rather than one chat.
        return DBXManager.getInstance().getAllConversationUnreadNum();
    }

    /**
     * 删除会话列表中单个会话
     *
     * @param loginUid
     */
    public void deleteConversation(String loginUid, String other, String type) {
        // Deletion is keyed by loginUid together with other and type, not by a message id.
        DBXManager.getInstance().deleteConversation(loginUid, other, type);
    }

    /**
     * 获取所有会话
     */
    public List<Conversation> getAllConversation() {
        return DBXManager.getInstance().getAllConversation();
    }

    /**
     * The key is passed through unchanged, and how rows are matched against it is decided by
     * DBXManager.
     */
    public List<Conversation> getConversationByKey(String key) {
        return DBXManager.getInstance().getConversationByKey(key);
    }
}
