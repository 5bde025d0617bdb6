package app.util;

public class ObjectUtils {

    /**
     * Default implementation of a "throw away" function.
     *
     * @param object the object to throw away.
     */
    public static void ignore(Object object) {}

    /**
     * Calls {@link Object#wait()} in a loop until either an
     * {@link InterruptedException} is thrown, or a notification
     * has been received.
     *
     * @param monitor the object on which to wait.
     *
     * @throws InterruptedException if the thread is interrupted.
     */
    @SuppressWarnings("java:S2274")
    public static void waitOn(Object monitor) throws InterruptedException {
        // The caller must hold the monitor's lock, or wait throws IllegalMonitorStateException.
        // The loop body runs once, so this returns after the first wakeup.
        boolean notified = false;
        while (!notified) {
            monitor.wait();
            notified = true;
        }
    }

    /**
     * Identity function.
     *
     * @param t the input value
     * @param <T> the input type
     * @return the input value
     */
    public static <T> T identity(T t) {
        return t;
    }
}
