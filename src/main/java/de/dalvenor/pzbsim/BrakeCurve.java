package de.dalvenor.pzbsim;

/**
 * Per-call model of speed and pressure driven by update(). advance() runs first, so pressure for
 * this call follows the flags left by the previous call.
 */
public class BrakeCurve {
    SimulationSettings sampler = new SimulationSettings();
    public float speed = 5.0f;
    public float pressure;
    public float baseSpeed;
    float phaseTime = 0.0f;
    float tick = 0.0f;
    float startTick = 0.0f;
    float startPressure = 0.0f;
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
    public int stepIndex = 0;
    public int loadFactor = 0;
    public int loadCount = 0;
    private float coefficient = 0.0f;
    int stage = 0;
    int limit = 165;
    public boolean enabled = false;

    /**
     * Rounds to one decimal, e.g. 2.46 becomes 2.5. Exact checks such as speed == 5.0f and speed
     * == 0.0f depend on this rounding.
     */
    public float roundTenth(float var) {
        return (float) (Math.round(var * 10.0f) / 10.0);
    }

    public void update() {
        advance();
        sampler.applyPreset();
        // Double division, so stepIndex 0 gives Infinity or NaN instead of an exception. Example:
        // loadCount 2 and stepIndex 3 give 10.
        coefficient = (float) (((double) loadCount / stepIndex) * 15);
        if (stage > 1) {
            stepping = true;
        }
        if (stage == 0 && pressure > 0 && !started) {
            ramping = true;
            started = true;
            startTick = tick;
            startPressure = pressure;
        }
        if (locked) {
            stepping = false;
            holding = false;
            releasing = false;
            ramping = false;
            dumpPressure();
            if (speed < 0.3f) {
                speed = 0.0f;
            }
            if (pressure < 0.3f && speed == 0.0f) {
                pressure = 0.0f;
                locked = false;
                phaseTime = 0.0f;
            }
        }
        if (releasing) {
            stepping = false;
            startPressure = pressure;
            startTick = tick;
            release();
            if (speed < baseSpeed - 0.2f) {
                releasing = false;
                phaseTime = 0.0f;
            }
        }
        if (applying && speed < 5.1f) {
            if (speed == 0.0f) {
                speed = 0.1f;
                baseSpeed = 0.1f;
            }
            stepping = false;
            apply();
            if (speed > baseSpeed + 0.15f && speed > 3.5f) {
                startTick = tick;
                startPressure = pressure;
                phaseTime = 0.0f;
                applying = false;
            }
            if (speed > 5.0f) {
                applying = false;
                startTick = tick;
                startPressure = pressure;
                ramping = true;
                speed = 5.0f;
                phaseTime = 0.0f;
            }
        }
        // Pressure above limit (165 unless changed) sets locked, which dumps speed and pressure on
        // following calls.
        if (pressure > limit) {
            locked = true;
        }
        // Between 3.5 and 5, with pressure present and not locked, holding takes over and stage
        // drops to 0.
        if (speed < 5 && speed > 3.5f && pressure > 0.1f && !locked) {
            holding = true;
            ramping = false;
            stepping = false;
            stage = 0;
        } else {
            holding = false;
        }
        // Below 3.6 without applying, locked is set again every call. It clears only once speed
        // and pressure have both reached 0.
        if (speed < 3.6f && !applying) {
            locked = true;
        }
    }

    public void release() {
        // phaseTime == 0 marks the first call of a phase, and every phase end resets it to 0.
        if (phaseTime == 0) {
            applying = false;
            baseSpeed = speed;
        }
        // phaseTime grows 0.1 per call, so speed falls about 0.1 per call from baseSpeed.
        speed = (-1.0f * phaseTime) + baseSpeed;
        speed = roundTenth(speed);
        phaseTime += 0.1f;
    }

    public void apply() {
        holding = false;
        if (phaseTime == 0.0f) {
            releasing = false;
            if (speed < 1.0f) {
                speed = 0.1f;
            }
            baseSpeed = speed;
        }
        // While enabled is false, apply keeps itself going by setting applying and clearing
        // locked.
        if (!enabled) {
            locked = false;
            applying = true;
        }
        speed = (phaseTime * 1.0f) + baseSpeed;
        speed = roundTenth(speed);
        phaseTime += 0.1f;
    }

