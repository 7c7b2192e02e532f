package melbetix.jxxhy.zhxy;

import melbetix.jxxhy.zhxy.util.Constant;

/**
 * The login screen: the campus login page, whose call of the plugin's saveStore(user, "1")
 * stores the user and opens Home.
 */
public class LoginActivity extends CommonWebView {

    @Override
    protected String getUrl() {
        return Constant.LOGIN_URL;
    }
}
