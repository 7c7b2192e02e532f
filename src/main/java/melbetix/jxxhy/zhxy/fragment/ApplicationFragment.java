/*
 * Shows the "Application" web page: on the first initData call it finds the view with id
 * cordovaWebView in FrameView and passes it, with SERVER_URL joined to APP_URL, to initWebview.
 * The null check on cwv means later initData calls do not load the page again.
 */
package melbetix.jxxhy.zhxy.fragment;

import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.base.BaseWebviewFragment;
import melbetix.jxxhy.zhxy.util.Constant;

import org.apache.cordova.x5engine.X5WebView;

/**
 * 应用
 */
public class ApplicationFragment extends BaseWebviewFragment {

    X5WebView cwv;

    private String mPageName = "Application";

    @Override
    protected void initData() {
        super.initData();

        if (cwv == null) {
            cwv = (X5WebView) FrameView.findViewById(R.id.cordovaWebView);
            String url = Constant.SERVER_URL + Constant.APP_URL;
            initWebview(cwv, url);
        }

    }

    @Override
    public void initMyData() {
        super.initMyData();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public int initViews() {
        // This layout is shared with the other web page fragments, which all look up the same
        // cordovaWebView id in it.
        return R.layout.activity_index;
    }
}
