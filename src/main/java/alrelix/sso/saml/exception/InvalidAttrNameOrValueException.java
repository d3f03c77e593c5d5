package alrelix.sso.saml.exception;

/**
 * <p>
 * The status code if invalid attribute name or value was provided
 * </p>
 *
 */
public class InvalidAttrNameOrValueException extends AbstractSAMLException {
	private static final long serialVersionUID = -21559139858219875L;

	@Override
	public String getErrorCode() {
		// Full status URN, used when an attribute name or value is rejected.
		return "urn:oasis:names:tc:SAML:2.0:status:InvalidAttrNameOrValue";
	}
}
