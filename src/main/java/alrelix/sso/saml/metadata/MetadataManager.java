/*
 * Chains the application's metadata providers into one provider, so entity and role lookups go
 * through each of them in turn.
 */
package alrelix.sso.saml.metadata;

import java.util.List;

import org.opensaml.saml2.metadata.provider.ChainingMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;

/**
 * 애플리케이션의 metadata 제공자들을 하나로 묶어 entity/role 정보를 제공하는 MetadataProvider
 */
public class MetadataManager extends ChainingMetadataProvider {

	/**
	 * Any MetadataProviderException from setProviders passes straight to the caller.
	 */
	public MetadataManager(List<MetadataProvider> providers) throws MetadataProviderException {
		setProviders(providers);
	}
}
