package com.galdera.filo.activity.utility.animation;

import android.animation.AnimatorSet;
import android.view.View;

/**
 * One view animation: prepare(target) puts its animators into the set that getAnimatorAgent()
 * returns; AdapterAnimation then times and starts that set.
 */
public abstract class BaseViewAnimator {

  private final AnimatorSet animatorSet = new AnimatorSet();

  public abstract void prepare(View target);

  public AnimatorSet getAnimatorAgent() {
    return animatorSet;
  }
}
