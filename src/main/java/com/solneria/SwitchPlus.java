package com.solneria;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * Switch that tints its thumb and track by checked state each time setChecked is called.
 */
public class SwitchPlus extends Switch {
    public SwitchPlus(Context context) {
        super(context);
    }

    public SwitchPlus(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SwitchPlus(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    /**
     * MULTIPLY scales each channel. The white thumb filter keeps the drawable's colours, while the
     * 200-gray filter darkens them, e.g. 255 becomes 200. The track turns black in both states.
     */
    private void changeColor(boolean z) {
        int i;
        int i2;
        if (Build.VERSION.SDK_INT >= 16) {
            if (z) {
                i = Color.argb(255, 255, 255, 255);
                i2 = Color.argb(255, 0, 0, 0);
            } else {
                i = Color.argb(255, 200, 200, 200);
                i2 = Color.argb(255, 0, 0, 0);
            }
            try {
                getThumbDrawable().setColorFilter(i, PorterDuff.Mode.MULTIPLY);
                getTrackDrawable().setColorFilter(i2, PorterDuff.Mode.MULTIPLY);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setChecked(boolean z) {
        super.setChecked(z);
        changeColor(z);
    }
}
