/*
 * Spring calls this post-processor after bean definitions load and before ordinary beans are
 * created, so OpenSAML's default configuration is in place before other beans build SAML objects.
 */
package alrelix.sso.saml;

import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.ConfigurationException;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.access.BootstrapException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * OpenSAML library 를 위한 부트스트랩 클래스
 * 
 */
public class SAMLBootstrap implements BeanFactoryPostProcessor {

	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {

		try {
			DefaultBootstrap.bootstrap();
		} catch (ConfigurationException e) {
			e.printStackTrace();
			// Rethrowing as an unchecked Spring exception makes context start-up fail instead of
			// carrying on with OpenSAML unconfigured.
			throw new BootstrapException("Error invoking OpenSAML bootrap", e);
		}
	}
}
