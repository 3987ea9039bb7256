/* Stand-in for the meta-models governance service's publish-domain request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.meta_models_gov;

import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveDomain;
import fr.belmerix.gind.sharedOptions.GJaxbSpaceRequest;

public class GJaxbPublishSyncEffectiveDomain extends GJaxbSpaceRequest {

    protected GJaxbEffectiveDomain effectiveDomain;

    public GJaxbEffectiveDomain getEffectiveDomain() {
        return effectiveDomain;
    }

    public void setEffectiveDomain(GJaxbEffectiveDomain effectiveDomain) {
        this.effectiveDomain = effectiveDomain;
    }
}
