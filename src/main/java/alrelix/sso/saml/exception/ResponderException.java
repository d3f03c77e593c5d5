package alrelix.sso.saml.exception;

/**
 * <p>
 * The status code for an error on the part of the responder.
 * </p>
 *
 */
public class ResponderException extends AbstractSAMLException {
	private static final long serialVersionUID = 9136316648954362269L;

	@Override
	public String getErrorCode() {
		// Top-level SAML status meaning the responding side was at fault.
		return "urn:oasis:names:tc:SAML:2.0:status:Responder";
	}
}
