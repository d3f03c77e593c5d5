/*
 * Tests the message processor on both sides of the example: sending picks the encoder from the
 * endpoint's binding, receiving decodes under a signature policy, and the inbound binding is
 * chosen from the HTTP method and the SAML parameter. Helpers build an SP LogoutRequest context
 * whose outbound transport writes into the shared response field, and replay that response's form
 * as a POST to the IdP's endpoint. The response field is replaced between sends within a test, so
 * each decode sees only one message.
 */
package alrelix.sso.saml.processor;

import static alrelix.sso.saml.ExampleContext.*;
import static alrelix.sso.saml.example.SingleLogoutExample.request;
import static org.junit.Assert.*;
import static org.opensaml.common.xml.SAMLConstants.*;

import alrelix.sso.saml.context.SAMLContextProvider;
import alrelix.sso.saml.context.SAMLMessageContext;
import alrelix.sso.saml.key.KeyManager;
import alrelix.sso.saml.message.SAMLObjectBuilder;
import alrelix.sso.saml.message.SingleLogoutBuilder;
import alrelix.sso.saml.policy.SignatureSecurityPolicyRule;

import org.junit.Test;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.SAMLRuntimeException;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.ws.security.SecurityPolicyException;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.xml.util.Base64;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

@SuppressWarnings("unchecked")
public class SAMLProcessorImplTest {

    /**
     * Both processors come from the cached example contexts, so they are the same beans the
     * example runs with.
     */
    private final SAMLProcessorImpl<SAMLObject, SAMLObject> spProcessor = bean("sp", SAMLProcessorImpl.class);
    private final SAMLProcessorImpl<SAMLObject, SAMLObject> idpProcessor = bean("idp", SAMLProcessorImpl.class);
    /**
     * Not final, because tests replace it before a second send; logoutRequest binds each new
     * context to whatever response the field holds at that moment.
     */
    private MockHttpServletResponse response = new MockHttpServletResponse();

    /** A LogoutRequest from the SP, on a context whose peer is the IdP. */
    private SAMLMessageContext<SAMLObject, SAMLObject, NameID> logoutRequest() throws Exception {
        SAMLMessageContext<SAMLObject, SAMLObject, NameID> context = bean("sp", SAMLContextProvider.class)
                .buildOutboundMessageContext(new MockHttpServletRequest(), response);
        // The destination is always the IdP's POST endpoint, even when a test then sends by
        // redirect.
        context.setOutboundSAMLMessage(new SingleLogoutBuilder().buildLogoutRequest("alice", SP,
                peerService(context, SAML2_POST_BINDING_URI).getLocation(), null));
        return context;
    }

    /** Posts what the SP sent to the IdP's POST endpoint and decodes it there, under the policy or not. */
    private SAMLMessageContext<SAMLObject, SAMLObject, NameID> receivedByIdp(SAMLMessageContext<?, ?, ?> sent,
            boolean underPolicy) throws Exception {
        // The IdP's request is a POST to the IdP's POST location, as the SP's metadata lists it,
        // carrying the hidden fields the SP wrote into the response; the IdP writes into a fresh
        // mock response.
        SAMLMessageContext<SAMLObject, SAMLObject, NameID> received = bean("idp", SAMLContextProvider.class)
                .buildInboundMessageContext(request("POST", peerService(sent, SAML2_POST_BINDING_URI)
                        .getLocation(), response.getContentAsString()), new MockHttpServletResponse());
        // Under the policy, retrieveMessage decodes and checks the message; otherwise only the
        // binding's decoder runs, so a policy rule can be applied separately.
        if (underPolicy) {
            idpProcessor.retrieveMessage(received);
        } else {
            idpProcessor.getBinding(received.getInboundMessageTransport()).getDecoder().decode(received);
        }
        return received;
    }

