/*
 * Stand-in for the Umeng share SDK's web page share (no registry serves the share SDK; see
 * ShareAction).
 */
package com.umeng.socialize.media;

public class UMWeb extends BaseMediaObject {

    public UMWeb(String url) {
        super(url);
    }
}
