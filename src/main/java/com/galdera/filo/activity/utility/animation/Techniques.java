package com.galdera.filo.activity.utility.animation;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The animations AdapterAnimation can play.
 */
public enum Techniques {
  RotateIn, Rotate, Swing;

  BaseViewAnimator getAnimator() {
    switch (this) {
      case RotateIn:
        return new RotateInAnimator();
      case Swing:
        return new SwingAnimator();
      default:
        // Rotate: whole turns at an even speed, forever; whoever starts it must stop it.
        return new BaseViewAnimator() {
          @Override public void prepare(View target) {
            ObjectAnimator turn = ObjectAnimator.ofFloat(target, "rotation", 0, 360);
            turn.setRepeatCount(ObjectAnimator.INFINITE);
            turn.setInterpolator(new LinearInterpolator());
            getAnimatorAgent().playTogether(turn);
          }
        };
    }
  }
}
