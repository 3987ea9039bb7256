/* Stand-in for the sensor manager's setLocked request. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbSetLocked extends SensorUrlRequest {

    protected Boolean locked;

    public Boolean getLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }
}
