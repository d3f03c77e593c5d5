package alrelix.sso.saml.context;

import alrelix.sso.saml.SAMLConstants;
import alrelix.sso.saml.key.KeyManager;
import alrelix.sso.saml.metadata.MetadataManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.RoleDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.security.MetadataCredentialResolver;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.opensaml.xml.signature.SignatureTrustEngine;
import org.opensaml.xml.signature.impl.ExplicitKeySignatureTrustEngine;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * SAMLContext 객체를 빌드한다.
 * 
 */
public class SAMLContextProviderBase implements SAMLContextProvider, InitializingBean
{

	/**
	 * Both beans are required. The context fails to start without a KeyManager and a
	 * MetadataManager, because every built context reads them.
	 */
	@Autowired(required = true)
	protected KeyManager keyManager;

	@Autowired(required = true)
	protected MetadataManager metadata;

	/* 서명을 확인하고, 신뢰 관계를 결정하는데 사용 */
	protected SignatureTrustEngine signatureTrustEngine;

	/* 로컬/피어 엔터티의 구성 */
	private String localEntityId;
	/**
	 * The peer role is always derived as the opposite of this role (IdP versus SP).
	 */
	private QName localEntityRole;
	/**
	 * Used only by the two-argument buildOutboundMessageContext.
	 */
	private String defaultPeerEntityId;

	/**
	 * 로컬과 피어의 컨텍스트를 생성하기 위한 생성자.</BR>
	 *
	 * @param localEntityRoleName : 로컬 엔터티의 역할 이름으로 ( idp | sp )로 설정된다.
	 * @param localEntityId : 로컬 엔터티의 구성 메타 데이터를 검색하는데 사용되는 엔터티 Id 설정된다.
	 * @param defaultPeerEntityId : 아웃 바운드 컨텍스트가 생성될 때, 피어의 엔터티를 정의할 설정한다.
	 */
	protected SAMLContextProviderBase(String localEntityRoleName, String localEntityId, String defaultPeerEntityId )
	{
		// Only the exact string "idp" selects the IdP descriptor. Any other value, including "IDP"
		// or null, yields the SP role.
		this("idp".equals(localEntityRoleName) ? IDPSSODescriptor.DEFAULT_ELEMENT_NAME
				: SPSSODescriptor.DEFAULT_ELEMENT_NAME, localEntityId, defaultPeerEntityId);
	}

	/**
	 * 로컬과 피어의 컨텍스트를 생성하기 위한 생성자.</BR>
	 *
	 * @param localEntityRole : 로컬 엔터티의 역할 이름으로 ( idp | sp )로 설정된다.
	 * @param localEntityId : 로컬 엔터티의 구성 메타 데이터를 검색하는데 사용되는 엔터티 Id 설정된다.
	 * @param defaultPeerEntityId : 아웃 바운드 컨텍스트가 생성될 때, 피어의 엔터티를 정의할 설정한다.
	 */
	protected SAMLContextProviderBase(QName localEntityRole, String localEntityId, String defaultPeerEntityId )
	{
		this.localEntityId = localEntityId;
		this.localEntityRole = localEntityRole;
		this.defaultPeerEntityId = defaultPeerEntityId;
	}

	/**
	 * The message context is ignored here. Overriding methods can pick the entity id per message.
	 */
	protected <IN extends SAMLObject, OUT extends SAMLObject> String getLocalEntityId(
			SAMLMessageContext<IN, OUT, NameID> messageContext )
	{
		return localEntityId;
	}

	protected <IN extends SAMLObject, OUT extends SAMLObject> String getDefaultPeerEntityId(
			SAMLMessageContext<IN, OUT, NameID> messageContext )
	{
		return defaultPeerEntityId;
	}

	protected QName getLocalEntityRole()
	{
		return localEntityRole;
	}

