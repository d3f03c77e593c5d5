/*
 * Tests the logout message builder: a LogoutRequest's generated ID, version, issuer, NameID and
 * destination, a LogoutResponse's status, InResponseTo, issuer and destination, and marshalling a
 * message as a child of an existing DOM element.
 */
package alrelix.sso.saml.message;

import static alrelix.sso.saml.ExampleContext.*;
import static org.junit.Assert.*;

import alrelix.sso.saml.ExampleContext;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.xml.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SingleLogoutBuilderTest {

    @BeforeClass
    public static void startOpenSAML() {
        // The SP context is loaded only to start OpenSAML before any builder runs.
        ExampleContext.get("sp");
    }

    @Test
    public void buildsLogoutMessagesAndAddsThemToElements() throws Exception {
        SingleLogoutBuilder builder = new SingleLogoutBuilder();
        LogoutRequest request = builder.buildLogoutRequest("alice", SP, "https://idp.example.com/saml/slo/post", null);
        // IDs must be '_' followed by hex digits, which keeps them valid xs:ID values, and a
        // second build must give a different ID.
        assertTrue(request.getID(), request.getID().matches("_[0-9a-f]+"));
        assertFalse(request.getID().equals(builder.buildLogoutRequest("alice", SP, null, null).getID()));
        assertEquals(SAMLVersion.VERSION_20, request.getVersion());
        assertEquals(SP, request.getIssuer().getValue());
        assertEquals("alice", request.getNameID().getValue());
        assertEquals("https://idp.example.com/saml/slo/post", request.getDestination());

        // The status is passed as a QName whose local part is the status URI, and the request's ID
        // becomes InResponseTo.
        LogoutResponse response = builder.buildLogoutResponse(IDP, new QName(StatusCode.REQUESTER_URI),
                request.getID(), "https://sp.example.com/saml/slo/post");
        assertEquals(StatusCode.REQUESTER_URI, response.getStatus().getStatusCode().getValue());
        assertEquals(request.getID(), response.getInResponseTo());
        assertEquals(IDP, response.getIssuer().getValue());
        assertEquals("https://sp.example.com/saml/slo/post", response.getDestination());

        // A document from OpenSAML's parser pool hosts a parent element in an arbitrary namespace;
        // addToElement must marshal the request into it and return the new child.
        Document document = Configuration.getParserPool().newDocument();
        Element parent = document.createElementNS("urn:example", "messages");
        document.appendChild(parent);
        Element added = builder.addToElement(request, parent);
        assertEquals(parent, added.getParentNode());
        assertEquals("LogoutRequest", added.getLocalName());
        // The ID attribute on the DOM element shows the request was fully marshalled, not just
        // added as an empty element.
        assertEquals(request.getID(), added.getAttribute("ID"));
    }
}
