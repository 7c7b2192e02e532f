/*
 * Request is a mutable bean that holds the fields of one socket message. Callers fill it through
 * setters, and toJson turns it into wire text with Gson. Gson reads the declared fields by
 * reflection, not the getters, so each field name becomes a JSON key. Renaming or adding a field
 * therefore changes the message format. The callbacks above receive a Request back on timeout or
 * error.
 */
package melbetix.jxxhy.zhxy.socket;

import android.text.TextUtils;

import com.google.gson.Gson;

public class Request {

	private String type;
	private String sendid;
	private String receuid;
	private int respEvent;
	private String seqId;
	/**
	 * The default sender tag; getFrom puts it back whenever the field has been emptied.
	 */
	private String from= "rockxinhu";

	/**
	 * Not transient, so Gson writes this counter into the toJson output along with the message
	 * fields.
	 */
	private int reqCount;
	public int getReqCount() {
		return reqCount;
	}

	public void setReqCount(int reqCount) {
		this.reqCount = reqCount;
	}

	private String id;
	private String name;
	private String nuid;
	private String adminid;
	private String atype;
	private String sendname; // 发送者姓名
	private String cont; // 消息的内容
	private String receid;
	private String optdt; // 操作时间
	private String zt; // 消息的状态
	private String fileid;
	private String msgid;
	private String face; // 用户头像URL
	private String messid;
	private String filesizecn; // 文件的大小文字表示,如40 KB
	private String fileext; // 文件扩展名
	private String thumbpath; // 缩略图文件路径
	private String filename;
	private String filepath;
	private String localpath;
	/**
	 * These are primitives, so when unset they are serialized as 0 instead of being left out like
	 * null strings.
	 */
	private int gid;
	private int uid;
	/**
	 * The unit is not defined here; it is carried through to JSON unchanged.
	 */
	private long voiceTime;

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

	public String getReceuid() {
		return receuid;
	}

	public void setReceuid(String receuid) {
		this.receuid = receuid;
	}

	public int getRespEvent() {
		return respEvent;
	}

	public void setRespEvent(int respEvent) {
		this.respEvent = respEvent;
	}

	public String getSeqId() {
		return seqId;
	}

	public void setSeqId(String seqId) {
		this.seqId = seqId;
	}

	/**
	 * Resets the field to the default when it is null or empty, so callers of the getter never see
	 * an empty sender. toJson does not call this getter. After setFrom(""), toJson emits "from":""
	 * unless getFrom runs first.
	 */
	public String getFrom() {
		if(TextUtils.isEmpty(from)){
			from="rockxinhu";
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

	public String getAtype() {
		return atype;
	}

	public void setAtype(String atype) {
		this.atype = atype;
	}

	public String getSendname() {
		return sendname;
	}

	public void setSendname(String sendname) {
		this.sendname = sendname;
	}

	public String getCont() {
		return cont;
	}

	public void setCont(String cont) {
		this.cont = cont;
	}

	public String getReceid() {
		return receid;
	}

	public void setReceid(String receid) {
		this.receid = receid;
	}

	public String getOptdt() {
		return optdt;
	}

	public void setOptdt(String optdt) {
		this.optdt = optdt;
	}

	public String getZt() {
		return zt;
	}

	public void setZt(String zt) {
		this.zt = zt;
	}

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNuid() {
		return nuid;
	}

	public void setNuid(String nuid) {
		this.nuid = nuid;
	}

	public String getMessid() {
		return messid;
	}

	public void setMessid(String messid) {
		this.messid = messid;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public String getLocalpath() {
		return localpath;
	}

	public void setLocalpath(String localpath) {
		this.localpath = localpath;
	}

	public long getVoiceTime() {
		return voiceTime;
	}

	public void setVoiceTime(long voiceTime) {
		this.voiceTime = voiceTime;
	}

	/**
	 * A new default Gson is built on each call. With default settings, null String fields are
	 * omitted and primitives always appear. For example, a new Request with only type set yields
	 * type, from, and zero values for respEvent, reqCount, gid, uid and voiceTime.
	 */
	public String toJson() {
		return new Gson().toJson(this);
	}

}
