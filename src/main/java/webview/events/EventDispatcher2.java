/*
 * Wraps a ReactContext and sends each React Native event to the dispatcher that owns the event's
 * view tag.
 */
package webview.events;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;

public class EventDispatcher2 {

  private final ReactContext context;

  public EventDispatcher2(final ReactContext context) {
    this.context = context;
  }

  public void dispatch(Event event) {
    // The lookup runs on each call, so the dispatcher comes from the event's own view tag rather
    // than one fixed at construction.
    EventDispatcher eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(getContext(), event.getViewTag());
    eventDispatcher.dispatchEvent(event);
  }

  public ReactContext getContext() {
    return context;
  }
}
