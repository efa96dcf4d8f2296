/*
 * Feeds a two-tab pager. Tab 0 is titled "ELEMENTS" and shows an ElementsFragment, and tab 1 is
 * titled "SCREENS" and shows a ScreensFragment. Each fragment receives a "state" integer in its
 * arguments.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TabPagerAdapter extends FragmentPagerAdapter {
    /**
     * Limits the pager to positions 0 and 1, the only positions that createFragment and tabTitles
     * handle.
     */
    final int PAGE_COUNT = 2;
    private String[] tabTitles = new String[]{"ELEMENTS", "SCREENS"};

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    /**
     * Position 0 gives a fragment with state 6 and position 1 one with state 7. Any other position
     * returns null.
     */
    public PowerModeFragment createFragment(int i) {
        Bundle bundle = new Bundle();
        PowerModeFragment fragment = null;
        switch (i) {
            case 0:
                fragment = new ElementsFragment();
                bundle.putInt("state", 6);
                fragment.setArguments(bundle);
                break;
            case 1:
                fragment = new ScreensFragment();
                bundle.putInt("state", 7);
                fragment.setArguments(bundle);
                break;
        }

        return fragment;
    }
}
