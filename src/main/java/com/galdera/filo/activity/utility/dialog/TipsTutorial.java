/*
 * Shows a paged tips tutorial in a white dialog anchored to the bottom of the screen, with one
 * radio button per page as an indicator and a title showing the page number. onCreateDialog sets
 * the static page count from the "isFilo" argument before the view is built, and the indicator
 * loop, pager adapter and page listener all read that count. Swipes, the next control and the skip
 * control update the shared lastPosition and clicked_next fields and log analytics events. Every
 * dismissal logs the last page, the count and the seconds shown, and ends the timed event started
 * with the view.
 */
package com.galdera.filo.activity.utility.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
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
import java.util.List;

public class TipsTutorial  extends DialogFragment {


    private TextView skip;
    TextView title;
    private RelativeLayout next;
/**
 * Index of the most recently selected page. It is compared with the new position to tell left
 * swipes from right, and read when logging a close.
 */
private int lastPosition;
    /**
     * Set by the next control so the page change it causes is not also logged as a swipe;
     * onPageSelected clears it.
     */
    private boolean clicked_next;

    /**
     * Static, so every instance shares it and each run of onCreateDialog overwrites it. The
     * adapter's getCount returns it.
     */
    private static int NUM_PAGES;

    private ViewPager viewPager;

    private ScreenSlidePagerAdapter mPagerAdapter;
    private TextView end_tutorial;
    private ImageView next_arrow;
    /**
     * Wall-clock time in milliseconds when the dialog was built. onDismiss subtracts it to get the
     * seconds shown.
     */
    private long onCreateTime;
    private AppMetrics metrics;


