/*
 * Switch that tints its thumb and track each time setChecked runs, including user taps, because
 * CompoundButton.toggle calls setChecked.
 */
package com.solneria;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchPlus extends Switch {
    public SwitchPlus(Context context) {
        super(context);
    }

    public SwitchPlus(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SwitchPlus(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    private void changeColor(boolean checked) {
        int thumbColor;
        int trackColor;
        // getThumbDrawable and getTrackDrawable need API 16, so older devices keep their default
        // look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (checked) {
                thumbColor = Color.argb(255, 255, 255, 255);
                trackColor = Color.argb(255, 0, 0, 0);
            } else {
                // A multiply filter scales each channel, so 200 darkens the thumb to about 78%
                // (200/255). White leaves the checked thumb unchanged. A black track is black in
                // both states.
                thumbColor = Color.argb(255, 200, 200, 200);
                trackColor = Color.argb(255, 0, 0, 0);
            }
            try {
                getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
                getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        changeColor(checked);
    }
}
