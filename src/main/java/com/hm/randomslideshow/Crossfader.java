package com.hm.randomslideshow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ViewSwitcher;

/**
 * Switches between its two image views with a crossfade: showNext() fades the hidden view in
 * while the shown one fades out. The hidden view stays laid out (invisible, not gone), so that an
 * image can be loaded into it at its size before it is shown.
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

    /**
     * The view that showNext() brings in, found from getDisplayedChild() like the current one.
     */
    @Override
    public View getNextView() {
        return getChildAt(getDisplayedChild() == 0 ? 1 : 0);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        keepHiddenViewsLaidOut();
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        super.setDisplayedChild(whichChild);
        keepHiddenViewsLaidOut();
    }

    private void keepHiddenViewsLaidOut() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (i != getDisplayedChild() && child.getVisibility() == GONE) child.setVisibility(INVISIBLE);
        }
    }

    private static Animation fade(float from, float to) {
        Animation animation = new AlphaAnimation(from, to);
        animation.setDuration(FADE_MILLIS);
        return animation;
    }
}
