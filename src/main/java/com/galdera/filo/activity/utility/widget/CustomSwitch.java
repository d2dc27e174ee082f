/*
 * Builds a two-state toggle from an inflated layout: a circle slides sideways while an off
 * background and an on background crossfade. The constructor reads the CustomSwitch attributes,
 * applies backgrounds by drawable name, sets the label, and prepares two slide animators.
 * performClick animates and flips the boolean state, setState jumps straight to one side, and
 * isChecked reports the current state.
 */
package com.galdera.filo.activity.utility.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdera.filo.R;

public class CustomSwitch extends RelativeLayout {
    View background_oval_off;
    View background_oval_on;
    View toggleCircle;
    TextView textView;
    FrameLayout layout;
    int dimen;
    /**
     * The only source for isChecked; true means the circle sits at x = dimen / 2.
     */
    private boolean state = false;
    private SharedPreferences _sp;
    private String _prefName;
    private ObjectAnimator _oaLeft;
    private ObjectAnimator _oaRight;
    /**
     * True while a crossfade is running, so performClick can ignore taps until the outgoing
     * background has finished fading.
     */
    private Boolean _crossfadeRunning = false;



    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomSwitch);
        String offBackground = a.getString(R.styleable.CustomSwitch_offBackground);
        String onBackground = a.getString(R.styleable.CustomSwitch_onBackground);
        _prefName = a.getString(R.styleable.CustomSwitch_prefName);
        String text = a.getString(R.styleable.CustomSwitch_text);
        String textColor = a.getString(R.styleable.CustomSwitch_textColor);
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_switch, this, true);

        background_oval_off = findViewById(R.id.background_oval_off);
        background_oval_on = findViewById(R.id.background_oval_on);
        toggleCircle = findViewById(R.id.toggleCircle);
        textView = findViewById(R.id.text);
        layout = findViewById(R.id.layout);
        if (offBackground != null) {
            // The attribute holds a drawable name that is looked up at runtime; getIdentifier
            // returns 0 for a name that does not exist.
            int resId = getResources().getIdentifier(offBackground, "drawable", context.getPackageName());
            background_oval_off.setBackground(ContextCompat.getDrawable(context, resId));
        }
        if (onBackground != null) {
            int resId = getResources().getIdentifier(onBackground, "drawable", context.getPackageName());
            background_oval_on.setBackground(ContextCompat.getDrawable(context, resId));
        }
        textView.setText(text);

        if (textColor != null) {
            // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
            // for anything else.
            textView.setTextColor(Color.parseColor(textColor));
        }


        dimen = getResources().getDimensionPixelSize(R.dimen.settings_toggle_width);
        // Uses integer division: a 50 px toggle width gives an offset of 25, so the circle moves
        // between x 0 and 25 over 250 ms.
        _oaLeft = ObjectAnimator.ofFloat(toggleCircle, "x", new float[]{dimen / 2, 0f}).setDuration(250);
        _oaRight = ObjectAnimator.ofFloat(toggleCircle, "x", new float[]{0f, dimen / 2}).setDuration(250);

       _sp = context.getSharedPreferences("custom_switch", Context.MODE_PRIVATE);

    }

    /**
     * Moves the circle and crossfades at once (1 ms) with no slide animation.
     */
    public void setState(boolean isOn) {
        if (isOn) {
            toggleCircle.setX(dimen / 2);
            _crossfadeViews(background_oval_off, background_oval_on, 1);
            this.state = isOn;
        } else {
            toggleCircle.setX(0);
            _crossfadeViews(background_oval_on, background_oval_off, 1);
            this.state = isOn;
        }
    }

    public CustomSwitch(Context context) {
        this(context, null);
    }

    private void _crossfadeViews(final View from, final View to, int time) {
        _crossfadeRunning = true;
        // The incoming view starts transparent but visible so it can fade in.
        to.setAlpha(0f);
        to.setVisibility(View.VISIBLE);
        // The listener is cleared because ViewPropertyAnimator keeps it between animations;
        // otherwise this view could still carry the hide-on-end listener from when it was the
        // outgoing view and would hide itself again.
        to.animate().alpha(1f).setDuration(time).setListener(null);
        from.animate().alpha(0f).setDuration(time).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only this end callback clears the flag, so the length of the outgoing fade (110
                // or 400 ms) decides when taps are accepted again.
                from.setVisibility(View.GONE);
                _crossfadeRunning = false;
            }
        });
    }

    public void performClick(View view) {
        // Drops taps while the slide or the crossfade is still running, so state cannot drift away
        // from what is on screen.
        if (_oaLeft.isRunning() || _oaRight.isRunning() || _crossfadeRunning) {
            return;
        }
        // Animates towards the other side and flips the state, so the next tap goes back.
        if (isChecked()) {
            _oaLeft.start();
            // Turning off fades the backgrounds in 110 ms and turning on takes 400 ms, both
            // running alongside the 250 ms slide.
            _crossfadeViews(background_oval_on, background_oval_off, 110);
        } else {
            _oaRight.start();
            _crossfadeViews(background_oval_off, background_oval_on, 400);
        }
        state = !state;
    }

    public boolean isChecked() {
        return state;
    }


}
