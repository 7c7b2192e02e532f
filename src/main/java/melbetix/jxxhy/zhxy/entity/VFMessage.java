/*
 * Carries one message: sender and receiver ids, text, file and group details, plus a payload of
 * caller-chosen type T. Most getters return the raw field, but several rewrite what they return:
 * file, thumbnail and face paths get the image server prefix, the text gets characters swapped
 * back, and empty from, adminid and msgid values get defaults. Some of these getters store the
 * rewritten value back into the field and some do not, which matters because toJson reads the
 * fields directly through Gson. Instances can be copied through the public clone.
 */
package melbetix.jxxhy.zhxy.entity;

import android.text.TextUtils;

import com.google.gson.Gson;

import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.util.Constant;

public class VFMessage<T> extends BaseEnty implements Cloneable {

    private String type; //消息类型
    private String name; //用户名
    private String atype; //子消息类型
    private String sendname; //发送人姓名
    private String receuid;
    private String cont;
    private String nuid;
    private String sendid; //发送人busid
    private String face;
    private String url;
    private String localPath;
    private String filepath;
    private String messid;
    private String thumbpath;
    private String receid; //接收人busid
    private String fileext;
    private String optdt;
    private String zt; //消息状态
    private String adminid;
    private String from;
    private String filesizecn;
    private String filename;
    private String messagetype;
    private String msgid;
    private int download;
    private int fileid;
    private int stotal; //动态数
    private int gid;  //新闻频道id，圈子id，
    private int uid;
    private String gname; //圈子名称
    private String title;
    private int id;

    private int sendType; //发送类型
    private boolean isOpen;

    private String pushtype;
    private boolean isSend; //是否发送完成，true为完成，false为未完或发送失败

    private String agentype;
    private int fromsocket;

    private long VoiceTime;
    /**
     * Payload of type T; this class only holds it and never reads or converts it.
     */
    private T filers;

    public boolean isSend() {
        return isSend;
    }

    public void setSend(boolean send) {
        isSend = send;
    }

    public int getDownload() {
        return download;
    }

    public void setDownload(int download) {
        this.download = download;
    }

    public String getPushtype() {
        return pushtype;
    }

    public void setPushtype(String pushtype) {
        this.pushtype = pushtype;
    }

    public String getMessagetype() {
        return messagetype;
    }

