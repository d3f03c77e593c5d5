/*
 * Sends an outbound SAML message to an endpoint and decodes an inbound one, both through a message
 * context typed by request, response and NameID.
 */
package alrelix.sso.saml.processor;

import alrelix.sso.saml.context.SAMLMessageContext;

import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.message.encoder.MessageEncodingException;

/**
 * @param <IN>
 * @param <OUT>
 */
public interface SAMLProcessor<IN extends SAMLObject, OUT extends SAMLObject> {

    /**
     * Encodes the context's outbound message with the binding that the endpoint names.
     */
    public void sendMessage(SAMLMessageContext<IN, OUT, NameID> context, Endpoint endPoint)
	    throws MessageEncodingException;

    /**
     * Decodes the inbound message from the context's transport, applying that binding's security
     * policy.
     */
    public void retrieveMessage(SAMLMessageContext<IN, OUT, NameID> context)
	    throws MessageDecodingException, org.opensaml.xml.security.SecurityException;

}
