/* Stand-in for the sensor manager's createSensor response; user data are kept aside, not serialised. */
package fr.belmerix.gind.sensors.manager.data;

import java.util.HashMap;
import java.util.Map;

public class GJaxbCreateSensorResponse extends SensorModelResponse {

    private transient Map<String, Object> userData;

    public Object getUserData(String key) {
        return userData == null ? null : userData.get(key);
    }

    public void setUserData(String key, Object value) {
        if (userData == null) {
            userData = new HashMap<String, Object>();
        }
        userData.put(key, value);
    }
}
