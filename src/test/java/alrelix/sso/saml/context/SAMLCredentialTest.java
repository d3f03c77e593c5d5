/*
 * Checks that SAMLCredential keeps its name id, entities, creation instant and attributes through
 * Java serialization, and how absent attributes and equality behave.
 */
package alrelix.sso.saml.context;

import static alrelix.sso.saml.ExampleContext.*;
import static org.junit.Assert.*;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;

public class SAMLCredentialTest {

    /**
     * Restores the system clock after each test, so the fixed time cannot leak into other tests.
     */
    @After
    public void resetClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void holdsTheResultAndSurvivesSerialization() throws Exception {
        // The Joda clock reads 1000 ms only while the credential is built, so an instant of 1000
        // on the copy shows it was captured at construction and survived serialization.
        DateTimeUtils.setCurrentMillisFixed(1000);
        SAMLCredential credential = new SAMLCredential("alice", SP, IDP);
        credential.setAttribute("mail", "alice@example.com");
        DateTimeUtils.setCurrentMillisSystem();

        SAMLCredential copy = (SAMLCredential) copy(credential);

        assertEquals("alice", copy.getNameId());
        assertEquals(SP, copy.getLocalEntityId());
        assertEquals(IDP, copy.getPeerEntityId());
        assertEquals(1000, copy.getInstant().getMillis());
        assertEquals("alice@example.com", copy.getAttribute("mail"));
        // An unknown attribute yields a NullVal object rather than null, and the two-argument form
        // returns the given default instead.
        assertTrue(copy.getAttribute("phone") instanceof SAMLCredential.NullVal);
        assertEquals("none", copy.getAttribute("phone", "none"));
        // The copy equals the original, while a different name id makes two credentials unequal.
        assertEquals(credential, copy);
        assertFalse(copy.equals(new SAMLCredential("bob", SP, IDP)));
    }
}
