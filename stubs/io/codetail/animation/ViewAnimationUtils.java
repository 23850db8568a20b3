/*
 * Stand-in for the CircularReveal library (io.codetail.animation), which is not on Maven Central.
 * It hands on to the platform's android.view.ViewAnimationUtils.
 */
package io.codetail.animation;

import android.view.View;

public class ViewAnimationUtils {

    /** A circle around (centerX, centerY) in view's coordinates growing from startRadius to endRadius. */
    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return new SupportAnimator(android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius));
    }
}