    public TipsTutorial() {
        super();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        onCreateTime = System.currentTimeMillis();


        RelativeLayout layout = new RelativeLayout(getActivity());

        // The visible display frame leaves out the system bars, so the sizes below are fractions
        // of the area the activity can use.
        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        float ydpi = displayMetrics.ydpi;
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(displayRectangle.height() * 0.85)));

        Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawableResource(R.color.white);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        // The window is 65 percent of the visible height. For example, a 2000-pixel frame gives a
        // 1300-pixel dialog, which gravity BOTTOM places against the lower edge.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,(int)(displayRectangle.height() * 0.65));

        Bundle bundle = getArguments();
        // A missing "isFilo" key counts as false, which gives seven pages.
        boolean isFilo = bundle.getBoolean("isFilo", false);

        // onViewCreated builds one indicator per page from this count, and the dialog is created
        // before the view, so the count is always set in time.
        if(!isFilo) {
            NUM_PAGES = 7;
        } else {
            NUM_PAGES = 6;
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.tips_template_tutorial, container);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


      title=(TextView)view.findViewById(R.id.tips_title);
      // Starts at page 1; onPageSelected later shows the position plus one.
      title.setText(getActivity().getString(R.string.tips_title,1));
        skip = (TextView)
              view.findViewById(R.id.skip_tutorial);

       next=(RelativeLayout)
                view.findViewById(R.id.next_tutorial);
         // The arrow and the end label both sit inside the next control; changeNextInEnd shows one
         // and hides the other.
         next_arrow=(ImageView)next.findViewById(R.id.next_arrow1);
        end_tutorial=(TextView)next.findViewById(R.id.tutorial_end);




        viewPager = (ViewPager) view.findViewById(R.id.pager_tutorial);

        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());

        final RadioGroup radioGroup=(RadioGroup) view.findViewById(R.id.radiogroup);
        final List<RadioButton> listButton=new LinkedList<>();
        // Builds one indicator button per page, so the indices in listButton match pager
        // positions.
        for(int i=0;i<NUM_PAGES;i++){
            RadioButton radiobutton=new RadioButton(getActivity());
            radiobutton.setButtonDrawable(R.drawable.radiobuttoncustom_lightblue);
            radiobutton.setPadding(8,0,8,0);
            listButton.add(radiobutton);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(8,0,8,0);
            radioGroup.addView(radiobutton, params);
        };

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            boolean settling=false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Any scroll frame whose left page is the last one shows the end label in place of
                // the arrow.
                if(position ==(NUM_PAGES-1)){
                    changeNextInEnd(true);
                }  else{
                    changeNextInEnd(false);
                }

                // Closes when the user keeps dragging on the last page. Scrolling on the last page
                // with no settling leaves the flag false, so the dialog closes.
                if(lastPosition==position&&!settling&&position==(NUM_PAGES-1)){
                    Log.i("CLOSE",""+position);
                   changeActivity();
                     metrics.logSimpleEvent(getString(R.string.wiztutorialslideend));
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Clearing first leaves only the new page's button checked.
                radioGroup.clearCheck();
                radioGroup.check(listButton.get(position).getId());
                Log.i("radio_groud",""+position);

                // Swipe direction comes from comparing with the previous page. For example, going
                // from page 3 to 2 gives lastPosition 3 > 2 and a slide-left event with page "2";
                // an equal or higher position counts as right.
                if(!clicked_next){
                if(lastPosition > position){
                    HashMap<String,String> eventvalue = new HashMap<String, String>();
                    eventvalue.put("page",""+position);
                    metrics.logComplexEvent(getString(R.string.wiztutorialslideleft),eventvalue);
                }
                else {
                    HashMap<String,String> eventvalue = new HashMap<String, String>();
                    eventvalue.put("page",""+position);
                    metrics.logComplexEvent(getString(R.string.wiztutorialslideright),eventvalue);
                }}
                else {
                    // A change caused by the next control is not logged as a swipe, and the flag
                    // is used up by that one change.
                    clicked_next=false;
                }

                Log.i("TUTORIAL",position+" "+lastPosition);
                // Updated after the comparison, so it holds the previous page during the check and
                // the current page afterwards. The close check and the close events read it.
                lastPosition=position;
                try{
                Log.i("viewPager",""+viewPager.getChildCount());


                  // The title uses one-based numbering, so position 0 shows page 1.
                  title.setText(getActivity().getString(R.string.tips_title,(position+1)));
                }catch(Exception ex){Log.i("TIPS_ERROR_SCROLL",ex.toString());}

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.i("page_scrolled",""+state);
                // settling is true only while the pager settles after a fling. This stops the
                // close check from firing during a normal page change.
                if(state==ViewPager.SCROLL_STATE_SETTLING){
                 settling=true;
                }
                else { settling=false;}
            }
        });

        // The first indicator is checked directly so that page 0 is marked from the start.
        radioGroup.check(listButton.get(0).getId());
        viewPager.setAdapter(mPagerAdapter);



        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Skip closes at once. The close event records the page reached and the total
                // count, and onDismiss then logs its own event.
                changeActivity();

                HashMap<String,String> eventvalue = new HashMap<String, String>();
                eventvalue.put("page",""+lastPosition);
                eventvalue.put("count",""+NUM_PAGES);
                metrics.logComplexEvent(getString(R.string.tips_close),eventvalue);


            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raised before any page change, so onPageSelected skips swipe logging for that
                // change.
                clicked_next=true;
                // On the last page the next control closes the dialog and logs a close event.
                if (viewPager.getCurrentItem() == (NUM_PAGES - 1)) {

                    changeActivity();

                    HashMap<String,String> eventvalue = new HashMap<String, String>();
                    eventvalue.put("page",""+lastPosition);
                    eventvalue.put("count",""+NUM_PAGES);
                    metrics.logComplexEvent(getString(R.string.tips_close),eventvalue);
                }
                // Positions run from 0 to NUM_PAGES minus 1, so this test passes on every page and
                // the pager is asked to move one page ahead after the arrow is shown again.
                if (viewPager.getCurrentItem() != NUM_PAGES) {
                    int positionPager = viewPager.getCurrentItem();
                    changeNextInEnd(false);
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);

                }
                }
        });
        // metrics is first set here, after the listeners are attached, and they only read it once
        // the user interacts. The timed event started here is ended in onDismiss.
        metrics=AppMetrics.getInstance(getActivity());
        metrics.startTimedEvent(getString(R.string.tips_viewtime),"TipsTutorial");
    }


    /**
     * Called from the scroll listener and from the next control. Passing true shows the end label
     * in place of the arrow.
     */
    public void changeNextInEnd(boolean end) {
        if(end){
            next_arrow.setVisibility(View.INVISIBLE);
            end_tutorial.setVisibility(View.VISIBLE);
        }
        else {
            next_arrow.setVisibility(View.VISIBLE);
            end_tutorial.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Skip, the next control on the last page and the overscroll check all go through dismiss,
     * which leads to onDismiss where the summary event is logged.
     */
    private void changeActivity() {
      dismiss();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.i("DISMISS","TIPS");
        try {
            HashMap<String, String> eventvalue = new HashMap<String, String>();
            eventvalue.put("page", "" + lastPosition);
            eventvalue.put("count", "" + NUM_PAGES);
            // Elapsed time is truncated to whole seconds, so 12,750 ms gives 12.
            long millis = System.currentTimeMillis() - onCreateTime;
            long seconds = millis / 1000;
            eventvalue.put("time", "" + seconds);
            metrics.logComplexEvent(getString(R.string.tips_dismissed), eventvalue);
            metrics.endTimedEvent(getString(R.string.tips_viewtime));
        }catch(Exception ex){Log.i("Exception ",ex.getMessage());}
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    int lastpage = 0;

    /**
     * Creates each page fragment on demand. FragmentStatePagerAdapter may drop and recreate
     * fragments, so all page data is passed through arguments.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {


        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ScreenSlidePageTutorial slidePage= new ScreenSlidePageTutorial();
            Bundle bundle = new Bundle();
            // The page receives its layout id and index as arguments, so a recreated page shows
            // the same content.
            bundle.putInt("layout", customLayout(position));
            bundle.putInt("position", position);
            slidePage.setArguments(bundle);
            return slidePage;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        private int customLayout(int position) {

                // Positions 0 to 5 map to distinct layouts. Any other position, such as 6 when
                // there are seven pages, falls back to the first layout.
                switch (position) {
                    case 0:return R.layout.tips_1_filo;
                    case 1:return R.layout.tips_3;
                    case 2:return R.layout.tips_4;
                    case 3:return R.layout.tips_5;
                    case 4:return R.layout.tips_6;
                    case 5:return R.layout.tips_7;
                }
                return R.layout.tips_1_filo;

        }
    }


}