    public void updatePressure() {
        if (speed > 4.6) {
            // loadFactor / 40 is integer division: 39 gives 0 and 80 gives 2. Speeds exactly at
            // 4.6, 4.3, 4.1, 3.8 or at most 3.5 match no branch, so pressure is only rounded.
            pressure = (-(loadFactor / 40) * (tick - startTick)) + startPressure;
        } else if (speed > 4.3 && speed < 4.6) {
            pressure = (-((loadFactor / 40) + 0.2f) * (tick - startTick)) + startPressure;
        } else if (speed > 4.1 && speed < 4.3) {
            pressure = (-((loadFactor / 40) + 0.5f) * (tick - startTick)) + startPressure;
        } else if (speed > 3.8 && speed < 4.1) {
            pressure = (-((loadFactor / 40) + 0.8f) * (tick - startTick)) + startPressure;
        } else if (speed > 3.5 && speed < 3.8) {
            pressure = (-((loadFactor / 40) + 1.0f) * (tick - startTick)) + startPressure;
        }
        pressure = roundTenth(pressure);
        tick += 0.1f;
    }

    public void dumpPressure() {
        if (phaseTime == 0) {
            stage = 0;
            holding = false;
            baseSpeed = speed;
            startTick = tick;
            startPressure = pressure;
        }
        if (tick == 0) {
            startPressure = pressure;
        }
        // Speed falls 6 times faster than in release, about 0.6 per call.
        speed = (-6 * phaseTime) + baseSpeed;
        speed = roundTenth(speed);
        if (pressure > 0.3f) {
            pressure = (-((loadFactor / 40) + 1.0f) * (tick - startTick)) + startPressure;
            pressure = roundTenth(pressure);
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
            // Pressure falls 0.003 per call, since tick advances 0.1 per call.
            pressure = -0.03f * (tick - startTick) + startPressure;
            pressure = roundTenth(pressure);
            tick += 0.1f;
        }
        if (holding) {
            updatePressure();
        }
        // Pressure below 0.5 snaps to 0.
        if (pressure < 0.5f) {
            pressure = 0.0f;
        }
    }

    public void stepCurve() {
        if (stage == 1) {
            // The exponent rises with stage, from 0.6 to 0.97. Example at stage 1: coefficient 10
            // with 4 elapsed gives 10 * 4^0.6 ≈ 23.0 above startPressure.
            pressure = (float) ((coefficient * Math.pow(tick - startTick, 0.6f)) + startPressure);
            pressure = roundTenth(pressure);
        } else if (stage == 2) {
            pressure = (float) ((coefficient * Math.pow(tick - startTick, 0.65f)) + startPressure);
            pressure = roundTenth(pressure);
        } else if (stage == 3) {
            pressure = (float) ((coefficient * Math.pow(tick - startTick, 0.7f)) + startPressure);
            pressure = roundTenth(pressure);
        } else if (stage == 4) {
            pressure = (float) ((coefficient * Math.pow(tick - startTick, 0.75f)) + startPressure);
            pressure = roundTenth(pressure);
        } else if (stage == 5) {
            pressure = (float) ((coefficient * Math.pow(tick - startTick, 0.8f)) + startPressure);
            pressure = roundTenth(pressure);
        } else if (stage == 6) {
            pressure = (float) ((coefficient * Math.pow(tick - startTick, 0.85f)) + startPressure);
            pressure = roundTenth(pressure);
        } else if (stage == 7) {
            pressure = (float) ((coefficient * Math.pow(tick - startTick, 0.9f)) + startPressure);
            pressure = roundTenth(pressure);
        } else if (stage == 8) {
            pressure = (float) ((coefficient * Math.pow(tick - startTick, 0.95f)) + startPressure);
            pressure = roundTenth(pressure);
        } else if (stage == 9) {
            pressure = (float) ((coefficient * Math.pow(tick - startTick, 0.96f)) + startPressure);
            pressure = roundTenth(pressure);
        } else if (stage == 10) {
            pressure = (float) ((coefficient * Math.pow(tick - startTick, 0.97f)) + startPressure);
            pressure = roundTenth(pressure);
        }
        tick += 0.1f;
    }

    public void increaseStage() {
        // Stage rises only while speed is exactly 5.0, up to 10. Each stage change restarts the
        // curve from the current pressure and tick.
        if (stage < 10 && speed == 5.0f) {
            started = false;
            ramping = false;
            stage += 1;
            startTick = tick;
            startPressure = pressure;
            stepping = true;
        }
    }

    public void decreaseStage() {
        if (stage != 0) {
            started = false;
            ramping = false;
            stage -= 1;
            startTick = tick;
            startPressure = pressure;
            stepping = true;
        }
    }

}// end class
