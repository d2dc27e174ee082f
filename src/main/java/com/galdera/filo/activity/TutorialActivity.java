/*
 * Shows a five-page swipeable tutorial with a row of radio buttons marking the current page, and
 * offers two buttons that leave it for the sign-up welcome screen or the email login screen.
 * onCreate builds the indicator buttons, checks the first one and attaches the adapter; a
 * page-change listener then moves the check as pages are selected. Each page is a
 * ScreenSlidePageTutorial fragment whose arguments carry a layout resource and the page index.
 * Time on the screen is measured through AppMetrics between onStart and onStop. Back runs the
 * default handling and then hands navigation to NavigationUtility.
 */
package com.galdera.filo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.FiloConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.login.ActivityLogin;
import com.galdera.filo.activity.login.SignupWelcome;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.utils.NavigationUtility;

import java.util.LinkedList;
import java.util.List;

public class TutorialActivity extends FragmentActivity {

    /**
     * The number of tutorial pages to show.
     */
    private static final int NUM_PAGES = 5;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next tutorial pages.
     */
    private ViewPager viewPager;
    private View mDecorView;
    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;

    private Button login;
    private ImageView next_arrow;
    private TextView skip;
    private TextView end_tutorial;

    private RelativeLayout next;
    private boolean clicked_next = false;
    private Button signin;

    private String calledBy;
    private int filosize;

    private AppMetrics metrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FiloConfiguration.checkFontAndZoomSettings(this);
        setContentView(R.layout.activity_tutorial);

        // Both extras are read once; a missing LIST_SIZE yields 0 and a missing PARENT_ACTIVITY
        // yields null.
        calledBy = getIntent().getStringExtra("PARENT_ACTIVITY");
        filosize = getIntent().getIntExtra("LIST_SIZE", 0);


        signin = (Button) findViewById(R.id.signin_button);
        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each entry button starts its screen and then finishes the tutorial, so Back from
                // that screen does not return here.
                Intent intent = new Intent(TutorialActivity.this, SignupWelcome.class);
                startActivity(intent);
                TutorialActivity.this.finish();
            }
        });


        login = (Button) findViewById(R.id.login_button);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TutorialActivity.this, ActivityLogin.class);
                startActivity(intent);
                TutorialActivity.this.finish();
            }
        });

        // Instantiate a ViewPager and a PagerAdapter.
        viewPager = (ViewPager) findViewById(R.id.pager_tutorial);
        // FragmentStatePagerAdapter can destroy off-screen page fragments and recreate them
        // through getItem, so each page must be fully described by its arguments bundle.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

        /** One radio button per page, checked for the current page **/
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        final List<RadioButton> listButton = new LinkedList<RadioButton>();
        for (int i = 0; i < NUM_PAGES; i++) {
            // These buttons get no explicit id; RadioGroup gives generated ids to children added
            // without one, and the check(getId()) calls below and in onPageSelected depend on
            // that.
            RadioButton radioButton = new RadioButton(this);
            radioButton.setButtonDrawable(R.drawable.radiobuttoncustom);
            // Padding here and the margins below are raw pixels, not density-independent units, so
            // the spacing looks tighter on denser screens.
            radioButton.setPadding(8, 0, 8, 0);
            listButton.add(radioButton);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(8, 0, 8, 0);
            radioGroup.addView(radioButton, params);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            boolean firstTime = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position runs from 0 to NUM_PAGES - 1, the same range as listButton's indexes,
                // so get(position) matches the page; for example, swiping to the third page checks
                // listButton.get(2).
                radioGroup.clearCheck();
                radioGroup.check((listButton.get(position)).getId());
                Log.i("radio_groud", "" + position);
                Log.i("TUTORIAL", position + " " + lastPosition);
                // Until this assignment lastPosition holds the previously selected page, which the
                // log line above prints next to the new one.
                lastPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.i("page_scrolled", "" + state);
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    // firstTime is set here but never read.
                    firstTime = true;
                } else {
                    firstTime = false;
                }
            }

        });

        // ViewPager does not report the initial page 0 through onPageSelected, so the first
        // indicator is checked by hand before the adapter is attached.
        radioGroup.check((listButton.get(0)).getId());
        viewPager.setAdapter(mPagerAdapter);

        // metrics has to be set here because onStart, which follows onCreate, uses it without a
        // null check.
        metrics = AppMetrics.getInstance(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Started at each start, so a return to the tutorial is timed again. Timed with the same
        // string key that onStop uses to end the event; the two keys must stay identical.
        metrics.startTimedEvent(getString(R.string.wiztutorialviewtime), "Tutorial");
    }

    int lastPosition = 0;

    private void changeActivity() {
        NavigationUtility navigationUtility = new NavigationUtility();
        navigationUtility.tutorialSkipOrEnd(this);
    }

    @Override
    public void onBackPressed() {
        // The default handling runs first, which finishes this activity because no fragment back
        // stack is used, and tutorialBack then receives it to navigate from.
        super.onBackPressed();
        NavigationUtility navigationUtility = new NavigationUtility();
        navigationUtility.tutorialBack(this);
    }

    /**
     * A simple pager adapter that represents 5 ScreenSlidePageTutorial objects, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is made on each call; position picks the layout through customLayout
            // and is also passed on under the key position.
            ScreenSlidePageTutorial screenSlidePageTutorial = new ScreenSlidePageTutorial();
            Bundle args = new Bundle();
            args.putInt("layout", customLayout(position));
            args.putInt("position", position);

            screenSlidePageTutorial.setArguments(args);
            return screenSlidePageTutorial;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        /**
         * Maps page indexes 0 to 4 onto tutorial_1 through tutorial_5; any other value, such as 5
         * or -1, falls back to tutorial_1, though getCount keeps positions below 5.
         */
        private int customLayout(int i) {
            switch (i) {
                case 0:
                    return R.layout.tutorial_1;
                case 1:
                    return R.layout.tutorial_2;
                case 2:
                    return R.layout.tutorial_3;
                case 3:
                    return R.layout.tutorial_4;
                case 4:
                    return R.layout.tutorial_5;
                default:
                    return R.layout.tutorial_1;
            }
        }
    }


    @Override
    public void onStop() {
        // Ends the timed event that onStart began, before the default stop handling runs.
        if (metrics != null)
            metrics.endTimedEvent(getString(R.string.wiztutorialviewtime));
        super.onStop();
    }


}
