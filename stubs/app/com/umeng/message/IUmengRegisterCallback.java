/*
 * Stand-in for the Umeng push registration callback (see PushAgent: the published push SDK
 * contacts a public address at start-up and may not run here).
 */
package com.umeng.message;

public interface IUmengRegisterCallback {

    /** Registration succeeded; deviceToken identifies this install. */
    void onSuccess(String deviceToken);

    /** Registration failed with a code and a message. */
    void onFailure(String code, String message);
}
