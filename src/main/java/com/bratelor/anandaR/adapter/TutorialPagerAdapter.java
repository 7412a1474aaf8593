/*
 * Supplies a view pager with tutorial pages: the constructor fills a list of drawable ids,
 * getCount reports its length, and getItem builds an image fragment for the drawable at a page
 * position.
 */
package com.bratelor.anandaR.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bratelor.anandaR.R;
import com.bratelor.anandaR.TutorialImageFragment;

public class TutorialPagerAdapter extends FragmentPagerAdapter {

    protected static Integer[] content;

    private int pageCount;

    public TutorialPagerAdapter(FragmentManager fm) {
        super(fm);
        content = new Integer[]{
                R.drawable.tutorial_swipe,
                R.drawable.tutorial_timer,
                R.drawable.tutorial_balance
        };
        pageCount = content.length;
    }

    @Override
    public Fragment getItem(int position) {
        // The modulo keeps the index inside the three-entry array; since the page count equals its
        // length, positions 0 to 2 map to themselves.
        return TutorialImageFragment.newInstance(content[position % content.length]);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

}
