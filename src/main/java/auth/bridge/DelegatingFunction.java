/*
 * Adapts ResultMapper.mapResult to Function1 by casting each argument to RequestContext and
 * passing it along with the ResultMapper given at construction.
 */
package auth.bridge;

import kotlin.jvm.functions.Function1;
import request.RequestContext;

class DelegatingFunction implements Function1 {
    private final ResultMapper owner;

    @Override
    public Object invoke(Object obj) {
        return ResultMapper.mapResult(owner, (RequestContext) obj);
    }

    public DelegatingFunction(ResultMapper owner) {
        this.owner = owner;
    }
}