    @Test
    public void sendsWithTheBindingOfTheEndpoint() throws Exception {
        SAMLMessageContext<SAMLObject, SAMLObject, NameID> redirected = logoutRequest();
        send("sp", redirected, SAML2_REDIRECT_BINDING_URI);
        String url = response.getRedirectedUrl();
        // A redirect send puts the message in the URL query, and the SigAlg and Signature
        // parameters show that the redirect binding signs the query.
        assertTrue(url, url.startsWith("https://idp.example.com/saml/slo/redirect?SAMLRequest="));
        assertTrue(url, url.contains("&SigAlg=") && url.contains("&Signature="));

        // A fresh response, so the POST form read next is not mixed with the redirect from the
        // first send.
        response = new MockHttpServletResponse();
        send("sp", logoutRequest(), SAML2_POST_BINDING_URI);
        // The form's SAMLRequest is Base64 of the XML, and for the POST binding the signature sits
        // inside that XML as ds:Signature.
        String xml = new String(Base64.decode(request("POST", IDP, response.getContentAsString())
                .getParameter("SAMLRequest")), "UTF-8");
        assertTrue(xml, xml.contains("<ds:Signature"));
    }

    @Test(expected = SAMLRuntimeException.class)
    public void anEndpointWithAnUnknownBindingFails() throws Exception {
        // An endpoint built by hand with the SOAP binding, for which the processor has no encoder,
        // so sendMessage throws.
        SingleLogoutService endpoint = new SAMLObjectBuilder().create(SingleLogoutService.class,
                SingleLogoutService.DEFAULT_ELEMENT_NAME);
        endpoint.setBinding(SAML2_SOAP11_BINDING_URI);
        spProcessor.sendMessage(logoutRequest(), endpoint);
    }

    @Test
    public void receivesUnderTheBindingsSignaturePolicy() throws Exception {
        SAMLMessageContext<SAMLObject, SAMLObject, NameID> sent = logoutRequest();
        send("sp", sent, SAML2_POST_BINDING_URI);
        SAMLMessageContext<SAMLObject, SAMLObject, NameID> received = receivedByIdp(sent, true);
        // After the policy passes, the IdP sees alice as NameID, the SP as issuer, and the message
        // as authenticated.
        assertEquals("alice", ((LogoutRequest) received.getInboundSAMLMessage()).getNameID().getValue());
        assertEquals(SP, received.getInboundMessageIssuer());
        assertTrue(received.isInboundSAMLMessageAuthenticated());

        response = new MockHttpServletResponse();
        sent = logoutRequest();
        // Signing with the IdP's own key gives a signature that the SP's metadata does not vouch
        // for, so the policy must refuse it.
        sent.setLocalCredential(bean("idp", KeyManager.class).getDefaultCredential());
        send("sp", sent, SAML2_POST_BINDING_URI);
        try {
            receivedByIdp(sent, true);
            fail("signed by a key not in the SP's metadata");
        } catch (SecurityPolicyException expected) {
        }
        // Decoded without the policy, so the signature rule alone can be applied to it.
        SAMLMessageContext<SAMLObject, SAMLObject, NameID> unchecked = receivedByIdp(sent, false);
        try {
            // The rule on its own also refuses the message, and a refused message stays
            // unauthenticated.
            new SignatureSecurityPolicyRule(bean("idp", SAMLContextProvider.class).getSignatureTrustEngine())
                    .evaluate(unchecked);
            fail("the issuer trust rule alone refuses it too");
        } catch (SecurityPolicyException expected) {
            assertFalse(unchecked.isInboundSAMLMessageAuthenticated());
        }
    }

    @Test
    public void theBindingIsPickedByMethodAndSamlParameter() {
        // GET with SAMLRequest maps to the redirect binding and POST with SAMLResponse to the POST
        // binding; a request carrying only RelayState, or a PUT, has no binding and throws.
        assertEquals(SAML2_REDIRECT_BINDING_URI, binding("GET", "SAMLRequest"));
        assertEquals(SAML2_POST_BINDING_URI, binding("POST", "SAMLResponse"));
        for (String[] unsupported : new String[][] { { "GET", "RelayState" }, { "POST", "RelayState" },
                { "PUT", "SAMLRequest" } }) {
            try {
                binding(unsupported[0], unsupported[1]);
                fail(unsupported[0] + " " + unsupported[1]);
            } catch (SAMLRuntimeException expected) {
            }
        }
    }

    /**
     * Builds a bare request with one parameter set to x, wrapped in OpenSAML's servlet adapter as
     * the processor expects; the value does not matter to this test.
     */
    private String binding(String method, String parameter) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/saml/slo");
        request.addParameter(parameter, "x");
        return idpProcessor.getBinding(new HttpServletRequestAdapter(request)).getBindingURI();
    }
}
