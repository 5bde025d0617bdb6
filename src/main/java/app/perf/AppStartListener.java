package app.perf;

/**
 * Listener class for setting App Start Timestamp number
 */
public interface AppStartListener {
    // This callback informs listeners that new Start Timestamp has occurred.
    void onAppStartTimeChange();
}
