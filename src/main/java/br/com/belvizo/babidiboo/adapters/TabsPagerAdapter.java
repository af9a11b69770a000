/*
 * Pager adapter for the options tabs: television devices get only the main options page, others
 * also get the download and login pages.
 */
package br.com.belvizo.babidiboo.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import br.com.belvizo.babidiboo.ZUApplication;
import br.com.belvizo.babidiboo.fragments.LoginFragment;
import br.com.belvizo.babidiboo.fragments.OptionsDownloadFragment;
import br.com.belvizo.babidiboo.fragments.OptionsMainFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    public TabsPagerAdapter(FragmentManager fm) { super(fm); }

    @Override
    public int getCount() {
        // Reads the flag set in ZUApplication.onCreate; with a count of 1 only position 0 is
        // requested.
        if (ZUApplication.isTelevision) {
            return 1;
        } else {
            return 3;
        }
    }

    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 1:
                return new OptionsDownloadFragment();
            case 2:
                return new LoginFragment();
            // Position 0, and any position other than 1 or 2, gives the main options page.
            default:
                return new OptionsMainFragment();
        }
    }
}
