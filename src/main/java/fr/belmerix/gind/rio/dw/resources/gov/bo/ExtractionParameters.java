package fr.belmerix.gind.rio.dw.resources.gov.bo;

/**
 * How a synchronization extracts the model: "default" or the name of another extraction method.
 */
public class ExtractionParameters {

    /**
     * Null until set; otherwise "default" or the name of another method.
     */
    private String method = null;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
