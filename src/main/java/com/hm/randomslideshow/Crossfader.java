package com.hm.randomslideshow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ViewSwitcher;

/**
 * Switches between its two image views with a crossfade: showNext() fades the hidden view in
 * while the shown one fades out.
 */
public class Crossfader extends ViewSwitcher {
    private static final long FADE_MILLIS = 500;

    public Crossfader(Context context) {
        this(context, null);
    }

    public Crossfader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInAnimation(fade(0f, 1f));
        setOutAnimation(fade(1f, 0f));
    }

    private static Animation fade(float from, float to) {
        Animation animation = new AlphaAnimation(from, to);
        animation.setDuration(FADE_MILLIS);
        return animation;
    }
}
