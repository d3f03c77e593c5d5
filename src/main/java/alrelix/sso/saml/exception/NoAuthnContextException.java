package alrelix.sso.saml.exception;

/**
 * <p>
 * The status code if a desired AuthnContext cannot be provided
 * </p>
 *
 */
public class NoAuthnContextException extends AbstractSAMLException {
	private static final long serialVersionUID = -7661850776815053419L;

	@Override
	public String getErrorCode() {
		// Full status URN, used when the requested AuthnContext cannot be met.
		return "urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext";
	}
}
