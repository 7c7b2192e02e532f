/*
 * Serializable holder of uploaded-file metadata: name, extension, size as a number and as text,
 * path, thumbnail path, uploader, type, address and picture dimensions. It has only getters,
 * setters and a Gson toJson, with no checks or conversions. No serialVersionUID is declared, so
 * Java computes one from the class shape, and adding or removing a field changes it for any stored
 * serialised copies.
 */
package melbetix.jxxhy.zhxy.entity;

import com.google.gson.Gson;

import java.io.Serializable;

public class FileEntity implements Serializable {

    private String filename;
    private String fileext;
    /**
     * Numeric size, kept apart from filesizecn; this class never derives one from the other, so
     * callers must keep the two in step.
     */
    private int filesize;
    private String filesizecn;
    private String filepath;
    private int optid;
    private String optname;
    private int valid;
    private String web;
    private String adddt;
    private int id;
    private String filetype;
    private String ip;
    /**
     * Returned exactly as stored, with none of the server-URL prefixing that
     * ChatMessage.getThumbpath applies.
     */
    private String thumbpath;
    /**
     * Width and height are plain ints, set and returned as given, with no range checks.
     */
    private int picw;
    private int pich;

    public void setAdddt(String adddt) {
        this.adddt = adddt;
    }

    public String getAdddt() {
        return adddt;
    }

    public void setValid(int valid) {
        this.valid = valid;
    }

    public int getValid() {
        return valid;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public String getWeb() {
        return web;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    public void setFileext(String fileext) {
        this.fileext = fileext;
    }

    public String getFileext() {
        return fileext;
    }

    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

    public int getFilesize() {
        return filesize;
    }

    public void setFilesizecn(String filesizecn) {
        this.filesizecn = filesizecn;
    }

    public String getFilesizecn() {
        return filesizecn;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setOptid(int optid) {
        this.optid = optid;
    }

    public int getOptid() {
        return optid;
    }

    public void setOptname(String optname) {
        this.optname = optname;
    }

    public String getOptname() {
        return optname;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setThumbpath(String thumbpath) {
        this.thumbpath = thumbpath;
    }

    public String getThumbpath() {
        return thumbpath;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setPicw(int picw) {
        this.picw = picw;
    }

    public int getPicw() {
        return picw;
    }

    public void setPich(int pich) {
        this.pich = pich;
    }

    public int getPich() {
        return pich;
    }

    /**
     * Gson uses the private field names as JSON keys, so renaming a field changes the JSON
     * produced here and the keys expected when the same class is parsed.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

}
