/*
 * Sends and receives SAML 2.0 single logout messages over a message context shared with the base
 * profile. For outbound messages, sendLogoutRequest and sendLogoutResponse read the local and peer
 * SSO role metadata from the context and pick the peer's logout endpoint. They then build the
 * message, store it and the endpoint on the context, and pass the context to the base sendMessage.
 * For inbound messages, processLogout decodes the message into the context and sets the peer
 * entity id and role metadata, which a later sendLogoutResponse on the same context reads.
 */
package alrelix.sso.saml.profile;

import alrelix.sso.saml.SAMLConstants;
import alrelix.sso.saml.context.SAMLMessageContext;
import alrelix.sso.saml.log.SAMLLogger;
import alrelix.sso.saml.message.SingleLogoutBuilder;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.metadata.SSODescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.springframework.beans.factory.annotation.Autowired;

public class SingleLogoutProfileImpl extends WebSSOProfileBase {

    /**
     * Records each logout step with its message context, only after that step has returned without
     * throwing.
     */
    @Autowired
    private SAMLLogger samlLogger;

    /**
     * Builds a LogoutRequest for the given subject and sends it to the
     * peer's single logout service.
     *
     * @param messageContext
     * @param subject        name id
     */
    public void sendLogoutRequest(
            SAMLMessageContext<SAMLObject, LogoutRequest, NameID> messageContext, String subject)
            throws Exception {

        SSODescriptor lRole = (SSODescriptor) messageContext
                .getLocalEntityRoleMetadata();
        SSODescriptor pRole = (SSODescriptor) messageContext
                .getPeerEntityRoleMetadata();

        SingleLogoutService logoutService = selectLogoutService(lRole, pRole);

        LogoutRequest logoutRequest = new SingleLogoutBuilder()
                .buildLogoutRequest(subject,
                        messageContext.getLocalEntityId(),
                        logoutService.getLocation(),
                        "urn:oasis:names:tc:SAML:2.0:status:Success");

        // The outbound message and endpoint must be on the context before sendMessage, which reads
        // both to log and to dispatch the message.
        messageContext.setOutboundSAMLMessage(logoutRequest);
        messageContext.setPeerEntityEndpoint(logoutService);

        super.sendMessage(messageContext);
        samlLogger.log(SAMLConstants.LOGOUT_REQUEST, SAMLConstants.SUCCESS, messageContext);
    }

    /**
     * Builds a LogoutResponse with the given status code in response to the
     * inbound message and sends it to the peer's single logout service.
     *
     * @param messageContext
     * @param statusCode
     * @throws Exception
     */
    public <T extends SAMLObject> void sendLogoutResponse(
            SAMLMessageContext<T, LogoutResponse, NameID> messageContext,
            QName statusCode) throws Exception {

        SSODescriptor lRole = (SSODescriptor) messageContext
                .getLocalEntityRoleMetadata();
        SSODescriptor pRole = (SSODescriptor) messageContext
                .getPeerEntityRoleMetadata();

        // When answering an inbound request, processLogout must have run on this context first so
        // that the peer role metadata read above is set.
        SingleLogoutService logoutService = selectLogoutService(lRole, pRole);

        // The status code is passed through unchanged, and the inbound message id is read from the
        // context that processLogout filled.
        LogoutResponse logoutResponse = new SingleLogoutBuilder()
                .buildLogoutResponse(messageContext.getLocalEntityId(),
                        statusCode, messageContext.getInboundSAMLMessageId(),
                        logoutService.getLocation());

        messageContext.setOutboundSAMLMessage(logoutResponse);
        messageContext.setPeerEntityEndpoint(logoutService);

        super.sendMessage(messageContext);
        samlLogger.log(SAMLConstants.LOGOUT_RESPONSE, SAMLConstants.SUCCESS, messageContext);
    }

    public <IN extends SAMLObject, OUT extends SAMLObject> void processLogout(
            SAMLMessageContext<IN, OUT, NameID> messageContext)
            throws Exception {

        super.retrieveMessage(messageContext);
        // The issuer of the decoded message becomes the peer entity id, which the role lookup
        // below and later logging use.
        messageContext.setPeerEntityId(messageContext
                .getInboundMessageIssuer());
        // The decoders look the peer role up under the SAML 1.1 protocol, so sendLogoutResponse
        // needs it set here under SAML 2.0.
        messageContext.setPeerEntityRoleMetadata(messageContext.getMetadataProvider().getRole(
                messageContext.getPeerEntityId(), messageContext.getPeerEntityRole(), SAMLConstants.SAML20P_NS));

        samlLogger.log(SAMLConstants.LOGOUT_REQUEST, SAMLConstants.SUCCESS, messageContext);

    }

    /**
     * select logout service
     *
     * @param local
     * @param peer
     */
    private SingleLogoutService selectLogoutService(SSODescriptor local,
                                                    SSODescriptor peer) throws MetadataProviderException {

        List<SingleLogoutService> lLogoutServices = local
                .getSingleLogoutServices();
        // An empty local list fails before any peer service is looked at.
        if (lLogoutServices.size() == 0) {
            throw new MetadataProviderException(
                    "single sign on service does not exist in local meta data");
        }

        // Local services are tried in order, and the first peer service with the same binding
        // wins. For example, local [POST, Redirect] and peer [Redirect, POST] yields the peer POST
        // service, because POST is checked first.
        for (SingleLogoutService lservice : lLogoutServices) {
            for (SingleLogoutService pservice : peer
                    .getSingleLogoutServices()) {
                if (lservice.getBinding().equals(pservice.getBinding())) {
                    return pservice;
                }
            }
        }

        // With no common binding the peer's first listed service is used; an empty peer list makes
        // get(0) throw IndexOutOfBoundsException.
        return peer.getSingleLogoutServices().get(0);
    }

}
