/* Stand-in for the meta-models governance service's extract-domain request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.meta_models_gov;

import fr.belmerix.gind.sharedOptions.GJaxbSpaceRequest;

public class GJaxbExtractSyncEffectiveDomain extends GJaxbSpaceRequest {

    protected String domain;

    protected boolean reload;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public boolean isReload() {
        return reload;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }
}
