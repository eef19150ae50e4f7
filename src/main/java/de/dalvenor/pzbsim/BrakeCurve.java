package de.dalvenor.pzbsim;

/**
 * Per-call model of the brake-pipe pressure (bar) and the train speed (km/h) driven by update().
 * advance() runs first, so speed for this call follows the flags left by the previous call.
 */
public class BrakeCurve {
    SimulationSettings sampler = new SimulationSettings();
    public float pipePressure = 5.0f;
    public float speed;
    public float basePressure;
    float phaseTime = 0.0f;
    float tick = 0.0f;
    float startTick = 0.0f;
    float startSpeed = 0.0f;
    float reserved = 0.0f;
    float scale = 1.0f;
    float sign = -1;
    boolean locked = false;
    boolean releasing = false;
    boolean applying = false;
    boolean stepping = false;
    boolean holding = false;
    boolean ramping = false;
    boolean started = false;
    boolean reservedFlag = false;
    public int trainWeight = 0;
    public int brakePercentage = 0;
    public int traction = 0;
    private float coefficient = 0.0f;
    int stage = 0;
    int limit = 165;
    public boolean enabled = false;

    /**
     * Rounds to one decimal, e.g. 2.46 becomes 2.5. Exact checks such as pipePressure == 5.0f and
     * pipePressure == 0.0f depend on this rounding.
     */
    public float roundTenth(float var) {
        return (float) (Math.round(var * 10.0f) / 10.0);
    }

    public void update() {
        advance();
        sampler.applyPreset();
        // Double division, so trainWeight 0 gives Infinity or NaN instead of an exception. Example:
        // traction 2 and trainWeight 3 give 10.
        coefficient = (float) (((double) traction / trainWeight) * 15);
        if (stage > 1) {
            stepping = true;
        }
        if (stage == 0 && speed > 0 && !started) {
            ramping = true;
            started = true;
            startTick = tick;
            startSpeed = speed;
        }
        if (locked) {
            stepping = false;
            holding = false;
            releasing = false;
            ramping = false;
            dumpPressure();
            if (pipePressure < 0.3f) {
                pipePressure = 0.0f;
            }
            if (speed < 0.3f && pipePressure == 0.0f) {
                speed = 0.0f;
                locked = false;
                phaseTime = 0.0f;
            }
        }
        if (releasing) {
            stepping = false;
            startSpeed = speed;
            startTick = tick;
            release();
            if (pipePressure < basePressure - 0.2f) {
                releasing = false;
                phaseTime = 0.0f;
            }
        }
        if (applying && pipePressure < 5.1f) {
            if (pipePressure == 0.0f) {
                pipePressure = 0.1f;
                basePressure = 0.1f;
            }
            stepping = false;
            apply();
            if (pipePressure > basePressure + 0.15f && pipePressure > 3.5f) {
                startTick = tick;
                startSpeed = speed;
                phaseTime = 0.0f;
                applying = false;
            }
            if (pipePressure > 5.0f) {
                applying = false;
                startTick = tick;
                startSpeed = speed;
                ramping = true;
                pipePressure = 5.0f;
                phaseTime = 0.0f;
            }
        }
        // Speed above limit (165 unless changed) sets locked, which dumps pipe pressure and speed
        // on following calls.
        if (speed > limit) {
            locked = true;
        }
        // Pipe pressure between 3.5 and 5, with the train moving and not locked: holding takes over
        // and stage drops to 0.
        if (pipePressure < 5 && pipePressure > 3.5f && speed > 0.1f && !locked) {
            holding = true;
            ramping = false;
            stepping = false;
            stage = 0;
        } else {
            holding = false;
        }
        // Below 3.6 without applying, locked is set again every call. It clears only once pipe
        // pressure and speed have both reached 0.
        if (pipePressure < 3.6f && !applying) {
            locked = true;
        }
    }

    public void release() {
        // phaseTime == 0 marks the first call of a phase, and every phase end resets it to 0.
        if (phaseTime == 0) {
            applying = false;
            basePressure = pipePressure;
        }
        // phaseTime grows 0.1 per call, so the pipe pressure falls about 0.1 per call from
        // basePressure.
        pipePressure = (-1.0f * phaseTime) + basePressure;
        pipePressure = roundTenth(pipePressure);
        phaseTime += 0.1f;
    }

    public void apply() {
        holding = false;
        if (phaseTime == 0.0f) {
            releasing = false;
            if (pipePressure < 1.0f) {
                pipePressure = 0.1f;
            }
            basePressure = pipePressure;
        }
        // While enabled is false, apply keeps itself going by setting applying and clearing
        // locked.
        if (!enabled) {
            locked = false;
            applying = true;
        }
        pipePressure = (phaseTime * 1.0f) + basePressure;
        pipePressure = roundTenth(pipePressure);
        phaseTime += 0.1f;
    }

