/*
 * Receiving side of a named link: once named, it registers in the LinkRegistry and pulls in the
 * children of the DestinationLinkView found for that name. setOrigin and detachOrigin keep the
 * two-way link with DestinationLinkView in step, so children can be handed back when the link
 * changes.
 */
package app.viewlinks;

import com.facebook.react.uimanager.ThemedReactContext;

import registry.LinkRegistry;

public class NamedLinkView extends LinkContainerView {

    private LinkRegistry registry;

    private DestinationLinkView lastOrigin;
    private String name;

    public NamedLinkView(ThemedReactContext reactContext, LinkRegistry registry) {
        super(reactContext);
        this.registry = registry;
    }

    private void attachToOrigin() {
        DestinationLinkView destinationLinkView = registry.findDestinationView(this.name);
        if (destinationLinkView != null) {
            // Returns children to any previous origin before taking the new one's, since
            // moveChildrenTo clears its target first.
            detachOrigin();
            destinationLinkView.moveChildrenTo(this);
            this.setOrigin(destinationLinkView);
        }
    }

    public DestinationLinkView getLastOrigin() {
        return lastOrigin;
    }

    public String getName() {
        return this.name;
    }

    public void setOrigin(DestinationLinkView destinationLinkView) {
        this.lastOrigin = destinationLinkView;
        destinationLinkView.setLastDestination(this);
    }

    // Hands the children back to the origin and forgets it.
    public void detachOrigin() {
        if (this.lastOrigin != null) {
            this.moveChildrenTo(this.lastOrigin);
            // Clears the origin's back reference, so a later null destination on that origin finds
            // no linked view to detach.
            this.lastOrigin.setLastDestination(null);
            this.lastOrigin = null;
        }
    }

    public void setName(String name) {
        this.name = name;
        registry.registerNamedView(this);
        attachToOrigin();
    }
}
