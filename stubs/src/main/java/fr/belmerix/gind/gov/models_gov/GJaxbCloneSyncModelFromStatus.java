/* Stand-in for the models governance service's clone-from-status request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.models_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbSpaceRequest;

import java.util.ArrayList;
import java.util.List;

public class GJaxbCloneSyncModelFromStatus extends GJaxbSpaceRequest {

    protected GJaxbStatusType statusIn;

    protected GJaxbStatusType statusOut;

    protected List<String> additionalInLabel;

    protected List<String> additionalOutLabel;

    public GJaxbStatusType getStatusIn() {
        return statusIn;
    }

    public void setStatusIn(GJaxbStatusType statusIn) {
        this.statusIn = statusIn;
    }

    public GJaxbStatusType getStatusOut() {
        return statusOut;
    }

    public void setStatusOut(GJaxbStatusType statusOut) {
        this.statusOut = statusOut;
    }

    public List<String> getAdditionalInLabel() {
        if (additionalInLabel == null) {
            additionalInLabel = new ArrayList<String>();
        }
        return additionalInLabel;
    }

    public List<String> getAdditionalOutLabel() {
        if (additionalOutLabel == null) {
            additionalOutLabel = new ArrayList<String>();
        }
        return additionalOutLabel;
    }
}
