package melbetix.jxxhy.zhxy.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import melbetix.jxxhy.zhxy.entity.EventBusType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the home tabs: inflates the layout from initViews() into FrameView, runs initData()
 * once the view is in the host activity, and receives EventBusType events in onResult().
 */
public abstract class BaseFragment extends Fragment {

    /** The host activity. */
    protected Activity context;
    /** The root view inflated from initViews(). */
    protected View FrameView;

    /** @return the layout id of the tab */
    public abstract int initViews();

    /** Called when the view exists and is attached to the host activity. */
    protected void initData() {
    }

    /** Requests the tab's data; the tabs that load any override it. */
    public void reqData() {
    }

    /** Events posted on the default EventBus, on the main thread. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResult(EventBusType type) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameView = inflater.inflate(initViews(), container, false);
        return FrameView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
