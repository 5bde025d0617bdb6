/*
 * PasskeyRequestHandler implements this, and its reset drops any request still waiting.
 */
package navigation;

/** Told when the web view starts a new page, whose script state starts empty. */
public interface NavigationListener {
    void reset();
}
