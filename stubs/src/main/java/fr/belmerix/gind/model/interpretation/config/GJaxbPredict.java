/* Stand-in for the interpretation engine's predict request. */
package fr.belmerix.gind.model.interpretation.config;

public class GJaxbPredict {

    protected GJaxbPredictProperties predictInputs;

    protected String resourcesFolderBaseDir;

    public GJaxbPredictProperties getPredictInputs() {
        return predictInputs;
    }

    public void setPredictInputs(GJaxbPredictProperties predictInputs) {
        this.predictInputs = predictInputs;
    }

    public String getResourcesFolderBaseDir() {
        return resourcesFolderBaseDir;
    }

    public void setResourcesFolderBaseDir(String resourcesFolderBaseDir) {
        this.resourcesFolderBaseDir = resourcesFolderBaseDir;
    }
}
