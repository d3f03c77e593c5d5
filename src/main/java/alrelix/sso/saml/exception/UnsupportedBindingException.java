package alrelix.sso.saml.exception;

/**
 * <p>
 * The status code for unsupported binding
 * </p>
 *
 */
public class UnsupportedBindingException extends AbstractSAMLException {

	private static final long serialVersionUID = 8914871839319520744L;

	/**
	 * Carries no message or cause; only the status code from getErrorCode identifies the failure.
	 */
	public UnsupportedBindingException() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see alrelix.sso.saml.exception.AbstractSAMLException#getErrorCode()
	 */
	@Override
	public String getErrorCode() {
		return "urn:oasis:names:tc:SAML:2.0:status:UnsupportedBinding";
	}

}
