/* Stand-in for the sensor manager's createSensor request. */
package fr.belmerix.gind.sensors.manager.data;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.sensors.model.GJaxbSensorUIConfiguration;

import java.util.ArrayList;
import java.util.List;

public class GJaxbCreateSensor extends SpaceBean {

    protected GJaxbNode node;

    protected Boolean startSensor;

    protected Context context;

    protected GJaxbSensorUIConfiguration sensorUIConfiguration;

    public GJaxbNode getNode() {
        return node;
    }

    public void setNode(GJaxbNode node) {
        this.node = node;
    }

    public void setStartSensor(Boolean startSensor) {
        this.startSensor = startSensor;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public GJaxbSensorUIConfiguration getSensorUIConfiguration() {
        return sensorUIConfiguration;
    }

    public void setSensorUIConfiguration(GJaxbSensorUIConfiguration sensorUIConfiguration) {
        this.sensorUIConfiguration = sensorUIConfiguration;
    }

    public boolean isSetStartSensor() {
        return startSensor != null;
    }

    public boolean isStartSensor() {
        return Boolean.TRUE.equals(startSensor);
    }

    public static class Context {

        protected List<GJaxbProperty> property;

        public List<GJaxbProperty> getProperty() {
            if (property == null) {
                property = new ArrayList<GJaxbProperty>();
            }
            return property;
        }
    }
}
