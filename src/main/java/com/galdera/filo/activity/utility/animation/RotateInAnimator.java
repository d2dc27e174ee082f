/*
 * Rotates a view from -200 degrees back to 0, as the single animation that the inherited animator
 * agent plays.
 */
package com.galdera.filo.activity.utility.animation;

import android.animation.ObjectAnimator;
import android.view.View;

public class RotateInAnimator extends BaseViewAnimator {
  @Override public void prepare(View target) {
    getAnimatorAgent().playTogether(
        ObjectAnimator.ofFloat(target, "rotation", -200, 0)
    );
  }
}
