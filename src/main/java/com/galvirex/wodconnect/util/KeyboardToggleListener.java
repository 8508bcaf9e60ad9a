/*
 * Reports whether the soft keyboard is shown by checking, on each global layout pass of a root
 * view, how much of the root's height lies below the visible window frame. The constructor
 * registers the listener at once, and it stays registered until dispose is called.
 */
package com.galvirex.wodconnect.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardToggleListener {

    private ToggleListener listener;
    private View rootView;
    private LayoutListener layoutListener;

    public KeyboardToggleListener(View rootView, ToggleListener listener) {
        this.rootView = rootView;
        this.listener = listener;
        layoutListener = new LayoutListener();

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void dispose() {
        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    }

    private class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);

            int screenHeight = rootView.getRootView().getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            int keypadHeight = screenHeight - r.bottom;

            // The keyboard counts as visible when the hidden strip is over 15% of the height: on a
            // 2000-pixel root, 400 hidden pixels reports true, while 100 pixels, such as a button
            // bar, reports false. The callback runs on every layout pass, so the same value can be
            // reported many times.
            if (keypadHeight > screenHeight * 0.15) {
                listener.onToggled(true);
            } else {
                listener.onToggled(false);
            }
        }
    }

    public interface ToggleListener {
        void onToggled(boolean visible);
    }
}
