/* Stand-in for the meta-models governance service: the effective domain published for each knowledge space. */
package fr.belmerix.gind.gov.core.service;

import fr.belmerix.gind.gov.meta_models_gov.GJaxbExtractSyncEffectiveDomain;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbExtractSyncEffectiveDomainResponse;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbPublishSyncEffectiveDomain;
import fr.belmerix.gind.gov.meta_models_gov.MetaModelsGov;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveDomain;
import fr.belmerix.gind.sharedOptions.GJaxbSpaceRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaModelsGovImpl implements MetaModelsGov {

    private static final MetaModelsGovImpl INSTANCE = new MetaModelsGovImpl();

    private final Map<String, GJaxbEffectiveDomain> domains = new ConcurrentHashMap<String, GJaxbEffectiveDomain>();

    public static MetaModelsGovImpl getInstance() {
        return INSTANCE;
    }

    private static String key(String c, String k) {
        return Graph.friendly(c) + "/" + Graph.friendly(k);
    }

    private static String key(GJaxbSpaceRequest request) {
        return key(CoreGovImpl.c(request), CoreGovImpl.k(request));
    }

    GJaxbEffectiveDomain domain(String c, String k) {
        return domains.get(key(c, k));
    }

    @Override
    public void publishSyncEffectiveDomain(GJaxbPublishSyncEffectiveDomain parameters) {
        if (parameters.getEffectiveDomain() == null) {
            domains.remove(key(parameters));
        } else {
            domains.put(key(parameters), parameters.getEffectiveDomain());
        }
    }

    @Override
    public GJaxbExtractSyncEffectiveDomainResponse extractSyncEffectiveDomain(GJaxbExtractSyncEffectiveDomain parameters) {
        GJaxbExtractSyncEffectiveDomainResponse response = new GJaxbExtractSyncEffectiveDomainResponse();
        response.setEffectiveDomain(domains.get(key(parameters)));
        return response;
    }
}
