package alrelix.sso.saml.key;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.opensaml.common.SAMLRuntimeException;
import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.credential.CredentialResolver;
import org.opensaml.xml.security.credential.KeyStoreCredentialResolver;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.criteria.EntityIDCriteria;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509Credential;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * Key manager backed by a JKS key store.
 */
public class JKSKeyManager implements KeyManager {
    /** Class logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(JKSKeyManager.class);

    /** Key store containing crypto data. */
    private KeyStore keyStore;

    /** Credential resolver which loads credentials from keystore. */
    private CredentialResolver credentialResolver;

    /** Default key to use in the keystore. */
    private String defaultKeyName;

    /**
     * Constructor.
     * 
     * @param keyStore
     *            credentials keystore
     * @param passwords
     *            map of key names to passwords
     * @param defaultKey
     *            the name of the default key
     */
    public JKSKeyManager(KeyStore keyStore, Map<String, String> passwords, String defaultKey) {
        this.keyStore = keyStore;
        // The resolver reads this same KeyStore instance, so getCertificate and credential lookups
        // see the same entries.
        credentialResolver = new KeyStoreCredentialResolver(this.keyStore, passwords);
        // No check is made here that this alias exists in the store; a bad name only surfaces when
        // getDefaultCredential is called.
        defaultKeyName = defaultKey;
    }

    /**
     * Constructor.
     * 
     * @param storeFile
     *            file containing key store
     * @param storePass
     *            key store password
     * @param passwords
     *            map of key names to passwords
     * @param defaultKey
     *            the name of the default key
     */
    public JKSKeyManager(Resource storeFile, String storePass, Map<String, String> passwords,
            String defaultKey) {
        // load throws on any failure, so a constructed manager never holds a null keyStore.
        keyStore = load(storeFile, storePass);
        credentialResolver = new KeyStoreCredentialResolver(keyStore, passwords);
        defaultKeyName = defaultKey;
    }

    /**
     * Always opens the store as type JKS, and storePass must not be null.
     */
    private KeyStore load(Resource storeFile, String storePass) {
        InputStream inputStream = null;
        try {
            inputStream = storeFile.getInputStream();
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(inputStream, storePass.toCharArray());
            return ks;
        } catch (Exception e) {
            // Catches every exception, including a NullPointerException from a null password, and
            // keeps it as the cause.
            LOGGER.error("Error initializing key store");
            throw new RuntimeException("Error initializing keystore", e);
        } finally {
            // The stream is still null if getInputStream failed; a close error is only logged, so
            // it cannot hide the loaded store or the original error.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOGGER.error("Error closing input stream for keystore.");
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.opensaml.xml.security.credential.CredentialResolver#resolve(org.opensaml.xml.security
     * .CriteriaSet)
     */
    public Iterable<Credential> resolve(CriteriaSet criteriaSet) {
        // Turns the checked SecurityException into the unchecked SAMLRuntimeException, so callers
        // of the interface need no throws clause.
        try {
            return credentialResolver.resolve(criteriaSet);
        } catch (org.opensaml.xml.security.SecurityException e) {
            LOGGER.error("Error finding credential ");
            throw new SAMLRuntimeException("Error finding credential");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.opensaml.xml.security.credential.CredentialResolver#resolveSingle(org.opensaml.xml.security
     * .CriteriaSet)
     */
    public Credential resolveSingle(CriteriaSet criteriaSet) {
        try {
            return credentialResolver.resolveSingle(criteriaSet);
        } catch (org.opensaml.xml.security.SecurityException e) {
            LOGGER.error("Error finding credential ");
            throw new SAMLRuntimeException("Error finding credential");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see alrelix.sso.saml.key.KeyManager#getDefaultCredential()
     */
    public Credential getDefaultCredential() {
        // Same lookup as getCredential, using the alias given at construction.
        return this.getCredential(defaultKeyName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see alrelix.sso.saml.key.KeyManager#getCredential(java.lang.String)
     */
    public Credential getCredential(String keyName) {
        try {
            CriteriaSet criteriaSet = new CriteriaSet();
            // The key name goes in as an entity ID, which KeyStoreCredentialResolver matches
            // against keystore aliases.
            EntityIDCriteria criteria = new EntityIDCriteria(keyName);
            criteriaSet.add(criteria);
            return credentialResolver.resolveSingle(criteriaSet);
        } catch (org.opensaml.xml.security.SecurityException e) {
            LOGGER.error("Error finding credential for keyname {} ", keyName);
            throw new SAMLRuntimeException("Error finding credential for kename " + keyName);
        }
    }

    /**
     * Identifies the requested certificate from the underlying KeyStore.
     * 
     * @param alias
     *            KeyStore certificate alias
     * @return Identified certificate
     * 
     */
    public X509Certificate getCertificate(String alias) {
        // Both an uninitialised store and an unknown alias end in the same SAMLRuntimeException,
        // so this method never returns null.
        X509Certificate cert = null;

        try {
            cert = (X509Certificate) keyStore.getCertificate(alias);
        } catch (KeyStoreException e) {
            LOGGER.error("Error finding credential for alias {} ", alias);
            throw new SAMLRuntimeException("Error finding credential for alias " + alias);
        }

        // KeyStore.getCertificate returns null rather than throwing for an alias it does not hold.
        if (cert == null) {
            LOGGER.error("Error finding credential for alias {} ", alias);
            throw new SAMLRuntimeException("Error finding credential for alias " + alias);
        }

        return cert;
    }

    /**
     * Identifies the requested credential from the underlying KeyStore.
     * 
     * @param alias
     *            KeyStore certificate alias
     * @param usage
     *            usage of this credential
     * @return Identified credential
     */
    public X509Credential getX509Credential(String alias, UsageType usage) {
        // Throws the same way as getCertificate when the alias is unknown.
        X509Certificate cert = getCertificate(alias);

        // The credential has only the public side: no private key is set, and the chain holds just
        // this one certificate.
        BasicX509Credential credential = new BasicX509Credential();
        credential.setEntityCertificate(cert);
        credential.setPublicKey(cert.getPublicKey());
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        certs.add(cert);
        credential.setEntityCertificateChain(certs);
        // The alias becomes the entity ID, matching how getCredential looks up credentials.
        credential.setEntityId(alias);
        credential.setUsageType(usage);

        return credential;
    }

}
