/*
 * Runs a swipeable onboarding walkthrough with indicator dots and a pull-down gesture that closes
 * the activity. The "whichUser" extra sets the page count: three pages for type 1 and two
 * otherwise. onCreate builds the pager, adapter and refresh layout first, then attaches the page
 * listener. Each page selection recolours the dots. Only on the last page does the selection
 * enable pull-to-refresh and fade the background. A pull shows the spinner for two seconds and
 * then finishes the activity. userType is the shared state that both dot setup and dot updates
 * branch on.
 */
package com.caltavex.mytoodle.onboarding;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.caltavex.mytoodle.R;

import java.util.ArrayList;

public class OnboardingActivity extends FragmentActivity implements SwipeRefreshLayout.OnRefreshListener
 {
     private ViewPager viewPager;
     private OnboardingPagerAdapter pagerAdapter;
     private RelativeLayout dotContainer;
     private LinearLayout mainLayout;
     private SwipeRefreshLayout swipeContainer;

     private ArrayList<View> dotViews;
     private final Handler refreshHandler = new Handler();

     /**
      * Posted by onRefresh after two seconds. It stops the spinner and detaches the listener
      * before finishing, so no further pull can start another refresh.
      */
     Runnable finishRefresh = new Runnable() {
         @Override
         public void run() {
             swipeContainer.setRefreshing(false);
             swipeContainer.setEnabled(false);
             swipeContainer.setOnRefreshListener(null);
             finish();
         }
     };

     private int userType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startingIntent = getIntent();
        // An absent extra falls back to user type 1, the three-page flow.
        int whichUser = startingIntent.getIntExtra("whichUser", 1);
        setContentView(R.layout.onboarding_main);
        setupPager(whichUser);
        setupPageListener();
    }

     private void setupPager(int whichUser) {
         // Instantiate a ViewPager and a PagerAdapter.
         viewPager = (ViewPager) findViewById(R.id.viewPager);
         viewPager.setPageTransformer(true,new OnboardingPageTransformer());
         dotContainer = (RelativeLayout) findViewById(R.id.dot_container);
         mainLayout = (LinearLayout)findViewById(R.id.main_layout);
         pagerAdapter = new OnboardingPagerAdapter(getApplicationContext(), getSupportFragmentManager(), whichUser);
         setupSwipeRefresh();
         viewPager.setAdapter(pagerAdapter);
         viewPager.setCurrentItem(0);
         // Must be set before setupDots, which reads userType to choose the dot views.
         userType = whichUser;
         setupDots();
     }

     private void setupSwipeRefresh() {
         swipeContainer = (SwipeRefreshLayout) findViewById(R.id.onboarding_swipe_container);
         // Pull-to-refresh stays off until showRefreshArea enables it on the last page.
         swipeContainer.setEnabled(false);
         swipeContainer.setOnRefreshListener(this);
         swipeContainer.setColorSchemeResources(android.R.color.holo_red_dark,
                 android.R.color.holo_orange_light,
                 android.R.color.holo_blue_bright,
                 android.R.color.holo_green_dark);
     }

     private void setupPageListener() {
         viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
             @Override
             public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

             }

             @Override
             public void onPageSelected(int i) {
                 updateDots(i);
             }

             @Override
             public void onPageScrollStateChanged(int i) {
             }
         });
     }

     private void setupDots() {
         dotViews = new ArrayList<View>();
         View dot;
         // Type 2 skips the first page, so its two positions map to dot2 and dot3 and dot1 is
         // hidden. An index in dotViews always equals a pager position.
         switch (userType) {
             case 1:
                 dotViews.add(0, findViewById(R.id.dot1));
                 dotViews.add(1, findViewById(R.id.dot2));
                 dotViews.add(2, findViewById(R.id.dot3));
                 break;
             case 2:
                 dotViews.add(0, findViewById(R.id.dot2));
                 dotViews.add(1, findViewById(R.id.dot3));
                 dot = findViewById(R.id.dot1);
                 dot.setVisibility(View.GONE);
                 break;
         }
         // The page listener is attached only after this runs, so position 0 is never reported
         // through it and is applied here directly.
         updateDots(0);
     }

     private void updateDots(int selected) {
         // Every dot is reset to nearblack first, so only the selected one ends up darkgray.
         for (View dotView : dotViews) {
             ((GradientDrawable)dotView.getBackground()).setColor(getResources().getColor(R.color.nearblack));
         }
         ((GradientDrawable)dotViews.get(selected).getBackground()).setColor(getResources().getColor(R.color.darkgray));

         // The last page index is 2 for type 1 and 1 for type 2. Only that index shows the refresh
         // area.
         switch (userType) {
             case 1:
                 if (selected == 2) {

                     showRefreshArea();
                 } else {
                     hideRefreshArea();
                 }
                 break;
             case 2:
                 if (selected == 1) {
                     showRefreshArea();
                 } else {
                     hideRefreshArea();
                 }
                 break;
         }
     }

     private void hideRefreshArea() {
         // The enabled flag records that showRefreshArea ran, so the background transition is
         // reversed only after it was started.
         if (swipeContainer.isEnabled()) {
             swipeContainer.setEnabled(false);
             dotContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
             dotContainer.setAlpha(1.0f);
             TransitionDrawable background = (TransitionDrawable) mainLayout.getBackground();
             background.reverseTransition(500);
         }
     }

     private void showRefreshArea() {
         swipeContainer.setEnabled(true);
         dotContainer.setBackgroundColor(getResources().getColor(R.color.nearwhite));
         dotContainer.setAlpha(0.8f);
         TransitionDrawable background = (TransitionDrawable) mainLayout.getBackground();
         // Fades mainLayout's background to its second layer over 1000 ms, and hideRefreshArea
         // reverses this in 500 ms. Both methods cast the background, so the layout must use a
         // TransitionDrawable.
         background.startTransition(1000);
     }

     /**
      * Takes the tapped View so it can serve as a layout click handler, and smooth-scrolls one
      * page forward.
      */
     public void nextPage(View view) {
         viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);

     }

    @Override
    public void onRefresh() {
        swipeContainer.setEnabled(false);
        swipeContainer.setRefreshing(true);
        refreshHandler.postDelayed(finishRefresh, 2000);
    }

     /**
      * Gives a zoom-out page animation: pages within one width of centre shrink to no less than
      * 85% and fade to no less than 50% alpha.
      */
     class OnboardingPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Each margin is half the space lost by scaling. At position 0.5, scaleFactor is
                // max(0.85, 0.5) = 0.85, so a 1000-px-wide page gets horzMargin 75. Alpha then
                // maps linearly: scale 0.85 gives 0.5, 0.925 gives 0.75 and 1.0 gives 1.0.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Left-hand pages shift right and right-hand pages shift left, pulling the
                // shrunken page toward the centre. The vertMargin/2 term reduces that shift.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

}