    public void decelerate() {
        if (pipePressure > 4.6) {
            // brakePercentage / 40 is integer division: 39 gives 0 and 80 gives 2. Pipe pressures
            // exactly at 4.6, 4.3, 4.1, 3.8 or at most 3.5 match no branch, so speed is only
            // rounded.
            speed = (-(brakePercentage / 40) * (tick - startTick)) + startSpeed;
        } else if (pipePressure > 4.3 && pipePressure < 4.6) {
            speed = (-((brakePercentage / 40) + 0.2f) * (tick - startTick)) + startSpeed;
        } else if (pipePressure > 4.1 && pipePressure < 4.3) {
            speed = (-((brakePercentage / 40) + 0.5f) * (tick - startTick)) + startSpeed;
        } else if (pipePressure > 3.8 && pipePressure < 4.1) {
            speed = (-((brakePercentage / 40) + 0.8f) * (tick - startTick)) + startSpeed;
        } else if (pipePressure > 3.5 && pipePressure < 3.8) {
            speed = (-((brakePercentage / 40) + 1.0f) * (tick - startTick)) + startSpeed;
        }
        speed = roundTenth(speed);
        tick += 0.1f;
    }

    public void dumpPressure() {
        if (phaseTime == 0) {
            stage = 0;
            holding = false;
            basePressure = pipePressure;
            startTick = tick;
            startSpeed = speed;
        }
        if (tick == 0) {
            startSpeed = speed;
        }
        // Pipe pressure falls 6 times faster than in release, about 0.6 per call.
        pipePressure = (-6 * phaseTime) + basePressure;
        pipePressure = roundTenth(pipePressure);
        if (speed > 0.3f) {
            speed = (-((brakePercentage / 40) + 1.0f) * (tick - startTick)) + startSpeed;
            speed = roundTenth(speed);
        }
        tick += 0.1f;
        phaseTime += 0.1f;
    }

    public void advance() {
        if (stepping) {
            if (stage == 1) {
                stepCurve();
            } else if (stage == 2) {
                stepCurve();
            } else if (stage == 3) {
                stepCurve();
            } else if (stage == 4) {
                stepCurve();
            } else if (stage == 5) {
                stepCurve();
            } else if (stage == 6) {
                stepCurve();
            } else if (stage == 7) {
                stepCurve();
            } else if (stage == 8) {
                stepCurve();
            } else if (stage == 9) {
                stepCurve();
            } else if (stage == 10) {
                stepCurve();
            }
        } else if (releasing) {
        }
        if (ramping) {
            // Speed falls 0.003 per call, since tick advances 0.1 per call.
            speed = -0.03f * (tick - startTick) + startSpeed;
            speed = roundTenth(speed);
            tick += 0.1f;
        }
        if (holding) {
            decelerate();
        }
        // Speed below 0.5 snaps to 0.
        if (speed < 0.5f) {
            speed = 0.0f;
        }
    }

    public void stepCurve() {
        if (stage == 1) {
            // The exponent rises with stage, from 0.6 to 0.97. Example at stage 1: coefficient 10
            // with 4 elapsed gives 10 * 4^0.6 ≈ 23.0 above startSpeed.
            speed = (float) ((coefficient * Math.pow(tick - startTick, 0.6f)) + startSpeed);
            speed = roundTenth(speed);
        } else if (stage == 2) {
            speed = (float) ((coefficient * Math.pow(tick - startTick, 0.65f)) + startSpeed);
            speed = roundTenth(speed);
        } else if (stage == 3) {
            speed = (float) ((coefficient * Math.pow(tick - startTick, 0.7f)) + startSpeed);
            speed = roundTenth(speed);
        } else if (stage == 4) {
            speed = (float) ((coefficient * Math.pow(tick - startTick, 0.75f)) + startSpeed);
            speed = roundTenth(speed);
        } else if (stage == 5) {
            speed = (float) ((coefficient * Math.pow(tick - startTick, 0.8f)) + startSpeed);
            speed = roundTenth(speed);
        } else if (stage == 6) {
            speed = (float) ((coefficient * Math.pow(tick - startTick, 0.85f)) + startSpeed);
            speed = roundTenth(speed);
        } else if (stage == 7) {
            speed = (float) ((coefficient * Math.pow(tick - startTick, 0.9f)) + startSpeed);
            speed = roundTenth(speed);
        } else if (stage == 8) {
            speed = (float) ((coefficient * Math.pow(tick - startTick, 0.95f)) + startSpeed);
            speed = roundTenth(speed);
        } else if (stage == 9) {
            speed = (float) ((coefficient * Math.pow(tick - startTick, 0.96f)) + startSpeed);
            speed = roundTenth(speed);
        } else if (stage == 10) {
            speed = (float) ((coefficient * Math.pow(tick - startTick, 0.97f)) + startSpeed);
            speed = roundTenth(speed);
        }
        tick += 0.1f;
    }

    public void increaseStage() {
        // Stage rises only while pipePressure is exactly 5.0, up to 10. Each stage change restarts
        // the curve from the current speed and tick.
        if (stage < 10 && pipePressure == 5.0f) {
            started = false;
            ramping = false;
            stage += 1;
            startTick = tick;
            startSpeed = speed;
            stepping = true;
        }
    }

    public void decreaseStage() {
        if (stage != 0) {
            started = false;
            ramping = false;
            stage -= 1;
            startTick = tick;
            startSpeed = speed;
            stepping = true;
        }
    }

}// end class
