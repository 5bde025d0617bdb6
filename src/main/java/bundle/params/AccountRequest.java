/*
 * Builds an AccountRequest from a Bundle by running the inherited readBundle chain, and
 * RequestFactory registers its FACTORY under type 2.
 */
package bundle.params;

import android.os.Bundle;

public class AccountRequest extends FullRequest {

    private static AccountRequest fromBundle(Bundle bundle) {
        AccountRequest request = new AccountRequest();
        request.readBundle(bundle);
        return request;
    }

    public static final Creator<AccountRequest> FACTORY = bundle -> fromBundle(bundle);

}
