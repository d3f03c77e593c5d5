/*
 * No-op SAMLLogger: both log overloads, with or without an exception, accept the operation, result
 * and message context and discard them, so callers can log without producing any output.
 */
package alrelix.sso.saml.log;

import alrelix.sso.saml.context.SAMLMessageContext;

import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.NameID;

public class SAMLEmptyLogger implements SAMLLogger {
    
    public <IN extends SAMLObject, OUT extends SAMLObject> void log(String operation,
            String result, SAMLMessageContext<IN, OUT, NameID> context) {
        // nothing to do
    }

    public <IN extends SAMLObject, OUT extends SAMLObject> void log(String operation,
            String result, SAMLMessageContext<IN, OUT, NameID> context, Exception e) {
        // nothing to do
    }
    
}
