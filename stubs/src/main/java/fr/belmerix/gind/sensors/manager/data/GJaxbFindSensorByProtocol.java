/* Stand-in for the sensor manager's findSensorByProtocol request: sensor types and natures. */
package fr.belmerix.gind.sensors.manager.data;

import java.util.ArrayList;
import java.util.List;

public class GJaxbFindSensorByProtocol extends SpaceBean {

    protected List<String> type;

    protected List<String> nature;

    public List<String> getType() {
        if (type == null) {
            type = new ArrayList<String>();
        }
        return type;
    }

    public List<String> getNature() {
        if (nature == null) {
            nature = new ArrayList<String>();
        }
        return nature;
    }
}
