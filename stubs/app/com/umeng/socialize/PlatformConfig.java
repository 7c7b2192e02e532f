/*
 * Stand-in for the Umeng share SDK's platform keys. A share SDK is an outside service that is not
 * rebuilt here and no registry serves it; this plain version keeps the keys it is given.
 */
package com.umeng.socialize;

public class PlatformConfig {

    public static String weixinAppId;
    public static String weixinAppSecret;
    public static String qqZoneAppId;
    public static String qqZoneAppKey;

    public static void setWeixin(String appId, String appSecret) {
        weixinAppId = appId;
        weixinAppSecret = appSecret;
    }

    public static void setQQZone(String appId, String appKey) {
        qqZoneAppId = appId;
        qqZoneAppKey = appKey;
    }
}
