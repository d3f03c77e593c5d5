/*
 * Checks that the validator accepts a freshly built LogoutRequest and throws ValidationException
 * once its ID is removed.
 */
package alrelix.sso.saml.message;

import static org.junit.Assert.fail;

import alrelix.sso.saml.ExampleContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.xml.validation.ValidationException;

public class SAML2MessageValidatorTest {

    @BeforeClass
    public static void startOpenSAML() {
        // Loading the shared SP context brings OpenSAML up for the builder and validator; the
        // returned context itself is not needed.
        ExampleContext.get("sp");
    }

    @Test
    public void acceptsAValidMessageAndRefusesOneWithoutID() throws Exception {
        // Destination and the last argument are null, so the request is minimal and removing the
        // ID is the only change before the second check.
        LogoutRequest request = new SingleLogoutBuilder().buildLogoutRequest("alice", ExampleContext.SP, null, null);
        SAML2MessageValidator.validate(request);

        request.setID(null);
        try {
            SAML2MessageValidator.validate(request);
            fail("validated without ID");
        } catch (ValidationException expected) {
        }
    }
}
