/*
 * Adapts SessionValueSource.getServiceLocator to the no-argument Supplier interface, calling it
 * with the owner captured at construction on each invoke.
 */
package auth.bridge;

import functional.Supplier;

class DelegatingSupplier implements Supplier {
    private final SessionValueSource owner;

    @Override
    public Object invoke() {
        return SessionValueSource.getServiceLocator(owner);
    }

    public DelegatingSupplier(SessionValueSource owner) {
        this.owner = owner;
    }
}
