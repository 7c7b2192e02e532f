/*
 * Thin facade over the DBXManager singleton for the message table. Every method forwards its
 * arguments to DBXManager and returns its result unchanged; getAllMessageList calls
 * getAllMessagesList, and the rest call methods of the same name. Messages are addressed in three
 * ways: by msgid to delete one, by messid to record a download or thumbnail path, and by login
 * user id, other party and type to page through or clear a whole chat. The column-name constants
 * hold the table's column names for code that builds queries or maps rows, and they line up with
 * the fields of ChatMessage.
 */
package melbetix.jxxhy.zhxy.db.dao;

import melbetix.jxxhy.zhxy.db.DBXManager;
import melbetix.jxxhy.zhxy.entity.ChatMessage;

import java.util.List;

public class MessageDao {

    // 消息表
    public static final String TABLE_NAME = "vifu_message";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_UID = "uid";
    public static final String COLUMN_NAME_CONT = "cont";
    public static final String COLUMN_NAME_FACE = "face";
    public static final String COLUMN_NAME_OPTDT = "optdt";//客户端的时间戳
    public static final String COLUMN_NAME_RECEID = "receid";
    public static final String COLUMN_NAME_RECEUID = "receuid";
    /**
     * Key used by the download and thumbnail updates below, which take a messid.
     */
    public static final String COLUMN_NAME_MESSID = "messid";
    /**
     * Key used by deleteMessageWithMsgId; it is a separate column from messid, so callers must
     * pass the right one of the two.
     */
    public static final String COLUMN_NAME_MSGID = "msgid";
    public static final String COLUMN_NAME_SEND_NAME = "sendname";
    public static final String COLUMN_NAME_SENDID = "sendid";
    public static final String COLUMN_NAME_ZT = "zt";
    public static final String COLUMN_NAME_TYPE = "type";
    public static final String COLUMN_NAME_FILESIZECN = "filesizecn";
    public static final String COLUMN_NAME_FILEEXT = "fileext";
    public static final String COLUMN_NAME_THUMBPATH = "thumbpath";
    public static final String COLUMN_NAME_FILENAME = "filename";
    public static final String COLUMN_NAME_FILEID = "fileid";
    public static final String COLUMN_NAME_FILEPATH = "filepath";
    public static final String COLUMN_NAME_MESSAGE_TYPE = "messagetype";
    public static final String COLUMN_NAME_LOCALPATH = "localpath";
    public static final String COLUMN_NAME_VOICETIME = "voicetime";
    public static final String COLUMN_NAME_ATYPE = "atype";
    public static final String COLUMN_NAME_DOWNLOAD_FLAG = "download";
    public static final String COLUMN_NAME_ISSEND = "issend";// 发送还是接收消息
    public static final String COLUMN_NAME_STATE = "state";
    public static final String COLUMN_NAME_NUID = "nuid";
    public static final String COLUMN_NAME_TITILE = "title";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_GNAME = "gname";
    public static final String COLUMN_NAME_GID = "gid";
    public static final String COLUMN_NAME_ADMIN_ID = "adminid";
    public static final String COLUMN_NAME_CUID = "cuid";


    /**
     * 保存单条消息
     *
     * @param msg
     */
    public Integer saveMessage(ChatMessage msg) {
        // The boxed Integer from DBXManager is returned as it comes back.
        return DBXManager.getInstance().saveMessage(msg);
    }

    /**
     * 保存列表数据消息
     *
     * @param msgList
     */
    public Integer saveListMessage(List<ChatMessage> msgList) {
        // The whole list goes to DBXManager in one call rather than one saveMessage call per item.
        return DBXManager.getInstance().saveListMessage(msgList);
    }

    /**
     * 查找所有的消息
     */
    public List<ChatMessage> getAllMessageList() {
        // The call goes to getAllMessagesList, whose name differs from this wrapper's name by an
        // extra "s".
        return DBXManager.getInstance().getAllMessagesList();
    }

    /**
     * @param loginUid 登陆人的ID
     * @param other    消息接受方ID
     * @param type     消息类型
     * @param offset   messages skipped, counted back from the newest
     */
    public List<ChatMessage> getMessageListWithToUser(String loginUid, String other, String type, int offset, int pageSize) {
        // offset and pageSize are passed straight through; offset counts messages, not pages.
        return DBXManager.getInstance().getMessageListWithToUser(loginUid, other, type, offset, pageSize);
    }

    /**
     * 删除某条信息
     *
     * @param msgId
     */
    public void deleteMessageWithMsgId(String msgId) {
        // Only this method removes a single message, and it is keyed by msgid, not messid.
        DBXManager.getInstance().deleteMessageWithMsgId(msgId);
    }

    /**
     * 删除当前聊天信息列表
     *
     * @param loginUid
     */
    public void deleteMessageWithUid(String loginUid, String other, String type) {
        // loginUid, other and type name the chat whose messages are removed.
        DBXManager.getInstance().deleteMessageWithUid(loginUid, other, type);
    }

    /**
     * 更新是否下载标示
     *
     * @param messId
     * @param localPath
     */
    public void updateMessageDownloadWithMessid(String messId, String localPath) {
        // The download flag is set to 1 and localPath is stored with it.
        DBXManager.getInstance().updateMessageDownloadWithMessid(messId, localPath);
    }

    /**
     * 更新视频和图片缩略图存储路径
     *
     * @param messId
     * @param thumbPath
     */
    public void updateMessageThumWithMessid(String messId, String thumbPath) {
        // Keyed by messid, like the download update; the path is passed through unchanged.
        DBXManager.getInstance().updateMessageThumWithMessid(messId, thumbPath);
    }
}
