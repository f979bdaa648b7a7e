/*
 * Feeds the onboarding pager a new page fragment for each position: three pages for user type 1
 * and two for any other type, fixed at construction.
 */
package com.caltavex.mytoodle.onboarding;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class OnboardingPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    private int pageCount;
    private int userType;

    public OnboardingPagerAdapter (Context context, FragmentManager fm, int userType) {
        super(fm);
        this.userType = userType;
        this.context = context;
        this.pageCount = 2;
        if (userType == 1) {
            this.pageCount = 3;
        }
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        // The position passes straight through as the index into the fragment's layout list.
        return OnboardingPageFragment.newInstance(position, this.userType);
    }
}
