/*
 * Describes the SAML 2.0 HTTP-Redirect (deflate) binding: it pairs the deflate encoder with a
 * decoder built on a parser pool, claims inbound HTTP GET requests that carry a SAML request or
 * response parameter, and builds the security policy for decoded messages. The policy is created
 * in afterPropertiesSet once Spring has injected the context provider; until then
 * getSecurityPolicy returns null.
 */
package alrelix.sso.saml.processor;

import alrelix.sso.saml.SAMLConstants;
import alrelix.sso.saml.context.SAMLContextProvider;
import alrelix.sso.saml.policy.SignatureSecurityPolicyRule;

import java.util.List;

import org.opensaml.common.binding.security.SAMLProtocolMessageXMLSignatureSecurityPolicyRule;
import org.opensaml.saml2.binding.decoding.HTTPRedirectDeflateDecoder;
import org.opensaml.saml2.binding.encoding.HTTPRedirectDeflateEncoder;
import org.opensaml.saml2.binding.security.SAML2HTTPRedirectDeflateSignatureRule;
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

public class HTTPRedirectDeflateBinding extends SAMLBindingImpl implements InitializingBean {

	@Autowired
	private SAMLContextProvider contextProvider;

    private SecurityPolicy securityPolicy;

    /**
     * Redirect encoder decoder 를 사용하도록 binding 정의
     * 
     * @param pool
     */
    public HTTPRedirectDeflateBinding(ParserPool pool) {
	// No template is needed here, unlike the POST binding; only the decoder uses the parser pool.
	this(new HTTPRedirectDeflateEncoder(), new HTTPRedirectDeflateDecoder(pool));
    }

    public HTTPRedirectDeflateBinding(MessageEncoder encoder, MessageDecoder decoder) {
	super(encoder, decoder);
    }

    @Override
    public String getBindingURI() {
	return SAMLConstants.SAML2_REDIRECT_BINDING_URI;
    }

    /*
     * transport protocol을 분석해서 해당 binding 인지 아닌지 판단
     */
    @Override
    public boolean supports(InTransport transport) {
	if (!(transport instanceof HTTPInTransport)) {
	    return false;
	}

	HTTPTransport t = (HTTPTransport) transport;
	// Only GET is claimed, case ignored; POST requests with the same parameters are left to the
	// POST binding.
	if (!"GET".equalsIgnoreCase(t.getHTTPMethod())) {
	    return false;
	}

	// Either parameter is enough; a GET with neither, such as an ordinary page request, is not
	// claimed.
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
     * http protocol 에 필요한 binding 정보를 다음과 같이 정의
     */
    @Override
    public void afterPropertiesSet() throws Exception {
	// contextProvider is autowired before Spring calls this, so it is usable here; the same trust
	// engine backs all three rules.
	SignatureTrustEngine engine = contextProvider.getSignatureTrustEngine();
	securityPolicy = new BasicSecurityPolicy();

	List<SecurityPolicyRule> securityPolicyRules = securityPolicy.getPolicyRules();
	// Order matters: the redirect rule checks the signature carried in the query string, the XML
	// signature rule checks one embedded in the message, and SignatureSecurityPolicyRule runs last
	// to check the profile and trust and set the authenticated flag.
	securityPolicyRules.add(new SAML2HTTPRedirectDeflateSignatureRule(engine));
	securityPolicyRules.add(new SAMLProtocolMessageXMLSignatureSecurityPolicyRule(engine));
	securityPolicyRules.add(new SignatureSecurityPolicyRule(engine));
    }

}
