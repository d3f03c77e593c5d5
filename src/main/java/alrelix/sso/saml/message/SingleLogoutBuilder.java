/*
 * Builds SAML 2.0 single logout messages: a LogoutResponse that answers a received request and a
 * LogoutRequest that names the subject to log out. Each message gets a fresh ID from SAMLUtils,
 * version 2.0, the current time as issue instant and an Issuer from buildIssuer. Nothing here
 * signs, encodes or sends the message.
 */
package alrelix.sso.saml.message;

import alrelix.sso.saml.util.SAMLUtils;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;

public class SingleLogoutBuilder extends SAMLObjectBuilder {
    
    public LogoutResponse buildLogoutResponse(String issuer, QName statusName, String inResponseTo, String logoutDestination) throws Exception {
        LogoutResponse logoutResponse = create(LogoutResponse.class, LogoutResponse.DEFAULT_ELEMENT_NAME);
        logoutResponse.setID(SAMLUtils.generateID());
        logoutResponse.setVersion(SAMLVersion.VERSION_20);
        logoutResponse.setIssueInstant(new DateTime());
        
        Status status = create(Status.class, Status.DEFAULT_ELEMENT_NAME);
        StatusCode statusCode = create(StatusCode.class, StatusCode.DEFAULT_ELEMENT_NAME);
        // Only the QName's local part becomes the status value; namespace and prefix are dropped,
        // so the caller must put the full status URI in the local part.
        statusCode.setValue(statusName.getLocalPart());
        status.setStatusCode(statusCode);
        
        logoutResponse.setStatus(status);
        
        Issuer issuerObject = buildIssuer(issuer);
        
        logoutResponse.setIssuer(issuerObject);
        
        // InResponseTo should carry the ID of the LogoutRequest being answered, which lets the
        // receiver match this response to it.
        logoutResponse.setInResponseTo(inResponseTo);
        logoutResponse.setDestination(logoutDestination);
        
        return logoutResponse;
    }
    
    
    public LogoutRequest buildLogoutRequest(String subject, String issuer, String sloServiceUrl, String statusCodeValue) throws Exception {
        
        LogoutRequest logoutRequest = create(LogoutRequest.class, LogoutRequest.DEFAULT_ELEMENT_NAME);
        logoutRequest.setID(SAMLUtils.generateID());
        logoutRequest.setVersion(SAMLVersion.VERSION_20);
        logoutRequest.setIssueInstant(new DateTime());
        // Destination is the partner's single logout endpoint that this request is addressed to.
        logoutRequest.setDestination(sloServiceUrl);
        
        Issuer issuerObject = buildIssuer(issuer);
        
        logoutRequest.setIssuer(issuerObject);
        
        NameID nameID = create(NameID.class, NameID.DEFAULT_ELEMENT_NAME);
        // The NameID carries only the subject value; no Format or name qualifiers are set.
        nameID.setValue(subject);
        
        logoutRequest.setNameID(nameID);
        
        return logoutRequest;
    }


    private Issuer buildIssuer(String issuer) {
        Issuer issuerObject = create(Issuer.class, Issuer.DEFAULT_ELEMENT_NAME);
        issuerObject.setValue(issuer);
        return issuerObject;
    }
    
    private Status buildStatus(StatusCode statusCode) {
        Status status = create(Status.class, Status.DEFAULT_ELEMENT_NAME);
        status.setStatusCode(statusCode);
        return status;
    }
}
