/* Stand-in for the sensor manager's requests that name a sensor by its internal url. */
package fr.belmerix.gind.sensors.manager.data;

public class SensorUrlRequest extends SpaceBean {

    protected String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
