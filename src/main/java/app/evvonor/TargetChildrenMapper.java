/*
 * Traversal successor function that casts each visited object to Node and asks
 * LazyHandlers.childrenOfNode, with the captured target, for its children.
 */
package app.evvonor;

import model.Node;
import traversal.Traversal;

class TargetChildrenMapper implements Traversal.Successors {
    private final LazyHandlers target;

    public TargetChildrenMapper(LazyHandlers target) {
        this.target = target;
    }

    @Override
    public final Iterable successors(Object obj) {
        return LazyHandlers.childrenOfNode(this.target, (Node) obj);
    }
}
