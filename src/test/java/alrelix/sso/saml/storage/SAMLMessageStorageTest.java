/*
 * Tests SAMLMessageStorage, which keeps SAML messages in an HTTP session under string keys. It
 * checks lookup by key and by message type, listing the keys, and removal that a second storage on
 * the same session also sees. It also checks lifetimes measured on the Joda clock, which the tests
 * fix and reset afterwards, and that entries survive serialization of the session. SAMLObjectEntry
 * equality is checked after copying.
 */
package alrelix.sso.saml.storage;

import static org.junit.Assert.*;

import alrelix.sso.saml.ExampleContext;
import alrelix.sso.saml.message.SingleLogoutBuilder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.xml.namespace.QName;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.StatusCode;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

public class SAMLMessageStorageTest {

    private final MockHttpSession session = new MockHttpSession();
    private final SingleLogoutBuilder builder = new SingleLogoutBuilder();

    @BeforeClass
    public static void startOpenSAML() {
        // The SP's example context is loaded once, before any test, ahead of the builders creating
        // SAML objects.
        ExampleContext.get("sp");
    }

    @After
    public void resetClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    private LogoutRequest request() throws Exception {
        return builder.buildLogoutRequest("alice", ExampleContext.SP, null, null);
    }

    @Test
    public void keepsMessagesInTheSession() throws Exception {
        LogoutRequest request = request();
        LogoutResponse response = builder.buildLogoutResponse(ExampleContext.IDP, new QName(StatusCode.SUCCESS_URI),
                request.getID(), null);
        SAMLMessageStorage storage = new SAMLMessageStorage(session);
        // The request is stored without a lifetime, while the response is given 60,000 ms.
        storage.put(request.getID(), request);
        storage.put(response.getID(), response, 60000);

        assertSame(request, storage.get(request.getID()));
        assertEquals(Collections.singletonList(response), storage.get(LogoutResponse.class));
        assertEquals(new HashSet<String>(Arrays.asList(request.getID(), response.getID())), storage.all());

        MockHttpServletRequest sameSession = new MockHttpServletRequest();
        sameSession.setSession(session);
        // A storage built from a request carrying the same session sees the same entries, so
        // removing through it leaves one entry for the first storage.
        SAMLMessageStorage again = new SAMLMessageStorage(sameSession);
        assertSame(response, again.remove(response.getID()));
        assertNull(storage.get(response.getID()));
        assertEquals(1, storage.size());
    }

    @Test
    public void entriesExpireUnlessReadAndExpiredOnesAreDropped() throws Exception {
        LogoutRequest read = request();
        LogoutRequest unread = request();
        // The clock is fixed only after the messages are built, so the two 1000 ms entries are
        // stored at time 0.
        DateTimeUtils.setCurrentMillisFixed(0);
        SAMLMessageStorage storage = new SAMLMessageStorage(session);
        storage.put("read", read, 1000);
        storage.put("unread", unread, 1000);
        storage.put("kept", request());

        DateTimeUtils.setCurrentMillisFixed(800);
        // Read at 800, within its lifetime; reading it again at 1500 still succeeds, while the
        // unread entry has lapsed at 1000.
        assertSame(read, storage.get("read"));
        DateTimeUtils.setCurrentMillisFixed(1500);
        assertSame(read, storage.get("read"));
        assertNull(storage.get("unread"));
        // The type lookup counts only live entries, here "read" and "kept". Removing the lapsed
        // key returns null, and two entries remain.
        assertEquals(2, storage.get(LogoutRequest.class).size());
        assertNull(storage.remove("unread"));
        assertEquals(2, storage.size());

        // The last read at 1500 plus the 1000 ms lifetime ends at 2500, so at 2600 a fresh storage
        // lists only the entry stored without a lifetime.
        DateTimeUtils.setCurrentMillisFixed(2600);
        assertEquals(Collections.singleton("kept"), new SAMLMessageStorage(session).all());
    }

    @Test
    public void entriesSurviveSerializationOfTheSession() throws Exception {
        LogoutRequest request = request();
        new SAMLMessageStorage(session).put(request.getID(), request);

        MockHttpSession restored = new MockHttpSession();
        // The session's state is copied through serialization and loaded into a new session, as a
        // restored session would be.
        restored.deserializeState((Serializable) ExampleContext.copy(session.serializeState()));

        LogoutRequest copy = (LogoutRequest) new SAMLMessageStorage(restored).get(request.getID());
        // The restored message is a separate object but keeps the same ID and name ID value.
        assertNotSame(request, copy);
        assertEquals(request.getID(), copy.getID());
        assertEquals("alice", copy.getNameID().getValue());

        SAMLObjectEntry<LogoutRequest> entry = new SAMLObjectEntry<LogoutRequest>(request);
        // Two serialized copies of one entry must be equal with equal hash codes, yet a copy must
        // not equal a new entry wrapping the same request.
        Object first = ExampleContext.copy(entry), second = ExampleContext.copy(entry);
        assertEquals(first.hashCode(), second.hashCode());
        assertEquals(first, second);
        assertFalse(first.equals(new SAMLObjectEntry<LogoutRequest>(request)));
    }
}
