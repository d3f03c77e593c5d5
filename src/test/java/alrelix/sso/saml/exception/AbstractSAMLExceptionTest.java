/*
 * Checks that each exception type, built with no arguments, reports its matching SAML 2.0 status
 * code URI through getErrorCode.
 */
package alrelix.sso.saml.exception;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.opensaml.saml2.core.StatusCode;

public class AbstractSAMLExceptionTest {

    @Test
    public void eachExceptionGivesItsSaml2StatusCode() {
        // Each line uses the no-argument constructor, so the status code must come from the type
        // itself, not from a constructor argument.
        assertEquals(StatusCode.AUTHN_FAILED_URI, new AuthnFailedException().getErrorCode());
        assertEquals(StatusCode.INVALID_ATTR_NAME_VALUE_URI, new InvalidAttrNameOrValueException().getErrorCode());
        assertEquals(StatusCode.NO_AUTHN_CONTEXT_URI, new NoAuthnContextException().getErrorCode());
        assertEquals(StatusCode.REQUESTER_URI, new RequesterException().getErrorCode());
        assertEquals(StatusCode.RESPONDER_URI, new ResponderException().getErrorCode());
        assertEquals(StatusCode.UNKNOWN_PRINCIPAL_URI, new UnknownPincipalException().getErrorCode());
        assertEquals(StatusCode.UNSUPPORTED_BINDING_URI, new UnsupportedBindingException().getErrorCode());
    }
}
