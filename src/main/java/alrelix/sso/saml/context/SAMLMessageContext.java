package alrelix.sso.saml.context;

import org.opensaml.common.SAMLObject;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.encryption.Decrypter;
import org.opensaml.saml2.encryption.Encrypter;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.signature.SignatureTrustEngine;

/**
 * saml 메시지 교환의 컨텍스트 정보를 담고있는 클래스
 * 
 * - inbound, outbound 기본 saml 메시지와 메타데이터 정보를 제공하는 {@link BasicSAMLMessageContext} 에 서명과 암호화를 위한 키정보 등의 정보를 추가한다.
 *
 */
public class SAMLMessageContext<IN extends SAMLObject, OUT extends SAMLObject, NameID extends SAMLObject>
        extends BasicSAMLMessageContext<IN, OUT, NameID>
{

    /* 서명을 위한 서명 생성을 위한 키 정보*/
    private Credential localCredential;

    /* 서명을 확인하고, 신뢰 관계를 결정하는데 사용 */
    private SignatureTrustEngine localTrustEngine;

    /* 암호화를 위한 인터페이스 */
    private Encrypter encrypter;
    
    /* 복호화를 위한 인터페이스 */
    private Decrypter decrypter;
    
    /**
     * The credential used to sign outgoing messages. SAMLContextProviderBase sets it to the key
     * manager's default credential. The encoders sign with it as the outbound signing credential.
     */
    public void setLocalCredential(Credential localCredential)
    {
        this.localCredential = localCredential;
        setOutboundSAMLMessageSigningCredential(localCredential);
    }

    public Credential getLocalCredential()
    {
        return localCredential;
    }

    /**
     * Checks inbound signatures. The provider sets this to its explicit-key engine backed by
     * metadata.
     */
    public void setLocalTrustEngine(SignatureTrustEngine trustEngine)
    {
        this.localTrustEngine = trustEngine;
    }

    public SignatureTrustEngine getLocalTrustEngine()
    {
        return localTrustEngine;
    }

    /**
     * The encrypter and decrypter are never set by SAMLContextProviderBase. They stay null unless
     * a caller sets them.
     */
    public void setEncrypter(Encrypter encrypter)
    {
        this.encrypter = encrypter;
    }

    public Encrypter getEncrypter()
    {
        return encrypter;
    }
    
    public void setLocalDecrypter(Decrypter decrypter)
    {
        this.decrypter = decrypter;
    }

    public Decrypter getLocalDecrypter()
    {
        return decrypter;
    }
}
