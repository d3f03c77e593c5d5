package alrelix.sso.saml.profile;

import alrelix.sso.saml.SAMLConstants;
import alrelix.sso.saml.context.SAMLMessageContext;
import alrelix.sso.saml.processor.SAMLProcessorImpl;
import alrelix.sso.saml.util.SAMLUtils;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLException;
import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.security.MetadataCriteria;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.ws.transport.InTransport;
import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.criteria.EntityIDCriteria;
import org.opensaml.xml.security.criteria.UsageCriteria;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureTrustEngine;
import org.opensaml.xml.validation.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Common send, receive and validation steps for profiles, delegating encoding and decoding to the
 * binding adaptor.
 */
public class WebSSOProfileBase {

	private static final Logger LOGGER = LoggerFactory.getLogger(WebSSOProfileBase.class);
	
	@Autowired(required=true)
	protected SAMLProcessorImpl bindingAdaptor;
	
	
	public String getProfileIdentifier() {
		return SAMLConstants.SAML2_WEBSSO_PROFILE_URI;
	}
	
    /**
     * send message
     * @param messageContext
     * @throws MessageEncodingException
     */
    protected <IN extends SAMLObject, OUT extends SAMLObject> void sendMessage(
            SAMLMessageContext<IN, OUT, NameID> messageContext)
            throws MessageEncodingException {

        // The outbound message must already be set on the context, or reading its element name
        // throws NullPointerException before anything is sent.
        LOGGER.debug("send {} message to {} ",
                new Object[]{
                        messageContext.getOutboundSAMLMessage()
                                .getElementQName().getLocalPart(),                                
                        messageContext.getPeerEntityId()
                }
        );
        
        bindingAdaptor.sendMessage(messageContext,
                messageContext.getPeerEntityEndpoint());
    }

    /**
     * receive message
     * @param messageContext
     * @throws MessageDecodingException
     * @throws org.opensaml.xml.security.SecurityException 
     */
    protected <IN extends SAMLObject, OUT extends SAMLObject> void retrieveMessage(
            SAMLMessageContext<IN, OUT, NameID> messageContext)
            throws MessageDecodingException, org.opensaml.xml.security.SecurityException {

        bindingAdaptor.retrieveMessage(messageContext);
        // Logged after decoding, because the inbound message and its issuer are only set by the
        // adaptor.
        LOGGER.debug("receive {} message from {} ",
                new Object[]{
        				messageContext.getInboundSAMLMessage()
                        .getElementQName().getLocalPart(),
                        messageContext.getInboundMessageIssuer()
                }
        );
    }

    /**
     * Gets the SAML 2.0 binding URI for the provided {@link InTransport}.
     * @param in InTransport implementation to get the binding URI from
     * @return binding URI
     * @throws Exception
     */
    protected String getBinding(InTransport in) throws Exception {
    	return bindingAdaptor.getBinding(in).getBindingURI();
    }
    
    
	/**
	 * verify issuer: the format, if present, must be the entity format and
	 * the issuer value must match the peer entity id.
	 * 
	 * @param issuer
	 * @param messageContext
	 */
	protected <IN extends SAMLObject, OUT extends SAMLObject> void verifyIssuer(
			Issuer issuer,
			SAMLMessageContext<IN, OUT, NameID> messageContext)
			throws SAMLException {

		// A missing format is accepted; any format other than the entity format is rejected.
		if ((issuer.getFormat() != null)
				&& (!issuer
						.getFormat()
						.equals("urn:oasis:names:tc:SAML:2.0:nameid-format:entity"))) {
			LOGGER.error("SAML Assertion is invalid");
			throw new SAMLException("SAML Assertion is invalid");
		}
		// Exact string match against the peer metadata's entity id, so a null issuer value is
		// rejected. Peer metadata must be set on the context.
		if (!(messageContext.getPeerEntityMetadata().getEntityID()
				.equals(issuer.getValue()))) {
			LOGGER.error("SAML Assertion is invalid");
			throw new SAMLException("SAML Assertion is invalid");
		}
	}    
	   
    /**
     * verify signature
     *
     * @param signature
     * @param messageContext
     * @throws org.opensaml.xml.security.SecurityException
     * @throws ValidationException
     */
    protected <IN extends SAMLObject, OUT extends SAMLObject> void verifySignature(
            Signature signature,
            SAMLMessageContext<IN, OUT, NameID> messageContext)
            throws org.opensaml.xml.security.SecurityException, ValidationException {

        // check the signature against the SAML signature profile before trust validation
        SAMLSignatureProfileValidator validator = new SAMLSignatureProfileValidator();
        // Checks the signature's structure against the SAML profile and throws ValidationException
        // before any key lookup happens.
        validator.validate(signature);

        SignatureTrustEngine trustEngine = messageContext.getLocalTrustEngine();
        if (trustEngine == null) {
            throw new org.opensaml.xml.security.SecurityException(
                    "Trust engine is not set, signature can't be verified");
        }

        String peerEntityId = messageContext.getPeerEntityId();
        QName peerRoleName = messageContext.getPeerEntityRole();

        // Limits candidate keys to signing keys of the peer entity in its role under the SAML 2.0
        // protocol, so the peer entity id and role must be set first.
        CriteriaSet criteriaSet = new CriteriaSet();
        criteriaSet.add(new EntityIDCriteria(peerEntityId));
        criteriaSet.add(new MetadataCriteria(peerRoleName,
                SAMLConstants.SAML20P_NS));
        criteriaSet.add(new UsageCriteria(UsageType.SIGNING));

        if (!trustEngine.validate(signature, criteriaSet)) {
            throw new ValidationException("Signature is not trusted or invalid");
        }
    }
    
    /**
     * Checks to see whether an endpoint's binding matches the binding specified.
     * @param endpoint
     * @param binding
     * @return true if the specified binding matches the endpoint's binding,
     * false otherwise.
     */
    protected boolean isEndpointMatching(Endpoint endpoint, String binding) {
        
        // A null endpoint binding gives false; a null binding argument throws
        // NullPointerException.
        if (binding.equals(endpoint.getBinding())) {
            return true;
        } else {
            return false;
        }
        
    }
    
    
	/**
	 * Checks whether the time lies within skewInSec seconds of now.
	 * 
	 * @param skewInSec
	 * @param time
	 * @return
	 */
	protected boolean isDateTimeSkewValid(int skewInSec, DateTime time) {
		long current = SAMLUtils.now().getMillis();
		// Both bounds are exclusive. With skewInSec 60 and now at 1,000,000 ms, only times
		// strictly between 940,000 and 1,060,000 pass. skewInSec * 1000 is computed in int, so
		// skewInSec must stay below 2,147,484.
		if (time.isAfter(current - (skewInSec * 1000))
				&& time.isBefore(current + (skewInSec * 1000))) {
			return true;
		}
		return false;
	}  
    
}
