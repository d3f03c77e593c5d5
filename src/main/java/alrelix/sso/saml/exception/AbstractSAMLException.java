package alrelix.sso.saml.exception;

import org.opensaml.common.SAMLException;

/**
 * <p>
 * An SAML related exception base
 * </p>
 *
 */
public abstract class AbstractSAMLException extends SAMLException {
	/**
	 * Each subclass stands for one failure and returns a fixed SAML 2.0 status code URN.
	 */
	private static final long serialVersionUID = 5406597461791111911L;

	/**
	 * returns SAML 2.0 error code.
	 * 
	 * @return error code
	 */
	public abstract String getErrorCode();
}
