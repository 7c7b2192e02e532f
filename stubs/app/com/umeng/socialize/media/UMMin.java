/*
 * Stand-in for the Umeng share SDK's WeChat mini-program share (no registry serves the share SDK;
 * see ShareAction): a web address for old clients plus the mini program's page path and id.
 */
package com.umeng.socialize.media;

public class UMMin extends BaseMediaObject {

    private String path;
    private String userName;

    public UMMin(String url) {
        super(url);
    }

    /** The mini program's page path. */
    public void setPath(String path) {
        this.path = path;
    }

    /** The mini program's original id. */
    public void setUserName(String userName) {
        this.userName = userName;
    }
}
