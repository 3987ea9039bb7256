/* Stand-in for the models governance service's extract response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.models_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

public class GJaxbExtractSyncModelResponse {

    protected GJaxbGenericModel genericModel;

    public GJaxbGenericModel getGenericModel() {
        return genericModel;
    }

    public void setGenericModel(GJaxbGenericModel genericModel) {
        this.genericModel = genericModel;
    }
}
