/*
 * Record for one entry in the conversation list, which the conversation DAO saves and loads.
 * Almost every member is a plain accessor. The exceptions are getCont, which rewrites certain
 * characters and stores the result, and getFace, which adds the server URL on each call without
 * storing it. toJson serialises the raw fields by reflection.
 */
package melbetix.jxxhy.zhxy.entity;

import android.text.TextUtils;

import com.google.gson.Gson;

import melbetix.jxxhy.zhxy.util.Constant;

/**
 * 会话对应的实体类
 */
public class Conversation {
    public String type;//CHAT：聊天IDEM
    public String cont;
    public String face;
    public int gid;
    public String messid;
    public String msgid;
    public String optdt;
    public String receid;//接收用户的ID
    public String sendid;//发送用户的ID
    public String sendname;
    public String name;//会话的B端名称
    public int sendType;
    public int download;
    public int uid;
    public String agentype;
    public int state;//会话状态
    public int sendSucces;//发送是否成功
    public int stotal;//未读消息数
    public String title;//会话标题
    public String url;
    /**
     * Private flag with no JSON key other than its field name, isSocket; it is read through
     * isSocket() and set through setSocket().
     */
    private boolean isSocket;


    public boolean isSocket() {
        return isSocket;
    }

    public void setSocket(boolean socket) {
        isSocket = socket;
    }

    public String getAgentype() {
        return agentype;
    }

    public void setAgentype(String agentype) {
        this.agentype = agentype;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getSendSucces() {
        return sendSucces;
    }

    public void setSendSucces(int sendSucces) {
        this.sendSucces = sendSucces;
    }

    public String getCont() {
        if (!TextUtils.isEmpty(cont)) {
            // Applies the same character swaps as ChatMessage.getCont, for example "a.b" becomes
            // "a/b", and stores the result. Unlike that method, a null or empty value is returned
            // as it is rather than as "".
            cont = cont.replaceAll("!", "+").replaceAll("\\.", "/").replaceAll(":", "=");
        }
        return cont;
    }

    public void setCont(String cont) {
        this.cont = cont;
    }

    public String getFace() {
        // Only a non-empty value with no "http" anywhere in it is prefixed. There is no
        // leading-"/" test, so a local path such as "/x.png" is prefixed too. The field is left
        // unprefixed, so each call rebuilds the URL.
        if (!TextUtils.isEmpty(face) && face.indexOf("http") < 0) {
            return Constant.IMG_SERVER_URL + face;
        } else {
            return face;
        }
    }

    public void setFace(String face) {
        this.face = face;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSendType() {
        return sendType;
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }

    public int getDownload() {
        return download;
    }

    public void setDownload(int download) {
        this.download = download;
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

    public int getStotal() {
        return stotal;
    }

    public void setStotal(int stotal) {
        this.stotal = stotal;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Gson serialises the fields directly, so face appears without the URL prefix. cont is
     * rewritten only if getCont has already been called on this object.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

}
