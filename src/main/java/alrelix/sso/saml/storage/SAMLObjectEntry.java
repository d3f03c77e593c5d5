/*
 * Wraps one SAML XML object with an optional expiry time and keeps it serializable. The object
 * itself is transient: on Java serialization it is marshalled to XML text, and after
 * deserialization getObject parses that text back on first use. The expiry is stored as epoch
 * milliseconds and counts only when the duration is positive.
 */
package alrelix.sso.saml.storage;

import alrelix.sso.saml.util.SAMLUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;

import org.joda.time.DateTime;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SAMLObjectEntry<T extends XMLObject> implements Serializable {

    private static final long serialVersionUID = -1397265247676680615L;

    private transient T object;

    /**
     * XML text of the object, set only when the entry is written out; it stays null for an entry
     * that was never serialized.
     */
    private String serializedObject;

    /**
     * Lifetime in milliseconds; zero or less disables expiry and leaves expiration at zero.
     */
    private long duration = -1;

    private long expiration;

    public SAMLObjectEntry(T object) {
        this(object, -1);
    }

    /**
     * 
     * <pre>
     * entry that expires after the given duration; a non-positive duration never expires
     * </pre>
     * 
     * @param object
     * @param duration
     *            (milli second)
     */
    public SAMLObjectEntry(T object, long duration) {
        this.object = object;
        this.duration = duration;
        if (this.duration > 0) {
            // For example, a duration of 60000 set at time t expires at t plus 60000 ms.
            this.expiration = SAMLUtils.now().plus(duration).getMillis();
        }
    }

    public long getDuration() {
        return duration;
    }

    public DateTime getExpiration() {
        return SAMLUtils.toDateTime(expiration);
    }

    public boolean isExpired() {
        // The stored millis are compared against the current clock on each call.
        if (duration > 0) {
            return getExpiration().isBeforeNow();
        }
        return false;
    }

    public void extendExpirationTime() {
        if (duration > 0) {
            // Moves the deadline to now plus the full duration, so an entry with a 60000 ms
            // duration that is read every 50 seconds never expires.
            this.expiration = SAMLUtils.now().plus(duration).getMillis();
        }
    }

    public T getObject() {
        if (object == null) {
            // When the object is absent and no text is held, parse leaves it null and null is
            // returned.
            parse(); // parse serialized object
        }
        return object;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            // Marshalling goes through getObject, so an entry that was itself deserialized and
            // never read is first rebuilt from its text.
            serializedObject = XMLHelper.nodeToString(SAMLUtils.marshallMessage(getObject()));
            out.defaultWriteObject();
        } catch (Exception e) {
            // Any marshalling failure is rethrown as IOException carrying only the message text.
            throw new IOException("Error serializing SAML object: " + e.getMessage());
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Only the default fields are read; getObject rebuilds the object lazily.
        in.defaultReadObject();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if(!(o instanceof SAMLObjectEntry<?>)) { 
            return false;
        }
        
        SAMLObjectEntry<T> test = (SAMLObjectEntry<T>) o;

        // The XML text is compared when both entries hold it; otherwise object equality is used,
        // parsing the object of an entry that holds only the text.
        if (serializedObject != null && test.serializedObject != null) {
            return serializedObject.equals(test.serializedObject);
        } else {
            return getObject().equals(test.getObject());
        }
    }

    @Override
    public int hashCode() {
        // The XML text is hashed, marshalled anew for an entry that does not hold it, so the hash
        // agrees with equals and stays the same once the entry is serialized.
        try {
            return (serializedObject != null ? serializedObject
                    : XMLHelper.nodeToString(SAMLUtils.marshallMessage(getObject()))).hashCode();
        } catch (MessageEncodingException e) {
            throw new RuntimeException("Error serializing SAML object: " + e.getMessage());
        }
    }

    private void parse() {
    	
        try {
            if (serializedObject != null) {
                // Parses with the shared OpenSAML parser pool and unmarshalls the root element
                // back into an XML object.
                Document messageDoc = Configuration.getParserPool().parse(new StringReader(serializedObject));
                Element messageElem = messageDoc.getDocumentElement();
                object = (T) SAMLUtils.unmarshallElement(messageElem);
            }
        } catch (MessageEncodingException e) {
            throw new RuntimeException("Error de-serializing SAML object: " + e.getMessage());
        } catch (XMLParserException e) {
            throw new RuntimeException("Error de-serializing SAML object: " + e.getMessage());
        }
        
    }
    
    
}
