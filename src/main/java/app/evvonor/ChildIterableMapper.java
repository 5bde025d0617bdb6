/*
 * Gives a traversal the successors of a node by casting it to Element and returning
 * LazyHandlers.childrenOf; INSTANCE is a shared stateless instance.
 */
package app.evvonor;

import model.Element;
import traversal.Traversal;

class ChildIterableMapper implements Traversal.Successors {
    public static final ChildIterableMapper INSTANCE = new ChildIterableMapper();

    public ChildIterableMapper() {
    }

    @Override
    public final Iterable successors(Object obj) {
        return LazyHandlers.childrenOf((Element) obj);
    }
}
