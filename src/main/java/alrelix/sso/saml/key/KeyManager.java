package alrelix.sso.saml.key;

import java.security.cert.X509Certificate;

import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.credential.CredentialResolver;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.x509.X509Credential;

/**
 * Provides access to credentials and certificates.
 */
public interface KeyManager extends CredentialResolver {
    /**
     * Gets the credential for the given key identifier.
     * 
     * @param keyId
     *            key identifier
     * @return credential
     */
    Credential getCredential(String keyId);

    /**
     * Gets the default credential used when communicating with a partner without a
     * particular key identifier.
     * 
     * @return default credential
     */
    Credential getDefaultCredential();

    /**
     * Identifies the requested certificate.
     * 
     * @param certificateName
     *            implementation specific certificate name
     * @return Identified certificate
     */
    X509Certificate getCertificate(String certificateName);

    /**
     * Identifies the requested credential.
     * 
     * @param keyName
     *            credential alias
     * @param usageType
     *            usage of this credential
     * @return Identified credential
     */
    X509Credential getX509Credential(String keyName, UsageType usageType);

}
