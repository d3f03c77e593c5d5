/*
 * Tests single logout between an SP and an IdP, each taken from the example context by role name,
 * with messages carried through Spring mock servlet requests and responses. The main test runs the
 * whole exchange. The SP sends a signed LogoutRequest by redirect, the IdP builds its inbound
 * context from that URL and processes it, then the IdP answers with a signed LogoutResponse over
 * POST, which the SP processes in turn. The other tests check that a request signed with a key
 * foreign to the SP's metadata is refused, and which peer endpoint is chosen when no binding is
 * shared.
 */
package alrelix.sso.saml.profile;

import static alrelix.sso.saml.ExampleContext.*;
import static alrelix.sso.saml.example.SingleLogoutExample.request;
import static org.junit.Assert.*;

import alrelix.sso.saml.context.SAMLContextProvider;
import alrelix.sso.saml.context.SAMLMessageContext;
import alrelix.sso.saml.key.KeyManager;
import alrelix.sso.saml.message.SAMLObjectBuilder;

import javax.xml.namespace.QName;

import org.junit.Test;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.ws.security.SecurityPolicyException;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SingleLogoutProfileImplTest {

    /**
     * Each role's provider and profile come from the same bean set, so a role's metadata decides
     * who its peer is and which keys it trusts.
     */
    private final SAMLContextProvider spProvider = bean("sp", SAMLContextProvider.class);
    private final SAMLContextProvider idpProvider = bean("idp", SAMLContextProvider.class);
    private final SingleLogoutProfileImpl spProfile = bean("sp", SingleLogoutProfileImpl.class);
    private final SingleLogoutProfileImpl idpProfile = bean("idp", SingleLogoutProfileImpl.class);

    /**
     * The SP's outbound context writes into the given response, so callers read the redirect URL
     * or the posted form back from it; the servlet request is a blank mock.
     */
    private SAMLMessageContext<SAMLObject, LogoutRequest, NameID> spContext(MockHttpServletResponse response)
            throws Exception {
        return spProvider.buildOutboundMessageContext(new MockHttpServletRequest(), response);
    }

    @Test
    public void signedLogoutGoesFromSpToIdpAndBack() throws Exception {
        MockHttpServletResponse redirect = new MockHttpServletResponse();
        SAMLMessageContext<SAMLObject, LogoutRequest, NameID> logout = spContext(redirect);
        spProfile.sendLogoutRequest(logout, "alice");
        // The redirect binding puts the SAMLRequest and, when signed, a Signature parameter in the
        // query string, which is what these two assertions look for.
        String url = redirect.getRedirectedUrl();
        assertTrue(url, url.startsWith("https://idp.example.com/saml/slo/redirect?SAMLRequest="));
        assertTrue(url, url.contains("&Signature="));

        MockHttpServletResponse form = new MockHttpServletResponse();
        SAMLMessageContext<LogoutRequest, LogoutResponse, NameID> received = idpProvider
                .buildInboundMessageContext(request("GET", url, null), form);
        // The inbound message, its issuer and its authenticated flag are read from the context
        // only after processLogout, which the assertions below depend on.
        idpProfile.processLogout(received);
        LogoutRequest logoutRequest = received.getInboundSAMLMessage();
        assertEquals("alice", logoutRequest.getNameID().getValue());
        assertEquals(SP, received.getInboundMessageIssuer());
        assertTrue(received.isInboundSAMLMessageAuthenticated());

        // The partial-logout status is used instead of success so the SP's side can show that the
        // status value really travelled.
        idpProfile.sendLogoutResponse(received, new QName(StatusCode.PARTIAL_LOGOUT_URI));
        // sendLogoutResponse leaves the chosen peer endpoint in the context, and that endpoint is
        // expected to use the POST binding.
        SingleLogoutService endpoint = (SingleLogoutService) received.getPeerEntityEndpoint();
        assertEquals(SAMLConstants.SAML2_POST_BINDING_URI, endpoint.getBinding());
        assertTrue(received.getOutboundSAMLMessage().isSigned());

        SAMLMessageContext<LogoutResponse, SAMLObject, NameID> answer = spProvider.buildInboundMessageContext(
                request("POST", endpoint.getLocation(), form.getContentAsString()), new MockHttpServletResponse());
        spProfile.processLogout(answer);
        LogoutResponse logoutResponse = answer.getInboundSAMLMessage();
        assertEquals(StatusCode.PARTIAL_LOGOUT_URI, logoutResponse.getStatus().getStatusCode().getValue());
        // InResponseTo must carry the ID of the request the IdP processed, which links the two
        // messages.
        assertEquals(logoutRequest.getID(), logoutResponse.getInResponseTo());
        assertEquals(IDP, answer.getInboundMessageIssuer());
        assertTrue(answer.isInboundSAMLMessageAuthenticated());
    }

    @Test(expected = SecurityPolicyException.class)
    public void idpRefusesARequestSignedByAKeyNotInTheSpMetadata() throws Exception {
        MockHttpServletResponse redirect = new MockHttpServletResponse();
        SAMLMessageContext<SAMLObject, LogoutRequest, NameID> logout = spContext(redirect);
        // Swapping in the IdP's default credential makes the SP sign with a key that, per the test
        // name, the IdP does not find in the SP's metadata, so processLogout is expected to throw.
        logout.setLocalCredential(bean("idp", KeyManager.class).getDefaultCredential());
        spProfile.sendLogoutRequest(logout, "alice");

        idpProfile.processLogout(idpProvider.buildInboundMessageContext(
                request("GET", redirect.getRedirectedUrl(), null), new MockHttpServletResponse()));
    }

    @Test
    public void withoutASharedBindingThePeersFirstServiceIsUsed() throws Exception {
        // The local SP descriptor offers only a SOAP logout service, so it shares no binding with
        // the peer.
        SAMLObjectBuilder builder = new SAMLObjectBuilder();
        SingleLogoutService soap = builder.create(SingleLogoutService.class, SingleLogoutService.DEFAULT_ELEMENT_NAME);
        soap.setBinding(SAMLConstants.SAML2_SOAP11_BINDING_URI);
        SPSSODescriptor local = builder.create(SPSSODescriptor.class, SPSSODescriptor.DEFAULT_ELEMENT_NAME);
        local.getSingleLogoutServices().add(soap);

        MockHttpServletResponse response = new MockHttpServletResponse();
        SAMLMessageContext<SAMLObject, LogoutRequest, NameID> logout = spContext(response);
        logout.setLocalEntityRoleMetadata(local);
        spProfile.sendLogoutRequest(logout, "alice");

        // With no shared binding, the peer's first service is used, which here is its POST
        // location, and the body holds a SAMLRequest form field.
        assertEquals("https://idp.example.com/saml/slo/post", logout.getPeerEntityEndpoint().getLocation());
        assertTrue(response.getContentAsString().contains("name=\"SAMLRequest\""));
    }
}
