package alrelix.sso.saml.exception;

/**
 * <p>
 * The status code if authentication failed.
 * </p>
 *
 */
public class AuthnFailedException extends AbstractSAMLException {
	private static final long serialVersionUID = 1415408169261143118L;

	@Override
	public String getErrorCode() {
		// Full status URN rather than a short name; the same for every instance.
		return "urn:oasis:names:tc:SAML:2.0:status:AuthnFailed";
	}
}