	/* SAMLContext Provider 를 구현 ***********************************************************************************/
	public <IN extends SAMLObject, OUT extends SAMLObject> SAMLMessageContext<IN,OUT,NameID> buildInboundMessageContext(
			HttpServletRequest request, HttpServletResponse response) throws MetadataProviderException
	{

		// Inbound contexts fill only the local side and the expected peer role. Peer id and peer
		// metadata stay unset.
		SAMLMessageContext<IN, OUT, NameID> inMessageContext = new SAMLMessageContext<IN,OUT,NameID>();

		populateGenericContext(request, response, inMessageContext);
		populateLocalEntity(inMessageContext);

		return inMessageContext;
	}

	/**
	 * 메시지 컨텍스트를 채운다.</BR>
	 *
	 * @param request
	 * @param response
	 * @return
	 * @throws MetadataProviderException
	 */
	public <IN extends SAMLObject, OUT extends SAMLObject> SAMLMessageContext<IN,OUT,NameID> buildOutboundMessageContext(
			HttpServletRequest request, HttpServletResponse response) throws MetadataProviderException
	{

		SAMLMessageContext<IN, OUT, NameID> messageContext = new SAMLMessageContext<IN,OUT,NameID>();

		populateGenericContext(request, response, messageContext);
		// The peer is the configured default peer entity id.
		populateLocalAndPeerEntity(getDefaultPeerEntityId(messageContext), messageContext);

		return messageContext;
	}

	public <IN extends SAMLObject, OUT extends SAMLObject> SAMLMessageContext<IN,OUT,NameID> buildOutboundMessageContext(
			HttpServletRequest request, HttpServletResponse response, String peerEntityId )
			throws MetadataProviderException
	{

		SAMLMessageContext<IN, OUT, NameID> messageContext = new SAMLMessageContext<IN,OUT,NameID>();

		populateGenericContext(request, response, messageContext);
		populateLocalAndPeerEntity(peerEntityId, messageContext);

		return messageContext;
	}

	/**
	 * 요청과 응답의 정보를 채운다.</BR>
	 *
	 * @param request
	 * @param response
	 * @param messageContext 링크 유지 및 통신에 필요한 기타 다른 타입으로 된 정보들이 들어간다.
	 */
	protected <IN extends SAMLObject, OUT extends SAMLObject> void populateGenericContext(HttpServletRequest request,
			HttpServletResponse response, SAMLMessageContext<IN, OUT, NameID> messageContext)
	{

		HttpServletRequestAdapter inTransport = new HttpServletRequestAdapter(request);
		// false is passed as the secure flag of the response transport.
		HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(response, false);

		messageContext.setInboundMessageTransport(inTransport);
		messageContext.setOutboundMessageTransport(outTransport);

		messageContext.setMetadataProvider(metadata);
		// Every context gets the same default credential from the key manager.
		messageContext.setLocalCredential(keyManager.getDefaultCredential());
		// This stays null until afterPropertiesSet has run.
		messageContext.setLocalTrustEngine(signatureTrustEngine);
	}

