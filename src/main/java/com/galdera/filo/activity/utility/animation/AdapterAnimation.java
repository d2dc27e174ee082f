package com.galdera.filo.activity.utility.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.View;

/**
 * Plays a Techniques animation on a view: with(technique).duration(ms).withListener(l).playOn(view)
 * starts it and returns a YoYoString that tells whether it still runs and can stop it.
 */
public class AdapterAnimation {

  public static AnimationComposer with(Techniques technique) {
    return new AnimationComposer(technique);
  }

  public static class AnimationComposer {
    private final Techniques technique;
    private long duration;
    private Animator.AnimatorListener listener;

    private AnimationComposer(Techniques technique) {
      this.technique = technique;
    }

    /**
     * Length in milliseconds; for an endless animation, the length of one round.
     */
    public AnimationComposer duration(long duration) {
      this.duration = duration;
      return this;
    }

    public AnimationComposer withListener(Animator.AnimatorListener listener) {
      this.listener = listener;
      return this;
    }

    public YoYoString playOn(View target) {
      BaseViewAnimator animator = technique.getAnimator();
      animator.prepare(target);
      AnimatorSet set = animator.getAnimatorAgent();
      set.setDuration(duration);
      if (listener != null)
        set.addListener(listener);
      set.start();
      return new YoYoString(set, target);
    }
  }

  public static class YoYoString {
    private final AnimatorSet set;
    private final View target;

    private YoYoString(AnimatorSet set, View target) {
      this.set = set;
      this.target = target;
    }

    public boolean isRunning() {
      return set.isRunning();
    }

    /**
     * Cancels the animation where it is; with reset the view is also put back upright and opaque.
     */
    public void stop(boolean reset) {
      set.cancel();
      if (reset) {
        target.setRotation(0);
        target.setAlpha(1);
      }
    }
  }
}