    public void setMessagetype(String messagetype) {
        this.messagetype = messagetype;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public String getAgentype() {
        return agentype;
    }

    public void setAgentype(String agentype) {
        this.agentype = agentype;
    }

    public int getFromsocket() {
        return fromsocket;
    }

    public void setFromsocket(int fromsocket) {
        this.fromsocket = fromsocket;
    }

    public long getVoiceTime() {
        return VoiceTime;
    }

    public void setVoiceTime(long voiceTime) {
        VoiceTime = voiceTime;
    }

    public T getFilers() {
        return filers;
    }

    public int getSendType() {
        return sendType;
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }

    public void setFilers(T filers) {
        this.filers = filers;
    }

    /**
     * Builds the file address in three cases. An empty path with fileid above 0 gives a download
     * URL from IMG_SERVER_URL, the id, Constant.Login_Uid and BaseApplication.getToken(); e.g.
     * fileid 42 yields IMG_SERVER_URL + "?a=down&id=42&adminid=" + uid + "&token=" + token. A path
     * containing "http" anywhere comes back unchanged, and any other non-empty path gets
     * IMG_SERVER_URL in front. The result is never stored.
     */
    public String getFilepath() {
        if (TextUtils.isEmpty(filepath)) {
            if (fileid > 0) return Constant.IMG_SERVER_URL + "?a=down&id=" + fileid + "&adminid=" + Constant.Login_Uid + "&token=" + BaseApplication.getToken();
        } else {
            return (filepath.indexOf("http") >= 0) ? filepath : Constant.IMG_SERVER_URL + filepath;
        }
        // Reached only when the path is empty and fileid is 0 or below, returning the stored null
        // or "".
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * An empty value is replaced by the fixed default and stored, so later calls and toJson carry
     * the default too.
     */
    public String getFrom() {
        if (TextUtils.isEmpty(this.from)) {
            from = "rockxinhu";
        }
        return this.from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Falls back to Constant.Login_Uid as it reads at the first call that finds this empty, and
     * stores it, so a later change of that value does not reach this message.
     */
    public String getAdminid() {
        if (TextUtils.isEmpty(adminid)) {
            adminid = Constant.Login_Uid;
        }
        return adminid;
    }

    public void setAdminid(String adminid) {
        this.adminid = adminid;
    }

    public String getAtype() {
        return atype;
    }

    public void setAtype(String atype) {
        this.atype = atype;
    }

    /**
     * Rewrites the stored text in place on every call, e.g. "a!b.c:" becomes "a+b/c="; because the
     * field is overwritten, toJson after a call carries the converted text, and any '.' in
     * ordinary text also turns into '/'.
     */
    public String getCont() {
        if (!TextUtils.isEmpty(cont)) {
            // 将 ! . : 还原为 + / =
            cont = cont.replaceAll("!", "+");
            // The dot is escaped because replaceAll takes a regex, where a bare '.' would match
            // every character.
            cont = cont.replaceAll("\\.", "/");
            cont = cont.replaceAll(":", "=");
        }
        return cont;
    }

    public void setCont(String cont) {
        this.cont = cont;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public int getFileid() {
        return fileid;
    }

    public void setFileid(int fileid) {
        this.fileid = fileid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessid() {
        return messid;
    }

    public void setMessid(String messid) {
        this.messid = messid;
    }

    /**
     * Only null becomes "0", and that value is stored; an empty string is returned unchanged,
     * unlike from and adminid, which treat empty as missing.
     */
    public String getMsgid() {

        if (this.msgid == null) this.msgid = "0";
        return msgid;
    }

    public void setMsgid(String msgid) {
        this.msgid = msgid;
    }

    public String getNuid() {
        return nuid;
    }

    public void setNuid(String nuid) {
        this.nuid = nuid;
    }

    public String getOptdt() {
        return optdt;
    }

    public void setOptdt(String optdt) {
        this.optdt = optdt;
    }

    public String getReceid() {
        return receid;
    }

    public void setReceid(String receid) {
        this.receid = receid;
    }

    public String getReceuid() {
        return receuid;
    }

    public void setReceuid(String receuid) {
        this.receuid = receuid;
    }

    public String getZt() {
        return zt;
    }

    public void setZt(String zt) {
        this.zt = zt;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSendid() {
        return sendid;
    }

    public void setSendid(String sendid) {
        this.sendid = sendid;
    }

    public String getSendname() {
        return sendname;
    }

    public void setSendname(String sendname) {
        this.sendname = sendname;
    }

    public String getFilesizecn() {
        return filesizecn;
    }

    public void setFilesizecn(String filesizecn) {
        this.filesizecn = filesizecn;
    }

    public String getFileext() {
        return fileext;
    }

    public void setFileext(String fileext) {
        this.fileext = fileext;
    }

    /**
     * Prefixes IMG_SERVER_URL unless the value starts with '/' or contains "http", and writes the
     * result back to the field, so toJson afterwards sees the prefixed form; null and empty values
     * are returned as they are.
     */
    public String getThumbpath() {
        if (!TextUtils.isEmpty(thumbpath)) {
            thumbpath = ((thumbpath.indexOf("/") == 0) || (thumbpath.indexOf("http") >= 0)) ? thumbpath : Constant.IMG_SERVER_URL + thumbpath;
        }
        return thumbpath;
    }

    public void setThumbpath(String thumbpath) {
        this.thumbpath = thumbpath;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getStotal() {
        return stotal;
    }

    public void setStotal(int stotal) {
        this.stotal = stotal;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGname() {
        return gname;
    }

    public void setGname(String gname) {
        this.gname = gname;
    }

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Same prefix rule as a non-empty getFilepath: a value containing "http" is kept, anything
     * else gets IMG_SERVER_URL in front, and nothing is stored back.
     */
    public String getFace() {
        if (!TextUtils.isEmpty(face)) {
            return (face.indexOf("http") >= 0) ? face : Constant.IMG_SERVER_URL + face;
        }
        return face;
    }

    /**
     * Made public so other classes can copy a message; the copy itself comes from super.clone().
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Gson reads the fields directly, so the prefixes added by getFilepath and getFace never
     * appear, while the defaults and rewrites that other getters store appear only if those
     * getters ran first.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
