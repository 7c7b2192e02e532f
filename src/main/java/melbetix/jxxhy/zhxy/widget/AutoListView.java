package melbetix.jxxhy.zhxy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import melbetix.jxxhy.zhxy.R;

/**
 * A ListView with pull to refresh: pulling down at the top by more than 60 dp shows the header
 * and calls OnRefreshListener.onRefresh(); the owner hides the header with hideHeaderView() when
 * the data is in. OnLoadListener is the load-more callback the screens implement.
 */
public class AutoListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadListener {
        void onLoad();
    }

    private final int pullDistance;
    private final TextView header;
    private OnRefreshListener onRefreshListener;
    /** Where a pull at the top began, or -1. */
    private float startY = -1;

    public AutoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
        // The header sits in a box, so the list row is 0 px high while the header is hidden.
        header = new TextView(context);
        header.setText(R.string.pull_refreshing);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, pullDistance / 4, 0, pullDistance / 4);
        header.setVisibility(GONE);
        LinearLayout box = new LinearLayout(context);
        box.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addHeaderView(box, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void hideHeaderView() {
        header.setVisibility(GONE);
    }

    /** The list has no load-more footer (no screen loads more at the end), so nothing to hide. */
    public void hideFooterView() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (startY < 0 && getFirstVisiblePosition() == 0) {
                    startY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (startY >= 0 && ev.getY() - startY > pullDistance
                        && onRefreshListener != null && header.getVisibility() != VISIBLE) {
                    header.setVisibility(VISIBLE);
                    onRefreshListener.onRefresh();
                }
                startY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                startY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }
}
