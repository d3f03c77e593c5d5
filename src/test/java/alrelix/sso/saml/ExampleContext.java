package alrelix.sso.saml;

import alrelix.sso.saml.processor.SAMLProcessorImpl;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.opensaml.common.binding.SAMLMessageContext;
import org.opensaml.saml2.metadata.SSODescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Loads example/saml-context.xml as the SP or the IdP (once per role, as the example does) and
 * turns what the library sends into the request a browser would make.
 */
public class ExampleContext {

    public static final String SP = "https://sp.example.com/saml";
    public static final String IDP = "https://idp.example.com/saml";

    private static final Map<String, GenericXmlApplicationContext> LOADED = new HashMap<String, GenericXmlApplicationContext>();

    public static synchronized GenericXmlApplicationContext get(String role) {
        if (!LOADED.containsKey(role)) {
            String peer = "sp".equals(role) ? "idp" : "sp";
            Map<String, Object> settings = new HashMap<String, Object>();
            settings.put("saml.role", role);
            settings.put("saml.entityId", "https://" + role + ".example.com/saml");
            settings.put("saml.peerEntityId", "https://" + peer + ".example.com/saml");
            settings.put("saml.keystore", "file:example/" + role + ".jks");
            settings.put("saml.password", role + "-secret");
            settings.put("saml.key", role);
            GenericXmlApplicationContext context = new GenericXmlApplicationContext();
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("saml", settings));
            context.load("file:example/saml-context.xml");
            context.refresh();
            LOADED.put(role, context);
        }
        return LOADED.get(role);
    }

    public static <T> T bean(String role, Class<T> type) {
        return get(role).getBean(type);
    }

    /** The redirect's query, or the fields of a POST form, as a request to url. */
    public static MockHttpServletRequest request(String method, String url, String form) throws Exception {
        URI uri = URI.create(url);
        MockHttpServletRequest request = new MockHttpServletRequest(method, uri.getPath());
        request.setScheme(uri.getScheme());
        request.setServerName(uri.getHost());
        request.setServerPort(443);
        request.setQueryString(uri.getRawQuery());
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] field = pair.split("=", 2);
                request.addParameter(field[0], URLDecoder.decode(field[1], "UTF-8"));
            }
        }
        Matcher field = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(form == null ? "" : form);
        while (field.find()) {
            request.addParameter(field.group(1), field.group(2));
        }
        return request;
    }

    /** The peer's single logout service of the binding. */
    public static SingleLogoutService peerService(SAMLMessageContext<?, ?, ?> context, String binding) {
        for (SingleLogoutService service : ((SSODescriptor) context.getPeerEntityRoleMetadata()).getSingleLogoutServices()) {
            if (service.getBinding().equals(binding)) {
                return service;
            }
        }
        throw new IllegalArgumentException(binding);
    }

    /** Sends the context's outbound message to the peer's service of the binding, as the role. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void send(String role, alrelix.sso.saml.context.SAMLMessageContext context, String binding)
            throws Exception {
        context.setPeerEntityEndpoint(peerService(context, binding));
        bean(role, SAMLProcessorImpl.class).sendMessage(context, peerService(context, binding));
    }
}
