/*
 * Stand-in for the Umeng share SDK's WeChat mini-program share (no registry serves the share SDK;
 * see ShareAction): a web address for old clients plus the mini program's page path and id; the
 * stand-in hands on the web address only.
 */
package com.umeng.socialize.media;

public class UMMin extends BaseMediaObject {

    public UMMin(String url) {
        super(url);
    }

    /** The mini program's page path. */
    public void setPath(String path) {
    }

    /** The mini program's original id. */
    public void setUserName(String userName) {
    }
}
