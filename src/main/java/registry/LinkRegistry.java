/*
 * Keeps two HashMaps, one keyed by name and one by destination. They are unsynchronized, so every
 * call must come from one thread.
 */
package registry;

import app.viewlinks.DestinationLinkView;
import app.viewlinks.NamedLinkView;

import java.util.HashMap;
import java.util.Map;

/**
 * The linked views of a screen: each named view under its name, each destination view under its
 * destination, so that either side finds the other when it is set.
 */
public class LinkRegistry {
    /**
     * A later view registered under the same key replaces the earlier one in either map.
     */
    private final Map<String, NamedLinkView> namedViews = new HashMap<>();
    private final Map<String, DestinationLinkView> destinationViews = new HashMap<>();

    public NamedLinkView findNamedView(String name) {
        return namedViews.get(name);
    }

    public DestinationLinkView findDestinationView(String destination) {
        return destinationViews.get(destination);
    }

    public void registerNamedView(NamedLinkView view) {
        // A null name becomes a valid HashMap key, so findNamedView(null) returns that view.
        namedViews.put(view.getName(), view);
    }

    public void registerDestinationView(DestinationLinkView view) {
        // A view with no destination is not registered, so findDestinationView cannot find it.
        if (view.getDestination() != null) {
            destinationViews.put(view.getDestination(), view);
        }
    }

    /** Only while the view is the one registered under its destination. */
    public void unregisterDestinationView(DestinationLinkView view) {
        // Compared by identity. For example, if view A and then view B register under "home", A's
        // unregister leaves B in place.
        if (destinationViews.get(view.getDestination()) == view) {
            destinationViews.remove(view.getDestination());
        }
    }
}
