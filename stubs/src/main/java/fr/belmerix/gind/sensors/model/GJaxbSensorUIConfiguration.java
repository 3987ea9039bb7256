/* Stand-in for the UI configuration of a sensor (read from and written to XML). */
package fr.belmerix.gind.sensors.model;

import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.ArrayList;
import java.util.List;

public class GJaxbSensorUIConfiguration {

    protected String type;

    protected String nature;

    protected String sensorId;

    protected String name;

    protected List<GJaxbProperty> property;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNature() {
        return nature;
    }

    public void setNature(String nature) {
        this.nature = nature;
    }

    public String getSensorId() {
        return sensorId;
    }

    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<GJaxbProperty> getProperty() {
        if (property == null) {
            property = new ArrayList<GJaxbProperty>();
        }
        return property;
    }
}
