package alrelix.sso.saml.processor;

import org.opensaml.ws.message.decoder.MessageDecoder;
import org.opensaml.ws.message.encoder.MessageEncoder;
import org.opensaml.ws.security.SecurityPolicy;
import org.opensaml.ws.transport.InTransport;
import org.opensaml.ws.transport.OutTransport;

/**
 * One SAML protocol binding: its encoder and decoder, binding URI, inbound security policy, and
 * the transports it handles.
 */
public interface SAMLBinding {

    /**
     * protocol 에 해당하는 message encoder 를 반환
     * 
     * @return
     */
    public MessageEncoder getEncoder();

    public MessageDecoder getDecoder();
    
    /**
     * When sending, this URI is compared exactly with an endpoint's binding value.
     */
    public String getBindingURI();

    public SecurityPolicy getSecurityPolicy();

    /**
     * transport 정보를 분석해서 binding 지원 여부를 반환
     * 
     * @param transport
     * @return
     */
    public boolean supports(InTransport transport);

    public boolean supports(OutTransport transport);
}
