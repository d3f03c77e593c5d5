/*
 * Validates a SAML 2.0 object in two passes: first with the schema validator suite, then with the
 * specification validator suite, both looked up by name in the global OpenSAML Configuration.
 */
package alrelix.sso.saml.message;

import alrelix.sso.saml.SAMLConstants;

import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.validation.ValidationException;
import org.opensaml.xml.validation.ValidatorSuite;

public class SAML2MessageValidator {
    public static void validate(XMLObject inbound) throws ValidationException {
        ValidatorSuite schemaValidator = Configuration
                .getValidatorSuite(SAMLConstants.SAML2_SCHEMA_VALIDATOR);
        // A schema failure throws ValidationException here, so the spec rules never run on
        // malformed input.
        schemaValidator.validate(inbound);
        ValidatorSuite specValidator = Configuration.getValidatorSuite(SAMLConstants.SAML2_SPEC_VALIDATOR);
        specValidator.validate(inbound);
    }

}
