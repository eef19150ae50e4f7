/*
 * Draws one of four equal-width frames cut side by side from a single bitmap onto a canvas.
 */
package de.dalvenor.pzbsim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class FourFrameSprite {
    private Bitmap bitmap;
    private int frameHeight;
    private int frameWidth;
    public int index = 0;
    private Rect srcRect;
    public float yScale = 90.5f;
    public int xOffset = -12;

    public FourFrameSprite(Bitmap bitmap) {
        this.bitmap = bitmap;
        // A 400 pixel wide bitmap gives 100 pixel frames, so frame 2 reads columns 200 to 300.
        this.frameWidth = bitmap.getWidth() / 4;
        this.frameHeight = bitmap.getHeight();
    }

    public void drawFrame(Canvas canvas, float x, float y, float scale, int frameIndex) {
        int srcLeft = this.frameWidth * frameIndex;
        this.srcRect = new Rect(srcLeft, 0, srcLeft + this.frameWidth, this.frameHeight);
        // The destination keeps the frame's pixel size; scale only lifts the top edge, by 90.5
        // pixels above y at scale 1.
        canvas.drawBitmap(this.bitmap, this.srcRect, new RectF(x, y - (this.yScale * scale), ((float) this.frameWidth) + x, (y - (this.yScale * scale)) + ((float) this.frameHeight)), null);
    }
}
