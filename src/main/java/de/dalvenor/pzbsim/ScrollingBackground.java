/*
 * Tracks the horizontal scroll position of a background bitmap, moving it by speed on each call.
 */
package de.dalvenor.pzbsim;

import android.graphics.Bitmap;

public class ScrollingBackground {
    private Bitmap bitmap;
    private float offset;
    public float speed = -8.0f;

    public ScrollingBackground(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void scroll() {
        this.offset += this.speed;
        // With an 800 pixel bitmap the offset reaches -800 after 100 calls and wraps to 0.
        if (this.offset <= ((float) (-this.bitmap.getWidth()))) {
            this.offset = 0.0f;
        }
    }

    public float getOffset() {
        return this.offset;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }
}
