/* Stand-in for the models governance service's optional parameters of a synchronization: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.models_gov;

import java.util.ArrayList;
import java.util.List;

public class GJaxbOptionalParameters {

    protected GJaxbOptionalParameters.Publication publication;

    protected GJaxbOptionalParameters.Extraction extraction;

    protected boolean activateProcessMining;

    protected List<String> selectedImprovers;

    public GJaxbOptionalParameters.Publication getPublication() {
        return publication;
    }

    public void setPublication(GJaxbOptionalParameters.Publication publication) {
        this.publication = publication;
    }

    public boolean isSetPublication() {
        return publication != null;
    }

    public GJaxbOptionalParameters.Extraction getExtraction() {
        return extraction;
    }

    public void setExtraction(GJaxbOptionalParameters.Extraction extraction) {
        this.extraction = extraction;
    }

    public boolean isSetExtraction() {
        return extraction != null;
    }

    public boolean isActivateProcessMining() {
        return activateProcessMining;
    }

    public void setActivateProcessMining(boolean activateProcessMining) {
        this.activateProcessMining = activateProcessMining;
    }

    public List<String> getSelectedImprovers() {
        if (selectedImprovers == null) {
            selectedImprovers = new ArrayList<String>();
        }
        return selectedImprovers;
    }

    public static class Publication {

        protected GJaxbConnexionModeType mode;

        protected GJaxbPublishOptions publishOptions;

        protected String topicId;

        public GJaxbConnexionModeType getMode() {
            return mode;
        }

        public void setMode(GJaxbConnexionModeType mode) {
            this.mode = mode;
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

        public String getTopicId() {
            return topicId;
        }

        public void setTopicId(String topicId) {
            this.topicId = topicId;
        }
    }

    public static class Extraction {

        protected GJaxbConnexionModeType mode;

        protected String topicId;

        public GJaxbConnexionModeType getMode() {
            return mode;
        }

        public void setMode(GJaxbConnexionModeType mode) {
            this.mode = mode;
        }

        public String getTopicId() {
            return topicId;
        }

        public void setTopicId(String topicId) {
            this.topicId = topicId;
        }
    }
}
