/*
 * Routes SAML messages through a list of bindings: sending picks the binding whose URI equals the
 * endpoint's binding attribute and encodes with it; receiving picks the first binding that claims
 * the inbound transport, installs that binding's security policy on the context, and decodes. Both
 * lookups throw the unchecked SAMLRuntimeException when nothing matches.
 */
package alrelix.sso.saml.processor;

import alrelix.sso.saml.context.SAMLMessageContext;

import java.util.ArrayList;
import java.util.List;

import org.opensaml.common.SAMLObject;
import org.opensaml.common.SAMLRuntimeException;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.ws.message.decoder.MessageDecoder;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.message.encoder.MessageEncoder;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.ws.security.SecurityPolicy;
import org.opensaml.ws.security.provider.StaticSecurityPolicyResolver;
import org.opensaml.ws.transport.InTransport;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @param <IN>
 * @param <OUT>
 */
public class SAMLProcessorImpl<IN extends SAMLObject, OUT extends SAMLObject> implements
		SAMLProcessor<IN, OUT> {

	Logger LOGGER = LoggerFactory.getLogger(SAMLProcessorImpl.class);

	private List<SAMLBinding> bindings = null;

	public SAMLProcessorImpl() {
		bindings = new ArrayList<SAMLBinding>();
	}

	public SAMLProcessorImpl(List<SAMLBinding> bindings) {
		// The given list is kept as is, so addBinding writes into the caller's list.
		this.bindings = bindings;
	}

	public void addBinding(SAMLBinding binding) {
		this.bindings.add(binding);
	}

	@Override
	public void sendMessage(SAMLMessageContext<IN, OUT, NameID> context, Endpoint endPoint)
			throws MessageEncodingException {
		SAMLBinding binding = getBinding(endPoint);
		MessageEncoder encoder = binding.getEncoder();

		encoder.encode(context);
	}

	@Override
	public void retrieveMessage(SAMLMessageContext<IN, OUT, NameID> context)
			throws MessageDecodingException, org.opensaml.xml.security.SecurityException {
		// The binding is chosen from the transport, not the message; the policy resolver must be
		// on the context before decode so decoding applies this binding's rules.
		SAMLBinding binding = getBinding(context.getInboundMessageTransport());
		SecurityPolicy securityPolicy = binding.getSecurityPolicy();

		context.setSecurityPolicyResolver(new StaticSecurityPolicyResolver(securityPolicy));

		MessageDecoder decoder = binding.getDecoder();
		decoder.decode(context);
	}

	public SAMLBinding getBinding(InTransport transport) {
		// only servlet request transports are accepted here
		HttpServletRequestAdapter in = (HttpServletRequestAdapter) transport;

		// List order decides: the first binding whose supports returns true wins, so a GET with
		// SAMLRequest goes to the redirect binding and a POST to the POST binding.
		for (SAMLBinding binding : bindings) {
			if (binding.supports(transport)) {
				LOGGER.debug("inbound binding uri : {} ", binding.getBindingURI());
				return binding;
			}
		}

		LOGGER.error("Error find SAMLBinding for Inbound transport ");
		throw new SAMLRuntimeException("Error find SAMLBinding for Inbound transport ");
	}

	public SAMLBinding getBinding(Endpoint endpoint) {
		return getBinding(endpoint.getBinding());
	}

	private SAMLBinding getBinding(String bindingName) {
		for (SAMLBinding binding : bindings) {
			// Exact, case-sensitive match on the URI; a null endpoint binding matches nothing and
			// ends in the exception below.
			if (binding.getBindingURI().equals(bindingName)) {
				LOGGER.debug("get binding for uri : {} ", bindingName);
				return binding;
			}
		}

		LOGGER.error("Error find SAMLBinding for Outbound transport ");
		throw new SAMLRuntimeException("Error find SAMLBinding for Outbound transport ");
	}

}
