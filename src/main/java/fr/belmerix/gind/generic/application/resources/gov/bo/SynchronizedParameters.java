/*
 * Groups the settings that the model beans attach as synchronizedParams: a process-mining switch,
 * a list of improver names and extraction settings.
 */
package fr.belmerix.gind.generic.application.resources.gov.bo;

import java.util.List;

public class SynchronizedParameters {

    /**
     * A Boolean object rather than a primitive, so null stays distinct from false and can mean the
     * switch was never set.
     */
    private Boolean activateProcessMining = null;
    private List<String> selectedImprovers = null;
    private ExtractionParameters extraction = null;

    public Boolean getActivateProcessMining() {
        return activateProcessMining;
    }

    public void setActivateProcessMining(Boolean activateProcessMining) {
        this.activateProcessMining = activateProcessMining;
    }

    public List<String> getSelectedImprovers() {
        return selectedImprovers;
    }

    public void setSelectedImprovers(List<String> selectedImprovers) {
        this.selectedImprovers = selectedImprovers;
    }

    public ExtractionParameters getExtraction() {
        return extraction;
    }

    public void setExtraction(ExtractionParameters extraction) {
        this.extraction = extraction;
    }

}
