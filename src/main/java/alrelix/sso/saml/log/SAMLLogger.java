package alrelix.sso.saml.log;

import alrelix.sso.saml.context.SAMLMessageContext;

import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.NameID;

/**
 * Records the outcome of a SAML operation with its message context; one overload also takes the
 * exception that occurred.
 */
public interface SAMLLogger {

    /**
     * Log method
     * 
     * @param operation
     * @param result
     * @param context
     * @param e
     */
    public <IN extends SAMLObject, OUT extends SAMLObject> void log(final String operation,
            final String result, final SAMLMessageContext<IN, OUT, NameID> context, final Exception e);

    /**
     * Log method
     * 
     * @param operation
     * @param result
     * @param context
     */
    public <IN extends SAMLObject, OUT extends SAMLObject> void log(final String operation,
            final String result, final SAMLMessageContext<IN, OUT, NameID> context);

}
