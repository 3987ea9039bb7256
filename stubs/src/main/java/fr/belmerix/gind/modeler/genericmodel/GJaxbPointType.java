/* Stand-in for the generic model's geographic point (degrees, as Double like the platform's callers read it). */
package fr.belmerix.gind.modeler.genericmodel;

public class GJaxbPointType {

    protected Double latitude;

    protected Double longitude;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public boolean isSetLatitude() {
        return latitude != null;
    }

    public boolean isSetLongitude() {
        return longitude != null;
    }
}
