/*
 * Runs a signed SAML single logout between two Spring contexts built from the same XML file, one
 * as service provider and one as identity provider. load fills each context's environment from the
 * role names before refreshing it. request turns a URL, and optionally an HTML form, into a mock
 * servlet request, so whatever one side writes into a mock response can be replayed to the other
 * side. main runs the exchange in a fixed order: the SP builds an outbound context and sends a
 * LogoutRequest by redirect, the IdP decodes it and answers on the same context, and the SP
 * decodes the answer the IdP posted.
 */
package alrelix.sso.saml.example;

import alrelix.sso.saml.context.SAMLContextProvider;
import alrelix.sso.saml.context.SAMLMessageContext;
import alrelix.sso.saml.profile.SingleLogoutProfileImpl;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.StatusCode;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Example: loads example/saml-context.xml once as the SP and once as the IdP, and runs a signed
 * single logout between them. spring-test's mock servlet request and response stand in for the
 * servlet container. Run it from the project's root (see README.md).
 */
public class SingleLogoutExample {

    /** Loads the example context for the local role (sp | idp) talking to the peer role. */
    public static GenericXmlApplicationContext load(String role, String peer) {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("saml.role", role);
        settings.put("saml.entityId", "https://" + role + ".example.com/saml");
        settings.put("saml.peerEntityId", "https://" + peer + ".example.com/saml");
        settings.put("saml.keystore", "file:example/" + role + ".jks");
        settings.put("saml.password", role + "-secret");
        settings.put("saml.key", role);
        GenericXmlApplicationContext context = new GenericXmlApplicationContext();
        // addFirst gives these values precedence over the environment's other sources, and it has
        // to happen before load and refresh so anything the XML resolves from the environment
        // during refresh sees them.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("saml", settings));
        context.load("file:example/saml-context.xml");
        // refresh creates the beans; getBean can only be used after it.
        context.refresh();
        return context;
    }

    /** The request a browser makes to url: the redirect's query, or the fields of a POST form. */
    public static MockHttpServletRequest request(String method, String url, String form) throws Exception {
        URI uri = URI.create(url);
        // The mock request holds only the path, so scheme, host and port are set separately to
        // rebuild the full URL on the request.
        MockHttpServletRequest request = new MockHttpServletRequest(method, uri.getPath());
        request.setScheme(uri.getScheme());
        request.setServerName(uri.getHost());
        request.setServerPort(uri.getPort() < 0 ? 443 : uri.getPort());
        // The query string is kept raw, still percent-encoded, while the parameters added below
        // are decoded.
        request.setQueryString(uri.getRawQuery());
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                // Limit 2 splits only at the first '=', so a value that contains '=' stays whole;
                // the value is then URL-decoded as UTF-8, so SAMLRequest=abc%3D becomes abc=.
                String[] field = pair.split("=", 2);
                request.addParameter(field[0], URLDecoder.decode(field[1], "UTF-8"));
            }
        }
        // Picks name/value pairs written as name="X" value="Y", in that order and with
        // word-character names; values are taken verbatim without HTML-entity decoding, and a null
        // form is matched as empty, which adds nothing.
        Matcher field = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(form == null ? "" : form);
        while (field.find()) {
            request.addParameter(field.group(1), field.group(2));
        }
        return request;
    }

    /**
     * Each side only sees what the other wrote into a mock response, and both contexts stay open
     * until the exchange ends.
     */
    public static void main(String[] args) throws Exception {
        // Each call passes the other role as peer, so each side's settings name the other side as
        // its peer entity.
        GenericXmlApplicationContext sp = load("sp", "idp");
        GenericXmlApplicationContext idp = load("idp", "sp");
        SAMLContextProvider spProvider = sp.getBean(SAMLContextProvider.class);
        SAMLContextProvider idpProvider = idp.getBean(SAMLContextProvider.class);
        SingleLogoutProfileImpl spProfile = sp.getBean(SingleLogoutProfileImpl.class);
        SingleLogoutProfileImpl idpProfile = idp.getBean(SingleLogoutProfileImpl.class);

        // 1. The SP sends a LogoutRequest for alice to the IdP's default peer.
        MockHttpServletResponse redirect = new MockHttpServletResponse();
        // With no explicit peer, the outbound context targets the provider's configured peer, here
        // the IdP; the redirect response records where the send points the browser.
        SAMLMessageContext<SAMLObject, LogoutRequest, NameID> logout = spProvider
                .buildOutboundMessageContext(new MockHttpServletRequest(), redirect);
        spProfile.sendLogoutRequest(logout, "alice@example.com");
        System.out.println("SP sends LogoutRequest " + logout.getOutboundSAMLMessage().getID() + " to "
                + logout.getPeerEntityEndpoint().getBinding());
        System.out.println("  redirect: " + redirect.getRedirectedUrl());

        // 2. The IdP receives it, then answers on the same context.
        MockHttpServletResponse form = new MockHttpServletResponse();
        SAMLMessageContext<LogoutRequest, LogoutResponse, NameID> received = idpProvider
                .buildInboundMessageContext(request("GET", redirect.getRedirectedUrl(), null), form);
        // The request, its issuer and the authentication flag are read from the context only after
        // processLogout has handled it.
        idpProfile.processLogout(received);
        LogoutRequest logoutRequest = received.getInboundSAMLMessage();
        System.out.println("IdP received LogoutRequest " + logoutRequest.getID() + ": NameID "
                + logoutRequest.getNameID().getValue() + ", issuer " + received.getInboundMessageIssuer()
                + ", authenticated " + received.isInboundSAMLMessageAuthenticated());

        // The answer is sent on the received context, so it goes to the peer endpoint that context
        // resolved; that endpoint's binding and location are printed next.
        idpProfile.sendLogoutResponse(received, new QName(StatusCode.SUCCESS_URI));
        // location is where the browser would post the IdP's form, and it becomes the URL of the
        // SP's inbound request below.
        String location = received.getPeerEntityEndpoint().getLocation();
        System.out.println("IdP sends LogoutResponse to " + received.getPeerEntityEndpoint().getBinding()
                + " " + location + ", signed " + received.getOutboundSAMLMessage().isSigned());

        // 3. The SP receives the answer that the browser posts.
        SAMLMessageContext<LogoutResponse, SAMLObject, NameID> answer = spProvider.buildInboundMessageContext(
                request("POST", location, form.getContentAsString()), new MockHttpServletResponse());
        // The answer reaches the SP as a POST to that location carrying the hidden fields of the
        // IdP's HTML form.
        spProfile.processLogout(answer);
        LogoutResponse logoutResponse = answer.getInboundSAMLMessage();
        System.out.println("SP received LogoutResponse: status "
                + logoutResponse.getStatus().getStatusCode().getValue() + ", InResponseTo "
                + logoutResponse.getInResponseTo() + ", issuer " + answer.getInboundMessageIssuer()
                + ", authenticated " + answer.isInboundSAMLMessageAuthenticated());

        idp.close();
        sp.close();
    }
}
