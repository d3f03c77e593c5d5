package alrelix.sso.saml;

import alrelix.sso.saml.example.SingleLogoutExample;
import alrelix.sso.saml.processor.SAMLProcessorImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.opensaml.common.binding.SAMLMessageContext;
import org.opensaml.saml2.metadata.SSODescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * The example's SP and IdP, each loaded once by the example's own code, and what the tests send
 * between them.
 */
public class ExampleContext {

    public static final String SP = "https://sp.example.com/saml";
    public static final String IDP = "https://idp.example.com/saml";

    private static final Map<String, GenericXmlApplicationContext> LOADED = new HashMap<String, GenericXmlApplicationContext>();

    public static synchronized GenericXmlApplicationContext get(String role) {
        if (!LOADED.containsKey(role)) {
            LOADED.put(role, SingleLogoutExample.load(role, "sp".equals(role) ? "idp" : "sp"));
        }
        return LOADED.get(role);
    }

    public static <T> T bean(String role, Class<T> type) {
        return get(role).getBean(type);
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
        SingleLogoutService service = peerService(context, binding);
        context.setPeerEntityEndpoint(service);
        bean(role, SAMLProcessorImpl.class).sendMessage(context, service);
    }

    /** The object as it comes back from Java serialization, as a session is stored. */
    public static Object copy(Serializable object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(object);
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
}
