/*
 * Holds the encoder and decoder that each concrete binding supplies, leaving URI, transport checks
 * and security policy to subclasses.
 */
package alrelix.sso.saml.processor;

import org.opensaml.ws.message.decoder.MessageDecoder;
import org.opensaml.ws.message.encoder.MessageEncoder;

public abstract class SAMLBindingImpl implements SAMLBinding {

	private MessageEncoder encoder;
	private MessageDecoder decoder;

	/**
	 * Both are stored as given and returned unchanged by the getters below.
	 */
	public SAMLBindingImpl(MessageEncoder encoder, MessageDecoder decoder) {
		this.encoder = encoder;
		this.decoder = decoder;
	}

	@Override
	public MessageEncoder getEncoder() {
		return this.encoder;
	}

	@Override
	public MessageDecoder getDecoder() {
		return this.decoder;
	}
}
