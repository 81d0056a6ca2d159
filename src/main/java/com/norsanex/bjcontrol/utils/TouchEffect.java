package com.norsanex.bjcontrol.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a view to 70% opacity while it is pressed and restores it on release or cancel.
 */
public class TouchEffect implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        boolean touchEventConsumed = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setAlpha(0.7f);
            // No event is consumed, so the view's own touch handling still sees each of them and
            // its click fires on release.
            touchEventConsumed = false;
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            v.setAlpha(1.0f);
            touchEventConsumed = false;
        }

        return touchEventConsumed;
    }

}
