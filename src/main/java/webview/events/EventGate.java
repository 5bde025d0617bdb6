/*
 * Forwards events to an EventDispatcher2 only while enabled and a dispatcher is set, and otherwise
 * drops them silently. Both start unset.
 */
package webview.events;

import com.facebook.react.uimanager.events.Event;

public class EventGate {

  private boolean enabled = false;
  private EventDispatcher2 dispatcher = null;

  public void dispatch(Event event) {
    if (!enabled || dispatcher == null) {
      return;
    }
    dispatcher.dispatch(event);
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setDispatcher(EventDispatcher2 dispatcher) {
    this.dispatcher = dispatcher;
  }
}
