/* Stand-in for the core governance service's update-node request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.core_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.sharedOptions.GJaxbSpaceRequest;

public class GJaxbUpdateNode extends GJaxbSpaceRequest {

    protected GJaxbNode node;

    protected boolean createIfNotExist;

    protected GJaxbNotification notification;

    protected GJaxbPreAndPostTreatment preAndPostTreatment;

    protected GJaxbStatusType status;

    public GJaxbNode getNode() {
        return node;
    }

    public void setNode(GJaxbNode node) {
        this.node = node;
    }

    public boolean isCreateIfNotExist() {
        return createIfNotExist;
    }

    public void setCreateIfNotExist(boolean createIfNotExist) {
        this.createIfNotExist = createIfNotExist;
    }

    public GJaxbNotification getNotification() {
        return notification;
    }

    public void setNotification(GJaxbNotification notification) {
        this.notification = notification;
    }

    public GJaxbPreAndPostTreatment getPreAndPostTreatment() {
        return preAndPostTreatment;
    }

    public void setPreAndPostTreatment(GJaxbPreAndPostTreatment preAndPostTreatment) {
        this.preAndPostTreatment = preAndPostTreatment;
    }

    public GJaxbStatusType getStatus() {
        return status;
    }

    public void setStatus(GJaxbStatusType status) {
        this.status = status;
    }
}
