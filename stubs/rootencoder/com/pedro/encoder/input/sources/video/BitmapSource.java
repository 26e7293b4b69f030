/*
 * Replacement for RootEncoder's still-image video source: holds the bitmap that the replacement
 * RtmpStream sends as every video frame.
 */
package com.pedro.encoder.input.sources.video;

import android.graphics.Bitmap;

public final class BitmapSource {
    private final Bitmap image;

    public BitmapSource(Bitmap image) { this.image = image; }

    public Bitmap getImage() { return image; }
}
