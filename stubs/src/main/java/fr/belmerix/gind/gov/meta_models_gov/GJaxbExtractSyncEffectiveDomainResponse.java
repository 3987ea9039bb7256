/* Stand-in for the meta-models governance service's extract-domain response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.meta_models_gov;

import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveDomain;

public class GJaxbExtractSyncEffectiveDomainResponse {

    protected GJaxbEffectiveDomain effectiveDomain;

    public GJaxbEffectiveDomain getEffectiveDomain() {
        return effectiveDomain;
    }

    public void setEffectiveDomain(GJaxbEffectiveDomain effectiveDomain) {
        this.effectiveDomain = effectiveDomain;
    }
}
