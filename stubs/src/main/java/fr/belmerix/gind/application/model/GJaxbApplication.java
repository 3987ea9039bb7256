/* Stand-in for the application model read from Application.xml. */
package fr.belmerix.gind.application.model;

public class GJaxbApplication {

    protected String buildDate;

    protected Extensions extensions;

    public String getBuildDate() {
        return buildDate;
    }

    public void setBuildDate(String buildDate) {
        this.buildDate = buildDate;
    }

    public Extensions getExtensions() {
        return extensions;
    }

    public void setExtensions(Extensions extensions) {
        this.extensions = extensions;
    }

    public static class Extensions {
    }
}
