package melbetix.jxxhy.zhxy.effect;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The home screen's tab pager (R.id.viewpager in acty_home).
 */
public class VFViewPager extends ViewPager {

    public VFViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
