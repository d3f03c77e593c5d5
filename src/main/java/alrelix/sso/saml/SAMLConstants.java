package alrelix.sso.saml;

/**
 * SAML 에서 사용하는 상수 정의 클래스
 * 
 */
public class SAMLConstants extends org.opensaml.common.xml.SAMLConstants {

	public static final String SAML_METADATA_KEY_INFO_GENERATOR = "MetadataKeyInfoGenerator";

	/**
	 * Profile URI of SAML 2.0 Web Browser SSO.
	 */
	public static final String SAML2_WEBSSO_PROFILE_URI = "urn:oasis:names:tc:SAML:2.0:profiles:SSO:browser";

	/**
	 * SAMLRequest and SAMLResponse are the form and query parameter names used by the SAML HTTP
	 * bindings.
	 */
	public static final String  SAML_REQUEST = "SAMLRequest";
	public static final String  SAML_RESPONSE = "SAMLResponse";
	public static final String  ENTITY_ID = "entity_id";
	public static final String  SAML_CONTEXT_PROVIDER = "saml-context-provider";
	public static final String  SAML_CREDENTIAL = "saml-credential";
	public static final String  AUTH_N_REQUEST = "AuthnRequest";
	public static final String  ASSERT_RESPONSE = "Assertion";
	public static final String  LOGOUT_REQUEST = "LogoutRequest";
	public static final String  LOGOUT_RESPONSE = "LogoutResponse";
	public static final String  SUCCESS = "SUCCESS";
	public static final String  FAILED = "FAILED";
	
	// validator beans names
	public static final String SAML2_SCHEMA_VALIDATOR = "saml2-core-schema-validator";
	/**
	 * Both validator names are ids of the validator suites that OpenSAML's bootstrap registers;
	 * SAML2MessageValidator looks them up.
	 */
	public static final String SAML2_SPEC_VALIDATOR = "saml2-core-spec-validator";
}
