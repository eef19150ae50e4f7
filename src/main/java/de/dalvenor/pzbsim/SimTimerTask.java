/*
 * Runs on the Timer thread every 66 ms: while activity.active is set, it advances locomotive, then
 * train, copies pressure, stage and speed into the activity, scrolls the track at −0.15 × speed
 * and posts SimTicker to the UI thread.
 */
package de.dalvenor.pzbsim;

import java.util.TimerTask;

class SimTimerTask extends TimerTask {
	final SimActivity activity;

	SimTimerTask(SimActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		if (this.activity.active) {
			// Update speed and position

			this.activity.locomotive.update();
			this.activity.train.updateState();

			// Update some variables

			this.activity.pipePressure = this.activity.locomotive.pipePressure;
			this.activity.notch = this.activity.locomotive.stage;
			this.activity.speed = this.activity.locomotive.speed;
			this.activity.scene.trackModel.speed = (float) -(this.activity.speed * 0.15);
			this.activity.train.speed = this.activity.speed;

			// Update UI (on the main thread)

			this.activity.runOnUiThread(new SimTicker(this));
		}
	}
}
