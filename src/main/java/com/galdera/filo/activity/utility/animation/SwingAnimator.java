/*
 * Rocks a view back and forth in an endless swing that narrows each cycle, with the amplitude
 * scaled by a shared static factor.
 */
package com.galdera.filo.activity.utility.animation;

import android.animation.ObjectAnimator;
import android.view.View;

public class SwingAnimator extends BaseViewAnimator {

  /**
   * Shared by every instance and read when prepare runs, so a change affects only animators
   * prepared afterwards.
   */
  public static int delta = 3;

  @Override public void prepare(View target) {
		
		// With delta 3 the angles are 0, 30, -30, 18 and -18, then a fixed 3, -3 and 0 that do not
		// scale with delta; the animation loops, restarting from 0 each cycle.
		ObjectAnimator swing = ObjectAnimator.ofFloat(target, "rotation", 0, delta*10, delta*-10, delta*6, delta*-6, 3, -3, 0);										
		swing.setRepeatCount(ObjectAnimator.INFINITE);
		swing.setRepeatMode(ObjectAnimator.RESTART);
									
    getAnimatorAgent().playTogether(swing);
  
  }
}
