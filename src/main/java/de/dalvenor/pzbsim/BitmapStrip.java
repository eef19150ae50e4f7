/*
 * Draws one of four equal-width frames, cut side by side from a sprite sheet, onto a Canvas at a
 * horizontal stage position and a height above a ground line.
 */
package de.dalvenor.pzbsim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapStrip {
    private Bitmap sheet;
    private Rect srcRect;
    private int frameWidth, frameHeight;
    public int frameOffset = -12;
    public float offsetY = 115;
    public int frame = 0;

    public BitmapStrip(Bitmap sheet) {
        this.sheet = sheet;
        // Integer division, so a sheet 402 pixels wide gives 100-pixel frames and its last 2
        // columns are never drawn.
        frameWidth = sheet.getWidth() / 4; // divided by number of frames
        frameHeight = sheet.getHeight(); // frame height equals image height
    }

    public void drawFrame(Canvas canvas, float stageX, float stageY, float groundY, int frame) {
        int frameOffsetX = (frameWidth * frame);
        srcRect = new Rect(frameOffsetX, 0, frameWidth + frameOffsetX, frameHeight);
        // stageY scales offsetY: stageY 1 puts the frame top 115 pixels above groundY, and the
        // frame keeps its pixel size.
        RectF destRect = new RectF(stageX, groundY - offsetY * stageY, frameWidth + stageX, groundY - offsetY * stageY + frameHeight);
        canvas.drawBitmap(sheet, srcRect, destRect, null);
    }

}
