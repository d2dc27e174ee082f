/*
 * Fades a view from fully opaque to transparent while rotating it from 0 to 200 degrees, with both
 * animations played together by the agent.
 */
package com.galdera.filo.activity.utility.animation;

import android.animation.ObjectAnimator;
import android.view.View;

public class RotateOutAnimator extends BaseViewAnimator {
  @Override public void prepare(View target) {
    getAnimatorAgent().playTogether(
        ObjectAnimator.ofFloat(target, "alpha", 1, 0),
        ObjectAnimator.ofFloat(target, "rotation", 0, 200)
    );
  }
}
