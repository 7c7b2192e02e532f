/*
 * Chat message record that holds both database columns and fields returned by the server; messages
 * read from the database, fetched from the server or received through the socket all share it.
 * Several getters normalise values lazily and write the result back into the field: getSendType
 * works out a code from messagetype, getFrom and getSendid fill in defaults, getCont rewrites
 * certain characters, and getThumbpath adds the server URL. getFilepath builds a URL without
 * storing it. The public fields can be read directly, which skips all of this. toJson serialises
 * the raw field values, and clone makes a shallow copy.
 */
package melbetix.jxxhy.zhxy.entity;

import android.text.TextUtils;

import com.google.gson.Gson;

import melbetix.jxxhy.zhxy.base.BaseApplication;
import melbetix.jxxhy.zhxy.util.Constant;

/**
 * 聊天消息实体类
 */
public class ChatMessage<T> extends BaseEnty implements Cloneable {
    public int id;
    public int uid;
    public int state;

    //文本消息、文件消息、语音
    public String cont;

    public String face;
    /**
     * Generic payload from the interface response; its type is whatever T the creator of the
     * message chose.
     */
    private T filers;//存储接口返回的内容，语音、文件等
    public String filepath;
    public int fileid;
    private String adminid;
    private String from;

    private String messagetype;
    public String localPath;//本地资源路径
    public int isSend;
    public int fromsocket; //表示本地消息 0 数据库查询， 1服务端获取， 2服务端接收
    public int isOpen;//语音是否已经下载
    public int download;//文件是否已下载
    public int sendType;
    public long smVoiceTime;

    public String messid;
    public String msgid;
    public String optdt;
    public String receid;
    public String receuid;
    public String sendid;
    public String sendname;
    public int gid;// 讨论组编号

    public String zt;// y--是文件，n--是文本，GH-客户端撤回放重新编辑，GHS撤回按钮
    private int stotal;
    public String type;
    public String filename;

    /*文件信息*/
    public String filesizecn;
    public String fileext;
    public String thumbpath;
    /*文件信息*/
    public String atype;

    public String gname;

    /*视频和语音 纪录*/
    public long VoiceTime;

    /**
     * A stored 0 means "not yet derived". It is mapped from messagetype and cached: "GXVoice"
     * gives 3, and an unknown or null type gives 1. After that, changing messagetype has no effect
     * unless setSendType(0) clears the cached value first.
     */
    public int getSendType() {
        if (sendType == 0) {
            if ("GXPic".equals(messagetype)) {
                sendType = 2;
            } else if ("GXVoice".equals(messagetype)) {
                sendType = 3;
            } else if ("GXVideo".equals(messagetype)) {
                sendType = 4;
            } else if ("GXFile".equals(messagetype)) {
                sendType = 5;
            } else {
                sendType = 1;
            }
        }
        return sendType;
    }

    public String getFrom() {
        // A null or empty value is replaced with the fixed default and stored, so later calls
        // return the same default.
        if (TextUtils.isEmpty(from)) {
            from = "rockxinhu";
        }
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getAdminid() {
        return adminid;
    }

    public void setAdminid(String adminid) {
        this.adminid = adminid;
    }

    public int getStotal() {
        return stotal;
    }

    public void setStotal(int stotal) {
        this.stotal = stotal;
    }

    public T getFilers() {
        return filers;
    }

    public void setFilers(T filers) {
        this.filers = filers;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getAtype() {
        return atype;
    }

    public void setAtype(String atype) {
        this.atype = atype;
    }

    public String getCont() {
        if (!TextUtils.isEmpty(cont)) {
            // Swaps each "!" for "+", each "." for "/" and each ":" for "=", then stores the
            // result. For example "ab.c:d!" becomes "ab/c=d+". No target character remains
            // afterwards, so calling it again changes nothing. The dot is escaped because
            // replaceAll takes a regex.
            return cont = cont.replaceAll("!", "+").replaceAll("\\.", "/").replaceAll(":", "=");
        }
        // A null or empty field gives "" and the field itself is left as it was.
        return "";
    }

    public void setCont(String cont) {
        this.cont = cont;
    }

    public String getFace() {
        return face;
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

    public String getMessid() {
        return messid;
    }

    public void setMessid(String messid) {
        this.messid = messid;
    }

    public String getMsgid() {
        return msgid;
    }

    public void setMsgid(String msgid) {
        this.msgid = msgid;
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
        // Only null becomes "0", and that value is stored; an empty string is returned as it is.
        if (sendid == null) {
            sendid = "0";
        }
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

    public String getThumbpath() {
        // Adds the server URL only when the path is non-empty, does not start with "/" and has no
        // "http" anywhere in it. For example "a/b.jpg" gets the prefix while "/sdcard/x.jpg" does
        // not. The result is written back, so each later call tests the prefixed value.
        if (!TextUtils.isEmpty(thumbpath) && thumbpath.indexOf("/") != 0 && thumbpath.indexOf("http") < 0) {
            thumbpath = Constant.IMG_SERVER_URL + thumbpath;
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

    public String getGname() {
        return gname;
    }

    public void setGname(String gname) {
        this.gname = gname;
    }

    public String getFilepath() {
        if (TextUtils.isEmpty(filepath)) {
            // An empty path with a positive fileid becomes a download URL built from the id, the
            // login uid and the current token. For example fileid 42 gives IMG_SERVER_URL +
            // "?a=down&id=42&adminid=…". With fileid 0 or less, the null or empty path is
            // returned.
            if (fileid > 0) {
                //生成请求后的URL地址
                return Constant.IMG_SERVER_URL + "?a=down&id=" + fileid + "&adminid=" + Constant.Login_Uid + "&token=" + BaseApplication.getToken();
            }
        } else {
            // A non-empty path with no "http" in it is prefixed with the server URL. Unlike
            // getThumbpath, nothing is stored, so the field keeps the relative path.
            if (filepath.indexOf("http") < 0) {
                return Constant.IMG_SERVER_URL + filepath;
            }
        }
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

    public long getVoiceTime() {
        return VoiceTime;
    }

    public void setVoiceTime(long voiceTime) {
        VoiceTime = voiceTime;
    }

    public long getSmVoiceTime() {
        return smVoiceTime;
    }

    public void setSmVoiceTime(long smVoiceTime) {
    }

    public String getMessagetype() {
        return messagetype;
    }

    public void setMessagetype(String messagetype) {
        this.messagetype = messagetype;
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }

    public int getFromsocket() {
        return fromsocket;
    }

    public void setFromsocket(int fromsocket) {
        this.fromsocket = fromsocket;
    }

    public int isOpen() {
        return isOpen;
    }

    public void setOpen(int open) {
        isOpen = open;
    }

    public int getDownload() {
        return download;
    }

    public void setDownload(int download) {
        this.download = download;
    }

    public int isSend() {
        return isSend;
    }

    public void setSend(int send) {
        isSend = send;
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the same filers object and
     * strings; Cloneable is what allows the call.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Gson reads the fields by reflection, so the JSON holds stored values rather than the
     * getters' normalised ones. For example, thumbpath appears unprefixed unless getThumbpath has
     * already run.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
