/* Stand-in for the sensor UI configuration helper: builds the configuration from the sensor node itself. */
package fr.belmerix.gind.sensors.manager;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.sensors.model.GJaxbSensorUIConfiguration;

public class SensorUIConfigurationHelper {

    /** The type and nature given, the node's id and name, and a copy of its properties (except the link to this configuration). */
    public static GJaxbSensorUIConfiguration createUIConfiguration(String type, String nature, GJaxbNode sensor) {
        GJaxbSensorUIConfiguration conf = new GJaxbSensorUIConfiguration();
        conf.setType(type);
        conf.setNature(nature);
        conf.setSensorId(sensor.getId());
        for (GJaxbProperty p : sensor.getProperty()) {
            if ("name".equals(p.getName())) {
                conf.setName(p.getValue());
            }
            if (!"ui configuration".equals(p.getName())) {
                GJaxbProperty copy = new GJaxbProperty();
                copy.setName(p.getName());
                copy.setValue(p.getValue());
                conf.getProperty().add(copy);
            }
        }
        return conf;
    }
}
