package de.dalvenor.pzbsim;

import android.graphics.Bitmap;

public class ScrollLayer {

	// Bitmap Offset
	private float offset;

	// Bitmap Height
	private float height;
	// Scrolling speed
	public float scrollSpeed = -2;
	private Bitmap bitmap;

	public ScrollLayer(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Moves by scrollSpeed each call and wraps to 0 after a full bitmap width to the left; width
	 * 800 wraps at -800.
	 */
	public void scroll() {
		offset += scrollSpeed;
		// If offset is beyond this bitmap, reset
		if (offset <= -bitmap.getWidth()) {
			offset = 0;
		}
	}

	public float getHeight() {
		height = bitmap.getHeight();
		return height;
	}

	public float getOffset() {
		return offset;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

}
