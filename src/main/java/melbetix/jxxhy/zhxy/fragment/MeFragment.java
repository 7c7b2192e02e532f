/*
 * Shows the "Me" web page, built from SERVER_URL joined to MY_URL. The first initMyData call loads
 * it into cordovaWebView. Each later call runs the page's own reload hook instead of reloading the
 * URL, so the page keeps its state while refreshing its data.
 */
package melbetix.jxxhy.zhxy.fragment;

import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.base.BaseWebviewFragment;
import melbetix.jxxhy.zhxy.util.Constant;

import org.apache.cordova.x5engine.X5WebView;

/**
 * 我
 */
public class MeFragment extends BaseWebviewFragment {
    X5WebView cwv;

    private String mPageName = "Me";

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    public void initMyData() {
        super.initMyData();

        if (cwv == null) {
            cwv = (X5WebView) FrameView.findViewById(R.id.cordovaWebView);
            String url = Constant.SERVER_URL + Constant.MY_URL;
            initWebview(cwv, url);
        } else {
            // The && guard makes the script do nothing when the page defines no onReload function.
            cwv.loadUrl("javascript:window.onReload&&window.onReload()");
        }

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
        return R.layout.activity_index;
    }
}
