package alrelix.sso.saml.exception;

/**
 * <p>
 * The status code for an error on the part of the requester.
 * </p>
 *
 */
public class RequesterException extends AbstractSAMLException {
	private static final long serialVersionUID = 6553781633204834276L;

	@Override
	public String getErrorCode() {
		// Top-level SAML status meaning the request itself was at fault.
		return "urn:oasis:names:tc:SAML:2.0:status:Requester";
	}
}
