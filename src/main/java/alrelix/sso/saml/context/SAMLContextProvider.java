package alrelix.sso.saml.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.signature.SignatureTrustEngine;

/**
 * 각 메시지 별 entity Id, metadata 정보, 키 정보 등 컨텐스트들을 준비하고 전달하는 역할을 담당하는 context provider
 *
 */
public interface SAMLContextProvider
{

	/**
	 * 수신한 메시지에 대한 context 생성
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws MetadataProviderException
	 */
	public <IN extends SAMLObject, OUT extends SAMLObject> SAMLMessageContext<IN,OUT,NameID> buildInboundMessageContext(
			HttpServletRequest request, HttpServletResponse response) throws MetadataProviderException;

	/**
	 * 송신할 메시지에 대한 context 생성
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws MetadataProviderException
	 */
	public <IN extends SAMLObject, OUT extends SAMLObject> SAMLMessageContext<IN, OUT, NameID> buildOutboundMessageContext(
			HttpServletRequest request, HttpServletResponse response) throws MetadataProviderException;

	/**
	 * 송신할 메시지에 대한 context 생성. 메시지를 수신할 대상을 지정한다.
	 * 
	 * @param request
	 * @param response
	 * @param peerEntityId
	 * @return
	 * @throws MetadataProviderException
	 */
	public <IN extends SAMLObject, OUT extends SAMLObject> SAMLMessageContext<IN,OUT,NameID> buildOutboundMessageContext(
			HttpServletRequest request, HttpServletResponse response, String peerEntityId )
			throws MetadataProviderException;

	/**
	 * 서명/암호화를 위한 신뢰/키 엔진 반환
	 * 
	 * @return
	 */
	public SignatureTrustEngine getSignatureTrustEngine();
}
