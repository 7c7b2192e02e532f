/*
 * Stand-in for the Umeng share SDK's platform list (no registry serves the share SDK; see
 * ShareAction). Each platform names the app package that receives its shares.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ("qq", "com.tencent.mobileqq"),
    QZONE("qzone", "com.tencent.mobileqq"),
    WEIXIN("weixin", "com.tencent.mm"),
    WEIXIN_CIRCLE("weixin_circle", "com.tencent.mm");

    private final String name;
    private final String packageName;

    SHARE_MEDIA(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    /** The app that receives shares to this platform. */
    public String getPackageName() {
        return packageName;
    }
}
