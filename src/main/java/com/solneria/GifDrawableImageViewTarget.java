/*
 * A Glide target that sets a fixed loop count on an animated GIF before putting any loaded
 * drawable into the ImageView.
 */
package com.solneria;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;

/**
 * Shows the loaded drawable; an animated GIF plays the given number of loops.
 */
public class GifDrawableImageViewTarget extends ImageViewTarget<Drawable> {

    private final int loopCount;

    public GifDrawableImageViewTarget(ImageView view, int loopCount) {
        super(view);
        this.loopCount = loopCount;
    }

    @Override
    protected void setResource(@Nullable Drawable resource) {
        // Other drawables are shown unchanged, and a null resource clears the view's image.
        if (resource instanceof GifDrawable) {
            ((GifDrawable) resource).setLoopCount(loopCount);
        }
        view.setImageDrawable(resource);
    }
}
