/*
 * Source side of a named link: a view whose children move into the NamedLinkView registered under
 * its destination string. Setting a destination re-registers this view in the shared LinkRegistry
 * and attaches at once; the matched view records this view as its origin and this view records it
 * back, so either side can return the children later.
 */
package app.viewlinks;

import com.facebook.react.uimanager.ThemedReactContext;

import registry.LinkRegistry;

public class DestinationLinkView extends LinkContainerView {

    private String destination;

    private LinkRegistry registry;

    /**
     * The named view currently holding this view's children, set by NamedLinkView.setOrigin and
     * cleared when that view detaches.
     */
    private NamedLinkView lastOrigin;

    public DestinationLinkView(ThemedReactContext reactContext, LinkRegistry registry) {
        super(reactContext);
        this.registry = registry;
    }

    public String getDestination() {
        return this.destination;
    }

    public void attachToDestination() {
        NamedLinkView namedLinkView = registry.findNamedView(this.destination);
        if (namedLinkView != null) {
            // Any earlier origin gets its children back first, because moveChildrenTo empties the
            // target before filling it.
            namedLinkView.detachOrigin();
            this.moveChildrenTo(namedLinkView);
            namedLinkView.setOrigin(this);
        }
    }

    // When the destination is cleared, the linked view returns the children it holds from this view.
    public void releaseOriginIfNull(String newDestination) {
        if (newDestination == null && this.lastOrigin != null) {
            // Detaches only while the linked view's origin is still this view, matched by view id.
            if (this.lastOrigin.getLastOrigin() != null && this.getId() == this.lastOrigin.getLastOrigin().getId()) {
                this.lastOrigin.detachOrigin();
            }
        }
    }

    public void setDestination(String destination) {
        this.releaseOriginIfNull(destination);
        // Unregistering runs while the field still holds the old destination; registration then
        // uses the new one.
        registry.unregisterDestinationView(this);
        this.destination = destination;
        registry.registerDestinationView(this);
        this.attachToDestination();
    }

    public void setLastDestination(NamedLinkView lastOrigin) {
        this.lastOrigin = lastOrigin;
    }
}
