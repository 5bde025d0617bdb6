/*
 * A form parameter builder that adds a duid field. Its cast relies on addParameter returning this
 * same builder.
 */
package auth.oauth;

import auth.protocol.FormParameterBuilder;

public class TokenRequestBuilder extends FormParameterBuilder {
    public TokenRequestBuilder setDuid(String duid) {
        return (TokenRequestBuilder) addParameter("duid", duid);
    }
}
