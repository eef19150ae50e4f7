/*
 * Draws one half of a bitmap that holds two frames stacked vertically, placed at its stored x and
 * a caller-given y.
 */
package de.dalvenor.pzbsim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

public class Sprite {
    private Bitmap bitmap;
    public int frame = 0;
    public int halfHeight;
    public float positionX;
    public int width;

    public Sprite(int x, Bitmap bmp, int imageIndex) {
        this.positionX = (float) x;
        this.width = bmp.getWidth();
        this.halfHeight = bmp.getHeight() / 2;
        this.bitmap = bmp;
        // Index 2 shares the lower frame with index 1; 0 selects the upper half, and other values
        // are used as given.
        if (imageIndex == 2) {
            this.frame = 1;
        } else {
            this.frame = imageIndex;
        }
        Log.d("Sprite", "Frame: " + this.frame);
    }

    public int getWidth() {
        return this.width;
    }

    public void draw(Canvas canvas, float yPosition) {
        // A 64 pixel tall bitmap gives halfHeight 32, so frame 1 reads rows 32 to 64 and draws
        // them unscaled.
        Rect sourceRect = new Rect(0, this.frame * this.halfHeight, this.width, (this.frame * this.halfHeight) + this.halfHeight);
        RectF destRect = new RectF(this.positionX, yPosition, this.positionX + this.width, ((float) this.halfHeight) + yPosition);
        canvas.drawBitmap(this.bitmap, sourceRect, destRect, null);
    }
}