	/**
	 * 메시지 컨텍스트를 채운다.(주체 entity ID 와 추가적인 역할별 엔터티 정보)</BR>
	 *
	 * @param messageContext : 링크 유지 및 통신에 필요한 기타 다른 타입으로 된 정보들이 들어간다.
	 */
	protected <IN extends SAMLObject, OUT extends SAMLObject> void populateLocalEntity(
			SAMLMessageContext<IN, OUT, NameID> messageContext) throws MetadataProviderException
	{

		// 정보 조회 요청과 정보 반환이 이루어진다.
		String localEntityId = getLocalEntityId(messageContext);
		// An entity id missing from metadata fails fast with MetadataProviderException, before
		// anything is set on the context.
		EntityDescriptor localEntityMeta = metadata.getEntityDescriptor(localEntityId);

		if (localEntityMeta == null)
		{
			throw new MetadataProviderException("metadata에 " + localEntityId + "설정이 없습니다.");
		}
		messageContext.setLocalEntityId(localEntityId);
		messageContext.setLocalEntityMetadata(localEntityMeta);

		// The entity must also declare a descriptor for its role under the SAML 2.0 protocol
		// namespace. Being present in metadata alone is not enough.
		if (metadata.getRole(localEntityId, getLocalEntityRole(),SAMLConstants.SAML20P_NS) == null )
		{
			throw new MetadataProviderException("metadata에 " + localEntityId
					+ "의 " + getLocalEntityRole().getLocalPart() + "설정이 없습니다.");
		}
		messageContext.setLocalEntityRole(getLocalEntityRole());
		RoleDescriptor localRoleMeta = metadata.getRole(localEntityId,getLocalEntityRole(),SAMLConstants.SAML20P_NS);
		messageContext.setLocalEntityRoleMetadata(localRoleMeta);

		QName peerEntityRole = null;
		// A local IdP expects an SP peer. Any other local role expects an IdP peer.
		if (getLocalEntityRole().equals(IDPSSODescriptor.DEFAULT_ELEMENT_NAME)) {
			peerEntityRole = SPSSODescriptor.DEFAULT_ELEMENT_NAME;
		}
		else {
			peerEntityRole = IDPSSODescriptor.DEFAULT_ELEMENT_NAME;
		}
		messageContext.setPeerEntityRole(peerEntityRole);
	}

	/**
	 * 메시지 컨텍스트를 채운다.(피어 entity id 및 구성 정보와 피어의 역할 정보)</BR>
	 *
	 * @param peerEntityId : 피어 엔터티의 ID
	 * @param messageContext : 메시지 컨텍스트
	 */
	protected <IN extends SAMLObject, OUT extends SAMLObject> void populateLocalAndPeerEntity(String peerEntityId,
			SAMLMessageContext<IN, OUT, NameID> messageContext) throws MetadataProviderException
	{

		// The local side is filled first. It also sets the peer role that the error message below
		// reads.
		populateLocalEntity(messageContext);

		// 피어 엔터티 설정
		EntityDescriptor peerEntityMeta = metadata.getEntityDescriptor(peerEntityId);
		// An unknown peer id is rejected before any peer field is set.
		if (peerEntityMeta == null)
		{
			throw new MetadataProviderException("metadata에 " + peerEntityId + "에 대한 설정이 없습니다.");
		}
		messageContext.setPeerEntityId(peerEntityId);
		messageContext.setPeerEntityMetadata(peerEntityMeta);

		QName peerEntityRole = null;
		if (getLocalEntityRole().equals(IDPSSODescriptor.DEFAULT_ELEMENT_NAME)) {
			peerEntityRole = SPSSODescriptor.DEFAULT_ELEMENT_NAME;
		}
		else {
			peerEntityRole = IDPSSODescriptor.DEFAULT_ELEMENT_NAME;
		}
		RoleDescriptor peerEntityRoleMeta = metadata.getRole(peerEntityId, peerEntityRole,
				SAMLConstants.SAML20P_NS);
		// The peer must declare the opposite role under the SAML 2.0 protocol namespace.
		if (peerEntityRoleMeta == null) {
			throw new MetadataProviderException("metadata에 " + peerEntityId + "에 대한 "
					+ messageContext.getPeerEntityRole().getLocalPart() + " Role이 정의되어있지 않습니다.");
		}

		messageContext.setPeerEntityRole(peerEntityRole);
		messageContext.setPeerEntityRoleMetadata(peerEntityRoleMeta);
	}

	
	public SignatureTrustEngine getSignatureTrustEngine()
	{
		return signatureTrustEngine;
	}

	/* InitializingBean 를 구현 ****************************************************************************************/
	public void afterPropertiesSet() throws Exception
	{
		// This runs after injection, because it needs the metadata. The trust engine accepts a
		// signature only when its key matches a credential resolved from the signer's metadata.
		MetadataCredentialResolver metadataCredentialResolver = new MetadataCredentialResolver(metadata);
		signatureTrustEngine = new ExplicitKeySignatureTrustEngine(metadataCredentialResolver, metadataCredentialResolver
				.getKeyInfoCredentialResolver());
	}
}
