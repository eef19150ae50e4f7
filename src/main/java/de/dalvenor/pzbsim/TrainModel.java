/*
 * Tracks one train's distance and supervision state, advanced by calls to updateState. updateState
 * integrates distance while active, runs updateWarning while warning is set and runCheck while
 * braking is set, then compares speed with targetSpeed and vmax; any breach calls triggerAlarm,
 * which resets the state and sets emergency. setMode loads the per-mode constants and targetSpeed,
 * and callers set flags such as warning, braking, coasting and overspeed, then read targetSpeed,
 * timerPhase, resetPending, alarmActive and emergency.
 */
package de.dalvenor.pzbsim;

public class TrainModel {
    public float speed = 0;
    public boolean emergency = false;
    public int mode = 0;
    public boolean active = false;
    public boolean warning = false;
    public boolean braking = false;
    public boolean coasting = false;
    public boolean overspeed = false;
    public boolean timerPhase = false;
    public boolean resetPending = false;
    public boolean alarmActive = false;
    public boolean befehlActive = false;
    public boolean stopped = false;
    private int protectionTime;
    private int vmax;
    private int threshold;
    private int speedOffset;
    private float slope;
    private float decay;
    /**
     * Each timer grows 1/15 per call: timerB passes 4 after about 60 calls and timerC passes 15
     * after about 225.
     */
    private float timerA = 0;
    private float timerB = 0;
    private float timerC = 0;
    public float distance = 0;
    private float acceleration = 0;
    public int influenceStart = 0;
    private float travelled = 0;
    private float deceleration = 0;
    public boolean cleared = false;
    private boolean latched = false;
    public float targetSpeed = 165;
    public boolean pending = false;

    /**
     * Before cleared is set, triggerAlarm fires once timerB passes 4. After that, targetSpeed
     * falls linearly from vmax until timerA reaches protectionTime: mode 0 ends at 105 - 1.32 × 38
     * ≈ 54.8 km/h.
     */
    private void updateWarning() {
        if (!cleared) {
            advanceTimerB();
            if (timerB > 4) {
                triggerAlarm();
            }
        }

        if (cleared) {
            advanceTimerA();
            if (overspeed) {
                enterEmergency();
            } else {
                if (latched && !stopped) {
                    enterEmergency();
                } else {
                    if (!overspeed && !latched && !stopped) {
                        if (timerA < protectionTime) {
                            targetSpeed = (slope * timerA) + vmax;
                        }
                        // Staying below 10 km/h for over 15 timer units latches, and the next call
                        // enters emergency unless stopped; exactly 10 leaves timerC unchanged.
                        if (speed < 10f) {
                            advanceTimerC();
                            if (timerC > 15) {
                                latched = true;
                                timerC = 0;
                            }
                        } else if (speed > 10) {
                            timerC = 0;
                        }
                        if (distance < influenceStart + 700) {
                            timerPhase = true;
                        } else if (distance > influenceStart + 700) {
                            timerPhase = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Does not set emergency: it raises alarmActive and caps targetSpeed at 45, judging timerPhase
     * against a fixed 700 m, not influenceStart.
     */
    private void enterEmergency() {
        alarmActive = true;
        if (distance < 700) {
            timerPhase = true;
        } else if (distance > 700) {
            timerPhase = false;
        }
        targetSpeed = 45;
    }

    /**
     * Below 153 m targetSpeed falls from speedOffset by decay per metre, so mode 0 reaches 40 -
     * 0.1 × 153 ≈ 24.7; past 250 m the check ends and targetSpeed returns to vmax.
     */
    private void runCheck() {
        resetPending = true;
        integrateTravel();
        if (stopped) {
            triggerAlarm();
        }
        if (travelled < 153) {
            targetSpeed = (decay * travelled) + speedOffset;
        }
        if (speed < 10) {
            advanceTimerC();
            if (timerC > 15) {
                acknowledge();
                timerC = 0;
            }
        } else if (speed > 10) {
            timerC = 0;
        }
        if (travelled > 250) {
            alarmActive = false;
            resetPending = false;
            braking = false;
            targetSpeed = vmax;
        }
    }

    /**
     * reset leaves emergency untouched, so it stays set afterwards until another caller clears it.
     */
    private void triggerAlarm() {
        reset();
        emergency = true;
    }

    private void advanceTimerA() {
        timerA += (double) 1 / 15;
    }

    private void advanceTimerB() {
        timerB += (double) 1 / 15;
    }

    private void advanceTimerC() {
        timerC += (double) 1 / 15;
    }

    /**
     * speed in km/h over 3.6 gives m/s, times 0.1 per call, so 72 km/h adds 2.0 m; rounding to 0.1
     * m means speeds under about 1.8 km/h never move distance.
     */
    private void integrateDistance() {
        acceleration = speed / 3.6f;
        distance += (acceleration * 0.1f);
        distance = (float) (Math.round(distance * 10.0f) / 10.0);
    }

    /**
     * Reuses acceleration from integrateDistance, which updateState always calls first, so
     * travelled grows by the same step as distance.
     */
    private void integrateTravel() {
        deceleration = speed / 3.6f;
        travelled += acceleration * 0.1f;
        travelled = (float) (Math.round(travelled * 10.0f) / 10.0);
    }

    /**
     * The limit checks run even when inactive; befehlActive sets targetSpeed 40 after them, so
     * that limit is compared on the next call.
     */
    public void updateState() {
        if (active) {
            integrateDistance();
            if (warning) {
                updateWarning();
            }
            if (braking) {
                warning = false;
                runCheck();
            }
        }
        if (coasting) {
            triggerAlarm();
        }
        if (speed > targetSpeed) {
            triggerAlarm();
        }
        if (speed > vmax) {
            triggerAlarm();
        }
        if (befehlActive) {
            if (warning) {
                triggerAlarm();
            }
            targetSpeed = 40;
        }
    }

    /**
     * A mode outside 0 to 2 keeps the previous constants; vmax stays 0 until a valid mode is set,
     * and any positive speed then triggers the alarm.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (this.mode == 0) {
            protectionTime = 38;
            vmax = 105;
            threshold = 55;
            speedOffset = 40;
            slope = -1.32f;
            decay = -0.1f;
        } else if (this.mode == 1) {
            protectionTime = 29;
            vmax = 125;
            threshold = 70;
            speedOffset = 50;
            slope = -1.9f;
            decay = -0.1f;
        } else if (this.mode == 2) {
            protectionTime = 23;
            vmax = 165;
            threshold = 85;
            speedOffset = 65;
            slope = -3.48f;
            decay = -0.13f;
        }
        targetSpeed = vmax;
    }

    public void acknowledge() {
        resetPending = true;
        alarmActive = true;
        pending = true;
        targetSpeed = 25;
    }

    public float getTargetSpeed() {
        return (float) (Math.round(targetSpeed * 10.0f) / 10.0);
    }

    /**
     * Leaves emergency, speed, mode and the per-mode constants alone; targetSpeed returns to vmax.
     */
    public void reset() {
        influenceStart = 0;
        active = false;
        warning = false;
        braking = false;
        coasting = false;
        overspeed = false;
        timerPhase = false;
        resetPending = false;
        alarmActive = false;
        befehlActive = false;
        stopped = false;
        timerA = 0;
        timerB = 0;
        timerC = 0;
        distance = 0;
        acceleration = 0;
        travelled = 0;
        deceleration = 0;
        cleared = false;
        latched = false;
        targetSpeed = vmax;
        pending = false;
    }

}//end class
