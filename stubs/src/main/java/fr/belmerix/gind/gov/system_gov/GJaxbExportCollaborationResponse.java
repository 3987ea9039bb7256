/* Stand-in for the system governance service's exportCollaboration response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

public class GJaxbExportCollaborationResponse {

    protected GJaxbGenericModel genericModel;

    public GJaxbGenericModel getGenericModel() {
        return genericModel;
    }

    public void setGenericModel(GJaxbGenericModel genericModel) {
        this.genericModel = genericModel;
    }
}
