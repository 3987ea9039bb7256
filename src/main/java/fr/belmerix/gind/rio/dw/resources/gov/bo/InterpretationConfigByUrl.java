package fr.belmerix.gind.rio.dw.resources.gov.bo;

/**
 * The URL of an interpretation rule (an XML interpretation config) to load.
 */
public class InterpretationConfigByUrl {

    /**
     * Null until set.
     */
    private String url = null;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
