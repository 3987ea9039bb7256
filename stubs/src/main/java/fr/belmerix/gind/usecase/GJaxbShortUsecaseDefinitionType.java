/* Stand-in for the use case catalogue use case definition: a plain JAXB-style bean. */
package fr.belmerix.gind.usecase;

public class GJaxbShortUsecaseDefinitionType {

    protected String name;

    protected String friendlyName;

    protected GJaxbLocationType location;

    protected String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public GJaxbLocationType getLocation() {
        return location;
    }

    public void setLocation(GJaxbLocationType location) {
        this.location = location;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
