/* Stand-in for the JSON connector's sensor event (written to XML as the payload that a sensor listens to). */
package fr.belmerix.gind.json_connector;

import javax.xml.datatype.XMLGregorianCalendar;

public class GJaxbSensorEvent {

    protected String eventId;

    protected String sensorId;

    protected GJaxbSensorType sensorType;

    protected SensorNature sensorNature;

    protected XMLGregorianCalendar date;

    protected int sensorEventIndex;

    protected int sensorEventStackIndex;

    protected String sensorColor;

    protected GJaxbData data;

    protected GJaxbPosition position;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getSensorId() {
        return sensorId;
    }

    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    public GJaxbSensorType getSensorType() {
        return sensorType;
    }

    public void setSensorType(GJaxbSensorType sensorType) {
        this.sensorType = sensorType;
    }

    public SensorNature getSensorNature() {
        return sensorNature;
    }

    public void setSensorNature(SensorNature sensorNature) {
        this.sensorNature = sensorNature;
    }

    public XMLGregorianCalendar getDate() {
        return date;
    }

    public void setDate(XMLGregorianCalendar date) {
        this.date = date;
    }

    public int getSensorEventIndex() {
        return sensorEventIndex;
    }

    public void setSensorEventIndex(int sensorEventIndex) {
        this.sensorEventIndex = sensorEventIndex;
    }

    public int getSensorEventStackIndex() {
        return sensorEventStackIndex;
    }

    public void setSensorEventStackIndex(int sensorEventStackIndex) {
        this.sensorEventStackIndex = sensorEventStackIndex;
    }

    public String getSensorColor() {
        return sensorColor;
    }

    public void setSensorColor(String sensorColor) {
        this.sensorColor = sensorColor;
    }

    public GJaxbData getData() {
        return data;
    }

    public void setData(GJaxbData data) {
        this.data = data;
    }

    public GJaxbPosition getPosition() {
        return position;
    }

    public void setPosition(GJaxbPosition position) {
        this.position = position;
    }

    public static class SensorNature {

        protected GJaxbSensorNatureSocialType socialNature;

        public GJaxbSensorNatureSocialType getSocialNature() {
            return socialNature;
        }

        public void setSocialNature(GJaxbSensorNatureSocialType socialNature) {
            this.socialNature = socialNature;
        }
    }
}
