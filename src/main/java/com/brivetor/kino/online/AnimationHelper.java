/*
 * Builds 300 ms slide animations whose offsets are fractions of the parent's size: 1 or -1 puts
 * the view one full parent width or height off-screen, and 0 is its normal place. The four
 * factories pair these offsets to slide in from, or out to, the top and the right.
 */
package com.brivetor.kino.online;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * анимации появления и скрытия панелей
 */
public class AnimationHelper {

    private static Animation translate(float fromX, float toX, float fromY, float toY) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, fromY, Animation.RELATIVE_TO_PARENT, toY);
        animation.setDuration(300);
        return animation;
    }

    public static Animation inFromTopAnimation() {
        return translate(0, 0, -1, 0);
    }

    public static Animation outToTopAnimation() {
        return translate(0, 0, 0, -1);
    }

    public static Animation inFromRightAnimation() {
        return translate(1, 0, 0, 0);
    }

    public static Animation outToRightAnimation() {
        return translate(0, 1, 0, 0);
    }
}
