/*
 * Shows a five-page, full-screen tutorial inside a dialog, with a row of radio buttons as page
 * dots, a skip link, and a next button that turns into an end label on the last page.
 * onViewCreated wires it all together. The pager adapter builds one page fragment per position
 * from a layout id. A page-change listener keeps the dots in step, swaps the next button's look,
 * logs swipe direction and closes the dialog when the user drags past the last page. The next
 * button and the listener share lastPosition and clicked_next, so a page change made by the button
 * is not logged as a swipe.
 */
package com.galdera.filo.activity.utility.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.R;
import com.galdera.filo.activity.ScreenSlidePageTutorial;
import com.galdera.filo.activity.utility.utils.Log;

import java.util.HashMap;
import java.util.LinkedList;

public class DialogTutorial extends DialogFragment {
    /**
     * Index of the page last reported by onPageSelected. It is used to tell swipe direction, to
     * detect an over-drag on the last page, and as the page sent with the skip event.
     */
    private  int lastPosition;
    /**
     * Set by the next button just before it changes page. The next onPageSelected clears it, so
     * that one selection is not logged as a left or right swipe.
     */
    private boolean clicked_next;
    /**
     * Assigned at the end of onViewCreated, after the listeners that use it are registered.
     */
    private AppMetrics metrics;
    private TextView skip;
    private RelativeLayout next;
    private ImageView next_arrow;
    private TextView end_tutorial;

