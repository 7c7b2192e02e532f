/*
 * Pages over a fragment list supplied by the caller: getItem returns the fragment at the position
 * and getCount the list's size, so positions run from 0 to size minus 1.
 */
package melbetix.jxxhy.zhxy.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages a fixed list of fragments (the chat screen's emotion and function panels).
 */
public class CommonFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Held by reference, not copied, so any change the caller makes to the list shows in getCount
     * and getItem.
     */
    private final ArrayList<Fragment> fragments;

    public CommonFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
