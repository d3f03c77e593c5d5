/*
 * Describes the SAML 2.0 HTTP-POST binding: it pairs a Velocity-based POST encoder with a POST
 * decoder, claims inbound HTTP POST requests that carry a SAML request or response parameter, and
 * builds the security policy for decoded messages. Spring must inject the context provider and
 * then call afterPropertiesSet, which creates the policy; until then getSecurityPolicy returns
 * null.
 */
package alrelix.sso.saml.processor;

import alrelix.sso.saml.SAMLConstants;
import alrelix.sso.saml.context.SAMLContextProvider;
import alrelix.sso.saml.policy.SignatureSecurityPolicyRule;

import java.util.List;

import org.apache.velocity.app.VelocityEngine;
import org.opensaml.common.binding.security.SAMLProtocolMessageXMLSignatureSecurityPolicyRule;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.saml2.binding.encoding.HTTPPostEncoder;
import org.opensaml.saml2.binding.security.SAML2HTTPPostSimpleSignRule;
import org.opensaml.ws.message.decoder.MessageDecoder;
import org.opensaml.ws.message.encoder.MessageEncoder;
import org.opensaml.ws.security.SecurityPolicy;
import org.opensaml.ws.security.SecurityPolicyRule;
import org.opensaml.ws.security.provider.BasicSecurityPolicy;
import org.opensaml.ws.transport.InTransport;
import org.opensaml.ws.transport.OutTransport;
import org.opensaml.ws.transport.http.HTTPInTransport;
import org.opensaml.ws.transport.http.HTTPOutTransport;
import org.opensaml.ws.transport.http.HTTPTransport;
import org.opensaml.xml.parse.ParserPool;
import org.opensaml.xml.signature.SignatureTrustEngine;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class HTTPPostBinding extends SAMLBindingImpl implements InitializingBean {

    public static final String POST_TEMPLATE = "/templates/saml2-post-binding.vm";

    @Autowired
    private SAMLContextProvider contextProvider;
    private SecurityPolicy securityPolicy;
    /**
     * Parser pool given to the simple-sign rule; only the Velocity constructor sets it, after the
     * delegated constructor has returned.
     */
    private ParserPool pool = null;

    public HTTPPostBinding(VelocityEngine engine, ParserPool pool) {
	// The encoder renders its output form through the template at POST_TEMPLATE.
	this(new HTTPPostEncoder(engine, POST_TEMPLATE), new HTTPPostDecoder(pool));
	this.pool = pool;
    }

    public HTTPPostBinding(MessageEncoder encoder, MessageDecoder decoder) {
	super(encoder, decoder);
    }

    @Override
    public String getBindingURI() {
	return SAMLConstants.SAML2_POST_BINDING_URI;
    }

    @Override
    public boolean supports(InTransport transport) {
	if (!(transport instanceof HTTPInTransport)) {
	    return false;
	}

	HTTPTransport t = (HTTPTransport) transport;
	// The method check ignores case, so "post" also matches; a GET with the same parameters is
	// claimed by the redirect binding instead.
	if (!"POST".equalsIgnoreCase(t.getHTTPMethod())) {

	    return false;
	}

	// Either parameter is enough; a POST carrying neither is not claimed, so the processor goes on
	// to later bindings.
	if (t.getParameterValue(SAMLConstants.SAML_REQUEST) == null && t.getParameterValue(SAMLConstants.SAML_RESPONSE) == null) {
	    return false;
	}

	return true;
    }

    @Override
    public boolean supports(OutTransport transport) {
	return transport instanceof HTTPOutTransport;
    }

    @Override
    public SecurityPolicy getSecurityPolicy() {
	return securityPolicy;
    }

    /*
     * HTTPPOST binding 에 필요한 securityPolicyRule 을 정의
     * 
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    @Override
    public void afterPropertiesSet() throws Exception {
	// Spring calls this after autowiring, so contextProvider is set here; one trust engine backs
	// all three rules.
	SignatureTrustEngine engine = contextProvider.getSignatureTrustEngine();

	securityPolicy = new BasicSecurityPolicy();

	// Rules go into the policy's own list and run in this order: simple-sign over the form fields,
	// the XML signature on the protocol message, then the local rule that checks the signature
	// profile and the issuer's signing key and marks the message authenticated.
	List<SecurityPolicyRule> securityPolicyRules = securityPolicy.getPolicyRules();

	securityPolicyRules
		.add(new SAML2HTTPPostSimpleSignRule(engine, pool, engine.getKeyInfoResolver()));
	securityPolicyRules.add(new SAMLProtocolMessageXMLSignatureSecurityPolicyRule(engine));
	securityPolicyRules.add(new SignatureSecurityPolicyRule(engine));
    }

}
