/*
 * Runs one tick of the PZB simulation, working entirely on fields of host.activity and the train,
 * scene and locomotive it holds. It compares speed with maxSpeed for an overspeed hint, refreshes
 * the shown values and, while lockedOut is set and nothing else is running, may start one of three
 * scenarios at random. It then moves the active scenario along train.distance milestones and
 * drives the six signal images and two looping players from flags such as brakeSet,
 * wachsamPressed, befehlPressed and train.emergency, using blink counters that advance each tick.
 * Blocks read flags written by earlier blocks in the same tick, so their order matters, and
 * updateSpeed always runs last.
 */
package de.dalvenor.pzbsim;

import android.view.Gravity;
import android.widget.Toast;

/**
 * Keeps the SimTimerTask only to reach its activity; each run call is one simulation tick.
 */
class SimTicker implements Runnable {
    final SimTimerTask host;

    SimTicker(SimTimerTask host) {
        this.host = host;
    }

    // This run method is basically the PZB simulation logic
    @Override
    public void run() {
        // The +1 margin and signalCleared make the hint and red colour fire once per excursion:
        // with maxSpeed 100, speed 101.5 triggers it and it stays until speed drops below 101.
        if ((host.activity.speed > host.activity.maxSpeed + 1) && (!host.activity.signalCleared)) {
            host.activity.scene.hintText = "Geschwindigkeitsüberschreitung!";
            host.activity.speedText.setTextColor(android.graphics.Color.RED);
            host.activity.signalCleared = true;
        }
        // Only monitorSpeed 1 refreshes the bottom text, showing getTargetSpeed rounded to one
        // decimal.
        if (host.activity.monitorSpeed == 1) {
            host.activity.scene.bottomText = "PZB Vmax: " + host.activity.train.getTargetSpeed() + " km/h";
        }
        // Speed exactly maxSpeed + 1 matches neither test, so the hint state is kept as it was.
        if (host.activity.speed < host.activity.maxSpeed + 1) {
            host.activity.scene.hintText = null;
            host.activity.signalCleared = false;
            host.activity.speedText.setTextColor(android.graphics.Color.BLACK);
        }
        host.activity.showValue(0, host.activity.speed);
        host.activity.showValue(1, host.activity.notch);
        host.activity.showValue(2, host.activity.pipePressure);

        // The drawing surface is resized every tick to the screen width and the background height.
        host.activity.surface.getHolder().setFixedSize(host.activity.displayMetrics.widthPixels, (int) host.activity.scene.backgroundModel.getHeight());
        // lockedOut clears at standstill and is set while moving unless emergencyTriggered or
        // signalSeen already holds.
        if (host.activity.speed == 0) {
            host.activity.lockedOut = false;
        } else {
            if (host.activity.speed > 0 && !host.activity.emergencyTriggered && !host.activity.signalSeen) {
                host.activity.lockedOut = true;
            }
        }
        // A scenario may start only while lockedOut is set and no scenario, beacon phase, pending
        // signal or train emergency is active, so a running one is never replaced.
        if (host.activity.lockedOut && !host.activity.emergencyTriggered && !host.activity.lfScenario && !host.activity.crossingScenario && !host.activity.train.emergency && !host.activity.beaconPhase && !host.activity.signalSeen) {
            // Randomly decide whether one of three new scenarios is triggered
            int rand = host.activity.random.nextInt(199) + 1;
            // rand is 1 to 199, so each of 3, 28 and 142 has a 1 in 199 chance per tick, and at
            // most one of them can match.
            if (rand == 3) {
                // signalAspect is 1..3, so vorSignalState becomes 0..2.
                host.activity.signalAspect = host.activity.random.nextInt(3) + 1;
                // Train and scene are reset before a scenario sets its own flags, so values from
                // the previous sequence do not carry over.
                host.activity.train.reset();
                host.activity.scene.resetFlags();
                host.activity.scene.vorSignalState = host.activity.signalAspect - 1;
                // Each branch clears lockedOut, and the flag it sets keeps this start check closed
                // on later ticks.
                host.activity.lockedOut = false;
                // train.active makes TrainModel.updateState integrate distance, which drives the
                // beacon milestones below.
                host.activity.train.active = true;
                host.activity.scene.hauptSignalActive = false;
                host.activity.beaconPhase = true;
                // beaconPhase is cleared further down once train.distance passes 250.
                host.activity.train.influenceStart = 250;
            }
            if (rand == 28) {
                host.activity.train.reset();
                host.activity.scene.resetFlags();
                host.activity.signalAspect = host.activity.random.nextInt(3) + 1;
                // lfSignalState takes signalAspect only when maxSpeed is above 40, else 0.
                if (host.activity.maxSpeed > 40) {
                    host.activity.scene.lfSignalState = host.activity.signalAspect;
                } else {
                    host.activity.scene.lfSignalState = 0;
                }
                host.activity.scene.hasHint = true;
                host.activity.scene.lf6Active = true;
                host.activity.lfScenario = true;
                host.activity.lockedOut = false;
            }
            if (rand == 142) {
                // crossingVariant is 1..3. Only 2 selects pzbMode 0; 1 and 3 select pzbMode 1.
                host.activity.crossingVariant = host.activity.random.nextInt(3) + 1;
                host.activity.train.reset();
                host.activity.scene.resetFlags();
                if (host.activity.crossingVariant == 2) {
                    host.activity.pzbMode = 0;
                } else {
                    host.activity.pzbMode = 1;
                }
                host.activity.crossingScenario = true;
                host.activity.lockedOut = false;
                host.activity.scene.firstTrainActive = true;
                host.activity.travelled = 0;
                // Example: maxSpeed 100 gives influenceStart 200. TrainModel keeps timerPhase set
                // while distance < influenceStart + 700, i.e. below 900 m.
                host.activity.train.influenceStart = host.activity.maxSpeed * 2;
                host.activity.speedDelta = 0;
            }
        }

        // run never clears crossingScenario or lfScenario, so these checks repeat every tick while
        // the flags stay set.
        if (host.activity.crossingScenario) {
            host.activity.checkPzbWarnings();
        }
        if (host.activity.lfScenario) {
            host.activity.checkSignal();
        }
        // The left, middle and right track images are switched on as distance passes 0-10, 75-85
        // and 150-160 m; run only sets them here.
        if (host.activity.beaconPhase) {
            if (host.activity.train.distance <= 10) {
                host.activity.scene.leftTrackActive = true;
            }
            if (host.activity.train.distance >= 75 && host.activity.train.distance <= 85) {
                host.activity.scene.middleTrackActive = true;
            }
            if (host.activity.train.distance >= 150 && host.activity.train.distance <= 160) {
                host.activity.scene.rightTrackActive = true;
            }
            // Past 250 m, matching influenceStart, the beacon phase ends and signalSeen is set,
            // which keeps lockedOut from being set again and arms the stop-signal check below.
            if (host.activity.train.distance > 250) {
                host.activity.beaconPhase = false;
                host.activity.scene.vorSignalActive = true;
                host.activity.signalSeen = true;
            }
        }
        // A stop signal after signalSeen starts the aspect sequence: emergencyTriggered drives the
        // 1100, 1250, 1480 and 1750 m milestones below, and clearing signalSeen makes this block
        // run once.
        if (host.activity.signalSeen && host.activity.scene.stopSignalOn) {
            host.activity.emergencyTriggered = true;
            host.activity.train.stopped = false;
            host.activity.train.active = true;
            // signalAspect 2 leaves train.warning unset.
            if (host.activity.signalAspect == 1 || host.activity.signalAspect == 3) {
                // warning makes TrainModel.updateState run updateWarning on each call.
                host.activity.train.warning = true;
            }
            host.activity.signalSeen = false;
        }
        // The whole distance sequence is skipped while crossingScenario is set.
        if (host.activity.emergencyTriggered && !host.activity.crossingScenario) {
            if (host.activity.signalAspect == 1) {
                // Countdown to the 1100 m point: distance 900 shows 500 Hz in: 200m; the int cast
                // truncates, and past 1100 m or while train.cleared is false the text is blanked.
                int dist = (int) (1100 - host.activity.train.distance);
                if (host.activity.train.cleared && dist > 0) {
                    host.activity.scene.topText = "500 Hz in: " + dist + "m";
                } else {
                    host.activity.scene.topText = " ";
                }
                // Once the 1250 step sets mainSignalShown, these 1100 actions stop repeating.
                if (host.activity.train.distance > 1100 && !host.activity.mainSignalShown) {
                    // At 1100 m the timer phase ends and resetPending is set; brakeReady then
                    // picks acknowledge, which sets targetSpeed 25, or else braking, which makes
                    // updateState run runCheck each call.
                    host.activity.train.timerPhase = false;
                    host.activity.train.resetPending = true;
                    if (host.activity.brakeReady) {
                        host.activity.train.acknowledge();
                    } else {
                        host.activity.train.braking = true;
                        host.activity.wachsamPressed = false;
                        host.activity.trainReady = true;
                    }
                    // Same countdown toward 1250 m, shown from 1100 m until mainSignalShown is
                    // set.
                    int dist2 = (int) (1250 - host.activity.train.distance);
                    if (host.activity.train.cleared && dist2 > 0) {
                        host.activity.scene.topText = "Hp 0 in: " + dist2 + "m";
                    } else {
                        host.activity.scene.topText = " ";
                    }
                }
            }
            if (host.activity.signalAspect == 3) {
                int dist = (int) (1250 - host.activity.train.distance);
                if (host.activity.train.cleared && dist > 0) {
                    // Non-short-circuit | evaluates both sides but gives the same result as ||; a
                    // signalSystem other than 0, 1 or 2 leaves topText unchanged.
                    if (host.activity.signalSystem == 0 | host.activity.signalSystem == 1) {
                        host.activity.scene.topText = "Hp 2 in: " + dist + "m";
                    } else if (host.activity.signalSystem == 2) {
                        host.activity.scene.topText = "Ks 1 + Zs 3 Kz 4 in: " + dist + "m";
                    }
                } else {
                    host.activity.scene.topText = " ";
                }
            }
            // Runs once per sequence, because mainSignalShown is set here.
            if (host.activity.train.distance > 1250 && !host.activity.mainSignalShown) {
                // Aspects 1, 2 and 3 show main signal states 0, 1 and 2.
                host.activity.scene.hauptSignalState = host.activity.signalAspect - 1;
                host.activity.scene.hauptSignalActive = true;
                host.activity.mainSignalShown = true;
            }
            if (host.activity.mainSignalShown && host.activity.signalAspect == 1) {
                // signalMark counts ticks after mainSignalShown. The main signal holds state 0 for
                // 240 ticks, then shows 1, and signalMark stays at 240 from then on.
                if (host.activity.signalMark < 240) {
                    host.activity.scene.hauptSignalState = host.activity.signalAspect - 1;
                    host.activity.signalMark++;
                } else {
                    if (host.activity.signalMark == 240) {
                        host.activity.scene.hauptSignalState = 1;
                    }
                }
                // A stop at state 0 without befehlPressed sets train.coasting, which makes
                // TrainModel.updateState call triggerAlarm and set train.emergency; the sequence
                // flags are cleared so the milestones stop.
                if (host.activity.scene.stopSignalOn && host.activity.scene.hauptSignalState == 0 && !host.activity.befehlPressed) {
                    host.activity.train.coasting = true;
                    host.activity.emergencyTriggered = false;
                    host.activity.mainSignalShown = false;
                    host.activity.signalMark = 0;
                }
                if (host.activity.scene.stopSignalOn) {

                }
            }
            // From 1480 m aspects 1 and 2 end: train.reset sets distance to 0 and active to false,
            // so later milestones are not reached. Aspect 3 passes through this block every tick
            // until 1750 m.
            if (host.activity.train.distance > 1480) {
                // signalAspect 3 is not reset here; it runs on to the 1750 step.
                if (host.activity.signalAspect == 1 || host.activity.signalAspect == 2) {
                    host.activity.train.reset();
                    host.activity.scene.resetFlags();
                    host.activity.emergencyTriggered = false;
                    host.activity.lockedOut = true;
                    host.activity.mainSignalShown = false;
                }
                host.activity.signalMark = 0;
                if (host.activity.brakeReady) {
                    host.activity.brakeReady = false;
                }
                // Targets 105, 125 and 165 for presetLevel 0, 1 and 2 equal vmax of
                // TrainModel.setMode modes 0, 1 and 2, replacing what train.reset restored.
                if (host.activity.locomotive.sampler.presetLevel == 0) {
                    host.activity.train.targetSpeed = 105;
                }
                if (host.activity.locomotive.sampler.presetLevel == 1) {
                    host.activity.train.targetSpeed = 125;
                }
                if (host.activity.locomotive.sampler.presetLevel == 2) {
                    host.activity.train.targetSpeed = 165;
                }
                // The acknowledge press and its click loop are cancelled; clearing klickLoop lets
                // a later block start the loop again.
                if (host.activity.wachsamPressed) {
                    host.activity.wachsamPressed = false;
                    if (host.activity.klickLoop) {
                        if (SimActivity.clickPlayer.isPlaying()) {
                            SimActivity.clickPlayer.pause();
                        }
                        host.activity.klickLoop = false;
                    }
                }
            }
            // Only aspect 3 reaches 1750 m, since the others were reset at 1480; the toast shows
            // once because the reset below sets distance to 0 and clears emergencyTriggered.
            if (host.activity.train.distance > 1750) {
                if (host.activity.signalAspect == 3) {
                    Toast toast = Toast.makeText(host.activity.getApplicationContext(), "Anschließender Weichenbereich verlassen", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
                host.activity.train.reset();
                host.activity.scene.resetFlags();
                host.activity.mainSignalShown = false;
                host.activity.emergencyTriggered = false;
                host.activity.lockedOut = true;
            }
        }
        // isPlaying keeps the looping sound from being restarted each tick; image 5 lights only
        // while the main signal is up and the stop signal shows.
        if (host.activity.befehlPressed && !host.activity.befehlLocked) {
            if (!SimActivity.pzbPlayer.isPlaying()) {
                SimActivity.pzbPlayer.start();
                SimActivity.pzbPlayer.setLooping(true);
            }
            if (host.activity.mainSignalShown && host.activity.scene.stopSignalOn) {
                host.activity.setSignalImage(5, true);
            }
            host.activity.soundActive = true;
        }
        // A locked befehl is dropped at once and image 5 cleared.
        if (host.activity.befehlPressed && host.activity.befehlLocked) {
            host.activity.setSignalImage(5, false);
            host.activity.befehlPressed = false;
        }
        // 3.5 bar is the pipe pressure threshold used throughout this method. Below it, image 3
        // blinks on blink1000Counter: off up to 8, on from 9 to 18, then the counter wraps.
        if (host.activity.pipePressure < 3.5f && !host.activity.train.emergency) {
            // Withdrawing readiness here also clears the presetLevel image in the else branch
            // below, since pressure is not above 3.5.
            host.activity.trainReady = false;
            if (host.activity.blink1000Counter < 8) {
                host.activity.setSignalImage(3, false);
            } else if (host.activity.blink1000Counter > 8 && host.activity.blink1000Counter < 18) {
                host.activity.setSignalImage(3, true);
            } else if (host.activity.blink1000Counter > 18) {
                host.activity.blink1000Counter = 0;
            }
            host.activity.blink1000Counter++;
        }
        // With the train inactive and no brakeReady, readiness returns as soon as pressure rises
        // above 3.5 bar.
        if (!host.activity.train.active && !host.activity.brakeReady && host.activity.pipePressure > 3.5f) {
            host.activity.trainReady = true;
        }
        // Lights only the image matching presetLevel 0, 1 or 2 and clears 3 and 4; the timerPhase
        // and resetPending blocks below may relight 3 and 4 in the same tick.
        if (host.activity.trainReady && host.activity.pipePressure > 3.5f) {
            if (host.activity.locomotive.sampler.presetLevel == 0) {
                host.activity.setSignalImage(0, true);
                host.activity.setSignalImage(1, false);
                host.activity.setSignalImage(2, false);
                host.activity.setSignalImage(3, false);
                host.activity.setSignalImage(4, false);
            }
            if (host.activity.locomotive.sampler.presetLevel == 1) {
                host.activity.setSignalImage(0, false);
                host.activity.setSignalImage(1, true);
                host.activity.setSignalImage(2, false);
                host.activity.setSignalImage(3, false);
                host.activity.setSignalImage(4, false);
            }
            if (host.activity.locomotive.sampler.presetLevel == 2) {
                host.activity.setSignalImage(0, false);
                host.activity.setSignalImage(1, false);
                host.activity.setSignalImage(2, true);
                host.activity.setSignalImage(3, false);
                host.activity.setSignalImage(4, false);
            }
        } else {
            // When ready but at or below 3.5 bar nothing changes here, leaving image 3 to the
            // low-pressure blink above.
            if (!host.activity.trainReady) {
                host.activity.setSignalImage(host.activity.locomotive.sampler.presetLevel, false);
            }
        }

        // Above 3.5 bar image 3 follows train.timerPhase and image 4 follows train.resetPending;
        // at or below it they are left to the blink and emergency blocks.
        if (host.activity.train.timerPhase && host.activity.pipePressure > 3.5f) {
            host.activity.setSignalImage(3, true);
        } else {
            if (!host.activity.train.timerPhase && host.activity.pipePressure > 3.5f) {
                host.activity.setSignalImage(3, false);
            }
        }
        if (host.activity.train.resetPending && host.activity.pipePressure > 3.5f) {
            host.activity.setSignalImage(4, true);
        } else {
            if (!host.activity.train.resetPending && host.activity.pipePressure > 3.5f) {
                host.activity.setSignalImage(4, false);
            }
        }
        // An active alarm cancels any acknowledge press and latches brakeSet; brakeSet clears
        // again only once the alarm is off and brakeReady is false.
        if (host.activity.train.alarmActive && host.activity.pipePressure > 3.5f) {
            if (host.activity.wachsamPressed) {
                host.activity.wachsamPressed = false;
                if (host.activity.klickLoop) {
                    if (SimActivity.clickPlayer.isPlaying()) {
                        SimActivity.clickPlayer.pause();
                    }
                    host.activity.klickLoop = false;
                }
            }
            if (!host.activity.brakeSet) {
                host.activity.brakeSet = true;
            }
        } else {
            if (!host.activity.train.alarmActive && !host.activity.brakeReady && host.activity.brakeSet) {
                host.activity.brakeSet = false;
            }
        }
        // A stopped train ends the acknowledge press and its click loop.
        if (host.activity.train.stopped) {
            host.activity.wachsamPressed = false;
            if (host.activity.klickLoop) {
                if (SimActivity.clickPlayer.isPlaying()) {
                    SimActivity.clickPlayer.pause();
                }
                host.activity.klickLoop = false;
            }
        }
        // train.overspeed mirrors brakeReady every tick; in TrainModel.updateWarning a cleared
        // train with overspeed goes straight to enterEmergency, setting alarmActive and
        // targetSpeed 45.
        host.activity.train.overspeed = host.activity.brakeReady;
        // Above 5 km/h with brakeReady, the limit is 45 km/h. Exceeding it locks the
        // befehl and sets train.emergency, which the next block handles in the same tick.
        if (host.activity.locomotive.speed > 5 && host.activity.brakeReady && !host.activity.limitSuspended) {
            host.activity.train.targetSpeed = 45;
            if (host.activity.speed > 45) {
                host.activity.befehlLocked = true;
                host.activity.train.emergency = true;
            }
            host.activity.overspeedFlag = true;
            host.activity.brakeSet = true;
            // Past lastBrakeMark 250 without train.cleared, brakeReady is dropped, which ends the
            // 45 km/h limit above.
            if (host.activity.lastBrakeMark > 250 && !host.activity.train.cleared) {
                host.activity.brakeReady = false;
                host.activity.brakeSet = false;
            }
        }
        // train.reset does not clear emergency, so this block repeats every tick while emergency
        // stays set. Images 3 and 4 blink together on emergencyBlinkCounter: on below 8, off from 9
        // to 12, wrapping after 13.
        if (host.activity.train.emergency) {
            // Train and scene are reset on every tick while emergency holds, so distance stays at
            // 0 and no sequence can progress.
            host.activity.train.reset();
            host.activity.scene.resetFlags();
            host.activity.scene.topText = " ";
            host.activity.setSignalImage(0, false);
            host.activity.setSignalImage(1, false);
            host.activity.setSignalImage(2, false);
            host.activity.locomotive.enabled = true;
            if (host.activity.befehlPressed) {
                host.activity.befehlPressed = false;
                host.activity.setSignalImage(5, false);
            }
            if (SimActivity.pzbPlayer != null) {
                if (!SimActivity.pzbPlayer.isPlaying()) {
                    SimActivity.pzbPlayer.start();
                    SimActivity.pzbPlayer.setLooping(true);
                }
            }
            host.activity.soundActive = true;
            if (host.activity.wachsamPressed) {
                host.activity.wachsamPressed = false;
                if (host.activity.klickLoop) {
                    if (SimActivity.clickPlayer.isPlaying()) {
                        SimActivity.clickPlayer.pause();
                    }
                    host.activity.klickLoop = false;
                }
            }
            if (host.activity.brakeSet) {
                host.activity.brakeSet = false;
            }
            host.activity.trainReady = false;
            host.activity.locomotive.locked = true;
            if (host.activity.emergencyBlinkCounter < 8) {
                host.activity.setSignalImage(3, true);
                host.activity.setSignalImage(4, true);
            } else if (host.activity.emergencyBlinkCounter > 8 && host.activity.emergencyBlinkCounter < 13) {
                host.activity.setSignalImage(3, false);
                host.activity.setSignalImage(4, false);
            } else if (host.activity.emergencyBlinkCounter > 13) {
                host.activity.emergencyBlinkCounter = 0;
            }
            host.activity.emergencyBlinkCounter++;
        }

        // With no alarm latch and no acknowledge press, readiness returns and any click loop
        // stops; the two blocks below cover the opposite cases.
        if (!host.activity.brakeSet && !host.activity.wachsamPressed && host.activity.pipePressure > 3.5f) {
            host.activity.trainReady = true;
            if (host.activity.klickLoop) {
                if (SimActivity.clickPlayer.isPlaying()) {
                    SimActivity.clickPlayer.pause();
                }
                host.activity.klickLoop = false;
            }
        }

        if (host.activity.brakeSet && !host.activity.befehlLocked && host.activity.pipePressure > 3.5f) {
            host.activity.trainReady = false;
            // klickLoop prevents restarting the click loop each tick. Images 1 and 2 alternate on
            // restrictiveBlinkCounter: below 8 and 9-17, wrapping after 18.
            if (!host.activity.klickLoop) {
                if (!SimActivity.clickPlayer.isPlaying()) {
                    SimActivity.clickPlayer.start();
                    SimActivity.clickPlayer.setLooping(true);
                }
                host.activity.klickLoop = true;
            }
            if (host.activity.restrictiveBlinkCounter < 8) {
                host.activity.setSignalImage(2, false);
                host.activity.setSignalImage(1, true);
            } else if (host.activity.restrictiveBlinkCounter > 8 && host.activity.restrictiveBlinkCounter < 18) {
                host.activity.setSignalImage(2, true);
                host.activity.setSignalImage(1, false);
            } else if (host.activity.restrictiveBlinkCounter > 18) {
                host.activity.restrictiveBlinkCounter = 0;
            }
            host.activity.restrictiveBlinkCounter++;
        }
        if (host.activity.wachsamPressed && !host.activity.befehlLocked && host.activity.pipePressure > 3.5f) {
            if (!host.activity.klickLoop) {
                if (!SimActivity.clickPlayer.isPlaying()) {
                    SimActivity.clickPlayer.start();
                    SimActivity.clickPlayer.setLooping(true);
                }
                host.activity.klickLoop = true;
            }
            host.activity.trainReady = false;
            // The presetLevel image blinks on wachsamBlinkCounter: off below 9, on from 10 to 14,
            // wrapping after 15.
            if (host.activity.wachsamBlinkCounter < 9) {
                host.activity.setSignalImage(host.activity.locomotive.sampler.presetLevel, false);
            } else if (host.activity.wachsamBlinkCounter > 9 && host.activity.wachsamBlinkCounter < 15) {
                host.activity.setSignalImage(host.activity.locomotive.sampler.presetLevel, true);
            } else if (host.activity.wachsamBlinkCounter > 15) {
                host.activity.wachsamBlinkCounter = 0;
            }
            host.activity.wachsamBlinkCounter++;
        }
        // The speed update runs last, after every flag for this tick is settled.
        host.activity.updateSpeed();
    }
}
