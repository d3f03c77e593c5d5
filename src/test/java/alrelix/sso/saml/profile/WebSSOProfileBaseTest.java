/*
 * Tests the checks in WebSSOProfileBase through the SP's SingleLogoutProfileImpl bean. These cover
 * issuer verification, signature verification against the context's trust engine, endpoint and
 * binding matching, telling the binding from a servlet request, and the clock-skew window. Real
 * signatures are made by having a role send a LogoutResponse through its POST binding and taking
 * the signature off the message. One test fixes the Joda clock, so the clock is reset after every
 * test.
 */
package alrelix.sso.saml.profile;

import static alrelix.sso.saml.ExampleContext.*;
import static org.junit.Assert.*;
import static org.opensaml.common.xml.SAMLConstants.*;

import alrelix.sso.saml.context.SAMLContextProvider;
import alrelix.sso.saml.context.SAMLMessageContext;
import alrelix.sso.saml.message.SAMLObjectBuilder;
import alrelix.sso.saml.message.SingleLogoutBuilder;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.opensaml.common.SAMLException;
import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.NameIDType;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.xml.security.SecurityException;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.validation.ValidationException;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class WebSSOProfileBaseTest {

    private final WebSSOProfileBase profile = bean("sp", SingleLogoutProfileImpl.class);

    @After
    public void resetClock() {
        // Without this reset, a fixed time would leak into later tests that sign or check
        // timestamps.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** The role's context with its default peer. */
    private SAMLMessageContext<SAMLObject, SAMLObject, NameID> context(String role) throws Exception {
        return bean(role, SAMLContextProvider.class).buildOutboundMessageContext(new MockHttpServletRequest(),
                new MockHttpServletResponse());
    }

    /** A LogoutResponse that the role's POST binding has signed with the role's key. */
    private Signature signedBy(String role) throws Exception {
        SAMLMessageContext<SAMLObject, SAMLObject, NameID> context = context(role);
        // The response answers a dummy request ID "_request" and is issued by the role's own
        // entity.
        LogoutResponse response = new SingleLogoutBuilder().buildLogoutResponse(context.getLocalEntityId(),
                new QName(StatusCode.SUCCESS_URI), "_request", null);
        context.setOutboundSAMLMessage(response);
        // Sending through the POST binding signs the response as a side effect, so its signature
        // is read only afterwards.
        send(role, context, SAML2_POST_BINDING_URI);
        return response.getSignature();
    }

    private Issuer issuer(String format, String value) {
        Issuer issuer = new SAMLObjectBuilder().create(Issuer.class, Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setFormat(format);
        issuer.setValue(value);
        return issuer;
    }

    @Test
    public void checksIssuerSignatureEndpointAndBinding() throws Exception {
        SAMLMessageContext<SAMLObject, SAMLObject, NameID> fromIdp = context("sp");
        // The SP's context has the IdP as its peer, so an entity-format issuer naming the IdP
        // passes.
        profile.verifyIssuer(issuer(NameIDType.ENTITY, IDP), fromIdp);
        profile.verifySignature(signedBy("idp"), fromIdp);
        SingleLogoutService post = peerService(fromIdp, SAML2_POST_BINDING_URI);
        assertTrue(profile.isEndpointMatching(post, SAML2_POST_BINDING_URI));
        assertFalse(profile.isEndpointMatching(post, SAML2_REDIRECT_BINDING_URI));

        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/saml/slo");
        request.addParameter("SAMLRequest", "x");
        // A GET request with a SAMLRequest parameter is classified as the redirect binding.
        assertEquals(SAML2_REDIRECT_BINDING_URI, profile.getBinding(new HttpServletRequestAdapter(request)));
    }

    @Test
    public void anIssuerOfAnotherFormatOrEntityIsRefused() throws Exception {
        // One issuer has the right entity but the transient format, and the other has no format
        // and the SP's own ID. Each must throw SAMLException, and the failure message names the
        // issuer that wrongly passed.
        for (Issuer wrong : new Issuer[] { issuer(NameIDType.TRANSIENT, IDP), issuer(null, SP) }) {
            try {
                profile.verifyIssuer(wrong, context("sp"));
                fail(wrong.getFormat() + " " + wrong.getValue());
            } catch (SAMLException expected) {
            }
        }
    }

    @Test
    public void aSignatureIsRefusedByAnotherKeyOrWithoutTrustEngine() throws Exception {
        SAMLMessageContext<SAMLObject, SAMLObject, NameID> fromIdp = context("sp");
        try {
            // The SP's own key is not the peer's, so validation fails. The trust engine is cleared
            // only after this check so the two failures stay distinct.
            profile.verifySignature(signedBy("sp"), fromIdp);
            fail("signed by the SP's key");
        } catch (ValidationException expected) {
        }
        fromIdp.setLocalTrustEngine(null);
        try {
            // Even a correct IdP signature is refused once the context has no trust engine, this
            // time with a SecurityException.
            profile.verifySignature(signedBy("idp"), fromIdp);
            fail("no trust engine");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void theSkewWindowIsOpenAtBothEnds() {
        // Worked numbers: the time is fixed at 1,000,000 ms and a 60 s skew is 60,000 ms, so the
        // accepted range is strictly between 940,000 and 1,060,000. Times 1 ms inside the range
        // pass, and the exact bounds fail.
        DateTimeUtils.setCurrentMillisFixed(1000000L);
        assertTrue(profile.isDateTimeSkewValid(60, new DateTime(1059999L)));
        assertTrue(profile.isDateTimeSkewValid(60, new DateTime(940001L)));
        assertFalse(profile.isDateTimeSkewValid(60, new DateTime(1060000L)));
        assertFalse(profile.isDateTimeSkewValid(60, new DateTime(940000L)));
    }
}
