package app.perf;

public class AppStartTracker {
    private static AppStartTracker instance = null;
    private long lastStartTime;
    private long appStartTime;
    private AppStartListener listener;

    /**
     * Lazily creates the single shared instance; synchronized so that concurrent first calls get
     * the same object.
     */
    public synchronized static AppStartTracker getInstance() {
        if (AppStartTracker.instance == null) {
            AppStartTracker.instance = new AppStartTracker();
        }
        return AppStartTracker.instance;
    }

    public long getAppStartTime() {
        return appStartTime;
    }

    public void setLastStartTime(long startTime) {
        this.lastStartTime = startTime;
    }

    /**
     * This method checks if there's any meaningful change in App start timestamp, and
     * notifies the listener.
     *
     * @param startTime the App start timestamp
     */
    public void recordAppStart(long startTime) {
        // Ignore a start that lies within 30 of the last one.
        if ((this.lastStartTime > 0) && this.lastStartTime + 30 >= startTime) {
            // Example: with lastStartTime 1000, a start at 1030 returns here and 1031 is recorded.
            // A lastStartTime of 0 skips the check.
            return;
        }

        // lastStartTime changes only through setLastStartTime, never here.
        this.appStartTime = startTime;
        if (this.listener != null) {
            this.listener.onAppStartTimeChange();
        }
    }

    public void setListener(AppStartListener listener) {
        this.listener = listener;
    }
}
