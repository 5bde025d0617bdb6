/*
 * Captures an Item and a boolean so that invoke can later call ResolveHandlers.resolveFlagged with
 * exactly those two values.
 */
package app.evvonor;

import functions.Computation;
import model.Item;

class FlaggedValueCall implements Computation {
    private final Item value;
    private final boolean flag;

    public FlaggedValueCall(Item item, boolean flag) {
        this.value = item;
        this.flag = flag;
    }

    @Override
    public Object invoke() {
        return ResolveHandlers.resolveFlagged(this.value, this.flag);
    }
}
