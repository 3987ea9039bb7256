/* Stand-in for the models governance service's publish request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.models_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.sharedOptions.GJaxbSpaceRequest;

public class GJaxbPublishSyncModel extends GJaxbSpaceRequest {

    protected GJaxbGenericModel genericModel;

    protected GJaxbPublishOptions publishOptions;

    public GJaxbGenericModel getGenericModel() {
        return genericModel;
    }

    public void setGenericModel(GJaxbGenericModel genericModel) {
        this.genericModel = genericModel;
    }

    public GJaxbPublishOptions getPublishOptions() {
        return publishOptions;
    }

    public void setPublishOptions(GJaxbPublishOptions publishOptions) {
        this.publishOptions = publishOptions;
    }

    public boolean isSetPublishOptions() {
        return publishOptions != null;
    }
}
