/*
 * Navigation item that adds a counter badge to CompTextWithIcon, showing the count up to 9 and
 * "9+" above that. The badge is visible only while count is above zero, and that is re-checked on
 * activate and deactivate. Activating resets the count to zero and so hides the badge.
 */
package com.galvirex.wodconnect;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CompNotificationsIcon extends CompTextWithIcon {
    private int count;

    /**
     * Updates the text only, not the badge's visibility: 3 shows "3", 12 shows "9+", and zero or
     * negatives show as plain numbers.
     */
    public void setCount(int count){
        TextView comp = findViewById(R.id.counter);
        this.count = count;

        if (count <= 9) {
            comp.setText(Integer.toString(count));
        } else {
            comp.setText("9+");
        }
    }

    private void refreshCounterIcon(){
        if (count > 0) {
            findViewById(R.id.counter).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.counter).setVisibility(INVISIBLE);
        }
    }

    public CompNotificationsIcon(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public void activate() {
        super.activate();
        count = 0;
        refreshCounterIcon();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        refreshCounterIcon();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.comp_notifications_icon;
    }
}
