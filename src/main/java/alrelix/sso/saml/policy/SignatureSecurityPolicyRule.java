package alrelix.sso.saml.policy;

import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.binding.SAMLMessageContext;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.security.MetadataCriteria;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.ws.message.MessageContext;
import org.opensaml.ws.security.SecurityPolicyException;
import org.opensaml.ws.security.SecurityPolicyRule;
import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.criteria.EntityIDCriteria;
import org.opensaml.xml.security.criteria.UsageCriteria;
import org.opensaml.xml.signature.SignatureTrustEngine;
import org.opensaml.xml.validation.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 보안정책화 담당 룰로 신뢰성 검증 담당
 */
public class SignatureSecurityPolicyRule implements SecurityPolicyRule {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SignatureSecurityPolicyRule.class);
	private SignatureTrustEngine engine = null;
	
    /**
     * The engine is shared with the library signature rules built by the binding policies, so
     * every rule checks keys against the same source.
     */
    public SignatureSecurityPolicyRule(SignatureTrustEngine engine) {
	this.engine = engine;
    }

    /*
     * signable message 인 경우에만 signature 검증
     * @see org.opensaml.ws.security.SecurityPolicyRule#evaluate(org.opensaml.ws.message.MessageContext)
     */
    @Override
    public void evaluate(MessageContext context) throws SecurityPolicyException {
	// Messages that cannot carry a signature pass without any check and are never marked
	// authenticated here.
	if (!(context.getInboundMessage() instanceof SignableSAMLObject)) {
	    LOGGER.info("Inbound message is not a signable");
	    return;
	}

	SignableSAMLObject inMessage = (SignableSAMLObject) context.getInboundMessage();

	// Unsigned messages also pass, so this rule alone never rejects a message for lacking a
	// signature.
	if (inMessage.isSigned() == false) {
	    LOGGER.info("Inbound message is not signed");
	    return;
	}

	// The profile check runs before the trust check. Any failure, including a context that is not
	// a SAMLMessageContext, is rethrown as SecurityPolicyException with only the message text.
	try {
	    verifySignature(inMessage);
	    verifyTrust(inMessage, context, engine);
	} catch (Exception e) {
	    LOGGER.error("Error signature in verifying signature or trust relation with peer");
	    throw new SecurityPolicyException(e.getLocalizedMessage());
	}
    }

    /**
     * @param inMessage
     * @throws ValidationException
     */
    private void verifySignature(SignableSAMLObject inMessage) throws ValidationException {
	// This checks only the signature's structure against the SAML signature profile, not the
	// cryptographic value.
	SAMLSignatureProfileValidator validator = new SAMLSignatureProfileValidator();
	validator.validate(inMessage.getSignature());
    }

    /**
     * metadata 정보를 제공하며 신뢰할수 있는 인증서인지 검증
     * 
     * @param inMessage
     * @param context
     * @param trustEngine
     * @throws org.opensaml.xml.security.SecurityException
     */
    private void verifyTrust(SignableSAMLObject inMessage, MessageContext context, SignatureTrustEngine trustEngine)
	    throws org.opensaml.xml.security.SecurityException {

	SAMLMessageContext messageContext = (SAMLMessageContext) context;
	CriteriaSet criteriaSet = new CriteriaSet();
	// The key must be a signing key for the inbound issuer, taken from the descriptor of the
	// context's peer role under the SAML 2.0 protocol.
	criteriaSet.add(new EntityIDCriteria(messageContext.getInboundMessageIssuer()));
	criteriaSet.add(new UsageCriteria(UsageType.SIGNING));
	criteriaSet.add(new MetadataCriteria(messageContext.getPeerEntityRole(), SAMLConstants.SAML20P_NS));

	if (!trustEngine.validate(inMessage.getSignature(), criteriaSet)) {
	    throw new org.opensaml.xml.security.SecurityException("Signature is not trusted for "
		    + messageContext.getInboundMessageIssuer());
	}

	// This is reached only if the signature is trusted; a failed trust check throws first and
	// leaves the flag unset.
	messageContext.setInboundSAMLMessageAuthenticated(true);
    }
}
