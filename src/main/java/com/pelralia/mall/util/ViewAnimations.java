/*
 * Plays short slide animations that move a view sideways to line up with another view's screen x
 * position, fading it in or out as it goes. Related views are updated when the motion ends. Each
 * method reads both screen positions first, then builds a 300 ms AnimationSet of translation and
 * alpha, starts it, and attaches a listener.
 */
package com.pelralia.mall.util;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class ViewAnimations {

    //平移淡入
    public static void slideFadeIn(@NonNull View v, @NonNull final View enabledView, @NonNull final View targetView, final View countView) {
        // Both views' screen coordinates are read before animating, and the x difference becomes
        // the translation. For example, v at x=100 and targetView at x=400 slides 300 px right.
        int location1[] = new int[2];
        v.getLocationOnScreen(location1);
        int location2[] = new int[2];
        targetView.getLocationOnScreen(location2);

        // Passing true makes the children share the set's interpolator, and setDuration on the set
        // applies 300 ms to every child.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(300);
        // Only x moves; the y offsets are zero, so any vertical difference between the views is
        // ignored.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, location2[0] - location1[0], 0, 0);
        translateAnimation.setDuration(300);
        animationSet.addAnimation(translateAnimation);

        RotateAnimation rotateAnimation = new RotateAnimation(0, -720f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);

        //渐变动画
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(300);
        animationSet.addAnimation(alphaAnimation);

        // No fillAfter is set, so when the animation ends v is drawn back at its own position.
        v.startAnimation(animationSet);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // targetView and countView become visible, and enabledView is re-enabled, only
                // after the slide finishes, so during the 300 ms they keep their earlier state.
                targetView.setVisibility(View.VISIBLE);
                countView.setVisibility(View.VISIBLE);
                enabledView.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    //平移淡出
    public static void slideFadeOut(@NonNull View v, @NonNull View targetView) {
        // Measures positions the same way as slideFadeIn, but the alpha runs from 1 to 0, so v
        // fades out while moving toward targetView.
        int fromArrays[] = new int[2];
        v.getLocationOnScreen(fromArrays);
        int toArrays[] = new int[2];
        targetView.getLocationOnScreen(toArrays);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(300);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, toArrays[0] - fromArrays[0], 0, 0);
        translateAnimation.setDuration(300);
        animationSet.addAnimation(translateAnimation);

        RotateAnimation rotateAnimation = new RotateAnimation(0, 720f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);

        //渐变动画
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(300);
        animationSet.addAnimation(alphaAnimation);

        v.startAnimation(animationSet);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // v is captured by the anonymous listener, which requires it to be effectively
                // final. The listener re-enables v itself once the fade ends.
                v.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

}
