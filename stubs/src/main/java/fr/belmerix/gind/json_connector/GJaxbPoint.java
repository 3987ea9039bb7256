/* Stand-in for the JSON connector's point. */
package fr.belmerix.gind.json_connector;

public class GJaxbPoint {

    protected float latitude;

    protected float longitude;

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }
}
