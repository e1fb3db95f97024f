/*
 * Feeds a pager and its tab indicator from two parallel inputs: position i shows fragments.get(i)
 * and draws icons[i]. The count comes from the fragment list alone, so icons needs at least that
 * many entries, or getIconResId throws ArrayIndexOutOfBoundsException.
 */
package adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

    private final List<Fragment> fragments;
    private final int[] icons;

    public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments, int[] icons) {
        super(fm);
        this.fragments = fragments;
        this.icons = icons;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getIconResId(int index) {
        return icons[index];
    }
}
