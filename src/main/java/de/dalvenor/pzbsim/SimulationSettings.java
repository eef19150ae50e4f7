/*
 * Holds display, sound and simulation options as plain mutable fields, with applyPreset filling
 * the physics and timing values from presetLevel. Because applyPreset only reads presetLevel, a
 * new level takes effect only if it is set before the call.
 */
package de.dalvenor.pzbsim;

public class SimulationSettings {
    public boolean showGrid = false;
    public boolean showLabels = false;
    public boolean showSpeed = false;
    public boolean showDistance = false;

    public boolean soundOn = false;
    public boolean vibrate = false;

    public boolean nightMode = false;
    public boolean autoStart = false;

    public boolean debugMode = false;
    public boolean fullscreen = false;
    public boolean showHints = false;

    /**
     * Defaults to 2, so calling applyPreset without changing it yields frameDelay 23 and maxSpeed
     * 160.
     */
    public int presetLevel = 2;
    public int topMargin = 0;
    public int bottomMargin = 0;
    public float friction = 0.0f;
    public float gravity = 0.0f;
    public int frameDelay = 0;
    public float drift = 0.0f;

    boolean running = true;
    boolean paused = false;
    boolean muted = false;
    boolean looping = false;
    boolean finished = false;

    int maxSpeed = 0;
    int tempoIndex = 0;
    int lengthIndex = 0;
    int speedLimit = 0;
    int tempo = 0;
    int threshold = 4;
    int speedIndex = 0;

    // Loads the fixed values belonging to the selected preset level.
    public void applyPreset() {
        // Each step up shortens frameDelay and raises maxSpeed and both margins while making
        // gravity more negative; any level outside 0 to 2 leaves every field as it was.
        if (presetLevel == 0) {
            frameDelay = 38;
            maxSpeed = 100;
            topMargin = 55;
            bottomMargin = 40;
            gravity = -1.32f;
            friction = -0.1f;
        } else if (presetLevel == 1) {
            frameDelay = 29;
            maxSpeed = 120;
            topMargin = 70;
            bottomMargin = 50;
            gravity = -1.9f;
            friction = -0.1f;
        } else if (presetLevel == 2) {
            frameDelay = 23;
            maxSpeed = 160;
            topMargin = 85;
            bottomMargin = 65;
            gravity = -3.26f;
            friction = -0.13f;
        }
    }
}
