/*
 * Shows the contact web page, built from SERVER_URL joined to CONTACT_URL. It is set up lazily in
 * initMyData rather than initData, so the page loads only when the base class first calls
 * initMyData.
 */
package melbetix.jxxhy.zhxy.fragment;

import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.base.BaseWebviewFragment;
import melbetix.jxxhy.zhxy.util.Constant;

import org.apache.cordova.x5engine.X5WebView;

/**
 * 通讯录
 */
public class ContactFragment extends BaseWebviewFragment {

    X5WebView cwv;

    private String mPageName = "Contact";

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    public void initMyData() {
        super.initMyData();

        // Once cwv is set, later initMyData calls do nothing here, so the page is not reloaded.
        if (cwv == null) {
            cwv = (X5WebView) FrameView.findViewById(R.id.cordovaWebView);
            String url = Constant.SERVER_URL + Constant.CONTACT_URL;
            initWebview(cwv, url);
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
