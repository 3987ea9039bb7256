/* Stand-in for the models governance service's publish options: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.models_gov;

import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;

import java.util.ArrayList;
import java.util.List;

public class GJaxbPublishOptions {

    protected GJaxbPublishMode publishMode;

    protected GJaxbPublishOptions.BashOptions bashOptions;

    protected List<String> label;

    protected GJaxbNotification notification;

    protected GJaxbPreAndPostTreatment preAndPostTreatment;

    public GJaxbPublishMode getPublishMode() {
        return publishMode;
    }

    public void setPublishMode(GJaxbPublishMode publishMode) {
        this.publishMode = publishMode;
    }

    public GJaxbPublishOptions.BashOptions getBashOptions() {
        return bashOptions;
    }

    public void setBashOptions(GJaxbPublishOptions.BashOptions bashOptions) {
        this.bashOptions = bashOptions;
    }

    public List<String> getLabel() {
        if (label == null) {
            label = new ArrayList<String>();
        }
        return label;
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

    public static class BashOptions {

        protected int lotSize;

        public int getLotSize() {
            return lotSize;
        }

        public void setLotSize(int lotSize) {
            this.lotSize = lotSize;
        }
    }
}
