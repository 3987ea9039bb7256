/* Stand-in for the sensor manager's listen response: the number of events kept for the data source. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbListenResponse {

    protected int eventCount;

    public int getEventCount() {
        return eventCount;
    }

    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }
}
