/*
 * Draws a chosen frame from a bitmap split into frameCount equal columns, shifted up by a scaled
 * vertical offset.
 */
package de.dalvenor.pzbsim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class SpriteFrames {
    private Bitmap bitmap;
    private int frameHeight;
    private int frameWidth;
    private Rect srcRect;
    public int xOffset = -12;
    public float verticalScale = 62.5f;

    public SpriteFrames(Bitmap bitmap, int frameCount) {
        this.bitmap = bitmap;
        // Integer division drops leftover pixels; a frameCount of 0 throws ArithmeticException.
        this.frameWidth = bitmap.getWidth() / frameCount;
        this.frameHeight = bitmap.getHeight();
    }

    public void drawFrame(Canvas canvas, float x, float y, float scale, int frameIndex) {
        int srcLeft = this.frameWidth * frameIndex;
        this.srcRect = new Rect(srcLeft, 0, srcLeft + this.frameWidth, this.frameHeight);
        // Width and height stay those of one frame; at scale 2 the top edge sits 125 pixels above
        // y.
        canvas.drawBitmap(this.bitmap, this.srcRect, new RectF(x, y - (this.verticalScale * scale), ((float) this.frameWidth) + x, (y - (this.verticalScale * scale)) + ((float) this.frameHeight)), null);
    }
}
