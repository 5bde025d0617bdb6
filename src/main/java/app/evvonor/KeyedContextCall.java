/*
 * Holds a Key and a Node until invoke, which forwards them to LazyHandlers.computeForKey and
 * returns whatever it yields.
 */
package app.evvonor;

import functions.Computation;
import keys.Key;
import model.Node;

class KeyedContextCall implements Computation {
    private final Key key;
    private final Node context;

    public KeyedContextCall(Key key, Node node) {
        this.key = key;
        this.context = node;
    }

    @Override
    public Object invoke() {
        return LazyHandlers.computeForKey(this.key, this.context);
    }
}
