/*
 * Pager adapter for onboarding: one OnboardFragment per entry of OnboardFragment.pageLayouts, each
 * given its index through the "page" argument. instantiateItem and destroyItem keep a
 * position-to-fragment map. getCachedFragment can then return the live fragment, since the
 * FragmentManager may reuse an existing fragment instead of calling getItem.
 */
package br.com.belvizo.babidiboo.adapters;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import br.com.belvizo.babidiboo.fragments.OnboardFragment;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Holds only fragments currently instantiated by the pager; getCachedFragment returns null for
     * any other position.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();

    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return OnboardFragment.pageLayouts.length;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = new OnboardFragment();
        Bundle args = new Bundle();
        args.putInt("page", position);
        f.setArguments(args);
        return f;
    }

    public Fragment getCachedFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before the superclass detaches the fragment, so the cache never returns a
        // destroyed page.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }
}
