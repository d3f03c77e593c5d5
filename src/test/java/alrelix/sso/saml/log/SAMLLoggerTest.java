/*
 * Checks that the single logout profile logs through its injected samlLogger field. The test first
 * confirms that the SP context wires a no-op SAMLEmptyLogger, then swaps in a recording logger by
 * reflection, sends a LogoutRequest, and reads back the operation, result and context that were
 * recorded. The original logger is restored in finally because the profile bean is shared with
 * other tests through the cached example context.
 */
package alrelix.sso.saml.log;

import static alrelix.sso.saml.ExampleContext.bean;
import static org.junit.Assert.*;

import alrelix.sso.saml.context.SAMLContextProvider;
import alrelix.sso.saml.context.SAMLMessageContext;
import alrelix.sso.saml.profile.SingleLogoutProfileImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.NameID;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

public class SAMLLoggerTest {

    @Test
    public void theProfileLogsThroughTheWiredLogger() throws Exception {
        SingleLogoutProfileImpl profile = bean("sp", SingleLogoutProfileImpl.class);
        // The field is read by name through reflection, so renaming samlLogger in the profile
        // breaks this test.
        Object wired = ReflectionTestUtils.getField(profile, "samlLogger");
        assertTrue(wired instanceof SAMLEmptyLogger);
        ((SAMLLogger) wired).log(null, null, null, null);

        final List<Object> logged = new ArrayList<Object>();
        // The recording logger ignores the overload that takes an exception and records only the
        // three-argument form, so the assertions pass only if the send logs without an exception.
        ReflectionTestUtils.setField(profile, "samlLogger", new SAMLLogger() {
            public <IN extends SAMLObject, OUT extends SAMLObject> void log(String operation, String result,
                    SAMLMessageContext<IN, OUT, NameID> context, Exception e) {
            }

            public <IN extends SAMLObject, OUT extends SAMLObject> void log(String operation, String result,
                    SAMLMessageContext<IN, OUT, NameID> context) {
                // Entries are added in a fixed order, so indexes 0, 1 and 2 hold operation, result
                // and context.
                logged.add(operation);
                logged.add(result);
                logged.add(context);
            }
        });
        try {
            SAMLMessageContext<SAMLObject, LogoutRequest, NameID> context = bean("sp", SAMLContextProvider.class)
                    .buildOutboundMessageContext(new MockHttpServletRequest(), new MockHttpServletResponse());
            profile.sendLogoutRequest(context, "alice");
            assertEquals("LogoutRequest", logged.get(0));
            assertEquals("SUCCESS", logged.get(1));
            assertSame(context, logged.get(2));
        } finally {
            ReflectionTestUtils.setField(profile, "samlLogger", wired);
        }
    }
}
