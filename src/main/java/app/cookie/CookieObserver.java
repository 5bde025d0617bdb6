/*
 * Declares how callers register and unregister callbacks that take no arguments and report a
 * result.
 */
package app.cookie;

public interface CookieObserver {

    interface Callback2 {
        void onResult();
    }

    void registerCallback(Callback2 callback);

    void unregisterCallback(Callback2 callback);
}
