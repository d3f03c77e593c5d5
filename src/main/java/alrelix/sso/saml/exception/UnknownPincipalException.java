package alrelix.sso.saml.exception;

/**
 * <p>
 * The status code for an unknown principal.
 * </p>
 *
 */
public class UnknownPincipalException extends AbstractSAMLException {
	private static final long serialVersionUID = -325147453693071929L;

	@Override
	public String getErrorCode() {
		// Second-level SAML status, nested under a top-level Requester or Responder code.
		return "urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal";
	}
}
