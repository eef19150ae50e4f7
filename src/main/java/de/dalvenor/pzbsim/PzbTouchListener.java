package de.dalvenor.pzbsim;

import android.view.MotionEvent;
import android.view.View;

/**
 * Plays the PZB buzzer while one of the PZB buttons is held
 */
class PzbTouchListener implements View.OnTouchListener {
	final SimActivity activity;

	PzbTouchListener(SimActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Starts looping of PZB buzzer
			if (!this.activity.pzbLoop) {
				if (!SimActivity.pzbPlayer.isPlaying()) {
					SimActivity.pzbPlayer.start();
					SimActivity.pzbPlayer.setLooping(true);
				}

				this.activity.pzbLoop = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			// Stops looping of PZB buzzer
			v.performClick();
		case MotionEvent.ACTION_CANCEL:
			// A cancelled touch stops the buzzer too, without the click
			if (this.activity.pzbLoop) {
				if (SimActivity.pzbPlayer.isPlaying()) {
					SimActivity.pzbPlayer.pause();
				}
				this.activity.pzbLoop = false;
			}
			break;
		}
		return true;
	}
}
