/* Stand-in for the sensor manager's continuous signal of a JSON connector, as given. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbContinuousSignalInput extends SpaceBean {

    protected String dataSourceId;

    protected String signal;

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getSignal() {
        return signal;
    }

    public void setSignal(String signal) {
        this.signal = signal;
    }
}
