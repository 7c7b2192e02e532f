/*
 * Supplies a ViewPager with a list of BaseWebviewFragment pages fixed at construction, along with
 * their tab titles. Position n shows lists.get(n) with the title mTitles[n]. The list and the
 * titles array are set only by the three-argument constructor.
 */
package melbetix.jxxhy.zhxy.effect;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import melbetix.jxxhy.zhxy.base.BaseWebviewFragment;

import java.util.List;

public class VFPageAdapter extends FragmentPagerAdapter {

    private List<BaseWebviewFragment> lists;
    private String[] mTitles;

    public VFPageAdapter(FragmentManager fm) {
        super(fm);
    }

    public VFPageAdapter(FragmentManager fm, List<BaseWebviewFragment> lists, String[] mTitles) {
        super(fm);
        this.lists = lists;
        this.mTitles = mTitles;
    }

    @Override
    public Fragment getItem(int position) {
        return lists.get(position);
    }

    @Override
    public int getCount() {
        // The page count comes only from the fragment list; the titles array plays no part in it.
        return lists.size();
    }

    //ViewPager与TabLayout绑定后，这里获取到PageTitle就是Tab的Text
    @Override
    public CharSequence getPageTitle(int position) {
        // An empty titles array gives a blank tab text for every page. Otherwise the array is
        // indexed directly, so it needs at least as many entries as there are fragments: with 3
        // fragments and 2 titles, page 2 throws ArrayIndexOutOfBoundsException.
        if (mTitles.length == 0){
            return "";
        }
        return mTitles[position];
    }
}
