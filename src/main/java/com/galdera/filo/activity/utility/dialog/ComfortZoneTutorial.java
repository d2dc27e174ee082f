/*
 * Shows a full-screen, three-page Comfort Zone tutorial as a dialog and records in the settings
 * that the user has seen it. The dialog window gets its content from the cz_tutorial_template
 * layout, and a ViewPager inside it holds one child fragment per page. A page-change listener
 * locks swiping on the first page until its Understand button is pressed. From the second page on,
 * it shows a radio group as a page indicator and cross-fades two images on each page. enableScroll
 * and the listener share the pager's touch listener, so whichever ran last decides whether swipes
 * get through.
 */
package com.galdera.filo.activity.utility.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.galdera.filo.R;
import com.galdera.filo.activity.ScreenSlidePageTutorial;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.utils.SettingPreference;

import java.util.LinkedList;

public class ComfortZoneTutorial extends DialogFragment {

    /**
     * The number of pages (wizard steps) to show.
     */
    private static final int NUM_PAGES = 3;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    private ViewPager viewPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;

    int lastpage = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // This empty RelativeLayout is only the dialog's initial content view; the layout inflated
        // in onCreateView is what the user sees.
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // create dialog
        Dialog alertDialog = new Dialog(getActivity());
        // A window feature must be requested before setContentView, because Dialog rejects feature
        // requests once content has been added.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        alertDialog.setContentView(relativeLayout);

        alertDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.pixel_black));
        // MATCH_PARENT on both axes stretches the window to the whole screen, so the tutorial
        // covers the activity behind it.
        alertDialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);


        return alertDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cz_tutorial_template, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The tutorial is marked as seen as soon as its view exists, so it counts as seen even if
        // the user closes it at once.
        SettingPreference.getInstance().saveTutorialCZSeen(getActivity());


        ImageView close = (ImageView) view.findViewById(R.id.dialog_control_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("HO PREMUTO","CLOSE");
               getDialog().dismiss();
            }
        });




         viewPager = (ViewPager) view.findViewById(R.id.tutorial_view);
        // The child fragment manager is used because the page fragments live inside this dialog
        // fragment, not directly in the activity.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup);

        RadioButton radio;
        final LinkedList<RadioButton> listButton = new LinkedList<>();
        //Creo un button per ogni pagina dopo la prima
        for (int t = 1; t < NUM_PAGES; t++) {

            //Creazione del radio button
            radio = new RadioButton(getActivity());

            radio.setButtonDrawable(R.drawable.radiobuttoncustom_tutorialcz);

            radio.setPadding(8, 0, 8, 0);
            listButton.add(radio); //Li salvo nella LinkedList
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT);
            //Aggiunto al layout

            params.setMargins(8,0,8,0);
           radioGroup.addView(radio,params);

            // The group stays hidden until the user leaves page 0, when the page listener shows
            // it.
            radioGroup.setVisibility(View.INVISIBLE);


        }



        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // currentPosition holds the last page passed to onPageSelected and starts at 0.
            // Together with the scrolled position, it tells when the user is resting on the first
            // page.
            int currentPosition = 0;
            boolean firstTime = false;


            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.i("onpageScrolled", "" + position + " " + positionOffset + " " + positionOffset);

                // Going back from page 1 to page 0 sets currentPosition to 0 in onPageSelected.
                // The next scroll report on position 0 then locks swiping and hides the indicator
                // again. Any other combination unlocks swiping.
                if (position == 0 && currentPosition == 0) {


                    //BLOCCO LO SCROLL
                    enableScroll(false);

                    radioGroup.setVisibility(View.INVISIBLE);

                    // The Understand button belongs to page 0's layout, so it is found through the
                    // dialog's view tree. It is wired again on every matching scroll report.
                    Button understand = (Button) getDialog().findViewById(R.id.cz_button_tutorial_understand);
                    understand.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            enableScroll(true);

                            // Swiping is re-enabled first. setCurrentItem moves the pager from
                            // code and is not blocked by the touch lock in either case.
                            viewPager.setCurrentItem(1);             //Passa alla pagina 1

                        }
                    });

                } else {
                    //RIABILITARE LO SCROLL IN CASO FOSSE STATO BLOCCATO
                    enableScroll(true);

                    radioGroup.setVisibility(View.VISIBLE);

                }

            }


            @Override
            public void onPageSelected(int position) {
                Log.i("page_selected", position + "");
                this.currentPosition = position;

                if (position != 0) {
                    radioGroup.setVisibility(View.VISIBLE);
                    radioGroup.clearCheck();
                    // This maps the page to a button index: page 1 gives y = 0 and index 0, and
                    // page 2 gives y = 1 and index 1. Any page other than 1 selects index 1.
                    int y = position - 1;
                    int goodposition = 0;
                    if (y != 0) {
                        goodposition = 1;
                    } else {
                        goodposition = 0;
                    }
                    radioGroup.check(listButton.get(goodposition).getId());

                    Log.i("radio_group", "" + position);


                    final ImageView imageView_fadein = (ImageView) getDialog().findViewById(R.id.imageView_fadein);
                    final ImageView imageView_fadein2 = (ImageView) getDialog().findViewById(R.id.imageView_fadein2);
                    final ImageView imageView_fadeout = (ImageView) getDialog().findViewById(R.id.imageView_fadeout);
                    final ImageView imageView_fadeout2 = (ImageView) getDialog().findViewById(R.id.imageView_fadeout2);


                    // This animation fades alpha from 1 to 0. It waits 500 ms and then runs for
                    // 1500 ms, so it ends 2000 ms after startAnimation.
                    Animation fadein = new AlphaAnimation(1.0f, 0.0f);
                    fadein.setStartOffset(500);
                    fadein.setDuration(1500);
                    Animation fadeout = new AlphaAnimation(0.0f, 1.0f);
                    fadeout.setStartOffset(500);
                    fadeout.setDuration(1500);


                    // The image is set when the fade starts, and the view is hidden when it ends.
                    // Without fillAfter an AlphaAnimation restores the view's opacity afterwards,
                    // and hiding it keeps the faded image from reappearing.
                    fadein.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                            if (position == 1) {
                                imageView_fadein.setImageResource(R.drawable.setting_cz);

                            }
                            if (position == 2) {
                                imageView_fadein2.setImageResource(R.drawable.cz_enable);

                            }


                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (position == 1) {

                                imageView_fadein.setVisibility(View.INVISIBLE);


                            }
                            if (position == 2) {

                                imageView_fadein2.setVisibility(View.INVISIBLE);
                            }


                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // This mirrors the fade-out above for the image that fades in from alpha 0 to
                    // 1. Making it VISIBLE at the end keeps it shown after the animation is
                    // cleared.
                    fadeout.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            if (position == 1) {


                                imageView_fadeout.setImageResource(R.drawable.cz_enable);

                            }
                            if (position == 2) {
                                imageView_fadeout2.setImageResource(R.drawable.cz_temp_white);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            if (position == 1) {

                                imageView_fadeout.setImageResource(R.drawable.cz_enable);

                                imageView_fadeout.setVisibility(View.VISIBLE);

                            }
                            if (position == 2) {
                                imageView_fadeout2.setImageResource(R.drawable.cz_temp_white);
                                imageView_fadeout2.setVisibility(View.VISIBLE);
                            }


                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });


                    // Each of pages 1 and 2 has its own pair of image views. Both views on a page
                    // animate at the same time with the same timing, so one image is replaced by
                    // the other.
                    if (position == 1) {

                        imageView_fadein.startAnimation(fadein);
                        imageView_fadeout.startAnimation(fadeout);
                    }
                    if (position == 2) {
                        imageView_fadein2.startAnimation(fadein);
                        imageView_fadeout2.startAnimation(fadeout);

                    }


                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.i("page_scrolled_state_changed", "" + state);

            }
        });


        // The first indicator is checked before the adapter is attached, so page 1's button is
        // already selected when the group first appears.
        radioGroup.check(listButton.get(0).getId());
        viewPager.setAdapter(mPagerAdapter);

        // Swiping starts out locked, so the user has to leave page 0 with the Understand button.
        enableScroll(false);


    }


    /**
     * A touch listener that returns true consumes every touch on the pager, so drags never reach
     * it and swiping stops. Clearing the listener with null lets touches through again.
     */
    public void enableScroll(boolean scroll) {
        if(scroll){
            viewPager.setOnTouchListener(null);

        }else{
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A simple pager adapter that represents NUM_PAGES ScreenSlidePageTutorial objects, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new page fragment. The fragment gets its layout id and page index
            // as the arguments "layout" and "position".
            ScreenSlidePageTutorial page = new ScreenSlidePageTutorial();
            Bundle bundle = new Bundle();
            bundle.putInt("layout", customLayout(position));
            bundle.putInt("position", position);
            page.setArguments(bundle);
            return page;
        }

        /**
         * Pages 0, 1 and 2 map to the three tutorial layouts. Any other index falls back to the
         * first layout.
         */
        private int customLayout(int position) {
            switch (position) {
                case 0:
                    return R.layout.cz_tutorial1;

                case 1:
                    return R.layout.cz_tutorial2;

                case 2:
                    return R.layout.cz_tutorial3;


                default:
                    return R.layout.cz_tutorial1;
            }
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }


}
