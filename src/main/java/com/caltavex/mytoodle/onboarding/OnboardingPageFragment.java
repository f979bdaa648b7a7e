/*
 * Builds one onboarding page by inflating a layout picked from two static lists. Type 1 users get
 * pages one to three, while type 2 users get pages two and three, so type 2's position 0 shows
 * type 1's second page. newInstance stores the position and user type in the argument bundle, and
 * onCreateView reads them back, so the choice survives fragment re-creation.
 */
package com.caltavex.mytoodle.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltavex.mytoodle.R;

import java.util.ArrayList;

public class OnboardingPageFragment extends Fragment {
    private static ArrayList layoutsUserOne;
    private static ArrayList layoutsUserTwo;
    static {
        layoutsUserOne = new ArrayList();
        layoutsUserOne.add(0, R.layout.onboarding_page1);
        layoutsUserOne.add(1, R.layout.onboarding_page2);
        layoutsUserOne.add(2, R.layout.onboarding_page3);
        layoutsUserTwo = new ArrayList();
        layoutsUserTwo.add(0, R.layout.onboarding_page2);
        layoutsUserTwo.add(1, R.layout.onboarding_page3);
    }

    public static Fragment newInstance(int page, int userType) {
        OnboardingPageFragment pageFragment = new OnboardingPageFragment();
        Bundle args = new Bundle();
        args.putInt("currentPage", page);
        args.putInt("whichUser", userType);
        pageFragment.setArguments(args);
        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int pageNumber = getArguments().getInt("currentPage");
        int whichUser = getArguments().getInt("whichUser");
        ViewGroup rootView = null;
        // A user type other than 1 or 2 matches no case and returns a null view. A position past
        // the list's end makes get throw IndexOutOfBoundsException.
        switch (whichUser) {
            case 1:
                rootView = (ViewGroup) inflater.inflate(
                        (Integer) layoutsUserOne.get(pageNumber), container, false);
                break;
            case 2:
                rootView = (ViewGroup) inflater.inflate(
                        (Integer) layoutsUserTwo.get(pageNumber), container, false);
                break;
        }


        return rootView;
    }


}
