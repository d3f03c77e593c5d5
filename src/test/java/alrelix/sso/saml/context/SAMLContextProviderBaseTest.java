/*
 * Tests how the context provider fills SAML message contexts from the example SP and IdP
 * configuration, and that it refuses unknown entities and missing roles. Inbound and outbound
 * contexts are checked for local entity, peer role, wrapped transport, metadata provider, trust
 * engine and signing key. Refusals use providers built directly with chosen constructor arguments
 * and expect MetadataProviderException.
 */
package alrelix.sso.saml.context;

import static alrelix.sso.saml.ExampleContext.*;
import static org.junit.Assert.*;

import alrelix.sso.saml.ExampleContext;
import alrelix.sso.saml.key.KeyManager;
import alrelix.sso.saml.metadata.MetadataManager;

import org.junit.Test;
import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SAMLContextProviderBaseTest {

    /**
     * Shared by every context in a test, so the transport wrapper can be checked to hold this
     * exact request.
     */
    private final MockHttpServletRequest request = new MockHttpServletRequest();
    private final MockHttpServletResponse response = new MockHttpServletResponse();

    @Test
    public void buildsInboundAndOutboundContextsFromMetadata() throws Exception {
        SAMLContextProvider sp = bean("sp", SAMLContextProvider.class);
        SAMLMessageContext<SAMLObject, SAMLObject, NameID> inbound = sp.buildInboundMessageContext(request, response);
        assertEquals(SP, inbound.getLocalEntityId());
        assertTrue(inbound.getLocalEntityRoleMetadata() instanceof SPSSODescriptor);
        // An SP's inbound context names the IdP role as its peer role before any message is
        // decoded.
        assertEquals(IDPSSODescriptor.DEFAULT_ELEMENT_NAME, inbound.getPeerEntityRole());
        assertSame(request, ((HttpServletRequestAdapter) inbound.getInboundMessageTransport()).getWrappedRequest());
        assertSame(bean("sp", MetadataManager.class), inbound.getMetadataProvider());
        assertSame(sp.getSignatureTrustEngine(), inbound.getLocalTrustEngine());
        // Private keys are compared because the context's signing credential must carry the key
        // manager's default key.
        assertEquals(bean("sp", KeyManager.class).getDefaultCredential().getPrivateKey(),
                inbound.getOuboundSAMLMessageSigningCredential().getPrivateKey());

        // Without a peer argument, the outbound context targets the configured peer, the IdP.
        SAMLMessageContext<SAMLObject, SAMLObject, NameID> toDefault = sp.buildOutboundMessageContext(request, response);
        assertEquals(IDP, toDefault.getPeerEntityId());
        assertTrue(toDefault.getPeerEntityRoleMetadata() instanceof IDPSSODescriptor);
        assertTrue(toDefault.getOutboundMessageTransport() != null);

        // An explicit peer entity id selects that entity, so from the IdP side the SP's descriptor
        // becomes the peer role metadata.
        SAMLMessageContext<SAMLObject, SAMLObject, NameID> fromIdp = bean("idp", SAMLContextProvider.class)
                .buildOutboundMessageContext(request, response, SP);
        assertEquals(SPSSODescriptor.DEFAULT_ELEMENT_NAME, fromIdp.getPeerEntityRole());
        assertTrue(fromIdp.getPeerEntityRoleMetadata() instanceof SPSSODescriptor);
    }

    @Test
    public void unknownEntitiesAndMissingRolesAreRefused() throws Exception {
        // Four refusals: a local entity id absent from metadata, an idp-role provider whose local
        // entity is the SP, an outbound peer absent from metadata, and the SP as its own peer.
        assertRefused(provider("sp", "https://unknown.example.com", IDP), null);
        assertRefused(provider("idp", SP, IDP), null);
        assertRefused(provider("sp", SP, IDP), "https://unknown.example.com");
        assertRefused(provider("sp", SP, IDP), SP);
    }

    /**
     * Builds a provider with chosen constructor arguments, then autowires it from the SP context
     * and runs its initialisation callbacks, so it gets the same collaborators as the configured
     * bean.
     */
    private SAMLContextProviderBase provider(String role, String local, String peer) throws Exception {
        SAMLContextProviderBase provider = new SAMLContextProviderBase(role, local, peer);
        AutowireCapableBeanFactory factory = ExampleContext.get("sp").getAutowireCapableBeanFactory();
        factory.autowireBean(provider);
        // initializeBean runs after autowiring, so initialisation sees the injected fields.
        factory.initializeBean(provider, "provider");
        return provider;
    }

    private void assertRefused(SAMLContextProviderBase provider, String peer) {
        try {
            // A null peer tests the inbound path, which takes no peer; any other value tests the
            // outbound path with that peer.
            if (peer == null) {
                provider.buildInboundMessageContext(request, response);
            } else {
                provider.buildOutboundMessageContext(request, response, peer);
            }
            // fail throws AssertionError, which the MetadataProviderException catch below does not
            // take, so a context that gets built fails the test.
            fail("context built for " + peer);
        } catch (MetadataProviderException expected) {
        }
    }
}
