/* Stand-in for the generic model's geographic point. */
package fr.belmerix.gind.modeler.genericmodel;

public class GJaxbPointType {

    protected Float latitude;

    protected Float longitude;

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }
}
