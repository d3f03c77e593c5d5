/*
 * Helpers that create and marshal OpenSAML objects through the global Configuration's builder and
 * marshaller factories; subclasses build message parts with create.
 */
package alrelix.sso.saml.message;

import javax.xml.namespace.QName;

import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class SAMLObjectBuilder {
    
    Logger LOGGER = LoggerFactory.getLogger(SAMLObjectBuilder.class);
    
    @SuppressWarnings("unchecked")
    public <T extends XMLObject> T create(Class<T> clss, QName qname) {
        // The class argument only fixes the return type; the builder is chosen by qname alone, so
        // a mismatched pair fails with ClassCastException at the caller's assignment.
        return (T) Configuration.getBuilderFactory().getBuilder(qname).buildObject(qname);
    }
    
    public Element addToElement(XMLObject object, Element parent) throws MarshallingException {
        Marshaller out = Configuration.getMarshallerFactory().getMarshaller(object);
        // Marshals the object to DOM under parent and returns the element produced.
        return out.marshall(object, parent);
    }
}
