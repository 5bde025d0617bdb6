package app.device;

/**
 * Callback for screen layout changes.
 */
public interface ScreenChangeListener {
    /**
     * Receives the tracker's stored layout object itself, so changing it changes the tracked
     * snapshot.
     */
    void onScreenChange(ScreenLayout layout);
}
