package melbetix.jxxhy.zhxy.util;

/**
 * Screen on/off listener of HomeActivity, which stops it when it is destroyed. Nothing in the app
 * starts one, so there is nothing to stop.
 */
public class ScreenListener {

    public void unregisterListener() {
    }
}