    int lastpage=0;
    private ViewPager viewPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Page count shared by the adapter, the dot row and every last-page check (index NUM_PAGES-1,
     * that is 4).
     */
    private static final int NUM_PAGES = 5;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a bare dialog whose window fills the screen and shows the setup background. The
        // empty RelativeLayout only gives it an initial content view.
        RelativeLayout layout = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        Dialog  builder = new Dialog (getActivity());
        // Window features must be requested before setContentView, so this line has to come first.
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(layout);
        builder.setContentView(layout);
        builder.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.app_setup_background));
        // Set after the content so the window spans the full width and height instead of wrapping
        // its content.
        builder.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return builder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.template_tutorial, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        skip =(TextView) view.findViewById(R.id.skip_tutorial);
        next = (RelativeLayout) view.findViewById(R.id.next_tutorial);
        // The arrow and the end label both sit inside the next button, and changeNextInEnd shows
        // one of them at a time.
        next_arrow =(ImageView)next.findViewById(R.id.next_arrow1);
        end_tutorial=(TextView)next.findViewById(R.id.tutorial_end);
        viewPager =(ViewPager)view.findViewById(R.id.pager_tutorial);
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        final RadioGroup radioGroup=(RadioGroup)view.findViewById(R.id.radiogroup);

        // One dot per page. A dot's index in listButton equals its page position, which
        // onPageSelected relies on.
        final LinkedList<RadioButton> listButton=new LinkedList<RadioButton>();
        for(int i=0;i<NUM_PAGES;i++) {
            RadioButton radioButton=new RadioButton(getActivity());
            radioButton.setButtonDrawable(R.drawable.radiobuttoncustom);
            radioButton.setPadding(8,0,8,0);
            listButton.add(radioButton);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,RadioGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(8,0,8,0);
            // The buttons get no explicit id. RadioGroup gives each added child without one a
            // generated id, and check() is later called with that id.
            radioGroup.addView(radioButton, params);

        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // True only while the pager animates toward a page. It keeps the close check from
            // firing while the pager settles onto the last page.
            boolean settling=false;
            // Called when the scroll state changes:
            // SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
            @Override
            public void onPageScrollStateChanged(int state) {
                Log.i("page_scrolled",""+state);
                if (state==ViewPager.SCROLL_STATE_SETTLING){
                    settling = true;
                }
                else{
                    settling =false;
                }

            }

            // This method will be invoked when the current page is scrolled
            @Override
            public void onPageScrolled(int position,
                                       float positionOffset, int positionOffsetPixels) {

                // position is the leftmost page in view, so it equals 4 only once the last page
                // fills the screen or is dragged further. While swiping between pages 3 and 4 it
                // stays 3 and the arrow stays.
                if (position==NUM_PAGES-1) {
                    changeNextInEnd(true);
                }
                else{
                    changeNextInEnd(false);
                }
                // Dragging past the last page closes the tutorial, once: the drag goes on calling
                // here after the dialog is gone from the screen.
                if(DialogTutorial.this.lastPosition==position&&!settling&&position==NUM_PAGES-1&&isVisible()) {
                    Log.i("CLOSE",""+position);
                    changeActivity();
                    metrics.logSimpleEvent(getString(R.string.wiztutorialslideend));

                }

            }

            // This method will be invoked when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {
                radioGroup.clearCheck();
                // Checks the dot for the new page, for example page 2 checks the third button.
                radioGroup.check(listButton.get(position).getId());
                Log.i("radio_groud",position+"");
                // Direction comes from comparing with lastPosition before it is overwritten below.
                // Going from 3 to 2 logs slide-left with page 2. A move made by the next button
                // logs nothing here and only resets the flag.
                if(!clicked_next) {
                    if (DialogTutorial.this.lastPosition > position) {
                        HashMap<String, String> myParamsForAction = new HashMap<>();
                        myParamsForAction.put("page", "" + position);
                        metrics.logComplexEvent(getString(R.string.wiztutorialslideleft), myParamsForAction);
                    } else {
                        HashMap<String, String> myParamsForAction = new HashMap<>();
                        myParamsForAction.put("page", "" + position);
                        metrics.logComplexEvent(getString(R.string.wiztutorialslideright), myParamsForAction);
                    }
                }
                else
                    clicked_next =false;

                Log.i("TUTORIAL",position+" "+DialogTutorial.this.lastPosition);
                // Must run after the comparison above, since that needs the previous page.
                DialogTutorial.this.lastPosition=position;

            }


        });

        // Page 0 is where the pager starts, so its dot is checked by hand; onPageSelected handles
        // later changes.
        radioGroup.check(listButton.get(0).getId());
        viewPager.setAdapter(mPagerAdapter);

        // Closes from any page and logs the page the user left on, taken from lastPosition.
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogTutorial.this.changeActivity();
                HashMap<String,String>myParamsForAction=new HashMap<>();
                myParamsForAction.put("page",""+lastPosition);
                metrics.logComplexEvent(getString(R.string.wiztutorialskipwiz),myParamsForAction);
            }
        });

        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set before setCurrentItem so the onPageSelected that follows skips swipe
                // logging.
                DialogTutorial.this.clicked_next =true;
                // On the last page the button acts as the end control.
                if(viewPager.getCurrentItem()==NUM_PAGES-1){
                    changeActivity();
                    metrics.logSimpleEvent(getString(R.string.wiztutorialclickend));
                }
                // On any other page (the current item is at most NUM_PAGES-1, 4) it moves on.
                else if(viewPager.getCurrentItem()!=NUM_PAGES){
                    // Captured before the move, so the event records the page being left: pressing
                    // next on page 1 logs page 1 and moves to 2.
                    int myCurrentItem=viewPager.getCurrentItem();
                    changeNextInEnd(false);
                    viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
                    HashMap<String,String>myParamsForAction=new HashMap<>();
                    myParamsForAction.put("page",""+myCurrentItem);

                    metrics.logComplexEvent(getString(R.string.wiztutorialclicknext),myParamsForAction);

                }
            }
        });
        metrics=AppMetrics.getInstance(getActivity());
        metrics.startTimedEvent(getString(R.string.wiztutorialviewtime),"Tutorial");

    }

    /**
     * true shows the end label and hides the arrow, false does the reverse. INVISIBLE keeps each
     * view's space, so the button's layout does not shift.
     */
    public void changeNextInEnd(boolean visible ) {
        if(visible){
            next_arrow.setVisibility(View.INVISIBLE);
            end_tutorial.setVisibility(View.VISIBLE);
        }
        else{
            next_arrow.setVisibility(View.VISIBLE);
            end_tutorial.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only dismisses the dialog. The skip link, the end button and the over-drag all close through
     * here.
     */
    private void changeActivity() {
        dismiss();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Uses the child fragment manager, so page fragments belong to this dialog. Pages out of view
     * may be destroyed and rebuilt later through getItem.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call makes a new page fragment. The layout id and position go into its
            // arguments, which survive fragment re-creation.
            Fragment fragment = new ScreenSlidePageTutorial();
            Bundle bundle = new Bundle();
            bundle.putInt("layout", customLayout(position));
            bundle.putInt("position", position);
            fragment.setArguments(bundle);
            return fragment;
        }

        /**
         * Maps positions 0 to 4 onto tutorial_1 to tutorial_5. Any other value falls back to the
         * first layout.
         */
        private int customLayout(int position) {

            switch (position) {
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

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

}
