/*
 * Holds one pad touch. The caller feeds moves through updatePosition and reads getDistance to
 * judge whether a move is long enough. It then calls getDirection, which fixes the state and
 * restarts the distance from the current point. setState keeps the state it replaces, so callers
 * can see which state a change left.
 */
package com.alvilia.psxandroid;

import android.graphics.PointF;

/**
 * One touch on the remote control pad: what it started on (the body or a button), where and when, and the key
 * state it has reached. A direction is the main axis of the move since the touch-down or the last direction.
 */
public class TouchGesture {

    public enum Type {
        NONE, DIRECTION, PS, OPTION, BACK
    }

    public enum State {
        NONE, CANCEL, KEY_ENTER, KEY_OFF, UP, DOWN, RIGHT, LEFT
    }

    private final Type type;
    private final PointF startPoint;
    /**
     * origin moves to the current point after each direction, while startPoint stays at the
     * touch-down.
     */
    private final PointF origin;
    private final PointF position;
    private final long startTime;
    private State state = State.NONE;
    private State previousState = State.NONE;

    public TouchGesture(Type type, float x, float y, long startTime) {
        this.type = type;
        this.startPoint = new PointF(x, y);
        this.origin = new PointF(x, y);
        this.position = new PointF(x, y);
        this.startTime = startTime;
    }

    public Type getType() {
        return type;
    }

    public void updatePosition(float x, float y) {
        position.set(x, y);
    }

    /** Pixels moved since the touch-down or the last direction. */
    public float getDistance() {
        return PointF.length(position.x - origin.x, position.y - origin.y);
    }

    /** The direction moved (the gesture's state from now on); the next distance is counted from here. */
    public State getDirection() {
        float dx = position.x - origin.x, dy = position.y - origin.y;
        // Example: origin (100,100) and position (130,110) give dx 30 and dy 10, so RIGHT. A tie
        // such as (110,110) picks the vertical axis, giving DOWN, and no movement at all gives UP.
        setState(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? State.RIGHT : State.LEFT) : (dy > 0 ? State.DOWN : State.UP));
        origin.set(position);
        return state;
    }

    public long getElapsedTime(long now) {
        return now - startTime;
    }

    public PointF getStartPoint() {
        return startPoint;
    }

    public void setState(State state) {
        // Calling again with the same state makes previousState equal to it.
        previousState = this.state;
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public State getPreviousState() {
        return previousState;
    }

    public boolean isState(State state) {
        return this.state == state;
    }

    public boolean isDirection() {
        return state == State.UP || state == State.DOWN || state == State.RIGHT || state == State.LEFT;
    }

    public boolean isKeyEntered() {
        return state == State.KEY_ENTER;
    }

    public boolean isKeyOff() {
        return state == State.KEY_OFF;
    }

    public boolean isCanceled() {
        return state == State.CANCEL;
    }
}
