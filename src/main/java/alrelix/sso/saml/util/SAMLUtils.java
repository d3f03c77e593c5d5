/*
 * Static helpers shared by SAML message handling: the current time and a time from epoch
 * milliseconds as Joda DateTime values, unpredictable message identifiers, and conversion between
 * OpenSAML objects and DOM elements through the global marshaller and unmarshaller factories, with
 * failures rethrown as MessageEncodingException.
 */
package alrelix.sso.saml.util;

import java.security.NoSuchAlgorithmException;

import org.joda.time.DateTime;
import org.opensaml.common.IdentifierGenerator;
import org.opensaml.common.impl.SecureRandomIdentifierGenerator;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.UnmarshallingException;
import org.w3c.dom.Element;

/**
 * SAML 메시지 처리에 공통으로 사용하는 시간, ID, marshalling 유틸리티
 */
public class SAMLUtils {

	/* 추측할 수 없는 ID 를 만든다. 값은 '_' 로 시작하므로 xs:ID 로 유효하다. */
	private static final IdentifierGenerator ID_GENERATOR;

	static {
		try {
			// A failure to create the generator aborts class initialisation, so any later use of
			// SAMLUtils fails with NoClassDefFoundError.
			ID_GENERATOR = new SecureRandomIdentifierGenerator();
		} catch (NoSuchAlgorithmException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Reads the Joda clock, so tests can fix it with DateTimeUtils.
	 */
	public static DateTime now() {
		return new DateTime();
	}

	public static DateTime toDateTime(long millis) {
		return new DateTime(millis);
	}

	public static String generateID() {
		return ID_GENERATOR.generateIdentifier();
	}

	public static Element marshallMessage(XMLObject message) throws MessageEncodingException {
		try {
			// The marshaller factory comes from OpenSAML's global configuration, which must be
			// bootstrapped before this is called; the same holds for the unmarshaller factory
			// below.
			return Configuration.getMarshallerFactory().getMarshaller(message).marshall(message);
		} catch (MarshallingException e) {
			throw new MessageEncodingException("Error marshalling SAML object", e);
		}
	}

	public static XMLObject unmarshallElement(Element element) throws MessageEncodingException {
		try {
			return Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
		} catch (UnmarshallingException e) {
			throw new MessageEncodingException("Error unmarshalling SAML object", e);
		}
	}
}
