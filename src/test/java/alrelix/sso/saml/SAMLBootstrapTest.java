/*
 * Checks that a context holding a SAMLBootstrap bean initialises OpenSAML's global configuration
 * when it is refreshed.
 */
package alrelix.sso.saml;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.xml.Configuration;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;

public class SAMLBootstrapTest {

    @Test
    public void initialisesOpenSAMLWhenTheContextStarts() {
        // Clearing the global security configuration first means the assertion afterwards can only
        // pass if the refresh set it again, not an earlier test.
        Configuration.setGlobalSecurityConfiguration(null);
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBeanDefinition("bootstrap", new RootBeanDefinition(SAMLBootstrap.class));
        context.refresh();

        assertNotNull(Configuration.getGlobalSecurityConfiguration());
        // A builder for LogoutRequest shows that the refresh also registered the SAML object
        // builders.
        assertNotNull(Configuration.getBuilderFactory().getBuilder(LogoutRequest.DEFAULT_ELEMENT_NAME));
        context.close();
    }
}
