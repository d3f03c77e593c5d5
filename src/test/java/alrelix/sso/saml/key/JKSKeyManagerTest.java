/*
 * Tests the key manager backed by the example's SP keystore: certificates and credentials by
 * alias, the default credential, lookup by criteria, public-only X.509 credentials, and failures
 * for an unknown alias or a wrong store password.
 */
package alrelix.sso.saml.key;

import static org.junit.Assert.*;

import alrelix.sso.saml.ExampleContext;

import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.Test;
import org.opensaml.common.SAMLRuntimeException;
import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.criteria.EntityIDCriteria;
import org.opensaml.xml.security.x509.X509Credential;
import org.springframework.core.io.FileSystemResource;

public class JKSKeyManagerTest {

    /**
     * Taken from the shared SP context, so it reads example/sp.jks with the settings
     * SingleLogoutExample.load derives for the sp role.
     */
    private final KeyManager keyManager = ExampleContext.bean("sp", KeyManager.class);

    @Test
    public void givesTheKeysAndCertificatesOfTheStore() throws Exception {
        X509Certificate certificate = keyManager.getCertificate("sp");
        // In the example keystore, alias sp holds a certificate whose subject is
        // CN=sp.example.com.
        assertEquals("CN=sp.example.com", certificate.getSubjectX500Principal().getName());

        Credential byDefault = keyManager.getDefaultCredential();
        assertNotNull(byDefault.getPrivateKey());
        // Comparing public keys shows that the default credential, the credential by alias and the
        // one resolved by criteria all belong to that certificate.
        assertEquals(certificate.getPublicKey(), byDefault.getPublicKey());
        assertEquals(certificate.getPublicKey(), keyManager.getCredential("sp").getPublicKey());
        assertEquals(certificate.getPublicKey(),
                keyManager.resolveSingle(new CriteriaSet(new EntityIDCriteria("sp"))).getPublicKey());

        // The X.509 credential carries the certificate and the requested usage but no private key.
        X509Credential publicOnly = keyManager.getX509Credential("sp", UsageType.SIGNING);
        assertEquals(certificate, publicOnly.getEntityCertificate());
        assertEquals(UsageType.SIGNING, publicOnly.getUsageType());
        assertNull(publicOnly.getPrivateKey());
    }

    @Test(expected = SAMLRuntimeException.class)
    public void anUnknownAliasFails() {
        keyManager.getX509Credential("nobody", UsageType.SIGNING);
    }

    /**
     * The constructor loads the store right away, so a wrong store password fails at construction;
     * any RuntimeException satisfies the test.
     */
    @Test(expected = RuntimeException.class)
    public void aWrongStorePasswordFails() {
        new JKSKeyManager(new FileSystemResource("example/sp.jks"), "wrong",
                Collections.singletonMap("sp", "sp-secret"), "sp");
    }
}
