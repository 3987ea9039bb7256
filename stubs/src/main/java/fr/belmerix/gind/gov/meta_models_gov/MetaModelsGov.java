/* Stand-in for the meta-models governance service interface: the effective domain of each knowledge space. */
package fr.belmerix.gind.gov.meta_models_gov;

public interface MetaModelsGov {

    void publishSyncEffectiveDomain(GJaxbPublishSyncEffectiveDomain parameters);

    GJaxbExtractSyncEffectiveDomainResponse extractSyncEffectiveDomain(GJaxbExtractSyncEffectiveDomain parameters);
}
