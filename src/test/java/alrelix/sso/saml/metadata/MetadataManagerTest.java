/*
 * Checks lookups on the SP context's metadata manager, and that the context provider's signature
 * trust engine resolves the IdP's signing key from that metadata. A known entity returns its
 * descriptor, while an unknown entity, or a role the entity lacks, returns null rather than
 * throwing.
 */
package alrelix.sso.saml.metadata;

import static alrelix.sso.saml.ExampleContext.*;
import static org.junit.Assert.*;
import static org.opensaml.common.xml.SAMLConstants.*;

import alrelix.sso.saml.context.SAMLContextProvider;
import alrelix.sso.saml.key.KeyManager;

import org.junit.Test;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.security.MetadataCriteria;
import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.criteria.EntityIDCriteria;
import org.opensaml.xml.security.criteria.UsageCriteria;
import org.opensaml.xml.signature.impl.ExplicitKeySignatureTrustEngine;

public class MetadataManagerTest {

    @Test
    public void givesDescriptorsAndServesTheTrustEngineAsMetadataProvider() throws Exception {
        MetadataManager metadata = bean("sp", MetadataManager.class);
        assertEquals(IDP, metadata.getEntityDescriptor(IDP).getEntityID());
        assertNull(metadata.getEntityDescriptor("https://unknown.example.com"));
        // The SP entity has an SPSSODescriptor under the SAML 2.0 protocol but no
        // IDPSSODescriptor.
        assertTrue(metadata.getRole(SP, SPSSODescriptor.DEFAULT_ELEMENT_NAME, SAML20P_NS)
                instanceof SPSSODescriptor);
        assertNull(metadata.getRole(SP, IDPSSODescriptor.DEFAULT_ELEMENT_NAME, SAML20P_NS));

        // The context provider's trust engine reads the peer's signing key through this provider.
        ExplicitKeySignatureTrustEngine engine = (ExplicitKeySignatureTrustEngine) bean("sp",
                SAMLContextProvider.class).getSignatureTrustEngine();
        // The criteria name the IdP entity, its IdP role under the SAML 2.0 protocol, and signing
        // usage.
        CriteriaSet criteria = new CriteriaSet(new EntityIDCriteria(IDP));
        criteria.add(new MetadataCriteria(IDPSSODescriptor.DEFAULT_ELEMENT_NAME, SAML20P_NS));
        criteria.add(new UsageCriteria(UsageType.SIGNING));
        // The expected key comes from the IdP's own keystore, so a match shows that the SP's
        // metadata carries the IdP's real signing certificate.
        assertEquals(bean("idp", KeyManager.class).getCertificate("idp").getPublicKey(),
                engine.getCredentialResolver().resolveSingle(criteria).getPublicKey());
    }
}
